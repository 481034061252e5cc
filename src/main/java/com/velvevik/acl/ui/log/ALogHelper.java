/*
 * Turns log output entries into clickable hyperlinks and handles clicks on them. The static
 * initializer calls register(), which adds three element actions to ALogElementRegistry. Each
 * action reads the anchor's href and acts only when the href starts with its own HyperSource
 * prefix: FILE opens the file location, TEXT_FIELD shows a text window and CP runs a command
 * string. The two factories build ALogHyperElement links whose href is a HyperSource prefix, a "?"
 * and a URL-encoded payload, which the matching action decodes from the raw query.
 */
package com.velvevik.acl.ui.log;

import com.velvevik.acl.AFileExplorer;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.log.ALogElementRegistry;
import com.velvevik.acl.log.ALogElementRegistry.AElementAction;
import com.velvevik.acl.log.ALogHyperElement;
import com.velvevik.acl.log.ALogHyperElement.HyperSource;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

public class ALogHelper {

	private ALogHelper()
	{
	}

	/**
	 * register() is public and also runs from the static initializer, so this flag turns repeated
	 * calls into no-ops and each action is added once. It is set only after all three
	 * registrations.
	 */
	private static boolean isRegistered = false;

	static {
		register();
	}

	/**
	 * Register the default actions entry in log output panel
	 * */
	public static void register() {
		if (isRegistered) {
			return;
		}

		ALogElementRegistry.registerElementAction(new AElementAction() {
			@Override
			public boolean actionPerformed(Element elem, Component comp, int x, int y) {
				// Swing stores the anchor's attributes as a nested AttributeSet under the
				// HTML.Tag.A key, so text that is not a link gives null and the action returns
				// false.
				AttributeSet set = (AttributeSet) elem.getAttributes().getAttribute(HTML.Tag.A);
				return set != null ? openHyperLink((String) set.getAttribute(HTML.Attribute.HREF)) : false;
			}

			private boolean openHyperLink(String hrefPath) {
				if (hrefPath == null) {
					return false;
				}

				// Each action checks only its own prefix and returns false for any other href.
				if (hrefPath.startsWith(HyperSource.FILE.getSource())) {
					try {
						// The whole href is parsed as a URI and turned into a File; a
						// URISyntaxException is logged with the href, and false is returned.
						File f = new File(new URI(hrefPath));
						AFileExplorer.browseFileDirectory(f);
						return true;
					}
					catch (URISyntaxException e) {
						ALog.logError(e, "Cannot find the '%s'", hrefPath);
					}
				}
				return false;
			}
		});

		ALogElementRegistry.registerElementAction(new AElementAction() {
			@Override
			public boolean actionPerformed(Element elem, Component comp, int x, int y) {
				AttributeSet set = (AttributeSet) elem.getAttributes().getAttribute(HTML.Tag.A);
				return set != null ? openHyperLink((String) set.getAttribute(HTML.Attribute.HREF), comp) : false;
			}

			private boolean openHyperLink(String hrefPath, Component comp) {
				if (hrefPath == null) {
					return false;
				}

				if (hrefPath.startsWith(HyperSource.TEXT_FIELD.getSource())) {
					try {
						URI uri = new URI(hrefPath);
						// The query reverses the URLEncoder step in createTextElement, so
						// "a+b%26c" decodes back to "a b&c".
						String message = URLDecoder.decode(uri.getRawQuery(), "UTF-8");

						// show full message
						Window w = UIUtil.getParentWindow(comp);
						AFloatWindow fw;
						// The window is owned by the clicked component's window when one is found;
						// otherwise it is created without an owner.
						if (w != null)
							fw = new AFloatWindow(w);
						else
							fw = new AFloatWindow();

						fw.setTitle("Log Message Entry");
						fw.setSize(800, 600);

						Container contents = fw.getContentPane();
						contents.setLayout(new BorderLayout());

						JTextArea textArea = new JTextArea(message);
						textArea.setEditable(false);
						textArea.setLineWrap(true);
						textArea.setWrapStyleWord(true);

						JScrollPane sp = new JScrollPane(textArea);
						sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
						sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

						contents.add(sp, BorderLayout.CENTER);
						fw.setVisible(true);

						return true;

					}
					catch (URISyntaxException | UnsupportedEncodingException e) {
						ALog.logError(e, "Cannot find the '%s'", hrefPath);
					}
				}
				return false;
			}
		});

		ALogElementRegistry.registerElementAction(new AElementAction() {
			@Override
			public boolean actionPerformed(Element elem, Component comp, int x, int y) {
				AttributeSet set = (AttributeSet) elem.getAttributes().getAttribute(HTML.Tag.A);
				return set != null ? openHyperLink((String) set.getAttribute(HTML.Attribute.HREF)) : false;
			}

			private boolean openHyperLink(String hrefPath) {
				if (hrefPath == null) {
					return false;
				}

				if (hrefPath.startsWith(HyperSource.CP.getSource())) {
					try {
						URI uri = new URI(hrefPath);
						// The decoded query is passed to Cp.exec as a command string, for example
						// the one built by createSelectElement.
						Cp.exec(URLDecoder.decode(uri.getRawQuery(), "UTF-8"));
						return true;
					}
					catch (URISyntaxException | UnsupportedEncodingException e) {
						ALog.logError(e, "Cannot find the '%s'", hrefPath);
					}
				}
				return false;
			}
		});

		isRegistered = true;
	}

	/**
	 * Log an error message for ill-formed device path string
	 * */
	public static void logInvalidDevicePath(String path)
	{
		ALog.logError("DevicePath '%s' does not exist", path);
	}

	/**
	 * Log an error message for null design
	 * */
	public static void logInvalidDesign()
	{
		ALog.logError("There is no current design");
	}

	/**
	 * Generate a hyper link for current select
	 * */
	@SuppressWarnings("unchecked")
	public static ALogHyperElement createSelectElement(final HierInst<DbObject> hi, final String text) {
		return new ALogHyperElement() {

			@Override
			public String getText() {
				return text;		
			} 

			@Override
			public String getHyperSource() {
				String cp = "";
				try {
					// When the object has no database, the source is empty and the link has an
					// empty href.
					if (hi.getDbObject().getDb() == null)
						return cp;
					// The command is URL-encoded so it can sit in the query part and round-trip
					// through the CP action's decode.
					cp = URLEncoder.encode(String.format("curSelection().add(%s, %s);", 
							CpHelper.getCmdStr(hi.getPath()), CpHelper.getObjCmdStr(hi.getDbObject())), "UTF-8");
				} catch (Exception e) {
					ALog.logDebug(e);
					return "";
				}
				return HyperSource.CP.getSource() + "?" + cp;
			}

			@Override
			public String getHtmlText() {
				// Only the visible text is HTML-escaped. URLEncoder encodes a quote as %27, so the
				// encoded payload cannot end the single-quoted href early.
				return String.format("<a href='%s'>%s</a>", getHyperSource(), AUtil.escapeHtml(getText()));
			}			
		};
	}

	/**
	 * Generate a hyper link that shows the given text content
	 * @param titleText The title of text
	 * @param contentText The content of text
	 * @return hyper link of text content
	 * */
	public static ALogHyperElement createTextElement(final String titleText, final String contentText) {
		return new ALogHyperElement() {

			@Override
			public String getText() { return titleText; }

			@Override
			public String getHyperSource() {
				String message = "";
				try {
					// On an encoding failure the error is logged at debug level and the source is
					// empty, so the link opens nothing.
					message = URLEncoder.encode(contentText, "UTF-8");
				} catch (Exception e) {
					ALog.logDebug(e);
					return "";
				}
				return HyperSource.TEXT_FIELD.getSource() + "?" + message;
			}

			@Override
			public String getHtmlText() {
				return String.format("<a href='%s'>%s</a>", getHyperSource(), AUtil.escapeHtml(getText()));
			}			
		};
	}
}
