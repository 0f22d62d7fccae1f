/*
 * Renders a test report to PDF and stores the engine in the report cache. It reads the PDF back
 * through the "pdf" command of the renderer API and writes it to a file. It then downloads that
 * file from a PDFViewerServlet registered with the manager, and the bytes served must match the
 * written bytes exactly. A proxy file system claims only the exported file.
 */
package com.inet.viewer.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.filechooser.FileSystemService;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.renderer.api.RendererFactoryManager;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.WebServerPlugin;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A report is rendered to PDF, sent from the report cache by the export command of the renderer API, and the PDF viewer's
 * servlet delivers the file on loopback through the plugin manager's web server.
 */
public class PDFViewerServletTest
{
    @Test
    public void viewerDownloadsTheExportedReport( @TempDir Path folder ) throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        ServerPluginDescription core = spm.loadCoreServerPluginDescriptionForServerStart( null );
        spm.init( core );
        try
        {
            // ExportTestRun.render returns the engine of a report rendered for the "pdf" format.
            Engine engine = ExportTestRun.render( ExportTestRun.create( "pdf" ), null );
            Cache cache = Cache.getCache();
            Properties props = new Properties();
            props.setProperty( "report", "viewertest.rpt" );
            props.setProperty( "export_fmt", "pdf" );
            // The key is built from the same properties that are later passed to contentStream, so
            // both describe the same request.
            ReportCacheKey key = cache.createKey( props );
            // The engine is stored under this key, and the export command receives the key through
            // the supplier () -> key.
            cache.addEngine( engine, key );
            ToClientCmd export = RendererFactoryManager.getInstance().getToClientHandlerByCommand( "pdf" );
            assertNotNull( export );
            byte[] pdf = export.contentStream( cache, () -> key, props, null, null ).readAllBytes();
            // ISO-8859-1 maps each byte to one character, so the first five bytes must read as the
            // PDF header "%PDF-".
            assertEquals( "%PDF-", new String( pdf, 0, 5, StandardCharsets.ISO_8859_1 ) );
            Path file = Files.write( folder.resolve( "report.pdf" ), pdf );
            String fileUrl = file.toUri().toString();
            // a file system that holds only the exported file
            spm.register( FileSystemService.class, (FileSystemService)Proxy.newProxyInstance( getClass().getClassLoader(),
                            new Class<?>[] { FileSystemService.class }, ( proxy, method, args ) -> switch( method.getName() ) {
                                // Only the exact URL of the exported file is claimed.
                                case "isResponsible" -> fileUrl.equals( args[0] );
                                // equals and hashCode use identity, so the registry can compare
                                // and hash the proxy.
                                case "equals" -> proxy == args[0];
                                case "hashCode" -> System.identityHashCode( proxy );
                                case "getExtensionName", "toString" -> "test";
                                default -> null;
                            } ) );
            // The servlet is registered directly, so the download is handled by this
            // PDFViewerServlet instance.
            spm.register( PluginServlet.class, new PDFViewerServlet() );
            String port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
            HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + "/pdfviewer?method=pdfviewer.download&pdffile="
                            + URLEncoder.encode( fileUrl, StandardCharsets.UTF_8 ) ).toURL().openConnection();
            assertEquals( 200, connection.getResponseCode() );
            // startsWith allows a header that carries extra parameters after the media type.
            assertTrue( connection.getContentType().startsWith( "application/pdf" ), connection.getContentType() );
            // The served body must be byte-for-byte the PDF the export command produced.
            assertArrayEquals( pdf, connection.getInputStream().readAllBytes() );
        }
        finally
        {
            // Resets the manager and clears the configuration property even when an assertion
            // failed.
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }
}
