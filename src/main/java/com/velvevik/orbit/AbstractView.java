/*
 * Opens a resizable dialog for one device path, with an HDL listing above a schematic in a
 * vertical split and a regex find bar over the listing. Each new pattern highlights every
 * non-empty match and stores the on-screen rectangle of each in a shared list. The next and
 * previous buttons rotate that list and scroll to its head. The dialog is built inside one
 * database transaction, and the static factory shows it only if construction succeeds.
 */
package com.velvevik.orbit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;

public class AbstractView extends DbDialog {
	JScrollPane scrollPane;
	JEditorPane verilogPane;
	
	RegexFilterField findField;
	
	/**
	 * Holds the match rectangles in document order, rotated by the next and previous buttons so
	 * that the head is the match last scrolled to. Each new filter empties and refills it.
	 */
	LinkedList<Rectangle> views = new LinkedList<Rectangle>();

	/**
	 * The path string is resolved against the current database. Any exception from the
	 * constructor, such as a missing license, makes this return null without showing anything.
	 */
	static public AbstractView create(Window owner,AAppView view,String dPathString) {
		DevicePath dPath = DevicePath.fromString(OrbitIO.getCurDb(), dPathString);
		
		AbstractView abstractView=null;
		
		try {
			abstractView = new AbstractView(view,owner,dPath);
		}catch(Exception e) {
			return null;
		}
		
		
		abstractView.setVisible(true);
		
		return abstractView;
	}
	
	protected AbstractView(AAppView view,Component owner,DevicePath dPath) throws LSession.NoLicenseException {
		super(view.getDb(), owner);
		
		// The transaction is closed when the block exits, even if init throws.
		try( DbHistory.DbTransaction trans=DbHistory.newDbTransaction(mDb, "Initialize IOView") ) {
			init(dPath);
		}
	}
	
	protected void init(DevicePath path) {
		setTitle("HDLView "+path.toString());
		
		GridBagManager gridBag = new GridBagManager(getContentPane());
		
		gridBag.push(new JPanel(),GridBagManager.FILLALL);
		gridBag.pushFillX();
		gridBag.add("Find: ");
		findField = (RegexFilterField) gridBag.add(
				new RegexFilterField(mFilterListener),
				GridBagManager.FILLX.noInsets());
		
		JButton nextResult = new JButton();
		nextResult.setIcon(OrbitIcons.SRCH_NEXT);
		nextResult.setMargin(new Insets(0, 0, 0, 0));
		nextResult.addActionListener(mNextResultAction);
		gridBag.add(nextResult);

		JButton prevResult = new JButton();
		prevResult.setIcon(OrbitIcons.SRCH_PREV);
		prevResult.setMargin(new Insets(0, 0, 0, 0));
		prevResult.addActionListener(mPrevResultAction);
		gridBag.add(prevResult);
		
		JLabel findResults = new JLabel("");
		gridBag.add(findResults);
		
		gridBag.popNl();
		
		gridBag.pushFill();
		verilogPane = new HDLView(path);
		
		JScrollPane scolledVerilogPane = new JScrollPane(verilogPane);
		scolledVerilogPane.setPreferredSize(new Dimension(500, 500)); 
		
		SchemView schemView = new SchemView();
		schemView.setPath(path);
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scolledVerilogPane, schemView);
		splitPane.setOneTouchExpandable(true);
		// The divider sits 150 pixels from the top, so the listing starts far shorter than its
		// 500-pixel preferred height.
		splitPane.setDividerLocation(150);

		gridBag.add(splitPane, GridBagManager.FILLALL);
		
		
		gridBag.popNl();
		
		// Add horizontal glue and buttons
		gridBag.pushFillX();
		gridBag.addFillX();
		
		JButton btnClose = new JButton("Close");
		
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);
		gridBag.add(btnClose, GridBagManager.RIGHT_REMAINX);
		gridBag.popNl();
		setResizable(true);
		
		// Packing comes before centring so that centring uses the final size.
		pack();
		
		UIUtil.center(this);
		
		verilogPane.requestFocusInWindow();
		// Scrolling to the origin and putting the caret at 0 make the listing open at its top.
		verilogPane.scrollRectToVisible(new Rectangle(0,0,1,1));
		verilogPane.setCaretPosition(0);
		
		schemView.start();
				
	}
	protected ActionListener mNextResultAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The shown match goes to the back; the next one is shown.
			if (views.isEmpty())
				return;
			// With matches A, B, C and A shown, this gives B, C, A, so B is shown.
			views.addLast(views.removeFirst());
			verilogPane.scrollRectToVisible(views.getFirst());
		}
	};
	protected ActionListener mPrevResultAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (views.isEmpty())
				return;
			// From A, B, C this gives C, A, B and shows C, the reverse of a next step.
			views.addFirst(views.removeLast());
			verilogPane.scrollRectToVisible(views.getFirst());
		}
	};
	protected RegexFilterField.FilterListener mFilterListener = new RegexFilterField.FilterListener() {
		
		@Override
		public void filter(Pattern pattern) {
			// Marks every match in the listing, keeps where each is drawn and shows the first.
			views.clear();
			Highlighter h = verilogPane.getHighlighter();
			h.removeAllHighlights();
			// A null pattern leaves highlights and list empty and keeps the current scroll
			// position.
			if (pattern == null)
				return;
			try {
				Document doc = verilogPane.getDocument();
				Matcher m = pattern.matcher(doc.getText(0, doc.getLength()));
				while (m.find()) {
					// Zero-length matches, such as those of "x*", are skipped because they would
					// add an empty highlight; find still moves past them.
					if (m.end() == m.start())
						continue;
					h.addHighlight(m.start(), m.end(), DefaultHighlighter.DefaultPainter);
					// Only the start offset is converted, so the rectangle marks where the match
					// begins, as layout stood at filter time.
					views.add(verilogPane.modelToView2D(m.start()).getBounds());
				}
			} catch (BadLocationException e) {
				// Matches recorded before the failure stay highlighted and listed.
				ALog.logError(e, "Find in '%s' failed.", getTitle());
			}
			if (!views.isEmpty())
				verilogPane.scrollRectToVisible(views.getFirst());
		}
	};
}
