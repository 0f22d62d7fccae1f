package com.inet.authentication.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.lib.util.PasswordHashing;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.Writer;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A user of the users and groups logs in with basic authentication and with the form login on a page that requires a
 * login (the comparison web GUI, which declares a login and its permission); system permissions are on.
 */
public class BasicLoginTest
{

    private static HttpURLConnection request( String path, String user, String password ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + path ).toURL().openConnection();
        if( user != null )
        {
            String credentials = Base64.getEncoder().encodeToString( ( user + ':' + password ).getBytes( StandardCharsets.UTF_8 ) );
            connection.setRequestProperty( "Authorization", "Basic " + credentials );
        }
        connection.getResponseCode();
        return connection;
    }

    @TempDir
    static Path folder;

    private static String port;

    /**
     * Starts the server with the login of the users and groups and system permissions, and creates the users "alice" with
     * the permission of the comparison web GUI and "bob" without it, both with the password "secret".
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception
    {
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        config.setProperty( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "[{\"provider\":\"" + ProductAuthenticationProvider.NAME + "\"}]" );
        config.setProperty( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "true" );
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
        port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
        assertNotNull( port );
        for( String user : new String[] { "alice", "bob" } )
        {
            GUID id = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData(),
                                                                   new LoginSettings( ProductAuthenticationProvider.NAME, user,
                                                                                      PasswordHashing.hash( "secret".toCharArray() ) ) ).getID();
            if( user.equals( "alice" ) )
            {
                UserManager.getInstance().updateUserPermissions( id, Set.of( PDFCWebGuiServerPlugin.PERMISSION_COMAPREGUI ), Set.of() );
            }
        }
    }

    @AfterAll
    static void stop()
    {
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * Without credentials and with a wrong password the page asks for a basic login (401), with the right password it
     * answers (200).
     *
     * @throws Exception if the test fails
     */
    @Test
    public void basicLoginOfUser() throws Exception
    {
        HttpURLConnection connection = request( "/comparison", null, null );
        assertEquals( 401, connection.getResponseCode() );
        String challenge = connection.getHeaderField( "WWW-Authenticate" );
        assertTrue( challenge != null && challenge.startsWith( "Basic realm=" ), challenge );

        assertEquals( 401, request( "/comparison", "alice", "wrong" ).getResponseCode() );
        assertEquals( 200, request( "/comparison", "alice", "secret" ).getResponseCode() );
    }

    /**
     * A logged in user without the permission the module declares is refused.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void userWithoutPermissionIsRefused() throws Exception
    {
        assertEquals( 403, request( "/comparison", "bob", "secret" ).getResponseCode() );
    }

    /**
     * The form login: a browser that opens the page is asked to log in, and its session posts user name and password to
     * "/formlogin". A wrong password asks again; the right one redirects to the requested page, which answers in this
     * session.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void formLoginOfUser() throws Exception
    {
        HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        HttpRequest get = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/comparison" ) ).header( "Accept", "text/html" ).build();
        assertEquals( 401, browser.send( get, HttpResponse.BodyHandlers.discarding() ).statusCode() );

        HttpResponse<Void> login = formLogin( browser, "wrong" );
        assertEquals( 401, login.statusCode() );
        assertTrue( login.headers().firstValue( "WWW-Authenticate" ).isPresent(), login.headers().toString() );

        login = formLogin( browser, "secret" );
        assertEquals( 302, login.statusCode() );
        assertTrue( login.headers().firstValue( "Location" ).orElse( "" ).endsWith( "/comparison" ), login.headers().toString() );
        assertEquals( 200, browser.send( get, HttpResponse.BodyHandlers.discarding() ).statusCode() );
    }

    /**
     * Without system permissions the comparison list refuses a user who is not logged in.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void comparisonListRefusesAnonymous() throws Exception
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        current.put( ConfigKey.SYSTEMPERMISSION_ENABLED, "false" );
        try
        {
            assertEquals( 403, request( "/api/comparison/list", null, null ).getResponseCode() );
        }
        finally
        {
            current.put( ConfigKey.SYSTEMPERMISSION_ENABLED, "true" );
        }
    }

    private static HttpResponse<Void> formLogin( HttpClient browser, String password ) throws Exception
    {
        String form = "username=alice&password=" + password;
        return browser.send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/formlogin?RequestPage=/comparison" ) )
                                        .header( "Content-Type", "application/x-www-form-urlencoded" )
                                        .POST( HttpRequest.BodyPublishers.ofString( form ) ).build(), HttpResponse.BodyHandlers.discarding() );
    }
}
