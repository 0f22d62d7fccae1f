package com.inet.setupwizard.api;

/**
 * Extension that is notified when the setup has executed all its steps.
 */
public interface SetupStepsExecutionListener
{
    /**
     * All pending steps were executed without failure.
     * @param serverWillBeRestarted true if a step requires a restart and the server restarts now
     */
    void setupCompleted( boolean serverWillBeRestarted );
}
