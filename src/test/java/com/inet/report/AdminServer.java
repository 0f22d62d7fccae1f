package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.authentication.base.ProductAuthenticationProvider;
import com.inet.config.ConfigKey;
import com.inet.lib.util.PasswordHashing;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.LoginSettings;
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
import java.util.Base64;
import java.util.Properties;

/**
 * Starts the server for module tests: a temporary configuration with permission checks and the users-and-groups
 * login, and an administrator whose basic login goes with every request.
 */
public class AdminServer
{
    private static String base;

    /** the login of the administrator; the user accounts outlive a restart in the same JVM, so each start makes its own */
    private static String login;

    /**
     * Starts the server.
     *
     * @param folder the folder of the configuration and persistence
     * @throws Exception if the start fails
     */
    public static void start( Path folder ) throws Exception
    {
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        config.setProperty( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "true" );
        config.setProperty( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "[{\"provider\":\"" + ProductAuthenticationProvider.NAME + "\"}]" );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        base = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
        login = "admin" + System.nanoTime();
        UserManager.getInstance().createUserAccount( UserAccountType.Administrator, new MutableUserData(),
                                                     new LoginSettings( ProductAuthenticationProvider.NAME, login,
                                                                        PasswordHashing.hash( "secret".toCharArray() ) ) );
    }

    /**
     * Stops the server.
     */
    public static void stop()
    {
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * Sends a request as the administrator and expects status 200.
     *
     * @param path the path below the server, e.g. "/maintenance?method=maintenance.caches"
     * @param json the posted JSON, null for a GET
     * @return the answer
     * @throws Exception if the request fails
     */
    public static String send( String path, String json ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( base + path ).toURL().openConnection();
        connection.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (login + ":secret").getBytes( StandardCharsets.UTF_8 ) ) );
        if( json != null )
        {
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "application/json" );
            try( OutputStream out = connection.getOutputStream() )
            {
                out.write( json.getBytes( StandardCharsets.UTF_8 ) );
            }
        }
        int code = connection.getResponseCode();
        try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() )
        {
            String answer = in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            assertEquals( 200, code, path + ": " + answer );
            return answer;
        }
    }
}
