/*
 * Lets a user pick a device, or one hierarchical instance path of a device, from a Db through a
 * modal Swing dialog. The static getDevice and getDevicePath methods build a DCDialog, run an
 * optional InitHook on its DCPanel, then call setDb, which loads the device list and builds a
 * DCTreeModel; once the modal dialog closes they read the panel's current tree selection. DCPanel
 * keeps the full device list and rebuilds the tree model whenever the filter property or regex
 * pattern changes, and reports selection and activation to DeviceListeners, which the dialog uses
 * to enable OK and to close. DCComponent wraps the dialog as a read-only text field with a Browse
 * button that remembers the chosen device and notifies UpdateListeners. Settings such as path
 * mode, special device and filter must be applied before setDb, because setDb builds the list and
 * tree from them.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.APair;
import com.velvevik.acl.AStream;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.ATextField;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeLeaf;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.eda.NetUtil;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.DevicePath;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DeviceChooser {

    protected static final int COLS_FILTER = 6;

    protected static final String TITLE_SELECT_DEVICE = "Select Device";
    protected static final String TITLE_SELECT_DEVICEINST = "Select Device Instance";

    /**
     * Callback that configures the chooser panel after the dialog exists but before setDb loads
     * devices, so settings made here shape the first list and tree.
     */
    public static interface InitHook {
		public void initDeviceChooser(DCPanel dc);
    }
    
    public static DevicePath getDevicePath(Component owner, Db db) {
        return getDevicePath(owner, db, null);
    }


    /**
     * Path mode is switched on and the hook runs before setDb, because setDb builds the first tree
     * and each DeviceNode reads the path mode when it builds its children. setVisible blocks
     * because the dialog is modal, so the selection read afterwards is the one left when the
     * window closed.
     */
    public static DevicePath getDevicePath(Component owner, Db db, InitHook initHook) {
        DCDialog dlg = createDeviceChooserDlg(owner);
        dlg.mChooserPnl.setSelectPath(true);
        dlg.setTitle("Select Device Instance");
        if (initHook != null) {
			initHook.initDeviceChooser(dlg.mChooserPnl);
        }
        dlg.setDb(db);
        dlg.setModal(true);
        dlg.setVisible(true);
        return dlg.getSelectedDevicePath();
    }

    public static Device getDevice(Component owner, Db db) {
        return getDevice(owner, db, (Device)null);
    }

    public static Device getDevice(Component owner, Db db, Device initialDevice) {
        return getDevice(owner, db, initialDevice, null);
    }

    public static Device getDevice(Component owner, Db db, Device initialDevice, Device special) {
    	return getDevice(owner, db, initialDevice, special, null);
    }
    
    /**
     * Wraps the three settings in an InitHook so they are applied before setDb builds the device
     * list; a null special or filter just leaves that setting empty.
     */
    public static Device getDevice(Component owner, Db db, Device initialDevice, Device special, DeviceFilters.DeviceFilter filter) {
    	return getDevice(owner, db, new InitHook(){
    		
    		@Override 
    		public void initDeviceChooser(DCPanel dc) {
				dc.setSpecial(special);
		        dc.setInitialDevice(initialDevice);
		        dc.setDeviceFilter(filter);
    		}
    		
    	});
    }
    
    public static Device getDevice(Component owner, Db db, InitHook initHook) {
        DCDialog dlg = createDeviceChooserDlg(owner);
        if (initHook != null) {
			initHook.initDeviceChooser(dlg.mChooserPnl);
        }
		dlg.setDb(db);
        dlg.setModal(true);
        dlg.setVisible(true);
        return dlg.getSelectedDevice();
    }
    
    /**
     * The dialog's owner is the window UIUtil resolves from owner, so the chooser is tied to that
     * window rather than to the component itself.
     */
    public static DCDialog createDeviceChooserDlg(Component owner) {
        return new DCDialog(UIUtil.getParentWindow(owner));
    }

    public static class DCDialog extends ADialog {

        protected DCPanel mChooserPnl;
        protected JLabel mLblStatus;
        protected JButton mBtnOk;

        public DCDialog() throws HeadlessException {
            super();
            init();
        }

        public DCDialog(Component owner) throws HeadlessException {
            super(owner);
            init();
        }

        public void setDb(Db db) {
            mChooserPnl.setDb(db);
        }

        public void setInitialDevice(Device initDevice) {
            mChooserPnl.setInitialDevice(initDevice);
        }

        public void setSpecial(Device specialDevice) {
            mChooserPnl.setSpecial(specialDevice);
        }

        public Device getSelectedDevice() {
            return mChooserPnl.getSelectedDevice();
        }

        public DevicePath getSelectedDevicePath() {
            return mChooserPnl.getSelectedDevicePath();
        }

        protected void init() {
            setTitle(TITLE_SELECT_DEVICE);
            GridBagManager l = new GridBagManager(getContentPane());
            // The panel's status text is routed to the dialog's own label instead of the panel's
            // hidden one. That label is only assigned further down in this method, so nothing may
            // trigger setStatus before then; setDb runs later, from the caller, after init has
            // finished.
            mChooserPnl = new DCPanel() {
            	
            	@Override
            	protected void setStatus(String text) {
            		DCDialog.this.mLblStatus.setText(text);
            	}
            	
            };
            l.add(mChooserPnl, GridBagManager.FILLALL.noInsets());
            l.newline();
            l.push(new JPanel(), GridBagManager.FILLX_REMAINX.noInsets());

            mLblStatus = new JLabel("");
            l.add(mLblStatus, GridBagManager.FILLX);

            // OK starts disabled and is enabled only by mDeviceListener once the selection is
            // usable.
            mBtnOk = (JButton) l.add(new JButton("OK"), GridBagManager.RIGHT);
            mBtnOk.addActionListener(mOk);
            mBtnOk.setEnabled(false);
            JButton btnCancel = new JButton("Cancel");
            l.add(btnCancel, GridBagManager.RIGHT);
            l.pop();
            mChooserPnl.addDeviceListener(mDeviceListener);
            
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
            pack();
            UIUtil.center(this);

            addWindowListener(mDialogListener);
            
            // The panel's constructor always creates mTxtFilter, so this check passes unless the
            // field was hidden or replaced.
            if (mChooserPnl.mTxtFilter != null && mChooserPnl.mTxtFilter.isVisible()) {
    			mChooserPnl.mTxtFilter.requestFocus(); /* focus the pattern field so a device can be selected via enter from the tree */
            }
    
        }

        /**
         * In path mode OK needs a DevicePath, which a DeviceNode has only when populateChildren
         * found exactly one instance path; otherwise any selected device is enough. Activation by
         * double-click or Enter triggers OK under the same condition.
         */
        protected DCPanel.DeviceListener mDeviceListener = new DCPanel.DeviceListener() {
			@Override public void deviceSelected(Device d) {
				mBtnOk.setEnabled(mChooserPnl.mSelectPath ? getSelectedDevicePath() != null : d != null);
			}

			@Override public void deviceActivated(Device l) {
				if (! mChooserPnl.mSelectPath || mChooserPnl.getSelectedDevicePath() != null) {
					mOk.actionPerformed(null);
				}
			}
        };

        /**
         * Removes itself and unhooks the device listener when the dialog closes, so a closed
         * dialog no longer reacts to the panel's events.
         */
        protected WindowListener mDialogListener = new WindowAdapter() {
        	@Override public void windowClosed(WindowEvent e) {
        		removeWindowListener(this);
        		mChooserPnl.removeDeviceListener(mDeviceListener);
        	}
        };
        
		/**
		 * Refuses to close while nothing is selected; otherwise it closes the window, and the
		 * blocked setVisible call in the caller returns so the selection can be read. It is also
		 * called directly with a null event on activation.
		 */
		protected ActionListener mOk = new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {		
				if (mChooserPnl.getSelectedDevice() == null) {
					JOptionPane.showMessageDialog(DCDialog.this, //
							"You must select a device to continue.", TITLE_SELECT_DEVICE, JOptionPane.ERROR_MESSAGE);
					return;
				}
				UIUtil.closeWindow(DCDialog.this);
			}
		};
    }

    /**
     * Panel holding the filter controls and device tree. Devices are loaded into mAllDevices by
     * updateAllDevices, and every filter change rebuilds a fresh DCTreeModel from that list in
     * updateFilteredData.
     */
    public static class DCPanel extends JPanel {

        /**
         * When true, device nodes expand into their hierarchical instance paths; when false they
         * have no children. It is read each time a DCTreeModel is built.
         */
        protected boolean mSelectPath = false;
        protected Db mDb = null;
        protected Device mInitialDevice = null;
        protected Device mSelectedDevice = null;
        /**
         * Extra device placed first in the list; the pattern filter never removes it.
         */
        protected Device mSpecial = null;
        protected DeviceFilters.DeviceFilter mDeviceFilter = null;
        /**
         * When set, replaces both the Db query and mDeviceFilter as the source of mAllDevices.
         */
        protected Function<Db, ArrayList<Device>> mDeviceListSupplier = null;
        
        /**
         * Hidden until a caller fetches it through getCustomTopPanel, fills it and makes it
         * visible.
         */
        protected JPanel mCustomTopPnl = new JPanel();
        protected APatternHelpButton mPhbHelpPattern;
        protected JComboBox<Selector.Property<Device>> mCboFilterProp;
        protected ATextField mTxtFilter;
        protected JTree mTreeDevices;
        protected ATreeModel mTreeModel = new ATreeModel();
        protected ArrayList<Device> mAllDevices;
        protected JLabel mLblStatus;

        public DCPanel() {
            this(false);
        }

        public DCPanel(boolean selectPath) {
            super();
            mSelectPath = selectPath;
            GridBagManager l = new GridBagManager(this);

            l.add(mCustomTopPnl, GridBagManager.FILLX_REMAINX.noInsets());
            mCustomTopPnl.setVisible(false);
            l.newline();
            
            mCboFilterProp = new JComboBox<>();
            mCboFilterProp.setRenderer(new DefaultListCellRenderer() {
                @Override public Component getListCellRendererComponent(JList<?> list, Object value, int idx, boolean selected, boolean hasFocus) {
                    // null is passed to the default renderer so it shows no toString text; the
                    // property's user name is set instead, or "<INVALID>" for any other item.
                    super.getListCellRendererComponent(list, null, idx, selected, hasFocus);
                    if (value instanceof Selector.Property) {
                        Selector.Property<?> prop = (Selector.Property<?>)value;
                        setText(prop.getUserName());
                    } else {
                        setText("<INVALID>");
                    }
                    return this;
                }
            });
            l.add("Filter by:");
            l.add(mCboFilterProp, GridBagManager.FILLX);
            // Changing the filter property reruns the filter. Adding the first item in setDb
            // selects it and can fire this listener too.
            mCboFilterProp.addActionListener(mUpdateFilteredDataTask);

            l.newline();
            JLabel lblFilterPattern = l.add("Filter pattern:");
            l.push(new JPanel(), GridBagManager.FILLX.noInsets());

            mTxtFilter = new ATextField(COLS_FILTER);
            l.add(mTxtFilter, GridBagManager.FILLX);
            lblFilterPattern.setLabelFor(mTxtFilter);
            mTxtFilter.setActionHandler(mDoUpdateFilteredData);
            // The action handler also runs as the text changes, so the tree is refiltered on every
            // edit and not only when Enter is pressed.
            mTxtFilter.setInvokeActionOnTextUpdate(true);
            mPhbHelpPattern = new APatternHelpButton();
            l.add(mPhbHelpPattern, GridBagManager.RIGHT);
            l.pop();

            l.newline();
            mTreeDevices = new JTree();
            JScrollPane spDeviceList = new JScrollPane(mTreeDevices);
            l.add(spDeviceList, GridBagManager.FILLALL_REMAINX);
            mTreeDevices.setCellRenderer(new ATreeCellRenderer() {
               
            	// For device nodes the key string becomes the tooltip. When the filter property is
            	// anything other than the device name, its values are appended: a node rendered as
            	// "U1" whose property yields "a" and "b" becomes "<html><b>U1</b> (a, b)"; with no
            	// values the text stays as rendered.
            	@Override public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
				    Object selFilterItem = mCboFilterProp.getSelectedItem();

				    if (value instanceof DCTreeModel.DeviceNode) {
				    	DCTreeModel.DeviceNode node = (DCTreeModel.DeviceNode)value;
				        Device device = node.getDevice();
						String keyStr = device.getKeyStr();
						setToolTipText(keyStr);
				        if (selFilterItem != Selectors.PropDeviceName && selFilterItem instanceof Selector.Property<?>) {
				            Selector.Property<Device> prop = (Selector.Property<Device>)selFilterItem;
				            String props = AStream.of(prop.getValues(device, node.getDevicePath())).collect(Collectors.joining(", "));
				            if (props.length() > 0) {
				                setText(String.format("<html><b>%s</b> (%s)", getText(), props));
				            }
				        }
				    }
				    return this;
				}
            });
            // JTree shows cell tooltips only after it is registered with the ToolTipManager.
            ToolTipManager.sharedInstance().registerComponent(mTreeDevices);
            // The "Devices" root is hidden, so devices appear as top-level rows.
            mTreeDevices.setRootVisible(false);

            l.newline();
            mLblStatus = new JLabel("");
            l.add(mLblStatus, GridBagManager.FILLX_REMAINX);
            mLblStatus.setVisible(false);

            // With single selection, getSelectedDevice and getSelectedDevicePath read the one
            // selected path; getSelectedValues still works for other modes.
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }

		/**
		 * Tree listeners are attached only while the panel is displayable and removed in
		 * removeNotify, so re-adding the panel to a container does not register them twice. The
		 * selection model object is kept when setModel swaps tree models, so this listener
		 * survives refiltering.
		 */
		@Override public void addNotify() {
			super.addNotify();
			mTreeDevices.addMouseListener(mDeviceMouseListener);
			mTreeDevices.getSelectionModel().addTreeSelectionListener(mTreeSelectionListener);
			mTreeDevices.addKeyListener(mKeyListener);
		}
	
		@Override public void removeNotify() {
			mTreeDevices.removeKeyListener(mKeyListener);
			mTreeDevices.getSelectionModel().removeTreeSelectionListener(mTreeSelectionListener);
			mTreeDevices.removeMouseListener(mDeviceMouseListener);
			super.removeNotify();
		}

		public void setSelectionMode(int mode) {
			mTreeDevices.getSelectionModel().setSelectionMode(mode);
		}

        public void setSelectPath(boolean selectPath) {
            mSelectPath = selectPath;
        }

        /**
         * Fills the property combo from the Db's device properties plus the personality name, then
         * loads the list. Adding the first combo item can already rebuild the tree while
         * mAllDevices is still null; with an empty pattern that yields an empty DCTreeModel.
         */
        public void setDb(Db db) {
            mDb = db;
            Selectors.DeviceSelector.Descriptor.getProperties(mDb).forEach(p -> mCboFilterProp.addItem(p));
            mCboFilterProp.addItem(Selectors.DevicePropPersonalityName);
            updateAllDevices();
        }

        public void setInitialDevice(Device device) {
            mInitialDevice = device;
        }

        public void setSpecial(Device d) {
            mSpecial = d;
        }

        /**
         * Before setDb has loaded a list the filter is only stored, and setDb applies it;
         * afterwards the list is reloaded at once.
         */
        public void setDeviceFilter(DeviceFilters.DeviceFilter filter) {
            mDeviceFilter = filter;
            if (mAllDevices != null) {
                updateAllDevices();
            }
        }

        public void setDeviceListSupplier(Function<Db, ArrayList<Device>> supplier) {
            mDeviceListSupplier = supplier;
            if (mAllDevices != null) {
                updateAllDevices();
            }
        }

        /**
         * prop is passed to setSelectedItem as a String; a non-editable combo selects it only if
         * an equal item is in its list, otherwise the property selection stays unchanged. The
         * pattern is then applied directly.
         */
        public void setFilter(String prop, String filter) {
            mCboFilterProp.setSelectedItem(prop);
            mTxtFilter.setText(filter);
            updateFilteredData();
        }
        
        /**
         * Returns the selected item and pattern text only when the selected item is a String; for
         * any other item, such as the Selector.Property entries setDb adds, it returns null.
         */
        public APair<String, String> getFilter() {
            Object o = mCboFilterProp.getSelectedItem();
            if (o instanceof String) {
	            String prop = (String)mCboFilterProp.getSelectedItem();
	            String txt = mTxtFilter.getText();
	            return new APair<String, String>(prop, txt);
            } else {
            	return null;
            }
        }
        
        public JPanel getCustomTopPanel() {
            return mCustomTopPnl;
        }

        /**
         * Returns the last path component of all selected nodes
         * 
         * @return
         *         an iterator over the selected nodes, empty if nothing selected
         */
        public IterableIterator<Object> getSelectedValues() {
        	// The selection paths are fetched once, so the iterator walks this snapshot even if
        	// the selection changes later; since iterator() returns itself, it can be traversed
        	// only once.
        	TreePath[] s = mTreeDevices.getSelectionPaths();
			if (s == null) {
				return AEmptyItr.create();
			}
			return new IterableIterator<Object>() {
				
				int nextItem = 0;
				
				@Override public boolean hasNext() {
					return nextItem < s.length;
				}

				@Override public Object next() {
					if (! hasNext()) {
						throw new NoSuchElementException();
					}
					return s[nextItem++].getLastPathComponent();
				}
				
				@Override public void remove() {
					throw new UnsupportedOperationException();
				}
				
				@Override public Iterator<Object> iterator() {
					return this;
				}
			};
        }

        /**
         * Returns the device of the selected Device or Path node
         * 
         * @return
         *         the selected {@link Device} or <tt>null</tt> if nothing selected
         */
        public Device getSelectedDevice() {
            // A PathNode maps to the last device of its path, and any other node yields null. The
            // result is also stored in mSelectedDevice.
            TreePath tp = mTreeDevices.getSelectionPath();
            if (tp == null) {
                return null;
            }
            Object o = tp.getLastPathComponent();
            if (o instanceof DCTreeModel.DeviceNode) {
            	mSelectedDevice  = ((DCTreeModel.DeviceNode)o).mDevice;
            } else if (o instanceof DCTreeModel.PathNode) {
            	mSelectedDevice  = ((DCTreeModel.PathNode)o).mPath.getLast();
            } else {
            	mSelectedDevice  = null;
            }
            return mSelectedDevice;
        }

        
        /**
         * Returns the path of the selected Path node, or the single path of a selected Device node
         * 
         * @return
         *         the selected {@link DevicePath} or <tt>null</tt> if nothing selected or the device node has no single path
         */
        public DevicePath getSelectedDevicePath() {
            // A DeviceNode has a path only after populateChildren found exactly one instance path;
            // for zero or several paths, or with path mode off, it yields null and a PathNode
            // child has to be selected.
            TreePath tp = mTreeDevices.getSelectionPath();
            if (tp == null) {
                return null;
            }
            Object o = tp.getLastPathComponent();
            if (o instanceof DCTreeModel.DeviceNode) {
            	DCTreeModel.DeviceNode dn = (DCTreeModel.DeviceNode)o;
            	if (dn.mDevicePath != null) {
            		return dn.mDevicePath;
            	}
            } else if (o instanceof DCTreeModel.PathNode) {
                return ((DCTreeModel.PathNode)o).mPath;
            }
            return null;
        }

        protected ActionListener mUpdateFilteredDataTask = new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                updateFilteredData();
            }
        };

        protected Runnable mDoUpdateFilteredData = new Runnable() {
            @Override public void run() {
                updateFilteredData();
            }
        };

        /**
         * The supplier takes precedence over mDeviceFilter; without a supplier the Db devices are
         * sorted by their natural order, after filtering if a filter is set. A supplier's list is
         * kept as is and, when a special device is set, changed in place.
         */
        public void updateAllDevices() {
        	if (mDeviceListSupplier != null) {
        		mAllDevices = mDeviceListSupplier.apply(mDb);
        	} else if (mDeviceFilter == null) {
                mAllDevices = (ArrayList<Device>) mDb.getObjects(Device.class).parallelStream().sorted().collect(Collectors.toList());
            } else {
            	mAllDevices = (ArrayList<Device>) mDb.getObjects(Device.class).parallelStream().filter(d -> mDeviceFilter.includeDevice(d)).sorted().collect(Collectors.toList());
            }
            if (mSpecial != null) {
                // Inserted at index 0 after sorting so the special device is always listed first.
                mAllDevices.add(0, mSpecial);
            }
            updateFilteredData();
        }

        /**
         * Rebuilds the tree from mAllDevices using the current pattern and property. While the
         * text field is disabled, the tree is left as it is.
         */
        protected void updateFilteredData() {
            if (! mTxtFilter.isEnabled()) {
                return;
            }
            String filter = mTxtFilter.getText();
            if (filter.length() == 0) {
                mTreeDevices.setModel(new DCTreeModel(mAllDevices, mSelectPath));
                setStatus("");
                return;
            }

            // A plain pattern without backslash, dot or bracket becomes a prefix match, because
            // matches() has to cover the whole value: "U1" turns into "U1.*" and matches "U12",
            // while "U.*1" is used as typed.
            if (! filter.contains("\\") && ! filter.contains(".") && ! filter.contains("[")) {
                filter += ".*";
            }

            Object selFilterItem = mCboFilterProp.getSelectedItem();
            Selector.Property<Device> prop = selFilterItem instanceof Selector.Property<?> ? (Selector.Property<Device>)selFilterItem : null;
            try {
                Pattern pattern = Pattern.compile(filter);
                List<Device> filteredData = new ArrayList<>(mAllDevices.size());
                for (Device d : mAllDevices) {
                	// The special device is always kept, and with no property selected every
                	// device passes. Values are read with a null path because the list holds
                	// devices, not instances.
                	if (d == mSpecial || prop == null) {
                		filteredData.add(d);
                	} else {
                        // A device is kept if any one of its property values matches the pattern
                        // in full.
                        boolean match = AStream.of(prop.getValues(d, null)).anyMatch(pval -> pattern.matcher(pval).matches());
                		if (match) {
                			filteredData.add(d);
                		}
                	}
                }
                mTreeDevices.setModel(new DCTreeModel(filteredData, mSelectPath));
                setStatus("List filtered.");
            } catch (PatternSyntaxException e) {
            	setStatus("Invalid pattern, all data displayed.");
            	mTreeDevices.setModel(new DCTreeModel(mAllDevices, mSelectPath));
            	mTxtFilter.requestFocus();
            }

        }

        /**
         * An empty or null text hides the label, so no empty row is left below the tree; DCDialog
         * overrides this to use its own label.
         */
        protected void setStatus(String text) {
            mLblStatus.setVisible(text != null && text.length() > 0);
            mLblStatus.setText(text);
        }

        /**
         * deviceSelected fires on each tree selection change, and deviceActivated on a
         * double-click or Enter while a device is selected.
         */
        public interface DeviceListener {
            public void deviceSelected(Device d);
            public void deviceActivated(Device d);
        }

        public interface DeviceContextMenuListener {
            public void deviceShowPopup(Device d);
        }

        /**
         * Insertion-ordered sets: listeners are notified in the order they were added, and adding
         * the same listener twice has no effect.
         */
        protected LinkedHashSet<DeviceListener> mDeviceListeners = new LinkedHashSet<>();
        protected LinkedHashSet<DeviceContextMenuListener> mDeviceContextMenuListeners = new LinkedHashSet<>();

        public void addDeviceListener(DeviceListener l) {
            mDeviceListeners.add(l);
        }

        public void removeDeviceListener(DeviceListener l) {
            mDeviceListeners.remove(l);
        }

        public void addDeviceContextMenuListener(DeviceContextMenuListener l) {
            mDeviceContextMenuListeners.add(l);
        }

        public void removeDeviceContextMenuListener(DeviceContextMenuListener l) {
            mDeviceContextMenuListeners.remove(l);
        }

        /**
         * Each listener receives the selection read from the tree at that moment, not the argument
         * passed in; the same holds for the two methods below.
         */
        protected void fireDeviceActivated(Device d) {
            for (DeviceListener l : mDeviceListeners) {
                l.deviceActivated(getSelectedDevice());
            }
        }

        protected void fireDeviceSelected(Device d) {
            for (DeviceListener l : mDeviceListeners) {
                l.deviceSelected(getSelectedDevice());
            }
        }

        protected void fireDevicePopup(Device d) {
            for (DeviceContextMenuListener l : mDeviceContextMenuListeners) {
                l.deviceShowPopup(getSelectedDevice());
            }
        }

        /**
         * A double-click activates only when the selection resolves to a device. The popup trigger
         * is checked on both press and release because platforms report it on different events.
         */
        protected MouseListener mDeviceMouseListener = new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && getSelectedDevice() != null) {
                	fireDeviceActivated(getSelectedDevice());
                }
            }

            @Override public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            protected void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                	fireDevicePopup(getSelectedDevice());
                }
            }
        };

        protected TreeSelectionListener mTreeSelectionListener = new TreeSelectionListener() {
			@Override public void valueChanged(TreeSelectionEvent e) {
				fireDeviceSelected(getSelectedDevice());
			}
        };
        
        protected KeyListener mKeyListener = new KeyAdapter() {
			@Override public void keyTyped(KeyEvent e) {
				// key typed events carry no key code, so enter is recognized by its character
				if (e.getKeyChar() == '\n' && getSelectedDevice() != null) {
                	fireDeviceActivated(getSelectedDevice());
				}
			}
		};
        
        /**
         * Listeners added here stay on the tree; removeNotify does not remove them.
         */
        public void addTreeMouseListener(MouseAdapter mouseListener) {
        	mTreeDevices.addMouseListener(mouseListener);
        }
    }


    /**
     * Tree model built from a device list: a root with one DeviceNode per device, in list order,
     * and in path mode PathNode leaves for each instance path.
     */
    public static class DCTreeModel extends ATreeModel {

        protected boolean mSelectPath;
        
        public DCTreeModel(Iterable<Device> devices, boolean selectPath) {
            mSelectPath = selectPath; 
            // A null list, which updateFilteredData can pass before any devices are loaded,
            // becomes an empty tree instead of failing.
            if (devices == null) {
                devices = AEmptyItr.create();
            }
            setRoot(new RootNode(this, devices));
        }

        protected class RootNode extends ATreeNode {
            /**
             * Children are created eagerly, one per device, so duplicate devices give duplicate
             * rows.
             */
            protected ArrayList<DeviceNode> mChildren = new ArrayList<>();

            public RootNode(DCTreeModel model, Iterable<Device> devices) {
                super(model);
                for (Device d : devices) {
                    mChildren.add(new DeviceNode(this, d));
                }
            }

            public String getText() {
                return "Devices";
            }

            @Override public Enumeration<DeviceNode> children() {
                return AUtil.getEnumeration(mChildren.iterator());
            }

            @Override public TreeNode getChildAt(int childIndex) {
                return mChildren.get(childIndex);
            }

            @Override public int getChildCount() {
                return mChildren.size();
            }

            /**
             * Lookup uses equals through indexOf, so an unknown node yields -1.
             */
            @Override public int getIndex(TreeNode node) {
                return mChildren.indexOf(node);
            }
        }

        protected class DeviceNode extends ALazyTreeNode {
            protected Device mDevice;
            protected DevicePath mDevicePath;
            public DeviceNode(RootNode parent, Device d) {
                super(parent);
                mDevice = d;
            }
            public Device getDevice() {
                return mDevice;
            }
            
            public DevicePath getDevicePath() {
				return mDevicePath;
            }
            
            /**
             * Children are built lazily. Without path mode, or for a device with no instances, the
             * list is empty. Exactly one instance is stored in mDevicePath and gives no child, so
             * the device row stands for that path; two or more instances each become a PathNode.
             */
            @Override public ArrayList<? extends ATreeNode> populateChildren() {
                ArrayList<PathNode> l = new ArrayList<>();
                if (mSelectPath) {
                	LinkedList<DevicePath> paths = AUtil.linkedList(mDevice.getHierarchicalInstances());
                	if (paths.size() == 1) {
                		mDevicePath = paths.get(0);
                	} else {
	                	for (DevicePath path : paths) {
	                		l.add(new PathNode(this, path));
	                	}
                	}
                }
                return l;
            }
            
            @Override public String getText() {
            	if (mDevice == null) {
            		return "<null>";
            	} else if (mDevice.getDb() == null && ! "<Design>".equals(mDevice.getName())) {
                    return "<invalid>";
                } else {
                	// The " +" suffix marks a device with several instance paths, for example "U1
                	// +" for two paths; a single path gives no child and no suffix.
                	boolean children = getChildCount() > 1;
                	return String.format("%s%s", mDevice.getName(), children ? " +" : "");
                }	
            }

            @Override public Icon getIcon() {
            	// The design placeholder is compared by identity and gets the design icon; every
            	// other device uses the explorer's icon for it.
            	if (mDevice == NetUtil.DESIGN_PLACEHOLDER) {
            		return DBEResources.ICON_DESIGN;
            	}
                return DbExplorerPanel.getIconForDevice(mDevice);
            }
            
            /**
             * JTree's default text conversion calls toString, so it shows the same text as
             * getText.
             */
            @Override public String toString() {
                return getText();
            }
        }

        /**
         * Leaf for one hierarchical instance; selecting it yields its path and the path's last
         * device.
         */
        protected class PathNode extends ATreeLeaf {

            protected DevicePath mPath;

            public PathNode(DeviceNode parent, DevicePath path) {
                super(parent);
                mPath = path;
            }

            public String getText() {
                return mPath.toString();
            }
            
            /**
             * A fixed white AColorIcon is used for every path row.
             */
            public Icon getIcon() {
            	return new AColorIcon(0, 0, Color.WHITE);
            }
         
        }

    }


    public static class DCComponent extends JPanel {

        protected Db mDb;
        protected Device mDevice;
        protected APair<String, String> mUserFilter = null;
        protected JTextField mTxtDisplay;
        protected JButton mBtnBrowse;

        /**
         * Copies of the standard constraints with the outer left and right insets set to zero, so
         * the field and button line up with the panel's edges.
         */
        GridBagManager.GridBagConstraintsEx FILLX_NOLEFTINSET = GridBagManager.FILLX.insets(GridBagManager.FILLX.insets.top, 0, GridBagManager.FILLX.insets.bottom, GridBagManager.FILLX.insets.right);
        GridBagManager.GridBagConstraintsEx RIGHT_NORIGHTINSET = GridBagManager.RIGHT.insets(GridBagManager.RIGHT.insets.top, GridBagManager.RIGHT.insets.left, GridBagManager.RIGHT.insets.bottom, 0);

        public DCComponent(Db db) {
            super();
            mDb = db;
            GridBagManager l = GridBagManager.layout(this);
            // The field is read-only; the device changes only through Browse or setDevice.
            mTxtDisplay = (JTextField)l.add(new JTextField(30), FILLX_NOLEFTINSET);
            mTxtDisplay.setEditable(false);
            mBtnBrowse = (JButton)l.add(new JButton("Browse"), RIGHT_NORIGHTINSET);
            mBtnBrowse.addActionListener(mBrowse);
            // Keeps the layout from shrinking the field and button below their preferred size.
            setMinimumSize(getPreferredSize());
            // No listener can be registered yet while the constructor runs, so this only clears
            // the field.
            setDevice(null);
        }

        /**
         * Listeners are notified on every call, even when the same device is set again.
         */
        public void setDevice(Device d) {
            mDevice = d;
            mTxtDisplay.setText(mDevice == null ? "" : mDevice.getName());
            mTxtDisplay.setToolTipText(mDevice == null ? null : mDevice.getKeyStr());
            fireUpdate();
        }

        public Device getDevice() {
            return mDevice;
        }

        public void setUserFilter(APair<String, String> userFilter) {
            mUserFilter = userFilter;
        }

        public APair<String, String> getUserFilter() {
            return mUserFilter;
        }

        /**
         * Listeners are told before the dialog is built, so they can prepare the component. A
         * saved filter is applied after setDb, because setDb loads the list that setFilter
         * refilters. The modal setVisible blocks until the dialog closes.
         */
        protected ActionListener mBrowse = new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
            	fireInitBrowse();
                DCDialog dlg = createDeviceChooserDlg(DCComponent.this);
                dlg.setDb(mDb);
                dlg.setTitle("Choose Device");
                dlg.setModal(true);
                if (mUserFilter != null) {
                	dlg.mChooserPnl.setFilter(mUserFilter.first, mUserFilter.second);
                }
                dlg.setVisible(true);
                Device selected = dlg.getSelectedDevice();
                // With no selection after closing, both the device and the saved filter stay
                // unchanged. Otherwise the filter is stored even when the device is the same, and
                // setDevice runs only if the selected device is a different object.
                if (selected != null) {
                	mUserFilter = dlg.mChooserPnl.getFilter();
                	if (mDevice != selected) {	
                		setDevice(selected);
                	}                
                }
            }
        };

        /**
         * initBrowse fires when Browse is pressed, before the dialog opens; deviceUpdated fires on
         * each setDevice call.
         */
        public interface UpdateListener {
        	public void initBrowse(DCComponent comp);
            public void deviceUpdated(DCComponent comp);
        }

        protected LinkedHashSet<UpdateListener> mUpdateListeners = new LinkedHashSet<>();

        public void addUpdateListener(UpdateListener l) {
            mUpdateListeners.add(l);
        }

        public void removeUpdateListener(UpdateListener l) {
            mUpdateListeners.remove(l);
        }

        /**
         * Listeners are notified in the order they were added; a listener is held once even if
         * added twice.
         */
        protected void fireUpdate() {
            for (UpdateListener l : mUpdateListeners) {
                l.deviceUpdated(this);
            }
        }
        
        protected void fireInitBrowse() {
            for (UpdateListener l : mUpdateListeners) {
                l.initBrowse(this);
            }
        }

    }
}
