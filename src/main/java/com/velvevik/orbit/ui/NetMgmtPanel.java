/*
 * Builds a panel that shows the nets of one device, or of the whole design when no device is
 * given, in a left list, with one list per child device in a scrollable grid on the right, each
 * under a header label. reloadNetListsForDeviceType rebuilds the right side: it filters pad and
 * bump devices, sorts the lists, and appends the parent list last to mNetLists so that later scans
 * include it. setActivedNetMassage scrolls every list to a matching net and posts a summary to an
 * enclosing NetDlg. The shared renderer calls isActiveNet and isParentList to pick colours and
 * mapping icons, and a popup menu on the grid shows, hides or bulk-maps device lists.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ToolTipManager;

public class NetMgmtPanel extends JPanel {

	/**
	 * Database the panel reads; when a device is given it is replaced by that device's database.
	 */
	protected Db				mDb;
	/**
	 * Device whose nets form the parent list; null means design level, whose root devices become
	 * the child lists.
	 */
	protected Device				mDevice;
	/**
	 * Net that isActiveNet compares against, together with mActiveDev; while it is null no cell is
	 * highlighted.
	 */
	protected Net				mActiveNet;
	protected Device				mActiveDev;
	protected List<HierInst<PinTemplate>>		mActiveContactPins;
	/**
	 * Child lists in sorted order, followed by the parent list as the last element.
	 */
	protected List<NetListPanel>	mNetLists		= new LinkedList<NetListPanel>();
	protected NetListPanel		mParentList;
	/**
	 * Grid with a row of header labels above a row of child lists; the popup actions and the
	 * device dialog scan its components.
	 */
	protected JPanel				mPnlChildNets;

	/**
	 * A non-null device overrides db, because mDb is then taken from the device; with both
	 * arguments null the assert fails when assertions are enabled.
	 */
	public NetMgmtPanel(Db db, Device device, boolean showIOPad, boolean showBump) {
		
		if (db != null) {
			mDb = db;
		}
		
		if (device != null) {
			mDevice = device;
			mDb = mDevice.getDb();
		}
		
		assert(mDb != null);
		
		NetListCellRenderer listCellRenderer = new NetListCellRenderer(this);

		ToolTipManager.sharedInstance().registerComponent(this);

		// Do layout

		GridBagManager topLayout = new GridBagManager(this);

		ASplitPane splitMain = new ASplitPane();
		topLayout.add(splitMain, GridBagManager.FILLALL.noInsets());

		NetListPanel.NetListModel nlm;

		// At device level the parent model is built from the device with no parent list; at design
		// level it is built from the database alone.
		if (mDevice != null) {

			nlm = new NetListPanel.NetListModel(mDevice, null);
		} else {

			nlm = new NetListPanel.NetListModel(mDb);
		}

		mParentList = new NetListPanel(nlm);
		mParentList.setCellRenderer(listCellRenderer);
		splitMain.setLeftComponent(mParentList);

		JPanel pnlRight = new JPanel();
		GridBagManager rightLayout = GridBagManager.layout(pnlRight);
		splitMain.setRightComponent(pnlRight);

		mPnlChildNets = new JPanel();
		// The popup listener sits on the grid itself, so showMenu works out which header label was
		// under the click.
		mPnlChildNets.addMouseListener(mListsMenuAdapter);

		// Must run after mParentList and mPnlChildNets exist, since each child model links to the
		// parent list and reloading refills the grid.
		reloadNetListsForDeviceType(showIOPad, showBump);
		
		JScrollPane spNetLists = new JScrollPane(
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		spNetLists.setViewportView(mPnlChildNets);
		rightLayout.add(spNetLists, GridBagManager.FILLALL_REMAINX.noInsets());
		rightLayout.newline();
		rightLayout.pushFillXRemainX();
		rightLayout.addFillX();
		rightLayout.pop();
		
		}

	/**
	 * Rebuilds every child list from scratch, so visibility set by the hide and show actions is
	 * lost. Pads are skipped when showIOPad is false and bumps when showBump is false; for
	 * example, false and true drops pads only.
	 */
	public void reloadNetListsForDeviceType(boolean showIOPad, boolean showBump) {
		Design design = Design.getDesign(mDb);
		
		NetListCellRenderer listCellRenderer = new NetListCellRenderer(this);
		
		mPnlChildNets.removeAll();
		// Clearing first keeps the parent list in mNetLists once, even across repeated reloads.
		mNetLists.clear();

		GridBagManager childNetsLayout = new GridBagManager(mPnlChildNets);
		
		Iterable<Device> devices;

		if (mDevice == null) {
			devices = design.getRootDevices();
		} else {
			devices = mDevice.getChildren();
		}

		for (Device child : devices) {

			DeviceTemplate dt = child.getTemplate();

			if ( (!showIOPad && dt.getType() == DeviceTemplate.Type.PAD)
				|| (!showBump &&dt.getType() == DeviceTemplate.Type.BUMP)) {
				continue;
			}

			NetListPanel.NetListModel m = new NetListPanel.NetListModel(child, mParentList);
			NetListPanel nl = new NetListPanel(m);
			nl.setCellRenderer(listCellRenderer);
			mNetLists.add(nl);
		}

		// Sorting uses the ordering NetListPanel defines and happens before layout, so labels and
		// lists share column positions.
		Collections.sort(mNetLists);

		// Create the component headers

		for (NetListPanel list : mNetLists) {

			// Label i in the first row sits above list i in the second row, because both loops
			// walk the same sorted list.
			NetListPanel.NetListLabel lbl = new NetListPanel.NetListLabel(list);
			childNetsLayout.add(lbl, GridBagManager.FILLX.insets(4, 4, 0, 4));
		}

		childNetsLayout.newline();

		for (NetListPanel list : mNetLists) {

			childNetsLayout.add(list, GridBagManager.FILLALL);
		}

		// Appended after layout, so the parent list is not placed in the grid but is still scanned
		// by setActivedNetMassage.
		mNetLists.add(mParentList);
	}

	public Device getDevice() {
		return mDevice;
	}

	public String getDeviceName() {
		if (mDevice == null) { return "<Design>"; }
		return mDevice.getName();
	}

	/**
	 * Nets on the same device match only by identity. Otherwise both nets are lifted to the
	 * panel's device level, a child net through its parent mapping, and they match when they reach
	 * the same non-null parent net. For example, child nets A.x and B.y mapped to parent net n are
	 * highlighted together, while an unmapped net never matches across devices.
	 */
	public boolean isActiveNet(Device device, Net net) {
		if (mActiveNet == null) { return false; }

		if (device == mActiveDev) { 
			return net == mActiveNet ;
		}

		Net parentNet = (device == mDevice) ? net : NetMap.getParentNet(device, net);
		Net activeParentNet = (mActiveDev == mDevice) ? mActiveNet : NetMap.getParentNet(mActiveDev, mActiveNet);
		
		return (parentNet != null && activeParentNet != null && parentNet == activeParentNet);
	}

	/**
	 * A net of the panel's own device, or a device of null, takes the first branch. A child-device
	 * net is lifted to its parent net and handled by one recursive call; if it has none, a "does
	 * not map" status is posted instead.
	 */
	public void setActivedNetMassage(Device device, Net net) {

		if (device == mDevice || device == null) {

			int childNetCount = 0;
			int childCount = 0;

			for (NetListPanel nl : mNetLists) {

				NetListPanel.NetListModel nlm = nl.getNetlistModel();

				int index = -1;

				// Lists of the panel's own device, including the parent list, are searched for the
				// net itself.
				if (nlm.mDevice == mDevice) {

					index = nlm.getIndexOf(net);
				} else {

					boolean foundOne = false;

					// Each map from this child device to the net adds to childNetCount, but only
					// the first mapped net is scrolled to and the device is counted once. For
					// example, a device with two mapped nets and another with one give
					// childNetCount 3 and childCount 2.
					Iterator<NetMap> maps = NetMap.getChildNets(nlm.mDevice, net);

					while (maps.hasNext()) {

						NetMap nm = maps.next();

						if (index == -1) {

							index = nlm.getIndexOf(nm.getChildNet());
						}

						childNetCount++;

						if (!foundOne) {

							foundOne = true;
							childCount++;
						}
					}
				}

				// An index of -1 means the net has no match in this list, so that list is not
				// scrolled.
				if (index != -1) {

					nl.getList().ensureIndexIsVisible(index);
				}
			}

			// The status is shown only when the panel sits inside a NetDlg; otherwise only the
			// scrolling takes effect.
			NetUI.NetDlg nd = (NetUI.NetDlg)UIUtil.getAncestorOfType(this, NetUI.NetDlg.class);

			if (nd != null) {

				// Chooses singular or plural wording; for example, counts 3 and 2 give "There are
				// 3 nets on 2 child devices associated with 'Design' net 'n'."
				String netClause = (childNetCount == 1) ? "is 1 net" : String.format("are %d nets", childNetCount);
				String childClause = (childCount == 1) ? "1 child device" : String.format("%d child devices", childCount);

				String devName;

				if (mDevice == null) {

					devName = "Design";
				} else {
					
					devName = mDevice.getName();
				}

				String msg = String.format("There %s on %s associated with '%s' net '%s'.", 
					netClause, childClause, devName, net.getName());

				nd.setStatus(msg);
			}
		} else {

			Net parentNet = NetMap.getParentNet(device, net);
			
			if (parentNet == null) {
				
				NetUI.NetDlg nd = (NetUI.NetDlg)UIUtil.getAncestorOfType(this, NetUI.NetDlg.class);
				
				if (nd != null) {

					String msg = String.format("'%s' net '%s' does not map to a net on '%s'.", 
							device.getName(), net.getName(), 
							getDeviceName());

					nd.setStatus(msg);
				}
			} else {
				
				// Passing a null device sends the parent net to the first branch, so the recursion
				// never goes deeper than one level.
				setActivedNetMassage(null, parentNet);
			}
		}
	}

	/**
	 * At design level both sides can be null, so the design's own list is the one that matches.
	 */
	public boolean isParentList(NetListPanel list) {
		return list.getDevice() == mDevice;
	}

	/**
	 * Only the grid is searched, so the parent list, which has no header label there, gets null.
	 */
	public NetListPanel.NetListLabel getLabelFor(NetListPanel netList) {

		for (Component c : mPnlChildNets.getComponents()) {

			if (c instanceof NetListPanel.NetListLabel && ((NetListPanel.NetListLabel)c).getLabelFor() == netList) {

				return (NetListPanel.NetListLabel)c;
			}
		}
		return null;
	}

	/**
	 * "Show Devices..." and "Show All Devices" are always offered; the hide, show-only and bulk
	 * items are added only when the click lands on a label tied to a NetListPanel.
	 */
	protected MouseListener mListsMenuAdapter = new UIUtil.AAbstractPopupMenuAdapter() {

		public void showMenu(Component component, int x, int y) {

			JPopupMenu menu = new JPopupMenu();
			menu.add(new ShowSelectListsMenuItem());

			menu.add(new ShowAllListsAction());

			Component clickedOn = component.getComponentAt(x, y);

			if (clickedOn instanceof JLabel) {

				JLabel lbl = (JLabel)clickedOn;
				Component labelFor = lbl.getLabelFor();

				if (labelFor instanceof NetListPanel) {

					NetListPanel nl = (NetListPanel)labelFor;

					menu.add(new HideListAction(nl));
					menu.add(new ShowOnlyAction(nl));

					menu.addSeparator();
					menu.add(new ShowBulkMapMenuItem(lbl));
					menu.add(new ShowBulkCreateMenuItem(lbl));
				}
			}

			// Workspace styling is applied only when a GUI workspace exists.
			if (OrbitIO.getGuiWorkspace() != null) {
				OrbitIO.getGuiWorkspace().beautify(menu);
			}

			menu.show(component, x, y);
		}
	};

	protected class ShowBulkMapMenuItem extends AbstractAction {

		protected JLabel mLblNetList;

		public ShowBulkMapMenuItem(JLabel lbl) {
			super("Bulk Map...");
			mLblNetList = lbl;
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// The device is read from the label when the action runs; the cast relies on showMenu
			// having checked the label's target.
			NetListPanel nl = (NetListPanel)mLblNetList.getLabelFor();
			NetMapBulkUI.bulkMap(mLblNetList, nl.getDevice());
		}
	}

	protected class ShowBulkCreateMenuItem extends AbstractAction {

		protected JLabel mLblNetList;

		public ShowBulkCreateMenuItem(JLabel lbl) {
			super("Bulk Create Parent Nets...");
			mLblNetList = lbl;
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			NetListPanel nl = (NetListPanel)mLblNetList.getLabelFor();
			NetMapBulkCreateUI.bulkMap(mLblNetList, nl.getDevice());
		}
	}

	protected class ShowSelectListsMenuItem extends AbstractAction {

		public ShowSelectListsMenuItem() {
			super("Show Devices...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			ShowSelectListsDlg dlg = new ShowSelectListsDlg();
			dlg.setVisible(true);
		}
	}

	/**
	 * Modal dialog listing the grid's header labels, each drawn with a checkbox; toggling a row
	 * changes the visibility of both the label and its list. Because it is application-modal,
	 * setVisible in ShowSelectListsMenuItem blocks until it closes.
	 */
	protected class ShowSelectListsDlg extends ADialog {

		protected JList<JLabel> mList;

		public ShowSelectListsDlg() {
			super(NetMgmtPanel.this, "Show Devices", Dialog.ModalityType.APPLICATION_MODAL);

			GridBagManager l = new GridBagManager(getContentPane());

			mList = new JList<JLabel>(new DefaultListModel());
			JScrollPane sp = new JScrollPane(mList);

			l.add(sp, GridBagManager.FILLALL);
			
			mList.setCellRenderer(new CellRenderer());
			mList.addMouseListener(mMouseListener);
			mList.addKeyListener(mKeyListener);

			// The rows are the label components themselves, in grid order, so the parent list
			// never appears here.
			for (Component c : mPnlChildNets.getComponents()) {
				
				if (c instanceof JLabel && ((JLabel)c).getLabelFor() instanceof NetListPanel) {

					((DefaultListModel)mList.getModel()).addElement((JLabel)c);
				}
			}

			l.newline();
			l.pushFillX();

			JButton btnClose = new JButton("Close");
			
			l.addFillX();
			l.add(btnClose, GridBagManager.RIGHT);
			l.pop();

			UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);

			pack();
			UIUtil.center(this);
		}

		class CellRenderer extends JPanel implements ListCellRenderer<JLabel> {

			protected JCheckBox mCb;
			protected JLabel mLabel;

			public CellRenderer() {

				mCb = new JCheckBox();
				mLabel = new JLabel();

				setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

				add(mCb);
				mCb.setOpaque(false);
				// A transparent checkbox lets the row's selection background show through.
				mCb.setBackground(new Color(0, 0, 0, 0));
				add(mLabel);
			}

			@Override
			public Component getListCellRendererComponent(JList<? extends JLabel> list, JLabel value, int index,
				boolean isSelected, boolean cellHasFocus) {

				JLabel lbl = (JLabel)value;
				NetListPanel nl = (NetListPanel)lbl.getLabelFor();

				mLabel.setText(lbl.getText());
				// The checkbox reflects the list's visibility; toggleItems keeps the label and
				// list in step.
				mCb.setSelected(nl.isVisible());

				setEnabled(list.isEnabled());
				setFont(list.getFont());

				if (isSelected) {

					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				} else {

					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}

				return this;
			}
		}

		/**
		 * Flips each label and then copies its new state to its list, so the label decides; the
		 * row is repainted so its checkbox updates.
		 */
		protected void toggleItems(int[] items) {

			for (int idx : items) {

				JLabel label = (JLabel)mList.getModel().getElementAt(idx);
				label.setVisible(!label.isVisible());
				label.getLabelFor().setVisible(label.isVisible());

				UIUtil.repaintListItem(mList, idx);
			}
		}

		protected KeyListener mKeyListener = new KeyAdapter() {

			@Override
			public void keyTyped(KeyEvent e) {

				super.keyTyped(e);
				if (e.isConsumed()) { return; }

				// Space toggles every selected row at once.
				if (e.getKeyChar() == ' ') {

					toggleItems(mList.getSelectedIndices());
				}
			}
		};

		protected MouseListener mMouseListener = new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {

				// Only single clicks are handled, and a row toggles only when the click lands on
				// its checkbox.
				if (e.getClickCount() == 1) {

					Point lstPoint = e.getPoint();

					int idx = mList.locationToIndex(lstPoint);
					JLabel label = (JLabel)mList.getModel().getElementAt(idx);
					CellRenderer renderer = (CellRenderer)mList.getCellRenderer();
					Rectangle cellBounds = mList.getCellBounds(idx, idx);

					// The renderer is not in the component tree, so it is set up for the clicked
					// row and sized to the cell. The click point is then shifted into cell
					// coordinates before hit-testing against the checkbox.
					renderer.getListCellRendererComponent(mList, label, idx, false, false);
					renderer.setBounds(0, 0, cellBounds.width, cellBounds.height);

					Point rendererPoint = new Point(lstPoint);
					rendererPoint.translate(-cellBounds.x, -cellBounds.y);

					if (renderer.getComponentAt(rendererPoint) == renderer.mCb) {

						toggleItems(new int[] { idx });
					}
				}
			}
		};
	}

	/**
	 * Makes every header label and child list visible again.
	 */
	protected class ShowAllListsAction extends AbstractAction {

		public ShowAllListsAction() {
			super("Show All Devices");
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			for (Component c : mPnlChildNets.getComponents()) {

				if (c instanceof JLabel && ((JLabel)c).getLabelFor() instanceof NetListPanel) {

					c.setVisible(true);
				}

				if (c instanceof NetListPanel) {

					c.setVisible(true);
				}
			}
		}
	}

	protected class ShowListAction extends AbstractAction {

		protected JLabel mLabel;

		public ShowListAction(JLabel label) {
			super(label.getText());
			mLabel = label;
		}

		/**
		 * Shows the given label and the component it labels.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			mLabel.setVisible(true);
			mLabel.getLabelFor().setVisible(true);
		}
	}

	protected class HideListAction extends AbstractAction {

		protected NetListPanel mNetList;

		public HideListAction(NetListPanel nl) {
			super("Hide This Device");
			mNetList = nl;
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			// The label must share the list's parent, or setComponentZOrder throws
			// IllegalArgumentException; the hidden label is moved to the last z-order position.
			JComponent parent = (JComponent)mNetList.getParent();

			for (Component c : mPnlChildNets.getComponents()) {

				if (c instanceof JLabel && ((JLabel)c).getLabelFor() == mNetList) {

					c.setVisible(false);
					parent.setComponentZOrder(c, parent.getComponentCount() - 1);
				}
			}
			mNetList.setVisible(false);
		}
	}

	protected class ShowOnlyAction extends AbstractAction {

		protected NetListPanel mNetList;

		public ShowOnlyAction(NetListPanel nl) {
			super("Hide All Other Devices");
			mNetList = nl;
		}

		/**
		 * Hides every other header label and child list, moving each to the last z-order position
		 * of the chosen list's parent; the chosen list's own visibility is left unchanged.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {

			JComponent parent = (JComponent)mNetList.getParent();

			for (Component c : mPnlChildNets.getComponents()) {

				if (c instanceof JLabel) {

					JLabel l = (JLabel)c;
					Component labelFor = l.getLabelFor();

					if (labelFor instanceof NetListPanel && labelFor != mNetList) {

						c.setVisible(false);
						parent.setComponentZOrder(c, parent.getComponentCount() - 1);
					}
				}

				if (c instanceof NetListPanel && c != mNetList) {

					c.setVisible(false);
					parent.setComponentZOrder(c, parent.getComponentCount() - 1);
				}
			}
		}
	}

	/**
	 * One renderer is shared by the parent list and all child lists; each call finds its own list
	 * by walking up from the JList.
	 */
	public static class NetListCellRenderer extends DefaultListCellRenderer {

		static final Color ACTIVE_NET_COLOR = new Color(255, 255, 127, 255);
		static final Color PINMAP_NET_COLOR = new Color(152, 251, 152, 255);

		protected NetMgmtPanel mNetMgmtPnl;

		public NetListCellRenderer(NetMgmtPanel nmp) {

			mNetMgmtPnl = nmp;
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			// Passing null resets the text and icon of this reused component, so an icon appears
			// only when this cell sets one below.
			super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			
			NetListPanel nl = (NetListPanel)UIUtil.getAncestorOfType(list, NetListPanel.class);

			Net n = (Net)value;
			
			// A null net, or one no longer attached to a database, is drawn as greyed "<Deleted>"
			// text.
			if (n == null || n.getDb() == null) {

				setText("<Deleted>");
				setForeground(AColor.mix(getForeground(), Color.GRAY, 0.33f));
				
				if (isSelected) {

					setBackground(list.getSelectionBackground());
				} else {

					setBackground(AColor.CLEAR);
				}

				return this;
			}

			boolean isParentList = mNetMgmtPnl.isParentList(nl);

			Device d = nl.getNetlistModel().mDevice;

			// In the parent list a down icon marks nets that have child mappings; in a child list
			// an up icon marks nets mapped to a parent. At design level the parent list has no
			// device and gets no icons.
			if (d != null) {

				if (isParentList) {

					if (NetMap.getChildNets(n).hasNext()) {

						setIcon(OrbitIcons.NETMAP_DOWN);
					}
				} else {

					Net parentNet = NetMap.getParentNet(d, n);

					if (parentNet != null) {

						setIcon(OrbitIcons.NETMAP_UP);
					}
				}
			}

			setText(n.getName());

			// Active nets use the fixed highlight, blended with the selection colour when the row
			// is also selected.
			if (mNetMgmtPnl.isActiveNet(nl.getNetlistModel().mDevice, n)) {

				if (isSelected) {
					
					setBackground(AColor.mix(ACTIVE_NET_COLOR, list.getSelectionBackground(), 0.66f));
				} else {
					
					setBackground(ACTIVE_NET_COLOR);
				}
				
			} else {

				if (isSelected) {

					setBackground(list.getSelectionBackground());
				} else {

					setBackground(AColor.CLEAR);
				}
			}
			
			return this;
		}
	}
}
