package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.FilteringIterator;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.MutableInteger;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ADocumentAdapter;
import com.velvevik.acl.ui.ALinkLabel;
import com.velvevik.acl.ui.AList;
import com.velvevik.acl.ui.APatternHelpButton;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.ATextField;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.NetGraphPanel;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.common.DeviceTree;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * implements window for 'Set Pin's Net ...' user function. 
 */
public class SetPinNetUI {
	//----------------------------------------------------------------------------------------------
	// API used by Cp and GUI functionality.
	//----------------------------------------------------------------------------------------------

	//  sets the PinTemplate's net to a net of its own DeviceTemplate.
	public static boolean 
	setPinNet(Db db, String pinTemplateKey, String netName) {
		if ( db == null ) {
			ALog.logError("No database specified.");
			return false;
		}

		PinTemplate pinT = db.getByKeyStr(PinTemplate.class, pinTemplateKey);
		if ( pinT == null ) {
			ALog.logError("Invalid pin template key '%s'.", pinTemplateKey);
			return false;
		}

		// Only nets of the pin's own device template are accepted here; no mapping is done.
		Net net = pinT.getDeviceTemplate().getNet(netName);
		if ( net == null ) {
			ALog.logError("Invalid net name '%s'.", netName);
			return false;
		}

		boolean res = pinT.setNet(net);

		OrbitIO.refreshViewsOf(pinT);
		DbExplorerPanel.refreshAll();
		return res;
	}

	//	sets the PinTemplate's net.
	public static boolean
	setPinNet(Db db, String pinDevicePath, String origNetName, String pinTemplateName, String netDevicePath, String netName) {
		if ( db == null ) {
			ALog.logError("No database specified.");
			return false;
		}

		DevicePath pinPath = DevicePath.fromString(db, pinDevicePath);
		if ( pinPath == null ) {
			ALog.logError("Invalid pin device path '%s'.", pinDevicePath);
			return false;
		}

		Net origNet = pinPath.getDeviceTemplate().getNet(origNetName);
		if ( origNet == null ) {
			ALog.logError("Invalid original Net '%s'.", origNetName);
			return false;
		}

		// Looking the pin up on its current net tells apart pins that share a name on the same
		// device template.
		PinTemplate pinT = origNet.getPinTemplate(pinTemplateName);
		if ( pinT == null ) {
			ALog.logError("Invalid PinTemplate name '%s'.", pinTemplateName);
			return false;
		}

		return setPintNet(pinPath, pinT, netDevicePath, netName);
	}

	/**
	 * NOTE: this approach fails when there are multiple pins with the same name, hence the overload taking the original net name.
	 * 
	 * sets the PinTemplate's net.
	 * 
	 */
	@Deprecated
	public static boolean
	setPinNet(Db db, String pinDevicePath, String pinTemplateName, String netDevicePath, String netName) {
		if ( db == null ) {
			ALog.logError("No database specified.");
			return false;
		}

		DevicePath pinPath = DevicePath.fromString(db, pinDevicePath);
		if ( pinPath == null ) {
			ALog.logError("Invalid pin device path '%s'.", pinDevicePath);
			return false;
		}

		Iterator<PinTemplate> pinTs = pinPath.getDeviceTemplate().getPinsByName(pinTemplateName);
		if ( !pinTs.hasNext() ) {
			ALog.logError("Invalid pin name '%s'.", pinTemplateName);
			return false;
		}

		// Exactly one match is required. A second match makes the name ambiguous, and nothing is
		// set.
		PinTemplate pinT = pinTs.next();
		if ( pinTs.hasNext() ) {
			ALog.logError("Three are multiple PinTemplates named '%s' on DeviceTemplate '%s', unable to determine specific pin, net not set.", pinTemplateName, pinPath.getDeviceTemplate());
			return false;
		}

		return setPintNet(pinPath, pinT, netDevicePath, netName);
	}

	/**
	 * Sets pinT's net by way of netDevicePath. A net on pinT's own device template is assigned
	 * directly. A net on an enclosing template is reached by mapping pinT's net up the path. If
	 * pinT is on the unused net, it first gets a net of its own.
	 */
	public static boolean
	setPintNet(DevicePath pinPath, PinTemplate pinT, String netDevicePath, String netName) {
		Db db = pinT.getDb();
		DevicePath netPath = DevicePath.fromString(db, netDevicePath);
		if ( netPath == null ) {
			ALog.logError("Invalid net device path '%s'.", netDevicePath);
			return false;
		}

		Net net = netPath.getDeviceTemplate().getNet(netName);
		if ( net == null ) {
			ALog.logError("Invalid net name '%s'.", netName);
			return false;
		}

		// The net's device must enclose the pin's device, otherwise there is no path to map along.
		if ( !netPath.contains(pinPath) ) {
			ALog.logError("The specified pin's device '%s' is not the within the specified netDevicePath '%s', unable to set or map net.", pinPath.escapedString(), netDevicePath);
			return false;
		}

		if ( net.getDeviceTemplate() == pinT.getDeviceTemplate() ) {
			pinT.setNet(net);
			OrbitIO.refreshViewsOf(pinT);
			DbExplorerPanel.refreshAll();

			return true;
		} else {
			// A pin on the unused net is given a net of its own before any mapping. When the
			// target is unused as well, nothing changes.
			if ( pinT.getNet().isUnused() ) {
				if ( net.isUnused() ) {
					return true;
				} else {
					createAndAssignNewNet(pinT, false);
				}
			}

			// Reads pinT.getNet() after the possible reassignment above, so the mapping is made
			// for the new net and not for the unused one.
			DevicePath netToPinPath = pinPath.getRelativePath(net.getDeviceTemplate());
			// A Design target is mapped with mapToRoot; any other template is mapped through the
			// path.
			if ( net.getDeviceTemplate() instanceof Design ) {
				NetMap.mapToRoot(netToPinPath, pinT.getNet(), net.getName());
			} else {
				NetMap.mapThroughPath(netToPinPath, pinT.getNet(), net.getName());
			}

			return true;
		}
	}

	//----------------------------------------------------------------------------------------------
	// Action (and base action) factory for each Selection's Pin ui
	//----------------------------------------------------------------------------------------------

	/**
	 * Action factory for SetPinNet UI
	 */
	public static final ObjectActionRegistry.ActionFactory<HierInst<DbObject>> ActionFactory = new ObjectActionRegistry.ActionFactory<HierInst<DbObject>>() {
		@Override
		public Iterator<Action> getActions(HierInst<DbObject> hierObj, Set<ObjectActionRegistry.ActionConstraint> constraints) {

			DbObject dbo = hierObj.getDbObject();
			// A PortTemplate is handled through its PinTemplate; any other object offers no
			// action.
			PinTemplate pinTmplt =
					dbo instanceof PinTemplate ? (PinTemplate) dbo : //
							dbo instanceof PortTemplate ? ((PortTemplate) dbo).getPinTemplate() : null;
			if ( pinTmplt == null ) {
				return AEmptyItr.create();
			}

			return new ASingletonItr<Action>(new ActionShowUI(OrbitIO.getMainWindow(), new HierInst<PinTemplate>(hierObj.getPath(), pinTmplt)));

		}
	};

	/**
	 * Action factory for SetPinNet UI
	 */
	public static final ObjectActionRegistry.ActionFactory<Selection> ActionFactorySelection = new ObjectActionRegistry.ActionFactory<Selection>() {
		@Override
		public Iterator<Action> getActions(Selection selection, Set<ObjectActionRegistry.ActionConstraint> constraints) {
			Db db = selection.getDb();
			if ( db == null ) {
				return AEmptyItr.create();
			}

			// PinInstances are tried before PinTemplates, and the first class with any
			// absolutely-pathed pin wins. PinTemplates are therefore offered only when no
			// PinInstance qualifies. A pin selected at several paths yields one entry per path;
			// relative paths are skipped.
			List<DbClass> pinDbcs = List.of(
					db.getDbClass(PinInstance.class),
					db.getDbClass(PinTemplate.class));
			for ( DbClass dbc : pinDbcs ) {
				LinkedList<HierInst<PinTemplate>> hpins = new LinkedList<>();
				for ( DbObject p : selection.get(dbc) ) {
					for ( DevicePath path : selection.getSelectedPaths(p) ) {
						if ( path.getIsAbsolute() ) {
							PinTemplate pinT = p instanceof PinInstance ? ((PinInstance) p).getPinTemplate() : (PinTemplate) p;
							hpins.add(new HierInst<PinTemplate>(path, pinT));
						}
					}
				}

				if ( !hpins.isEmpty() ) {
					return new ASingletonItr(new ActionShowSelPinsUI(OrbitIO.getMainWindow(), hpins));
				}
			}

			return AEmptyItr.create();
		}
	};

	/**
	 * Assumes that the owner is the mainWindow.
	 */
	public static class ActionShowUI extends AbstractAction {
		public static final String NAME_TEXT = "Set Pin's Net...";

		protected Component mOwner;
		protected HierInst<PinTemplate> mPin;

		public ActionShowUI(Component owner, HierInst<PinTemplate> pin) {
			super(NAME_TEXT);
			putValue("Group", "Pin");
			mOwner = owner;
			mPin = pin;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			SetPinNetDlg.createDialog(mOwner, mPin);
		}
	}

	/**
	 * Assumes that the owner is the mainWindow.
	 */
	public static class ActionShowSelPinsUI extends AbstractAction {
		protected Component mOwner;
		protected List<HierInst<PinTemplate>> mPins;

		public ActionShowSelPinsUI(Component owner, List<HierInst<PinTemplate>> pins) {
			super(String.format("Set Selected %s' Nets...", PinUI.getTextForPinHierList(pins)));
			putValue("Group", "SelectedPins");
			mOwner = owner;
			mPins = pins;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			SetMultiplePinsNetDlg dlg = new SetMultiplePinsNetDlg(mOwner, mPins);
			dlg.setVisible(true);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Implementation classes
	//----------------------------------------------------------------------------------------------

	/**
	 * The Set Pin Net Dialog Box.
	 */
	public static class SetPinNetDlg extends DbDialog {
		protected HierInst<PinTemplate> mHierPin;

		protected JButton mBtnOk;
		protected NetSelector mNetSelector;

		public static SetPinNetDlg createDialog(Component owner, HierInst<PinTemplate> hpin) {
			SetPinNetDlg dlg = new SetPinNetDlg(owner, hpin);
			dlg.setVisible(true);
			return dlg;
		}

		public SetPinNetDlg(Component owner, HierInst<PinTemplate> hpin) {
			super(((PinTemplate) hpin.getDbObject()).getDb(), owner);

			// Writes the found path into the caller's HierInst, so that object carries the path
			// after construction. When the template has no instance, the path stays null and the
			// dialog works on the template alone.
			if ( hpin.getPath() == null ) {
				// DeviceTemplate-based context. Determine a Device path so as to display
				// the Net's mapping to that path as we change the selection.
				// This is a best-effort attempt to show the context. If no Device in the
				// database are instances of the template, then it is a moot point anyway...

				Device d = ((PinTemplate) hpin.getDbObject()).getDeviceTemplate().getAnInstance();
				if ( d != null ) {
					DevicePath apath = d.getADevicePath();
					hpin.first = apath;
				}
			}

			setTitle("Set Pin Net");
			setRecallBounds(false);

			GridBagManager l = GridBagManager.layout(this);

			// Description of selected Net
			mHierPin = hpin;
			DevicePath path = hpin.getPath();
			PinTemplate pin = (PinTemplate) hpin.getDbObject();

			l.pushFillX();
			if ( path == null ) {
				l.add("<html><b>Device Template:");
				l.add(pin.getDeviceTemplate().getName(), GridBagManager.FILLX_REMAINX);
			} else {
				l.add("<html><b>Device:");
				l.add(String.format("<html><head>%s</head><body>%s</body></html>",
						"<style type='text/css'>\n.pathSep {\n\tfont-weight: bold;\n\tbackground-color: #FFFF00;\n}\n</style>",
						path.getHTML()), GridBagManager.FILLX_REMAINX);
			}
			l.newline();
			l.add("<html><b>Pin:");
			l.add(pin.getName());
			l.newline();
			l.add("<html><b>Current Net:");
			l.add(pin.getNet().getName());
			l.add(new ALinkLabel("Graph", NetGraphPanel.createShowNetGraphAction(this, path, pin.getNet())));
			l.popNl();

			// Net Selection
			l.push("Select New Net", GridBagManager.FILLALL_REMAINX);
			mNetSelector = path == null ? new NetSelector(pin.getDeviceTemplate(), pin.getNet()) : new NetSelector(path, new HierInst<Net>(path, pin.getNet()));
			l.add(mNetSelector, GridBagManager.FILLALL_REMAINX);
			l.popNl();

			// buttons
			l.pushFillXRemainX();
			JLabel lblStatus = (JLabel) l.add(new JLabel(), GridBagManager.FILLX);

			mBtnOk = (JButton) l.add(new JButton("OK"));
			JButton btnCancel = (JButton) l.add(new JButton("Cancel"));
			l.pop();
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOk);
			pack();
			setMinimumSize(new Dimension(300, 400));
			UIUtil.center(this);

			// action-listeners
			enableControls();

			mNetSelector.addSelectionListener(new NetSelector.NetSelectionListener() {
				@Override
				public void selectionChanged(HierInst<Net> newSel) {
					enableControls();
				}
			});

			mNetSelector.observeStatus().subscribe( (Object status) -> lblStatus.setText((String) status));

			mBtnOk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					doOk();
				}
			});
		}

		/**
		 * OK is enabled only when the choice would change something. In a template context the
		 * selected net must differ from the pin's own. Otherwise it must differ from the pin's net
		 * as seen at the selected device. Unmap is enabled only if the pin's net reaches the
		 * selected device at all.
		 */
		protected void enableControls() {
			DevicePath initPath = mHierPin.getPath();
			Net initNet = ((PinTemplate) mHierPin.getDbObject()).getNet();

			HierInst<Net> curSelHNet = mNetSelector.getSelectedNet();
			if ( curSelHNet == null ) {
				mBtnOk.setEnabled(false);
			} else if ( curSelHNet.getPath() == null ) {
				// DeviceTemplate-based selection, compare against the pin's own net
				mBtnOk.setEnabled(curSelHNet.getDbObject() != initNet);
			} else {
				Net curNetAtSelDev = NetMap.getNetAt(initNet, initPath, curSelHNet.getPath().getDeviceTemplate(), null);
				if ( curSelHNet.getDbObject() == NetList.UnmapNet ) {
					mBtnOk.setEnabled(curNetAtSelDev != null);
				} else {
					mBtnOk.setEnabled(curNetAtSelDev != curSelHNet.getDbObject());
				}
			}
		}

		protected void doOk() {
			// Every Cp command issued by _doOk, including nets created by inquireBreakNet, falls
			// inside one transaction that try-with-resources closes.
			try ( DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Set Pin Net") ) {
				_doOk();
			}
		}

		protected void _doOk() {
			HierInst<Net> hnet = mNetSelector.getSelectedNet();
			if ( hnet == null ) {
				JOptionPane.showMessageDialog(this, "No Net selected.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			DevicePath pinPath = mHierPin.getPath();
			PinTemplate pin = (PinTemplate) mHierPin.getDbObject();
			Net curPinNet = pin.getNet();
			DevicePath newNetPath = hnet.getPath();
			Net newNet = (Net) hnet.getDbObject();

			Boolean res = null;

			if ( newNet == NetList.UnmapNet ) {
				// Determine device instance in path for whom we are unmapping a net from.
				// Just find the child device at newNetPath.size()+1, the only child at which
				// the pin has any chance of ending up in the net mapping.
				DevicePath selDevChildPath = pinPath.getSubPath(0, newNetPath.size() + 1);
				Device selDevChildDev = selDevChildPath.getDevice();
				DeviceTemplate selDevChildT = selDevChildDev.getTemplate();

				// descend from pin to selDevChildT, recording in between if it is unmapped
				Net selDevChildNet = NetMap.getNetAt(curPinNet, pinPath, selDevChildT, null);
				Net parentNet = NetMap.getParentNet(selDevChildDev, selDevChildNet);
				// Nothing is mapped at that child, so there is nothing to unmap; the dialog stays
				// open without a message.
				if ( selDevChildNet == null || parentNet == null )
					return;

				// Track actual netMap execution for an accurate message.
				Object o = Cp.exec("NetMap.unmap(curDb(), \"%s\", \"%s\")", selDevChildDev.getKeyStr(), selDevChildNet.getKeyStr());
				// Only a returned Net counts as a completed unmap; anything else is reported as no
				// change.
				if ( o instanceof Net ) {
					ALog.logInfo("Device '%s' Net '%s' is no longer mapped to parent Net '%s'.", selDevChildDev.getName(), selDevChildNet.getName(), parentNet.getName());
					UIUtil.closeWindow(this);
					OrbitIO.refreshViewsOf(pin);
				} else {
					ALog.logInfo("No net mapping changed.");
				}
			} else {

				if ( pinPath == null ) {
					// DeviceTemplate-based context (we also know at this point that newNet.getTemplate == pinT.getTemplate)
					res =
							(Boolean) Cp.exec("com.velvevik.orbit.ui.SetPinNetUI.setPinNet(curDb(), \"%s\", \"%s\")",
									pin.getKeyStr(), newNet.getName());
				} else {
					if ( newNet.getDeviceTemplate() != pin.getDeviceTemplate() && //
							!pin.getNet().isUnused() ) {// and the Net's DeviceTemplate != pinT.getDeviceTemplate...
						// if there are user-objects other than the pin on the pin net in question...
						Iterator<?> itr = pin.getNet().getContents();
						// True when the contents hold at least two entries and the first is
						// non-null, that is, the pin is not alone on its net.
						if ( itr.hasNext() && itr.next() != null && itr.hasNext() ) {
							// ... and the user wants to remap the net, then do so; otherwise do nothing
							Net newPinNet = SetPinNetUI.inquireBreakNet(this, mHierPin);
							if ( newPinNet == null ) {
								return;
							}
						}
					}

					// pin.getNet() is read after inquireBreakNet, so the original-net argument
					// names the pin's possibly new net. The overload uses it to find this pin
					// among pins that share its name.
					res =
							(Boolean) Cp.exec("com.velvevik.orbit.ui.SetPinNetUI.setPinNet(curDb(), \"%s\", \"%s\", \"%s\", \"%s\", \"%s\")",
									pinPath, pin.getNet().getName(), pin.getName(), newNetPath, newNet.getName());
				}
				// A null result counts as failure and keeps the dialog open.
				if ( res != null && res ) {
					UIUtil.closeWindow(this);
					OrbitIO.refreshViewsOf(pin); // trigger PinUI to refresh
					ALog.logInfo("Set pin's net to '%s'.", newNet.getName());
				} else {
					JOptionPane.showMessageDialog(this, "Error setting net, please refer to logged output.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Dialog allowing selection of a set of PinTemplates and setting their nets.
	 */
	public static class SetMultiplePinsNetDlg extends DbDialog {

		protected List<HierInst<PinTemplate>> mHierPins;
		protected DevicePath mCommonPath;

		protected JButton mBtnOK;
		protected NetSelector mNetSelector;

		public SetMultiplePinsNetDlg(Component owner, List<HierInst<PinTemplate>> hpins) {
			// hpins must be non-empty. ActionFactorySelection builds this dialog only when it has
			// at least one pin.
			super(hpins.get(0).getDbObject().getDb(), owner);

			setTitle("Set Pin Net");
			setRecallBounds(false);

			GridBagManager l = GridBagManager.layout(this);

			// description of selected pins
			mHierPins = hpins;
			// The net selector is rooted at the deepest device shared by all pins. It has no
			// reference net, so no Unmap entry is offered.
			mCommonPath = DevicePath.commonAnscestorInsts(mHierPins.iterator());
			l.add("<html><b>Common device:");
			l.add(String.format("<html><head>%s</head><body>%s</body></html>",
					"<style type='text/css'>\n.pathSep {\n\tfont-weight: bold;\n\tbackground-color: #FFFF00;\n}\n</style>",
					mCommonPath.getHTML()), GridBagManager.FILLX_REMAINX);
			l.newline();
			l.add("<html><b>Pins:");
			l.add(hpins.size() + "");
			l.newline();

			l.push("Select New Net", GridBagManager.FILLALL_REMAINX);
			mNetSelector = new NetSelector(mCommonPath, null);
			l.add(mNetSelector, GridBagManager.FILLALL_REMAINX);
			l.popNl();

			l.pushFillXRemainX();
			l.addFillX();
			mBtnOK = (JButton) l.add(new JButton("OK"));
			JButton btnCancel = (JButton) l.add(new JButton("Cancel"));
			l.pop();
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, mBtnOK);
			pack();
			UIUtil.center(this);

			// action-listeners
			enableControls();

			mNetSelector.addSelectionListener(new NetSelector.NetSelectionListener() {
				@Override
				public void selectionChanged(HierInst<Net> newSel) {
					enableControls();
				}
			});

			mBtnOK.addActionListener(e -> doOk());
		}

		protected void enableControls() {
			mBtnOK.setEnabled(mNetSelector.getSelectedNet() != null);
		}

		protected void doOk() {
			try ( DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Set Pins Net") ) {
				_doOk();
			}
		}

		protected void _doOk() {
			HierInst<Net> hnet = mNetSelector.getSelectedNet();
			if ( hnet == null ) {
				JOptionPane.showMessageDialog(this, "No Net selected.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			DevicePath netPath = hnet.getPath();
			Net newNet = (Net) hnet.getDbObject();

			boolean res = true;
			int countSet = 0;

			// -1 means ask for every pin. When "do this for all" is ticked, inquireBreakNet stores
			// 0 or 1 here, and later pins reuse that answer without a dialog.
			MutableInteger doAllOpt = new MutableInteger(-1);

			for ( HierInst<PinTemplate> hpin : mHierPins ) {
				DevicePath pinPath = hpin.getPath();
				PinTemplate pin = (PinTemplate) hpin.getDbObject();

				if ( newNet.getDeviceTemplate() != pin.getDeviceTemplate() && //
						!pin.getNet().isUnused() ) {// and the Net's DeviceTemplate != pinT.getDeviceTemplate...

					// if there are user-objects other than the pin on the pin net in question...
					Iterator<?> itr = pin.getNet().getContents();
					if ( itr.hasNext() && itr.next() != null && itr.hasNext() ) {
						// ... and the user wants to remap the net, then do so; otherwise do nothing
						Net newPinNet = SetPinNetUI.inquireBreakNet(this, hpin, doAllOpt);
						if ( newPinNet == null ) {
							// Cancelling stops the loop. Pins already handled stay changed inside
							// the open transaction, and no summary is logged.
							return;
						}
					}
				}

				// This overload finds the pin by name only and returns false when that name is
				// shared on its device template, so such pins count as failures.
				boolean cmdRes =
						(Boolean) Cp.exec("com.velvevik.orbit.ui.SetPinNetUI.setPinNet(curDb(), \"%s\", \"%s\", \"%s\", \"%s\")", pinPath,
								pin.getName(), netPath, newNet.getName());
				// A single failed pin keeps the dialog open, while the pins that succeeded stay
				// set.
				res &= cmdRes;
				if ( cmdRes )
					countSet++;
			}

			ALog.logInfo("Set the net on %d pin%s to '%s'.", countSet, countSet == 1 ? "" : "s", newNet.getName());

			if ( res ) {
				UIUtil.closeWindow(this);
				OrbitIO.refreshViewsOf(mHierPins.get(0).getDbObject()); // trigger PinUIs or Selection to refresh
			} else {
				JOptionPane.showMessageDialog(this, "Error setting nets, please refer to logged output.", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}

	}

	//----------------------------------------------------------------------------------------------
	// PinUI helper functions
	//
	//	These methods are used by PinUI to help in setting pin's net.
	//----------------------------------------------------------------------------------------------

	/**
	 * Helper function for PinUI that takes a pin and determines if its net
	 * is about to be broken by the caller. It asks the user for an opinion
	 * on the matter, and returns the net that should be assigned to the pin.
	 * 
	 * Returns null if the operation should be canceled. Returns the same net
	 * as the pin's current net if the user chose that option, otherwise makes
	 * a new net and assigns it to the pin.
	 */
	public static Net
	inquireBreakNet(Component owner, HierInst<PinTemplate> hpin) {
		return inquireBreakNet(owner, hpin, null);
	}

	/**
	 * Helper function for PinUI that takes a pin and determines if its net
	 * is about to be broken by the caller. It asks the user for an opinion
	 * on the matter, and returns the net that should be assigned to the pin.
	 * If the parameter "selOpt" is used, it gives instructions as well as a
	 * record of selection for those instructions. Null instructions will
	 * cause re-asking of user. "all" instructions are recorded. This is useful
	 * if the name of the pin to be broken keeps changing.
	 * 
	 * Returns null if the operation should be canceled. Returns the same net
	 * as the pin's current net if the user chose that option, otherwise makes
	 * a new net and assigns it to the pin.
	 */
	public static Net
	inquireBreakNet(Component owner, HierInst<PinTemplate> hpin, MutableInteger selOpt) {
		PinTemplate pin = (PinTemplate) hpin.getDbObject();

		int sel = -1;
		// A stored 0 or 1 answers without showing the dialog. Any other value, or a null selOpt,
		// asks the user.
		if ( selOpt != null && (selOpt.getValue() == 0 || selOpt.getValue() == 1) ) {
			sel = selOpt.getValue();
		} else {

			// there are other things on the net other than the pin in question
			// give a list of options, and then handle the user's decision.
			DevicePath pinPath = hpin.getPath();
			String title = "Map Net or Pin?";
			String msg =
					String.format(
							"There are other objects on the same net '%s' on the lowest-level device '%s'. "
									+ "Would you like to remap the entire Net, or move the pin to a new net?", pin.getNet().getName(),
							pinPath.getDevice().getName());

			JDialog dlg = new JDialog(UIUtil.getParentWindow(owner), title, Dialog.ModalityType.APPLICATION_MODAL);
			GridBagManager l = GridBagManager.layout(dlg);

			JTextArea ta = (JTextArea) l.addNl(new JTextArea(msg), GridBagManager.FILLX_REMAINX.insets(8, 8));
			ta.setColumns(50);
			ta.setLineWrap(true);
			ta.setWrapStyleWord(true);
			ta.setEditable(false);
			ta.setFocusable(false);
			ta.setOpaque(false);
			ta.setFont(ta.getFont().deriveFont(Font.BOLD));

			AButtonGroup bg = new AButtonGroup();
			for ( String opt : new String[] { "Remap Entire Net", "Move Pin to New Net", } ) {
				JRadioButton rb = (JRadioButton) l.add(new JRadioButton(opt), GridBagManager.LEFT.indent().indent().insetBottom(0));
				l.newline();

				bg.add(rb);
			}
			((AbstractButton) bg.getElements().nextElement()).setSelected(true); // select first option, "Remap Entire Net"

			// The "for all" box appears only when the caller passed a selOpt to record into.
			JCheckBox cbForAll =
					selOpt == null ? null : (JCheckBox) l.add(
							new JCheckBox("Do this for all remaining pins on Nets with multiple objects"),
							GridBagManager.LEFT.insets(8, 12));

			l.addFillY();

			l.addFillX();
			JButton btnOK = (JButton) l.add(new JButton("OK"));
			JButton btnCancel = (JButton) l.add(new JButton("Cancel"));

			MutableBoolean userOked = new MutableBoolean(false);
			btnOK.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					userOked.setValue(true);
					UIUtil.closeWindow(dlg);
				}
			});

			UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOK);

			dlg.pack();
			UIUtil.center(dlg);
			dlg.setVisible(true);

			// Cancel, Esc or closing the window leaves userOked false, which cancels the
			// operation.
			if ( !userOked.getValue() ) {
				return null;
			}

			// what was the selected user option?
			sel = bg.getSelectedButtonIndex();
			if ( cbForAll != null && cbForAll.isSelected() ) {
				selOpt.setValue(sel);
			}
		}

		if ( sel == 0 ) {
			// keep same net
			return pin.getNet();
		} else {
			// else, create a new net with the name based on pin name.
			// Ensure that the name isn't already in the template, in which case get a different name.
			return createAndAssignNewNet(pin, true);
		}
	}

	/**
	 * called by others when they wish to create a new net for the pin.
	 * Creates a new net and sets the net for the pin.
	 * 
	 */
	protected static Net
	createAndAssignNewNet(PinTemplate pin, boolean record) {
		DeviceTemplate dt = pin.getDeviceTemplate();
		// Names are "Net" plus the pin name, then that with 1, 2, ... appended until a free one is
		// found. For pin "A1" the tries are "NetA1", "NetA11", "NetA12".
		String newNetName = "Net" + pin.getName();
		int i = 1; // this works even if <pinname>1 already exists but <pinname> doesn't. Good enough.
		while ( dt.getNet(newNetName) != null ) {
			newNetName = "Net" + pin.getName() + i;
			i++;
		}
		// The record flag is forwarded to Cp.exec for both commands; setPintNet passes false and
		// inquireBreakNet passes true.
		Net newNet =
				(Net) Cp.exec(record, "Net.create(curDb(), \"%s\", \"%s\", \"%s\")", dt.getName(), newNetName,
						dt.getSubstrate().getName());
		if ( newNet == null ) {
			ALog.logError("Error creating a new net for the pin '%s'.", pin.getKeyStr());
			assert false;
			return null; // should not happen
		}

		// The new net belongs to the pin's own device template, so the two-argument overload
		// applies.
		boolean b = (Boolean) Cp.exec(record, "com.velvevik.orbit.ui.SetPinNetUI.setPinNet(curDb(), \"%s\", \"%s\")", pin.getKeyStr(),
				newNet.getName());
		if ( !b )
			return null;
		return newNet;
	}

	//----------------------------------------------------------------------------------------------
	// NetSelector UI.
	//
	//	provides an automatic Device Path selection or an explicit Net selection.
	//----------------------------------------------------------------------------------------------

	/** 
	 * UI providing a device treeand net list and the means for a user do select a Net in the
	 * selected device's design.
	 */
	public static class NetSelector extends JPanel {

		protected DeviceTree mTree;
		protected ATextField mTxtNetFilter;
		protected NetList mNetList;
		protected JButton mBtnCreateNet;
		protected JLabel mSelNet;

		protected Optional<HierInst<Net>> mRefNet = Optional.empty();

		/**
		 * standalone construction constructor
		 */
		public NetSelector(DeviceTemplate dt, Net initialSelection) {
			createNetList();
			mNetList.setDeviceTemplate(dt);
			mNetList.includeNetUnused();

			GridBagManager l = GridBagManager.layout(this);

			l.addNl(new JScrollPane(mNetList), GridBagManager.FILLALL_REMAINX.insetBottom(0));
			mBtnCreateNet.setMargin(new Insets(1, 0, 1, 0));
			l.add(mBtnCreateNet);
			l.newline();

			mSelNet = (JLabel) l.add(new JLabel(), GridBagManager.FILLX_REMAINX.anchor(GridBagConstraints.NORTH));

			if ( initialSelection != null ) {
				mNetList.setInitialNet(initialSelection);
			}
		}

		/**
		 * Device-template controlling construction constructor, also requires a "refNet".
		 */
		public NetSelector(DevicePath dp, HierInst<Net> initialSelection) {
			// The reference net is kept so that each tree selection can preselect the same net as
			// seen at the chosen device.
			mRefNet = Optional.ofNullable(initialSelection);

			createNetList();

			mTree = new DeviceTree(dp);
			mTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
				@Override
				public void valueChanged(TreeSelectionEvent e) {
					DevicePath selPath = mTree.getSelectedDevicePath();
					DeviceTemplate dt = selPath == null ? null : selPath.getDeviceTemplate();
					// Every tree selection replaces the list's model, so the Unused and Unmap
					// entries are added afresh below.
					mNetList.setDeviceTemplate(dt);
					TreePath tsp = mTree.getSelectionPath();

					if ( tsp != null ) {
						TreeNode tn = (TreeNode) tsp.getLastPathComponent();
						// Only leaf devices list the unused net. Non-leaf devices list Unmap
						// instead, when a reference net exists.
						if ( tn.getChildCount() == 0 ) {
							// leaf device, include unused
							mNetList.includeNetUnused();
						} else {
							// non-leaf device, leave out unused, since you can't connect a pin to it
							if ( mRefNet.isPresent() ) {
								// but include unmap, if the reference net exists...
								// and I can't fathom why it wouldn't...
								mNetList.includeUnmap();
							}
						}
					}

					// When the tree selection changes, it causes the Net list to update, so pretend the user's "originating selection"
					// was a net on that device and select it. If the selected net in the net-list ends up being UnmapNet, and the
					// refNet path is a child of the selected-tree-path, that indicates that the refNet needs to be umapped.
					mRefNet.ifPresent(hNet -> {
						// A null result means the reference net does not reach this device, so
						// Unmap is preselected.
						Net netAtSelPath = NetMap.getNetAt(hNet.getDbObject(), hNet.getPath(), dt, null);
						mNetList.setInitialNet(netAtSelPath != null ? netAtSelPath : NetList.UnmapNet);
					});

					mBtnCreateNet.setEnabled(tsp != null); // "create new net" should have selected tree path
				}
			});

			GridBagManager l = GridBagManager.layout(this);

			// right pane:
			JPanel rightPane = new JPanel();
			GridBagManager lr = GridBagManager.layout(rightPane);

			mTxtNetFilter = new ATextField(8);
			lr.pushFillXRemainX();
			lr.add("Name filter:", GridBagManager.LEFT);
			lr.add(mTxtNetFilter, GridBagManager.FILLX.insetLeft(0));
			lr.add(new APatternHelpButton(), GridBagManager.RIGHT.insetLeft(0));
			lr.popNl();
			mTxtNetFilter.setActionHandler(() -> updateFilteredNets());
			mTxtNetFilter.setInvokeActionOnTextUpdate(true);

			l.newline();
			lr.addNl(new JScrollPane(mNetList), GridBagManager.FILLALL_REMAINX.insetBottom(0));
			mBtnCreateNet.setMargin(new Insets(1, 0, 1, 0));
			lr.add(mBtnCreateNet);

			ASplitPane splitter = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mTree), rightPane);
			l.add(splitter, GridBagManager.FILLALL_REMAINX);

			l.newline();
			mSelNet = (JLabel) l.add(new JLabel(), GridBagManager.FILLX_REMAINX.anchor(GridBagConstraints.NORTH));

			// Must run after mSelNet and the tree listener are set up. Selecting the path fires
			// the listener, which fills the net list and, through the list listener, updates
			// mSelNet.
			mTree.setSelectedDevicePath(dp);
			if ( initialSelection != null ) {
				mNetList.setInitialNet(initialSelection.getDbObject());
			}
		}

		/**
		 * Called when the Net filter text is updated or entered.
		 */
		protected void
		updateFilteredNets() {
			String filter = mTxtNetFilter.getText();
			// Text without regex characters becomes a prefix match, because the model uses
			// Matcher.matches(). "VDD" becomes "VDD.*", which matches "VDD_1" but not "AVDD".
			if ( !filter.isEmpty() && !filter.contains("\\") && !filter.contains(".") && !filter.contains("[") ) {
				filter = filter + ".*";
			}
			String errMsg = mNetList.setFilter(filter);
			if ( errMsg != null ) {
				// Status goes to observeStatus() subscribers; a null format publishes an empty
				// string.
				updateStatus("Invalid pattern. %s", errMsg);
			} else if ( mNetList.getFilter() == null ) {
				updateStatus(null);
			} else {
				updateStatus("Nets filtered.");
			}
		}

		protected void
		createNetList() {
			mNetList = new NetList(null);
			mBtnCreateNet = new JButton("Create Net...");

			mNetList.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					HierInst<Net> hn = getSelectedNet();

					if ( hn == null ) {
						mSelNet.setText("<No Net selected>");
					} else if ( hn.getPath() == null ) {
						mSelNet.setText(String.format("<html><b>%s</b>", hn.getDbObject().getName()));
					} else {
						mSelNet.setText(String.format("<html><b>%s</b> on %s", AUtil.escapeHtml(hn.getDbObject().getName()),
								AUtil.escapeHtml(hn.getPath().toString())));
					}
					fireSelectionChange(hn);

					// scroll the selected net into view, since they're in order it's possible
					// selection is for many and it would be inneficient to scroll to each of
					// them as each line's selection is 'added' to the mix.
					SwingUtilities.invokeLater(() -> {
						int[] sels = mNetList.getSelectedIndices();
						if ( sels != null && sels.length > 0 ) {
							Rectangle r = mNetList.getCellBounds(sels[0], sels[sels.length - 1]);
							if ( r != null ) {
								mNetList.scrollRectToVisible(r);
							}
						}
					});
				}
			});

			mBtnCreateNet.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					DeviceTemplate dt = mNetList.getDeviceTemplate();
					DevicePath selPath = mTree.getSelectedDevicePath(); // this or dt can't be null, the button should be disabled
					Substrate s = selPath.getSubstrate();

					String newNetName = queryUserForNetName(mBtnCreateNet, dt, "");
					if ( newNetName == null )
						return;

					Net newNet = null;
					if ( dt instanceof Design ) {
						newNet = (Net) Cp.exec("Net.create(Design.getDesign(curDb()), \"%s\")", newNetName);
					} else {
						// A missing substrate is passed as an unquoted null literal, otherwise as
						// a quoted name.
						newNet =
								(Net) Cp.exec("Net.create(curDb(), \"%s\", \"%s\", %s)", dt.getName(), newNetName,
										s == null ? "null" : String.format("\"%s\"", s.getName()));
					}
					if ( newNet == null )
						return;

					// The created net is appended at the end, outside name order, and then
					// selected.
					mNetList.getModel().addNet(newNet);
					mNetList.setInitialNet(newNet);
				}
			});
		}

		public HierInst<Net> getSelectedNet() {
			// Without a tree, as with the template constructor, the path is null, and callers
			// treat that as a template context.
			DevicePath path = mTree == null ? null : mTree.getSelectedDevicePath();
			Net net = mNetList.getSelectedValue();
			if ( net == null ) {
				return null;
			}
			return new HierInst<Net>(path, net);
		}

		// selection listener
		protected LinkedHashSet<NetSelectionListener> mSelListeners = new LinkedHashSet<NetSelectionListener>();

		public void addSelectionListener(NetSelectionListener l) {
			mSelListeners.add(l);
		}

		public void removeSelectionListener(NetSelectionListener l) {
			mSelListeners.remove(l);
		}

		protected void fireSelectionChange(HierInst<Net> newSel) {
			for ( NetSelectionListener l : mSelListeners ) {
				l.selectionChanged(newSel);
			}
		}

		public static interface NetSelectionListener {
			public void selectionChanged(HierInst<Net> newSel);
		}

		// status interface
		protected PublishSubject<String> mStatusSubject = PublishSubject.create();

		/** an observable that gives status messages (or an empty string when there are no messages). */
		public Observable<String> observeStatus() {
			return mStatusSubject;
		}

		protected void updateStatus(String fmt, Object... args) {
			String status = fmt == null ? "" : String.format(fmt, args);
			mStatusSubject.onNext(status);
		}
	}

	/**
	 * List of Nets for NetSelection, with an optional first entry that pertains to unmapping the net.
	 * This list model trims out the unused net.
	 */
	public static class NetList extends AList<Net> {
		/**
		 * Sentinel compared by identity. It has no Db, which the renderer uses to tell it apart
		 * from live nets.
		 */
		public static final Net UnmapNet = new Net(null, "<Unmap Net>");

		public static class Model extends AbstractListModel<Net> {
			protected DeviceTemplate mDeviceTemplate = null;
			protected List<Net> mAllNets = null;
			protected List<Net> mFilteredNets = null;
			protected Pattern mFilter = null;

			public Model(DeviceTemplate devT) {
				mDeviceTemplate = devT;
				// The unused net is left out here and added only on request through
				// includeNetUnused; the remaining nets are sorted by name.
				mAllNets = devT == null ? new LinkedList<Net>() : //
						AUtil.linkedList(new FilteringIterator<Net>(devT.getNets()) {
							@Override
							protected boolean include(Net n) {
								return !n.isUnused();
							}
						});
				Collections.sort(mAllNets, Net.NameComparator);
				mFilteredNets = mAllNets;
			}

			public Model() {
				this(null);
			}

			@Override
			public int getSize() {
				return mFilteredNets.size();
			}

			@Override
			public Net getElementAt(int idx) {
				return mFilteredNets.get(idx);
			}

			/**
			 * Does nothing while the entry is already first. With no filter active, both lists are
			 * the same object, so one insert covers both; with a filter, the entry is inserted
			 * into each.
			 */
			public void includeNetUnused() {
				if ( mAllNets.size() != 0 && mAllNets.get(0).isUnused() )
					return;

				if ( mFilteredNets != mAllNets ) {
					mAllNets.add(0, mDeviceTemplate.getNetUnused());
				}

				mFilteredNets.add(0, mDeviceTemplate.getNetUnused());
				fireIntervalAdded(this, 0, 0);
			}

			public void includeUnmap() {
				if ( mAllNets.size() != 0 && mAllNets.get(0) == UnmapNet )
					return;

				if ( mFilteredNets != mAllNets ) {
					mAllNets.add(0, UnmapNet);
				}

				mFilteredNets.add(0, UnmapNet);
				fireIntervalAdded(this, 0, 0);
			}

			/**
			 * Appended without re-sorting. When unfiltered, the two lists are one object and need
			 * a single add.
			 */
			public void addNet(Net net) {
				if ( mAllNets.add(net) ) {
					if ( mFilteredNets != mAllNets ) {
						mFilteredNets.add(net);
					}

					int idx = mFilteredNets.size() - 1;
					fireIntervalAdded(this, idx, idx);
				}
			}

			/** Returns null if callee can assume filter was applied, otherwise returns a message indicating reason for not */
			public String setFilter(String filter) {
				// Null or whitespace-only text clears the filter. On a bad pattern the filter is
				// dropped and the syntax description is returned.
				if ( filter != null ) {
					filter = filter.trim();
					if ( filter.isEmpty() )
						filter = null;
				}
				try {
					mFilter = filter == null ? null : Pattern.compile(filter);
					updateFilteredData();

					return null;
				} catch ( PatternSyntaxException pse ) {
					mFilter = null;
					return pse.getDescription();
				}
			}

			public String getFilter() {
				return mFilter == null ? null : mFilter.toString();
			}

			protected void
			updateFilteredData() {
				if ( mFilter == null ) {
					if ( mFilteredNets != mAllNets ) {
						mFilteredNets = mAllNets;
						fireContentsChanged(this, 0, mFilteredNets.size() - 1);
					}
				} else {
					int size = mFilteredNets.size();

					mFilteredNets = mAllNets.stream().filter((Net n) -> mFilter.matcher(n.getName()).matches()).collect(Collectors.toList());

					// Changes are fired over the larger of the old and new sizes, so rows that
					// disappeared are repainted too. For example, 10 rows filtered to 3 fires
					// 0..9.
					size = Math.max(size, mFilteredNets.size());
					fireContentsChanged(this, 0, size - 1);
				}
			}
		}

		public static class CellRenderer extends DefaultListCellRenderer {
			Font fontNormal = null;
			Font fontItalic = null;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The value is withheld so the superclass does not derive text from toString; the
				// text is set below.
				super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus); // as is, but value
				// Fonts are derived once, from the first list's font, and then reused.
				if ( fontNormal == null ) {
					fontNormal = getFont();
					fontItalic = fontNormal.deriveFont(Font.ITALIC);
				}

				setFont(fontNormal);
				Net n = (Net) value;
				// A net with no Db, other than UnmapNet, is shown as removed.
				if ( n == UnmapNet || //
						(n != null && n.getDb() != null) ) {
					String name = n.getName();

					if ( n == UnmapNet ) {
						setFont(fontItalic);
					} else {
						// Nets with pins show their pin count and are drawn in blue, for example
						// "GND (3)".
						if ( n.getPinCount() > 0 ) {
							name += " (" + n.getPinCount() + ")";
							setForeground(Color.blue);
						}
					}

					setText(name);

					String toolTipText = "Pins: ";
					int count = 0;
					for ( PinTemplate dtp : n.getPins() ) {
						if ( count == 0 ) {
							toolTipText += "<br>";
						}
						toolTipText += dtp.getName();
						// The tooltip lists at most 24 pin names.
						if ( ++count >= 24 ) {
							toolTipText += "<br>...";
							break;
						}
					}

					setToolTipText(String.format("<html> %s </html>", toolTipText));
				} else {
					setText("<Removed from Db>");
				}
				return this;
			}
		}

		protected Net mInitialNet = null; // of selection

		public NetList(DeviceTemplate deviceTmplt) {
			super(new Model());
			setCellRenderer(new CellRenderer());
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			setDeviceTemplate(deviceTmplt);
		}

		public void setDeviceTemplate(DeviceTemplate dt) {
			setModel(new Model(dt));
		}

		public DeviceTemplate getDeviceTemplate() {
			return getModel().mDeviceTemplate;
		}

		@Override
		public Model
		getModel() {
			return (Model) super.getModel();
		}

		public void includeNetUnused() {
			getModel().includeNetUnused();
		}

		public void includeUnmap() {
			getModel().includeUnmap();
		}

		/**
		 * setSelectedValue also scrolls the net into view. A net not in the list leaves the
		 * selection unchanged but is still recorded.
		 */
		public void setInitialNet(Net net) {
			setSelectedValue(net, true);
			mInitialNet = net;
		}

		public Net getInitialNet() {
			return mInitialNet;
		}

		public String setFilter(String filter) {
			return getModel().setFilter(filter);
		}

		public String getFilter() {
			return getModel().getFilter();
		}
	}

	// return null if canceled, new name otherwise
	public static String
	queryUserForNetName(Component dlgOwner, DeviceTemplate netOwner, String initialName) {

		ADialog dlg = new ADialog(dlgOwner, "New Net Name", Dialog.ModalityType.APPLICATION_MODAL);
		GridBagManager l = GridBagManager.layout(dlg.getContentPane());

		l.add("Name:");
		JTextField tfName = (JTextField) l.add(new JTextField(32), GridBagManager.FILLX);
		l.newline();

		l.push(GridBagManager.FILLX_REMAINX);
		JButton btnOk = (JButton) l.add(new JButton("OK"), GridBagManager.RIGHT);
		JButton btnCancel = (JButton) l.add(new JButton("Cancel"), GridBagManager.RIGHT);
		l.pop();

		// OK is disabled while the trimmed name is already a net of netOwner.
		tfName.getDocument().addDocumentListener(new ADocumentAdapter() {
			@Override
			public void documentChanged(DocumentEvent e) {
				String curName = tfName.getText().trim();
				btnOk.setEnabled(netOwner.getNet(curName) == null);
			}
		});

		// Can't use a local variable. We have to use a StringBuffer which is effectively final.
		final StringBuffer name = new StringBuffer();
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String netName = tfName.getText().trim();
				if ( netOwner.getNet(netName) != null ) {
					JOptionPane.showMessageDialog(dlgOwner, "There is already a net" + "named '" + netName + "'.", "Invalid Name",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				name.append(netName);
				UIUtil.closeWindow(dlg);
			}
		});

		UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOk);

		dlg.pack();
		UIUtil.center(dlg);
		// Set after the document listener is attached, so the OK state reflects the initial name.
		tfName.setText(initialName);
		dlg.setVisible(true);

		// Only OK fills the buffer, so cancel, Esc or closing the window returns null.
		if ( name.length() > 0 ) {
			return name.toString();
		}
		return null;
	}
}
