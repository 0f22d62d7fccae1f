package com.inet.authentication.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigKey;
import com.inet.http.PluginServlet;
import com.inet.lib.util.PasswordHashing;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.IOException;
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

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A user of the users and groups logs in with basic authentication and with the form login on a page that requires a
 * login.
 */
public class BasicLoginTest
{

    /**
     * A page that requires a login: it answers only if {@link LoginManager#forceLogin} finds a logged in user.
     */
    private static final PluginServlet LOGIN_PAGE = new PluginServlet()
    {
        @Override
        public String getPathSpec()
        {
            return "/logintest";
        }

        @Override
        public void init( ServletConfig config )
        {
        }

        @Override
        public void destroy()
        {
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
        {
            if( LoginManager.forceLogin( request, response ) )
            {
                response.getOutputStream().write( "logged in".getBytes( StandardCharsets.UTF_8 ) );
            }
        }
    };

    private static HttpURLConnection request( String port, String user, String password ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + "/logintest" ).toURL().openConnection();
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
     * Starts the server with the login of the users and groups and creates the user "alice" with the password "secret".
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception
    {
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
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
        DynamicExtensionManager.getInstance().register( PluginServlet.class, LOGIN_PAGE );
        port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
        assertNotNull( port );
        UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData(),
                                                     new LoginSettings( ProductAuthenticationProvider.NAME, "alice",
                                                                        PasswordHashing.hash( "secret".toCharArray() ) ) );
    }

    @AfterAll
    static void stop()
    {
        DynamicExtensionManager.getInstance().unregister( PluginServlet.class, LOGIN_PAGE );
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
        HttpURLConnection connection = request( port, null, null );
        assertEquals( 401, connection.getResponseCode() );
        String challenge = connection.getHeaderField( "WWW-Authenticate" );
        assertTrue( challenge != null && challenge.startsWith( "Basic realm=" ), challenge );

        assertEquals( 401, request( port, "alice", "wrong" ).getResponseCode() );

        connection = request( port, "alice", "secret" );
        assertEquals( 200, connection.getResponseCode() );
        assertEquals( "logged in", new String( connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
    }

    /**
     * The form login: the browser's session that was asked for a login posts user name and password to "/formlogin". A
     * wrong password is refused and the page still asks for a login; the right one redirects to the requested page,
     * which answers in this session.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void formLoginOfUser() throws Exception
    {
        HttpClient browser = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        URI page = URI.create( "http://127.0.0.1:" + port + "/logintest" );
        HttpRequest get = HttpRequest.newBuilder( page ).header( "Accept", "text/html" ).build();
        assertEquals( 401, browser.send( get, HttpResponse.BodyHandlers.discarding() ).statusCode() );

        assertTrue( formLogin( browser, port, "wrong" ).statusCode() >= 400 );
        assertEquals( 401, browser.send( get, HttpResponse.BodyHandlers.discarding() ).statusCode() );

        HttpResponse<Void> login = formLogin( browser, port, "secret" );
        assertEquals( 302, login.statusCode() );
        assertTrue( login.headers().firstValue( "Location" ).orElse( "" ).endsWith( "/logintest" ), login.headers().toString() );
        HttpResponse<String> answer = browser.send( get, HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, answer.statusCode() );
        assertEquals( "logged in", answer.body() );
    }

    private static HttpResponse<Void> formLogin( HttpClient browser, String port, String password ) throws Exception
    {
        String form = "username=alice&password=" + password;
        return browser.send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/formlogin?RequestPage=/logintest" ) )
                                        .header( "Content-Type", "application/x-www-form-urlencoded" )
                                        .POST( HttpRequest.BodyPublishers.ofString( form ) ).build(), HttpResponse.BodyHandlers.discarding() );
    }
}
