/*
 * Personality for routes from bump pads, shown with a bump icon, to contact pins, shown with a
 * package icon, labelled "Bump Pad" and "Bundle Pad" and flagged simple. Rule creation and editing
 * open GeneralBundleRuleSetDlg for the owner's substrate key, and the routed count goes to the
 * Bundle found for the personality.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DBEResources;

import javax.swing.Icon;

public class PCBFreePersonalizer
	implements RoutePersonalizer
{
	public String getColumnToName()
	{
		return "Bundle Pad";
	}

	public boolean isSimple() {
		return true;
	}

	public String getColumnFromName()
	{
		return "Bump Pad";
	}

	public String getFromPinTypeName() {
		return "Bump Pads";
	}

	public String getToPinTypeName()
	{
		return "BundlePads";
	}

	public Icon fromPadIcon()
	{
		return DBEResources.ICON_BUMP;
	}

	public Icon toPadIcon()
	{
		return DBEResources.ICON_PACKAGE;
	}

	public PinTemplate.Type getFromPinType()
	{
		return PinTemplate.Type.BUMPPAD;
	}

	public PinTemplate.Type getToPinType()
	{
		return PinTemplate.Type.CONTACT;
	}

	/**
	 * Opens the dialog in create mode with no starting rule set and returns it to the caller.
	 */
	public RouterRuleSetDlg createRule(Personality p)
	{
		GeneralBundleRuleSetDlg rsd = new GeneralBundleRuleSetDlg(OrbitIO.getMainWindow());

		rsd.showMe(p.getOwner().getSubstrate().getKeyStr(),
				RouterRuleSetDlg.DialogMode.CreateARule, null);

		return rsd;
	}

	/**
	 * A null rule set opens the dialog in EditAnyRule mode; otherwise it edits that specific rule
	 * set.
	 */
	public RouterRuleSetDlg editRule(Personality p, RuleSet rs)
	{
		GeneralBundleRuleSetDlg rsd = new GeneralBundleRuleSetDlg(OrbitIO.getMainWindow());

		rsd.showMe(p.getOwner().getSubstrate().getKeyStr(), rs == null ? RouterRuleSetDlg.DialogMode.EditAnyRule : RouterRuleSetDlg.DialogMode.EditARule, rs);

		return rsd;
	}

	public void setNumRouted(Personality p, int routed)
	{
		// When no Bundle is found for the personality, the count is dropped.
		Bundle b = Bundle.getBundle(p);
		if (b != null)
			b.setNumRouted(routed);
	}
}
