/*
 * Holds one prototype of each standard step type and registers them under the <Standard> group.
 * The static block names each prototype after its simple class name before any registration can
 * run. This overrides, for example, the Separator name that the SeparatorGroup constructor sets.
 */
package com.velvevik.flowman.ui;

import com.velvevik.flowman.FlowStep;
import com.velvevik.flowman.FlowStepRegistry;
import com.velvevik.flowman.step.Choice;
import com.velvevik.flowman.step.Group;
import com.velvevik.flowman.step.SeparatorGroup;
import com.velvevik.flowman.step.Sequence;
import com.velvevik.flowman.step.Simple;

import javax.swing.Action;

public class FMUtil
{
    //  -- Class Members --
    public static final String FLOWSTEPGRP = "<Standard>";

    //  -- Object Methods --
    private FMUtil() {
    }

    static final FlowStep[] standardSteps = {
        new Simple(),
        new Group(),
        new SeparatorGroup(),
        new Choice(),
        new Sequence(),
    };

    static {

        for (FlowStep step : standardSteps)
            step.putValue(Action.NAME, step.getClass().getSimpleName());
    }

    public static void registerStandardSteps() {

        for (FlowStep step : standardSteps)
            FlowStepRegistry.registerStep(FLOWSTEPGRP, step.getName(), step);
    }
}
