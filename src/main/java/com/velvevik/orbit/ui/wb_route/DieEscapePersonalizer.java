/*
 * Supplies die-escape routing with its labels and pin types: routes run from bump pads (BUMPPAD
 * pins, bump icon) to bundle pads (CONTACT pins, package icon). Creating or editing a rule opens a
 * GeneralBundleRuleSetDlg on the substrate of the personality's owner and returns it. setNumRouted
 * stores a routed count on the personality's bundle.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DBEResources;

import javax.swing.Icon;

public class DieEscapePersonalizer implements RoutePersonalizer {

	public String getColumnToName() {
		return "Bundle Pad";
	}

	public boolean isSimple() {
		return true;
	}

	public String getColumnFromName() {
		return "Bump Pad";
	}

	public String getFromPinTypeName() {
		return "Bump Pads";
	}

	public String getToPinTypeName() {
		return "BundlePads";
	}

	public Icon fromPadIcon() {
		return DBEResources.ICON_BUMP;
	}

	public Icon toPadIcon() {
		return DBEResources.ICON_PACKAGE;
	}

	public PinTemplate.Type getFromPinType() {
		return PinTemplate.Type.BUMPPAD;
	}

	public PinTemplate.Type getToPinType() {
		return PinTemplate.Type.CONTACT;
	}

	public RouterRuleSetDlg createRule(Personality p) {
		GeneralBundleRuleSetDlg rsd = new GeneralBundleRuleSetDlg(OrbitIO.getMainWindow());
		rsd.showMe(p.getOwner().getSubstrate().getKeyStr(), RouterRuleSetDlg.DialogMode.CreateARule, null);
		return rsd;
	}

	public RouterRuleSetDlg editRule(Personality p, RuleSet rs) {
		GeneralBundleRuleSetDlg rsd = new GeneralBundleRuleSetDlg(OrbitIO.getMainWindow());
		// A null rule set opens EditAnyRule mode; otherwise EditARule opens for that set.
		rsd.showMe(p.getOwner().getSubstrate().getKeyStr(),
			(rs == null ? RouterRuleSetDlg.DialogMode.EditAnyRule: RouterRuleSetDlg.DialogMode.EditARule)
			, rs);

		return rsd;
	}

	public void setNumRouted(Personality p, int routed) {
		Bundle bundle = Bundle.getBundle(p);
		// If the personality has no bundle, the routed count is not stored.
		if (bundle != null) {
			bundle.setNumRouted(routed);
		}
	}

}
