/*
 * A dialog opened over an owner window, with a mode enum that names editing one rule, editing any
 * rule, or creating one.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.ui.ADialog;

import java.awt.Window;

public class RouterRuleSetDlg extends ADialog {
	public static enum DialogMode {
		EditARule, EditAnyRule, CreateARule
	}

	public RouterRuleSetDlg(Window owner) {
		super(owner);
	}

	public RuleSet getRuleSet() {
		return null;

	}

}
