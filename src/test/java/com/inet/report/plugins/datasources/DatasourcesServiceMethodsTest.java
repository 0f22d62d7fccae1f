package com.inet.report.plugins.datasources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.RDC;
import com.inet.report.TableSource;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.server.utils.DatasourceStyleSheetUtils;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data-source module "/datasource" and the web API "/api/datasources" of a running server: a PostgreSQL data source
 * (the server .ci/run starts and names in TEST_PG_*) is saved, validated, its catalogs listed, exported, deleted and
 * imported back. The server runs on a temporary configuration and persistence with permission checks; the calls are made
 * as an administrator.
 */
public class DatasourcesServiceMethodsTest
{

    @TempDir
    static Path folder;

    private static String base;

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
        config.setProperty( "systempermission.enabled", "true" );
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
        assertTrue( spm.isPluginLoaded( "datasource" ), spm.getPluginLoadError( "datasource" ) );
        base = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
    }

    /**
     * Stops the server.
     */
    @AfterAll
    static void stop()
    {
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /** Makes the following requests as a new administrator. */
    private static void loginAdmin()
    {
        UserManager users = UserManager.getInstance();
        users.setCurrentUserAccountIDForAllThreads( users.createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID() );
    }

    /**
     * Sends a request.
     *
     * @param method GET or POST
     * @param path the path below the server
     * @param contentType the type of the body, null for none
     * @param body the body
     * @param status the expected status
     * @return the answer
     * @throws Exception if the request fails
     */
    private static String send( String method, String path, String contentType, String body, int status ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( base + path ).toURL().openConnection();
        try
        {
            connection.setRequestMethod( method );
            if( contentType != null )
            {
                connection.setDoOutput( true );
                connection.setRequestProperty( "Content-Type", contentType );
                try( OutputStream out = connection.getOutputStream() )
                {
                    out.write( body.getBytes( StandardCharsets.UTF_8 ) );
                }
            }
            int code = connection.getResponseCode();
            try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() )
            {
                String answer = in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
                assertEquals( status, code, path + ": " + answer );
                return answer;
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Calls a service method of the module.
     *
     * @param method the name of the method
     * @param data the request data, sent as JSON
     * @param status the expected status
     * @return the answer
     * @throws Exception if the request fails
     */
    private static String call( String method, Object data, int status ) throws Exception
    {
        return send( "POST", "/datasource?method=" + method, "application/json; charset=utf-8", data == null ? "" : new Json().toJson( data ),
                     status );
    }

    /**
     * The request data of save, validate and catalogs for a data source.
     *
     * @param id the id of a saved data source or null
     * @param values the values to set
     * @return the request data
     */
    private static Map<String, Object> request( String id, Map<String, String> values )
    {
        Map<String, Object> datasource = new HashMap<>();
        datasource.put( "datasourceId", id );
        datasource.put( "data", values );
        Map<String, Object> request = new HashMap<>();
        request.put( "sourceDatasourceId", id );
        request.put( "data", datasource );
        return request;
    }

    /**
     * The values of a PostgreSQL data source, read from TEST_PG_*; skips the test if they are not set.
     *
     * @param title the name of the data source
     * @return the values
     */
    private static Map<String, String> postgres( String title )
    {
        String url = System.getenv( "TEST_PG_URL" );
        assumeTrue( url != null, "TEST_PG_URL is not set" );
        Map<String, String> values = new HashMap<>();
        values.put( "datasourceInternalTitle", title );
        DriverStyleSheet postgres = DriverStyleSheetFactory.getInstance( Locale.getDefault() ).getDriverStylesheet( "PostgreSQL" );
        values.put( "datasourceInternalDbms", DatasourceStyleSheetUtils.getStyleSheetGuid( postgres ).toString() );
        values.put( DataSourceConfiguration.PROPERTY_DRIVER_CLASSNAME, "org.postgresql.Driver" );
        values.put( DataSourceConfiguration.PROPERTY_URL, url );
        values.put( DataSourceConfiguration.PROPERTY_USER, System.getenv( "TEST_PG_USER" ) );
        values.put( DataSourceConfiguration.PROPERTY_PASSWORD, System.getenv( "TEST_PG_PASSWORD" ) );
        return values;
    }

    /**
     * Saves a new data source with the given values.
     *
     * @param values the values
     * @return the id of the saved data source
     * @throws Exception if the request fails
     */
    private static String save( Map<String, String> values ) throws Exception
    {
        Map<?, ?> saved = new Json().fromJson( call( "save-datasource", request( null, values ), 200 ), HashMap.class );
        return String.valueOf( ((List<?>)saved.get( "datasources" )).get( 0 ) );
    }

    /**
     * Through the service methods of the module page: a PostgreSQL data source is saved, validated, its catalogs listed, exported, deleted and
     * imported back under its name.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void serviceMethods() throws Exception
    {
        Map<String, String> values = postgres( "pg-service" );
        loginAdmin();
        String page = send( "GET", "/datasource/", null, null, 200 );
        assertTrue( page.contains( "datasources.js" ), page );
        assertTrue( send( "GET", "/datasource/datasources.js", null, null, 200 ).contains( "save-datasource" ) );
        String id = save( values );
        DataSourceConfiguration saved = DataSourceConfigurationManager.getDataSource( GUID.valueOf( id ) );
        assertEquals( values.get( "url" ), saved.getUrl() );

        assertTrue( call( "validate-datasource", request( id, Collections.emptyMap() ), 200 ).contains( id ) );
        assertTrue( call( "get-catalogs", request( id, Collections.emptyMap() ), 200 ).contains( "\"reports\"" ) );

        String xml = call( "export-datasource", Collections.singletonMap( "datasourceId", Collections.singletonList( id ) ), 200 );
        assertTrue( xml.contains( "name=\"pg-service\"" ), xml );

        call( "delete-datasource", Collections.singletonMap( "datasourceId", id ), 200 );
        assertNull( DataSourceConfigurationManager.getDataSource( GUID.valueOf( id ) ) );

        String imported = send( "POST", "/datasource?method=import-datasource", "text/xml; charset=utf-8", xml, 200 );
        String newId = String.valueOf( ((List<?>)new Json().fromJson( imported, HashMap.class ).get( "datasources" )).get( 0 ) );
        DataSourceConfiguration back = DataSourceConfigurationManager.getDataSource( GUID.valueOf( newId ) );
        assertEquals( "pg-service", back.getConfigurationName() );
        assertEquals( values.get( "password" ), back.getPassword() );
    }

    /**
     * Through the web API: the saved data source is listed and validated, all are exported; after the delete the export is
     * imported back.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void webAPI() throws Exception
    {
        Map<String, String> values = postgres( "pg-webapi" );
        loginAdmin();
        String id = save( values );
        assertTrue( send( "GET", "/api/datasources/list", null, null, 200 ).contains( id ) );
        String entry = send( "GET", "/api/datasources/" + id, null, null, 200 );
        assertTrue( entry.contains( id ) && entry.contains( "pg-webapi" ), entry );
        String validated = send( "GET", "/api/datasources/" + id + "/validate", null, null, 200 );
        assertTrue( validated.contains( "\"warningMessage\":null" ), validated );
        String xml = send( "GET", "/api/datasources/export", null, null, 200 );
        assertTrue( xml.contains( "name=\"pg-webapi\"" ), xml );

        call( "delete-datasource", Collections.singletonMap( "datasourceId", id ), 200 );
        assertFalse( send( "GET", "/api/datasources/list", null, null, 200 ).contains( id ) );
        String imported = send( "POST", "/api/datasources/import", "text/xml; charset=utf-8", xml, 200 );
        List<String> names = new ArrayList<>();
        for( Object newId : new Json().fromJson( imported, List.class ) )
        {
            names.add( DataSourceConfigurationManager.getDataSource( GUID.valueOf( String.valueOf( newId ) ) ).getConfigurationName() );
        }
        assertTrue( names.contains( "pg-webapi" ), names.toString() );
        assertNotNull( names );
    }

    /**
     * A report that names a data source saved through the module reads through it (the engine looks it up in the
     * application scope too).
     *
     * @throws Exception if the test fails
     */
    @Test
    public void reportReadsSavedSource() throws Exception
    {
        Map<String, String> values = postgres( "pg-report" );
        loginAdmin();
        save( values );
        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        TableSource query = engine.getDatabaseTables().createDatasource( "pg-report" ).createTableSourceCommand( "Q", "SELECT 7 AS n" );
        engine.getArea( "D" ).getSection( 0 ).addFieldElement( query.getDatabaseField( "n" ), 0, 0, 1000, 200 );
        assertEquals( "\"7.00\"", new String( ExportTestRun.export( engine, null ), StandardCharsets.UTF_8 ).trim() );
    }

    /**
     * A connection the database refuses (a wrong password sent with the request) is answered with the database message;
     * the temporary copy the check makes is removed again and the saved data source keeps its password.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void validationRefused() throws Exception
    {
        Map<String, String> values = postgres( "pg-refused" );
        loginAdmin();
        String id = save( values );
        String answer = call( "validate-datasource", request( id, Collections.singletonMap( "password", "wrong" ) ), 400 );
        assertTrue( answer.contains( "password authentication failed" ), answer );
        assertEquals( 0, DataSourceConfigurationManager.getDataSourceConfigurations( DataSourceConfigurationManager.TEMPORARY_PREFERENCES ).length );
        assertEquals( values.get( "password" ), DataSourceConfigurationManager.getDataSource( GUID.valueOf( id ) ).getPassword() );
    }

    /**
     * A new data source without a name is not saved, a file without data source definitions is not imported, an unknown
     * data source can't be deleted.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void saveImportDeleteRefused() throws Exception
    {
        loginAdmin();
        Map<String, String> values = new HashMap<>();
        values.put( "datasourceInternalDbms", GUID.generateNew().toString() );
        assertTrue( call( "save-datasource", request( null, values ), 400 ).contains( "needs a name" ) );
        int count = DataSourceConfigurationManager.getDataSourceConfigurations( DataSourceConfigurationManager.APPLICATION ).length;
        send( "POST", "/datasource?method=import-datasource", "text/xml; charset=utf-8", "<Reports/>", 400 );
        assertEquals( count, DataSourceConfigurationManager.getDataSourceConfigurations( DataSourceConfigurationManager.APPLICATION ).length );
        assertTrue( call( "delete-datasource", Collections.singletonMap( "datasourceId", GUID.generateNew().toString() ), 400 ).contains( "does not exist" ) );
    }
}
