/*
 * Runs an end-to-end check of database-backed login against a live PostgreSQL server. It seeds a
 * table over JDBC, then writes a server configuration whose authentication settings point the
 * database provider at the same URL. It starts the server plugins on a local port and registers a
 * page that demands a login before rendering a one-column CSV report through LoginDatabase.
 * Basic-authenticated requests, first with a wrong password and then the right one, are checked by
 * status code and CSV body. The page registration, the plugin manager singleton and a JVM system
 * property are shared state, so the finally block undoes them in reverse order of setup.
 */
package com.inet.report.authentication.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.authentication.base.LoginManager;
import com.inet.config.ConfigKey;
import com.inet.http.PluginServlet;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.RDC;
import com.inet.report.Section;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.shared.servlet.PortChecker;
import com.inet.webserver.WebServerPlugin;

import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database login of the running server logs a PostgreSQL user in with its database password (the server named in
 * TEST_PG_URL, _USER and _PASSWORD; skipped without them), refuses a wrong password, and a report of the logged in
 * user reads its rows through the login's connection (LoginDatabase).
 */
public class DatabaseLoginTest
{
    /** A page that requires a login and then renders a report through LoginDatabase as CSV. */
    private static final PluginServlet REPORT_PAGE = new PluginServlet()
    {
        @Override
        public String getPathSpec()
        {
            // Must match the path that request() builds, since the test reaches this page only
            // through that URL.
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
            // The report is rendered only when forceLogin returns true; on false this method
            // writes nothing and leaves the response to the login manager, which the test expects
            // to be 401 for a wrong password.
            if( LoginManager.forceLogin( request, response ) )
            {
                try
                {
                    // A driver configuration without fixed connection settings whose class is
                    // LoginDatabase, so the rows come through the connection of the login made for
                    // this request.
                    DataSourceConfiguration config = new DataSourceConfiguration( "login", "" );
                    config.setDatabaseClassname( LoginDatabase.class.getName() );
                    Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
                    Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
                    ds.setDataSourceConfiguration( config );
                    // The table name must match the table the test creates over JDBC.
                    TableSource ts = ds.createTableSource( "login_orders", "T" );
                    ts.refresh();
                    Section detail = engine.getArea( "D" ).getSection( 0 );
                    // Only the region column is placed, so each row becomes one quoted CSV line.
                    detail.addFieldElement( ts.getDatabaseField( "region" ), 0, 0, 1000, 200 );
                    // Rendering has to finish before getPageData; both seeded rows fit on page 1.
                    ExportTestRun.render( engine, null );
                    response.getOutputStream().write( engine.getPageData( 1 ) );
                }
                catch( Exception e )
                {
                    // The report API throws checked exceptions that service cannot declare, so
                    // they are wrapped in the one type it allows.
                    throw new IOException( e );
                }
            }
        }
    };

    /**
     * Sends one GET with a Basic header, where the Base64 of user, colon and password is taken
     * from UTF-8 bytes. Calling getResponseCode sends the request and waits for the status, so the
     * caller gets a completed exchange. Later calls to getResponseCode return the same stored
     * code.
     */
    private static HttpURLConnection request( String port, String user, String password ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( "http://127.0.0.1:" + port + "/logintest" ).toURL().openConnection();
        String credentials = Base64.getEncoder().encodeToString( ( user + ':' + password ).getBytes( StandardCharsets.UTF_8 ) );
        connection.setRequestProperty( "Authorization", "Basic " + credentials );
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void loginAndReportOfTheLoggedInUser( @TempDir Path folder ) throws Exception
    {
        String url = System.getenv( "TEST_PG_URL" );
        // Skips rather than fails when no database is configured.
        assumeTrue( url != null, "TEST_PG_URL is not set" );
        String user = System.getenv( "TEST_PG_USER" );
        String password = System.getenv( "TEST_PG_PASSWORD" );
        try( Connection con = DriverManager.getConnection( url, user, password ); Statement st = con.createStatement() )
        {
            // Dropping first lets reruns start from exactly the two rows North and South.
            st.execute( "DROP TABLE IF EXISTS login_orders" );
            st.execute( "CREATE TABLE login_orders (region varchar(10))" );
            st.execute( "INSERT INTO login_orders VALUES ('North'),('South')" );
        }
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        // A JSON array with one provider entry whose login URL is the same database the rows were
        // written to.
        config.setProperty( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "[{\"provider\":\"database\",\"database.loginurl\":\"" + url + "\"}]" );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        // Must be set before spm.init so that the server reads this configuration at start.
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Port 0 lets the system choose a free port; the port actually bound is read back from
        // SERVER_PORTS below.
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        DynamicExtensionManager.getInstance().register( PluginServlet.class, REPORT_PAGE );
        try
        {
            // The plugin's load error becomes the failure message when the database login plugin
            // did not load.
            assertTrue( spm.isPluginLoaded( "authentication.database" ), spm.getPluginLoadError( "authentication.database" ) );
            String port = spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
            // Appending a suffix makes the password wrong while keeping the user valid.
            assertEquals( 401, request( port, user, password + "-wrong" ).getResponseCode() );

            HttpURLConnection connection = request( port, user, password );
            assertEquals( 200, connection.getResponseCode() );
            // Carriage returns are removed so the comparison holds for both CRLF and LF line ends.
            assertEquals( "\"North\"\n\"South\"\n", new String( connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).replace( "\r", "" ) );
        }
        finally
        {
            DynamicExtensionManager.getInstance().unregister( PluginServlet.class, REPORT_PAGE );
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }
}
