package com.inet.taskplanner.server.internalapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

/**
 * Keeps the tasks of the users in the persistence, one JSON entry per task below <code>taskplanner/tasks</code>, so
 * that they outlive a restart of the server. The {@link TaskPlanner} stores each change here; {@link #reloadAll()}
 * brings the stored tasks back into the task planner.
 */
public class TaskPlannerForUsers
{
    private static final String              FOLDER   = "taskplanner/tasks";

    private static final TaskPlannerForUsers INSTANCE = new TaskPlannerForUsers();

    /**
     * @return the instance
     */
    @Nonnull
    public static TaskPlannerForUsers getInstance()
    {
        return INSTANCE;
    }

    /**
     * Load all stored tasks into the task planner. A task the task planner holds already is replaced by its stored
     * state, so that the task planner is up to date with the persistence.
     */
    @SuppressWarnings( "unchecked" )
    public void reloadAll()
    {
        TaskPlanner planner = TaskPlanner.getInstance();
        for( PersistenceEntry entry : Persistence.getInstance().resolve( FOLDER ).getChildren() )
        {
            try
            {
                GUID id = GUID.valueOf( entry.getName() );
                Map<String, Object> data = new Json().fromJson( entry.getString(), Map.class );
                String owner = (String)data.get( "owner" );
                planner.restoreTask( id, toTask( data ), owner == null ? null : GUID.valueOf( owner ) );
            }
            catch( RuntimeException ex )
            {
                TaskPlannerServerPlugin.LOGGER.error( "Stored task " + entry.getName() + " can't be read" );
                TaskPlannerServerPlugin.LOGGER.error( ex );
            }
        }
    }

    /**
     * Store a task.
     * @param taskID the ID of the task
     * @param definition the task
     * @param owner the owner or null
     */
    public void store( @Nonnull GUID taskID, @Nonnull TaskDefinition definition, @Nullable GUID owner )
    {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put( "name", definition.getName() );
        data.put( "description", definition.getDescription() );
        data.put( "activated", Boolean.valueOf( definition.isActivated() ) );
        data.put( "owner", owner == null ? null : owner.toString() );
        List<Object> jobs = new ArrayList<>();
        for( JobDefinition job : definition.getJobs() )
        {
            Map<String, Object> map = toMap( job );
            if( job.getCondition() != null )
            {
                map.put( "condition", toMap( job.getCondition() ) );
            }
            jobs.add( map );
        }
        data.put( "jobs", jobs );
        List<Object> actions = new ArrayList<>();
        definition.getResultActions().forEach( action -> actions.add( toMap( action ) ) );
        data.put( "resultActions", actions );
        List<Object> triggers = new ArrayList<>();
        definition.getTriggers().forEach( trigger -> triggers.add( toMap( trigger ) ) );
        data.put( "triggers", triggers );
        if( definition.getSeries() != null )
        {
            data.put( "series", toMap( definition.getSeries() ) );
        }
        Persistence.getInstance().resolve( FOLDER ).resolve( taskID.toString() ).setString( new Json().toJson( data ) );
    }

    /**
     * Remove a stored task.
     * @param taskID the ID of the task
     */
    public void remove( @Nonnull GUID taskID )
    {
        Persistence.getInstance().resolve( FOLDER ).resolve( taskID.toString() ).deleteValue();
    }

    /**
     * @param definition a definition
     * @return its extension name and properties
     */
    private static Map<String, Object> toMap( AbstractDefinition definition )
    {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put( "extension", definition.getExtensionName() );
        map.put( "properties", new LinkedHashMap<>( definition.getProperties() ) );
        return map;
    }

    /**
     * @param data the stored task
     * @return the task
     */
    @SuppressWarnings( "unchecked" )
    private static TaskDefinition toTask( Map<String, Object> data )
    {
        TaskDefinition task = new TaskDefinition( (String)data.get( "name" ) );
        task.setDescription( (String)data.get( "description" ) );
        task.setActivated( !Boolean.FALSE.equals( data.get( "activated" ) ) );
        for( Map<String, Object> map : (List<Map<String, Object>>)data.getOrDefault( "jobs", List.of() ) )
        {
            JobDefinition job = new JobDefinition( (String)map.get( "extension" ), (Map<String, String>)map.get( "properties" ) );
            Map<String, Object> condition = (Map<String, Object>)map.get( "condition" );
            if( condition != null )
            {
                job.setCondition( new ConditionDefinition( (String)condition.get( "extension" ), (Map<String, String>)condition.get( "properties" ) ) );
            }
            task.addJob( job );
        }
        for( Map<String, Object> map : (List<Map<String, Object>>)data.getOrDefault( "resultActions", List.of() ) )
        {
            task.addResultAction( new ResultActionDefinition( (String)map.get( "extension" ), (Map<String, String>)map.get( "properties" ) ) );
        }
        for( Map<String, Object> map : (List<Map<String, Object>>)data.getOrDefault( "triggers", List.of() ) )
        {
            task.addTrigger( new TriggerDefinition( (String)map.get( "extension" ), (Map<String, String>)map.get( "properties" ) ) );
        }
        Map<String, Object> series = (Map<String, Object>)data.get( "series" );
        if( series != null )
        {
            task.setSeries( new SeriesDefinition( (String)series.get( "extension" ), (Map<String, String>)series.get( "properties" ) ) );
        }
        return task;
    }
}
