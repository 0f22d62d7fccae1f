package com.inet.setupwizard.api;

import javax.annotation.Nonnull;

/**
 * Receives the progress of a {@link SetupStep} while it executes, for example while it waits for another part of
 * the server.
 */
@FunctionalInterface
public interface StepExecutionProgressListener
{
    /**
     * The step reached a new state.
     * @param message describes what the step does now
     */
    void progress( @Nonnull InfoMessageGetter message );
}
