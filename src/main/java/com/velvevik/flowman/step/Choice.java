/*
 * A group step that counts as done once any one child is done, with completeness all or nothing,
 * and whose result is the first complete child's result. For children at 0.4 and 1.0, getComplete
 * gives 1.0 and getResult gives the second child's result; with none complete they give 0.0 and
 * null.
 */
package com.velvevik.flowman.step;

import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowIcons;
import com.velvevik.flowman.FlowStep;

import java.awt.event.ActionEvent;

public class Choice extends Group
{
    //  -- Object Methods --
    public Choice() {

        setSmallIcon(FlowIcons.CHOICE);
    }

    public Choice(Flow toFlow, Choice src) {

        super(toFlow, src);

        setSmallIcon(FlowIcons.CHOICE);
    }

    public Choice copy(Flow toFlow) {

        return new Choice(toFlow, this);
    }

    public void actionPerformed(ActionEvent ae) {

        // Do nothing.
    }

    public float getComplete() {

        for (FlowStep s : mSteps) {
            if (s.getComplete() >= 1.0f)
                return 1.0f;
        }

        return 0.0f;
    }

    public Object getResult() {

        for (FlowStep s : mSteps) {
            if (s.getComplete() >= 1.0f)
                return s.getResult();
        }

        return null;
    }
}
