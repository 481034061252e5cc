package com.velvevik.orbit.automation.placement;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.PadTemplateListRenderer;
import com.velvevik.acl.dbui.render.TemplateListRenderer;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.BumpFactoryData;
import com.velvevik.orbit.ui.LayerUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Forms to specify how the pad template for placable pins should be defined. */
public class PlaceableDefinitionUI extends JPanel {

	/** Possible types we can place (pins or devices made up of pins) */
	public static enum PlaceableType { Device, Pin }

	/** Possible ways we can define a pad template. */
	protected static enum CreateFrom { Template, Params }

	/** Substrate context we're operating in. */
	protected Substrate mTempSubstrate = null;

	/** Substrate that is the current substrate. */
	protected Substrate mSubstrate = null;
	/** Type of device to identify compatible device templates. */
	protected DeviceTemplate.Type mDevType = null;

	/** DeviceTemplate we're placing pins in. */
	protected DeviceTemplate mPatternOwner = null;

	/** Current unit type. */
	protected Unit mUnit;

	/** Whether or not layer choice is supported. */
	protected boolean mAllowLayerSelect;

	/** Combo box with settings for what we're creating (pin vs device). */
	protected JComboBox<PlaceableType> mCboItemType = null;
	/** Combo box with settings for how we're putting the pins/devices on the layout. */
	protected JComboBox<CreateFrom> mCboCreateFrom = null;
	/** Child panel with widgets for selecting the template to use. */
	protected JPanel mPnlFromTemplate;
	/** Checkbox to limit device templates to bump templates (invisible otherwise) */
	protected JCheckBox mCbLimitDevTemplates;
	/** Combo box with possible device templates to use. */
	protected JComboBox<DeviceTemplate> mCboDeviceTemplate;
	/** Combo box with possible Pad templates to use. */
	protected JComboBox<PadTemplate> mCboPadTemplate;
	/** Child panel with widgets for matching parameters to place pins/devices from. */
	protected JPanel mPnlFromParameters;

	/** Pad shape selection combo box. */
	protected JComboBox<PadTemplate.PadShapeStyle> mCboShape;
	/** Layer selection combo box. */
	protected JComboBox<Layer> mCboLayer;

	/** Pad/Device size label. */
	protected JLabel mLblPadSize;

	/** Pad/Device size text field. */
	protected JTextField mTxtPadSize;

	/** Pad/Device size text field (label component). */
	protected JLabel mTxtPadSize2Label;
	/** Pad/Device size text field. */
	protected JTextField mTxtPadSize2;

	/**
	 * Device template name label. Needed when one of the from params modes selected
	 */
	protected JLabel mLabelDevT;

	/**
	 * Pad template name label. Needed when one of the from params modes selected
	 */
	protected JLabel mLabelPadT;

	/**
	 * Device template name text field. Used in the from-parameters factory call.
	 */
	protected JTextField mTxtDevTName;

	/**
	 * Pad template name text field. Used in the from-parameters factory call.
	 */
	protected JTextField mTxtPadName;

	/** Pad/Device Rotation label. */
	protected JLabel mLabelRotation;

	/** Pad/Device Rotation text field. */
	protected JTextField mTxtRotation;

	// -----------------[ constructors / settup ] -------------------------------

	/**
	 * Creates a new form to determine the format of a placeable pin.
	 *
	 * @param devT Pattern owner device template (where layer choices would be derived from),
	 * or null to define from a substrate context..
	 * @param allowLayerSelect Whether pad definition instructions need to include layer choices.
	 * @param subs Specific substrate context to develop pin template(s) in.
	 * @param devType Device type to use when evaluating the contents of pin device templates.
	 */
	public PlaceableDefinitionUI(DeviceTemplate devT, boolean allowLayerSelect, Substrate subs, DeviceTemplate.Type devType) {
		mPatternOwner = devT;
		mAllowLayerSelect = allowLayerSelect;

		mSubstrate = subs;
		// mTempSubstrate is kept unchanged, so updateTemplates can tell when it is still working
		// in the construction-time context.
		mTempSubstrate = subs;		// temporary substrate context
		mDevType = devType;

		if(mPatternOwner!=null) {
			// A pattern owner only fills in a missing substrate or device type; explicit arguments
			// take precedence.
			if(mSubstrate==null) mSubstrate = mPatternOwner.getSubstrate();
			if(mDevType==null) mDevType = mPatternOwner.getType();
		}

		// With neither a substrate nor a pattern owner substrate, units come from the current
		// database.
		mUnit = Design.getUnit((mSubstrate!=null)? mSubstrate.getDb() : OrbitIO.getCurDb());
		GridBagManager l = GridBagManager.layout(this);
		JLabel la;

		// create placeable type selector
		la = new JLabel("Create");
		l.add(la, GridBagManager.LEFT);
		mCboItemType = new JComboBox<PlaceableType>(PlaceableType.values());
		mCboItemType.setRenderer(new DefaultListCellRenderer() {
			@Override public Component getListCellRendererComponent(
					JList<?> jl, Object val, int i, boolean sel, boolean fcs
			) {
				super.getListCellRendererComponent(jl, val, i, sel, fcs);
				// The plural is added for display only, so "Device" shows as "Devices"; the model
				// keeps the enum values.
				setText(val + "s");
				return this;
			}
		});
		la.setLabelFor(mCboItemType);
		l.add(mCboItemType, GridBagManager.LEFT);

		//  Define the from-template and from-parameters forms, adding them as needed to show content.
		l.add("from", GridBagManager.LEFT);
		mCboCreateFrom = l.add(
			new JComboBox<CreateFrom>(CreateFrom.values()) {
				// List clicks and arrow keys select through setSelectedIndex, so this override
				// stops users picking Template while no template is listed. setSelectedItem calls
				// bypass the check.
				@Override public void setSelectedIndex(int index) {
					// it is only possible to place w/ templates if there's a suitable one in context
					if(getItemAt(index)==CreateFrom.Template && getTemplateCount()<1 ) { return; }
					super.setSelectedIndex(index);
				}
			},
			GridBagManager.FILLX
		);
		mCboCreateFrom.setRenderer(new DefaultListCellRenderer() {
			@Override public Component getListCellRendererComponent(
					JList<?> jl, Object val, int i, boolean sel, boolean fcs
			) {
				super.getListCellRendererComponent(jl, val, i, sel, fcs);
				if(val == CreateFrom.Template){
					if(getPlaceableType()==PlaceableType.Device)	setText("Device Template");
					else setText("Pad Template");
				} else {	setText("Pin Parameters");	}
				// Template stays in the list when no template exists but is drawn in the disabled
				// label color. The setSelectedIndex override then refuses it.
				if(val == CreateFrom.Template && getTemplateCount()<1) {
					setBackground(jl.getBackground());
					setForeground(UIManager.getColor("Label.disabledForeground"));
				}
				return this;
			}
		});
		l.newline();
		// highlight appropriate fields when changing item type
		mCboItemType.addActionListener( e -> enableControls() );

		// define template selection mode
		mPnlFromTemplate = l.push(GridBagManager.LEFT_REMAINX.noInsets().indent().indent());
			mCbLimitDevTemplates = l.add(
				new JCheckBox("Limit to applicable device templates"),
				GridBagManager.LEFT_REMAINX.insetBottom(0)
			);
			l.newline();
			l.add("Template:");
			mCboDeviceTemplate = l.add(new JComboBox(), GridBagManager.LEFT_REMAINX);
			mCboDeviceTemplate.setRenderer (new TemplateListRenderer());
			mCboDeviceTemplate.setPreferredSize(new Dimension(200, 24));
			mCboDeviceTemplate.setMinimumSize(new Dimension(200, 24));
			mCboPadTemplate = l.add(new JComboBox(), GridBagManager.LEFT_REMAINX);
			mCboPadTemplate.setRenderer (new PadTemplateListRenderer());
			mCboPadTemplate.setMinimumSize(new Dimension(200, 24));
			mCboPadTemplate.setPreferredSize(new Dimension(200, 24));
		l.popNl();

		// define pin characteristics (defines pad template)
		mPnlFromParameters = l.push(GridBagManager.LEFT_REMAINX.noInsets().indent().indent());
			l.add("Shape:", GridBagManager.LEFT);
			mCboShape = l.add(new JComboBox(), GridBagManager.FILLX);
			mCboShape.removeAllItems();
			for(PadTemplate.PadShapeStyle shape : PadTemplate.PadShapeStyle.values()) {
				mCboShape.addItem(shape);
			}
			// Runs before the action listeners are attached, so filling the lists here triggers no
			// enableControls. It must come after the template combos and mCbLimitDevTemplates
			// exist, because it reads both. With the construction-time substrate it also forces
			// Params.
			updateTemplates(mSubstrate, mDevType);
			mCboShape.addActionListener(e -> { enableControls(); updatePadTemplateName(); });

			// pad dimensions
			mLblPadSize = l.add("Size:", GridBagManager.LEFT);
			l.pushFillX();
				// width/diameter
				mTxtPadSize = l.add(new JTextField(5));
				mTxtPadSize.setText("200");
				// separator
				mTxtPadSize2Label = l.add("x");
				// height
				mTxtPadSize2 = l.add(new JTextField(5));
				mTxtPadSize2.setText("400");
				// push remaining width to the right of the grid row
				l.addFillX();
			l.pop();
			l.newline();

			// layer -- only when need to know to locate pad template
			if(mAllowLayerSelect) {
				l.add("Layer:");
				mCboLayer = l.add(new JComboBox());
				mCboLayer.setRenderer(new LayerUI.LayerListCellRenderer());

				// The DeviceTemplate overload also replaces mPatternOwner and mSubstrate with the
				// owner's substrate.
				if(devT!=null)             { updateLayerList(devT); }
				else if(mSubstrate!=null) { updateLayerList(mSubstrate); }
			}

			// Rotation - only related to pads
			mLabelRotation = l.add("Rotation:");
			mTxtRotation = l.add(new JTextField(10));
			mTxtRotation.setText("0.00");

			// identify the conditions we need to track dynamic changes to
			DocumentListener padSizeListener = new DocumentListener() {
				@Override public void removeUpdate(DocumentEvent e)	{ updatePadTemplateName(); }
				@Override public void insertUpdate(DocumentEvent e) { updatePadTemplateName(); }
				@Override public void changedUpdate(DocumentEvent e) { updatePadTemplateName(); }
			};

			// update unspecified info that can be derived from what has been specified
			mTxtPadSize.getDocument().addDocumentListener(padSizeListener);
			mTxtPadSize2.getDocument().addDocumentListener(padSizeListener);

		l.pop();
		l.newline();

		// name the template (to make sure we have what we need if we want to rebuild or reuse this pin)
		l.push(GridBagManager.LEFT_REMAINX.noInsets().indent().indent());

			// define settings for getting pin/device template
			mLabelDevT = l.add("Device Template Name:", GridBagManager.LEFT);
			mTxtDevTName = l.add(new JTextField(20), GridBagManager.LEFT_REMAINX);
			mTxtDevTName.setText("PatternDeviceTemplate");
			l.newline();
			mLabelPadT = l.add("Pad Template Name:", GridBagManager.LEFT);
			mTxtPadName = l.add(new JTextField(20), GridBagManager.LEFT_REMAINX);
			// The derived name reads the shape selection and both size fields, so it must follow
			// their setup.
			mTxtPadName.setText(getPadTemplateName());

		l.popNl();

		// add control logic to the panel form (hide/show options & prevent unbuildable settings)
		mCboCreateFrom.addActionListener( e -> { enableControls(); ownerNeedsResize(); } );

		// The checkbox starts checked before its listener is added. The first fill in the
		// constructor ran while it was unchecked; later refreshes filter to BUMP templates.
		mCbLimitDevTemplates.setSelected(true);
		mCbLimitDevTemplates.addActionListener(e -> updateTemplates(mSubstrate, mDevType));

		// This sets the initial visibility of every widget; before this call all of them are
		// visible.
		enableControls();
	} // end constructor

	/** Adds the specified type of placeable object to the type choices. */
	public void restrictPlaceableType(PlaceableType type) {
		mCboItemType.removeAll();
		mCboItemType.addItem(type);
	}

	/**
	* Populates the template lists for the specified substrate context and device type.
	* @return number of templates available for the current placeable type.
	*/
	public int updateTemplates(Substrate subs, DeviceTemplate.Type devType) {
		int count = 0;

		// keep track of context changes
		mSubstrate = subs;
		mDevType = devType;

		if (mSubstrate == null) {
			return count;   // nothing to do
		}

		// update templates appropriate to this placing device type
		switch(this.getPlaceableType()) {
			// handle contents of the device template list
			case Device : {
				// track Device Template limit parameters
				Object selDevT =  mCboDeviceTemplate.getSelectedItem();
				String limitTypeLabel = mCbLimitDevTemplates.getText();
				// mDevType must be non-null when placing devices, since a null enum in a switch
				// throws NullPointerException.
				switch (mDevType) {
					case DIE:
					case INTERPOSER:
					case COVER:
						// The greedy match rewrites "Limit to applicable device templates" to
						// "Limit to BUMP device templates". Later calls leave it unchanged because
						// the pattern still matches itself.
						mCbLimitDevTemplates.setText(limitTypeLabel.replaceFirst("to .* device", "to BUMP device"));
						mCbLimitDevTemplates.setVisible(this.getCreateFrom() == CreateFrom.Template);
						break;
					default:
						// checkbox not shown
						mCbLimitDevTemplates.setVisible(false);
						break;
				}

				// get templates associated with substrate context
				List<DeviceTemplate> devTs = new ArrayList<DeviceTemplate>();
				for(DeviceTemplate t : mSubstrate.getDeviceTemplates()) {
					boolean include = this.includeDevT(t);
					if(include) devTs.add(t);
				}

				// put the templates in order
				devTs = AUtil.sort(devTs);
				mCboDeviceTemplate.setModel(new DefaultComboBoxModel<DeviceTemplate>(devTs.toArray(new DeviceTemplate[devTs.size()])));

				count = mCboDeviceTemplate.getItemCount();
				// JComboBox ignores an item that is not in its model. A previous template that is
				// gone therefore leaves the new model's default, its first entry, selected.
				if(selDevT!=null) mCboDeviceTemplate.setSelectedItem(selDevT);

			} break;
			// handle contents of the pin pad list
			case Pin : {
				// update how the place pins are configured
				Object selPadT =  mCboPadTemplate.getSelectedItem();
				mCbLimitDevTemplates.setVisible(false);

				// limit candidate pad templates to ones associated to our substrate context
				LinkedList<PadTemplate> padTemplates = new LinkedList<PadTemplate>();
				// Every pad template in the database is scanned and kept only when its substrate
				// is this same object, compared by identity.
				Db db = (mPatternOwner!=null)? mPatternOwner.getDb() : OrbitIO.getCurDb();
				for(PadTemplate t : db.getObjects(PadTemplate.class))
					if(t.getSubstrate() == mSubstrate) padTemplates.add(t);
				Collections.sort(padTemplates);
				mCboPadTemplate.setModel(
					new DefaultComboBoxModel<PadTemplate>(padTemplates.toArray(new PadTemplate[padTemplates.size()])));

				// cleanup & return
				count = padTemplates.size();
				if(selPadT!=null) mCboPadTemplate.setSelectedItem(selPadT);
			} break;
			default :
			break;
		}

		// default to creating from parameters while in the substrate context given at construction
		if(subs == mTempSubstrate) {
			mCboCreateFrom.setSelectedItem(CreateFrom.Params);
		}

		return count;
	}

	/** Updates the layer selection list with the layers of the specified device template's substrate. */
	public void updateLayerList(DeviceTemplate devT) {
		// mCboLayer is only created when layer selection is allowed, so this return must come
		// first.
		if( ! this.mAllowLayerSelect ) { return; }
		mCboLayer.removeAllItems();

		mPatternOwner = devT;

		if(mPatternOwner==null) return;
		mSubstrate = mPatternOwner.getSubstrate();
		if(mSubstrate==null) return;

		// sort layers
		LinkedList<Layer> layers = AUtil.linkedList(mSubstrate.getLayers());
		Collections.sort(layers);
		for(Layer layer : layers) {
			mCboLayer.addItem(layer);
		}

		// interposers default to the first layer
		if(mPatternOwner.getType() == DeviceTemplate.Type.INTERPOSER) mCboLayer.setSelectedIndex(0);
		// others default to the last layer
		else mCboLayer.setSelectedIndex(mCboLayer.getItemCount()-1);

		UIUtil.setComponentEnabled(mCboLayer, mCboLayer.getItemCount() > 0);
	}

	/**
	* Updates the layer selection list to reflect layers associated with the specified substrate.
	*/
	public void updateLayerList(Substrate s){
		mSubstrate = s;

		// mSubstrate is updated even when there is no layer combo to refill.
		if( mCboLayer == null ) return;

		mCboLayer.removeAllItems();

		if( mAllowLayerSelect ) {
			if(s!=null) {
				for(Layer l : s.getLayers(Layer.TopFirstSort)){
					mCboLayer.addItem(l);
				}
			}
			UIUtil.setComponentEnabled(mCboLayer, mCboLayer.getItemCount() > 0);
		}
	}

	/**
	* Updates the layer selection list to reflect layers associated with the specified substrate,
	* keeping the previously selected layer (by name) when it is still available.
	*/
	public void updateLayerList(Substrate s, DeviceTemplate.Type type) {
		mSubstrate = s;
		if(  mCboLayer==null) return;
		if( mSubstrate == null) return;

		// The old selection is matched by name after the refill, so a same-named layer in the new
		// substrate stays selected.
		Layer prevLayer = (Layer)mCboLayer.getSelectedItem();
		String layerName = null;
		if( prevLayer != null) {
			layerName = prevLayer.getName();
		}

		mCboLayer.removeAllItems();

		if( mAllowLayerSelect ) {
			prevLayer = null;
			for(Layer l : mSubstrate.getLayers(Layer.TopFirstSort)){
				mCboLayer.addItem(l);
				// When several layers share the name, the last one matching in top-first order is
				// reselected.
				if(layerName!=null && ( layerName.compareTo( l.getName() ) == 0)) {
					prevLayer = l;
				}
			}
			UIUtil.setComponentEnabled(mCboLayer, mCboLayer.getItemCount() > 0);
			if(prevLayer!=null) mCboLayer.setSelectedItem(prevLayer);
		}
	}

	/**
	* Determines if a particular template is useful under the current design
	* context (which includes associated substrate and expected dev type).
	*/
	public boolean includeDevT(DeviceTemplate devT) {
		if (mPatternOwner != null) {
			// A pattern owner rejects templates it cannot parent, before any type filtering.
			if(!mPatternOwner.isValidParentFor(devT)) return false;
		}
		// only allow insertion of certain types of devices in certain kinds of devices
		switch(mDevType) {
			case DIE : case INTERPOSER : case COVER :
			// PERSONALITY is filtered too, but updateTemplates never shows the checkbox for it.
			// Its hidden selected state, checked by default, still drops every non-BUMP template.
			case PERSONALITY:
				// anything is allowed  unless the limit device templates checkbox is selected
				if(mCbLimitDevTemplates.isSelected() &&
					 devT.getType() != DeviceTemplate.Type.BUMP) { return false; }
			break;
			default:
				break;
		}
		return true;
	}


	// ---------------[ controls & setting management ] ----------------

	/** Loads a UI state with the specified factory data. */
	public void load(BumpFactoryData bfd) {
		String strPlaceType = bfd.getPlaceableType();
		// set whether we're placing devices or pins
		PlaceableType pt = AUtil.valueOf(PlaceableType.class, strPlaceType);
		if(pt!=null) mCboItemType.setSelectedItem(pt);

		if( pt == PlaceableType.Pin ) {
			// placing pins -- we need to know it's pad settings
			PadTemplate padT = bfd.getPadTemplate();
			if(padT==null) {
				String ptName = bfd.getPadTemplateName();
				if(ptName!=null && !ptName.isEmpty()) {
					// Loading a pin template by name needs a pattern owner, because its database
					// and substrate are dereferenced.
					padT = PadTemplate.get(mPatternOwner.getDb(), mPatternOwner.getSubstrate(), ptName);
				}
			}
			if(padT==null) {
				mCboCreateFrom.setSelectedItem(CreateFrom.Params);
			} else {
				mCboCreateFrom.setSelectedItem(CreateFrom.Template);
				mCboPadTemplate.setSelectedItem(padT);
			}
		} else if(pt == PlaceableType.Device) {		// placing subcircuit-devices -- we need to know what to place
			DeviceTemplate devT = bfd.getBumpTemplate();
			if(devT==null) {
				mCboCreateFrom.setSelectedItem(CreateFrom.Params);
			} else {
				mCboCreateFrom.setSelectedItem(CreateFrom.Template);
				mCboDeviceTemplate.setSelectedItem(devT);
			}
		}

		// assume we're specifying object(s) from scratch
		if(bfd.getBumpSize()!=0) {
			// getPadStyle() must be non-null whenever the bump size is non-zero, because equals is
			// called on it.
			if ( (bfd.getPadStyle().equals(PadTemplate.PadShapeStyle.Circle)) || bfd.getPadStyle().equals(PadTemplate.PadShapeStyle.Octagon) ){
				// Circle and Octagon sizes are stored at half the diameter shown. A stored 100
				// appears as the user string for 200 in the diameter field.
				mTxtPadSize.setText(mUnit.toUserStr(bfd.getBumpSize()*2));
			}else{
				mTxtPadSize.setText(mUnit.toUserStr(bfd.getBumpSize()));
			}
			if (bfd.getBumpSize2() != 0) mTxtPadSize2.setText(mUnit.toUserStr(bfd.getBumpSize2()));
			if (bfd.getPadTemplateName() != null) mTxtPadName.setText(bfd.getPadTemplateName());
		}

		if(bfd.getPadStyle()!=null){
			setShape(bfd.getPadStyle());
		}

		if(bfd.getLayer()!=null){
			setLayer(bfd.getLayer());
		}

		if(bfd.getBumpTemplate()!=null){
			setTemplateName(bfd.getBumpTemplate().getName());
		}
		enableControls();
	}

	public void enableControls() {
		// Every control change rebuilds the template lists and may reset the create-from choice.
		updateTemplates(mSubstrate, mDevType);

		// still need a valid pin template to proceed building it
		if(getCreateFrom() == CreateFrom.Template && getTemplateCount()<1) {
			setByParametric(true);
		}

		boolean placeDevices = (getPlaceableType() == PlaceableType.Device);
		mCboDeviceTemplate.setVisible(placeDevices);

		boolean placePins = (getPlaceableType() == PlaceableType.Pin);
		mCboPadTemplate.setVisible(placePins);

		mPnlFromTemplate.setVisible(getCreateFrom() == CreateFrom.Template);
		mPnlFromParameters.setVisible(getCreateFrom() == CreateFrom.Params);

		PadTemplate.PadShapeStyle padShapeStyle = getPadShapeStyle();

		// restrict resources to match chosen shape
		boolean need2PadShapeSizes = padShapeStyle == PadTemplate.PadShapeStyle.Rect
			|| padShapeStyle == PadTemplate.PadShapeStyle.Oblong;
		mTxtPadSize2Label.setVisible(need2PadShapeSizes);
		mTxtPadSize2.setVisible(need2PadShapeSizes);

		// rotation is identified when we're not using a template shape, nor if the shape is symmetric
		boolean needRot = padShapeStyle != PadTemplate.PadShapeStyle.Circle && ! fromTemplate();
		mLabelRotation.setVisible(needRot);
		mTxtRotation.setVisible(needRot);

		if(padShapeStyle==PadTemplate.PadShapeStyle.Circle || padShapeStyle==PadTemplate.PadShapeStyle.Octagon){
			mLblPadSize.setText("Diameter:");
		}else if(padShapeStyle==PadTemplate.PadShapeStyle.Rect || padShapeStyle==PadTemplate.PadShapeStyle.Oblong){
			mLblPadSize.setText("Width");
			mTxtPadSize2Label.setText("Height");
		}else{
			mLblPadSize.setText("Size:");
		}

		// update other special parameters and the labels they need to be supported
		mTxtDevTName.setVisible(
			(getPlaceableType() == PlaceableType.Device) && getCreateFrom() == CreateFrom.Params);
		// Each label follows its field's visibility so no orphan label remains.
		mLabelDevT.setVisible(mTxtDevTName.isVisible());

		mTxtPadName.setVisible(getCreateFrom() == CreateFrom.Params);
		mLabelPadT.setVisible(mTxtPadName.isVisible());
	}

	/** Verifies that a bump template will be available for placing bumps. */
	public boolean hasValidBumpSetting() {
		boolean validBumpSetting = true;		// optimism

		// when creating from a template, we'll need valid placeable template from the corresponding list
		if(getCreateFrom() == CreateFrom.Template) {
			switch(getPlaceableType()) {
				case Device :
					if( ! (mCboDeviceTemplate.getSelectedItem() instanceof DeviceTemplate ))
						validBumpSetting = false;
					break;
				case Pin :
					if( ! (mCboPadTemplate.getSelectedItem() instanceof PadTemplate ))
						validBumpSetting = false;
					break;
				default :
					break;
			}
		}
		// when creating from params, we need similar parameter-driven sizing info
		else
		{
			// Only Rect requires a valid second size here; Oblong is not checked.
			if ( ! validDoubleGreaterThan0(mTxtPadSize) ) {
				validBumpSetting = false;
			}
			if (   getPadShapeStyle() == PadTemplate.PadShapeStyle.Rect
			         && !validDoubleGreaterThan0(mTxtPadSize2) ) {
				validBumpSetting = false;
			}
		}
		return validBumpSetting;
	}

	/** Test if pin definition field checks out, throwing error if not. */
	public void validateSettings() throws AFieldValidator.AFieldValidationException	{

		if(getCreateFrom() == CreateFrom.Template) {
			switch(getPlaceableType()) {
				case Device :
					if( ! (mCboDeviceTemplate.getSelectedItem() instanceof DeviceTemplate ))
						throw AFieldValidator.createException(null, "Bump Template", null, mCboDeviceTemplate);
					break;
				case Pin :
					if( ! (mCboPadTemplate.getSelectedItem() instanceof PadTemplate ))
						throw AFieldValidator.createException(null, "Pad Template", null, mCboPadTemplate);
					break;
				default :
					break;
			}

		} else {
			// basic geometric validation
			 AFieldValidator.validateDouble(mTxtPadSize);
			 if (   getPadShapeStyle() == PadTemplate.PadShapeStyle.Rect
			     && !validDoubleGreaterThan0(mTxtPadSize2) ) {
					 AFieldValidator.validateDouble(mTxtPadSize2);
			 }
			 if (getPadShapeStyle() != PadTemplate.PadShapeStyle.Circle) {
				 // Circles have no rotation to validate.
				 AFieldValidator.validateDouble(mTxtRotation);
			 }
			 // also need a valid pad template layer (when we're allowed to modify it)
			 if (mAllowLayerSelect
				&&  mCboLayer.isEnabled()
				&& !(mCboLayer.getSelectedItem() instanceof Layer)
			 ) {
				 throw AFieldValidator.createException(null, "Layer", null, mCboLayer);
			 }

			 // also want to verify unique names
			 if(!validPadTemplateName()) {
				 throw AFieldValidator.createException("a pad template with the specified name already exists",
																						   "Pad Template Name", null, mTxtPadName);
			 }

			 if(!validDeviceTemplateName()) {
			 	throw AFieldValidator.createException("a device template with the specified name already exists",
																							"Device Template Name", null, mTxtDevTName);
			 }
		 }
	}

	/** Identifies the specified way to create bumps. */
	public CreateFrom getCreateFrom() {
		return (CreateFrom)mCboCreateFrom.getSelectedItem();
	}

	public boolean fromTemplate(){ return (CreateFrom)mCboCreateFrom.getSelectedItem() == CreateFrom.Template; }

	/** Identifies what kind of sub-circuit item is being placed. */
	public PlaceableType getPlaceableType()	{
		return (PlaceableType)mCboItemType.getSelectedItem();
	}

	/** Specifies what kind of object should be created. */
	public void setPlaceableType(PlaceableType type) {
		// The check keeps the action listeners from running when the type is already selected.
		if(getPlaceableType() != type){
			mCboItemType.setSelectedItem(type);
		}
	}

	/** Unit used to measure/give scale to what is created. */
	public Unit getUnit() { return mUnit; }

	/** Size string of the current bump. */
	public String getSizeStr(Unit unit)	{
		// The result is a Java long literal for generated code; a converted size of 5000 gives
		// "5000L".
		long pitch = unit.fromUserString(mTxtPadSize.getText());
		return	String.format("%dL", pitch);
	}

	/** An identifier for the specified pad shape. */
	public String getShapeName(){ return getShape().name(); }

	/** Chooses the specified pad shape. */
	public void setShapeName(String val){ mCboShape.setSelectedItem(val); }

	/** Rotation in degrees of the current pad shape (if applicable). */
	public double getRotation() {
		double rot = 0;
		try {
			// Invalid rotation text is logged and read as 0 degrees, not thrown.
			rot = AUtil.floatFromString(AFieldValidator.validateFloat(mTxtRotation));
		} catch( AFieldValidator.AFieldValidationException ve ) {
			ALog.logError(ve);
		}
		return rot;
	}

	/** Specification of the current pad shape (only matters when creating parametrically). */
	public PadTemplate.PadShapeStyle getShape(){ return (PadTemplate.PadShapeStyle)mCboShape.getSelectedItem(); }

	/** Second size string of the current pads. */
	public String getSize2Str(Unit unit){
		// Same literal form as getSizeStr, but for the height field.
		long w = unit.fromUserString(mTxtPadSize2.getText());
		return String.format("%dL", w);
	}

	/** How many items the combobox contains (to make sure there's still something to place with). */
	public int getTemplateCount(){
		switch(getPlaceableType()) {
			case Device :
				return mCboDeviceTemplate.getItemCount();

			case Pin :
				return mCboPadTemplate.getItemCount();
			default :
				assert(false);
				break;
		}
		return 0;
	}

	/** Substrate context that was declared at the start of this panel's use. */
	public Substrate getTempSubstrate() { return mTempSubstrate; }

	/** Identifies the current template that is to be used by the pin creation strategy. */
	public String getTemplateName() {
		switch(getPlaceableType()) {
			case Device :
				DeviceTemplate bumpTmplt = (DeviceTemplate)mCboDeviceTemplate.getSelectedItem();
				// A selected template must exist, or this dereferences null.
				return bumpTmplt.getName();

			case Pin :
				PadTemplate padTmplt = (PadTemplate)mCboPadTemplate.getSelectedItem();
				return padTmplt.getName();
			default :
				assert(false);
				break;
		}
		return null;
	}

	/** Selects the specified name in the template list of the current placeable type. */
	public void setTemplateName(String val) {
		switch(getPlaceableType()) {
			case Device :
				mCboDeviceTemplate.setSelectedItem(val);
				break;
			case Pin :
				mCboPadTemplate.setSelectedItem(val);
				break;
			default :
				break;
		}
	}

	/** Device template name used with the factory to create a placeable device. */
	public String getPinDeviceTemplateName() { return mTxtDevTName.getText(); }

	/** Pad template name used with the factory to create a placeable pin. */
	public String getPinPadTemplateName(){ return mTxtPadName.getText(); }

	/** Quoted name of the selected layer, or "null" if there is none. */
	public String getLayerName(){
		// An absent layer yields the bare word null, so the generated code passes Java null.
		// Otherwise the name is quoted as a string literal, such as "\"TOP\"".
		Layer layer = mAllowLayerSelect ? (Layer)mCboLayer.getSelectedItem() : null;
		return (layer==null)? "null" : String.format("\"%s\"", layer.getName());
	}

	/** Assigns layer setting according to user-selected parameter. */
	public void setLayer(Layer l){
		if( mAllowLayerSelect) mCboLayer.setSelectedItem(l);
	}

	/** How the pad is shaped when created according to parameters. */
	public PadTemplate.PadShapeStyle getPadShapeStyle()	{
		return (PadTemplate.PadShapeStyle)mCboShape.getSelectedItem();
	}

	/** Identifies the pad shape to be used when creating a pad template. */
	public void setShape(PadTemplate.PadShapeStyle val){ mCboShape.setSelectedItem(val); }

	/** Identifies whether or not pins are being created by template or by parameter specification. */
	public void setByParametric(boolean state) {
		// Setting Template here goes through setSelectedItem, so the no-template guard in
		// setSelectedIndex does not apply.
		mCboCreateFrom.setSelectedItem(state ? CreateFrom.Params : CreateFrom.Template);
	}

	/** Figures out geometry specifications consistent with the user-specified settings so far. */
	public String getGeomParam() {
		long size = mUnit.fromUserString(mTxtPadSize.getText());
		// Only the second size is halved. With width 200 and height 400 both converted to internal
		// units, the shape gets the full first size and half of the second.
		long size2 = mUnit.fromUserString(mTxtPadSize2.getText()) / 2;
		return PadTemplate.PadShapeStyle.createShape((PadTemplate.PadShapeStyle)mCboShape.getSelectedItem(), new Object[] { size, size2 }).getAsStringArg();
	}

	/**
	 * Generates factory creation code that is consistent with the user input so far.
	 * @return Set of command lines to add to a factory implementation, or null if the placeable type
	 * is unrecognized.
	 */
	public String[] getFactoryCreationCmds() {
		// get command for creating from a template
		switch(getPlaceableType()) {
			case Device :
				if (getCreateFrom() == CreateFrom.Template)
					return new String[]{
						String.format("\tDeviceTemplate devT = curDb().getByKeyStr(DeviceTemplate.class, \"%s\");\n",
								((DbObject)mCboDeviceTemplate.getSelectedItem()).getKeyStr() ),
						String.format("\tnew %s(devT);", PlaceableDevice.DeviceFromTemplateFactory.class.getName())
					};
				else
					// write command for creating from defined parameter list
					return new String[]{
						String.format("\tSubstrate subs = curDb().getByKeyStr(Substrate.class, \"%s\");\n",
																mPatternOwner.getSubstrate().getKeyStr() ),
						String.format("\t%s lsp = new %s(%s, %s);\n",
								LayerShapeParameters.class.getName(),
								LayerShapeParameters.class.getName(),
								getGeomParam(), getLayerName()  ),
						String.format("\tnew %s(subs, lsp, \"%s\", \"%s\");",
								PlaceableDevice.DeviceFromParametersFactory.class.getName(),
								mTxtPadName.getText(), mTxtDevTName.getText())
					};

			case Pin :
				if (getCreateFrom() == CreateFrom.Template)
					return new String[]{
						String.format("\tPadTemplate padT = curDb().getByKeyStr(PadTemplate.class, \"%s\");\n",
								((DbObject)mCboPadTemplate.getSelectedItem()).getKeyStr() ),
						String.format("\tnew %s(padT);", PlaceablePin.PinFromTemplateFactory.class.getName())
					};
				else
					// write command for creating from defined parameter list
					return new String[]{
						String.format("\tSubstrate subs = curDb().getByKeyStr(Substrate.class, \"%s\");\n",
																mPatternOwner.getSubstrate().getKeyStr() ),
						String.format("\t%s lsp = new %s(%s, %s);\n",
								LayerShapeParameters.class.getName(),
								LayerShapeParameters.class.getName(),
								getGeomParam(), getLayerName()  ),
						String.format("\tnew %s(subs, lsp, \"%s\");",
								PlaceablePin.PinFromParametersFactory.class.getName(),
								mTxtPadName.getText())
					};

			default :
				break;
		}
		// Reached only when the placeable type is neither Device nor Pin; the caller then gets
		// null.
		assert(false);
		return null;
	}

	// ------------------[ support routines ] ---------------------

	/**
	* Highlights the field if its text isn't a number greater than 0.
	* @return validity state (that there is valid pad size input).
	*/
	protected boolean validDoubleGreaterThan0(JTextField f) {
		String s = f.getText();
		try {
			NumberFormat nf = NumberFormat.getNumberInstance();
			Number n = nf.parse(s);
			// NumberFormat parses the locale's format and stops at the first character it cannot
			// read, so "12abc" counts as 12. Zero and negative values fail.
			if (n.doubleValue() <= 0)
			{
				// Enabled fields turn red and disabled ones pink, so a disabled invalid field is
				// shown less strongly.
				if (f.isEnabled()) f.setBackground(Color.RED);
				else f.setBackground(Color.pink);
				return false;
			}
			f.setBackground(Color.WHITE);
			return true;
		}
		catch (ParseException e) { }
		// Unparseable text gets the same marking as a value of zero or less.
		if (f.isEnabled()) f.setBackground(Color.RED);
		else f.setBackground(Color.pink);
		return false;
	}

	/** Repacks parent form in which this panel is used in, if applicable. */
	protected void ownerNeedsResize(){
		Window w = UIUtil.getParentWindow(this);
		// invalidate before pack makes the window resize to panels shown or hidden by the
		// create-from choice.
		if(w!=null) { w.invalidate(); w.pack(); }
	}

	/** Extends the shape selection info to identify a template name that is available in this context. */
	protected String getPadTemplateName() {
		// The base name is shape text, width, and for Rect only "x" plus height. Shape text "Rect"
		// with 200 and 400 gives "Rect200x400".
		String base = String.format("%s%s%s",
				mCboShape.getSelectedItem().toString(),
				mTxtPadSize.getText(),
				getPadShapeStyle() == PadTemplate.PadShapeStyle.Rect ? "x" + mTxtPadSize2.getText() : ""
		);

		// make sure we don't define a pad with a name that already exists
		String name = base;
		// If "Rect200x400" exists, "Rect200x400-1", then "-2" and so on are tried until one is
		// free. Without a pattern owner the base name is returned unchecked.
		for ( long suffix = 1; (mPatternOwner!=null)	// we only check if there's a context to check in
				&& PadTemplate.get(mPatternOwner.getDb(), mPatternOwner.getSubstrate(), name) != null;
		) name = String.format("%s-%d", base, suffix++);

		return name;
  }

	/** Name of the padtemplate will change if a specific pad size parameter has changed. */
	protected void updatePadTemplateName() {
		// validate pad geometry parameters, and only compute a pad template name when
		// it looks semi-plausible
		if (!AFieldValidator.isValidDouble(mTxtPadSize.getText()))	{ return; }
		// Only Rect includes the second size in the name, so an Oblong name changes only with the
		// first size.
		if (   getPadShapeStyle() == PadTemplate.PadShapeStyle.Rect
			 && !AFieldValidator.isValidDouble(mTxtPadSize2.getText())
		)	{ return; }

		// override any specified name if we no longer know what pad is being specified
		String name = getPadTemplateName();
		// Any name typed by the user is replaced whenever a size edit produces a different derived
		// name.
		if (!mTxtPadName.getText().equals(name)) { mTxtPadName.setText(name); }
	}

	/**	Validates the pad template name so that it is unique within the designated scope. */
	protected boolean validPadTemplateName() {
		Db db = (mPatternOwner!=null)? mPatternOwner.getDb() : OrbitIO.getCurDb();
		// Without a pattern owner the lookup runs with a null substrate.
		Substrate s = (mPatternOwner!=null)? mPatternOwner.getSubstrate() : null;
		PadTemplate padT = PadTemplate.get(db, s, mTxtPadName.getText());
		return (padT==null);
	}

	/**	Validates the device template name so that it is unique within the designated scope. */
	protected boolean validDeviceTemplateName() {
		Db db = (mPatternOwner!=null)? mPatternOwner.getDb() : OrbitIO.getCurDb();
		// Device templates are looked up by substrate name, unlike pad templates, which use the
		// substrate object.
		String s = (mSubstrate==null)? null : mSubstrate.getName();
		DeviceTemplate tmplt = DeviceTemplate.get(db, s, mTxtDevTName.getText());
		return (tmplt==null);
	}
}
