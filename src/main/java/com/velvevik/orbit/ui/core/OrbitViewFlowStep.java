/*
 * A flow step that stands for a named action in the current view, and that stores only the
 * action's key as an XML attribute. getBaseAction looks the key up in the action map of OrbitIO's
 * current view every time it is called. As a result, the step resolves against whichever view is
 * active at that moment, and yields null when the key, the view or the action map is missing.
 * getValue falls back to the key when the superclass has no NAME.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AAppView;
import com.velvevik.flowman.AbstractActionBasedStep;
import com.velvevik.flowman.Flow;
import com.velvevik.orbit.OrbitIO;

import javax.swing.Action;
import javax.swing.ActionMap;

import org.w3c.dom.Element;

public class OrbitViewFlowStep extends AbstractActionBasedStep {
    private static final String XATR_ACTIONKEY = "actionKey";
    
    /**
     * Serves both as the lookup key in the view's ActionMap and as the fallback NAME.
     */
    protected String mActionKey = null; //same as action name

    public OrbitViewFlowStep() {

    }

    public OrbitViewFlowStep(String actionKey) {
        mActionKey = actionKey;
    }

    /**
     * Copy constructor used by copy() to clone this step into another flow; only the key is copied
     * here.
     */
    public OrbitViewFlowStep(Flow flow, OrbitViewFlowStep src) {
        super(flow, src);

        mActionKey = src.mActionKey;
    }

    @Override
    public OrbitViewFlowStep copy(Flow toFlow) {
        return new OrbitViewFlowStep(toFlow, this);
    }

    @Override
    public boolean read(Element xe) {
        if (!super.read(xe)) {
            return false;
        }

        // DOM getAttribute returns an empty string for a missing attribute, so the length check
        // rejects both absent and blank keys, and read then reports failure.
        mActionKey = xe.getAttribute(XATR_ACTIONKEY);
        if (mActionKey==null || mActionKey.length()==0) {
            ALog.logWarn("No '%s' attribute is defined for the flow step '%s':\n%s", XATR_ACTIONKEY, this.getName());
            return false;
        }        
        return true;
    }

    @Override
    public boolean write(Element xe) {
        if (!super.write(xe)) {
            return false;
        }

        xe.setAttribute(XATR_ACTIONKEY, mActionKey);
        return true;
    }

    @Override
    public Object getValue(String key) {
        Object val = super.getValue(key);
        // Only NAME falls back to the key, and only when the superclass returns null for it.
        if (val==null&&key.equals(NAME)) {
            return mActionKey;
        }
        return val;
    }

    @Override
    public Action getBaseAction() {
        if (mActionKey==null) {
            return null;
        }
        // Looked up on every call rather than cached, so the result follows the currently active
        // view.
        AAppView v = OrbitIO.getCurView();
        if (v==null) {
            return null;
        }

        ActionMap am = v.getActions();
        if (am==null) {
            return null;
        }

        return am.get(mActionKey);
    }


}
