/*
 * Personality for routes from bump pads to ball pads, with bump and package icons, flagged as not
 * simple. Its rule dialogs use GeneralBundleRuleSetDlg keyed by the owner's substrate key, and it
 * records no routed count.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DBEResources;

import javax.swing.Icon;

public class PackageRoutePersonalizer
	implements RoutePersonalizer
{
	public boolean isSimple()
	{
		return false;
	}

	public String getColumnToName()
	{
		return "Ball Pad";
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
		return "Balls";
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
		return PinTemplate.Type.BALLPAD;
	}

	public RouterRuleSetDlg createRule(Personality p)
	{
		GeneralBundleRuleSetDlg rsd = new GeneralBundleRuleSetDlg(OrbitIO.getMainWindow());

		rsd.showMe(p.getOwner().getSubstrate().getKeyStr(),
				RouterRuleSetDlg.DialogMode.CreateARule, null);

		return rsd;
	}

	/**
	 * Always opens in EditARule mode, even when rs is null, unlike the bundle personalities, which
	 * switch to EditAnyRule for null.
	 */
	public RouterRuleSetDlg editRule(Personality p, RuleSet rs)
	{
		GeneralBundleRuleSetDlg rsd = new GeneralBundleRuleSetDlg(OrbitIO.getMainWindow());

		rsd.showMe(p.getOwner().getSubstrate().getKeyStr(), RouterRuleSetDlg.DialogMode.EditARule, rs);

		return rsd;
	}

	/**
	 * Does nothing, so routed counts reported for this personality are not stored anywhere.
	 */
	public void setNumRouted(Personality p, int routed)
	{
	}
}
