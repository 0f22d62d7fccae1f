package com.inet.setupwizard.api;

/**
 * The configuration with which a {@link SetupStep} is executed. A step computes it in
 * {@link SetupStep#updateConfiguration(StepConfigurationStorage, StepsRepository, StepConfiguration, StepKey)}.
 */
public interface StepConfiguration
{
    // marker of the configuration types
}
