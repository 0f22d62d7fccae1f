package com.inet.setupwizard.api;

import com.inet.config.internal.NodeRestarter;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Executes the {@link SetupStep}s registered at the {@link ServerPluginManager}: every step that has pending tasks,
 * in the order of the priority. The setup stops at the first failed step. When all steps succeeded, the
 * {@link SetupStepsExecutionListener}s are notified and the server is restarted if a step requires it.
 */
public class SetupStepsRunner
{
    /**
     * The persistence folder that records the steps with {@link SetupStep.ExecutionRestriction#ONLY_ONCE} that
     * were executed.
     */
    private static final String EXECUTED_STEPS = "setupwizard/executedsteps";

    private final StepConfigurationStorage configurationStorage = new StepConfigurationStorage();

    /**
     * The outcome of a setup run.
     */
    public static class Result
    {
        private final List<StepKey> executedSteps = new ArrayList<>();

        private final Map<StepKey, List<StepExecutionWarnings.Entry>> warnings = new LinkedHashMap<>();

        private StepKey failedStep;

        private Exception failure;

        private boolean restartRequired;

        /**
         * @return the keys of the executed steps in order, including the failed step
         */
        @Nonnull
        public List<StepKey> getExecutedSteps()
        {
            return Collections.unmodifiableList( executedSteps );
        }

        /**
         * @param key the key of a step
         * @return the messages the step reported while it executed
         */
        @Nonnull
        public List<StepExecutionWarnings.Entry> getWarnings( @Nonnull StepKey key )
        {
            List<StepExecutionWarnings.Entry> list = warnings.get( key );
            return list == null ? Collections.emptyList() : list;
        }

        /**
         * @return the key of the step that failed or null if the setup completed
         */
        @Nullable
        public StepKey getFailedStep()
        {
            return failedStep;
        }

        /**
         * @return the failure of the failed step or null
         */
        @Nullable
        public Exception getFailure()
        {
            return failure;
        }

        /**
         * @return true if an executed step requires a restart of the server
         */
        public boolean isRestartRequired()
        {
            return restartRequired;
        }
    }

    /**
     * Execute the pending steps.
     * @param pluginManager the manager at which the steps and listeners are registered
     * @return the outcome
     */
    @Nonnull
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public synchronized Result run( @Nonnull ServerPluginManager pluginManager )
    {
        List<SetupStep<?>> registered = new ArrayList<>();
        for( SetupStep step : pluginManager.get( SetupStep.class ) )
        {
            registered.add( step );
        }
        StepsRepository repository = new StepsRepository( registered );
        Map<String, String> metaData = new HashMap<>();
        Result result = new Result();
        SetupLogger.LOGGER.info( "[Setup] Check " + repository.getSteps().size() + " setup steps" );
        for( SetupStep<?> step : repository.getSteps() )
        {
            StepKey key = step.stepKey();
            try
            {
                if( step.getExecutionRestriction() == SetupStep.ExecutionRestriction.ONLY_ONCE && wasExecuted( key ) )
                {
                    SetupLogger.LOGGER.debug( "[Setup] Step '" + key + "' was already executed once" );
                    continue;
                }
                if( !step.hasPendingTasks() )
                {
                    SetupLogger.LOGGER.debug( "[Setup] Step '" + key + "' has no pending tasks" );
                    continue;
                }
                execute( step, repository, metaData, result );
            }
            catch( StepExecutionException | RuntimeException ex )
            {
                result.failedStep = key;
                result.failure = ex;
                SetupLogger.LOGGER.error( "[Setup] Step '" + key + "' failed, the setup stops", ex );
                return result;
            }
        }
        SetupLogger.LOGGER.info( "[Setup] Setup completed, executed steps: " + result.executedSteps );
        for( SetupStepsExecutionListener listener : pluginManager.get( SetupStepsExecutionListener.class ) )
        {
            try
            {
                listener.setupCompleted( result.restartRequired );
            }
            catch( Throwable th )
            {
                SetupLogger.LOGGER.error( th );
            }
        }
        for( ServerUrlProvider provider : pluginManager.get( ServerUrlProvider.class ) )
        {
            String url = provider.getServerUrl();
            if( url != null )
            {
                SetupLogger.LOGGER.info( "[Setup] The server can be reached at " + url );
            }
        }
        if( result.restartRequired )
        {
            SetupLogger.LOGGER.info( "[Setup] A step requires a restart of the server" );
            NodeRestarter.restartThisServerNode();
        }
        return result;
    }

    /**
     * Configure and execute a step that has pending tasks.
     * @param step the step
     * @param repository all steps
     * @param metaData the data of the run shared by the steps
     * @param result receives the outcome
     * @throws StepExecutionException if the step failed
     */
    @SuppressWarnings( "unchecked" )
    private <C extends StepConfiguration> void execute( SetupStep<C> step, StepsRepository repository, Map<String, String> metaData, Result result ) throws StepExecutionException
    {
        StepKey key = step.stepKey();
        C configuration = step.updateConfiguration( configurationStorage, repository, (C)configurationStorage.get( key ), key );
        configurationStorage.put( key, configuration );
        InfoMessageGetter info = step.getExecutionInfoMessage( configuration );
        SetupLogger.LOGGER.info( "[Setup] Execute step '" + step.getStepDisplayName() + "' (" + key + ", priority " + step.getPriority() + ")"
            + ( info != null ? ": " + info.getMessage() : "" ) );
        if( step.willPerformIrreversibleMigration( configuration ) )
        {
            SetupLogger.LOGGER.info( "[Setup] Step '" + key + "' performs a migration that cannot be undone" );
        }
        result.executedSteps.add( key );
        step.setStepExecutionProgressListener( message -> SetupLogger.LOGGER.info( "[" + key + "] " + message.getMessage() ) );
        StepExecutionWarnings warnings = StepExecutionWarnings.begin();
        try
        {
            step.execute( configuration, metaData );
        }
        finally
        {
            StepExecutionWarnings.end();
            step.setStepExecutionProgressListener( null );
            result.warnings.put( key, warnings.getEntries() );
        }
        if( step.getExecutionRestriction() == SetupStep.ExecutionRestriction.ONLY_ONCE )
        {
            markExecuted( key );
        }
        if( step.doesRequireToRestartServerAfterExecution( configuration ) )
        {
            result.restartRequired = true;
        }
    }

    /**
     * @param key the key of a step
     * @return true if the step was executed in an earlier setup run
     */
    private static boolean wasExecuted( StepKey key )
    {
        return executedEntry( key ).exists();
    }

    /**
     * Record that a step was executed.
     * @param key the key of the step
     */
    private static void markExecuted( StepKey key )
    {
        executedEntry( key ).setString( Long.toString( System.currentTimeMillis() ) );
    }

    private static PersistenceEntry executedEntry( StepKey key )
    {
        return Persistence.getInstance().resolve( EXECUTED_STEPS ).resolve( key.getKey() );
    }
}
