/*
 * Serves the maintenance center page and two service methods that the constructor registers. The
 * caches method asks each registered cache extension for its action, lets that action refresh its
 * title and enabled state, and returns one map per cache. The execute method hands the key from
 * the client to MaintenanceServerPlugin.executeCacheAction, which finds the matching action,
 * refreshes it, runs it, and returns its message wrapped. handleGet serves the page template under
 * the module path.
 */
package com.inet.maintenance;

import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page of the maintenance center and its service methods: <code>maintenance.caches</code> lists the registered
 * caches with their details and actions, <code>maintenance.execute</code> runs the action with the given key.
 */
public class MaintenanceServlet extends AngularApplicationServlet
{
    /**
     * @param path the path of the module
     */
    public MaintenanceServlet( String path )
    {
        super( path );
        addServiceMethod( new ServiceMethod<Void, List<Map<String, Object>>>()
        {
            @Override
            public String getMethodName()
            {
                return "maintenance.caches";
            }

            @Override
            public short getMethodType()
            {
                // The flags are combined, so the list can be loaded by GET or POST.
                return TYPE_GET | TYPE_POST;
            }

            @Override
            public List<Map<String, Object>> invoke( HttpServletRequest request, HttpServletResponse response, Void data )
            {
                List<Map<String, Object>> caches = new ArrayList<>();
                for( MaintenanceCacheExtension cache : ServerPluginManager.getInstance().get( MaintenanceCacheExtension.class ) )
                {
                    MaintenanceCacheAction action = cache.getCacheAction();
                    // Refreshing here lets the action sent to the client carry the cache's current
                    // title and enabled state.
                    action.updateAction();
                    // Each entry carries only these four keys; the details link, polling flag and
                    // progress of the extension are not sent.
                    Map<String, Object> entry = new HashMap<>();
                    entry.put( "title", cache.getTitle() );
                    entry.put( "description", cache.getDescription() );
                    entry.put( "details", cache.getDetailsMessage() );
                    entry.put( "action", action );
                    caches.add( entry );
                }
                return caches;
            }
        } );
        addServiceMethod( new ServiceMethod<StringWrapped, StringWrapped>()
        {
            @Override
            public String getMethodName()
            {
                return "maintenance.execute";
            }

            @Override
            public short getMethodType()
            {
                return TYPE_POST;
            }

            @Override
            public StringWrapped invoke( HttpServletRequest request, HttpServletResponse response, StringWrapped key )
            {
                // An unknown key makes executeCacheAction throw IllegalArgumentException, and a
                // ClientMessageException from the action also leaves invoke.
                return new StringWrapped( MaintenanceServerPlugin.executeCacheAction( key.getData() ) );
            }
        } );
    }

    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String subPath, HashMap<String, String> replacements )
        throws IOException
    {
        // getResource resolves the name against this class's package, so the template must lie in
        // com/inet/maintenance/client.
        ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "client/maintenance.html" ) );
        metaData.setName( "Maintenance" );
        AngularContentService.serveTemplate( request, response, replacements, metaData );
    }
}
