package com.inet.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;

import java.net.HttpURLConnection;
import java.net.URI;

import org.junit.jupiter.api.Test;

/**
 * Starts the plugin manager on the plugins of the build and sends requests to the web server.
 */
public class WebServerPluginTest
{

    private static int status( String port, String path ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + path ).toURL().openConnection();
        try
        {
            return connection.getResponseCode();
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * A servlet that a loaded plugin registered answers on its path.
     * 
     * @throws Exception if the test fails
     */
    @Test
    public void pluginServletAnswers() throws Exception
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        ServerPluginDescription core = spm.loadCoreServerPluginDescriptionForServerStart( null );
        assertNotNull( core );
        spm.init( core );
        try
        {
            assertEquals( ServerPluginManager.ServerPluginManagerState.INIT, spm.getState() );
            assertTrue( spm.isPluginLoaded( WebServerPlugin.PLUGIN_ID ), spm.getPluginLoadError( WebServerPlugin.PLUGIN_ID ) );
            assertTrue( spm.isPluginLoaded( "inetcore" ) );
            String port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
            assertNotNull( port );
            // registered by the inetcore plugin
            assertEquals( 200, status( port, "/.well-known/license-challenge" ) );
            assertNotEquals( 200, status( port, "/no-plugin-serves-this" ) );
        }
        finally
        {
            spm.reset();
        }
    }
}
