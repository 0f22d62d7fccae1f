package com.inet.setupwizard.api;

import javax.annotation.Nullable;

/**
 * A {@link SetupStep} that needs no settings: it is executed with an {@link EmptyStepConfig} and requires no
 * restart of the server.
 * @param <C> the type of the configuration, an {@link EmptyStepConfig}
 */
public abstract class AutoSetupStep<C extends EmptyStepConfig> extends SetupStep<C>
{
    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public C updateConfiguration( StepConfigurationStorage configurationStorage, StepsRepository stepsRepository,
                                  @Nullable C previousStepConfiguration, StepKey currentStepKey )
    {
        return previousStepConfiguration != null ? previousStepConfiguration : (C)new EmptyStepConfig();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesRequireToRestartServerAfterExecution( C configuration )
    {
        return false;
    }
}
