/*
 * Gives route queue views per-type behaviour: column and pin-type labels, pad icons, the pin types
 * at the from and to ends, factories for rule-set dialogs, a routed-count callback and a simple
 * flag. RouteQueueDlg.init registers one implementation per Personality according to its type.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;

import javax.swing.Icon;

/**
 * The RoutePersonalizer interface is used to customize the RouteQueue components on
 * Demand.
 */
public interface RoutePersonalizer
{
    public String getColumnToName();
    public String getColumnFromName();
    public String getFromPinTypeName();
    public String getToPinTypeName();
    public Icon fromPadIcon();
    public Icon toPadIcon();
    public PinTemplate.Type getFromPinType();
    public PinTemplate.Type getToPinType();
    public RouterRuleSetDlg createRule(Personality p);
    public RouterRuleSetDlg editRule(Personality p, RuleSet rs);
    public void setNumRouted(Personality p,int nRouted);
    public boolean isSimple();
}
