/*
 * A plain scripted flow step that differs from ScriptedFlowStep only in its
 * FlowIcons.SIMPLE_SQUARE icon, which is set again after the copy constructor's superclass call.
 */
package com.velvevik.flowman.step;

import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowIcons;
import com.velvevik.flowman.ScriptedFlowStep;

public class Simple extends ScriptedFlowStep
{
    //  -- Object Methods --
    public Simple() {

        setSmallIcon(FlowIcons.SIMPLE_SQUARE);
    }

    public Simple(Flow flow, Simple src) {

        super(flow, src);

        setSmallIcon(FlowIcons.SIMPLE_SQUARE);
    }

    public Simple copy(Flow toFlow) {

        return new Simple(toFlow, this);
    }
}
