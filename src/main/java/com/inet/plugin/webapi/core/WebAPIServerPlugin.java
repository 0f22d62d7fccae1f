package com.inet.plugin.webapi.core;

import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;

/**
 * The web API: serves the {@link WebAPIExtension}s that plugins register at the path <code>/api</code>.
 */
@PluginInfo( id = "webapi.core", packages = "com.inet.plugin.webapi", group = "webapi;interfaces", version = "1.0.0" )
public class WebAPIServerPlugin implements ServerPlugin
{
    /**
     * The permission to use the web API; a request of an extension needs the permission of the extension as well.
     */
    public static final Permission PERMISSION_WEBAPI = SystemPermissionManager.add( "webapi.core", "default", false,
                                                                                    WebAPIServerPlugin.class );

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        manager.register( PluginServlet.class, new WebAPIServlet() );
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        // the extensions are looked up with each request
    }

    @Override
    public void reset()
    {
        // nothing to release
    }

    @Override
    public void restart()
    {
        // nothing to restart
    }
}
