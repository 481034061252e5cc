/*
 * Modal dialog for choosing a device to replace a given device, along with options for
 * reconnecting nets, mapping layers, relocating the new device, deleting the old one and
 * inheriting its children. The candidate list is built level by level from the design, or from a
 * root device's template. It leaves out the device itself, its descendants and its ancestors.
 * Listeners keep the controls consistent with each other. Pressing Replace turns the chosen
 * options into a series of Cp.exec script commands that configure and run a DeviceReplace object
 * held in the script variable $dr. It then refreshes the views and closes the dialog.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AReflection;
import com.velvevik.acl.AStream;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AButtonGroup;
import com.velvevik.acl.ui.AComponentTitledBorder;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.placement.DeviceReplace;
import com.velvevik.orbit.diff_merge.CompareSubstrate;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The UI to replace a device with another.
 *
 */
public class ReplaceDeviceUI extends ADialog
{
  /**
   * The dialog is made modal in its constructor, so setVisible blocks here until the dialog is
   * closed.
   */
  public static void showMe(Window    owner,
                            Device d,
                            Device root)
  {
    ReplaceDeviceUI ui = new ReplaceDeviceUI(owner, d, root);
    ui.setVisible(true);
  }

  /**
   * d is the device to be replaced; apart from the title, its Db, substrate and descendant checks
   * are used without a null test, so d must be non-null; root, when non-null, limits the
   * candidates to root and devices below its template.
   */
  protected ReplaceDeviceUI(Window owner, Device d, Device root)
  {
    super(owner);
    mDevice = d;
    String title = "Replace Device";
    if(mDevice != null) title = String.format("%s '%s'", title, mDevice.getName());
    setTitle(title);
    GridBagManager gbm = new GridBagManager(this);
    gbm.pushFillAllRemainX("Replace with");
      mReplacementDeviceChooser = new DeviceChooser.DCPanel();
      // The supplier returns null when the db has no Design; otherwise it walks the template
      // hierarchy one level at a time, collecting candidates.
      mReplacementDeviceChooser.setDeviceListSupplier(db ->
      {
        Design dsn = Design.getDesign(db);
        if(dsn == null) return null;
        // compute the list of potential replacement devices
        ArrayList<Device> list = new ArrayList<>();
        List<DeviceTemplate> nextLevelChildrenTemplates = new LinkedList<>();
        // With no root the walk starts from the design's own children; with a root, root itself is
        // a candidate and the walk starts from its template.
        if(root == null)
          nextLevelChildrenTemplates.add(dsn);
        else
        {
          nextLevelChildrenTemplates.add(root.getTemplate());
          list.add(root);
        }
        while(true)
        {
          // One level: the children of every template reached so far.
          List<Device> nextLevelChildren =
            nextLevelChildrenTemplates.stream()
                                      .flatMap(t -> t.getChildren().stream())
                                      .collect(Collectors.toList());
          // The device and its descendants are dropped, both as candidates and as paths to walk
          // further, since they sit inside the device being replaced.
          List<Device> nonDescendants =
            nextLevelChildren.stream()
                             .filter(c -> c != mDevice && !mDevice.isMyDescendant(c))
                             .collect(Collectors.toList());
          // Ancestors of the device are not offered, but they stay in nonDescendants, so their
          // templates are still walked. Example: design holds A (containing the device and C) and
          // B. Level one gives {A, B}; valids is {B}. Level two walks A's and B's templates and
          // adds C.
          List<Device> valids =
            nonDescendants.stream()
                          .filter(c -> !c.isMyDescendant(mDevice))
                          .collect(Collectors.toList());
          // valids is a subset of nonDescendants, so the walk ends once a level yields no
          // non-descendant children; sorted() uses Device's natural ordering.
          if(valids.isEmpty() && nonDescendants.isEmpty())
            return
              list.parallelStream()
                  .sorted()
                  .collect(Collectors.toCollection(ArrayList::new));
          list.addAll(valids);
          // distinct() expands a template instanced several times on a level only once in the next
          // level.
          nextLevelChildrenTemplates =
            nonDescendants.stream()
                          .map(Device::getTemplate)
                          .distinct()
                          .collect(Collectors.toList());
        }
      });
      // The db comes from the device being replaced, so candidates are drawn from its own
      // database.
      mReplacementDeviceChooser.setDb(mDevice.getDb());
      gbm.add(mReplacementDeviceChooser, GridBagManager.FILLALL_REMAINX);
      mReplacementDeviceChooser.addDeviceListener(mSelectedReplacementDeviceListener);
    gbm.popNl();

    // The net-mapping panel is kept so updateLayerMappingControls can change its grid constraints
    // later.
    mPnlNetMapping = gbm.pushFillXRemainX("Net Map Updating");
      mRbByNetName .setToolTipText("For all nets on the new device, find the net (by name) on the old device and connect to the old parent net.");
      gbm.addNl(mRbByNetName, GridBagManager.FILLX_REMAINX.noInsets());
      mRbByPinConnection.setToolTipText("For all pins on the new device, find that pin (by name) on the old device and connect to the parent net that was connected to the old pin.");
      gbm.addNl(mRbByPinConnection, GridBagManager.FILLX_REMAINX.noInsets());
      mRbByPinLocation.setToolTipText("For all pins on the new device, find that pin (by location) on the old device and connect to the parent net that was connected to the old pin.");
      gbm.addNl(mRbByPinLocation, GridBagManager.FILLX_REMAINX.noInsets());
      // The layer-mapping table sits indented under the pin-location option and starts hidden or
      // shown by updateLayerMappingControls.
      mPnlLayerMapping =
        gbm.addNl(new LayerMappingPanel(d.getDb()), GridBagManager.FILLALL_REMAINX.indent());
      // Every change to the mappings re-enters the refresh; the mRefreshingLayerMappingControls
      // guard stops the loop caused by the refresh's own clearMappings and addMapping calls.
      mPnlLayerMapping.observeMappings().subscribe(v -> refreshLayerMappingControls());
      mRbNoMapping .setToolTipText("Do not reconnect nets between the new device and its parent.");
      gbm.addNl(mRbNoMapping, GridBagManager.FILLX_REMAINX.noInsets());
    gbm.popNl();
    // The group makes the four reconnect options mutually exclusive; reconnecting by net name is
    // the default.
    AButtonGroup bgNetMapping = new AButtonGroup(mRbByNetName,
                                                 mRbByPinConnection,
                                                 mRbByPinLocation,
                                                 mRbNoMapping);
    mRbByNetName.setSelected(true);

    gbm.pushFillXRemainX();
      // Zero vertical insets keep the option rows tight inside the bordered panels.
      GridBagManager.GridBagConstraintsEx csRb = GridBagManager.LEFT.insetVert(0);
      JPanel pnlRelocate = gbm.push(GridBagManager.TOPLEFT);
        // The checkbox is drawn as the panel's titled border; updateRelocOpts enables or disables
        // the panel contents from its state.
        pnlRelocate.setBorder(new AComponentTitledBorder(mCbRelocReplacement, pnlRelocate));
        mCbRelocReplacement.setToolTipText("Relocate the replacement device");
        ((JRadioButton)gbm.addNl(mRbRelocSimilar, csRb))
          .setToolTipText("Locate similar to the original device considering differences in the device templates");
        ((JRadioButton)gbm.add(mRbRelocOrig, csRb))
          .setToolTipText("Use the location, rotation, mirror and flip of the original device (does not consider changes to the template)");
        AButtonGroup bgReloc = new AButtonGroup(mRbRelocSimilar, mRbRelocOrig);
        // Defaults: relocation on, placed similar to the original.
        bgReloc.setSelected(mRbRelocSimilar.getModel(), true);
        mCbRelocReplacement.setSelected(true);
      gbm.pop();
      JPanel pnlDelete = gbm.push(GridBagManager.TOPLEFT);
        // The delete-device checkbox titles the panel holding the dependent template and substrate
        // checkboxes.
        pnlDelete.setBorder(new AComponentTitledBorder(mCbRmOldDevice, pnlDelete));
        gbm.addNl(mCbRmOldDevTemplate, csRb);
        gbm.add(mCbRmOldSubstrate, csRb);
      gbm.popNl();
      ((JCheckBox)gbm.add(mCbInheritChildren, GridBagManager.LEFT.insetBottom(0)))
        .setToolTipText("If selected, the replacement device will inherit all children of the device being replaced.");
    gbm.newline();

    gbm.pushFillXRemainX();
      gbm.addFillX();
      gbm.add(mBtnReplace, GridBagManager.RIGHT);
      gbm.add(mBtnCancel,  GridBagManager.RIGHT_REMAINX);
    gbm.pop();

    setPreferredSize(new Dimension(500, 650));
    setModal(true);
    UIUtil.enableEscCloseDefaultMinSize(this, mBtnCancel, mBtnReplace);
    pack();
    // fix the minimum size at the packed layout
    setMinimumSize(getMinimumSize());
    UIUtil.verifyWindowOnScreen(this);
    UIUtil.center(this);
    // Listeners are attached only after layout, and then each handler is run once so the initial
    // enable and visibility states match the defaults.
    mCbRmOldDevice       .addActionListener(mDeleteUpdateListener);
    mCbRmOldDevTemplate  .addActionListener(mDeleteUpdateListener);
    mCbRmOldSubstrate    .addActionListener(mDeleteUpdateListener);
    bgNetMapping.getButtons().forEach(b -> b.addActionListener(e -> updateLayerMappingControls()));
    mCbRelocReplacement.addActionListener(e -> updateRelocOpts(pnlRelocate));
    mBtnReplace          .addActionListener(mReplaceListener);
    // The delete handler ignores its event, so passing null is enough to apply the cascade once.
    mDeleteUpdateListener.actionPerformed(null);
    enableReplace();
    updateLayerMappingControls();
    updateRelocOpts(pnlRelocate);
    // The left side of the mapping table always shows the original device's substrate layers; the
    // right side follows the replacement.
    mPnlLayerMapping.setLeftLayers(mDevice.getSubstrate());
  }

  /**
   * Shows the layer-mapping table only when pin-location mapping is chosen, a replacement is
   * selected and its substrate is a different object from the original's.
   */
  protected void updateLayerMappingControls()
  {
    boolean showLayerMapping =
      mRbByPinLocation.isSelected() &&
      getReplacementDevice() != null &&
      getReplacementDevice().getSubstrate() != mDevice.getSubstrate();
    // The layout is only touched when visibility actually flips, which avoids needless relayouts
    // on each selection.
    if(showLayerMapping != mPnlLayerMapping.isVisible())
    {
      mPnlLayerMapping.setVisible(showLayerMapping);
      getGlassPane().setVisible  (showLayerMapping);
      GridBagLayout layout = (GridBagLayout)getContentPane().getLayout();
      GridBagConstraints constraints = layout.getConstraints(mPnlNetMapping);
      // While the table is shown, the net-mapping panel takes all vertical slack so the table can
      // grow; otherwise it only fills horizontally.
      if(showLayerMapping)
      {
        constraints.fill    = GridBagConstraints.BOTH;
        constraints.weighty = 1.0;
      }
      else
      {
        constraints.fill    = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 0.0;
      }
      layout.setConstraints(mPnlNetMapping, constraints);
      invalidate();
    }
    // Runs even when visibility did not change, so picking a device on another substrate
    // repopulates the table.
    if(showLayerMapping) refreshLayerMappingControls();
  }

  /**
   * Enables or disables every component in the relocation panel except the titling checkbox,
   * following that checkbox.
   */
  protected void updateRelocOpts(JPanel pnlOpts)
  {
    AStream.of(pnlOpts.getComponents())
           .filter(comp -> comp != mCbRelocReplacement)
           .forEach(comp -> comp.setEnabled(mCbRelocReplacement.isSelected()));
  }

  protected Device getReplacementDevice()
  {
    return mReplacementDeviceChooser.getSelectedDevice();
  }
  /**
   * Returns null when nothing is selected.
   */
  protected Substrate getReplacementSubstrate()
  {
    Device d = getReplacementDevice();
    return d == null ? null : d.getSubstrate();
  }

  /**
   * Re-entrancy flag for refreshLayerMappingControls; the finally block resets it even if the
   * refresh throws.
   */
  protected boolean mRefreshingLayerMappingControls = false;
  protected void refreshLayerMappingControls()
  {
    if(mRefreshingLayerMappingControls) return;
    mRefreshingLayerMappingControls = true;
    try
    {
      _refreshLayerMappingControls();
    }
    finally
    {
      mRefreshingLayerMappingControls = false;
    }
  }
  /**
   * Rebuilds the mappings only when the replacement substrate differs from the one already on the
   * right side, so user edits survive reselecting devices on the same substrate.
   */
  protected void _refreshLayerMappingControls()
  {
    // if the replacement substrate changes, repopulate the mappings
    Substrate replaceSubst = getReplacementSubstrate();
    boolean noReplaceLayers = replaceSubst == null || !replaceSubst.hasAtLeastOneLayer();
    // The current right-side substrate comes from its first layer; it is null when the right side
    // is empty, as on the first refresh.
    Substrate curSubst =
      !mPnlLayerMapping.getRightLayers().findAny().isPresent() ? null :
      mPnlLayerMapping.getRightLayers().iterator().next().getSubstrate();
    boolean noCurLayers = curSubst == null || !curSubst.hasAtLeastOneLayer();
    // Compared by identity. Example: picking a device on S2 when the right side is empty fills it
    // from S2; then picking another device on S2 returns here and keeps the user's edits.
    if(replaceSubst == curSubst) return; // if the replacement substrate hasn't changed, we are done
    if(noReplaceLayers && noCurLayers) return; // no layers to map
    // Old mappings are cleared before the right side is replaced, then seeded with the automatic
    // matches between the original and replacement substrates.
    mPnlLayerMapping.clearMappings();
    mPnlLayerMapping.setRightLayers(replaceSubst);
    CompareSubstrate.LayerMatcher matcher =
      new CompareSubstrate.LayerMatcher(mDevice.getSubstrate(), getReplacementSubstrate());
    for(Layer layer : matcher.getMatched().keySet())
      mPnlLayerMapping.addMapping(layer, matcher.getMatched().get(layer));
  }

  /**
   * Replace is only possible once a replacement device is selected.
   */
  protected void enableReplace()
  {
    Device d = getReplacementDevice();
    mBtnReplace.setEnabled(d != null);
  }

  /**
   * Device being replaced; set once in the constructor.
   */
  protected Device mDevice;

  protected JButton mBtnReplace = new JButton("Replace");
  protected JButton mBtnCancel  = new JButton("Cancel");

  protected DeviceChooser.DCPanel mReplacementDeviceChooser;
    /**
     * Selection changes update the layer-table visibility and the Replace button; activation is
     * ignored.
     */
    protected DeviceChooser.DCPanel.DeviceListener mSelectedReplacementDeviceListener = 
      new DeviceChooser.DCPanel.DeviceListener()
      {
        @Override
        public void deviceSelected(Device device)
        {
          updateLayerMappingControls(); // defer to updateLayerMappingControls()
          enableReplace();
        }
        @Override
        public void deviceActivated (Device device) { /*EMPTY*/ }
      };

  protected JPanel                 mPnlNetMapping;
  protected JRadioButton           mRbByNetName         = new JRadioButton("Reconnect nets by common net names");
  protected JRadioButton           mRbByPinConnection   = new JRadioButton("Reconnect nets by pin connections");
  protected JRadioButton           mRbByPinLocation     = new JRadioButton("Reconnect nets based on pin locations");
  protected LayerMappingPanel      mPnlLayerMapping;
  protected JRadioButton           mRbNoMapping         = new JRadioButton("No mapping is done");

  protected JCheckBox              mCbRelocReplacement  = new JCheckBox("Relocate replacement device");
  protected JRadioButton           mRbRelocSimilar      = new JRadioButton("Based on the original device");
  protected JRadioButton           mRbRelocOrig         = new JRadioButton("Identical to the original device");

  protected JCheckBox              mCbRmOldDevice       = new JCheckBox("Delete the old device");
    protected JCheckBox            mCbRmOldDevTemplate  = new JCheckBox("Delete the old device template if no longer used");
    protected JCheckBox            mCbRmOldSubstrate    = new JCheckBox("Delete the old substrate if no longer used");
  protected JCheckBox              mCbInheritChildren   = new JCheckBox("Inherit old device's children");

  /**
   * Turns the dialog state into script commands; nothing happens if no replacement is selected.
   */
  protected ActionListener         mReplaceListener = new ActionListener()
                                     {
                                       public void actionPerformed(ActionEvent e)
                                       {
                                         Device replDevice = getReplacementDevice();
                                         if(replDevice == null) return;

                                         // Falls back to NOMAPPING when none of the first three
                                         // options is selected.
                                         Device.PinMapOptions pinMapOption =
                                           mRbByNetName.isSelected() ? Device.PinMapOptions.BYNETNAME :
                                           mRbByPinConnection.isSelected() ? Device.PinMapOptions.BYPINCONNECTION :
                                           mRbByPinLocation.isSelected() ? Device.PinMapOptions.BYPPINLOCATION :
                                           Device.PinMapOptions.NOMAPPING;
                                         // Builds a flat, comma-separated list of quoted layer
                                         // names in original/replacement pairs, skipping pairs
                                         // with a null side. Example: {M1→Metal1, M2→Metal2} gives
                                         // "M1", "Metal1", "M2", "Metal2".
                                         StringBuffer matchLayerArgs = new StringBuffer();
                                         if(pinMapOption == Device.PinMapOptions.BYPPINLOCATION)
                                         {
                                           mPnlLayerMapping.getMappings().forEach((l1, l2) ->
                                           {
                                             if(l1 == null || l2 == null) return;
                                             matchLayerArgs.append(
                                               String.format(
                                                 "%s\"%s\", \"%s\"",
                                                 matchLayerArgs.length() == 0 ? "" : ", ",
                                                 l1.getName(),
                                                 l2.getName()));
                                           });
                                         }
                                         // $dr is cleared before it is created, then cleared again
                                         // after the replace, so no earlier value carries over.
                                         Cp.exec("unset(\"$dr\")");
                                         Cp.exec("$dr = %s.create()",
                                                 DeviceReplace.class.getCanonicalName());
                                         Cp.exec("$dr.setMapOption(Device.PinMapOptions.%s)",
                                                 pinMapOption.name());
                                         // setMatchLayers is only issued when at least one
                                         // complete layer pair exists.
                                         if(matchLayerArgs.length() > 0)
                                         Cp.exec("$dr.setMatchLayers(new String[] {%s})", matchLayerArgs.toString());

                                         // NONE when relocation is off; null only if neither
                                         // placement option is selected, and then
                                         // setRelocateDevice is not issued.
                                         DeviceReplace.Reloc reloc =
                                           !mCbRelocReplacement.isSelected() ? DeviceReplace.Reloc.NONE :
                                           mRbRelocOrig.isSelected() ? DeviceReplace.Reloc.ORIG :
                                           mRbRelocSimilar.isSelected() ? DeviceReplace.Reloc.SIMILAR :
                                           null;
                                         if(reloc != null)
                                           Cp.exec("$dr.setRelocateDevice(%s.%s)",
                                                   AReflection.getJavaClassName(DeviceReplace.Reloc.class),
                                                   reloc.name());
                                         // %s and %b both render the booleans as true or false.
                                         Cp.exec("$dr.setRemoveOldDevice(%s)", mCbRmOldDevice.isSelected());
                                         Cp.exec("$dr.setDeleteTemplateIfUnused(%s)", mCbRmOldDevTemplate.isSelected());
                                         Cp.exec("$dr.setDeleteSubstrateIfUnused(%s)", mCbRmOldSubstrate.isSelected());
                                         Cp.exec("$dr.setInheritOldChildren(%b)", mCbInheritChildren.isSelected());
                                         // Both devices are passed by key string and looked up in
                                         // the script's current database.
                                         Cp.exec("$dr.replace(curDb(), \"%s\", \"%s\")",
                                                 mDevice.getKeyStr(),
                                                 replDevice.getKeyStr());
                                         Cp.exec("unset(\"$dr\")");
                                         // After the replace, the current view and every DB
                                         // explorer panel are refreshed before the dialog closes.
                                         OrbitIO.getApp().refreshCurrentView(false);
                                         DbExplorerPanel.refreshAll();
                                         UIUtil.closeWindow(ReplaceDeviceUI.this);
                                       }
                                     };

  // deleting the template requires deleting the device, deleting the substrate requires deleting the template
  protected ActionListener         mDeleteUpdateListener = new ActionListener()
                                     {
                                       // Unchecking a box also disables and clears its dependent,
                                       // so a disabled box is never left checked. The template is
                                       // updated before the substrate, so unchecking the device
                                       // clears both in a single pass.
                                       public void actionPerformed(ActionEvent e)
                                       {
                                         mCbRmOldDevTemplate.setEnabled(mCbRmOldDevice.isSelected());
                                         if(!mCbRmOldDevice.isSelected()) mCbRmOldDevTemplate.setSelected(false);
                                         mCbRmOldSubstrate.setEnabled(mCbRmOldDevTemplate.isSelected());
                                         if(!mCbRmOldDevTemplate.isSelected()) mCbRmOldSubstrate.setSelected(false);
                                       }
                                     };

}
