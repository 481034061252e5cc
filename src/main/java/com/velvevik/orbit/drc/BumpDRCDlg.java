/*
 * A dialog that finds and reviews bump pitch violations for the device path it was opened with.
 * Find Errors reads the minimum and maximum pitch fields, converts them to database units, runs
 * Pin2PinSep.drcBumps and stores the returned records. The tree's root node builds its children
 * lazily from that shared list. Selecting or left-clicking a record writes an HTML explanation
 * into the right pane and, depending on the two radio buttons, zooms the current 2D view and draws
 * a marker. A load listener registered with Pin2PinSep drives the progress bar while the search
 * runs.
 */
package com.velvevik.orbit.drc;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class BumpDRCDlg extends DbDialog{
	protected AAppView mView;
	protected Design mDesign;

	protected  ASplitPane mSplitTreeAndExplanation;
	protected JTextField mMinSep;
	protected JTextField mMaxSep;
	protected JRadioButton  mZoomTo;
	protected JRadioButton  mShowMe;
	protected JButton mFindDRCErrors;

	protected BumpDRCDlg mP2PSD;
	protected DRCRecordTree drcRecordTree;
	protected JTextPane mExplanation;
	/**
	 * Stays null until the first search, so until then populateChildren returns null.
	 */
	ArrayList<DRCRecord> records;
	JProgressBar mProgressMeter;
	/**
	 * Holds the listener that init registers with Pin2PinSep.
	 */
	protected Pin2PinSep.LoadListener mListener;
	protected DevicePath mPath;
	JScrollPane sp;
	/**
	 * The dialog is shown as soon as it is built. Note that the constructor takes the view first
	 * and the owner second.
	 */
	public static BumpDRCDlg create( Window owner, AAppView view, DevicePath path ) {
		BumpDRCDlg p2psd = new BumpDRCDlg( view, owner, path);
		p2psd.setVisible( true );
		return p2psd;
	}

	public BumpDRCDlg(AAppView view, Component owner, DevicePath path) {
		super(view.getDb(), owner);
		mPath = path;
		init( owner );
	}

	protected void init(Component owner) {
		setTitle("DRC Bump Review");
		// Replaces the database passed to the superclass constructor with OrbitIO's current one;
		// RootNode below is built with this value.
		mDb = OrbitIO.getCurDb();
		GridBagManager l = new GridBagManager(getContentPane());

		JPanel pnl = new JPanel();
		l.push(pnl, GridBagManager.FILLALL);
		 // No ButtonGroup joins the two radio buttons, so both can be on at once; showRecord tests
		 // each separately and may zoom and draw the marker for the same record.
		 mZoomTo  = new JRadioButton("Zoom To");
		 l.add( mZoomTo);

		 mShowMe = new JRadioButton("Show Me");
		 l.add( mShowMe);
		 l.newline();

		 l.add(new JLabel("Minimum Bump Pitch (microns):"));
		 mMinSep = new JTextField(4);

		 l.add(mMinSep);
		 l.newline();

		 l.add(new JLabel("Maximum Bump Pitch (microns):"));
		 mMaxSep = new JTextField(4);

		 l.add(mMaxSep);


		  mFindDRCErrors = new JButton("Find Errors");
		  mFindDRCErrors.addActionListener(mFindErrors);
		  l.add(mFindDRCErrors);
		  l.pop();

	      l.newline();


		ATreeModel tm = new ATreeModel();
		// The tree keeps this dialog as its owner so that showRecord can reach mExplanation and
		// the radio buttons.
		drcRecordTree = new DRCRecordTree(tm, this);

		RootNode rn = new RootNode(tm, mDb);
		tm.setRoot(rn);

		drcRecordTree.setDragEnabled(true);
		drcRecordTree.setDropMode(DropMode.INSERT);
		drcRecordTree.setCellRenderer(new DRCRecordTreeRenderer());
		drcRecordTree.setRootVisible(true);
		drcRecordTree.setShowsRootHandles(true);
		drcRecordTree.setOpaque(false);

		drcRecordTree.addTreeSelectionListener(mSelectionChanged);

		sp = new JScrollPane(drcRecordTree);





      	mSplitTreeAndExplanation = new ASplitPane(1, true);
		mSplitTreeAndExplanation.setLeftComponent(sp);
		l.add(mSplitTreeAndExplanation, GridBagManager.FILLALL);


		mExplanation = new JTextPane();
		mExplanation.setBorder(BorderFactory.createTitledBorder("Explanation"));
		mSplitTreeAndExplanation.setRightComponent(mExplanation);

		HTMLEditorKit ek = new HTMLEditorKit();
		// The stylesheet is looked up relative to the class and named after the runtime class, so
		// a subclass looks for its own CSS. If the resource is missing, the default style is used;
		// a read failure is only logged.
		URL uSS = getClass().getResource(String.format("./res/%s.css", getClass().getSimpleName()));
		if (uSS != null) {
			try (Reader reader = new InputStreamReader(uSS.openStream())) {
				StyleSheet ss = new StyleSheet();
				ss.loadRules(reader, uSS);
				ek.setStyleSheet(ss);
			} catch (IOException e) {
				ALog.logDebug(e, "Reading CSS failed.");
			}
		}
		mExplanation.setEditorKit(ek);
		mExplanation.setEditable(false);
		mExplanation.setOpaque(false);
		// A fully transparent colour together with setOpaque(false) lets the parent show through
		// the explanation pane.
		mExplanation.setBackground(new Color(0, 0, 0, 0));

		l.newline();
		// At this point the tree holds only the root, so its natural width can be tiny; a fixed
		// 200x200 keeps the split pane usable.
		if(drcRecordTree.getPreferredSize().width < 100){
			drcRecordTree.setPreferredSize(new Dimension(200,200));
		}
		if(mExplanation.getPreferredSize().width < 100){

			mExplanation.setPreferredSize(new Dimension(300, 100));
		}

		l.newline();
		mProgressMeter = new JProgressBar(0, 100);
		mProgressMeter.setStringPainted(true);
		l.add(mProgressMeter, GridBagManager.FILLX);
		// Pin2PinSep reports progress here while it runs.
		Pin2PinSep.addLoadListener(mListener = new Pin2PinSep.LoadListener() {
				@Override
				public void stats(int percent, boolean done, String data) {

					// When done is set, the bar is forced to 100 and shows only data. Otherwise
					// percent 40 with data "Loading" gives "40% Loading".
					if(done)
						percent = 100;
					mProgressMeter.setValue(percent);
					String s;
					if(done)
						s = data;
					else
						s = percent+"% "+data;
					mProgressMeter.setString(s);
					Dimension d = mProgressMeter.getSize();
					// drcBumps is called straight from the button's action listener on the event
					// thread, so a queued repaint would not appear until the search ended;
					// painting immediately keeps the bar live.
					mProgressMeter.paintImmediately( 0, 0, d.width, d.height );


				}});

		final JButton btnClose = new JButton("Close");
		l.add(btnClose, GridBagManager.RIGHT_REMAINX);



		// records is still null here, so this only expands the root.
		expandAll(drcRecordTree, true, 5);

		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);

		pack();

		// The minimum size is pinned to the packed layout so the fields and the progress bar
		// cannot be squeezed out.
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);

	}




	/**
	 * Any selection change, including the one setSelectionRow makes in showRecord(MouseEvent),
	 * refreshes the explanation and view.
	 */
	protected TreeSelectionListener mSelectionChanged = new TreeSelectionListener() {
		@Override
		public void valueChanged(TreeSelectionEvent e) {
			TreePath tp = e.getPath();
			drcRecordTree.showRecord(tp);
		}
	};


	/**
	 * RootNode.populateChildren reads this.records, so the field must be set before the root's
	 * children are invalidated.
	 */
	protected void setRecords(ArrayList<DRCRecord> records) {
		this.records = records;

		ATreeModel tm = (ATreeModel)drcRecordTree.getModel();
		RootNode rn = (RootNode)tm.getRoot();
		rn.invalidateChildren();

	}


	/**
	 * If either field fails validation, the action returns without searching.
	 */
	protected ActionListener mFindErrors = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				Unit unit = Design.getUnit(OrbitIO.getCurDb());
				try {
					AFieldValidator.validateDouble(mMinSep);
					// An empty maximum field is written back as "0", and that 0 is what drcBumps
					// receives as the maximum.
					if (!mMaxSep.getText().isEmpty()) {
						AFieldValidator.validateDouble(mMaxSep);
					} else  {
						mMaxSep.setText("0");
					}
				} catch (AFieldValidator.AFieldValidationException ve) {
					return;
				}

				// Commas are stripped first, so "1,250.5" parses as 1250.5 before fromUser
				// converts it to a database-unit long.
				long  maxSep = unit.fromUser(Double.parseDouble(mMaxSep.getText().replace(",", "")));
				long minDist = unit.fromUser(Double.parseDouble(mMinSep.getText().replace(",", "")));

				// drcBumps is handed the minimum first and the maximum second, while the locals
				// are declared in the other order.
				ArrayList<DRCRecord> records = Pin2PinSep.drcBumps(minDist, maxSep, mPath);
				setRecords(records);
			}
		};





	/**
	 * Recursion starts at the root with depth 0.
	 */
	public void expandAll(JTree tree, boolean expand, int stopDepth) {
		TreeNode root = (TreeNode) tree.getModel().getRoot();

		// Traverse tree from root
		expandAll(tree, new TreePath(root), expand, 0 , stopDepth);
	}

	/**
	 * With stopDepth 5, paths at depths 0 to 4 are expanded or collapsed; deeper nodes are left
	 * alone.
	 */
	private void expandAll(JTree tree, TreePath parent, boolean expand, int depth, int stopDepth) {
		if(depth >= stopDepth)
			return;
		// Traverse children
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			// The null check lets the loop skip nodes whose children() returns no enumeration.
			for (Enumeration<?> e = node.children(); e != null && e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, expand, depth+1, stopDepth);
			}
		}

		// Expansion or collapse must be done bottom-up
		if (expand) {
			tree.expandPath(parent);
		} else {
			tree.collapsePath(parent);
		}
	}




	/**
	 * A JTree with Autoscroll support, to go with the drag setup in init; its owner field gives it
	 * the dialog's explanation pane and options.
	 */
	protected static class DRCRecordTree extends JTree implements Autoscroll {
		protected ATreeModel mDbTreeModel;
		protected PopupMenuHandler mPopupMenuHandler = null;
		protected BumpDRCDlg owner = null;
		public DRCRecordTree(ATreeModel tm, BumpDRCDlg owner) {
			super(tm);
			this.owner = owner;
			mDbTreeModel = tm;



			addMouseListener(mMouseListener);
		}



		public void setPopupMenuHandler(PopupMenuHandler h) {
			mPopupMenuHandler = h;
		}



		/**
		 * Selects the row under the pointer and stops if nothing is selected as a result, for
		 * example after a click below the last row.
		 */
		public void showRecord(MouseEvent e) {
			int row = getRowForLocation(e.getX(), e.getY());
			setSelectionRow(row);
			if (getSelectionPath() == null) {
				return;
			}
			TreePath tp = getSelectionPath();
			if(tp == null)
				return;

			showRecord(tp);


		}

		/**
		 * Only record nodes are handled; selecting the root does nothing.
		 */
		public void showRecord(TreePath tp) {
			Unit unit = Design.getUnit(OrbitIO.getCurDb());
			if (tp.getLastPathComponent() instanceof DRCRecordNode) {
				DRCRecordNode rn = (DRCRecordNode)tp.getLastPathComponent();
				DRCRecord r = rn.r;
				String dist =unit.toUserStr(r.dist);

				// The current view must be a DesignView2D, or the cast throws ClassCastException
				// before any text is shown.
				DesignCanvas2D dv2d = ((DesignView2D)OrbitIO.getCurView()).getCanvas();
				ViewColorizer colorizer = dv2d.getColorizer();
				String html ="<html>";
				// Only minimum violations get details: the layer name in the colorizer's colour
				// for dpp1's path, the separation in user units, and both bump names. Any other
				// type gets only a heading.
				if(r.type == DRCRecord.Type.BumpMin){
					DevicePath path = r.dpp1.getPath();
					APatternColor color = colorizer.getColor(path, r.layer);
					html = html+"Minimum Pitch Violation ";
					if (r.layer != null) {
						html =html+"Layer <font color="+AColor.formatColor(color.getColor())+">"+r.layer.getName()+"</font>";
						html =html+"<br>";
					}
					html =html+"Separation "+dist+" microns";
					html =html+"<br>";
					html = html+r.dpp1.toString()+" & "+  r.dpp2.toString();
					html =html+"</html>";
				}
				else{
					html =html+"Maximum Pitch Violation ";
				}
				owner.mExplanation.setText(html);

				// Zooming happens only for BumpMin and BumpMax; any other type leaves the view
				// unchanged.
				if( owner.mZoomTo.isSelected()){
					if(r.type == DRCRecord.Type.BumpMin){
						ARect rect;
						// A zero distance means both bumps sit at the same point, and a rectangle
						// between two equal points would have no area, so dpp1's bounds are used
						// instead.
						if(r.dist > 0){
							rect = ARect.create(r.dpp1.getWorldLoc(), r.dpp2.getWorldLoc());
						}
						else{
							rect = new ARect(r.dpp1.getWorldBounds());
						}
						rect.expand(1.3);
						dv2d.zoomTo(rect);
					}
					else if(r.type == DRCRecord.Type.BumpMax){
						ARect rect = new ARect(r.r1);
						rect = rect.normalize();
						rect.expand(1.3);
						dv2d.zoomTo(rect);
					}

				}
				// clear() runs first so only the current record's marker is drawn. Minimum
				// violations get an orange line between the two bump locations; maximum violations
				// get red circles between the centres of r1 and r2.
				if( owner.mShowMe .isSelected()){
					if(r.type == DRCRecord.Type.BumpMin){
						ShowMeTheWay.clear();
						ShowMeTheWay.showMeTwoPts(r.dpp1.getWorldLoc(), r.dpp2.getWorldLoc(), "", ShowMeTheWay.LineStyle.Resistor, Color.ORANGE);
					}
					if(r.type == DRCRecord.Type.BumpMax){
						ShowMeTheWay.clear();
						ShowMeTheWay.showMeTwoPts(r.r1.center(), r.r2.center(), "", ShowMeTheWay.LineStyle.Circles, Color.RED);
					}


				}

			}
		}




		/**
		 * The row under the pointer is selected first so the handler acts on it. If no handler has
		 * been set, the click only changes the selection.
		 */
		protected void popupMenu(MouseEvent e) {
			int row = getRowForLocation(e.getX(), e.getY());
			setSelectionRow(row);
			if (mPopupMenuHandler != null) {
				mPopupMenuHandler.handlePopup(e.getX(), e.getY());
			}
		}

		protected Insets m_autoscrollInsets = new Insets(20, 20, 20, 20);

		@Override
		public Insets getAutoscrollInsets() {
		    return m_autoscrollInsets;
		}

		/**
		 * Scrolls when the cursor is within the 20-pixel insets of the visible edge. Example:
		 * visible rect (0,0,200,300) gives inner (20,20,160,260). A cursor at y=290 falls outside,
		 * so (x-20,270,40,40) is scrolled into view, which moves the view down 10 pixels.
		 */
		@Override
		public void autoscroll(Point cursorLocation) {
			Insets insets = getAutoscrollInsets();
			Rectangle outer=getVisibleRect();
			Rectangle inner=new Rectangle(outer.x+insets.left, outer.y+insets.top,
					outer.width-(insets.left+insets.right),
					outer.height-(insets.top+insets.bottom));

			// Inside the inner rectangle, nothing scrolls.
			if (!inner.contains(cursorLocation)) {
				Rectangle scrollRect=new Rectangle(cursorLocation.x-insets.left,
						cursorLocation.y-insets.top,
						insets.left+insets.right,
						insets.top+insets.bottom);

				scrollRectToVisible(scrollRect);
			}
		}

		/**
		 * The popup trigger is tested on click, press and release because which event is the
		 * trigger depends on the platform.
		 */
		protected MouseListener mMouseListener = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.isPopupTrigger()) {
						popupMenu(e);
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					if (e.isPopupTrigger()) {
						popupMenu(e);
					}
				}

				// A left-button release that is not a popup trigger shows the record under the
				// pointer.
				@Override
				public void mouseReleased(MouseEvent e) {
					if (e.isPopupTrigger()) {
						popupMenu(e);
					} else if (e.getButton()  == MouseEvent.BUTTON1) {
						showRecord(e);
					}
				}
			};

		interface PopupMenuHandler {
			public void handlePopup(int x, int y);
		}
	}

	/**
	 * A leaf for one record. The renderer replaces the "Sides" text with the violation type and
	 * distance.
	 */
	protected class DRCRecordNode extends ALazyTreeNode {

		DRCRecord r;
		public DRCRecordNode(ATreeNode m, DRCRecord r) {
			super(m);
			this.r = r;
		}

		@Override public ArrayList<DRCRecordNode> populateChildren() { return null; }
		@Override public String getText() { return "Sides"; }
	}

	/**
	 * The Db argument is not stored.
	 */
	protected class RootNode extends ALazyTreeNode {
		protected ArrayList<DRCRecordNode> mRecordNodes;

		public RootNode(ATreeModel m, Db db) {
			super(m);
		}

		@Override
		public ArrayList<DRCRecordNode> populateChildren() {
			if( records == null)
				return null;
			// The shared records list is sorted in place by DRCRecord's natural order, so the
			// caller's list is reordered too.
			Collections.sort(records);
			mRecordNodes = new ArrayList<DRCRecordNode>();
			for (DRCRecord r : records) {
				mRecordNodes.add(new DRCRecordNode(this, r));
			}
			return mRecordNodes;
		}

		@Override
		public String getText() { return "Bump to Bump Violations"; }

	}



	/**
	 * The renderer keeps cells transparent so the non-opaque tree's background shows through.
	 */
	public class DRCRecordTreeRenderer extends ATreeCellRenderer {

		/**
		 * The unit is captured once, from whichever database is current when the renderer is
		 * built.
		 */
		Unit unit = Design.getUnit(OrbitIO.getCurDb());
		@Override public void setBackground(Color color) {
			if (color instanceof ColorUIResource) {
				color = null;
			}
			super.setBackground(color);
		}

		public Color getBackgroundNonSelectionColor() {
			return null;
		}

		@Override
		public Color getBackground() {
			return null;
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			Component c = super.getTreeCellRendererComponent(tree, value, selected,expanded, leaf, row, hasFocus);
			// Reset on every call in case the superclass call made the component opaque again.
			setOpaque(false);
			if (value instanceof DRCRecordNode) {
				DRCRecordNode node = (DRCRecordNode)value;
				DRCRecord r = node.r;
				String dist =unit.toUserStr(r.dist);
				// Any type other than BumpMin is labelled as a maximum violation.
				if(r.type == DRCRecord.Type.BumpMin){
					setText("Min Distance Violation "+dist);
				}
				else{
					setText("Max Distance Violation "+dist);
				}


				setIcon(OrbitIcons.DRC_ERROR);
			}

			return c;
		}


	}


}
