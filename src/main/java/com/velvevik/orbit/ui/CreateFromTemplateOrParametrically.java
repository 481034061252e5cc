package com.velvevik.orbit.ui;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.TemplateListRenderer;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.AComboBox;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A common dialog box element, which is useful anywhere that might want to
 * create a new geometry from a template in the design, and that also doesn't want to give the
 * option of changing the geometry type between polygon and circle.
 */
public class CreateFromTemplateOrParametrically
    extends JPanel {

  /**
   * Temporary substrate created when no substrate is given; deleted by {@link #close()}.
   */
  protected Substrate tempSubstrate = null;
  /**
   * If this is true, it will show the Layer ComboBox. If this is false, it will not show
   * the Layer ComboBox.
   */
  protected boolean mIncludeLayer;
  /**
   * The Device Template to create on.
   */
  protected DeviceTemplate mCreateOnDevT = null;
  /**
   * The substrate where you put your bump/pin.
   */
  protected Substrate mSubstrate = null;
  // Section for create choice.
  /**
   * The options of whether to instantiate as pins or as devices.
   */
  protected AComboBox<AComboBox.AComboBoxItem> mPinInstantationType = null;
  /**
   * The distance unit. If nothing is passed in, mUnit will use the default distance unit.
   */
  protected Unit mUnit;

  // Section to create from template.
  /**
   * Option of creating new device or pin from the specified template.
   */
  protected JRadioButton mRbTemplate = null;
  /**
   * Panel containing options of creating new device or pin from device or pad template.
   */
  protected JPanel mPnlFromTemplate;
  /**
   * Device template the user want to select for new device creation.
   * Visible when {@link #mRbTemplate} is <code>selected</code> and when
   * {@link #instantiateAsPins} is <code>false</code>.
   */
  protected JComboBox<DeviceTemplate> mCboBumpTemplate;//Doesn't include padtemplate
  protected JComboBox<PadTemplate> mCboPadTemplate;

  // Section for create parametrically
  /**
   * Option of creating new device or pin parametrically.
   */
  protected JRadioButton mRbParametric;
  /**
   * Panel containing options of creating new device or pin parametrically.
   */
  protected JPanel mPnlFromParameters;
  /**
   * Shape the user want to select.
   */
  protected JComboBox<PadTemplate.PadShapeStyle> mCboShape;
  /**
   * Layer the user want to select.
   * Created only if {@link #mIncludeLayer} is <code>true</code>.
   */
  protected JComboBox<Layer> mCboLayer;
  /**
   * Label of the size.
   */
  protected JLabel mLblPadSize;
  /**
   * The size. First size if shape is rectangle.
   */
  protected JTextField mTxtPadSize;
  /**
   * Label of x. Visible only if the shape is rectangle.
   */
  protected JLabel mTxtPadSize2Label;
  /**
   * Second size. Visible only if the shape is rectangle.
   */
  protected JTextField mTxtPadSize2;

  /**
   * Each item needed in the ComboBox to select creating devices or pins.
   */
  public enum PinInstantationType {
    /**
     * Create pins.
     */
    PINS,
    /**
     * Create devices.
     */
    DEVICES
    ;
  }

  /**
   * ListCellRenderer that shows the pad template name and, if any, its substrate.
   */
  protected static class PadTemplateListCellRenderer
      extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      // Passing null instead of value keeps the default renderer from using the template's own
      // string, so the text set below is the only text shown.
      super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
      if (value instanceof PadTemplate) {
        PadTemplate padTemplate = (PadTemplate) value;
        this.setText(padTemplate.getSubstrate() != null
            ? (padTemplate.getName() + " on " + padTemplate.getSubstrate().getName())
            : padTemplate.getName());
      }
      else {
        // Anything that is not a pad template, including the null value shown when the list is
        // empty, is displayed as "<INVALID>".
        this.setText("<INVALID>");
      }
      return this;
    }
  }

  /**
   * A null unit falls back to the design's default distance unit. When layers are included, devT
   * takes priority over subs for filling the layer list, and type is used only when devT is null.
   */
  public CreateFromTemplateOrParametrically(Substrate subs, DeviceTemplate devT, Unit unit,
                                            boolean includeLayer, DeviceTemplate.Type type) {
    mSubstrate = subs;
    GridBagManager gbm = GridBagManager.layout(this);
    mUnit = unit;
    if (mUnit == null) {
      mUnit = Design.getDefaultUnitDist();
    }
    mIncludeLayer = includeLayer;
    mCreateOnDevT = devT;

    JLabel createLabel = new JLabel("Create:");
    gbm.add(createLabel, GridBagManager.LEFT);
    AComboBox.AComboBoxItem[] pinInstantationTypes = new AComboBox.AComboBoxItem[]{
        new AComboBox.AComboBoxItem("pins", null, PinInstantationType.PINS),
        new AComboBox.AComboBoxItem("devices", null, PinInstantationType.DEVICES)
    };
    mPinInstantationType = new AComboBox<>(pinInstantationTypes);
    createLabel.setLabelFor(mPinInstantationType);
    gbm.add(mPinInstantationType, GridBagManager.LEFT);
    gbm.newline();
    // Switching between pins and devices changes which template combo box is shown and how many
    // templates count.
    mPinInstantationType.addActionListener(e -> enableControls());
    mRbTemplate = gbm.add(new JRadioButton("Create from template"), GridBagManager.LEFT_REMAINX.insetBottom(0));
    gbm.newline();
    mPnlFromTemplate = gbm.push(GridBagManager.LEFT_REMAINX.noInsets().indent().indent());
    mCboBumpTemplate = gbm.add(new JComboBox<>(), GridBagManager.LEFT_REMAINX);
    mCboBumpTemplate.setMinimumSize(new Dimension(200, 24));
    mCboBumpTemplate.setPreferredSize(new Dimension(200, 24));
    mCboBumpTemplate.setRenderer(new TemplateListRenderer());
    mCboPadTemplate = gbm.add(new JComboBox<>(), GridBagManager.LEFT_REMAINX);
    mCboPadTemplate.setMinimumSize(new Dimension(200, 24));
    mCboPadTemplate.setPreferredSize(new Dimension(200, 24));
    mCboPadTemplate.setRenderer(new PadTemplateListCellRenderer());
    gbm.popNl();
    mRbParametric = gbm.addNl(new JRadioButton("Create parametrically"), GridBagManager.LEFT_REMAINX.insetBottom(0));
    mPnlFromParameters = gbm.push(GridBagManager.LEFT_REMAINX.noInsets().indent().indent());
    gbm.add("Shape:", GridBagManager.LEFT);
    // The shape listener is attached only after the items are added, so filling the list does not
    // call enableControls before the size controls below exist.
    mCboShape = gbm.add(new JComboBox<>());
    mCboShape.removeAllItems();
    for (PadTemplate.PadShapeStyle shape : PadTemplate.PadShapeStyle.values()) {
      mCboShape.addItem(shape);
    }
    // At this point neither radio button is selected, so updateTemplates does not reach its
    // enableControls call, which needs the size label created below.
    int numBumpTemps = updateTemplates(mSubstrate);
    mCboShape.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        enableControls();
      }
    });
    mLblPadSize = gbm.add("Size:");
    mTxtPadSize = gbm.add(new JTextField(5));
    // Defaults are 200 for the first size and 400 for the second, which is used only for Rect.
    mTxtPadSize.setText("200");
    mTxtPadSize2Label = gbm.add("x");
    mTxtPadSize2 = gbm.add(new JTextField(5), GridBagManager.FILLX_REMAINX);
    mTxtPadSize2.setText("400");
    gbm.newline();
    // mCboLayer stays null when layers are excluded, so every later use checks mIncludeLayer or
    // null first.
    if (mIncludeLayer) {
      gbm.add("Layer:");
      mCboLayer = gbm.add(new JComboBox<>(), GridBagManager.LEFT_REMAINX);
      mCboLayer.setRenderer(new LayerUI.LayerListCellRenderer());
      if (devT != null) {
        updateLayerList(devT);
      }
      else {
        updateLayerList(subs, type);
      }
    }
    gbm.popNl();
    new AButtonGroup(mRbParametric, mRbTemplate);
    mRbTemplate.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        enableControls();
        // The visible panel has changed, so the window is repacked to fit it.
        ownerNeedsResize();
      }
    });
    mRbParametric.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        enableControls();
        ownerNeedsResize();
      }
    });

    // The count depends on the instantiation type selected at this point, so it is the pad
    // template count when "pins" is selected. Template mode is preselected only when that count is
    // above zero.
    mRbTemplate.setSelected(numBumpTemps > 0);
    mRbParametric.setSelected(numBumpTemps == 0);
    mRbTemplate.setEnabled(numBumpTemps > 0);

    // Sets the initial visibility of the panels and the size and shape labels.
    enableControls();
  }

  /**
   * Update the information in the layer combo boxes.
   *
   * @param devT The device information for the layer.
   */
  public void updateLayerList(DeviceTemplate devT) {
    if (mIncludeLayer) {
      mCboLayer.removeAllItems();
      // The device template is stored even when it is null, so a later call with null leaves the
      // layer list empty.
      mCreateOnDevT = devT;
      if (mCreateOnDevT == null) {
        return;
      }
      Substrate substrate = mCreateOnDevT.getSubstrate();
      if (substrate == null) {
        return;
      }
      LinkedList<Layer> layers = AUtil.linkedList(substrate.getLayers());
      Collections.sort(layers);
      for (Layer layer : layers) {
        mCboLayer.addItem(layer);
      }
      // Interposers default to the first sorted layer and everything else to the last one. With no
      // layers, the else branch selects index -1, which means no selection.
      if (mCreateOnDevT.getType() == DeviceTemplate.Type.INTERPOSER) {
        mCboLayer.setSelectedIndex(0);
      }
      else {
        mCboLayer.setSelectedIndex(mCboLayer.getItemCount() - 1);
      }
      UIUtil.setComponentEnabled(mCboLayer, mCboLayer.getItemCount() > 0);
    }
  }

  /**
   * Updates the information in the layer combo boxes.
   *
   * @param subs The substrate information for the layer.
   * @param type The type of DeviceTemplate used for the type of layer.
   */
  public void updateLayerList(Substrate subs, DeviceTemplate.Type type) {
    if (mCboLayer != null) {
      // The previous selection is kept by name, because the rebuilt list may hold different Layer
      // objects. It is restored only if a layer with the same name exists.
      Layer prevLayer = (Layer) mCboLayer.getSelectedItem();
      String layerName = null;
      if (prevLayer != null) {
        layerName = prevLayer.getName();
      }
      mCboLayer.removeAllItems();
      if (mIncludeLayer) {
        // With no substrate, a temporary one is created once and reused. Its layers are rebuilt on
        // every call from the given type, and close() deletes it.
        if (subs == null) {
          if (tempSubstrate == null) {
            // A unique name keeps the temporary substrate from clashing with an existing one.
            String substrateName = Substrate.getUniqueName(OrbitIO.getOrbitIO().getCurrentView().getDb(), "Temp_Substrate");
            Cp.exec("com.velvevik.acl.db.std.Substrate.create(curDb(), \"%s\")", substrateName);
            tempSubstrate = Substrate.getSubstrate(OrbitIO.getOrbitIO().getCurrentView().getDb(), substrateName);
            subs = tempSubstrate;
          }
          else {
            subs = tempSubstrate;
          }
          // Old layers are removed first, so layers from a previously chosen type do not remain
          // beside the new defaults.
          Cp.exec("com.velvevik.acl.db.std.Substrate.getSubstrate(curDb(), \"%s\").removeAllLayers()",
              tempSubstrate.getName());
          Cp.exec("com.velvevik.orbit.factory.DeviceFactory.createDefaultLayers(\"%s\", \"%s\", curDb())",
              type.toString(), tempSubstrate.getName());
        }
        prevLayer = null;
        for (Layer layer : subs.getLayers(Layer.TopFirstSort)) {
          mCboLayer.addItem(layer);
          if (layerName != null) {
            if (layerName.compareTo(layer.getName()) == 0) {
              prevLayer = layer;
            }
          }
        }
        UIUtil.setComponentEnabled(mCboLayer, mCboLayer.getItemCount() > 0);
        if (prevLayer != null) {
          mCboLayer.setSelectedItem(prevLayer);
        }
      }
    }
  }

  /**
   * Updates what is shown in the template combo boxes in this panel to the given {@code subs}.
   *
   * @param subs The substrate information used for the combo boxes.
   * @return The number of templates available for the current instantiation type.
   */
  public int updateTemplates(Substrate subs) {
    mSubstrate = subs;
    int numBumpTemps = 0;
    int numPadTemps = 0;
    LinkedList<PadTemplate> padTemplates = new LinkedList<>();
    for (PadTemplate padTemplate : OrbitIO.getOrbitIO().getCurrentView().getDb().getObjects(PadTemplate.class)) {
      // A null substrate lists pad templates from the whole database. Otherwise only templates of
      // that substrate are listed.
      if (subs == null || padTemplate.getSubstrate() == mSubstrate) {
        // Templates without a bounding box are left out of the list.
        if (padTemplate.getBB(null) == null) {
          continue;
        }
        padTemplates.add(padTemplate);
      }
    }
    Collections.sort(padTemplates);
    mCboPadTemplate.setModel(new DefaultComboBoxModel<>(padTemplates.toArray(new PadTemplate[padTemplates.size()])));
    numPadTemps = padTemplates.size();

    if (subs == null) {
      mRbTemplate.setText("Copy largest geometry of template");
    }
    else {
      mRbTemplate.setText("Create from template");
    }

    // Bump templates are only listed for a given substrate.
    LinkedList<DeviceTemplate> bumpTemplates = new LinkedList<>();
    if (mSubstrate != null) {
      for (DeviceTemplate bumpTemplate : OrbitIO.getOrbitIO().getCurrentView().getDb().getObjects(DeviceTemplate.class)) {
        if (bumpTemplate.getType() == DeviceTemplate.Type.BUMP && bumpTemplate.getSubstrate() == mSubstrate) {
          bumpTemplates.add(bumpTemplate);
        }
      }
    }
    Collections.sort(bumpTemplates);
    mCboBumpTemplate.setModel(new DefaultComboBoxModel<>(bumpTemplates.toArray(new DeviceTemplate[bumpTemplates.size()])));
    numBumpTemps = bumpTemplates.size();
    // Only the template list for the current instantiation type decides whether the template
    // option can be used.
    int numTemps = instantiateAsPins() ? numPadTemps : numBumpTemps;
    mRbTemplate.setEnabled(numTemps > 0);
    // If the template option has nothing to offer, selection falls back to parametric. The nested
    // enableControls call runs updateTemplates again, and the recursion stops because the template
    // button is no longer selected.
    if (numTemps == 0 && mRbTemplate.isSelected()) {
      mRbTemplate.setSelected(false);
      mRbParametric.setSelected(true);
      enableControls();
    }
    return numTemps;
  }

  /**
   * Updates the visibility of the controls inside the panel and refreshes the template lists.
   */
  protected void enableControls() {
    mCboBumpTemplate.setVisible(!instantiateAsPins());
    mCboPadTemplate.setVisible(instantiateAsPins());
    mPnlFromTemplate.setVisible(mRbTemplate.isSelected());
    mPnlFromParameters.setVisible(mRbParametric.isSelected());
    mTxtPadSize2Label.setVisible(getShape() == PadTemplate.PadShapeStyle.Rect);
    mTxtPadSize2.setVisible(getShape() == PadTemplate.PadShapeStyle.Rect);
    PadTemplate.PadShapeStyle padShape = getShape();
    if (padShape == PadTemplate.PadShapeStyle.Circle || padShape == PadTemplate.PadShapeStyle.Octagon) {
      mLblPadSize.setText("Diameter:");
    }
    else {
      mLblPadSize.setText("Size:");
    }
    // The template lists are refreshed here because changing the instantiation type changes which
    // count applies.
    updateTemplates(mSubstrate);
  }

  /**
   * Repacks the parent window of the dialog box to fit the currently visible controls.
   */
  protected void ownerNeedsResize() {
    // Expects the panel to sit inside a window. pack() then resizes that window to the preferred
    // size of the visible controls.
    Window window = UIUtil.getParentWindow(this);
    window.invalidate();
    window.pack();
  }

  /**
   * Checks whether the current settings in the dialog box are valid.
   *
   * @return <code>true</code> if there is a valid bump setting, returns
   * <code>false</code> if there is not a valid bump settings found.
   */
  protected boolean hasValidBumpSetting() {
    // Only the size fields get colored, as a side effect of validDoubleGreaterThan0. The template
    // combo boxes are checked but not colored.
    boolean validBumpSetting = true;
    // Short of throwing exceptions, need some feedback.
    // Valid controls are painted white, invalid ones red and disabled invalid controls
    // pink.
    if (mRbTemplate.isSelected()) {
      if (instantiateAsPins()) {
        if (!(mCboPadTemplate.getSelectedItem() instanceof PadTemplate)) {
          validBumpSetting = false;
        }
      }
      else {
        if (!(mCboBumpTemplate.getSelectedItem() instanceof DeviceTemplate)) {
          validBumpSetting = false;
        }
      }
    }
    else {
      if (!validDoubleGreaterThan0(mTxtPadSize)) {
        validBumpSetting = false;
      }
      if (getShape() == PadTemplate.PadShapeStyle.Rect) {
        if (!validDoubleGreaterThan0(mTxtPadSize2)) {
          validBumpSetting = false;
        }
      }
    }

    return validBumpSetting;
  }

  /**
   * Checks the value of field, if it is greater than 0,
   * shows the field to be good by making it be white; otherwise, or if it is not
   * parsable, turns it red if the field is enabled and pink if it is disabled.
   *
   * @param field The field text to check.
   * @return <code>true</code> if the field is greater than 0,
   * <code>false</code> if it is not.
   */
  protected boolean validDoubleGreaterThan0(JTextField field) {
    String text = field.getText();
    try {
      // Parsing follows the default locale and reads only a leading number. For example, "12abc"
      // parses as 12 and is accepted, while "" or "abc" gives a ParseException.
      NumberFormat numberFormat = NumberFormat.getNumberInstance();
      Number number = numberFormat.parse(text);
      // Zero and negative values are rejected in the same way as unparsable text.
      if (number.doubleValue() <= 0) {
        if (field.isEnabled()) {
          field.setBackground(Color.RED);
        }
        else {
          field.setBackground(Color.pink);
        }
        return false;
      }
    }
    catch (ParseException e) {
      if (field.isEnabled()) {
        field.setBackground(Color.RED);
      }
      else {
        field.setBackground(Color.pink);
      }
      return false;
    }

    field.setBackground(Color.WHITE);
    return true;
  }

  /**
   * Validates the current setting.
   *
   * @throws AFieldValidator.AFieldValidationException Error message when the validation fails.
   */
  protected void validateSettings()
      throws AFieldValidator.AFieldValidationException {
    // This is kind of sneaky, but we reuse the logic for selecting the control to
    // the logic for coloring the control and rejecting the validation.
    if (mRbTemplate.isSelected()) {
      if (instantiateAsPins()) {
        if (!(mCboPadTemplate.getSelectedItem() instanceof PadTemplate)) {
          throw AFieldValidator.createException(null, "Pad Template", null, mCboPadTemplate);
        }
      }
      else {
        if (!(mCboBumpTemplate.getSelectedItem() instanceof DeviceTemplate)) {
          throw AFieldValidator.createException(null, "Bump Template", null, mCboBumpTemplate);
        }
      }
    }
    else {
      // The first size goes only through validateDouble, which does not color it here.
      AFieldValidator.validateDouble(mTxtPadSize);
      if (getShape() == PadTemplate.PadShapeStyle.Rect) {
        // The second size is colored first, and validateDouble is reached only when the value is
        // unparsable or not above zero.
        if (!validDoubleGreaterThan0(mTxtPadSize2)) {
          AFieldValidator.validateDouble(mTxtPadSize2);
        }
      }
      if (mIncludeLayer) {
        // A disabled layer combo box, which has no layers, does not need a selection.
        if (mCboLayer.isEnabled()) {
          if (!(mCboLayer.getSelectedItem() instanceof Layer)) {
            throw AFieldValidator.createException(null, "Layer", null, mCboLayer);
          }
        }
      }
    }
  }

  /**
   * Returns whether the new instances will be created from a template.
   *
   * @return <code>true</code> if created from a template,
   * <code>false</code> if created parametrically.
   */
  protected boolean fromTemplate() {
    return mRbTemplate.isSelected();
  }

  /**
   * Checks to see if the given {@code mPinInstantationType} is instantiated as pins or not.
   *
   * @return <code>true</code> if instantiated as pins, <code>false</code> if as devices.
   */
  protected boolean instantiateAsPins() {
    AComboBox.AComboBoxItem item = (AComboBox.AComboBoxItem) mPinInstantationType.getSelectedItem();
    // The choice is identified by its display text, so the "pins" label used in the constructor
    // must match this string.
    return item.getText().equals("pins");
  }

  /**
   * Gets the name of the template from the currently selection bump or pad template based on
   * whether the pins are being instantiated or not.
   *
   * @return The currently selected pad template key if pins are instantiated, else the bump template key.
   */
  protected String getTemplateName() {
    if (instantiateAsPins()) {
      // Expects a selected template. With an empty list, getSelectedItem returns null and the next
      // call fails.
      PadTemplate padTmplt = (PadTemplate) mCboPadTemplate.getSelectedItem();
      return padTmplt.getKeyStr();
    }
    else {
      DeviceTemplate bumpTmplt = (DeviceTemplate) mCboBumpTemplate.getSelectedItem();
      return bumpTmplt.getKeyStr();
    }
  }

  /**
   * Sets the selection of the bump or pad template combo box based on
   * whether the pins are being instantiated or not.
   *
   * @param val Selected in {@code mCboPadTemplate} if the pins are instantiated,
   * in {@code mCboBumpTemplate} otherwise.
   */
  protected void setTemplateName(String val) {
    if (instantiateAsPins()) {
      mCboPadTemplate.setSelectedItem(val);
    }
    else {
      mCboBumpTemplate.setSelectedItem(val);
    }
  }

  /**
   * gets the name of the {@code mCboLayer} for the currently selected device/pin.
   *
   * @return The quoted Layer name for the currently selected Pin/device, if there is no layer selected
   * the method will return a null value.
   */
  protected String getLayerName() {
    Layer layer = null;
    if (mIncludeLayer) {
      layer = (Layer) mCboLayer.getSelectedItem();
    }
    // The name is returned wrapped in double quotes. For example, a layer named TOP gives "TOP"
    // including the quote characters.
    return layer == null ? null : String.format("\"%s\"", layer.getName());
  }

  /**
   * Sets the {@code mCboLayer} for the currently selected device/pin.
   *
   * @param val The new value of the layer selected.
   */
  protected void setLayerName(String val) {
    if (mIncludeLayer) {
      mCboLayer.setSelectedItem(val);
    }
  }

  /**
   * Gets the name for the currently selected device/pin shape.
   *
   * @return The name of the shape gotten from {@link #getShape()}
   */
  protected String getShapeName() {
    return getShape().name();
  }

  /**
   * Sets the {@code mCboShape} for the currently selected items shape.
   *
   * @param val The shape to be selected.
   */
  protected void setShapeName(String val) {
    mCboShape.setSelectedItem(val);
  }

  /**
   * Gets the currently selected pad shape style.
   *
   * @return The currently selected shape inside {@code mCboShape},
   * the shape will be referenced to one of the options inside of {@link PadTemplate.PadShapeStyle}.
   */
  public PadTemplate.PadShapeStyle getShape() {
    return (PadTemplate.PadShapeStyle) mCboShape.getSelectedItem();
  }

  /**
   * Gets the pad size converted with the given unit.
   *
   * @param unit The unit for the size to be converted with.
   * @return The converted size followed by "L".
   */
  protected String getSizeStr(Unit unit) {
    // "%d" requires fromUserString to return an integral value. A converted value of 5000 gives
    // "5000L".
    return String.format("%dL", unit.fromUserString(mTxtPadSize.getText()));
  }

  /**
   * Gets the pad size as entered.
   *
   * @return The text of {@code mTxtPadSize} as using {@link JTextField#getText()}
   */
  protected String getSizeStr() {
    return mTxtPadSize.getText();
  }

  /**
   * Sets the size of the {@code mTxtPadSize} for the currently selected item.
   *
   * @param val The value of the size to be set to the {@code mTxtPadSize}.
   */
  protected void setSizeStr(String val) {
    mTxtPadSize.setText(val);
  }

  /**
   * Gets the second pad size converted with the given unit.
   *
   * @param unit The unit for the size to be converted with.
   * @return The converted second size followed by "L".
   */
  protected String getSize2Str(Unit unit) {
    return String.format("%dL", unit.fromUserString(mTxtPadSize2.getText()));
  }

  /**
   * Gets the text of {@code mTxtPadSize2}.
   *
   * @return The size of the {@code mTxtPadSize2} to be gotten.
   */
  protected String getSize2Str() {
    return mTxtPadSize2.getText();
  }

  /**
   * Sets the text of {@code mTxtPadSize2}.
   *
   * @param val The new value for {@code mTxtPadSize2}.
   */
  protected void setSize2Str(String val) {
    mTxtPadSize2.setText(val);
  }

  /**
   * Deletes the temporary substrate, if any, from the database and sets
   * {@code tempSubstrate} to null.
   */
  public void close() {
    // The substrate is deleted only while a database is open, but the reference is cleared in
    // either case, so a later updateLayerList creates a new temporary substrate.
    if (tempSubstrate != null && OrbitIO.getCurDb() != null) {
      Cp.exec("com.velvevik.acl.db.std.Substrate.getSubstrate(curDb(), \"%s\").deleteFromDb()", tempSubstrate.getName());
    }
    tempSubstrate = null;
  }
}
