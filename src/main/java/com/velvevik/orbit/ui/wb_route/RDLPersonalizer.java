/*
 * Sets up the routing view for RDL routing, from IO pads to bump pads. It gives each side's column
 * heading, pin-type name, icon and pin type. It also opens an RDLRuleSetDlg on the main window to
 * create or edit a rule set for the substrate of the personality's owner.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DBEResources;

import javax.swing.Icon;

public class RDLPersonalizer implements RoutePersonalizer {
	@Override
	public String getColumnToName() {
		return "Bump Pad";
	}

	@Override
	public boolean isSimple() {
		return false;
	}

	@Override
	public String getColumnFromName() {
		return "IO Pad";
	}

	@Override
	public String getFromPinTypeName() {
		return "IOPads";
	}

	@Override
	public String getToPinTypeName() {
		return "Bumps";
	}

	@Override
	public Icon fromPadIcon() {
		return DBEResources.ICON_PAD;
	}

	@Override
	public Icon toPadIcon() {
		return DBEResources.ICON_BUMP;
	}

	@Override
	public PinTemplate.Type getFromPinType() {
		return PinTemplate.Type.IOPAD;
	}

	@Override
	public PinTemplate.Type getToPinType() {
		return PinTemplate.Type.BUMPPAD;
	}

	@Override
	public RouterRuleSetDlg createRule(Personality p) {
		RDLRuleSetDlg rsd = new RDLRuleSetDlg(OrbitIO.getMainWindow());
		// The dialog is identified by the substrate's key string and opened in create mode with no
		// starting rule set.
		rsd.showMe(p.getOwner().getSubstrate().getKeyStr(), RouterRuleSetDlg.DialogMode.CreateARule, null);
		return rsd;
	}

	@Override
	public RouterRuleSetDlg editRule(Personality p, RuleSet rs) {
		RDLRuleSetDlg rsd = new RDLRuleSetDlg(OrbitIO.getMainWindow());
		// A null rule set opens the dialog in EditAnyRule mode; a given one opens it in EditARule
		// mode for that rule set.
		rsd.showMe(p.getOwner().getSubstrate().getKeyStr(),
				rs == null ? RouterRuleSetDlg.DialogMode.EditAnyRule : RouterRuleSetDlg.DialogMode.EditARule, rs);
		return rsd;
	}

	@Override
	public void setNumRouted(Personality p, int routed) {
	}
}
