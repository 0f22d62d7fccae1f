package com.inet.report.setupwizard.steps;

import com.inet.setupwizard.api.SetupStepPriority;

/**
 * Holder for the priorities of steps of this plugin
 */
public class StepPriorities {
	/**
     * Priority for early steps.
     */
	public static final SetupStepPriority EARLY = new SetupStepPriority(5);
	
	/**
     * Priority for middle steps.
     */
    public static final SetupStepPriority MIDDLE = new SetupStepPriority(35);
	
    /**
     * Priority for late steps.
     */
    public static final SetupStepPriority LATE = new SetupStepPriority(71);
}
