/*
 * A flow step whose action is a BeanShell script read from and written to XML, with an optional
 * second script that decides whether the step is enabled. Both scripts are evaluated by the owning
 * flow when one is set, and otherwise by the global Cp evaluator. Running the step shows a small
 * progress window and queues the evaluation on the event thread. The result is stored for
 * getResult and the window is then closed. Completion is 0 or 1, depending on whether
 * actionPerformed has run since resetState.
 */
package com.velvevik.flowman;

import bsh.EvalError;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.xml.AXDomUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Date;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

public class ScriptedFlowStep extends AbstractFlowStep {

    /**
     * Sub-element of the "flowStep" element that holds the associated
     * script.
     */
    public static final String XELEM_SCRIPT = "script";

    /**
     * Sub-element of the "flowStep" element that holds the associated
     * script to decide whether the flow step is enabled or not.
     */
    public static final String XELEM_ENABLED = "enabled";

    /**
     * A null value means the step has no action; hasAction checks exactly this.
     */
    protected String mScript = null;
    protected String mEnabledScript = null;
    /**
     * Set by actionPerformed even when there is no script, and cleared by resetState.
     */
    protected Date mLastPerformed = null;
    protected Object mLastResult = null;

    public ScriptedFlowStep() {
    }

    /**
     * Only the scripts are copied; the last run time and result are not, so the copy starts
     * incomplete.
     */
    public ScriptedFlowStep(Flow toFlow, ScriptedFlowStep src) {
        super(toFlow, src);
        mScript = src.mScript;
        mEnabledScript = src.mEnabledScript;
    }

    public String getScript() {
        return ((mScript == null) ? "" : mScript);
    }

    public void setScript(String script) {
        mScript = script;
    }

    public String getEnabledScript() {
        return ((mEnabledScript == null) ? "" : mEnabledScript);
    }

    public void setEnabledScript(String script) {
        mEnabledScript = script;
    }

    /**
     * Throws EvalError to the caller; eval below uses the same routing without a checked
     * exception.
     */
    protected Object evalThrowError(String s) throws bsh.EvalError {
        if (mFlow != null) {
            return mFlow.evalThrowError(s);

        } else {
            return Cp.getCp().evalThrowError(s);
        }
    }

    protected Object eval(String s) {
        if (mFlow != null) {
            return mFlow.eval(s);

        } else {
            return Cp.getCp().eval(s);
        }
    }

    public ScriptedFlowStep copy(Flow toFlow) {
        return new ScriptedFlowStep(toFlow, this);
    }

    @Override
    public boolean read(Element xe) {
        if (!super.read(xe)) {
            return false;
        }
        // Supports two formats. When the element has child elements, both scripts come from the
        // named sub-elements. Otherwise, the element's whole text is the script. If the script
        // sub-element is missing, mScript keeps its previous value.
        if (AXDomUtil.getChildElems(xe).hasNext()) {
            Element xeScript = AXDomUtil.getNamedElement(xe, XELEM_SCRIPT);
            if (xeScript == null) {
                ALog.logWarn(
                        "No script is defined for the flow step '%s':\n%s",
                        getName());
            } else {
                mScript = xeScript.getTextContent();
            }

            Element xeEnabled = AXDomUtil.getNamedElement(xe, XELEM_ENABLED);
            if (xeEnabled != null) {
                mEnabledScript = xeEnabled.getTextContent();
            }

        } else {
            mScript = xe.getTextContent();
        }

        return true;
    }

    @Override
    public boolean write(Element xe) {
        if (!super.write(xe)) {
            return false;
        }

        // The script element is always written as CDATA. The enabled element is written only when
        // its script is non-empty, which matches read treating that element as optional.
        Element xeScript = AXDomUtil.addElement(xe, XELEM_SCRIPT);
        CDATASection cdataScript = xe.getOwnerDocument().createCDATASection(
                mScript);
        xeScript.appendChild(cdataScript);

        if (getEnabledScript().length() > 0) {
            Element xeEnabledScript = AXDomUtil.addElement(xe, XELEM_ENABLED);
            CDATASection cdataEnabledScript = xe.getOwnerDocument()
                    .createCDATASection(mEnabledScript);
            xeEnabledScript.appendChild(cdataEnabledScript);
        }

        return true;
    }

    @Override
    public boolean hasAction() {
        return (mScript != null);
    }

    @Override
    public boolean isEnabled() {
        // A null or blank enabled script means the step is always enabled. A result that is not a
        // Boolean counts as disabled.
        if ((mEnabledScript == null) || (mEnabledScript.trim().length() == 0)) {
            return true;
        }

        try {
            Object o = evalThrowError(mEnabledScript);
            if (o instanceof Boolean) {
                return ((Boolean) o).booleanValue();
            }
            return false;

        } catch (bsh.EvalError ee) {
            // The error is logged later on the event queue rather than inside this call, and the
            // step reports disabled meanwhile.
            EventQueue.invokeLater(() -> ALog.logError(ee,
                    "An error occurred during evaluation of the 'enabled' script associated with the flow step '%s':\n%s",
                    getName(), mEnabledScript));
            return false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // run only shows the window and queues the script, so this method returns before the
        // script has been evaluated. The step is marked performed at once, even when it has no
        // script.
        if (mScript != null) {
            Window owner = null;
            AApp app = AApp.getApp();
            if (app != null) {
                owner = app.getMainWin();
            }
            ScriptRunner sr = new ScriptRunner(owner);
            sr.run();
        }
        mLastPerformed = new Date();
    }

    @Override
    public float getComplete() {
        return (mLastPerformed == null) ? 0.0f : 1.0f;
    }

    @Override
    public void resetState() {
        mLastPerformed = null;
    }

    @Override
    public Object getResult() {
        return mLastResult;
    }

    /**
     * An undecorated, modeless, pinned window that shows a progress message while the script runs.
     * Removing CloseDialogAction keeps the dialog's close action from dismissing it.
     */
    protected class ScriptRunner extends AFloatWindow {

        protected Thread mThread = null;

        public ScriptRunner(Window owner) {
            super(owner);

            setPinnable(false);
            setPinned(true);
            setUndecorated(true);
            setModalityType(Dialog.ModalityType.MODELESS);
            setRecallBounds(false);

            // make sure the Close dialog action is not active
            getRootPane().getActionMap().remove("CloseDialogAction");

            // construct
            GridBagManager layout = GridBagManager
                    .layout((Container) getContentPane());

            // Falls back to "Step" when the description is null or empty.
            String name = ScriptedFlowStep.this.getDesc();
            if ((name == null) || (name.length() == 0)) {
                name = "Step";
            }

            layout.add(String.format("Flow step '%s' in progress...", name));

            pack();

            // center
            UIUtil.center(this);
        }

        public void run() {
            setVisible(true);
            // The task is queued rather than run directly, so the window is shown before the
            // evaluation occupies the event thread.
            EventQueue.invokeLater(mTask);
        }

        /**
         * On an evaluation error the result is set to null. The finally block queues the window
         * close, so the window closes whether or not the script succeeds.
         */
        protected Runnable mTask = () -> {
            try {
                mLastResult = evalThrowError(mScript);

            } catch (bsh.EvalError e) {
                mLastResult = null;
                ALog.logError(e,
                        "An error occurred during evaluation of the script associated with the flow step '%s':\n%s",
                        ScriptedFlowStep.this.getName(), mScript);

            } finally {
                EventQueue.invokeLater(() -> UIUtil.closeWindow(this));
            }
        };
    }
}
