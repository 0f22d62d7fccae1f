package com.inet.setupwizard.api;

/**
 * The configuration of a step that needs no settings, for example an {@link AutoSetupStep}.
 */
public class EmptyStepConfig implements StepConfiguration
{
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "EmptyStepConfig";
    }
}
