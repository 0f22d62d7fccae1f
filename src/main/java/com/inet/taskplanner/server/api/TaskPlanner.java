package com.inet.taskplanner.server.api;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Holds the tasks, starts them on their triggers and runs them: the jobs of a task run one after the other (once for
 * each entry of the series of the task, if it has one), then the result actions of the task get the results of all
 * jobs. The factories of jobs, result actions and series are the extensions registered with the
 * {@link ServerPluginManager} under the extension names that the definitions name.
 */
public class TaskPlanner
{
    /** the permission to use the task planner */
    public static final Permission               PERMISSION_TASKPLANNER = Permission.valueOfExistingOrCreate( "taskplanner" );

    private static final TaskPlanner             INSTANCE               = new TaskPlanner();

    private final Map<GUID, Task>                tasks                  = new ConcurrentHashMap<>();

    private final ExecutorService                runner                 = Executors.newCachedThreadPool( r -> {
        Thread thread = new Thread( r, "TaskPlanner task" );
        thread.setDaemon( true );
        return thread;
    } );

    private ScheduledExecutorService             scheduler;

    /**
     * A stored task.
     */
    private static class Task
    {
        private TaskDefinition     definition;

        private final GUID         owner;

        private TaskExecution      execution;

        private ScheduledFuture<?> next;

        private Task( TaskDefinition definition, GUID owner )
        {
            this.definition = definition;
            this.owner = owner;
        }
    }

    /**
     * @return the task planner
     */
    @Nonnull
    public static TaskPlanner getInstance()
    {
        return INSTANCE;
    }

    /**
     * Start to fire the triggers of the activated tasks.
     */
    public synchronized void start()
    {
        if( scheduler == null )
        {
            scheduler = Executors.newSingleThreadScheduledExecutor( r -> {
                Thread thread = new Thread( r, "TaskPlanner trigger" );
                thread.setDaemon( true );
                return thread;
            } );
            tasks.keySet().forEach( this::schedule );
        }
    }

    /**
     * Stop to fire triggers and stop the running tasks.
     */
    public synchronized void stop()
    {
        if( scheduler != null )
        {
            scheduler.shutdownNow();
            scheduler = null;
        }
        for( Task task : tasks.values() )
        {
            task.next = null;
            if( task.execution != null && task.execution.isRunning() )
            {
                task.execution.stop();
            }
        }
    }

    /**
     * Add a task.
     * @param definition the task
     * @param owner the user that owns the task
     * @return the ID of the new task
     */
    @Nonnull
    public GUID addTask( @Nonnull TaskDefinition definition, @Nullable GUID owner )
    {
        GUID id = GUID.generateNew();
        tasks.put( id, new Task( definition, owner ) );
        TaskPlannerForUsers.getInstance().store( id, definition, owner );
        schedule( id );
        return id;
    }

    /**
     * Put a stored task back under its ID, replacing the definition of a task with this ID.
     * @param taskID the ID of the task
     * @param definition the task
     * @param owner the user that owns the task
     */
    public void restoreTask( @Nonnull GUID taskID, @Nonnull TaskDefinition definition, @Nullable GUID owner )
    {
        Task task = tasks.get( taskID );
        if( task == null || !java.util.Objects.equals( task.owner, owner ) )
        {
            Task restored = new Task( definition, owner );
            if( task != null )
            {
                restored.execution = task.execution;
            }
            tasks.put( taskID, restored );
        }
        else
        {
            task.definition = definition;
        }
        schedule( taskID );
    }

    /**
     * Replace the definition of a task; its triggers are planned anew.
     * @param taskID the task
     * @param definition the new definition; null changes nothing
     * @throws IllegalArgumentException if there is no such task
     */
    public void updateTask( @Nonnull GUID taskID, @Nullable TaskDefinition definition )
    {
        Task task = getTask( taskID );
        if( definition != null )
        {
            task.definition = definition;
            TaskPlannerForUsers.getInstance().store( taskID, definition, task.owner );
            schedule( taskID );
        }
    }

    /**
     * Remove a task; a running execution is stopped.
     * @param taskID the task
     */
    public void removeTask( @Nonnull GUID taskID )
    {
        Task task = tasks.remove( taskID );
        if( task != null )
        {
            TaskPlannerForUsers.getInstance().remove( taskID );
            if( task.next != null )
            {
                task.next.cancel( false );
            }
            if( task.execution != null )
            {
                task.execution.stop();
            }
        }
    }

    /**
     * @return the IDs of all tasks
     */
    @Nonnull
    public List<GUID> getAllTaskIDs()
    {
        return new ArrayList<>( tasks.keySet() );
    }

    /**
     * @param taskID the task
     * @return the definition or null if there is no such task
     */
    @Nullable
    public TaskDefinition getTaskDefinition( @Nonnull GUID taskID )
    {
        Task task = tasks.get( taskID );
        return task == null ? null : task.definition;
    }

    /**
     * @param taskID the task
     * @return the owner or null
     */
    @Nullable
    public GUID getOwner( @Nonnull GUID taskID )
    {
        Task task = tasks.get( taskID );
        return task == null ? null : task.owner;
    }

    /**
     * @param taskID the task
     * @return the current or last execution or null if the task has not run yet
     */
    @Nullable
    public TaskExecution getTaskExecution( @Nonnull GUID taskID )
    {
        Task task = tasks.get( taskID );
        return task == null ? null : task.execution;
    }

    /**
     * Start a task now, in the background, whether it is activated or not. If it runs already nothing happens.
     * @param taskID the task
     * @return the execution
     * @throws IllegalArgumentException if there is no such task
     */
    @Nonnull
    public TaskExecution executeTask( @Nonnull GUID taskID )
    {
        Task task = getTask( taskID );
        TaskExecution execution;
        synchronized( task )
        {
            if( task.execution != null && task.execution.isRunning() )
            {
                return task.execution;
            }
            execution = new TaskExecution();
            execution.started();
            task.execution = execution;
        }
        runner.execute( () -> run( taskID, task.definition, execution ) );
        return execution;
    }

    /**
     * @param taskID the ID
     * @return the task
     */
    private Task getTask( GUID taskID )
    {
        Task task = tasks.get( taskID );
        if( task == null )
        {
            throw new IllegalArgumentException( "No task " + taskID );
        }
        return task;
    }

    /**
     * Plan the next start of a task on its triggers, if the planner is started and the task activated.
     * @param taskID the task
     */
    private synchronized void schedule( GUID taskID )
    {
        Task task = tasks.get( taskID );
        if( task == null )
        {
            return;
        }
        if( task.next != null )
        {
            task.next.cancel( false );
            task.next = null;
        }
        if( scheduler == null || !task.definition.isActivated() )
        {
            return;
        }
        ZonedDateTime now = ZonedDateTime.now();
        ZonedDateTime next = null;
        for( TriggerDefinition trigger : task.definition.getTriggers() )
        {
            try
            {
                ZonedDateTime time = trigger.getNextFireTime( now );
                if( time != null && ( next == null || time.isBefore( next ) ) )
                {
                    next = time;
                }
            }
            catch( RuntimeException ex )
            {
                TaskPlannerServerPlugin.LOGGER.error( "Trigger of task " + taskID + " can't be read: " + ex.getMessage() );
            }
        }
        if( next != null )
        {
            long delay = Math.max( 0, next.toInstant().toEpochMilli() - System.currentTimeMillis() );
            task.next = scheduler.schedule( () -> {
                executeTask( taskID );
                schedule( taskID );
            }, delay, TimeUnit.MILLISECONDS );
        }
    }

    /**
     * Run a task.
     * @param taskID the task
     * @param definition the definition
     * @param execution the state to update
     */
    private void run( GUID taskID, TaskDefinition definition, TaskExecution execution )
    {
        Throwable failure = null;
        GUID owner = getOwner( taskID );
        // the task runs as its owner, so what depends on the user (e.g. the printers the user may use) sees the owner
        try( UserAccountScope scope = owner == null ? null : UserAccountScope.create( owner ) )
        {
            SeriesDefinition seriesDefinition = definition.getSeries();
            if( seriesDefinition == null )
            {
                runOnce( taskID, definition, Collections.emptyMap(), execution );
            }
            else
            {
                SeriesFactory<?> factory = getFactory( SeriesFactory.class, seriesDefinition );
                Series series = (Series)factory.createInstance( seriesDefinition, taskID );
                try
                {
                    for( Map<String, String> entry : series )
                    {
                        if( execution.isStopped() )
                        {
                            break;
                        }
                        seriesDefinition.setCachedKeys( entry.keySet() );
                        runOnce( taskID, definition, entry, execution );
                    }
                }
                finally
                {
                    series.cleanUp( execution.isStopped() );
                }
            }
        }
        catch( Throwable ex )
        {
            failure = ex;
            TaskPlannerServerPlugin.LOGGER.error( "Task " + taskID + " (" + definition.getName() + ") failed" );
            TaskPlannerServerPlugin.LOGGER.error( ex );
        }
        finally
        {
            execution.finished( failure );
        }
    }

    /**
     * Run the jobs and, if all their conditions are met, the result actions once.
     * @param taskID the task
     * @param definition the definition
     * @param seriesEntry the values of the placeholders of the current series entry
     * @param execution the state to update
     * @throws Exception if a job or a result action failed
     */
    private void runOnce( GUID taskID, TaskDefinition definition, Map<String, String> seriesEntry, TaskExecution execution ) throws Exception
    {
        List<JobResultContainer> results = new ArrayList<>();
        try
        {
            boolean conditionMet = true;
            for( JobDefinition jobDefinition : definition.getJobs() )
            {
                if( execution.isStopped() )
                {
                    return;
                }
                JobFactory<?> factory = getFactory( JobFactory.class, jobDefinition );
                JobDefinition patched = new JobDefinition( jobDefinition.getExtensionName(), patch( jobDefinition, factory.getInformation( taskID ), seriesEntry ) );
                patched.setCondition( jobDefinition.getCondition() );
                Job job = factory.createInstance( patched, taskID );
                execution.setCurrent( job );
                results.add( job.runJob() );
                conditionMet &= job.isConditionMet();
            }
            execution.setConditionMet( conditionMet );
            if( !conditionMet )
            {
                return;
            }
            for( ResultActionDefinition actionDefinition : definition.getResultActions() )
            {
                if( execution.isStopped() )
                {
                    return;
                }
                ResultActionFactory<?> factory = getFactory( ResultActionFactory.class, actionDefinition );
                ResultActionDefinition patched = new ResultActionDefinition( actionDefinition.getExtensionName(), patch( actionDefinition, factory.getInformation( taskID ), seriesEntry ) );
                ResultAction action = factory.createInstance( patched, taskID );
                execution.setCurrent( action );
                action.handle( results );
            }
        }
        finally
        {
            execution.setCurrent( null );
            results.forEach( JobResultContainer::cleanup );
        }
    }

    /**
     * Replace the placeholders of a series entry in the values of the fields of a definition.
     * @param definition the definition
     * @param info the description of its fields
     * @param seriesEntry the values of the placeholders
     * @return the patched properties
     */
    private static Map<String, String> patch( AbstractDefinition definition, AbstractInfo info, Map<String, String> seriesEntry )
    {
        Map<String, String> properties = new HashMap<>( definition.getProperties() );
        if( seriesEntry.isEmpty() || info == null )
        {
            return properties;
        }
        for( Field field : info.getFields() )
        {
            String value = properties.get( field.getKey() );
            if( value != null )
            {
                properties.put( field.getKey(), field.patchSeriesPlaceholderInValue( value, seriesEntry ) );
            }
        }
        return properties;
    }

    /**
     * @param type the factory type
     * @param definition the definition that names the factory
     * @param <T> the factory type
     * @return the registered factory
     * @throws IllegalStateException if none is registered
     */
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    private static <T extends com.inet.plugin.NamedExtension> T getFactory( Class type, AbstractDefinition definition )
    {
        return (T)ServerPluginManager.getInstance().getSingleInstanceByName( type, definition.getExtensionName(), false );
    }
}
