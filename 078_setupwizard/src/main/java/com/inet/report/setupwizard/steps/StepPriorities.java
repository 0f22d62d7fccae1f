package com.inet.report.setupwizard.steps;

import com.inet.setupwizard.api.SetupStepPriority;

/**
 * Priorities for the registered setup steps.
 */
public class StepPriorities {

    /** Priority for steps that should run as early as possible. */
    public static final SetupStepPriority EARLY_PRIORITY = new SetupStepPriority(5);

    /** Priority for steps that should run late. */
    public static final SetupStepPriority LATE_PRIORITY = new SetupStepPriority(35);

}
