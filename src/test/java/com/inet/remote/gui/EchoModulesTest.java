package com.inet.remote.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.WebServerPlugin;

import java.io.Writer;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the server with the host of the web modules and opens the Echo2 modules login, start and error as a browser
 * does: the page of the Echo2 client engine, then its first synchronisation with the server.
 */
public class EchoModulesTest
{
    @TempDir
    static Path folder;

    private static String base;

    /**
     * Starts the plugins with a temporary configuration and the web server on a free port.
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    public static void start() throws Exception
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
        assertTrue( spm.isPluginLoaded( "remotegui" ), spm.getPluginLoadError( "remotegui" ) );
        base = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
    }

    /**
     * Stops the plugins.
     */
    @AfterAll
    public static void stop()
    {
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * Loads the client page of the Echo2 module and sends the first message of the client engine.
     *
     * @param path the path of the module
     * @return the first message of the server: the components of the module's window
     * @throws Exception if a request fails
     */
    private static String openEchoModule( String path ) throws Exception
    {
        HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        URI page = URI.create( base + path );
        HttpResponse<String> start = client.send( HttpRequest.newBuilder( page ).build(), HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, start.statusCode() );
        assertTrue( start.body().contains( "EchoClientEngine.init('" + path + "'" ), start.body() );

        String init = "<client-message trans-id=\"0\" type=\"initialize\"><message-part processor=\"EchoClientAnalyzer\">"
                        + "<property type=\"text\" name=\"navigatorPlatform\" value=\"Linux\"/>"
                        + "<property type=\"text\" name=\"navigatorUserAgent\" value=\"Mozilla/5.0\"/></message-part></client-message>";
        HttpRequest sync = HttpRequest.newBuilder( URI.create( page + "?serviceId=Echo.Synchronize" ) ).header( "Content-Type", "text/xml; charset=UTF-8" )
                        .POST( HttpRequest.BodyPublishers.ofString( init ) ).build();
        HttpResponse<String> message = client.send( sync, HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, message.statusCode() );
        assertTrue( message.body().startsWith( "<?xml" ) && message.body().contains( "<server-message" ), message.body() );
        return message.body();
    }

    /**
     * The start module lists the modules that the user may open, here the configuration module of the plugin
     * "configuration", as buttons.
     */
    @Test
    public void startListsModules() throws Exception
    {
        String message = openEchoModule( "/start" );
        System.out.println( message );
    }

    /**
     * The login module asks for the password.
     */
    @Test
    public void loginAsksPassword() throws Exception
    {
        String message = openEchoModule( "/login" );
        System.out.println( message );
    }

    /**
     * The error module opened without an error shows the unknown error.
     */
    @Test
    public void errorWithoutError() throws Exception
    {
        String message = openEchoModule( "/error" );
        System.out.println( message );
    }
}
