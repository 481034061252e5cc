/*
 * Specializes the RDL rule-set dialog for single-layer bundle routing and adds a via padstack
 * chooser whose entries depend on the selected primary layer. The entries are the substrate's pad
 * templates that span more than one layer and have shapes on that layer, after an empty first
 * entry. On save the choice becomes the PADSTACK constraint of the primary layer, written as
 * "Default" for the empty entry, and on load it is restored from the first routing layer of the
 * rule set.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.RuleSetMgr;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComboBox;

public class GeneralBundleRuleSetDlg extends RDLRuleSetDlg {

	protected JButton mMakePadstack;
	protected PadTemplateComboBox mComboPadTemplate;
	
	
	
	public GeneralBundleRuleSetDlg(Window owner) {
		super(owner);
	}
	
	/**
	 * Besides building the row, this hooks pLayer so any layer change rebuilds the via list.
	 */
	protected void loadViaPadstackBoard(GridBagManager l) {
		DevicePath aPath = substrate.getADevicePathUsing();
		l.pushFillX("Via Padstack");
		l.add("Via Padstack");
		mComboPadTemplate = (PadTemplateComboBox) l.add(new PadTemplateComboBox(aPath), GridBagManager.FILLX);
		mComboPadTemplate.addActionListener(new PadStackSelectedListener());
		mMakePadstack = new JButton("New");
		mMakePadstack.addActionListener(mMakePadStackListener);
		l.add(mMakePadstack);
		l.pop();
		pLayer.addActionListener(e -> updateViaDefinition(mComboPadTemplate));
		l.newline();
		
	}

	
	@Override
	protected void loadContentPane(GridBagManager l, RouterRuleSetDlg.DialogMode mode, RuleSet rs) {
		mSingleLayerMode = true;
		loadConfigurationBoard(l, rs);
		loadViaPadstackBoard(l);
		loadLastActionButtons(l);
		if (mode == RouterRuleSetDlg.DialogMode.CreateARule) {
			setTitle("Bundle Routing Rules - " + substrate.getName());
		} else if (mode == RouterRuleSetDlg.DialogMode.EditAnyRule) {
			setTitle("Edit Die Escape Rule Sets - " + substrate.getName());
		} else if (mode == RouterRuleSetDlg.DialogMode.EditARule) {
			setTitle("Edit Die Escape Rule Set " + rs.getName());
		}
	}
	
	
	@Override
	protected void putUIToDb() {
		super.putUIToDb();
		Layer primaryLayer = (Layer) pLayer.getSelectedItem();
		// The empty entry saves the text "Default" rather than a template name.
		if (mComboPadTemplate.getSelectedItem()==null) 
			saveStringConstraint(editingRuleSet, Constraint.PADSTACK, "Default", primaryLayer);
		else
			saveStringConstraint(editingRuleSet, Constraint.PADSTACK, ((PadTemplate)mComboPadTemplate.getSelectedItem()).getName(), primaryLayer);
	}
	
	/**
	 * Keeps templates with more than one layer that belong to this exact substrate, compared by
	 * identity.
	 */
	protected List<PadTemplate> getViaTemplates(Substrate s) {
		Db db = s.getDb();
		return db.getObjects(PadTemplate.class)
				.stream()
				.filter( pad -> pad.getLayers().size()>1 && pad.getSubstrate()==s)
				.collect(Collectors.toList());
		
	}
	
	protected void updateViaDefinition(JComboBox<PadTemplate> box) {
		List<PadTemplate> vias = getViaTemplates(substrate);

		Layer layer =  (Layer) pLayer.getSelectedItem();
		vias= vias
				.stream()
				.filter( pad -> pad.getLayerShapes(layer).hasNext()).collect(Collectors.toList());
		
		// After sorting by top layer in reverse, a null entry is put first so the user can choose
		// no padstack.
		Collections.sort(vias, PadTemplate.TopLayerSorter.reversed());
		box.removeAllItems();
		box.addItem(null);
		for (PadTemplate pt : vias) {
			box.addItem(pt);
		}		
	}
	
	
	@Override
	protected void loadComboBoxes(RouterRuleSetDlg.DialogMode mode) {
		super.loadComboBoxes(mode);
		updateViaDefinition(mComboPadTemplate);
	}

	@Override
	protected void putDbToUI(RuleSet rs) {
		// The substrate is taken from the rule set first because the via list is filtered by it.
		substrate = rs.getSubstrate();
		updateViaDefinition(mComboPadTemplate);
		super.putDbToUI(rs);
		// The secondary layer is cleared after the base class fills it in.
		sLayer.setSelectedItem(null);

	
		List<Layer> layers = RuleSet.getRoutingLayers(editingRuleSet);
		if (!layers.isEmpty()) {
			// The padstack is read from the first routing layer only; when none is stored the
			// current selection stays.
			String padstack = (String) RuleSetMgr.getConstraintValue(editingRuleSet, Constraint.PADSTACK, layers.get(0));
			if (padstack !=null) mComboPadTemplate.setSelectedItem(PadTemplate.get(rs.getDb(), layers.get(0).getSubstrate(), padstack));
		}
	}

	
	protected class PadStackSelectedListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			repaint();
		}
	}

	/**
	 * Opens the padstack editor for a route via, reloads the combo entries and selects the
	 * template the editor reports as active.
	 */
	protected ActionListener mMakePadStackListener = (e) -> {
			PadStackDlg psd= PadStackDlg.createDialog(this, "RouteVia", substrate.getADevicePathUsing());
			PadTemplate pt=psd.getActivePadTemplate();
			mComboPadTemplate.populatePadTemplates();
			mComboPadTemplate.setSelectedItem(pt);
	};
	
}
