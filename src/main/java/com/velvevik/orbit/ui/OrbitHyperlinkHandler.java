/*
 * Handles activated hyperlinks from a floating window by treating http links as commands: the host
 * names the command, the path after its leading slash is the first argument, and the parsed query
 * entries supply the rest by position. It pins the window first, so the window stays open while
 * dialogs or editors run. It then adds, shows or removes an external attachment, or edits one db
 * field. When a command reports a change it calls ownerDataChanged, which does nothing here and is
 * left for subclasses to override.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUrlUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.ExternalAttachment;

import java.net.URL;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

public class OrbitHyperlinkHandler implements AFloatWindow.LinkHandler {

	protected AFloatWindow mWindow;

	public OrbitHyperlinkHandler(AFloatWindow window) {
		mWindow = window;
	}

	public boolean linkUpdate(HyperlinkEvent e) {
		// Other hyperlink event types are ignored, so only an activation proceeds.
		if(e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
			return false;
		}
		// block automatic window hiding
		if(mWindow != null) {
			boolean wasPinned = mWindow.getPinned();
			if(!wasPinned) mWindow.setPinned(true);
		}
		// handle link
		URL url = e.getURL();
		// Returning false for other schemes or unknown hosts leaves the link unhandled; true means
		// a known command was recognized.
		if(url == null || !url.getProtocol().equals("http")) {
			return false;
		}
		String host = url.getHost();
		if(host.equals("orbit.addAttachment")) {
			if(ExternalAttachmentUI.add(
					url.getPath().substring(1),
					url.getQuery())) {
				ownerDataChanged();
			}
			return true;
		}
		if(host.equals("orbit.showAttachment")) {
			LinkedList<AUrlUtil.NameVal> nv = AUrlUtil.parseQueryString(url.getQuery());
			// Only the name part of each of the first three parsed query entries is read.
			ExternalAttachment.show(
					url.getPath().substring(1),
					nv.get(0).getName(),
					nv.get(1).getName(),
					nv.get(2).getName());
			return true;
		}
		if(host.equals("orbit.deleteAttachment")) {
			int response = JOptionPane.showConfirmDialog(
					OrbitIO.getMainWindow(),
					"Are you sure you want to remove the attachment?",
					"Confirm Remove",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE );
			if(response == JOptionPane.YES_OPTION) {
				LinkedList<AUrlUtil.NameVal> nv = AUrlUtil.parseQueryString(url.getQuery());
				// Each argument is escaped before it goes between quotes in the command text, so a
				// quote or backslash in a name cannot end the literal early.
				Object result = Cp.exec(
						"ExternalAttachment.remove(\"%s\", \"%s\", \"%s\", \"%s\")",
						escapeStringLiteral(url.getPath().substring(1)),
						escapeStringLiteral(nv.get(0).getName()),
						escapeStringLiteral(nv.get(1).getName()),
						escapeStringLiteral(nv.get(2).getName()));
				if((Boolean)result) {
					ownerDataChanged();
				}
			}
			return true;
		}
		if(host.equals("orbit.modifyField")) {
			LinkedList<AUrlUtil.NameVal> nv = AUrlUtil.parseQueryString(url.getQuery());
			String strDbClass = url.getPath().substring(1);
			DbClass dbc = OrbitIO.getCurDb().getDbClass(strDbClass);
			// Each failed lookup is logged with the full URL and still returns true, because the
			// command was recognized even though nothing can be edited.
			if(dbc == null) {
				ALog.logError(
						new Throwable(), "No database class '%s' in current db for '%s'.",
						strDbClass, url.toExternalForm());
				return true;
			}
			String strObjKey = nv.get(0).getName();
			DbObject dbo = dbc.getInstanceByKeyStr(strObjKey);
			if(dbo == null) {
				ALog.logError(
						new Throwable(), "No database object with key '%s' in current db for '%s'.",
						strObjKey, url.toExternalForm());
				return true;
			}
			String strFieldName = nv.get(1).getName();
			DbFieldDef dbfd = dbc.getField(strFieldName);
			if(dbfd == null) {
				ALog.logError(
						new Throwable(), "No database field '%s' in class %s for '%s'.",
						strFieldName, strDbClass, url.toExternalForm());
				return true;
			}
			if(EditDbFieldUI.edit(dbo, dbfd, mWindow)) {
				ownerDataChanged();
			}
			return true;
		}
		return false;
	}

	protected void ownerDataChanged() {
	}

	/**
	 * Escapes backslash, double quote, newline, carriage return and tab, so a"b\c becomes a\"b\\c;
	 * null is returned as null.
	 */
	private static String escapeStringLiteral(String s) {
		if(s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch(ch) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default: sb.append(ch); break;
			}
		}
		return sb.toString();
	}
}
