/*
 * Registers the repository JSON-RPC handler as a JsonRpcPacketHandler extension with the server
 * plugin manager; the init, reset and restart hooks do nothing, so registerExtension is the only
 * place where this plugin has any effect.
 */
package com.inet.report.plugins.json.repository.server;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.jsonrpc.JsonRpcPacketHandler;

/**
 * Server plugin for repository API
 */
@PluginInfo(id = "jsonrepository", dependencies = "reporting;repository", version = "19.2",
group = "webapi", description = "Remote API for the repository via JSON protocol. The interface is used by the Report Designer. It can be accessed using the following URL: <server base url>/jsonrpc",
description_de = "Remote-Schnittstelle für den Zugriff auf das Repository via JSON Protokoll. Die Schnittstelle wird vom Berichtsdesigner verwendet und kann mit der folgenden Addresse aufgerufen werden: <Server Basis URL>/jsonrpc",
flags = "hidden")
public class JsonRepositoryServerPlugin implements ServerPlugin {

    @Override
    public void init( ServerPluginManager serverPluginManager ) {
        // register nothing here
    }

    @Override
    public void reset() {
        // register nothing here
    }

    @Override
    public void restart() {
        // register nothing here
    }

    /**
     * Here the plugin takes part in the server: a fresh RepositoryJsonRpcHandler is created and
     * registered under the JsonRpcPacketHandler extension type on each call.
     */
    @Override
    public void registerExtension( ServerPluginManager serverPluginManager ) {
        serverPluginManager.register(JsonRpcPacketHandler.class, new RepositoryJsonRpcHandler());
    }
}
