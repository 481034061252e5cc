/*
 * Defines a flow step whose Swing Action comes from a script rather than from code. The script
 * text is read from and written to a GetAction child element of the step's XML. On the first call
 * to getBaseAction the script is evaluated through Cp, and an Action result is cached for later
 * calls. Any other result, or an evaluation error, is logged and leaves the cache empty. Copies
 * carry the script but not the cached Action, so each copy evaluates the script itself.
 */
package com.velvevik.flowman.step;

import bsh.EvalError;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADecoratedIcon;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.flowman.AbstractActionBasedStep;
import com.velvevik.flowman.Flow;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.Icon;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

public class ActionBasedStep extends AbstractActionBasedStep
{
    /**
     * Name of the child element holding the script; read fails without it and write always adds
     * one.
     */
    public static final String XELEM_GETACTION = "GetAction";

    //  -- Object Members --
    protected boolean mDebug = Flow.DEBUG;

    protected String mGetActionScript = null;

    /**
     * Cached script result; it stays null until an evaluation returns an Action, so a failed
     * evaluation is retried on every call.
     */
    protected Action  mAction = null;

    //  -- Object Methods --
    public ActionBasedStep() {

        initIcon();
    }

    public ActionBasedStep(String name) {

        this();
        putValue(Action.NAME, name);
    }

    public ActionBasedStep(Flow flow, ActionBasedStep src) {

        super(flow, src);

        mGetActionScript = src.mGetActionScript;

        initIcon();
    }

    /**
     * Builds a gray 12-by-12 color icon centered on a clear 16-by-16 one as the default small
     * icon.
     */
    private void initIcon() {

        Icon background = new AColorIcon(16, 16, AColor.CLEAR, AColor.CLEAR);
        Icon foreground = new AColorIcon(12, 12, AColor.CLEAR, Color.GRAY);

        setSmallIcon(new ADecoratedIcon(background, foreground,
                                        ADecoratedIcon.POSX.CENTER, ADecoratedIcon.POSY.CENTER));
    }

    public ActionBasedStep copy(Flow toFlow) {

        return new ActionBasedStep(toFlow, this);
    }

    public boolean read(Element xe) {

        if (!super.read(xe))
            return false;

        Element xeGetAction = AXDomUtil.getNamedElement(xe, XELEM_GETACTION);

        if (xeGetAction == null) {
            ALog.logError("Unable to read 'ActionBased' flow step as there is no '%s' element.",
                          XELEM_GETACTION);
            return false;
        }

        // getTextContent includes CDATA content, which is how write stores the script.
        mGetActionScript = xeGetAction.getTextContent();

        return true;
    }

    public boolean write(Element xe) {

        if (!super.write(xe))
            return false;

        Element xeGetAction = AXDomUtil.addElement(xe, XELEM_GETACTION);

        // CDATA keeps characters such as < and & in the script from needing XML escaping.
        CDATASection cdata =
            xe.getOwnerDocument().createCDATASection(mGetActionScript);

        xeGetAction.appendChild(cdata);

        return true;
    }

    public Action getBaseAction() {

        if (mAction == null) {

            try {
                Object o = Cp.getCp().evalThrowError(mGetActionScript);

                if (o instanceof Action)
                    mAction = (Action)o;
                else {
                    String returnedType = (o == null) ? "null" : o.getClass().getName();
                    ALog.logError("The script provided to retrieve the Action for " +
                                  "an ActionBasedStep did not return an Action object, " +
                                  "it returned '%s':\n%s", returnedType, mGetActionScript);
                }
            }
            catch (EvalError e) {
                ALog.log(((mDebug) ? ALog.LVL_ERR : ALog.LVL_DEBUG), e,
                         "An error occurred during evaluation of an action retrieval " +
                         "script for an ActionBasedStep:\n%s", mGetActionScript);
            }
        }

        return mAction;
    }

    //  -- Object Accessors --
    public void setGetActionScript(String script) {

        mGetActionScript = script;
    }
}
