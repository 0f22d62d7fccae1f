package com.inet.report.prompt.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.WebServerPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls the GWT RPC service of the HTML prompt page, registered by the plugin "htmlprompt" at "/prompt", on a running
 * server with requests in the GWT RPC format that the compiled client sends.
 */
public class PromptServiceRpcTest
{
    @TempDir
    static Path folder;

    private static String url;

    /**
     * Starts the server on a temporary configuration.
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception
    {
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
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
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        assertTrue( spm.isPluginLoaded( "htmlprompt" ), spm.getPluginLoadError( "htmlprompt" ) );
        url = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS ) + "/prompt";
    }

    /**
     * Stops the server.
     */
    @AfterAll
    static void stop()
    {
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * Sends a GWT RPC request: version 7, the string table, then module base, policy name, interface, method and the
     * parameters as indexes into the table.
     */
    private static String rpc( String request, boolean permutation, int status ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( url ).toURL().openConnection();
        try
        {
            connection.setRequestMethod( "POST" );
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "text/x-gwt-rpc; charset=utf-8" );
            if( permutation )
            {
                connection.setRequestProperty( "X-GWT-Permutation", "HostedMode" );
            }
            try( OutputStream out = connection.getOutputStream() )
            {
                out.write( request.getBytes( StandardCharsets.UTF_8 ) );
            }
            int code = connection.getResponseCode();
            try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() )
            {
                String answer = in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
                assertEquals( status, code, answer );
                return answer;
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * getTime answers with a date; getCascadingDefaultValues of a report that does not exist answers with no values; a
     * request without the permutation header of a GWT client is refused.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void rpcCalls() throws Exception
    {
        String head = "7|0|";
        String table = "|" + url + "/|policy|com.inet.report.prompt.shared.PromptService|";
        String time = head + "4" + table + "getTime|1|2|3|4|0|";
        String answer = rpc( time, true, 200 );
        assertTrue( answer.startsWith( "//OK" ) && answer.contains( "java.util.Date" ), answer );

        String cascading = head + "8" + table + "getCascadingDefaultValues|java.lang.String/2004016611|[Ljava.lang.String;/2600011424|"
            + "file:missing.rpt|Region|1|2|3|4|4|5|5|6|6|7|8|6|0|6|0|";
        answer = rpc( cascading, true, 200 );
        assertTrue( answer.startsWith( "//OK" ) && answer.contains( "[[Ljava.lang.String;" ), answer );

        rpc( time, false, 500 );
    }
}
