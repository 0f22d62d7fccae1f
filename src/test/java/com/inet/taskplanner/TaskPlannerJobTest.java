/*
 * Registers a job factory and a result action factory with the plugin manager, then adds a task
 * that names both by their extension names and fires once on a time trigger about one second
 * ahead. The job turns the "name" property of its definition into one text result, and the planner
 * hands the job's result containers to the action, which joins their text and completes the shared
 * RECEIVED future. The test blocks on that future, polls the execution to its end, checks it for
 * errors, reloads the tasks and reads the property back. The BeforeAll method points the file
 * persistence at a temporary home before the test starts the planner.
 */
package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.StringTextResult;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.taskplanner.server.api.trigger.TimeTriggerBuilder;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;

/**
 * A task whose job comes from a registered factory runs on its trigger and hands the result of the job to its result
 * action.
 */
public class TaskPlannerJobTest
{
    /** what the result action got */
    private static final CompletableFuture<String> RECEIVED = new CompletableFuture<>();

    /**
     * The task planner stores its tasks in the file persistence: let it use a new folder below a temporary home.
     * @throws Exception if the folder can't be made
     */
    @BeforeAll
    public static void persistenceInTemporaryFolder() throws Exception
    {
        // Each run gets a new home folder, so the persistence begins without tasks stored by
        // earlier runs.
        System.setProperty( "user.home", Files.createTempDirectory( "taskplanner-test" ).toString() );
        // defaultAppName is set through reflection; null is the target because the field is
        // static, so the value applies to the whole factory class.
        Field appName = FilePersistenceFactory.class.getDeclaredField( "defaultAppName" );
        appName.setAccessible( true );
        appName.set( null, "taskplannertest" );
    }

    /**
     * A job that greets the name in its definition.
     */
    static class GreetJobFactory extends JobFactory<Job>
    {
        GreetJobFactory()
        {
            // The JobDefinition in the test names this same string, and the two must match for the
            // planner to pick this factory.
            super( "job.test.greet" );
        }

        @Override
        public JobInfo getInformation( GUID taskID )
        {
            return new JobInfo( getExtensionName(), "Greet", "Greets a name", null, null, null, Collections.emptyList(), null );
        }

        @Override
        protected void validate( JobDefinition definition, GUID taskID )
        {
            // every name is fine
        }

        @Override
        protected void validateCondition( JobDefinition definition )
        {
            // no condition
        }

        @Override
        protected Job createInstanceFrom( JobDefinition definition, GUID taskID )
        {
            // The property is read once, when the instance is created, and the anonymous job keeps
            // that value for its run.
            String name = definition.getProperty( "name" );
            return new Job( definition.getCondition() ) {
                @Override
                protected JobResultContainer run()
                {
                    // With the name "planner" the single result is "Hello planner", the exact
                    // string the test waits for.
                    return new ResultContainer( List.of( new StringTextResult( "Hello " + name, "text/plain" ) ) );
                }

                @Override
                protected boolean evaluateCondition( ConditionDefinition condition )
                {
                    // Returning true lets the job's result go on to the result action; the test
                    // checks isConditionMet for this afterwards.
                    return true;
                }
            };
        }

        @Override
        public JobSummaryInfo getSummary( JobDefinition definition )
        {
            return new JobSummaryInfo( null, null );
        }

        @Override
        public List<ResultFlavor> getResultFlavors( JobDefinition definition )
        {
            // TEXT is the only flavor this job offers, and it is the one flavor the keep action
            // supports, so the result can be handed from the job to the action.
            return List.of( ResultFlavor.TEXT );
        }
    }

    /**
     * A result action that keeps the text results it gets.
     */
    static class KeepTextActionFactory extends ResultActionFactory<ResultAction>
    {
        KeepTextActionFactory()
        {
            super( "result.test.keep" );
        }

        @Override
        public ResultActionInfo getInformation( GUID taskID )
        {
            // Extension name and supported flavors are what the planner matches against the task's
            // ResultActionDefinition.
            return new ResultActionInfo( getExtensionName(), "Keep", "Keeps the text", null, null, Collections.emptyList() );
        }

        @Override
        public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
        {
            return List.of( ResultFlavor.TEXT );
        }

        @Override
        public SummaryInfo getSummary( ResultActionDefinition definition )
        {
            return new SummaryInfo( null );
        }

        @Override
        protected void validate( ResultActionDefinition definition, GUID taskID )
        {
            // nothing to check
        }

        @Override
        protected ResultAction createInstanceFrom( ResultActionDefinition definition, GUID taskID )
        {
            return new ResultAction() {
                @Override
                public void handle( List<JobResultContainer> jobResults ) throws TaskExecutionException
                {
                    StringBuilder text = new StringBuilder();
                    for( JobResultContainer container : jobResults )
                    {
                        // Only the TEXT results of each container are joined, in the order of the
                        // containers and their results.
                        for( Result result : container.getResults( ResultFlavor.TEXT ) )
                        {
                            try
                            {
                                text.append( ( (TextResult)result ).getText() );
                            }
                            catch( IOException ex )
                            {
                                // A failing getText is wrapped so that the task execution ends
                                // with that error instead of completing the future with partial
                                // text.
                                throw new TaskExecutionException( ex );
                            }
                        }
                    }
                    // A CompletableFuture takes only its first completion, so a later run of this
                    // action would not change the value the test reads.
                    RECEIVED.complete( text.toString() );
                }
            };
        }
    }

    /**
     * The task runs on its time trigger and the text of its job reaches the result action.
     * @throws Exception if the task does not run in time
     */
    @Test
    public void jobResultReachesResultAction() throws Exception
    {
        // register the factories as the plugins do in registerExtension
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The factories are registered before the task is added, since the definitions refer to
        // them by extension name only.
        spm.register( JobFactory.class, new GreetJobFactory() );
        spm.register( ResultActionFactory.class, new KeepTextActionFactory() );

        TaskDefinition task = new TaskDefinition( "greeting" );
        JobDefinition job = new JobDefinition( "job.test.greet" );
        job.setProperty( "name", "planner" );
        task.addJob( job );
        task.addResultAction( new ResultActionDefinition( "result.test.keep" ) );
        TaskPlanner planner = TaskPlanner.getInstance();
        // The planner is started before the trigger is built, so the one-second lead of the start
        // date is not spent on starting up.
        planner.start();
        // the start date must still lie ahead when the task is added, also on a busy machine
        task.addTrigger( new TimeTriggerBuilder().withStartDate( ZonedDateTime.now().plusSeconds( 1 ) ).create() );
        try
        {
            GUID id = planner.addTask( task, null );
            // Waits at most 30 seconds for the action; on timeout get throws and the test fails.
            assertEquals( "Hello planner", RECEIVED.get( 30, TimeUnit.SECONDS ) );
            TaskExecution execution = planner.getTaskExecution( id );
            assertNotNull( execution );
            // The action can complete the future before the execution is marked as finished, so
            // this polls up to 100 times 50 ms, about five seconds.
            for( int i = 0; i < 100 && execution.isRunning(); i++ )
            {
                Thread.sleep( 50 );
            }
            assertNull( execution.getError() );
            assertTrue( execution.isConditionMet() );
            // After the reload the job property is read again from the planner, checking that the
            // stored definition kept "planner".
            TaskPlannerForUsers.getInstance().reloadAll();
            assertEquals( "planner", planner.getTaskDefinition( id ).getJobs().get( 0 ).getProperty( "name" ) );
            planner.removeTask( id );
        }
        finally
        {
            // Stopping in finally leaves the planner stopped even after a failed assertion or a
            // timeout.
            planner.stop();
        }
    }
}
