/*
 * Modal dialog that collects bump-creation parameters and hands them to a DoDecorate callback.
 * createDialog builds the dialog and runs init, which lays out the fields and fills the layer list
 * from the lowest die's substrate. When Apply is pressed, the listener calls start(), passes each
 * parsed value to a setter, adds a ratio for each non-empty net name, and then calls
 * decorateCallBack().
 */
package com.velvevik.decorators;

import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.LayerListRenderer;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BumpDecoratorDlg extends JDialog {
	JComboBox<Layer> bumpLayer;
	JTextField pitch;
	JTextField startDx;
	JTextField startDy;
	JCheckBox stagger;
	JTextField bumpDiameter;
	
	JTextField netName1;
	JTextField ratio1;
	JTextField netName2;
	JTextField ratio2;
	JTextField netName3;
	JTextField ratio3;
	JTextField netName4;
	JTextField ratio4;
	JTextField netName5;
	JTextField ratio5;


	
	/**
	 * Set in init before the dialog can be shown; mApply reads it on each Apply press.
	 */
	DoDecorate callback;



	public static BumpDecoratorDlg createDialog(Window owner, DevicePath context, DoDecorate callback) {
		BumpDecoratorDlg dlg = null;
		dlg = new BumpDecoratorDlg(owner);
		dlg.init(context,callback);
		return dlg;
	}

	public BumpDecoratorDlg(Window owner) {
		super(owner);
	}

	protected void init(DevicePath path, DoDecorate callback) {
		this.callback = callback;
		setTitle("Parameters for Bump Creation for "+ path.toString());
		setModal(true);
		GridBagManager l = new GridBagManager(getContentPane());
		l.pushFillX(); // for filling the gaps

		l.add(new JLabel("Bump Layer"));
		bumpLayer = new JComboBox<Layer>();
		bumpLayer.setRenderer(new LayerListRenderer());
		l.add(bumpLayer);
		// The layers come from the substrate of path.pathToLowestDie(), not from the given path
		// itself.
		updateLayerCombo(path.pathToLowestDie().getSubstrate(), bumpLayer);		
		
		l.add("Bump Diameter:");
		// Defaults: diameter 100.0, pitch 200.0 and start offsets 50.0 each, all parsed as doubles
		// on Apply.
		bumpDiameter = new JTextField("100.0", 10);
		l.add(bumpDiameter,GridBagManager.FILLX);
		
		l.pop();
		l.newline();
		l.pushNoFill();
		l.add("Bump Pitch: ");
		pitch = new JTextField("200.0", 10);
		l.add(pitch,GridBagManager.FILLX);
		l.popNl();
		
		l.pushFillX();
		l.add("Start dX:");
		startDx = new JTextField("50.0", 10);
		l.add(startDx,GridBagManager.FILLX);
		l.add("Start dY:");
		startDy = new JTextField("50.0", 10);
		l.add(startDy,GridBagManager.FILLX);
		l.popNl();
		
		l.pushFillX();
		stagger = new JCheckBox("Stagger");
		l.add(stagger,GridBagManager.FILLX);
		l.popNl();

		
		// add the ratio fields
		l.pushFillX();
		l.add("Net");
		l.add("Ratio");
		l.newline();
		netName1 = new JTextField("VCC", 10);
		l.add(netName1,GridBagManager.FILLX);
		ratio1 = new JTextField("3", 10);
		l.add(ratio1,GridBagManager.FILLX);
		l.newline();
		netName2 = new JTextField("VREF", 10);
		l.add(netName2,GridBagManager.FILLX);
		ratio2 = new JTextField("16", 10);
		l.add(ratio2,GridBagManager.FILLX);
		l.newline();
		netName3 = new JTextField("VSS", 10);
		l.add(netName3,GridBagManager.FILLX);
		ratio3 = new JTextField("2", 10);
		l.add(ratio3,GridBagManager.FILLX);		
		l.newline();
		netName4 = new JTextField("VSSREF", 10);
		l.add(netName4,GridBagManager.FILLX);
		ratio4 = new JTextField("48", 10);
		l.add(ratio4,GridBagManager.FILLX);		
		l.newline();
		// The fifth row starts empty, so Apply skips it unless the user types a net name.
		netName5 = new JTextField(10);
		l.add(netName5,GridBagManager.FILLX);
		ratio5 = new JTextField(10);
		l.add(ratio5,GridBagManager.FILLX);		
		l.newline();
		
		l.popNl(); 
		// Called after the field grid is built. It does nothing here, so a subclass can override
		// it to adjust the fields.
		updateUI();

		// Common buttons at the bottom
		l.push(new JPanel(), GridBagManager.RIGHT_REMAINX); // right align
		JButton btnApply = new JButton("Apply");
		l.add(btnApply, GridBagManager.RIGHT);
		btnApply.addActionListener(mApply);

		JButton btnClose = new JButton("Close");
		l.add(btnClose, GridBagManager.RIGHT);
		l.pop();

		// Escape key closes the dialog
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnApply);

		pack();
		// Setting the minimum size to the packed size keeps the dialog from shrinking below its
		// laid-out size.
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);
	}

	protected ActionListener mApply = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			callback.start();
			callback.setBumpLayer((Layer) bumpLayer.getSelectedItem());
			// Text that is not a number throws NumberFormatException here. Apply then stops after
			// start() and any earlier setters, and decorateCallBack() is not called.
			callback.setBumpDiameter(Double.parseDouble(bumpDiameter.getText()));
			callback.setMinPitch(Double.parseDouble(pitch.getText()));
			callback.setStartDx(Double.parseDouble(startDx.getText()));
			callback.setStartDy(Double.parseDouble(startDy.getText()));
			callback.setStagger(stagger.isSelected());
			// A net row counts only when its name is non-empty, and its ratio must then parse as
			// an int. For example, the VCC row with "3" calls addRatio("VCC", 3), but a blank
			// ratio next to a name throws.
			if(!netName1.getText().isEmpty())
				callback.addRatio(netName1.getText(), Integer.parseInt(ratio1.getText()));
			if(!netName2.getText().isEmpty())
				callback.addRatio(netName2.getText(), Integer.parseInt(ratio2.getText()));
			if(!netName3.getText().isEmpty())
				callback.addRatio(netName3.getText(), Integer.parseInt(ratio3.getText()));
			if(!netName4.getText().isEmpty())
				callback.addRatio(netName4.getText(), Integer.parseInt(ratio4.getText()));
			if(!netName5.getText().isEmpty())
				callback.addRatio(netName5.getText(), Integer.parseInt(ratio5.getText()));			
			// decorateCallBack() runs last, after start(), every setter and every addRatio call.
			callback.decorateCallBack();
		}
	};
	
	/**
	 * Apply calls start() first and decorateCallBack() last, with the setters and addRatio calls
	 * in between.
	 */
	public interface DoDecorate{
		public void decorateCallBack();
		public void start();
		public void setBumpLayer(Layer l);
		public void setBumpDiameter(double dia);
		public void setMinPitch(double minPitch);
		public void setStartDx(double dx);
		public void setStartDy(double dy);
		public void setStagger(boolean stagger);
		public void addRatio(String netName, int ratio);		
	}


	protected void updateLayerCombo(Substrate s, JComboBox<Layer> box) {
		ArrayList<Layer> sortedLayers = new ArrayList<Layer>();
		for (Layer l : s.getLayers()) {
			sortedLayers.add(l);
		}
		// Layers are sorted in natural order and then reversed, so the combo lists them in
		// descending order. For layers ordered a < b < c, it shows c, b, a, and c is selected
		// first.
		Collections.sort(sortedLayers);
		Collections.reverse(sortedLayers);
		for (Layer l : sortedLayers) {
			box.addItem(l);
		}
	}

	protected void updateUI(){
	}

}
