package com.inet.taskplanner;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.action.EmailResultActionFactory;
import com.inet.taskplanner.server.action.FileSystemResultActionFactory;
import com.inet.taskplanner.server.action.PrintResultActionFactory;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

/**
 * The plugin of the task planner: it starts the {@link TaskPlanner}, which runs the tasks on their triggers with the
 * job, result action and series factories that other plugins register, and registers its own result actions: files
 * into a folder, email and print.
 */
@PluginInfo( id = "taskplanner", packages = "com.inet.taskplanner", group = "taskplanner", version = "1.0.0" )
public class TaskPlannerServerPlugin implements ServerPlugin
{
    /** the logger of the task planner */
    public static final Logger LOGGER = LogManager.getLogger( "Task Planner" );

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // the result actions of the task planner itself; the other factories come from the other plugins
        manager.register( ResultActionFactory.class, new FileSystemResultActionFactory() );
        manager.register( ResultActionFactory.class, new EmailResultActionFactory() );
        manager.register( ResultActionFactory.class, new PrintResultActionFactory() );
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
