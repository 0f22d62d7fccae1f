package com.inet.shared.diagnostics;

import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.diagnostics.shared.BenchmarkTask;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;
import com.inet.shared.diagnostics.widgets.benchmark.model.BenchmarkDetails;

import java.util.List;

/**
 * The diagnostics: it answers the details of the widgets and benchmark tasks that plugins register as
 * {@link DiagnosticsWidgetProvider} and {@link BenchmarkTask}, and finds the service methods their clients call; with
 * the web GUI its module at /diagnostics lists them.
 */
@PluginInfo( id = "diagnostics", optionalDependencies = "remotegui", packages = "com.inet.shared.diagnostics", group = "administration", version = "1.0.0" )
public class DiagnosticsServerPlugin implements ServerPlugin
{
    /**
     * The permission to open the diagnostics.
     */
    public static final Permission PERMISSION_DIAGNOSTICS = SystemPermissionManager.add( "diagnostics", "administration", false, DiagnosticsServerPlugin.class );

    private DiagnosticsServlet servlet;

    /**
     * Returns the registered widget with the given id.
     *
     * @param widgetId the id of the widget
     * @return the widget
     * @throws IllegalArgumentException if no widget has this id
     */
    public static DiagnosticsWidgetProvider getWidget( String widgetId )
    {
        for( DiagnosticsWidgetProvider provider : ServerPluginManager.getInstance().get( DiagnosticsWidgetProvider.class ) )
        {
            if( provider.getWidgetBean().getId().equals( widgetId ) )
            {
                return provider;
            }
        }
        throw new IllegalArgumentException( "No diagnostics widget: " + widgetId );
    }

    /**
     * Returns the current details of the registered widget with the given id.
     *
     * @param widgetId the id of the widget
     * @return the details
     * @throws IllegalArgumentException if no widget has this id
     */
    public static DiagnosticWidgetDetails getWidgetDetails( String widgetId )
    {
        return getWidget( widgetId ).getWidgetDetails();
    }

    /**
     * Returns the registered benchmark task with the given key.
     *
     * @param taskKey the key of the task
     * @return the task
     * @throws IllegalArgumentException if no task has this key
     */
    public static BenchmarkTask getBenchmarkTask( String taskKey )
    {
        for( BenchmarkTask task : ServerPluginManager.getInstance().get( BenchmarkTask.class ) )
        {
            if( task.getKey().equals( taskKey ) )
            {
                return task;
            }
        }
        throw new IllegalArgumentException( "No benchmark task: " + taskKey );
    }

    /**
     * Returns the data the client of the benchmark task needs to start it.
     *
     * @param taskKey the key of the task
     * @return the details
     * @throws IllegalArgumentException if no task has this key
     */
    public static BenchmarkDetails getBenchmarkDetails( String taskKey )
    {
        BenchmarkDetails details = new BenchmarkDetails();
        getBenchmarkTask( taskKey ).getDetailsData( details );
        return details;
    }

    /**
     * Returns the service method of the benchmark task with the given name.
     *
     * @param taskKey the key of the task
     * @param methodName the name of the method
     * @return the method
     * @throws IllegalArgumentException if the task or the method does not exist
     */
    public static ServiceMethod<?, ?> getBenchmarkMethod( String taskKey, String methodName )
    {
        return findMethod( getBenchmarkTask( taskKey ).getServiceMethods(), methodName );
    }

    /**
     * Returns the service method of the widget with the given name.
     *
     * @param widgetId the id of the widget
     * @param methodName the name of the method
     * @return the method
     * @throws IllegalArgumentException if the widget or the method does not exist
     */
    public static ServiceMethod<?, ?> getWidgetMethod( String widgetId, String methodName )
    {
        return findMethod( getWidget( widgetId ).getServiceMethods(), methodName );
    }

    private static ServiceMethod<?, ?> findMethod( List<? extends ServiceMethod> methods, String methodName )
    {
        if( methods != null )
        {
            for( ServiceMethod<?, ?> method : methods )
            {
                if( method.getMethodName().equals( methodName ) )
                {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException( "No service method: " + methodName );
    }

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // the widgets and benchmark tasks are registered by the plugins that measure
        if( manager.isPluginLoaded( "remotegui" ) )
        {
            DiagnosticsModule module = new DiagnosticsModule();
            manager.register( IModule.class, module );
            servlet = new DiagnosticsServlet( module.getPath() );
            manager.register( PluginServlet.class, servlet );
        }
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        // the widgets and tasks of the other plugins are registered now
        if( servlet != null )
        {
            servlet.addExtensionMethods();
        }
    }

    @Override
    public void reset()
    {
        // nothing to reset
    }

    @Override
    public void restart()
    {
        // nothing to restart
    }
}
