package com.inet.setupwizard.api;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A step of the setup which the server executes after a new installation or an update. Plugins register their
 * steps with <code>ServerPluginManager.register( SetupStep.class, step )</code>. The setup executes every step
 * that {@link #hasPendingTasks() has pending tasks} in the order of the {@link #getPriority() priority}.
 * @param <C> the type of the configuration of the step
 */
public abstract class SetupStep<C extends StepConfiguration>
{
    /**
     * Limits how often a step is executed.
     */
    public enum ExecutionRestriction
    {
        /** The step is executed whenever it has pending tasks. */
        NONE,
        /** The step is executed at most once; after it succeeded it is never executed again. */
        ONLY_ONCE
    }

    private volatile StepExecutionProgressListener progressListener;

    /**
     * @return the unique key of this step
     */
    @Nonnull
    public abstract StepKey stepKey();

    /**
     * @return the translated name of this step
     */
    public abstract String getStepDisplayName();

    /**
     * Whether this step has work to do. A step without pending tasks is not executed.
     * @return true if the step should be executed
     */
    public abstract boolean hasPendingTasks();

    /**
     * Execute this step. Problems that do not stop the step are reported to {@link StepExecutionWarnings#get()}.
     * @param configuration the configuration computed by
     *            {@link #updateConfiguration(StepConfigurationStorage, StepsRepository, StepConfiguration, StepKey)}
     * @param metaData data of the setup run, shared by all steps
     * @throws StepExecutionException if the step failed; the setup stops
     */
    public abstract void execute( C configuration, Map<String, String> metaData ) throws StepExecutionException;

    /**
     * @return the priority; steps with a lower priority are executed first
     */
    @Nonnull
    public abstract SetupStepPriority getPriority();

    /**
     * The message that describes what this step does when it is executed with the configuration.
     * @param configuration the configuration
     * @return the message or null if there is nothing to tell
     */
    @Nullable
    public abstract InfoMessageGetter getExecutionInfoMessage( C configuration );

    /**
     * Compute the configuration of this step before it is executed.
     * @param configurationStorage the configurations of the steps of this setup
     * @param stepsRepository all steps of this setup
     * @param previousStepConfiguration the previous configuration of this step or null
     * @param currentStepKey the key of the step whose configuration changed
     * @return the configuration of this step
     */
    public abstract C updateConfiguration( StepConfigurationStorage configurationStorage, StepsRepository stepsRepository,
                                           @Nullable C previousStepConfiguration, StepKey currentStepKey );

    /**
     * @param configuration the configuration
     * @return true if the server must be restarted after this step was executed with the configuration
     */
    public abstract boolean doesRequireToRestartServerAfterExecution( C configuration );

    /**
     * Whether the step changes data so that an older version of the server cannot use it anymore.
     * @param configuration the configuration
     * @return true if the execution cannot be undone; false by default
     */
    public boolean willPerformIrreversibleMigration( C configuration )
    {
        return false;
    }

    /**
     * @return how often the step may be executed; {@link ExecutionRestriction#NONE} by default
     */
    @Nonnull
    public ExecutionRestriction getExecutionRestriction()
    {
        return ExecutionRestriction.NONE;
    }

    /**
     * The listener that receives the progress of this step while it is executed.
     * @return the listener
     */
    @Nonnull
    protected StepExecutionProgressListener getStepExecutionProgressListener()
    {
        StepExecutionProgressListener listener = progressListener;
        if( listener == null )
        {
            return message -> SetupLogger.LOGGER.info( "[" + stepKey() + "] " + message.getMessage() );
        }
        return listener;
    }

    /**
     * Set by the setup before the step is executed.
     * @param listener the listener or null
     */
    void setStepExecutionProgressListener( @Nullable StepExecutionProgressListener listener )
    {
        progressListener = listener;
    }
}
