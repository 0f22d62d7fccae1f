/*
 * Writes a properties file that points the data path into a temporary folder and publishes it
 * through a system property. Sets port 0 and the loopback address, then starts the plugin manager
 * from the core plugin description. Over HTTP it checks that the module selection at the root
 * lists the configuration module. It then makes an administrator account current for all threads
 * and posts a JSON request to a service method of that module. The finally block clears the
 * current user, resets the manager and removes the system property.
 */
package com.inet.remote.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plugin manager with the host of the web modules and calls a service method of the configuration module.
 */
public class RemoteGuiServerPluginTest
{

    /**
     * Sends a request and reads the JSON answer.
     *
     * @param url the URL
     * @param body the JSON body of a POST request, null for GET
     * @return the answer
     * @throws Exception if the request fails
     */
    private static Map<?, ?> requestJson( String url, String body ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( url ).toURL().openConnection();
        try
        {
            // Asks for JSON; if the server answers with another type, such as an HTML page, the
            // check on the content type fails.
            connection.setRequestProperty( "Accept", "application/json" );
            if( body != null )
            {
                connection.setRequestMethod( "POST" );
                // Output must be enabled before getOutputStream is called; writing the body here
                // sends it ahead of the status read below.
                connection.setDoOutput( true );
                connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
                try( OutputStream out = connection.getOutputStream() )
                {
                    out.write( body.getBytes( StandardCharsets.UTF_8 ) );
                }
            }
            // getResponseCode performs the request; checking it first gives a failure that names
            // the URL instead of an IOException from getInputStream on an error status.
            assertEquals( 200, connection.getResponseCode(), url );
            assertTrue( connection.getContentType().startsWith( "application/json" ), connection.getContentType() );
            try( InputStream in = connection.getInputStream() )
            {
                // The whole answer is read as UTF-8 and parsed into a map, so a JSON array at the
                // top level would not fit.
                return new Json().fromJson( new String( in.readAllBytes(), StandardCharsets.UTF_8 ), HashMap.class );
            }
        }
        finally
        {
            // Runs even when an assertion fails, so the connection is released in every case.
            connection.disconnect();
        }
    }

    /**
     * The module selection lists the configuration module, and its service method "config_getgroups" answers a JSON
     * request with the groups of the current configuration. The configuration is a temporary one imported from a file.
     *
     * @param folder a temporary folder
     * @throws Exception if the test fails
     */
    @Test
    public void configServiceMethodAnswers( @TempDir Path folder ) throws Exception
    {
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Port 0 lets the server pick a free port; the real port is read back from the
        // SERVER_PORTS start property once init returns.
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        ServerPluginDescription core = spm.loadCoreServerPluginDescriptionForServerStart( null );
        assertNotNull( core );
        spm.init( core );
        // The try begins right after init so that the reset in finally also runs when an assertion
        // fails.
        try
        {
            assertTrue( spm.isPluginLoaded( "remotegui" ), spm.getPluginLoadError( "remotegui" ) );
            assertTrue( spm.isPluginLoaded( "configuration" ), spm.getPluginLoadError( "configuration" ) );
            String base = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );

            Map<?, ?> selection = requestJson( base + "/", null );
            List<?> modules = (List<?>)selection.get( "modules" );
            assertTrue( modules.stream().anyMatch( m -> "/configmanager".equals( ((Map<?, ?>)m).get( "path" ) ) ), String.valueOf( modules ) );

            // the module requires a login
            UserManager users = UserManager.getInstance();
            // Set for all threads, not only this one, because the servlet handles the request on a
            // thread of the web server.
            users.setCurrentUserAccountIDForAllThreads( users.createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID() );
            Configuration current = ConfigurationManager.getInstance().getCurrent();
            Map<String, Object> request = new HashMap<>();
            // Scope and name of the current configuration select which configuration the groups
            // are read from.
            request.put( "configScope", current.getScope() );
            request.put( "configName", current.getName() );
            Map<?, ?> groups = requestJson( base + "/configmanager?method=config_getgroups", new Json().toJson( request ) );
            List<?> groupList = (List<?>)groups.get( "groups" );
            assertNotNull( groupList, String.valueOf( groups ) );
            assertTrue( !groupList.isEmpty(), String.valueOf( groups ) );
            assertNotNull( groups.get( "categories" ), String.valueOf( groups ) );
        }
        finally
        {
            // The current user is cleared before the reset, so no administrator login is left over
            // for later tests in the same JVM.
            UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }
}
