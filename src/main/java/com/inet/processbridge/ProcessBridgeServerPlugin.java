package com.inet.processbridge;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.processbridge.api.ProcessBridgeApi;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The process bridge: an external process calls the classes of the registered {@link ProcessBridgeApi}s with JSON-RPC
 * requests. The console process bridge registers its standard input and output as {@link InputStream} and
 * {@link OutputStream}; when all plugins are initialized the bridge starts to read requests from them.
 */
@PluginInfo( id = "processbridge", packages = "com.inet.processbridge", group = "interfaces;integration", version = "1.0.0" )
public class ProcessBridgeServerPlugin implements ServerPlugin
{
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        manager.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void initFinished()
            {
                // the APIs of all plugins are registered now
                InputStream in = manager.getOptionalInstance( InputStream.class );
                OutputStream out = manager.getOptionalInstance( OutputStream.class );
                if( in != null && out != null )
                {
                    new ProcessBridge( manager.get( ProcessBridgeApi.class ), in, out ).start();
                }
            }
        } );
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        // the bridge starts when all plugins are initialized
    }

    @Override
    public void reset()
    {
        // the bridge runs as long as its input is open
    }

    @Override
    public void restart()
    {
        // the bridge runs as long as its input is open
    }
}
