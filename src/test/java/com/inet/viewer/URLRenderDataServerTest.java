package com.inet.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.WebServerPlugin;

import com.sun.net.httpserver.HttpServer;

import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Map;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer's data source for the report server reads from a server on loopback.
 */
public class URLRenderDataServerTest {

    /**
     * The server runs without a licence key, so the viewer receives the refusal of the licence check and shows it.
     *
     * @param folder a temporary folder for the configuration and the report
     * @throws Exception if the test fails
     */
    @Test
    public void viewerShowsServerAnswer( @TempDir Path folder ) throws Exception {
        if( System.getenv( "DISPLAY" ) != null ) {
            // the build runs tests headless; the applet below needs the display
            System.setProperty( "java.awt.headless", "false" );
        }
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) ) {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        try {
            Engine engine = RDC.createEmptyEngine();
            engine.getArea( "RH" ).getSection( 0 ).addText( 100, 100, 4000, 400 ).addParagraph().addTextPart( "Hello Viewer" );
            File report = folder.resolve( "hello.rpt" ).toFile();
            RDC.saveEngine( report, engine );
            String port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
            URLRenderData data = new URLRenderData( "http://127.0.0.1:" + port + "/?report=" + report.toURI() );
            ViewerException refusal = assertThrows( ViewerException.class, data::getPageCount );
            assertNotNull( refusal.getDetail() );
            assertTrue( refusal.getDetail().contains( "LicenseInvalid" ), refusal.getDetail() );
            // the viewer hands this answer to its context, which shows it in the error dialog
            SwingReportViewer viewer = new SwingReportViewer();
            viewer.addNewReportView( data, true );
            String shown = "";
            for( int i = 0; i < 300 && !shown.contains( "LicenseInvalid" ); i++ ) {
                Thread.sleep( 100 );
                Throwable error = viewer.getLastError();
                shown = error instanceof ViewerException ? String.valueOf( ((ViewerException)error).getDetail() ) : String.valueOf( error );
            }
            assertTrue( shown.contains( "LicenseInvalid" ), shown );

            // the applet builds its viewer from its parameters and reads the same answer
            assumeFalse( GraphicsEnvironment.isHeadless(), "an applet needs a display" );
            Map<String, String> parameters = Map.of( "ReportName", "http://127.0.0.1:" + port + "/?report=" + report.toURI(), "HasToolBar", "false" );
            ViewerApplet applet = new ViewerApplet();
            applet.setStub( (AppletStub)Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
                (proxy, method, args) -> "getParameter".equals( method.getName() ) ? parameters.get( args[0] ) : method.getName().equals( "isActive" ) ? Boolean.TRUE : null ) );
            applet.init();
            SwingReportViewer appletViewer = (SwingReportViewer)applet.getComponent( 0 );
            assertFalse( appletViewer.getToolBar().getComponent().isVisible() );
            shown = "";
            for( int i = 0; i < 300 && !shown.contains( "LicenseInvalid" ); i++ ) {
                Thread.sleep( 100 );
                Throwable error = appletViewer.getLastError();
                shown = error instanceof ViewerException ? String.valueOf( ((ViewerException)error).getDetail() ) : String.valueOf( error );
            }
            assertTrue( shown.contains( "LicenseInvalid" ), shown );
        } finally {
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }

    /**
     * A server that answers with an error status and no body: the viewer reports a ViewerException.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void errorWithoutBody() throws Exception {
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", exchange -> {
            exchange.sendResponseHeaders( 500, -1 );
            exchange.close();
        } );
        server.start();
        try {
            URLRenderData data = new URLRenderData( "http://127.0.0.1:" + server.getAddress().getPort() + "/?report=x.rpt" );
            assertThrows( ViewerException.class, data::getPageCount );
        } finally {
            server.stop( 0 );
        }
    }
}
