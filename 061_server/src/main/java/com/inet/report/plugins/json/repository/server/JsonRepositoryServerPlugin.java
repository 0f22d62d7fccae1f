/*
 * Plugs a JSON-RPC packet handler into the server. The lifecycle hooks init, reset and restart are
 * empty, so the plugin's only effect is that registerExtension gives the plugin manager a
 * DesignerJsonRpcPacketHandler under the JsonRpcPacketHandler extension type.
 */
package com.inet.report.plugins.json.repository.server;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.jsonrpc.JsonRpcPacketHandler;

/**
 * The Server Plugin implementation to register the DesignerAPI.
 */
@PluginInfo( id = "jsonrepository", dependencies = "reporting;repository", //
    version = "18.1", //
    group = "webapi", //
    description = "Remote API for the repository via JSON protocol."
        + " The interface is used by the Report Designer."
        + " It can be accessed using the following URL: <server base url>/jsonrpc",
    description_de = "Remote-Schnittstelle für den Zugriff auf das Repository via JSON Protokoll."
        + " Die Schnittstelle wird vom Berichtsdesigner verwendet und kann mit der folgenden Addresse aufgerufen werden: <Server Basis URL>/jsonrpc", //
    flags = "hidden"
)
public class JsonRepositoryServerPlugin implements ServerPlugin
{
    /**
     * Left empty because the plugin has no fields to set up; its handler is supplied in
     * registerExtension instead.
     */
    @Override
    public void init( ServerPluginManager manager )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // Each call creates a new handler instance and registers it under the JsonRpcPacketHandler
        // interface type rather than its concrete class.
        manager.register( JsonRpcPacketHandler.class, new DesignerJsonRpcPacketHandler() );
    }

}
