/*
 * Starts the server's plugin system inside a command-line process and keeps the real stdout free
 * for machine-readable output. Ordinary console output goes to stderr, while the saved stdout and
 * System.in are registered with the plugin manager as OutputStream and InputStream for the loaded
 * plugins. The plugins named in the second argument are activated, and every plugin except three
 * excluded ids is loaded. Startup fails unless the processbridge plugin loaded. Any failure is
 * written to the saved stdout as a JSON-RPC 2.0 error before the throwable is rethrown.
 */
package com.inet.process;

import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginFilter;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * Allow the server part to be used on the command line. It loads the plugins and checks if they are available.
 *
 */
@InternalApi
public class ConsoleProcessBridge
{

    /**
     * @param args parameters of the bridge
     * @throws Exception if the start of the bridge failed
     */
    public static void main( String[] args ) throws Exception
    {
        // Captured before the redirect below, so later System.out prints land on stderr and only
        // this stream carries the JSON output.
        PrintStream out = System.out;
        try
        {
            System.setOut( System.err );
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();

            ServerPluginDescription coreDescription = pluginManager.loadCoreServerPluginDescriptionForServerStart( null );
            CoreLoggers.addLoggers( "processbridge" );
            LogManager.getLogger( "processbridge" );

            ConfigurationManager configurationManager = ConfigurationManager.getInstance();
            Map<String, Boolean> pluginsActive = (Map<String, Boolean>)ConfigKey.PLUGINS_ACTIVATED.getCurrent();
            // args[1] is a comma-separated list of plugin ids, so "a,b" marks both active; with
            // fewer than two arguments this throws, and the catch reports it as a JSON error.
            for( String plugin : args[1].split( "," ) )
            {
                pluginsActive.put( plugin, Boolean.TRUE );
            }
            pluginManager.setActived( pluginsActive );
            pluginManager.register( OutputStream.class, out );
            pluginManager.register( InputStream.class, System.in );

            pluginManager.setPluginFilter( new PluginFilter()
            {
                @Override
                public boolean accept( ServerPluginDescription description )
                {
                    switch( description.getId() )
                    {
                        case "webserver":
                        case "remotegui":
                        case "help":
                            return false;

                        default:
                            return true;
                    }
                }
            } );
            pluginManager.init( coreDescription );
            configurationManager.setCurrent( null );
            // Without the processbridge plugin the bridge cannot work, so the load error and the
            // plugins directory are reported.
            if( !pluginManager.isPluginLoaded( "processbridge" ) )
            {

                throw new IllegalStateException(
                        "processbridge.zip plugin not loaded: " + pluginManager.getPluginLoadError( "processbridge" ) + "\n\tplugins directory: "
                                + BaseLocator.getBaseDirectory().createChild( "plugins" ) );

            }
        }
        catch( Throwable th )
        {
            th.printStackTrace( System.err );
            String error = new Json().toJson( th.toString() );
            StringWriter writer = new StringWriter();
            th.printStackTrace( new PrintWriter( writer ) );
            String data = new Json().toJson( writer.toString() );
            // -32603 is the JSON-RPC internal error code; message and data are JSON-encoded so
            // quotes and newlines stay valid, and id is null because no request is answered.
            out.println( "{\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32603,\"message\":" + error + ",\"data\":" + data + "}, \"id\": null}" );
            throw th;
        }
    }

}
