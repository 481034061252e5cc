/*
 * Builds a dialog that collects fanout options for the current selection of pins, ports and layer
 * shapes, and on Apply sends them as one scripted command. A burst of selection changes is
 * collapsed into one deferred refresh. That refresh recomputes the common device path and its
 * substrate, refills the start and end layer lists and rebuilds the via padstack list, restoring
 * the user's earlier choices while the substrate stays the same. Layer combo changes, and
 * padstacks or layer shapes being added or removed, likewise queue one deferred padstack rebuild.
 * The constructor attaches selection and database listeners that close detaches; close is reached
 * from the Close button, the window closed event and removeNotify.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbClass.DbObjectAdapter;
import com.velvevik.acl.db.DbClass.DbObjectEventType;
import com.velvevik.acl.db.DbClass.DbObjectListener;
import com.velvevik.acl.db.DbClass.ObjectAdd;
import com.velvevik.acl.db.DbClass.ObjectChange;
import com.velvevik.acl.db.DbClass.ObjectRemove;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.Selection.SelSet;
import com.velvevik.acl.db.Selection.SelectionListener;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AComboBox;
import com.velvevik.acl.ui.AComboBox.AComboBoxItem;
import com.velvevik.acl.ui.AComboBoxUtil;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFieldValidator.AFieldValidationException;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.wb_route.PadStackDlg;
import com.velvevik.orbit.ui.wb_route.PadTemplateComboBox;
import com.velvevik.tools.dbexplorer.DBEResources;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * 
 * Create Fanouts dialog
 * 
 */
public class CreateFanoutsUI extends DbDialog {
	/**
	 * Live selection that supplies the title counts and device paths; the constructor attaches a
	 * listener to it and close removes that listener.
	 */
	protected Selection mSelection;
	/**
	 * Unit of the current view, read at apply time to convert the typed lengths before they are
	 * put into the command.
	 */
	protected Unit mUnit;
	protected JLabel mLblDesc;
	
	protected JRadioButton mRbAbsolute, mRbRelative;
	
	protected JLabel mLineWidthLabel;
	protected JTextField mTxtLineWidth;
	
	protected JLabel mPinViaSpaceLabel;
	protected JTextField mPinViaSpace;
	
	protected JLabel mMinChannelSpaceLabel;
	protected JTextField mMinChannelSpace;
	
	protected JLabel mLblY;
	protected JTextField mTxtY;
	
	protected JLabel mViaDirection;
	protected JLabel mViaPadstack;
	protected JTextField mTxtRotation;

	protected PadTemplateComboBox mViaPadstackCB;
	protected AComboBox<AComboBoxItem> mViaDirectionCB;

	/**
	 * Direction kinds attached as data to the direction combo items; apply sends the selected
	 * item's display text, not this value.
	 */
	public enum Type {
		VIA_IN_PAD, BGA_QUADRANT,
		N, S, E, W, NE, NW, SE, SW,
		INWARD, OUTWARD, IN_OUT
	};

	protected JLabel mLblMirror = null;
	
	protected JCheckBox mIncludeUnassignedPins = null;
	protected JCheckBox mIncludeAllSameNetPins = null;
	
	protected JComboBox<Layer> mCboStartLayer, mCboEndLayer;
	/**
	 * Substrate of the common device path, or null when nothing is selected or the selection has
	 * no path; updateLayerList also overwrites it with its argument.
	 */
	protected Substrate mSubstrate;
	protected DevicePath mDevicePath;
	protected PinSelectionListener mSelectionListener;
	protected PadTemplateComboBox mPadTemplateComboBox; // Via padstack dropdown
	/**
	 * Set before a selection refresh is queued and cleared at the end of that refresh, so at most
	 * one refresh waits on the event queue.
	 */
	protected boolean mUpdatePending;
	protected boolean mUpdatePadstacksPending;
	/**
	 * The user's layer choices, stored only while the new selection has a substrate and restored
	 * when a later selection on the same substrate shows no valid choice.
	 */
	protected Layer mLastUserStartLayer, mLastUserEndLayer;
	protected Object mLastUserSelPadstack;
	/**
	 * Substrate that the remembered choices belong to, compared by identity; a null value matches
	 * a selection without a substrate.
	 */
	protected Substrate mLastUserSelSubstrate;

	/**
	 * Runs the layer and padstack refresh later on the event thread, so many selection events in a
	 * row cost one refresh.
	 */
	class PinSelectionListener implements SelectionListener {
		public void selectionChanged(HashMap<DbClass, SelSet> selectedObjects) {
			if ( ! mUpdatePending ) {
				mUpdatePending = true;
				EventQueue.invokeLater( () -> updateLayerAndPadstacks() );
			}
		}
	}
	
	/**
	 * Update selected layer (start/end) and padstack lists after a selection change,
	 * keeping or restoring the user's last choices for the same substrate.
	 */
	private void updateLayerAndPadstacks() {
		// Captured before the recompute so that remembered choices are tied to the substrate they
		// were made on, not the new one.
		final Substrate lastSubstrate = mSubstrate;
		updateTitle();
		final Selection selection = mSelection;
		if(selection == null){
			mDevicePath = null;
		}else{
			mDevicePath = computeCommonDevicePath();
		}
		if (mDevicePath == null) {
			mSubstrate = null;
		} else {
			mSubstrate = mDevicePath.getSubstrate();
		}
		// currentSelectedLayer returns null for a layer from another substrate, so moving to a
		// different substrate reads as nothing being selected.
		Layer selLayerStart = currentSelectedLayer(mSubstrate, mCboStartLayer);
		Layer selLayerEnd = currentSelectedLayer(mSubstrate, mCboEndLayer);
		Object selItem = mPadTemplateComboBox.getSelectedItem();

		boolean usingPrevValues = false; // Keep current or restore last selected values
		// Example: layers chosen on substrate A, then the selection moves to B with no padstack
		// chosen; both layers read as null, and the old values are restored only if the remembered
		// substrate is B; otherwise defaults are computed.
		if ((selItem != null) || (selLayerStart != null) || (selLayerEnd != null)) {
			mLastUserSelPadstack = selItem;
			mLastUserSelSubstrate = lastSubstrate;
			if (mSubstrate != null) {
				mLastUserStartLayer = selLayerStart;
				mLastUserEndLayer = selLayerEnd;
			}
			usingPrevValues = true;
		} else if (mLastUserSelSubstrate == mSubstrate) {
			// Nothing is selected for this substrate, restore user values.
			// Substrate can be null if pins have no paths
			selItem = mLastUserSelPadstack;
			selLayerStart = mLastUserStartLayer;
			selLayerEnd = mLastUserEndLayer;
			usingPrevValues = true;
		}
		
		// Each list keeps the given layer if it is on the substrate; otherwise the start list
		// selects its first layer and the end list its last.
		updateLayerList(mSubstrate, mCboStartLayer, true, selLayerStart); 
		updateLayerList(mSubstrate, mCboEndLayer, false, selLayerEnd); 

		// Defaults are used only when neither the current choices nor the remembered ones apply.
		if ( ! usingPrevValues ) {
			// Find default values for the new selection
			Layer layer = findDefaultStartLayer(selection, mSubstrate);
			if (layer != null) {
				mCboStartLayer.setSelectedItem(layer);
				layer = findDefaultEndLayer(mSubstrate, layer);
				if (layer != null) {
					mCboEndLayer.setSelectedItem(layer);
				}
			}
		}
		// The padstack list depends on the layer pair, so it is rebuilt after both layers are
		// settled and the earlier padstack is then reselected.
		mPadTemplateComboBox.changeDevicePath(mDevicePath, (Layer)mCboStartLayer.getSelectedItem(), (Layer)mCboEndLayer.getSelectedItem());
		if(selItem != null) {
			mPadTemplateComboBox.setSelectedItem(selItem);
		}

		// Cleared only after the refresh has finished, so the next selection change queues a fresh
		// one.
		mUpdatePending = false;
	}

	/**
	 * Example: 3 pins and 1 shape give "Create Fanouts (3 pins, 1 shapes)"; an empty selection
	 * gives "Create Fanouts ()".
	 */
	private void updateTitle() {
		final int selPin = mSelection.getCount(mDb.getDbClass(PinInstance.class));
		final int selPort = mSelection.getCount(mDb.getDbClass(PortTemplate.class));
		final int selShape = mSelection.getCount(mDb.getDbClass(LayerShape.class));
		String status = "";
		if (selPin > 0) {
			status += String.format("%d pins", selPin);
		}
		if (selPort > 0) {
			if (status.length() > 0) status += ", ";
			status += String.format("%d ports", selPort);
		}
		if (selShape > 0) {
			if (status.length() > 0) status += ", ";
			status += String.format("%d shapes", selShape);
		}
		setTitle(String.format("Create Fanouts (%s)", status));
	}

	/**
	 * Joins the device paths of the selected pins, ports and shapes, then reduces them pairwise
	 * with commonParent; returns null when none are selected.
	 */
	private DevicePath computeCommonDevicePath() {
		DevicePath path = null;
		final Stream<DevicePath> selPaths = Stream.concat(
				Stream.concat(
						mSelection.getSelSet(mDb.getDbClass(PinInstance.class)).getDevicePaths().stream(),
						mSelection.getSelSet(mDb.getDbClass(PortTemplate.class)).getDevicePaths().stream()),
				mSelection.getSelSet(mDb.getDbClass(LayerShape.class)).getDevicePaths().stream());
		
		for (DevicePath dp : AUtil.arrayList(selPaths.iterator())) {
			if (path == null) {
				path = dp;
			} else {
				path = path.commonParent(dp);
			}
		}
		return path;
	}
	
	public CreateFanoutsUI(Component uiOwner, Db db, Selection selection) {
		super(db, uiOwner);
		mUpdatePending = false;
		mUpdatePadstacksPending = false;

		mDb = db;
		mLastUserSelPadstack = null;
		mLastUserSelSubstrate = null; // must be null or substrate to detect significant change
		mLastUserStartLayer = null;
		mLastUserEndLayer = null;

		mSelection = selection;
		mSelectionListener = new PinSelectionListener();
		mDevicePath = null;
		// The common path is computed before the listener is attached, so no refresh is queued
		// during construction.
		mDevicePath = computeCommonDevicePath();
		mSelection.addSelectionListener(mSelectionListener);

		updateTitle();

		GridBagManager l = GridBagManager.layout(this);
		l.pushFillX("Selected Option");
        mIncludeUnassignedPins = l.add(new JCheckBox("Include Unassigned Pins"), GridBagManager.LEFT);
		l.newline();
        mIncludeAllSameNetPins = l.add(new JCheckBox("Include All Same Net Pins"), GridBagManager.LEFT);
        l.addFillX();
        l.popNl();

		l.pushFillX("Via");

		mSubstrate = mDevicePath.getSubstrate();
        l.add("Start", GridBagManager.LEFT);
        mCboStartLayer = l.add(new JComboBox<Layer>(), GridBagManager.FILLX);
        mCboStartLayer.setRenderer(new LayerUI.LayerListCellRenderer());
        // Both layer combos share this listener, so changing either layer queues a padstack
        // rebuild.
        mCboStartLayer.addActionListener(mPadstackLayerListener);
        l.newline();
        l.add("End", GridBagManager.LEFT);
        mCboEndLayer = l.add(new JComboBox<Layer>(), GridBagManager.FILLX);
        mCboEndLayer.setRenderer(new LayerUI.LayerListCellRenderer());
        mCboEndLayer.addActionListener(mPadstackLayerListener);
        l.newline();
		Layer layer = findDefaultStartLayer(mSelection, mSubstrate);
		mCboStartLayer.setSelectedItem(layer);
		layer = findDefaultEndLayer(mSubstrate, layer);
		mCboEndLayer.setSelectedItem(layer);

		mViaPadstack = l.add("Via/Padstack", GridBagManager.LEFT);
		// The padstack combo is built from the device path and whatever layer pair the combos hold
		// at this point.
		mPadTemplateComboBox = new PadTemplateComboBox(mDevicePath, (Layer)mCboStartLayer.getSelectedItem(), (Layer)mCboEndLayer.getSelectedItem());
		mViaPadstackCB = l.add(mPadTemplateComboBox);

    	AComboBoxUtil.setupKeySearch(mPadTemplateComboBox);

		// Opens the padstack creation dialog; a padstack it adds reaches this dialog through
		// mDbObjectsListener.
		final JButton btnCreatePadstack = l.add(new JButton("Create..."), GridBagManager.RIGHT);
		btnCreatePadstack.addActionListener(mCreatePadstackListener);
        l.newline();
		
		mViaDirection = l.add("Via Direction", GridBagManager.LEFT);
		// The display text of these items is what apply sends and what updateSpacings matches, so
		// renaming an item changes both behaviours.
		mViaDirectionCB = new AComboBox<>(new AComboBoxItem[] {
				new AComboBoxItem("Via in Pad", DBEResources.ICON_VIA_IN_PAD, Type.VIA_IN_PAD),
				new AComboBoxItem("BGA Quadrant OutWard", DBEResources.ICON_PACKAGE, Type.VIA_IN_PAD),
				new AComboBoxItem("BGA Quadrant InWard", DBEResources.ICON_PACKAGE, Type.VIA_IN_PAD),
				new AComboBoxItem("N", DBEResources.ICON_VIA_N, Type.VIA_IN_PAD),
				new AComboBoxItem("NE", DBEResources.ICON_VIA_NE, Type.VIA_IN_PAD),
				new AComboBoxItem("E", DBEResources.ICON_VIA_E, Type.VIA_IN_PAD),
				new AComboBoxItem("SE", DBEResources.ICON_VIA_SE, Type.VIA_IN_PAD),
				new AComboBoxItem("S", DBEResources.ICON_VIA_S, Type.VIA_IN_PAD),
				new AComboBoxItem("SW", DBEResources.ICON_VIA_SW, Type.VIA_IN_PAD),
				new AComboBoxItem("W", DBEResources.ICON_VIA_W, Type.VIA_IN_PAD),
				new AComboBoxItem("NW", DBEResources.ICON_VIA_NW, Type.VIA_IN_PAD),
				new AComboBoxItem("Inward", DBEResources.ICON_INWARD, Type.VIA_IN_PAD),
				new AComboBoxItem("Outward", DBEResources.ICON_OUTWARD, Type.VIA_IN_PAD),
				new AComboBoxItem("In/Out", DBEResources.ICON_INWARD_OUTWARD, Type.VIA_IN_PAD),
		});
		l.add(mViaDirectionCB);
		mViaDirectionCB.addActionListener(mViaDirectionCBChangedListener);
    	l.newline();

    	// No default layer is passed here, so the start list selects its first layer and the end
    	// list its last.
    	if(mSubstrate != null) {
    		updateLayerList(mSubstrate, mCboStartLayer, true, null);
    		updateLayerList(mSubstrate, mCboEndLayer, false, null);
    	}
    	l.newline();
		mLineWidthLabel = l.add("Line Width:", GridBagManager.LEFT);
	    mTxtLineWidth = l.add(new JTextField(10));
	    // Initial lengths are in the view's user units; apply converts them with mUnit.
	    mTxtLineWidth.setText("75");
	    l.newline();
	    mPinViaSpaceLabel = l.add("Pin-Via Space:", GridBagManager.LEFT);
	    mPinViaSpace = l.add(new JTextField(10));
	    mPinViaSpace.setText("75");
	    l.newline();
        mMinChannelSpaceLabel = l.add("Min Channel Space:", GridBagManager.LEFT);
	    mMinChannelSpace = l.add(new JTextField(10));
	    mMinChannelSpace.setText("75");
	    l.popNl();
	    
	    l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
		final JButton btnApply = l.add(new JButton("Apply"), GridBagManager.RIGHT);
		final JButton btnClose = l.add(new JButton("Close"), GridBagManager.RIGHT);
		l.pop();

		btnApply.addActionListener(mApplyListener);

		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnApply);
		
		pack();
        UIUtil.center(this);
		// Listens for padstacks and layer shapes being added or removed, registering a missing
		// class first so the listener can attach; close removes the listener with the same event
		// set.
		DbObjectEventType[] events = { DbObjectEventType.ADDED, DbObjectEventType.REMOVED };
		DbClass dbc = db.getDbClass(PadTemplate.class);
		if(dbc == null) {
			dbc = db.addDbClass(PadTemplate.class);
		}
		dbc.addObjectListener(mDbObjectsListener, events);
		dbc = db.getDbClass(LayerShape.class);
		if(dbc == null) {
			dbc = db.addDbClass(LayerShape.class);
		}
		dbc.addObjectListener(mDbObjectsListener , events);
		
		// Sets the enabled state of the spacing fields for the first direction, "Via in Pad".
		updateSpacings();		
		btnClose.addActionListener( e -> close() );
		// A closed window also detaches the listeners.
		addWindowListener(new WindowAdapter() {
			@Override
		    public void windowClosed(WindowEvent e) {
		        close();
		    }
		});
	}

	/**
	 * Returns the combo's layer only when it belongs to the given substrate, compared by identity;
	 * otherwise returns null.
	 */
	public Layer currentSelectedLayer(Substrate substrate, JComboBox<Layer> cboLayer) {
		final Layer curSelectedLayer = (Layer)cboLayer.getSelectedItem();
		if ((curSelectedLayer != null) && (curSelectedLayer.getSubstrate() == substrate)) {
			return curSelectedLayer;
		}
		return null;
	}

	/*
	 * Update combo layer list for old or new substrate or selection change.
	 */
	public void updateLayerList(Substrate substrate, JComboBox<Layer> cboLayer, boolean selTop, Layer defaultLayer) {
		int defaultLayerIndex = -1;

		mSubstrate = substrate;

		// The substrate field has already been set at this point, even when there is no combo.
		if(cboLayer==null){return;}
		cboLayer.removeAllItems();
		int i = 0;
		if(substrate != null) {
			for (Layer l : substrate.getLayers(Layer.TopFirstSort)) {
				cboLayer.addItem(l);
				if (defaultLayer == l) {
					defaultLayerIndex = i;
				}
				i++;
			}
		}
		final int cnt = cboLayer.getItemCount();
		if (cnt > 0) {
			// Example: five layers and no matching default; the start list selects index 0 and the
			// end list index 4; a default found at index 2 selects index 2.
			cboLayer.setSelectedIndex( (defaultLayerIndex > -1) ? defaultLayerIndex : (selTop ? 0 : (cnt - 1)) );
		}
		// Disables the combo when the substrate is null or has no layers.
		UIUtil.setComponentEnabled(cboLayer, (cnt > 0));
	}
	
	// Picks the start layer from the layers of the selected pins on the substrate,
	// preferring pins with a used net; BGA pins choose the opposite end of the layer order.
	public Layer findDefaultStartLayer(Selection selection, Substrate substrate)
	{
		// Used-net layers and unused-net layers are gathered separately, each layer once, in
		// first-seen order.
		final LinkedList<Layer> l = new LinkedList<Layer>();
		final LinkedList<Layer> l_unused = new LinkedList<Layer>();
		boolean bga = false;
	    SelSet selSet = selection.getSelSet(selection.getDb().getDbClass(PinInstance.class));
	    for (APair<DevicePath, DbObject> thePair : selSet.getElements()) {
	    	final PinInstance pin = (PinInstance)thePair.second;
	    	final Net net = NetMap.getSubstrateNet(pin.getNet(), (DevicePath) thePair.first);
	    	// Pins whose pad template lies on another substrate are skipped; their net is still
	    	// looked up first.
	    	if(pin.getPadTemplate().getSubstrate() != substrate) { continue; }
    		// A single ball or bump pad pin switches the whole choice to the opposite end of the
    		// order.
    		if((pin.getPinTemplate().getType() == PinTemplate.Type.BALLPAD) || (pin.getPinTemplate().getType() == PinTemplate.Type.BUMPPAD)) {
    			bga = true;
    		}
    		if (net.isUnused()) {
				for (LayerShape ls : pin.getPinTemplate().getLayerShapes()) {
					if (!l_unused.contains(ls.getLayer()))
						l_unused.add(ls.getLayer());
				}
			} else {
				for (LayerShape ls : pin.getPinTemplate().getLayerShapes()) {
					if (!l.contains(ls.getLayer()))
						l.add(ls.getLayer());
				}
			}
		}
	    
	    // Layers from used nets take precedence; unused-net layers count only when no used-net
	    // layer was found, and null is returned when neither list has any.
	    if(l.isEmpty()) {
	    	if(l_unused.isEmpty()) {
	    		return null;
	    	} else {
	    		Layer ans = l_unused.get(0);
	    		if(l_unused.size() > 1) {
	    			for(Layer lay : l_unused) {
	    				// Keeps the greatest layer by compareTo for BGA and the smallest
	    				// otherwise; example: with L1 < L2 < L3 the result is L1, or L3 for BGA.
	    				if(bga) {
	    					if(ans.compareTo(lay) < 0) {
	    						ans = lay;
	    					}
	    				} else {
	    					if(ans.compareTo(lay) > 0) {
	    						ans = lay;
	    					}
	    				}
	    			}
	    		}
	    		return (ans);
	    	}
	    } else {
			Layer ans = l.get(0);
			if(l.size() > 1) {
				for(Layer lay : l) {
					if(bga) {
						if(ans.compareTo(lay) < 0) {
							ans = lay;
						}
					} else {
						if(ans.compareTo(lay) > 0) {
							ans = lay;
						}
					}
				}
			}
			return (ans);
	    }
	}

	// Returns the first layer of the substrate other than the start layer.
	public Layer findDefaultEndLayer(Substrate substrate, Layer startLayer) {
		// Example: top-first layers T, M, B; a start of T gives M, and a start of M gives T; a
		// substrate with no other layer returns the start layer.
		for (Layer l : substrate.getLayers(Layer.TopFirstSort)) {
			if (l != startLayer) {
				return l;
			}
		}
		return startLayer;
	}
	
	/**
	 * A failed field validation throws before the command is executed or the views are refreshed.
	 */
	protected ActionListener mApplyListener = e -> {
		try {
			apply();
		} catch(AFieldValidationException e1) {
			
		}
	};
	
	protected ActionListener mViaDirectionCBChangedListener = e -> {
		updateSpacings();
	};
	
	protected ActionListener mCreatePadstackListener = e -> {
		PadStackDlg.createDialog(OrbitIO.getMainWindow(), mDevicePath);
	};

	/**
	 * Filling a combo in updateLayerList can change its selection and fire this too;
	 * updatePadstackList collapses such bursts into one rebuild.
	 */
	protected ActionListener mPadstackLayerListener = e -> {
		updatePadstackList();
	};

	protected void apply() throws AFieldValidationException {
		mUnit = OrbitIO.getCurView().getUnit();

		final PadTemplate padTemplate = mViaPadstackCB.getSelectedPad();

		// Without a padstack, only a warning is logged and no command is executed.
		if(padTemplate == null) {
			ALog.logWarn("No Via is selected for fanout. Please create one and try again.");
		}else{
			// Arguments are, in order: two flags, the start and end layer keys, the padstack key,
			// the direction text and three converted lengths; the %d slots need fromUserString to
			// return an integer type.
			Cp.exec("UserCommands.createFanoutsForSelected(curDb(), %s, %s, \"%s\", \"%s\", \"%s\", \"%s\", %d, %d, %d);",
					Boolean.toString(mIncludeUnassignedPins.isSelected()),
					Boolean.toString(mIncludeAllSameNetPins.isSelected()),
					((Layer)mCboStartLayer.getSelectedItem()).getKeyStr(),
					((Layer)mCboEndLayer.getSelectedItem()).getKeyStr(),
					padTemplate.getKeyStr(),
					((AComboBoxItem)mViaDirectionCB.getSelectedItem()).getText(),
					mUnit.fromUserString(AFieldValidator.validateDouble(mTxtLineWidth)),
					mUnit.fromUserString(AFieldValidator.validateDouble(mPinViaSpace)),
					mUnit.fromUserString(AFieldValidator.validateDouble(mMinChannelSpace)));
		}
		
		// Views are refreshed whether or not a command was executed.
		OrbitIO.refreshViewsOf(mDb);
	}

	private void updateSpacings() {
		// Via in Pad disables all three spacing fields, Inward, Outward and In/Out enable all
		// three, and every other direction enables only line width and pin-via space.
		if (((AComboBoxItem)mViaDirectionCB.getSelectedItem()).getText().equals("Via in Pad")) {
			mLineWidthLabel.setEnabled(false);
			mTxtLineWidth.setEnabled(false);
			mPinViaSpaceLabel.setEnabled(false);
			mPinViaSpace.setEnabled(false);
			mMinChannelSpaceLabel.setEnabled(false);
			mMinChannelSpace.setEnabled(false);
		} else if (((AComboBoxItem)mViaDirectionCB.getSelectedItem()).getText().equals("Inward")
				|| ((AComboBoxItem)mViaDirectionCB.getSelectedItem()).getText().equals("Outward")
				|| ((AComboBoxItem)mViaDirectionCB.getSelectedItem()).getText().equals("In/Out")) {
			mLineWidthLabel.setEnabled(true);
			mTxtLineWidth.setEnabled(true);
			mPinViaSpaceLabel.setEnabled(true);
			mPinViaSpace.setEnabled(true);
			mMinChannelSpaceLabel.setEnabled(true);
			mMinChannelSpace.setEnabled(true);
		} else {
			mLineWidthLabel.setEnabled(true);
			mTxtLineWidth.setEnabled(true);
			mPinViaSpaceLabel.setEnabled(true);
			mPinViaSpace.setEnabled(true);
			mMinChannelSpaceLabel.setEnabled(false);
			mMinChannelSpace.setEnabled(false);
		}
	}
	
	/**
	 * Update the list of available padstacks after a layer or database change.
	 * Delay update in case of change that generates multiple consecutive triggers.
	 */
	private void updatePadstackList() {
		if ( ! mUpdatePadstacksPending ) {
			mUpdatePadstacksPending = true;
			EventQueue.invokeLater( () -> updatePadstackListNow() );
		}
	}

	/**
	 * Remembers the current padstack with its substrate, or falls back to the remembered one when
	 * nothing is selected and the substrate is unchanged, before rebuilding the list for the
	 * current path and layers.
	 */
	private void updatePadstackListNow() {
		Object selItem = mPadTemplateComboBox.getSelectedItem();
		if (selItem != null) {
			mLastUserSelPadstack = selItem;
			mLastUserSelSubstrate = mSubstrate;
		} else if (mLastUserSelSubstrate == mSubstrate) {
			selItem = mLastUserSelPadstack;
		}
		mPadTemplateComboBox.changeDevicePath(mDevicePath, (Layer)mCboStartLayer.getSelectedItem(), (Layer)mCboEndLayer.getSelectedItem());
		if (selItem != null) {
			mPadTemplateComboBox.setSelectedItem(selItem);
		}
		// Cleared after the rebuild so the next trigger queues a new one.
		mUpdatePadstacksPending = false;
	}
	
	/**
	 * Added or removed padstacks and layer shapes queue a deferred padstack rebuild; object
	 * changes are ignored.
	 */
	protected DbObjectListener mDbObjectsListener = new DbObjectAdapter() {
		public boolean removingObject(ObjectRemove e) {
			return true;
		}
		public void removedObject(ObjectRemove e){ 
			updatePadstackList();
		}
		public void addedObject(ObjectAdd e) {
			updatePadstackList();
		}
		public void changedObject(ObjectChange e) {}
	};

	
    /**
     * Detaches the listeners when the dialog's native resources are released, provided a database
     * is set.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();
        if(mDb != null) {
        	close();
        }
    }
    
    /**
     * Removes the selection listener and the object listeners for both classes where those classes
     * exist; the window is not disposed here.
     */
    public void close() {
    	mSelection.removeSelectionListener(mSelectionListener);
		DbObjectEventType[] events = { DbObjectEventType.ADDED, DbObjectEventType.REMOVED };
		DbClass clazz = mDb.getDbClass(PadTemplate.class);
		if(clazz != null) {
			clazz.removeObjectListener(mDbObjectsListener, events);
		}
		clazz = mDb.getDbClass(LayerShape.class);
		if(clazz != null) {
			clazz.removeObjectListener(mDbObjectsListener, events);
		}
    }

}
