/*
 * Starts the plugin manager's web server on a free loopback port, using a configuration file in a
 * temporary folder. The test writes a two-page PDF and registers a proxy file system that claims
 * only that file. It then requests the viewer page, the pdf.js module and worker, and the
 * download, and checks that a file nobody claims is refused. The finally block resets the manager
 * and clears the property so later tests start from scratch.
 */
package com.inet.viewer.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.WebServerPlugin;

import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plugin pdfviewer serves its viewer page with pdf.js, and the pages of a PDF that a file system of the server
 * holds.
 */
public class PDFViewerPluginTest
{
    @Test
    public void viewerServesPagesOfPdf( @TempDir Path folder ) throws Exception
    {
        // The configuration only sets AppDataPath to the temporary folder, and its URI is passed
        // through a system property before init is called.
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Port 0 lets the server choose a free port, and the chosen port is read back from
        // SERVER_PORTS.
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        try
        {
            // If the plugin fails to load, its load error becomes the failure message.
            assertTrue( spm.isPluginLoaded( "pdfviewer" ), spm.getPluginLoadError( "pdfviewer" ) );
            Path file = folder.resolve( "twopages.pdf" );
            // PDFBox writes two blank pages, so the downloaded copy can be checked by its page
            // count of 2.
            try( PDDocument doc = new PDDocument() )
            {
                doc.addPage( new PDPage() );
                doc.addPage( new PDPage() );
                doc.save( file.toFile() );
            }
            String fileUrl = file.toUri().toString();
            // a file system that holds only this file
            spm.register( FileSystemService.class, (FileSystemService)Proxy.newProxyInstance( getClass().getClassLoader(),
                            new Class<?>[] { FileSystemService.class }, ( proxy, method, args ) -> switch( method.getName() ) {
                                // Claims only the exact URL string of the test file, so the URL of
                                // config.properties in the same folder is not claimed.
                                case "isResponsible" -> fileUrl.equals( args[0] );
                                // equals and hashCode use identity, so the registry can compare
                                // and hash the proxy.
                                case "equals" -> proxy == args[0];
                                case "hashCode" -> System.identityHashCode( proxy );
                                case "getExtensionName", "toString" -> "test";
                                default -> null;
                            } ) );
            String base = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS ) + "/pdfviewer";
            // The file URL contains ':' and '/', so it is URL-encoded to travel as a single query
            // value.
            String pdffile = URLEncoder.encode( fileUrl, StandardCharsets.UTF_8 );

            String page = new String( get( base + "?pdffile=" + pdffile, 200 ), StandardCharsets.UTF_8 );
            // The page must load the module and pass the file to the script as a "pdffile" JSON
            // entry.
            assertTrue( page.contains( "pdfviewer.dep.mjs" ) && page.contains( "\"pdffile\":" ), page );
            String library = new String( get( base + "/pdfviewer.dep.mjs", 200 ), StandardCharsets.UTF_8 );
            assertTrue( library.contains( "getDocument" ) && library.contains( "globalThis.pdfjsLib" ) );
            assertTrue( get( base + "/pdfviewer.worker.mjs", 200 ).length > 0 );

            // The bytes are parsed as a PDF, so a truncated or altered file fails to load or shows
            // the wrong page count.
            try( PDDocument served = Loader.loadPDF( get( base + "?method=pdfviewer.download&pdffile=" + pdffile, 200 ) ) )
            {
                assertEquals( 2, served.getNumberOfPages() );
            }
            // a file that no file system of the server holds is not delivered
            String other = URLEncoder.encode( folder.resolve( "config.properties" ).toUri().toString(), StandardCharsets.UTF_8 );
            // Uses the connection directly instead of get, because an error status must be read
            // without opening the input stream.
            HttpURLConnection refused = (HttpURLConnection)URI.create( base + "?method=pdfviewer.download&pdffile=" + other ).toURL().openConnection();
            assertNotEquals( 200, refused.getResponseCode() );
        }
        finally
        {
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }

    /**
     * Checks the status before reading, with the URL as the failure message, and then reads the
     * whole body. getInputStream throws on an error status, so this helper is only for success
     * statuses.
     */
    private static byte[] get( String url, int status ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( url ).toURL().openConnection();
        assertEquals( status, connection.getResponseCode(), url );
        try( InputStream in = connection.getInputStream() )
        {
            return in.readAllBytes();
        }
    }
}
