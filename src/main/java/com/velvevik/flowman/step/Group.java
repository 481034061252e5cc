/*
 * Holds an ordered list of child flow steps and treats them as one step with no Action of its own.
 * Children are read from and written to repeated step elements, deep-copied when the group is
 * copied, and reset together. Their completeness and results are combined into the group's own,
 * and subclasses override those combining rules.
 */
package com.velvevik.flowman.step;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.flowman.AbstractFlowStep;
import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowIcons;
import com.velvevik.flowman.FlowStep;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;

import org.w3c.dom.Element;

public class Group extends AbstractFlowStep
{
    //  -- Class Members --
    public static final String XATR_GROUPTYPE = "groupType";

    //  -- Object Members --
    protected ArrayList<FlowStep> mSteps = new ArrayList<FlowStep>();

    //  -- Object Methods --
    public Group() {

        setSmallIcon(FlowIcons.GROUP);
    }

    public Group(Flow flow, Group src) {

        super(flow, src);

        // Each child is copied with its own copy method into mFlow, the inherited flow field.
        for (FlowStep step : src.mSteps)
            mSteps.add(step.copy(mFlow));

        setSmallIcon(FlowIcons.GROUP);
    }

    public Group copy(Flow toFlow) {

        return new Group(toFlow, this);
    }

    public boolean read(Element xe) {

        if (!super.read(xe))
            return false;

        // Children are appended after any existing ones, and a step element for which
        // Flow.readStep returns null is skipped without failing the group.
        for (Element xeChoice : AXDomUtil.getChildElems(xe, "step")) {
            FlowStep step = Flow.readStep(mFlow, xeChoice);
            if (step != null)
                mSteps.add(step);
        }

        return true;
    }

    public boolean write(Element xe) {

        if (!super.write(xe))
            return false;

        for (FlowStep step : getSteps()) {
            // Stops at the first child that fails to write; step elements already added stay in
            // xe.
            if (!step.write(AXDomUtil.addElement(xe, "step")))
                return false;
        }

        return true;
    }

    public boolean hasAction() {

        return false;
    }

    public void actionPerformed(ActionEvent e) {

        // Ignore, as no Action to invoke.
    }

    public float getComplete() {

        float done = 0f;

        // Completeness is the highest child value, so 0.2 and 0.7 give 0.7, and no children give
        // 0.
        for (FlowStep s : mSteps)
            done = Math.max(done, s.getComplete());

        return done;
    }

    public void resetState() {

        for (FlowStep s : mSteps)
            s.resetState();
    }

    public Object getResult() {

        // Holds the results of complete children in list order; the list is never null and is
        // empty when none are complete.
        LinkedList<Object> results = new LinkedList<Object>();
        for (FlowStep s : mSteps) {
            if (s.getComplete() >= 1.0)
                results.add(s.getResult());
        }

        return results;
    }

    //  -- Object Accessors --
    public IterableIterator<FlowStep> getSteps() {

        return AIterableItr.itr(mSteps);
    }

    public void addChildStep(int index, FlowStep step) {

        mSteps.add(index, step);
    }

    public FlowStep removeChildStep(int index) {

        return mSteps.remove(index);
    }
}
