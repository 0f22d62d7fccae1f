package com.inet.pdfc.comparisonapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin comparison.api serves the comparison commands under /api/comparison.
 */
public class ComparisonAPITest
{
    /**
     * A user without comparisons: "info" answers the user's usage as JSON and "list" an empty list.
     *
     * @param folder a temporary folder for the configuration and the data
     * @throws Exception if the test fails
     */
    @Test
    public void infoAndList( @TempDir Path folder ) throws Exception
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
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        ServerPluginDescription core = spm.loadCoreServerPluginDescriptionForServerStart( null );
        assertNotNull( core );
        spm.init( core );
        try
        {
            assertTrue( spm.isPluginLoaded( "comparison.api" ), spm.getPluginLoadError( "comparison.api" ) );
            String port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
            // the build has no login with a password: the user is made the current one of all threads
            UserAccount user = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );
            UserManager.getInstance().setCurrentUserAccountIDForAllThreads( user.getID() );

            String info = get( port, "/api/comparison/info" );
            assertTrue( info.startsWith( "200 {" ), info );
            assertTrue( info.contains( "\"comparisons\":0" ), info );
            assertEquals( "200 []", get( port, "/api/comparison/list" ) );
        }
        finally
        {
            UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }

    /**
     * Sends a GET request.
     *
     * @return the status and the body, separated by a blank
     */
    private static String get( String port, String path ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + path ).toURL().openConnection();
        try
        {
            int status = connection.getResponseCode();
            try( InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream() )
            {
                return status + " " + (in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 ));
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
