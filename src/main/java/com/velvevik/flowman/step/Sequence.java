/*
 * A group step that is as complete as the average of its children and yields results only once
 * that average reaches 1.0.
 */
package com.velvevik.flowman.step;

import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowIcons;
import com.velvevik.flowman.FlowStep;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

public class Sequence extends Group
{
    //  -- Object Methods --
    public Sequence() {

        setSmallIcon(FlowIcons.SEQUENCE);
    }

    public Sequence(Flow toFlow, Sequence src) {

        super(toFlow, src);

        setSmallIcon(FlowIcons.SEQUENCE);
    }

    public Sequence copy(Flow toFlow) {

        return new Sequence(toFlow, this);
    }

    public void actionPerformed(ActionEvent ae) {

        // Do nothing.
    }

    public float getComplete() {

        float done = 0f;

        // For example, children at 1.0, 0.5 and 0.0 sum to 1.5 and give 0.5.
        for (FlowStep s : mSteps)
            done += s.getComplete();

        return done / mSteps.size();
    }

    public Object getResult() {

        // Below full completion there is no result at all, not a partial list.
        if (getComplete() < 1.0f)
            return null;

        LinkedList<Object> results = new LinkedList<Object>();
        for (FlowStep s : mSteps) {
            if (s.getComplete() >= 1.0)
                results.add(s.getResult());
        }

        return results;
    }
}
