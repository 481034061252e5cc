/*
 * Shows a modal options dialog for synthesizing a new substrate device from an existing footprint
 * template, then runs the synthesis as Cp script commands inside one database transaction.
 * PromoteBGAFootPrint lays out the controls and seeds their choices from the template's device
 * instances and from Settings. It also wires a listener that keeps the pin-layer list in step with
 * the type and flipped choices. The OK handler saves two choices to Settings, creates a temporary
 * script variable _ssff, sets its options, calls createSubstrate and unsets the variable.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.SubstrateFromFootprintDevice;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SubstrateFromFootprintDeviceUI {

	/**
	 * Every key below is stored under this section, which is named after this class's Java name.
	 */
	public static final String SettingSection = AReflection.getJavaClassName(SubstrateFromFootprintDeviceUI.class);
	public static final String Setting_ContactOpt = "ContactOpt";
	public static SubstrateFromFootprintDevice.ContactCreationOpt Setting_ContactOpt_Dflt = SubstrateFromFootprintDevice.ContactCreationOpt.Pins;
	public static final String Setting_ShowDeviceContactOpt = "ShowDeviceContactOpt";
	/**
	 * When false, the Device choice is left out of the contact option list and can never become
	 * the preselected option.
	 */
	public static boolean Setting_ShowDeviceContactOpt_Dflt = false;
	public static final String Setting_AssignPinPersonalities = "AssignPinPersonalities";
	/**
	 * Used for the pin-personality checkbox when Settings holds no saved value.
	 */
	public static boolean Setting_AssignPinPersonalities_Dflt = true;


	public static void PromoteBGAFootPrint(Window uiOwner, DeviceTemplate devT) {
		// The dialog is owned by the application's main window, not by uiOwner.
		ADialog optDlg = new ADialog(OrbitIO.getMainWindow());
		optDlg.setTitle("New Substrate Device Options");
		optDlg.setRecallBounds(false);

		GridBagManager layout = GridBagManager.layout(optDlg);
			layout.add("New type:");
			JComboBox<DeviceTemplate.Type> cboType = new JComboBox<>();
			// Shows the selected type as text; tgtLayersUpdateListener rewrites it on each type or
			// flipped change.
			JLabel lblNewType = layout.add(new JLabel());
			
			layout.newline();
			layout.add("Contact layer:");
			JComboBox<Layer> cboContactLayer = layout.add(new JComboBox<>());
			
			layout.newline();
			JComboBox<SubstrateFromFootprintDevice.ContactCreationOpt> cboContactOpt = new JComboBox<>();

			layout.newline();
			layout.add("Net names:");
			JComboBox<SubstrateFromFootprintDevice.NetCreationOpt> cboNetOpt = layout.add(new JComboBox<>());

			layout.newline();
			layout.add("Create flipped:");
			JCheckBox cbFlipped = layout.add(new JCheckBox());

			layout.newline();
			layout.add("Create pins on layer:");
			JComboBox<Layer> cboNewPinsLayer = layout.add(new JComboBox<>());
			cboNewPinsLayer.setRenderer(LayerListCellRenderer.create());

			layout.newline();
			layout.add("Assign pin personalities:");
			JCheckBox cbAssignPinPers = layout.add(new JCheckBox(""));

			layout.newline();
			layout.addFillY();

			layout.pushFillXRemainX();
				layout.addFillX();
				JButton btnOk = layout.add(new JButton("OK"));
				JButton btnCancel = layout.add(new JButton("Cancel"));
			layout.pop();


			cboType.addItem(DeviceTemplate.Type.PACKAGE);
			cboType.addItem(DeviceTemplate.Type.PACKAGEDDIE);
			cboType.addItem(DeviceTemplate.Type.DIE);

			// Distinct template types of the parents of all instances of devT. If they all agree,
			// that one type is the reference; with no instances or with mixed parent types, devT's
			// own type is used instead.
			List<DeviceTemplate.Type> parentTypes = devT.getDeviceInstances().stream()
					.map(Device::getParent).map(DeviceTemplate::getType)
					.distinct().collect(Collectors.toList());
			DeviceTemplate.Type refType = (parentTypes.size() == 1) ? parentTypes.get(0) : devT.getType();
			// A DIE or PACKAGE reference preselects DIE; any other type, such as PACKAGEDDIE,
			// preselects PACKAGE. Example: all instances sit in PACKAGE parents, so DIE is chosen
			// and the flipped box is checked below.
			if (refType == DeviceTemplate.Type.DIE || refType == DeviceTemplate.Type.PACKAGE) {
				cboType.setSelectedItem(DeviceTemplate.Type.DIE);
			} else {
				cboType.setSelectedItem(DeviceTemplate.Type.PACKAGE);
			}

			// Set before the listener is attached, so no event fires here; the direct
			// actionPerformed(null) call after registration builds the first layer list from this
			// state.
			if (cboType.getSelectedItem() == DeviceTemplate.Type.DIE)
				cbFlipped.setSelected(true);

			ActionListener tgtLayersUpdateListener = (ActionEvent event) -> {
				// Reloads the pin layer list so it matches the current
				//  template type and flipped selection.

				// Update label to reflect the selected type
				DeviceTemplate.Type selType = (DeviceTemplate.Type)cboType.getSelectedItem();
				lblNewType.setText("" + selType);

				@SuppressWarnings( "unchecked" )
				DefaultComboBoxModel<Layer> layerModel = (DefaultComboBoxModel<Layer>)cboNewPinsLayer.getModel();

				// Flipped keeps the default layer order, otherwise it is reversed; the last entry is selected.
				layerModel.removeAllElements();
				Substrate.getDefaultLayers(selType, null).forEach((layer) -> {
					if (cbFlipped.isSelected()) layerModel.addElement(layer);
					else layerModel.insertElementAt(layer, 0);
				});
				// Example with default layers A, B, C: flipped gives A, B, C and selects C; not
				// flipped gives C, B, A and selects A. An empty list leaves nothing selected, and
				// the OK handler then skips setPinCreationLayer.
				if (layerModel.getSize() > 0)
					cboNewPinsLayer.setSelectedIndex(layerModel.getSize() - 1);
			};

			// catch any changes in the type and flipped checkbox selections
			cboType.addActionListener(tgtLayersUpdateListener);
			// The listener ignores its event argument, which is why it can also be invoked
			// directly with null.
			cbFlipped.addActionListener(tgtLayersUpdateListener);
			// invoke the listener to accommodate the initialization layer object selection
			tgtLayersUpdateListener.actionPerformed(null);

			// Contact layers come from the footprint's own substrate in TopFirstSort order; the
			// first one added becomes the combo box's default selection.
			for (Layer lyr : devT.getSubstrate().getLayers(Layer.TopFirstSort)) {
				cboContactLayer.addItem(lyr);
			}
			cboContactLayer.setRenderer(LayerListCellRenderer.create());


			// The contact option starts at Pins. At Pins, the first instance whose parent is null
			// or on another substrate switches the option to Device when that option is shown, or
			// to None otherwise; selectCco != o then blocks further changes. With no instances, or
			// with all parents on devT's substrate, Pins stays selected.
			SubstrateFromFootprintDevice.ContactCreationOpt selectCco = SubstrateFromFootprintDevice.ContactCreationOpt.Pins;
			boolean showDeviceContactOpt = Settings.get(SettingSection, Setting_ShowDeviceContactOpt, Setting_ShowDeviceContactOpt_Dflt);
			for (SubstrateFromFootprintDevice.ContactCreationOpt o : SubstrateFromFootprintDevice.ContactCreationOpt.values()) {
				if (o == SubstrateFromFootprintDevice.ContactCreationOpt.Device && !showDeviceContactOpt) continue;
				if (o == SubstrateFromFootprintDevice.ContactCreationOpt.Pins) {
					// Move away from 'Pins' when obvious contact objects are unavailable:
					//  'Device' if it is exposed, otherwise 'None'.
					for (Device srcDev : devT.getDeviceInstances()) {
						DeviceTemplate parentDevT = srcDev.getParent();
						// Obvious if parent item of same substrate as footprint device.
						if ((parentDevT != null && parentDevT.getSubstrate() == devT.getSubstrate()) || selectCco != o) continue;
						if (showDeviceContactOpt) {
							selectCco = SubstrateFromFootprintDevice.ContactCreationOpt.Device;
						}
						else selectCco = SubstrateFromFootprintDevice.ContactCreationOpt.None;
					}
				}
				cboContactOpt.addItem(o);
			}
			cboContactOpt.setSelectedItem(selectCco);

			// NetCreationOpt.Pin is never offered, and ParentNet is offered only when devT has
			// exactly one instance; Net is always listed and is preselected.
			boolean hasExactlyOneDeviceInstance = devT.hasExactlyOneDeviceInstance();
			for (SubstrateFromFootprintDevice.NetCreationOpt o : SubstrateFromFootprintDevice.NetCreationOpt.values()) {
				if (o == SubstrateFromFootprintDevice.NetCreationOpt.Pin ||
						(o == SubstrateFromFootprintDevice.NetCreationOpt.ParentNet && !hasExactlyOneDeviceInstance)) continue;
				cboNetOpt.addItem(o);
			}
			cboNetOpt.setSelectedItem(SubstrateFromFootprintDevice.NetCreationOpt.Net);

			cbAssignPinPers.setSelected(Settings.get(SettingSection, Setting_AssignPinPersonalities, Setting_AssignPinPersonalities_Dflt));


			btnOk.addActionListener((ActionEvent event) -> {
				// Settings are saved before the transaction opens, so they persist even if the
				// synthesis below throws.
				Settings.set(SettingSection, Setting_ContactOpt, (SubstrateFromFootprintDevice.ContactCreationOpt)cboContactOpt.getSelectedItem());
				Settings.set(SettingSection, Setting_AssignPinPersonalities, cbAssignPinPers.isSelected());
				Settings.save(SettingSection);
				
				try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(devT.getDb(), "Substrate from footprint")) {
					// Clears any _ssff variable left in the script environment before a new one is
					// created.
					Cp.exec("unset(\"_ssff\")");
					// Enum values are written as ClassName.CONSTANT text and the layer name is
					// quoted, so the script resolves them by name; the template is passed by its
					// key string.
					Cp.exec("_ssff = %s.create(curDb(), \"%s\", %s.%s, \"%s\")",
						SubstrateFromFootprintDevice.class.getName(),
						devT.getKeyStr(),
						AReflection.getJavaClassName(DeviceTemplate.Type.class),
						((DeviceTemplate.Type)cboType.getSelectedItem()).name(),
						((Layer)cboContactLayer.getSelectedItem()).getName());
					Cp.exec("_ssff.setContactCreationOpt(%s.%s)",
						AReflection.getJavaClassName(SubstrateFromFootprintDevice.ContactCreationOpt.class),
						((Enum<?>)cboContactOpt.getSelectedItem()).name());
					Cp.exec("_ssff.setNetCreationOpt(%s.%s)",
						AReflection.getJavaClassName(SubstrateFromFootprintDevice.NetCreationOpt.class),
						((Enum<?>)cboNetOpt.getSelectedItem()).name());
					Cp.exec("_ssff.setAssignPinPersonalities(%b)", cbAssignPinPers.isSelected());
					// Only the checked state is sent; when the box is unchecked, the script object
					// keeps its own setting.
					if (cbFlipped.isSelected()) Cp.exec("_ssff.setCreateFlipped(true)");
					if (cboNewPinsLayer.getSelectedItem() != null) {
						Layer pinLayer = (Layer)cboNewPinsLayer.getSelectedItem();
						Cp.exec("_ssff.setPinCreationLayer(\"%s\")", pinLayer.getName());
					}
	
					// The variable is unset right after createSubstrate returns, before its result
					// is inspected.
					Object res = Cp.exec("_ssff.createSubstrate()");
					Cp.exec("unset(\"_ssff\")");
					// A DeviceTemplate result refreshes the views of its database. Any other
					// result, null included, only logs a warning, and the dialog still closes. If
					// a script call throws, closeWindow is not reached and the dialog stays open.
					if (res instanceof DeviceTemplate) {
						DeviceTemplate newDevT = (DeviceTemplate)res;
						OrbitIO.refreshViewsOf(newDevT.getDb());
					} else {
						ALog.logWarn("Unexpected result type '%s' from %s.",
								AReflection.getClassNameOfObject(res),
								AReflection.getJavaClassName(SubstrateFromFootprintDevice.class));
					}
				} // trans
				UIUtil.closeWindow(optDlg);
			});

		UIUtil.enableEscCloseDefault(optDlg, btnCancel, btnOk);

		optDlg.pack();
		// The packed size becomes the minimum, so the dialog can't be shrunk below its layout.
		optDlg.setMinimumSize(optDlg.getPreferredSize());
		UIUtil.center(optDlg);
		optDlg.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		// For a modal dialog, setVisible(true) blocks until the dialog closes, so all setup must
		// come before it.
		optDlg.setVisible(true);
	}


	/**
	 * Each time the action fires, a new dialog is built for the same devT; uiOwner is passed along
	 * unchanged.
	 */
	public static Action createAction(Window uiOwner, DeviceTemplate devT) {
		Action action = new AbstractAction("Synthesize Substrate Device From Footprint...") {
			public void actionPerformed(ActionEvent e) {
				PromoteBGAFootPrint(uiOwner, devT);
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, "Create a new substrate and template using this template as a contact footprint definition.");
		return action;
	}


}
