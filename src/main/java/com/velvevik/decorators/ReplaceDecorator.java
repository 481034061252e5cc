/*
 * Rewrites an IO view's block sequence: each block whose name matches a user-given device name is
 * swapped for a block built from a replacement template plus a spacer block, and all other blocks
 * are copied through unchanged. decorate first asks for the three names in a modal dialog, then
 * checks that both templates exist on the root substrate before it changes anything. For each
 * swap, saveAttributes stores the old device's die-level nets by pin name, its source type and its
 * order value in fields, and restoreAttributes applies them to the new device, so the two must run
 * in that order around each deletion.
 */
package com.velvevik.decorators;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.ui.AHistoryTextField;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.iov.IOView;
import com.velvevik.orbit.iov.IOViewBlock;
import com.velvevik.orbit.iov.IOViewDecorator;

import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ReplaceDecorator extends IOViewDecorator{

	/**
	 * Keyed by pin template name; saveAttributes fills it and restoreAttributes reads it, so a pin
	 * on the replacement device reconnects only when a pin of the removed device had the same
	 * name.
	 */
	HashMap<String, Net> pinToNet = new HashMap<String, Net>();
	Integer order;
	Device.SourceType sourceType;
	
	// Defaults, overwritten by the values entered in the dialog
	String deviceNameToReplace = "SCAN_MUX";
	/**
	 * Replaced only when the dialog is confirmed with OK.
	 */
	String templateToReplaceWith = "lvcmos18_vddo_ns";
	String spacerTemplateName = "sp05000_216_ns";

	@Override
	public void decorate() {
		// Cancelling the dialog returns before any block is copied or changed.
		if(!getOk()) return;
		
		// Get rid of error gracefully.
		if(DeviceTemplate.getDeviceTemplate(IOView.theIOView.getRootDevicePath().getSubstrate(), templateToReplaceWith) == null) {
			// Both templates are checked before the loop, so an invalid name stops the run before
			// any device is deleted.
			ALog.logWarn(templateToReplaceWith+" is not a valid template");
			return;
		}
		
		// Get rid of error gracefully.
		if(DeviceTemplate.getDeviceTemplate(IOView.theIOView.getRootDevicePath().getSubstrate(), spacerTemplateName) == null) {
			ALog.logWarn(spacerTemplateName+" is not a valid template");
			return;
		}
		
		// Input order is kept because each block yields either its copy or the replacement
		// followed by a spacer; for example A, SCAN_MUX, B becomes A, SCAN_MUX, spacer, B.
		for(IOViewBlock iovb : input) {
			if(iovb.getName().equals(deviceNameToReplace)) {
				Device d = iovb.getDevicePath().getLast();
				// Runs before deleteFromDb, while the old device's pins and nets can still be
				// read.
				saveAttributes(iovb.getDevicePath());
				d.deleteFromDb();
				// The new block reuses the old name, so only its template differs.
				IOViewBlock replace = addToOutput(deviceNameToReplace, templateToReplaceWith);
				restoreAttributes(replace.getDevicePath());
				addToOutput("spacer", spacerTemplateName);
			} else {
				copyToOutput(iovb);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Implement user questions dialog here.
	/////////////////////////////////////////////////////////////////////////
	
	/*
	 * 
	 * If get ok, read new values from dialog and return true. 
	 */
	protected boolean getOk() {
		UserQuestionsDialog dlg = null;		
		// init does not return until the modal dialog closes, so the three fields are read only
		// after the user has answered.
		dlg = new UserQuestionsDialog(OrbitIO.getMainWindow());
		dlg.init();
		if(dlg.getOk()) {
			deviceNameToReplace = dlg.getDeviceName();
			templateToReplaceWith = dlg.getReplaceName();
			spacerTemplateName = dlg.getSpacerName();
			return true;
		}
		return false;
	}
	
	/**
	 * Simple Dialog that asks for the 3 parameters we need. 
	 */
	static class UserQuestionsDialog extends JDialog { 
		/**
		 * Only the OK listener sets this, so Cancel or any other way of closing leaves it false.
		 */
		boolean ok=false;
		AHistoryTextField deviceName;
		AHistoryTextField replaceName;
		AHistoryTextField spacerName;
		
		public boolean getOk() {
			return ok;
		}
		
		public String getDeviceName() {
			return deviceName.getText();
		}

		public String getReplaceName() {
			return replaceName.getText();
		}

		public String getSpacerName() {
			return spacerName.getText();
		}
				
		public UserQuestionsDialog(Window owner) throws HeadlessException {
			super(owner);
		}

		protected void init() {
			setTitle("Device Substituition Dialog");
			setModal(true);
			GridBagManager l = new GridBagManager(getContentPane());
			l.pushFill();
			l.add("Device Name To Replace:");
			// Each field keeps its own recent-entries list under a separate key, so earlier
			// answers can be picked again.
			deviceName = new AHistoryTextField("MRU", "Decorator.replace.deviceName");
			deviceName.setAutoSave(true);
			l.add(deviceName, GridBagManager.FILLX_REMAINX);
			l.newline();
			l.add("Template Name To Replace With:");
			replaceName = new AHistoryTextField("MRU", "Decorator.replace.replaceName");
			replaceName.setAutoSave(true);
			l.add(replaceName, GridBagManager.FILLX_REMAINX);
			l.newline();
			l.add("Template Name of Spacer:");
			spacerName = new AHistoryTextField("MRU", "Decorator.replace.spacerName");
			spacerName.setAutoSave(true);
			l.add(spacerName, GridBagManager.FILLX_REMAINX);
			l.newline();
			
			l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
			JButton btnOk = new JButton("OK");
			l.add(btnOk, GridBagManager.RIGHT);
			btnOk.addActionListener(mOk);
			
			// No listener is added to this button here, so it never sets ok.
			JButton btnClose = new JButton("Cancel");
			l.add(btnClose, GridBagManager.RIGHT);
			l.pop();
			
			UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
			
			pack();
			// Uses the packed size as the minimum, so the dialog cannot be shrunk below its
			// laid-out fields.
			setMinimumSize(getPreferredSize());
			
			UIUtil.center(this);
			// Because the dialog is modal, this call returns only after the dialog closes.
			setVisible(true);
		}
		
		//////////////////////////////////////////////////////////////////////////////
		// Define action listeners
		//////////////////////////////////////////////////////////////////////////////	
		
		/*
		 * This action listener will be called when the dialog
		 * is closed with the OK button.				
		 */
		protected ActionListener mOk = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 // Set before the window closes, so getOk reads true once init returns.
				 ok=true;
				 
				// Store the entered values in the history lists.
				 deviceName.saveCurrentEntryToHistory();
				 replaceName.saveCurrentEntryToHistory();
				 spacerName.saveCurrentEntryToHistory();
				 
			    UIUtil.closeWindow(UserQuestionsDialog.this);
			}
		};	

	}

	
	//////////////////////////////////////////////////////////////////////////////
	
	// Store the pinName to netNames mapping so that after the replacement we
	// can reconnect the layout devices.
	
	/**
	 * Save mapping of pin name to net names
	 * @param path
	 */
	protected void saveAttributes(DevicePath path)
	{
		// Get only nets in the same cell ('die')
		DeviceTemplate die = path.pathToLowestDie().getDeviceTemplate();
		DeviceTemplate dt = path.getDeviceTemplate();
		
		// Goes through the template's pins, so every pin of the old device is considered.
		for(PinTemplate pt : dt.getPins()) {
			// Resolves the net seen at this pin within the lowest enclosing die; unused nets and
			// nets that belong to another template are skipped, so only same-die connections are
			// kept.
			Net n = NetMap.getNetAt(pt.getNet(), path, die);
			if(n.isUnused()) continue;
			if(n.getDeviceTemplate() != die) continue;
			pinToNet.put(pt.getName(),n);
		}
		
		sourceType = path.getLast().getSourceType();
		// The cast requires the stored value to be an Integer or null; a null value is written
		// back unchanged.
		order = (Integer) path.getLast().getValue("IOView.UndecoratedOrder");
	}
	
	/**
	 * restore mapping of pin name to net names 
	 */
	protected void restoreAttributes(DevicePath path)
	{
		Device device = path.getLast();
		// Pins whose name was not saved stay unconnected.
		for(PinInstance pi : device.getPins()) {
			Net n = pinToNet.get(pi.getPinTemplate().getName());
			if(n != null) {
				// Connects the pin, through the device path, to the saved net by its name.
				NetMap.mapThroughPath(path,pi, n.getName());
			}
		}
		
		path.getLast().setSourceType(sourceType);
		// Carries over the order value and source type, so the new device takes the removed
		// device's place.
		path.getLast().setValue("IOView.UndecoratedOrder", order);
		
	}
	
	
	

}
