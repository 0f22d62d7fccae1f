package com.inet.taskplanner;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskPlanner;

/**
 * The plugin of the task planner: it starts the {@link TaskPlanner}, which runs the tasks on their triggers with the
 * job, result action and series factories that other plugins register.
 */
@PluginInfo( id = "taskplanner", packages = "com.inet.taskplanner", group = "taskplanner", version = "1.0.0" )
public class TaskPlannerServerPlugin implements ServerPlugin
{
    /** the logger of the task planner */
    public static final Logger LOGGER = LogManager.getLogger( "Task Planner" );

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // the factories come from the other plugins
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        TaskPlanner.getInstance().start();
    }

    @Override
    public void reset()
    {
        TaskPlanner.getInstance().stop();
    }

    @Override
    public void restart()
    {
        TaskPlanner.getInstance().stop();
        TaskPlanner.getInstance().start();
    }
}
