/*
 * Shows the nets of one device template, either a child device or the design itself, in a Swing
 * list. When the list is narrowed to mapped or unmapped nets, it hatches the background and paints
 * a filter icon in the corner. NetListModel builds a name-sorted snapshot of the template's nets,
 * leaving out unused nets and any the net filter or include mode rejects. Database listeners,
 * added in addNotify and removed in removeNotify, add and remove rows and repaint as nets and net
 * maps change. A context menu and drag and drop between the lists of the enclosing NetMgmtPanel
 * create, delete, map and unmap nets through Cp.exec commands and NetCmd.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AStream;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.FilteringIterator;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ADocumentAdapter;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.AListSearcher;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.NetFilters;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.NetCmd;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.core.OrbitHotkey;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;
import com.velvevik.tools.dbexplorer.DbObjectTransferable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Position;

/**
 * A list of device nets.
 */
public class NetListPanel extends JPanel implements Comparable<NetListPanel> {
	
	/**
	 * Which nets the model keeps by mapping state. MAPPED and UNMAPPED are decided by
	 * NetListModel.isMapped. Any value other than ALL also turns on the hatch and the corner icon.
	 */
	public static enum Include {
		ALL,
		MAPPED,
		UNMAPPED,
	}

	/**
	 * Created in the constructor after mList, because the searcher binds to the list. It stays
	 * hidden until mFindNet shows it.
	 */
	protected NetFinder mFinder = null;
	protected JList<Net> mList;

	/**
	 * Colour of the hatch lines, taken from the list's selection background once the list exists.
	 */
	protected Color mFilteredColor;
	/**
	 * Backdrop behind the filter icon, so the icon stays readable over row text. It is the panel
	 * background at construction with alpha 160.
	 */
	protected Color mIconShadow = new AColor(getBackground()).withAlpha(160);
	
	public NetListPanel(NetListModel dataModel) {
		// The viewport is transparent and paints the hatch itself, so the pattern shows through
		// the transparent list rows.
		JScrollPane sp = new JScrollPane(
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
			@Override
			protected JViewport createViewport() {
				return new JViewport() {
					{
						setOpaque(false);
						setBackground(new Color(0, 0, 0, 0));
					}
					@Override
					protected void paintComponent(Graphics g) {
						super.paintComponent(g);
						// The hatch is drawn only while the net list is the viewport's view, since
						// the include mode is read through mList's model.
						if (getView() != mList) {
							return;
						}
						Include include = getNetlistModel().getInclude();
						// Hatch the background while the list is filtered
						if (include != Include.ALL) {
							Graphics2D g2 = (Graphics2D)g;
							Color oldColor = g2.getColor();
							g2.setColor(mFilteredColor);
							Rectangle r = getBounds();
							// Each line runs from (x,0) to (0,x), which gives diagonals 8 px
							// apart. The limit of twice the larger side reaches the far corner:
							// for a 300x100 viewport, max is 600, and the corner lies on x=400.
							final int max = 2 * Math.max(r.width, r.height);
							for (int x=0; x <= max; x += 8) {
								g2.drawLine(x, 0, 0, x);
							}
							g2.setColor(oldColor);
						}
					}
				};
			}
		};
		mList = new JList<Net>(dataModel) {
			
			// Converts the viewport's bottom-right corner into list coordinates by subtracting the
			// list's own offset, which is negative when scrolled. Example: viewport 200x300, list
			// scrolled down 50 (getY -50), 16 px icon gives x=183 and y=333. So the icon stays
			// fixed in view while the rows scroll.
			protected Rectangle getFilterIconBounds(JViewport vp, Icon icon) {
				int x = vp.getWidth() - getX() - icon.getIconWidth() - 1;
				int y = vp.getHeight() - getY() - icon.getIconHeight() - 1;
				return new Rectangle(x, y, icon.getIconWidth() + 2, icon.getIconHeight() + 2);
			}
			
			@Override
			public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
				ListModel<Net> model = getModel();
				int modelSize = model.getSize();
				if (startIndex < 0 || startIndex >= modelSize || prefix == null) {
					return -1;
				}
				final int dir = (bias == Position.Bias.Forward) ? 1 : -1;
				int index = startIndex;
				prefix = prefix.toUpperCase();
				do {
					Net net = model.getElementAt(index);
					String text = net.getName().toUpperCase();
					if (text.startsWith(prefix)) {
						return index;
					}
					// Adding modelSize keeps the step non-negative when moving backward. With 5
					// rows going back from 0, (0-1+5)%5 gives 4, and the loop ends on reaching
					// startIndex again.
					index = (index + dir + modelSize) % modelSize;
				} while (index != startIndex);
				return -1;
			}
			
			@Override
			protected void paintComponent(Graphics g) {
				// Painted after the rows so the icon sits on top of them.
				super.paintComponent(g);
				// Paint the include-filter icon in the lower right corner of the viewport
				Include include = getNetlistModel().getInclude();
				if (include != Include.ALL) {
					JViewport vp = (JViewport)sp.getViewport();
					Icon icon = (include == Include.MAPPED) ? OrbitIcons.NETMAP : OrbitIcons.NETMAP_NO;
					Rectangle r = getFilterIconBounds(vp, icon);
					Color oldColor = g.getColor();
					g.setColor(mIconShadow);
					// The backdrop extends one pixel past the icon bounds on each side.
					g.fillRect(r.x - 1, r.y - 1, r.width + 2, r.height + 2);
					g.setColor(oldColor);
					icon.paintIcon(vp, g, r.x, r.y);
				}
			}
			
			// Builds an HTML tooltip with one pin name per line. It stops after the 24th name and
			// adds an ellipsis line.
			public String getNetToolTipText(Net net) {
				StringBuilder toolTipText = new StringBuilder("Pins: ");
				int count = 0;
				for (PinTemplate dtp : net.getPins()) {
					if (count > 0) {
						toolTipText.append("<br>");
					}
					String portName = dtp.getName();
					toolTipText.append(portName);
					if (++count >= 24) {
						toolTipText.append("<br>...");
						break;
					}
				}
				return String.format("<html>%s</html>", toolTipText);
			}
			
			public String getToolTipText(MouseEvent event) {
				ListModel<Net> model = getModel();
				// locationToIndex returns -1 for an empty list, and the range check covers that
				// case.
				int index = mList.locationToIndex(event.getPoint());
				if (index >= 0 && index < model.getSize()) {
					Net net = model.getElementAt(index);
					return getNetToolTipText(net);
				}
				return null;
			}
		};
		sp.setViewportView(mList);
		// Drag is enabled for the transfer handler, but mMouseListener starts the export itself
		// once the pointer moves far enough.
		mList.setDragEnabled(true);
		mList.addMouseListener(mMouseListener);
		mList.addMouseMotionListener(mMouseListener);
		mList.addMouseListener(mContextMenuAdapter);
		mList.addListSelectionListener(mSelectionListener);
		mList.setTransferHandler(mTransferHandler);
		// The list is transparent so the viewport's hatch shows behind the rows.
		mList.setOpaque(false);
		mList.setBackground(new Color(0, 0, 0, 0));
		mFilteredColor = mList.getSelectionBackground();
		
		// The model starts with ALL, so a fresh model is left alone here. Only a passed-in model
		// with another mode would be repopulated.
		setInclude(Include.ALL);
		
		final String ACTION_FIND = "Find";
		mList.getActionMap().put(ACTION_FIND, mFindNet);
		// Binds the shared "UI Search" hotkey to the Find action while the list has focus.
		mList.getInputMap().put(OrbitHotkey.getKeyStroke("UI Search"), ACTION_FIND);
		
		GridBagManager l = GridBagManager.layout(this);
		// The finder row sits above the scroll pane and fills the width. It takes space only while
		// visible.
		mFinder = l.addNl(new NetFinder(), GridBagManager.FILLX_REMAINX.noInsets());
		mFinder.setVisible(false);
		l.add(sp, GridBagManager.FILLALL_REMAINX.noInsets());
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		// A populated list keeps its preferred size as its minimum, so the layout cannot squeeze
		// the column below its content. An empty list may shrink to 50 px wide.
		if (!getNetlistModel().mNets.isEmpty()) {
			// Constrain the minimum width once the net list is populated.
			setMinimumSize(getPreferredSize());
		} else {
			setMinimumSize(new Dimension(50, 0));
		}
		setNetListenersEnabled(true);
	}
	
	@Override
	public void removeNotify() {
		setNetListenersEnabled(false);
		super.removeNotify();
	}
	
	/**
	 * Registers or unregisters mNetListener and mNetMapListener for the same three event types on
	 * the Net and NetMap classes of the template's Db. It does nothing when there is no template
	 * or Db.
	 */
	protected void setNetListenersEnabled(boolean enable) {
		DbClass.DbObjectEventType[] events = {
			DbClass.DbObjectEventType.ADDED,
			DbClass.DbObjectEventType.CHANGED,
			DbClass.DbObjectEventType.REMOVING,
		};
		DeviceTemplate devT = getDeviceTemplate();
		Db db = (devT == null) ? null : devT.getDb();
		if (db == null) {
			return;
		}
		DbClass dbcNet = db.getDbClass(Net.class);
		DbClass dbcNetMap = db.getDbClass(NetMap.class);
		if (enable) {
			dbcNet.addObjectListener(mNetListener, events);
			dbcNetMap.addObjectListener(mNetMapListener, events);
		} else {
			if (dbcNet != null) {
				dbcNet.removeObjectListener(mNetListener, events);
			}
			if (dbcNetMap != null) {
				dbcNetMap.removeObjectListener(mNetMapListener, events);
			}
		}
	}
	
	/**
	 * Keeps the model in step with net changes. Each handler ignores nets of other templates,
	 * compared by identity.
	 */
	protected DbClass.DbObjectListener mNetListener = new DbClass.DbObjectAdapter() {
		public boolean removingObject(DbClass.ObjectRemove e) {
			Net n = (Net)e.getDbObject();
			if (n.getDeviceTemplate() != getDeviceTemplate()) {
				return true;
			}
			getNetlistModel().removeNet(n);
			return true;
		};
		public void changedObject(DbClass.ObjectChange e) {
			Net n = (Net)e.getDbObject();
			if (n.getDeviceTemplate() != getDeviceTemplate()) {
				return;
			}
			int idx = getNetlistModel().getIndexOf(n);
			// A changed net that is filtered out of this list has no row to repaint.
			if (idx < 0) {
				return;
			}
			Rectangle bounds = mList.getCellBounds(idx, idx);
			mList.repaint(bounds);
		};
		public void addedObject(DbClass.ObjectAdd e) {
			Net n = (Net)e.getDbObject();
			if (n.getDeviceTemplate() != getDeviceTemplate()) {
				return;
			}
			// New nets are added only if they pass the current filters. They are appended at the
			// end, so they stay out of name order until the list is rebuilt.
			if (getNetlistModel().include(n)) {
				getNetlistModel().addNet(n);
			}
		};
	};
	
	/**
	 * Net-map changes alter a net's mapped state, so the panel repaints when either end of the map
	 * belongs to this template. Row membership under MAPPED or UNMAPPED is recomputed only by
	 * populateNets.
	 */
	protected DbClass.DbObjectListener mNetMapListener = new DbClass.DbObjectAdapter() {
		public boolean removingObject(DbClass.ObjectRemove e) {
			repaintIfRelated(e);
			return true;
		};
		public void changedObject(DbClass.ObjectChange e) {
			repaintIfRelated(e);
		};
		public void addedObject(DbClass.ObjectAdd e) {
			repaintIfRelated(e);
		};
		protected void repaintIfRelated(DbClass.DbObjectEvent e) {
			NetMap nm = (NetMap)e.getDbObject();
			Net parentNet = nm.getParentNet();
			DeviceTemplate parentDevT = (parentNet == null) ? null : parentNet.getDeviceTemplate();
			if (parentDevT == getDeviceTemplate()) {
				repaint();
			}
			Net childNet = nm.getChildNet();
			DeviceTemplate childDevT = (childNet == null) ? null : childNet.getDeviceTemplate();
			// Both ends can match. Swing merges the two repaint requests.
			if (childDevT == getDeviceTemplate()) {
				repaint();
			}
		}
	};
	
	public NetListModel getNetlistModel() {
		// The cast requires every model set on mList to be a NetListModel.
		return (NetListModel)mList.getModel();
	}
	
	@Override
	public int compareTo(NetListPanel o) {
		// Panels sort by list title, so the design list "<Design>" sorts among the device names.
		return getNetlistModel().compareTo(o.getNetlistModel());
	}
	
	/**
	 * With more than 1000 nets, measures only the first 1000 cells with the new renderer and fixes
	 * every row to the largest width and height found, at least 10 each. This spares JList from
	 * measuring every row; 5000 nets means 1000 measurements.
	 */
	public void setCellRenderer(ListCellRenderer<Object> r) {
		mList.setCellRenderer(r);
		final ListModel<Net> m = mList.getModel();
		if (m != null && m.getSize() > 1000) {
			final ListCellRenderer<? super Net> renderer = mList.getCellRenderer();
			if (renderer != null) {
				int w = 10, h = 10;
				for (int index=0; index < 1000; index++) {
					Net value = m.getElementAt(index);
					Component c = r.getListCellRendererComponent(mList, value, index, false, false);
					Dimension cellSize = c.getPreferredSize();
					w = Math.max(cellSize.width, w);
					h = Math.max(cellSize.height, h);
				}
				mList.setFixedCellWidth(w);
				mList.setFixedCellHeight(h);
			}
		}
	}
	
	public String getListTitle() {
		return getNetlistModel().getListTitle();
	}
	
	public JList<Net> getList() {
		return mList;
	}
	
	public Device getDevice() {
		return getNetlistModel().getDevice();
	}
	
	public DeviceTemplate getDeviceTemplate() {
		return getNetlistModel().getDeviceTemplate();
	}
	
	public void setInclude(Include include) {
		// Skips the rebuild and its model events when the mode is unchanged.
		if (include == getNetlistModel().getInclude()) {
			return;
		}
		getNetlistModel().setInclude(include);
	}
	
	public void setFilter(final DeviceTemplate.NetFilter filter) {
		getNetlistModel().setFilter(filter);
	}
	
	public DeviceTemplate.NetFilter getFilter() {
		return getNetlistModel().getFilter();
	}
	
	/**
	 * Looks the name up in the whole template, so nets hidden by the filters still count as taken.
	 */
	protected Net lookupNet(String name) {
		return getNetlistModel().mDeviceTemplate.getNet(name);
	}
	
	/**
	 * Repaints the enclosing NetMgmtPanel so that every parent and child list there redraws after
	 * a mapping or net change.
	 */
	protected void repaintNetManagementPanel() {
		NetMgmtPanel nmp = UIUtil.getAncestorOfType(this, NetMgmtPanel.class);
		if (nmp != null) {
			nmp.repaint();
		}
	}
	
	/**
	 * Opens a modal dialog asking for a new net name, with defaultName as the starting text. It
	 * returns the trimmed name on OK, or null on cancel or an empty name. setVisible blocks until
	 * the dialog closes, and only then does the OK handler fill the buffer.
	 */
	protected String queryUserForNetName(Device targetDevice, String defaultName) {
		final ADialog dlg = new ADialog(NetListPanel.this, "New Net Name", Dialog.ModalityType.APPLICATION_MODAL);
		GridBagManager l = GridBagManager.layout(dlg.getContentPane());
		l.add("Name:");
		final JTextField tfName = l.add(new JTextField(20), GridBagManager.FILLX);
		l.newline();
		l.push(GridBagManager.FILLX_REMAINX);
		final JButton btnOk = l.add(new JButton("OK"), GridBagManager.RIGHT);
		JButton btnCancel = l.add(new JButton("Cancel"), GridBagManager.RIGHT);
		l.pop();
		tfName.getDocument().addDocumentListener(new ADocumentAdapter() {
			@Override
			public void documentChanged(DocumentEvent e) {
				String curName = tfName.getText().trim();
				// OK stays disabled while the trimmed text matches an existing net. The click
				// handler checks again before accepting.
				btnOk.setEnabled(lookupNet(curName) == null);
			}
		});
		final StringBuffer name = new StringBuffer();
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String netName = tfName.getText().trim();
				if (lookupNet(netName) != null) {
					JOptionPane.showMessageDialog(NetListPanel.this,
							"There is already a netnamed '" + netName + "'.", "Invalid Name",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				name.append(netName);
				UIUtil.closeWindow(dlg);
			}
		});
		UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOk);
		UIUtil.center(dlg);
		// The text is set after the document listener is attached, so the OK button's state
		// already reflects the default name.
		tfName.setText(defaultName);
		dlg.setVisible(true);
		// An empty name is treated the same as cancelling.
		if (name.length() > 0) {
			return name.toString();
		}
		return null;
	}
	
	/**
	 * The radio state comes from the include mode when the action is built. The menu is rebuilt on
	 * each popup, so it always shows the current mode.
	 */
	protected class ActionShowAllNets extends AbstractAction {
		ActionShowAllNets() {
			super("Show All");
			NetListModel nlm = getNetlistModel();
			Include curShow = nlm.getInclude();
			putValue(Action.SELECTED_KEY, curShow == Include.ALL);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			setInclude(Include.ALL);
		}
	}

	protected class ActionShowMappedNets extends AbstractAction {
		ActionShowMappedNets() {
			super("Show Mapped");
			NetListModel nlm = getNetlistModel();
			Include curShow = nlm.getInclude();
			putValue(Action.SELECTED_KEY, curShow == Include.MAPPED);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			setInclude(Include.MAPPED);
		}
	}

	protected class ActionShowUnmappedNets extends AbstractAction {
		ActionShowUnmappedNets() {
			super("Show Unmapped");
			NetListModel nlm = getNetlistModel();
			Include curShow = nlm.getInclude();
			putValue(Action.SELECTED_KEY, curShow == Include.UNMAPPED);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			setInclude(Include.UNMAPPED);
		}
	}

	/**
	 * Builds a fresh context menu on each popup trigger, from the current selection and the row
	 * under the pointer.
	 */
	protected MouseListener mContextMenuAdapter = new UIUtil.AAbstractPopupMenuAdapter() {
		
		protected MouseEvent mMaybeShowEvent = null;
		
		@Override
		protected void maybeShowPopup(MouseEvent e) {
			// Keeps the triggering event for the duration of the call so showMenu can read its
			// modifier keys. It is cleared right after.
			mMaybeShowEvent = e;
			super.maybeShowPopup(e);
			mMaybeShowEvent = null;
		}
		
		public void showMenu(Component component, int x, int y) {
			final NetListModel nlm = getNetlistModel();
			JPopupMenu menu = new JPopupMenu();
			// Find
			menu.add(mFindNet);
			menu.add(new JSeparator());
			// Show filters
			ButtonGroup bgShow = new ButtonGroup();
			JRadioButtonMenuItem miShowAll = new JRadioButtonMenuItem(new ActionShowAllNets());
			JRadioButtonMenuItem miShowMapped = new JRadioButtonMenuItem(new ActionShowMappedNets());
			JRadioButtonMenuItem miShowUnmapped = new JRadioButtonMenuItem(new ActionShowUnmappedNets());
			bgShow.add(miShowAll);
			bgShow.add(miShowMapped);
			bgShow.add(miShowUnmapped);
			for (AbstractButton b : AUtil.getIterable(bgShow.getElements())) {
				menu.add(b);
			}
			
			// Advanced net filters
			JMenu menuFilter = new JMenu("Filter Nets");
			menu.add(menuFilter);
			for (final DeviceTemplate.NetFilter nf : OrbitIO.getOrbitIO().getNetFilters()) {
				Action a = new AbstractAction(nf.getName()) {
					{
						putValue(Action.SHORT_DESCRIPTION, nf.getDescription());
						if (NetFilters.equals(getFilter(), nf)) {
							putValue(Action.SELECTED_KEY, true);
						}
					}
					@Override
					public void actionPerformed(ActionEvent e) {
						setFilter(nf);
					}
				};
				
				JMenuItem mi = new JCheckBoxMenuItem(a);
				mi.setToolTipText(nf.getDescription());
				menuFilter.add(mi);
			}
			
			// Built-in nets actions
			int clickedIndex = mList.locationToIndex(new Point(x, y));
			if (clickedIndex >= 0 && !mList.isSelectedIndex(clickedIndex)) {
				if (mMaybeShowEvent != null && mMaybeShowEvent.isControlDown()) {
					mList.addSelectionInterval(clickedIndex, clickedIndex);
				} else if (mMaybeShowEvent != null && mMaybeShowEvent.isShiftDown()) {
					mList.addSelectionInterval(mList.getLeadSelectionIndex(), clickedIndex);
				} else {
					mList.setSelectedIndex(clickedIndex);
				}
			}
			final List<Net> selection = mList.getSelectedValuesList();
			// Deleted nets (no Db) are left out of selNets. The submenu counts use selNets, while
			// the group-action test uses the raw selection size.
			Iterator<Net> selNotDel = new FilteringIterator<Net>(selection.iterator()) {
				@Override
				protected boolean include(Net n) {
					return n.getDb() != null;
				}
			};
			final LinkedList<Net> selNets = AUtil.linkedList(selNotDel);
			final int selNetCount = selNets.size();
			
			LinkedList<Action> clickedNetItems = new LinkedList<Action>();
			Net clickedNet = (clickedIndex >= 0) ? nlm.getElementAt(clickedIndex) : null;
			if (clickedNet != null && clickedNet.getDb() != null) {
				// On the parent list, child-map actions are offered only when the net has child
				// maps. On a child list, "Unmap parent" appears only when this device maps the net
				// to a parent.
				if (nlm.isParentList()) {
					if (NetMap.getChildNets(clickedNet).hasNext()) {
						clickedNetItems.add(new ShowOnlyMappedChildDevices(clickedNet));
						clickedNetItems.add(new UnmapChildrenAction(clickedNet));
					}
				} else {
					Device childDevice = getDevice();
					NetMap netMap = NetMap.getParentNetMap(childDevice, clickedNet);
					if (netMap != null) {
						clickedNetItems.add(new UnmapParentAction(netMap));
					}
				}
				List<Action> generalNetActions = new LinkedList<Action>();
				Action actionDelNet = new DeleteNetAction(clickedNet);
				generalNetActions.add(actionDelNet);
				OrbitIO oio = OrbitIO.getOrbitIO();
				OrbitGuiWS gws = ((oio == null) ? null : oio.getWorkspace());
				ObjectActionRegistry oar = (gws == null) ? null : gws.getObjectActionRegistry();
				if (oar != null) {
					if (nlm.isParentList()) {
						for (Action a : oar.getActions(clickedNet)) {
							generalNetActions.add(a);
						}
					} else {
						// In a child list, registry actions receive the net qualified by a path
						// through this device rather than the bare net.
						for (Action a : oar.getActions(HierInst.create(new DevicePath(getDevice()), clickedNet))) {
							generalNetActions.add(a);
						}
					}					
				}
				// Sorts by display name. The ""+ turns a missing name into the text "null" rather
				// than failing.
				Collections.sort(generalNetActions, (a, b)-> AUtil.compare(""+a.getValue(Action.NAME), ""+b.getValue(Action.NAME)));
				clickedNetItems.addAll(generalNetActions);
			}

			if (menu.getComponentCount() > 0) {
				menu.add(new JSeparator());
			}
			menu.add(new CreateNetAction(getDeviceTemplate()));
			
			LinkedList<Action> selNetsActions = new LinkedList<Action>();
			// Group actions appear only when more than one row is selected.
			if (selection.size() > 1) {
				selNetsActions.add(new DeleteSelectedNetsAction(String.format("Delete Selected Nets (%d)", selNetCount), selNets));
				if (nlm.isParentList()) {
					selNetsActions.add(new UnmapChildNetsAction(selNets));
				} else {
					selNetsActions.add(new UnmapParentNetsAction(selNets));
					// Added only when the parent list's selection count matches this list's; see
					// getMapToParentAction.
					getMapToParentAction(NetListPanel.this).ifPresent(a->selNetsActions.add(a));
				}
			}

			// When group actions exist, the clicked net's actions go into a submenu named after
			// the net, and the group actions into "Selected Nets (n)" if more than one undeleted
			// net remains. Otherwise the clicked net's actions appear inline after a separator.
			if (!selNetsActions.isEmpty()) {
				if (!clickedNetItems.isEmpty()) {
					JMenu clickedNetMenu = new JMenu(clickedNet.getName());
					clickedNetItems.forEach(a->clickedNetMenu.add(ObjectActionRegistry.getJMenuItem(a)));
					menu.add(clickedNetMenu);
				}
				if (selNets.size() > 1) {
					JMenu selNetsMenu = new JMenu(String.format("Selected Nets (%d)", selNetCount));
					selNetsActions.forEach(a->selNetsMenu.add(ObjectActionRegistry.getJMenuItem(a)));
					menu.add(selNetsMenu);
				}
			} else if (!clickedNetItems.isEmpty()) {
				menu.add(new JSeparator());
				clickedNetItems.forEach(a->menu.add(ObjectActionRegistry.getJMenuItem(a)));
			}
			
			menu.add(new NetUI.ActionBulkCreateChildNet(getDeviceTemplate()));
			
			if (OrbitIO.getGuiWorkspace() != null) {
				OrbitIO.getGuiWorkspace().beautify(menu);
			}
			menu.show(component, x, y);
		}
	};
	
	/**
	 * Pairs the parent list's selection with the child list's selection in list order. With
	 * parents A, B and children x, y selected, x maps to A and y maps to B. Both selections are
	 * captured when the menu is built. A failed pair is logged and the remaining pairs are still
	 * mapped.
	 */
	protected Optional<Action> getMapToParentAction(final NetListPanel childList) {
		final NetListPanel parentList = childList.getNetlistModel().getParentList();
		if (parentList == null) {
			return Optional.empty();
		}
		final List<Net> childSelection = childList.getList().getSelectedValuesList();
		if (childSelection.isEmpty()) {
			return Optional.empty();
		}
		final List<Net> parentSelection = parentList.getList().getSelectedValuesList();
		if (parentSelection.size() != childSelection.size()) {
			return Optional.empty();
		}
		return Optional.of(new AbstractAction("Map to selected parents") {
			@Override
			public void actionPerformed(ActionEvent e) {
				final Device childDevice = getNetlistModel().getDevice();
				AStream.zip(parentSelection.stream(), childSelection.stream()).forEach(pair->{
					if (!NetCmd.recordMapNet(childDevice, pair.second, pair.first)) {
						ALog.logError("Parent net '%s' was not mapped to child device '%s' net '%s'.",
							pair.first.getName(), childDevice.getName(), pair.second.getName());
					}
				});
				parentList.repaint();
				childList.repaint();
			}
		});
	}
	
	/**
	 * Shows the finder row and moves focus into its search field.
	 */
	protected Action mFindNet = new AbstractAction("Find", OrbitIcons.SRCH) {
		@Override
		public void actionPerformed(ActionEvent e) {
			mFinder.setVisible(true);
			mFinder.requestFocus();
		}
	};
	
	/**
	 * Starts drags by hand. A press on a row records the event, and a later drag starts the export
	 * from that press point.
	 */
	protected MouseAdapter mMouseListener = new MouseAdapter() {

		protected MouseEvent mPressEvent = null;
		
		@Override
		public void mousePressed(MouseEvent e) {
			int idx = mList.locationToIndex(e.getPoint());
			// Presses outside any row are left unconsumed and cannot start a drag.
			if (idx == -1) {
				return;
			}
			mList.requestFocus();
			mPressEvent = e;
			e.consume();
		}
		@Override
		public void mouseDragged(MouseEvent e) {
			if (mPressEvent == null) {
				return;
			}
			e.consume();
			int dx = Math.abs(e.getX() - mPressEvent.getX());
			int dy = Math.abs(e.getY() - mPressEvent.getY());
			// The threshold is per axis. A press at (10,10) dragged to (14,16) has dy=6, which
			// starts the drag.
			if (dx > 5 || dy > 5) {
				JComponent c = (JComponent)e.getSource();
				TransferHandler handler = c.getTransferHandler();
				handler.exportAsDrag(c, mPressEvent, TransferHandler.MOVE);
				// Clearing the press event makes one gesture export only once.
				mPressEvent = null;
			}
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			mPressEvent = null;
		}
		@Override
		public void mouseClicked(MouseEvent e) {
			// A double-click on a live net makes it the NetMgmtPanel's active net for this list's
			// device. It also clears the active contact pins and lays the panel out again.
			if (e.getClickCount() == 2) {
				int index = mList.locationToIndex(e.getPoint());
				if (index < 0) {
					return;
				}
				NetListModel nlm = getNetlistModel();
				Net net = nlm.getElementAt(index);
				if (net.getDb() == null) {
					// Deleted net
					return;
				}
				NetMgmtPanel nmp = UIUtil.getAncestorOfType(NetListPanel.this, NetMgmtPanel.class);
				if (nmp != null) {
					nmp.setActivedNetMassage(nlm.mDevice, net);
					nmp.mActiveNet = net;
					nmp.mActiveDev = nlm.mDevice;
					nmp.mActiveContactPins = null;
					nmp.revalidate();
					nmp.repaint();
				}
			}
		}
	};
	
	protected ListSelectionListener mSelectionListener = e->{};
	
	/**
	 * Carries nets between the net lists of one NetMgmtPanel. Dropping maps nets, or creates a new
	 * parent net first when needed.
	 */
	protected TransferHandler mTransferHandler = new TransferHandler() {
		protected DbObjectTransferable.NetListTransferable mCurrentDragItem = null;
		@Override
		public int getSourceActions(JComponent c) {
			return TransferHandler.LINK | TransferHandler.COPY_OR_MOVE;
		}
		@Override
		public void exportAsDrag(JComponent comp, InputEvent e, int action) {
			super.exportAsDrag(comp, e, action);
			NetListPanel nlSrc = UIUtil.getAncestorOfType(comp, NetListPanel.class);
			NetMgmtPanel nmp = UIUtil.getAncestorOfType(nlSrc, NetMgmtPanel.class);
			Device deviceParent = nmp.getDevice();
			List<Net> nets;
			if (nlSrc.getDevice() == deviceParent) {
				// Dragging from the parent list drags only the net under the mouse
				if (!(e instanceof MouseEvent)) {
					return;
				}
				MouseEvent me = (MouseEvent)e;
				int index = mList.locationToIndex(me.getPoint());
				if (index < 0) {
					return;
				}
				mList.setSelectedIndex(index);
				nets = mList.getSelectedValuesList();
			} else {
				nets = mList.getSelectedValuesList();
			}
			mCurrentDragItem = new DbObjectTransferable.NetListTransferable(nets, NetListPanel.this);
		}
		@Override
		protected void exportDone(JComponent source, Transferable data, int action) {
			super.exportDone(source, data, action);
			// Forgets the dragged nets once the drop ends, so a later export starts clean.
			mCurrentDragItem = null;
		}
		@Override
		protected Transferable createTransferable(JComponent c) {
			return mCurrentDragItem;
		}
		@Override
		public boolean canImport(TransferSupport support) {
			Transferable transferable = support.getTransferable();
			if (!transferable.isDataFlavorSupported(DbObjectTransferable.NetListTransferable.NetListFlavor)) {
				return false;
			}
			final DbObjectTransferable.NetListTransferable.UIData data;
			try {
				data = (DbObjectTransferable.NetListTransferable.UIData)transferable.getTransferData(DbObjectTransferable.NetListTransferable.NetListFlavor);
			} catch (Exception e) {
				ALog.logError(e, "Error getting transfer data.");
				return false;
			}
			NetListPanel sourcePanel = (NetListPanel)data.getSource();
			NetListPanel target = UIUtil.getAncestorOfType(support.getComponent(), NetListPanel.class);
			if (target == null || target == data.getSource()) {
				return false;
			}
			NetMgmtPanel nmp = UIUtil.getAncestorOfType(NetListPanel.this, NetMgmtPanel.class);
			Device mainDevice = nmp.getDevice();
			JList.DropLocation dropLoc = (JList.DropLocation)support.getDropLocation();
			int dropIndex = dropLoc.getIndex();
			if (support.getDropAction() == TransferHandler.MOVE) {
				support.setDropAction(TransferHandler.LINK);
			}
			support.setShowDropLocation(true);
			if (target.getDevice() == mainDevice && sourcePanel.getDevice() != mainDevice
					&& support.getUserDropAction() == TransferHandler.COPY) {
				// Copying from a child to the main design creates a new net, so no drop location is shown
				support.setShowDropLocation(false);
				support.setDropAction(TransferHandler.COPY);
			}
			if (dropIndex < 0) {
				if (target.getDevice() == mainDevice && sourcePanel.getDevice() != mainDevice) {
					support.setDropAction(TransferHandler.COPY);
					return true;
				}
				return false;
			} else if (target.getDevice() != mainDevice && sourcePanel.getDevice() != mainDevice) {
				return false;
			}
			if (support.getDropAction() == TransferHandler.LINK) {
				Net netTarget = (dropIndex >= 0) ? target.getNetlistModel().getElementAt(dropIndex) : null;
				if (netTarget != null && netTarget.isUnused()) {
					// Something selected that is dragging to Unused
					return false;
				}
			}
			return true;
		}
		@Override
		public boolean importData(TransferSupport support) {
			if (!support.getTransferable().isDataFlavorSupported(DbObjectTransferable.NetListTransferable.NetListFlavor)) {
				return false;
			}
			final DbObjectTransferable.NetListTransferable.UIData data;
			try {
				data = (DbObjectTransferable.NetListTransferable.UIData)support.getTransferable().getTransferData(DbObjectTransferable.NetListTransferable.NetListFlavor);
			} catch (Exception e) {
				ALog.logError(e, "Error getting transferred data.");
				return false;
			}
			List<Net> netsSource = data.getNets();
			NetListPanel nlSource = (NetListPanel)data.getSource();
			Device deviceSource = nlSource.getDevice();
			
			NetListPanel nlTarget = UIUtil.getAncestorOfType(support.getComponent(), NetListPanel.class);
			JList.DropLocation dropLoc = (JList.DropLocation)support.getDropLocation();
			int dropIdx = dropLoc.getIndex();
			Net netTarget = (dropIdx >= 0) ? nlTarget.getNetlistModel().getElementAt(dropIdx) : null;
			// An unused net under the drop counts as empty space. On the main list this leads to
			// creating a new net.
			if (netTarget != null && netTarget.isUnused()) {
				netTarget = null;
			}
			Device deviceTarget = nlTarget.getDevice();
			NetMgmtPanel nmp = UIUtil.getAncestorOfType(nlTarget, NetMgmtPanel.class);
			Device deviceParent = nmp.getDevice();
			if (deviceTarget == deviceParent) {
				if (support.getDropAction() == TransferHandler.COPY) {
					// A copy drop always creates a new target net,
					// even if an existing net was dropped on.
					netTarget = null;
				}
				if (netTarget == null) {
					// Dropped into empty space on the parent nets list, or
					// copied to the parent (target cleared).
					String netName = netsSource.get(0).getName();
					// Offers the first dragged net's name as the default. Cancelling aborts the
					// whole drop.
					netName = queryUserForNetName(deviceTarget, netName);
					if (netName == null) {
						return false;
					}
					Substrate substrate = (deviceTarget == null) ? null : deviceTarget.getSubstrate();
					// The substrate name is quoted for the command, or passed as a bare null when
					// there is none.
					String substrateName = (substrate == null) ? "null" : String.format("\"%s\"", substrate.getName());
					netTarget = (Net)Cp.exec("Net.create(curDb(), \"%s\", \"%s\", %s)",
						nlTarget.getNetlistModel().mDeviceTemplate.getName(), netName, substrateName);
					if (netTarget == null) {
						return false;
					}
					nlTarget.getNetlistModel().addNet(netTarget);
				}
				boolean mapped = true;
				for (Net netSource : netsSource) {
					// Every source net is tried even after a failure. Mappings already recorded
					// stay, but the drop reports false.
					if (!NetCmd.recordMapNet(deviceSource, netSource, netTarget)) {
						mapped = false;
					}
				}
				if (!mapped) {
					return false;
				}
			} else if (deviceSource == deviceParent) {
				// Mapping down into a child takes exactly one parent net, which maps onto the
				// child net under the drop.
				if (netsSource.size() != 1) {
					ALog.logError("Must map from a single parent net.");
					return false;
				}
				if (!NetCmd.recordMapNet(deviceTarget, netTarget, netsSource.get(0))) {
					return false;
				}
			} else {
				NetUI.NetDlg dlg = UIUtil.getAncestorOfType(NetListPanel.this, NetUI.NetDlg.class);
				if (dlg != null) {
					dlg.setStatus("Direct mapping of nets between child devices is not currently supported.");
					return false;
				}
			}
			// For example, two nets a and b produce "nets 'a', 'b'" for the log line.
			StringBuilder netDesc = new StringBuilder((netsSource.size() == 1) ? "net" : "nets");
			for (int i=0; i < netsSource.size(); i++) {
				if (i == 0) {
					netDesc.append(String.format(" '%s'", netsSource.get(i).getName()));
				} else {
					netDesc.append(String.format(", '%s'", netsSource.get(i).getName()));
				}
			}
			ALog.logInfo("Mapped '%s' %s to '%s' net '%s'.", (deviceSource == null) ? "<Design>" : deviceSource.getName(),
				netDesc, (deviceTarget == null) ? "<Design>" : deviceTarget.getName(), (netTarget == null) ? "[invalid]" : netTarget.getName());
			
			nlTarget.repaint();
			nlSource.repaint();
			
			return true;
		}
	};
	
	/**
	 * Name-sorted snapshot of one template's nets after filtering. mDevice is null for the design
	 * list, and mParentList is null for the parent side.
	 */
	public static class NetListModel extends AbstractListModel<Net> implements Comparable<NetListModel> {
		
		protected Device mDevice;
		protected DeviceTemplate mDeviceTemplate;
		protected NetListPanel mParentList;
		protected Include mInclude = Include.ALL;
		protected DeviceTemplate.NetFilter mNetFilter = null;
		
		protected ArrayList<Net> mNets = new ArrayList<Net>();
		
		public NetListModel(Device d, NetListPanel parentList) {
			mDevice = d;
			mDeviceTemplate = d.getTemplate();
			mParentList = parentList;
			// Child lists start with the application's default net filter. The design list starts
			// with none.
			mNetFilter = OrbitIO.getOrbitIO().getDefaultNetFilter();
			assert (parentList == null || d != null);
			populateNets(false);
		}
		
		/**
		 * Linear scan that returns the first row whose name equals name, or -1.
		 */
		public int getIndexByName(String name) {
			for(int i=0;i<mNets.size();i++)
				if(mNets.get(i).getName().equals(name))
					return i;
			return -1;
		}
		
		public NetListModel(Db db) {
			// Lists the nets of the design itself.
			mDeviceTemplate = Design.getDesign(db);
			mParentList = null; // the design list has no parent
			mNetFilter = null;  // all nets are listed
			populateNets(false);
		}
		
		/**
		 * True for any model built without a parent list, including the design list.
		 */
		public boolean isParentList() {
			return (getParentList() == null);
		}
		
		public NetListPanel getParentList() {
			return mParentList;
		}
		
		@Override
		public Net getElementAt(int index) {
			return mNets.get(index);
		}

		@Override
		public int getSize() {
			return mNets.size();
		}
		
		public String getListTitle() {
			if (mDevice == null) {
				return "<Design>";
			}
			return mDevice.getName();
		}
		
		@Override
		public int compareTo(NetListModel o) {
			return getListTitle().compareTo(o.getListTitle());
		}
		
		public int getIndexOf(Net net) {
			return mNets.indexOf(net);
		}
		
		public Device getDevice() {
			return mDevice;
		}
		
		public DeviceTemplate getDeviceTemplate() {
			return mDeviceTemplate;
		}
		
		public void addNet(Net net) {
			// Duplicates are ignored. A new net goes at the end, and a single-row insert is fired.
			if (mNets.contains(net)) {
				return;
			}
			mNets.add(net);
			int idx = mNets.size() - 1;
			fireIntervalAdded(this, idx, idx);
		}
		
		public boolean removeNet(Net net) {
			// Removes the net's row and fires a single-row removal. It returns false when the net
			// is not listed.
			final int index = mNets.indexOf(net);
			if (index < 0) {
				return false;
			}
			if (mNets.remove(index) == null) {
				return false;
			}
			fireIntervalRemoved(this, index, index);
			return true;
		}

		public Include getInclude() {
			return mInclude;
		}
		
		public void setInclude(Include inc) {
			mInclude = inc;
			populateNets(true);
		}
		
		public void setFilter(final DeviceTemplate.NetFilter f) {
			// A null filter and the all-nets filter both become null, meaning no filtering. The
			// comparison is by identity, so only the same instance skips the rebuild.
			final DeviceTemplate.NetFilter filter = (f == null || f instanceof NetFilters.AllFilter) ? null : f;
			if (filter == mNetFilter) {
				return;
			}
			mNetFilter = filter;
			populateNets(true);
		}
		
		public DeviceTemplate.NetFilter getFilter() {
			return mNetFilter;
		}
		
		/**
		 * Rebuilds the list from the template, skipping unused nets and nets include() rejects,
		 * then sorts by name. With fireEvent, 10 old rows and 4 new fire a removal of 0..9 and an
		 * insert of 0..3. Constructors pass false, since nothing listens yet.
		 */
		protected void populateNets(boolean fireEvent) {
			int oldSize = mNets.size();
			mNets.clear();
			if (oldSize > 0 && fireEvent) {
				fireIntervalRemoved(this, 0, oldSize-1);
			}
			for (Net n : mDeviceTemplate.getNets()) {
				if (n.isUnused()) {
					continue;
				}
				if (!include(n)) {
					continue;
				}
				mNets.add(n);
			}
			Collections.sort(mNets, Net.NameComparator);
			
			int newSize = mNets.size();
			if (newSize > 0 && fireEvent) {
				fireIntervalAdded(this, 0, newSize-1);
			}
		}

		protected boolean include(Net n) {
			// The net filter applies first. The include mode then decides by mapping state.
			if (mNetFilter != null) {
				if (!mNetFilter.include(n)) {
					return false;
				}
			}
			if (mInclude == Include.MAPPED) {
				return isMapped(n);
			}
			if (mInclude == Include.UNMAPPED) {
				return !isMapped(n);
			}
			return true;
		}
		
		protected boolean isMapped(Net net) {
			// A parent-list net counts as mapped if any child net maps to it. A child-list net
			// counts as mapped if this device maps it to a parent.
			if (isParentList()) {
				return NetMap.getChildNets(net).hasNext();
			} else {
				return NetMap.getParentNetMap(mDevice, net) != null;
			}
		}
	}
	
	/**
	 * Title label for a net list, labelling the list and sharing its transfer handler.
	 */
	public static class NetListLabel extends JLabel {
		
		protected NetListPanel mNetList;
		
		public NetListLabel(NetListPanel netList) {
			super(netList.getListTitle(), DbExplorerPanel.getIconForDevice(netList.getDevice()), LEADING);
			mNetList = netList;
			setBorder(BorderFactory.createLineBorder(getBackground().darker()));
			// setLabelFor ties the label to its panel, which lets ShowOnlyMappedChildDevices hide
			// or show each label along with its list.
			setLabelFor(mNetList);
			setTransferHandler(netList.getTransferHandler());
		}
		
	}
	
	protected class CreateNetAction extends AbstractAction {
		protected DeviceTemplate mDeviceTemplate;
		
		public CreateNetAction(DeviceTemplate dt) {
			super("Create Net...");
			mDeviceTemplate = dt;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// After a net is created, the model is replaced by a fresh one so the new net appears
			// in sorted order, then selected and scrolled into view. The fresh model starts at ALL
			// with the default net filter, or no filter for the design list.
			Net newNet = NetUI.AddNetUI.addNet(NetListPanel.this, mDeviceTemplate);
			if (newNet == null) {
				return;
			}
			mList.setModel((getDevice() == null) ? new NetListModel(mDeviceTemplate.getDb()) :
				new NetListModel(getDevice(), getNetlistModel().getParentList()));
			mList.setSelectedValue(newNet, true);
		}
	}
	
	protected class RenameNetAction extends AbstractAction {
		protected Net mNet;
		
		public RenameNetAction(Net net) {
			super("Rename Net...");
			mNet = net;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Repaints only when the rename went through.
			if (NetUI.RenameNetUI.rename(NetListPanel.this, mNet)) {
				repaintNetManagementPanel();
			}
		}
	}
	
	protected class DeleteNetAction extends AbstractAction {
		protected Net mNet;
		
		public DeleteNetAction(Net net) {
			super("Delete Net");
			mNet = net;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (NetUI.DeleteNetUI.delete(NetListPanel.this, mNet)) {
				repaintNetManagementPanel();
			}
		}
	}

	protected class UnmapParentAction extends AbstractAction {
		
		protected NetMap mNetMap;
		
		public UnmapParentAction(NetMap netMap) {
			mNetMap = netMap;
			String name = String.format("Unmap parent ('%s')", netMap.getParentNet().getName());
			putValue(Action.NAME, name);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Unmaps by device key, child net name and parent net key. The command's Boolean
			// result decides whether to repaint.
			Boolean result = (Boolean)Cp.exec("NetMap.unmap(curDb(), \"%s\", \"%s\", \"%s\")",
				mNetMap.getDevice().getKeyStr(), mNetMap.getChildNet().getName(), mNetMap.getParentNet().getKeyStr());
			if (!result) {
				return;
			}
			repaintNetManagementPanel();
		}
	}
	
	protected class ShowOnlyMappedChildDevices extends AbstractAction {
		
		protected Net mParentNet;
		
		public ShowOnlyMappedChildDevices(Net parentNet) {
			super("Show Only Mapped Child Device Columns \u2192");
			mParentNet = parentNet;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Collects every child device mapped to the parent net, then shows only the labels and
			// lists in the child-net panel for those devices. Labels are matched through their
			// labelFor panel, and other components are left as they are.
			HashSet<Device> mappedChildren = new HashSet<>();
			for (NetMap nm : NetMap.getChildNets(mParentNet)) {
				mappedChildren.add(nm.getDevice());
			}
			NetMgmtPanel nmp = UIUtil.getAncestorOfType(NetListPanel.this, NetMgmtPanel.class);
			for (Component c : nmp.mPnlChildNets.getComponents()) {
				if (c instanceof JLabel) {
					JLabel l = (JLabel)c;
					Component labelFor = l.getLabelFor();
					if (labelFor instanceof NetListPanel) {
						if (mappedChildren.contains(((NetListPanel)labelFor).getDevice())) {
							c.setVisible(true);
						} else {
							c.setVisible(false);
						}
					}
				}
				if (c instanceof NetListPanel) {
					if (mappedChildren.contains(((NetListPanel)c).getDevice())) {
						c.setVisible(true);
					} else {
						c.setVisible(false);
					}
				}
			}
		}
	}

	protected class UnmapChildrenAction extends AbstractAction {
		
		protected Net mParentNet;
		
		public UnmapChildrenAction(Net parentNet) {
			mParentNet = parentNet;
			putValue(Action.NAME, "Unmap all children");
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Removes every child mapping of the parent net in one command.
			Boolean result = (Boolean)Cp.exec("NetMap.unmapAllChildren(curDb(), \"%s\")",
				mParentNet.getKeyStr());
			if (!result) {
				return;
			}
			repaintNetManagementPanel();
		}
	}
	
	protected class UnmapParentNetsAction extends AbstractAction {
		
		private final LinkedList<Net> selNets;
		
		protected UnmapParentNetsAction(LinkedList<Net> selNets) {
			super("Unmap all parents of selected Nets");
			this.selNets = selNets;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Runs a separate unmap command for each selected net that has a parent map in this
			// device. It repaints only when at least one succeeded.
			Device childDevice = getDevice();
			boolean changed = false;
			for (Net childNet : selNets) {
				NetMap netMap = NetMap.getParentNetMap(childDevice, childNet);
				if (netMap == null) {
					continue;
				}
				changed |= (Boolean)Cp.exec("NetMap.unmap(curDb(), \"%s\", \"%s\", \"%s\")", 
					netMap.getDevice().getKeyStr(), netMap.getChildNet().getName(), netMap.getParentNet().getKeyStr());
			}
			if (changed) {
				repaintNetManagementPanel();
			}
		}
	}
	
	protected class UnmapChildNetsAction extends AbstractAction {
		
		private final LinkedList<Net> selNets;
		
		protected UnmapChildNetsAction(LinkedList<Net> selNets) {
			super("Unmap all children of selected Nets");
			this.selNets = selNets;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// After confirmation, all unmap commands run inside one database transaction named
			// "Unmap Nets". Try-with-resources closes it even if a command throws.
			if (selNets.isEmpty()) {
				return;
			}
			String msg = String.format("Unmap all children of %d Nets?", selNets.size());
			int conf = JOptionPane.showConfirmDialog(NetListPanel.this, msg, "Confirm Unmap", JOptionPane.YES_NO_OPTION);
			if (conf != JOptionPane.YES_OPTION) {
				return;
			}
			boolean deleted = false;
			DbHistory history = selNets.get(0).getDb().getHistory();
			try (final DbHistory.DbTransaction transaction = history.newDbTransaction("Unmap Nets")) {
				for (Net n : selNets) {
					deleted |= (Boolean)Cp.exec("NetMap.unmapAllChildren(curDb(), \"%s\")", n.getKeyStr());
				}
			}
			if (deleted) {
				repaintNetManagementPanel();
			}
		}
	}

	protected class DeleteSelectedNetsAction extends AbstractAction {
		
		private final LinkedList<Net> selNets;
		
		private DeleteSelectedNetsAction(String name, LinkedList<Net> selNets) {
			super(name);
			this.selNets = selNets;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// After confirmation, all deletions run inside one "Delete Nets" transaction. A net
			// with contents first has them moved out. If that fails, the net is logged and kept.
			// Each net is looked up again by key string in the current Db.
			if (selNets.isEmpty()) {
				return;
			}
			String msg = String.format("Delete %d Nets?", selNets.size());
			int conf = JOptionPane.showConfirmDialog(NetListPanel.this, msg, "Confirm Delete", JOptionPane.YES_NO_OPTION);
			if (conf != JOptionPane.YES_OPTION) {
				return;
			}
			boolean moved;
			DbHistory history = selNets.get(0).getDb().getHistory();
			try (final DbHistory.DbTransaction transaction = history.newDbTransaction("Delete Nets")) {
				for (Net n : selNets) {
					if (n.getContents().hasNext()) {
						moved = (Boolean)Cp.exec("curDb().getByKeyStr(Net.class, \"%s\").moveContents(null)", n.getKeyStr());
						if (!moved) {
							ALog.logError("Unable to move net '%s' contents to NetUnused, the net is not being deleted.",
								n.getName());
							continue;
						}
					}
					Cp.exec("curDb().getByKeyStr(Net.class, \"%s\").deleteFromDb()", n.getKeyStr());
				}
			}
			repaintNetManagementPanel();
		}
	}
	
	protected class NetFinder extends JPanel {
		
		protected AListSearcher.UI mSearchCtrl;
		
		public NetFinder() {
			GridBagManager l = GridBagManager.layout(this);
			
			// Searches the list by net name and shows deleted nets as "<Deleted>".
			mSearchCtrl = l.add(new AListSearcher.UI("Find:", mList, new AListSearcher.ListItemToString() {
				@Override
				public String toString(Object listItem) {
					if (listItem instanceof Net) {
						Net net = (Net)listItem;
						if (net.getDb() == null) {
							return "<Deleted>";
						}
						return net.getName();
					}
					return (listItem == null) ? "" : listItem.toString();
				}
			}), GridBagManager.FILLX.noInsets());
			
			mSearchCtrl.setButtonIcons(OrbitIcons.SRCH_PREV, OrbitIcons.SRCH_PREV_X,
				OrbitIcons.SRCH_NEXT, OrbitIcons.SRCH_NEXT_X);
			mSearchCtrl.setButtonText(null, null);
			JButton btnClose = l.add(new JButton());
			btnClose.setIcon(AFloatWindow.ICON_CLOSE);
			btnClose.setMargin(new Insets(0, 0, 0, 0));
			btnClose.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			
			final String ACTION_CLOSE = "CloseControl";
			getActionMap().put(ACTION_CLOSE, new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setVisible(false);
				}
			});
			// Escape hides the finder whenever focus is anywhere inside it.
			getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke("ESCAPE"), ACTION_CLOSE);
		}
		
		/**
		 * Leaves focus alone when it is already inside this finder. Otherwise it moves focus to
		 * the search field.
		 */
		public void requestFocus() {
			Component curFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (curFocus != null) {
				NetFinder nf = UIUtil.getAncestorOfType(curFocus, NetFinder.class);
				if (nf != null && nf == this) {
					return;
				}
			}
			mSearchCtrl.requestFocus();
		}
	}
}
