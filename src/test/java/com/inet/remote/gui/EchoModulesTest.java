package com.inet.remote.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.inet.lib.json.Json;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
     * @param client the client that keeps the session of the module
     * @param path the path of the module
     * @return the first message of the server: the components of the module's window
     * @throws Exception if a request fails
     */
    private static String openEchoModule( HttpClient client, String path ) throws Exception
    {
        HttpResponse<String> start = client.send( HttpRequest.newBuilder( URI.create( base + path ) ).build(), HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, start.statusCode() );
        assertTrue( start.body().contains( "EchoClientEngine.init('" + path + "'" ), start.body() );
        return synchronize( client, path, "<client-message trans-id=\"0\" type=\"initialize\"><message-part processor=\"EchoClientAnalyzer\">"
                        + "<property type=\"text\" name=\"navigatorPlatform\" value=\"Linux\"/>"
                        + "<property type=\"text\" name=\"navigatorUserAgent\" value=\"Mozilla/5.0\"/></message-part></client-message>" );
    }

    /**
     * Sends a message of the Echo2 client engine to the module.
     *
     * @param client the client that keeps the session of the module
     * @param path the path of the module
     * @param clientMessage the message
     * @return the answer of the server
     * @throws Exception if the request fails
     */
    private static String synchronize( HttpClient client, String path, String clientMessage ) throws Exception
    {
        HttpRequest sync = HttpRequest.newBuilder( URI.create( base + path + "?serviceId=Echo.Synchronize" ) ).header( "Content-Type", "text/xml; charset=UTF-8" )
                        .POST( HttpRequest.BodyPublishers.ofString( clientMessage ) ).build();
        HttpResponse<String> message = client.send( sync, HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, message.statusCode() );
        assertTrue( message.body().startsWith( "<?xml" ) && message.body().contains( "<server-message" ), message.body() );
        return message.body();
    }

    /**
     * Returns the id of the button with the text.
     *
     * @param message the message of the server that renders the button
     * @param text the text of the button
     * @return the component id
     */
    private static String buttonId( String message, String text )
    {
        Matcher matcher = Pattern.compile( "id=\"(c_\\d+)\"[^>]*>" + Pattern.quote( text ) + "</div>" ).matcher( message );
        assertTrue( matcher.find(), message );
        return matcher.group( 1 );
    }

    /**
     * The start module shows the modules of the module selection that the user may open as buttons: the first page
     * of up to six modules.
     */
    @Test
    public void startListsModules() throws Exception
    {
        HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        HttpResponse<String> selection = client.send( HttpRequest.newBuilder( URI.create( base + "/" ) ).header( "Accept", "application/json" ).build(),
                                                      HttpResponse.BodyHandlers.ofString() );
        List<?> modules = (List<?>)new Json().fromJson( selection.body(), HashMap.class ).get( "modules" );
        assertFalse( modules.isEmpty(), selection.body() );

        String message = openEchoModule( client, "/start" );
        for( Object module : modules.subList( 0, Math.min( 6, modules.size() ) ) )
        {
            String name = (String)((Map<?, ?>)module).get( "name" );
            assertTrue( message.contains( ">" + name.replace( "&", "&amp;" ).replace( "<", "&lt;" ) + "</div>" ), name + " in " + message );
        }
    }

    /**
     * Without a stored password the login module asks for a new one twice and refuses one of less than 8 characters.
     */
    @Test
    public void loginRefusesShortNewPassword() throws Exception
    {
        assumeFalse( Files.exists( Path.of( "remotelogin.xml" ) ), "a password is stored in the working directory" );
        HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        String message = openEchoModule( client, "/login" );
        Matcher fields = Pattern.compile( "<input id=\"(c_\\d+)\"[^>]*type=\"password\"" ).matcher( message );
        StringBuilder update = new StringBuilder( "<client-message trans-id=\"1\"><message-part processor=\"EchoPropertyUpdate\">" );
        int count = 0;
        while( fields.find() )
        {
            update.append( "<property component-id=\"" ).append( fields.group( 1 ) ).append( "\" name=\"text\">short1</property>" );
            count++;
        }
        assertEquals( 2, count, message );
        update.append( "</message-part><message-part processor=\"EchoAction\"><action component-id=\"" )
              .append( buttonId( message, "$gui.label.saveandlogin$" ) ).append( "\" name=\"click\"/></message-part></client-message>" );

        String answer = synchronize( client, "/login", update.toString() );
        assertTrue( answer.contains( "$gui.label.newpw.toshort$" ), answer );
        assertFalse( Files.exists( Path.of( "remotelogin.xml" ) ) );
    }

    /**
     * The logout button of the start module sends the browser to the logout module, which ends the login of the
     * session.
     */
    @Test
    public void startLogoutOpensLogout() throws Exception
    {
        HttpClient client = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        String message = openEchoModule( client, "/start" );
        String answer = synchronize( client, "/start", "<client-message trans-id=\"1\"><message-part processor=\"EchoAction\"><action component-id=\""
                        + buttonId( message, "$gui.label.logout$" ) + "\" name=\"click\"/></message-part></client-message>" );
        assertTrue( answer.contains( "/logout" ), answer );
        assertTrue( openEchoModule( client, "/logout" ).contains( "$gui.label.goodbye$" ) );
    }

    /**
     * The error module opened without an error shows that the error is unknown.
     */
    @Test
    public void errorWithoutError() throws Exception
    {
        String message = openEchoModule( HttpClient.newBuilder().cookieHandler( new CookieManager() ).build(), "/error" );
        assertTrue( message.contains( "The following Exception occured: Unknown Error!!!" ), message );
    }
}
