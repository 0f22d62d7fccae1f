/*
 * Starts the server on a temporary configuration, registers a web API extension named greeting and
 * sends GET requests to the embedded web server to check what /api answers. The extension serves a
 * named handler hello and, through a generic handler, paths whose first token is a GUID followed
 * by a sub-handler name. The get helper returns the status and the body as one string, so each
 * check compares it whole or parses the status from its start.
 */
package com.inet.plugin.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.WebServerPlugin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin webapi.core serves the web API extensions at /api.
 */
public class WebAPITest
{
    /**
     * An extension "greeting" as a plugin registers it: "hello" greets the parameter name, "/greeting/&lt;GUID&gt;/length"
     * answers the length of the GUID.
     */
    static class GreetingExtension extends WebAPIExtension
    {
        GreetingExtension()
        {
            // Registered by name, so /api/greeting/hello reaches it; the returned map is written
            // as the JSON object the test expects.
            registerRequestHandler( new RequestHandler<Void, Map<String, String>>( "hello" ) {
                @Override
                public Map<String, String> handle( HttpServletRequest request, HttpServletResponse response, Void input, boolean isRenderedView )
                {
                    // An absent name parameter gives null from getParameter, so the text would
                    // read Hello null.
                    return Collections.singletonMap( "text", "Hello " + request.getParameter( "name" ) );
                }
            } );
            RequestHandlerWithGUIDPathToken<Void, Void> guidHandler = new RequestHandlerWithGUIDPathToken<Void, Void>( "guid" ) {
            };
            // Nested under the GUID handler, so it receives the GUID from the preceding path
            // token; another name after the GUID, such as width, is answered 404.
            guidHandler.registerRequestHandler( new RequestHandler.WithParentPathToken<Void, Integer, GUID>( "length" ) {
                @Override
                public Integer handle( HttpServletRequest request, HttpServletResponse response, Void input, GUID guid, boolean isRenderedView )
                {
                    return guid.toString().length();
                }
            } );
            // The generic handler takes the token that matches no named handler, here the GUID of
            // /api/greeting/<GUID>/length.
            setGenericRequestHandler( guidHandler );
        }

        @Override
        public String getExtensionName()
        {
            return "greeting";
        }

        @Override
        public Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens )
        {
            // No permission is required; the test's requests carry no login and are answered 200.
            return null;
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
            // From status 400 on getInputStream throws, so the body is read from the error stream,
            // which may be null when there is no body.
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

    /**
     * Requests of /api/greeting reach the handlers of the extension and are answered as JSON; /api lists the extension.
     *
     * @param folder a temporary folder for the configuration and the data
     * @throws Exception if the test fails
     */
    @Test
    public void extensionAnswers( @TempDir Path folder ) throws Exception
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
        // Port 0 lets a free port be chosen; the port in use is read back from the start
        // properties after init.
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        ServerPluginDescription core = spm.loadCoreServerPluginDescriptionForServerStart( null );
        assertNotNull( core );
        spm.init( core );
        try
        {
            assertTrue( spm.isPluginLoaded( "webapi.core" ), spm.getPluginLoadError( "webapi.core" ) );
            // Registered after the start, yet the following requests already reach it.
            spm.register( WebAPIExtension.class, new GreetingExtension() );
            String port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
            GUID guid = GUID.generateNew();

            assertEquals( "200 {\"text\":\"Hello web\"}", get( port, "/api/greeting/hello?name=web" ) );
            assertEquals( "200 " + guid.toString().length(), get( port, "/api/greeting/" + guid + "/length" ) );
            // The first three characters of the answer are the status, for example 404 from "404
            // ...".
            assertEquals( 404, Integer.parseInt( get( port, "/api/greeting/" + guid + "/width" ).substring( 0, 3 ) ) );
            assertEquals( 404, Integer.parseInt( get( port, "/api/nosuchextension/hello" ).substring( 0, 3 ) ) );
            assertTrue( get( port, "/api" ).contains( "\"name\":\"greeting\"" ) );
        }
        finally
        {
            // Reset and clearing the property run in finally, so a failed check does not leave the
            // server or the configuration to later tests.
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }
}
