package com.inet.pdfc.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The comparison plugins of a running server, on a configuration without a licence key.
 */
public class ComparisonJobsTest
{
    @TempDir
    static Path folder;

    private static String port;

    private static byte[] first;

    private static byte[] second;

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
        port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
        assertNotNull( port );
        UserAccount user = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( user.getID() );
        first = pdf( "The quick brown fox jumps" );
        second = pdf( "The quick red fox jumps" );
    }

    @AfterAll
    static void stop()
    {
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    @Test
    public void restCompare() throws Exception
    {
        String answer = postFiles( "/api/comparison/compare?result=log" );
        System.out.println( "REST: " + answer );
        String list = get( "/api/comparison/list" );
        System.out.println( "LIST: " + list );
        String guid = list.replaceAll( "(?s).*\\[\"([^\"]*)\".*", "$1" );
        System.out.println( "STATUS: " + get( "/api/comparison/" + guid + "/status" ) );
        System.out.println( "LOG: " + get( "/api/comparison/" + guid + "/result/log" ) );
        assertTrue( answer.length() > 0, answer );
    }

    private static String get( String path ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + path ).toURL().openConnection();
        int status = connection.getResponseCode();
        try( InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream() )
        {
            return status + " " + ( in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }

    private static byte[] pdf( String text ) throws Exception
    {
        try( PDDocument doc = new PDDocument() )
        {
            PDPage page = new PDPage();
            doc.addPage( page );
            try( PDPageContentStream content = new PDPageContentStream( doc, page ) )
            {
                content.beginText();
                content.setFont( new PDType1Font( Standard14Fonts.FontName.HELVETICA ), 14 );
                content.newLineAtOffset( 72, 700 );
                content.showText( text );
                content.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save( out );
            return out.toByteArray();
        }
    }

    /**
     * Posts the two PDFs as a multipart form.
     *
     * @return the status and the body, separated by a blank
     */
    private static String postFiles( String path ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + path ).toURL().openConnection();
        connection.setInstanceFollowRedirects( false );
        connection.setDoOutput( true );
        connection.setRequestMethod( "POST" );
        connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=XyZ" );
        try( OutputStream out = connection.getOutputStream() )
        {
            byte[][] files = { first, second };
            for( int i = 0; i < 2; i++ )
            {
                out.write( ( "--XyZ\r\nContent-Disposition: form-data; name=\"file" + ( i + 1 ) + "\"; filename=\"doc" + ( i + 1 )
                             + ".pdf\"\r\nContent-Type: application/pdf\r\n\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
                out.write( files[i] );
                out.write( "\r\n".getBytes( StandardCharsets.UTF_8 ) );
            }
            out.write( "--XyZ--\r\n".getBytes( StandardCharsets.UTF_8 ) );
        }
        connection.setInstanceFollowRedirects( false );
        int status = connection.getResponseCode();
        System.out.println( "LOC " + connection.getHeaderField( "Location" ) );
        try( InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream() )
        {
            return status + " " + ( in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }
    }
}
