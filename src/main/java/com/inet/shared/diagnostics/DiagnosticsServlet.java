/*
 * Serves the diagnostics page and the service methods its client calls. The constructor registers
 * two built-in methods: one lists each registered widget bean and, for each benchmark task, its
 * key, details and method names; the other returns the current details of one widget by id. The
 * service methods of the widgets and tasks themselves are added later by addExtensionMethods,
 * which DiagnosticsServerPlugin calls from init, after the other plugins have registered their
 * extensions. A GET of the page itself is answered with the HTML template.
 */
package com.inet.shared.diagnostics;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;
import com.inet.shared.diagnostics.shared.BenchmarkTask;
import com.inet.shared.diagnostics.shared.DiagnosticsWidgetProvider;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidget;
import com.inet.shared.diagnostics.shared.model.DiagnosticWidgetDetails;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page of the diagnostics and its service methods: <code>diagnostics.widgets</code> lists the registered widgets
 * and benchmark tasks (with their details and the names of their service methods), <code>diagnostics.details</code>
 * answers the details of a widget; the service methods of the widgets and tasks are added by
 * {@link #addExtensionMethods()}.
 */
public class DiagnosticsServlet extends AngularApplicationServlet
{
    /**
     * @param path the path of the module
     */
    public DiagnosticsServlet( String path )
    {
        super( path );
        addServiceMethod( new ServiceMethod<Void, Map<String, Object>>()
        {
            @Override
            public String getMethodName()
            {
                return "diagnostics.widgets";
            }

            @Override
            public short getMethodType()
            {
                // The list call takes no input data, so both request types are accepted.
                return TYPE_GET | TYPE_POST;
            }

            @Override
            public Map<String, Object> invoke( HttpServletRequest request, HttpServletResponse response, Void data )
            {
                List<DiagnosticWidget> widgets = new ArrayList<>();
                for( DiagnosticsWidgetProvider provider : ServerPluginManager.getInstance().get( DiagnosticsWidgetProvider.class ) )
                {
                    widgets.add( provider.getWidgetBean() );
                }
                List<Map<String, Object>> benchmarks = new ArrayList<>();
                for( BenchmarkTask task : ServerPluginManager.getInstance().get( BenchmarkTask.class ) )
                {
                    List<String> methods = new ArrayList<>();
                    // Only the names go to the client here; the methods themselves are registered
                    // separately by addExtensionMethods.
                    task.getServiceMethods().forEach( method -> methods.add( method.getMethodName() ) );
                    Map<String, Object> benchmark = new HashMap<>();
                    benchmark.put( "key", task.getKey() );
                    // DiagnosticsServerPlugin finds the task by its key again and lets it fill a
                    // new BenchmarkDetails, so the details are rebuilt on every call of this
                    // method.
                    benchmark.put( "details", DiagnosticsServerPlugin.getBenchmarkDetails( task.getKey() ) );
                    benchmark.put( "methods", methods );
                    benchmarks.add( benchmark );
                }
                // Map.of builds an unmodifiable map and rejects null values; both lists are always
                // created above, empty when nothing is registered.
                return Map.of( "widgets", widgets, "benchmarks", benchmarks );
            }
        } );
        addServiceMethod( new ServiceMethod<StringWrapped, DiagnosticWidgetDetails>()
        {
            @Override
            public String getMethodName()
            {
                return "diagnostics.details";
            }

            @Override
            public short getMethodType()
            {
                // POST only, because the call carries the widget id as its data.
                return TYPE_POST;
            }

            @Override
            public DiagnosticWidgetDetails invoke( HttpServletRequest request, HttpServletResponse response, StringWrapped widgetId )
            {
                // An unknown id makes DiagnosticsServerPlugin.getWidget throw
                // IllegalArgumentException rather than return null.
                return DiagnosticsServerPlugin.getWidgetDetails( widgetId.getData() );
            }
        } );
    }

    /**
     * Adds the service methods of the registered widgets and benchmark tasks, which their clients call on this module.
     */
    void addExtensionMethods()
    {
        for( DiagnosticsWidgetProvider provider : ServerPluginManager.getInstance().get( DiagnosticsWidgetProvider.class ) )
        {
            // A widget provider may answer null when it has no service methods, so its list is
            // checked before it is used.
            if( provider.getServiceMethods() != null )
            {
                provider.getServiceMethods().forEach( this::addServiceMethod );
            }
        }
        for( BenchmarkTask task : ServerPluginManager.getInstance().get( BenchmarkTask.class ) )
        {
            task.getServiceMethods().forEach( this::addServiceMethod );
        }
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath, HashMap<String, String> replacements )
        throws IOException
    {
        // The template is looked up relative to this class's package; the metadata pairs it with
        // the module path so that AngularContentService can serve it with the replacements.
        ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "client/diagnostics.html" ) );
        metaData.setName( "Diagnostics" );
        AngularContentService.serveTemplate( request, response, replacements, metaData );
    }
}
