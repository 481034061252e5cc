/*
 * A group step shown without an icon and named Separator by default; copying keeps the source's
 * current name rather than resetting it.
 */
package com.velvevik.flowman.step;

import com.velvevik.flowman.Flow;

import javax.swing.Action;

public class SeparatorGroup extends Group
{
    //  -- Object Methods --
    public SeparatorGroup() {

        setSmallIcon(null);
        putValue(Action.NAME, "Separator");
    }

    public SeparatorGroup(Flow toFlow, SeparatorGroup src) {

        super(toFlow, src);

        setSmallIcon(null);
        putValue(Action.NAME, src.getValue(Action.NAME));
    }

    public SeparatorGroup copy(Flow toFlow) {

        return new SeparatorGroup(toFlow, this);
    }
}
