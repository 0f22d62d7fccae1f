/*
 * Starts a server with the plugin promptdialog on a temporary configuration, logs in an
 * administrator, and calls the prompt dialog service methods below /configmanager as JSON POST
 * requests. Both tests first call report(), which fills a prompt_regions table, saves a data
 * source configuration for it and writes an .rpt file whose location is sent as engineProperties.
 * One test reads from PostgreSQL named by TEST_PG_* and is skipped without TEST_PG_URL; the other
 * uses an in-memory HSQLDB database.
 */
package com.inet.report.promptdialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.PromptField;
import com.inet.report.QueryValueProvider;
import com.inet.report.RDC;
import com.inet.report.Section;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls the service methods of the prompt dialog on a running server for a report made here: a number prompt whose
 * default values come from a query and a date range prompt.
 */
public class PromptDialogServiceTest
{
    /**
     * JUnit creates this directory once for the class; it holds the configuration file, the
     * preferences, the application data and the saved reports.
     */
    @TempDir
    static Path folder;

    /**
     * Ends with ?method= so call only has to append the method name.
     */
    private static String base;

    /**
     * Starts the server on a temporary configuration.
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception
    {
        // Points the Java user preferences root at the temporary folder.
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        // Given as a file URI and cleared again in stop.
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Port 0 lets the web server take a free port; the port it bound is read back from
        // SERVER_PORTS when base is built.
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        // If promptdialog did not load, the class fails here with the plugin's load error as the
        // message.
        assertTrue( spm.isPluginLoaded( "promptdialog" ), spm.getPluginLoadError( "promptdialog" ) );
        base = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS ) + "/configmanager?method=";
        // the module requires a login
        UserManager users = UserManager.getInstance();
        // The account is set for all threads, not only the test thread, and reset to null in stop.
        users.setCurrentUserAccountIDForAllThreads( users.createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID() );
    }

    /**
     * Stops the server.
     */
    @AfterAll
    static void stop()
    {
        // Undoes the login from start before the plugin manager is reset.
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * Calls a service method with a POST request.
     */
    private static String call( String method, Object data, int status ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( base + method ).toURL().openConnection();
        try
        {
            connection.setRequestMethod( "POST" );
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            try( OutputStream out = connection.getOutputStream() )
            {
                out.write( new Json().toJson( data ).getBytes( StandardCharsets.UTF_8 ) );
            }
            int code = connection.getResponseCode();
            // getInputStream throws for codes 400 and above, so those answers are read from the
            // error stream; a missing stream gives an empty answer.
            try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() )
            {
                String answer = in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
                // Every caller states the code it expects; the message carries the method name and
                // the answer body.
                assertEquals( status, code, method + ": " + answer );
                return answer;
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * Makes the report: the table of regions in the database, a number prompt "Region" with the regions as default values
     * from a query, limited to 1..10, and a date range prompt "Period"; both are shown in the detail section.
     *
     * @return the engine properties that name the saved report
     */
    private static HashMap<String, String> report( String name, String url, String user, String password, String driver ) throws Exception
    {
        // Dropping and recreating the table leaves exactly the three rows North, South and East,
        // whatever an earlier run against the same database left behind.
        try( Connection con = DriverManager.getConnection( url, user, password ); Statement st = con.createStatement() )
        {
            st.execute( "DROP TABLE IF EXISTS prompt_regions" );
            st.execute( "CREATE TABLE prompt_regions (id integer, name varchar(20))" );
            st.execute( "INSERT INTO prompt_regions VALUES (1,'North'),(2,'South'),(3,'East')" );
        }
        DataSourceConfiguration config = new DataSourceConfiguration( name, driver );
        config.setUrl( url );
        config.setUser( user );
        config.setPassword( password );
        // The configuration is stored under USER_PREFERENCES before the engine's data source is
        // bound to it.
        DataSourceConfigurationManager.saveDataSourceConfiguration( config, DataSourceConfigurationManager.USER_PREFERENCES );

        Engine engine = RDC.createEmptyEngine( Engine.EXPORT_CSV );
        // An empty engine already has a data source at index 0; it is bound to the configuration
        // above, and the default-value query runs on it.
        Datasource ds = engine.getDatabaseTables().getDatasource( 0 );
        ds.setDataSourceConfiguration( config );
        PromptField region = engine.getFields().addPromptField( "Region", "Region", Field.NUMBER );
        region.setDefaultValueProvider( new QueryValueProvider( "SELECT id, name FROM prompt_regions ORDER BY id", ds ) );
        region.setUseRange( true );
        // Region accepts 1 to 10: the value 2 passes validation, 99 is refused in loadAndValidate.
        region.setMinMaxRangeValues( Double.valueOf( 1 ), Double.valueOf( 10 ) );
        PromptField period = engine.getFields().addPromptField( "Period", "Period", Field.DATE );
        // Period takes a range instead of single values, which promptdialog_loadprompts reports as
        // range true and discrete false.
        period.setDiscreteOrRangeType( PromptField.RANGE_VALUE );
        Section detail = engine.getArea( "D" ).getSection( 0 );
        detail.addFieldElement( region, 0, 0, 2000, 200 );
        detail.addFieldElement( period, 2000, 0, 3000, 200 );
        // The file is named after the data source name, so the two tests write separate reports
        // into folder.
        Path file = folder.resolve( name + ".rpt" );
        RDC.saveEngine( file.toFile(), engine );
        HashMap<String, String> props = new HashMap<>();
        // The server gets the report as a file URI under the key report.
        props.put( "report", file.toUri().toString() );
        return props;
    }

    /**
     * promptdialog_loaddefaultvalues reads the default values of the number prompt with its query from PostgreSQL, with
     * the filter of the request (digits for a number prompt) and its range.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void defaultValuesFromPostgreSql() throws Exception
    {
        String url = System.getenv( "TEST_PG_URL" );
        // Without TEST_PG_URL the test is skipped, not failed.
        assumeTrue( url != null, "TEST_PG_URL is not set" );
        Map<String, Object> request = new HashMap<>();
        request.put( "engineProperties", report( "promptpg", url, System.getenv( "TEST_PG_USER" ), System.getenv( "TEST_PG_PASSWORD" ), "org.postgresql.Driver" ) );
        request.put( "promptName", "Region" );
        // Indexes 0 to 10 span more than the three rows, so all options are expected.
        request.put( "fromIndex", 0 );
        request.put( "toIndex", 10 );
        List<?> options = (List<?>)new Json().fromJson( call( "promptdialog_loaddefaultvalues", request, 200 ), HashMap.class ).get( "options" );
        assertEquals( 3, options.size(), options.toString() );
        assertTrue( options.toString().contains( "North" ) && options.toString().contains( "East" ), options.toString() );

        // The filter is added to the same request; for a number prompt it is digits, and 2 leaves
        // only the row with id 2, South.
        request.put( "filter", "2" );
        options = (List<?>)new Json().fromJson( call( "promptdialog_loaddefaultvalues", request, 200 ), HashMap.class ).get( "options" );
        assertEquals( 1, options.size(), options.toString() );
        assertTrue( options.toString().contains( "South" ), options.toString() );
    }

    /**
     * promptdialog_loadprompts lists both prompts of the report with their kind; promptdialog_validateprompts accepts
     * values in the limits and refuses a region outside 1..10.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void loadAndValidate() throws Exception
    {
        // HSQLDB in-memory database prompts with user SA and an empty password; report() creates
        // and fills the table through its own connection before the server reads the report.
        HashMap<String, String> props = report( "prompthsql", "jdbc:hsqldb:mem:prompts", "SA", "", "org.hsqldb.jdbc.JDBCDriver" );
        Map<String, Object> request = new HashMap<>();
        request.put( "engineProperties", props );
        String prompts = call( "promptdialog_loadprompts", request, 200 );
        List<?> list = (List<?>)new Json().fromJson( prompts, HashMap.class ).get( "prompts" );
        assertEquals( 2, list.size(), prompts );
        // Prompts come back in the order they were added, Region before Period.
        Map<?, ?> region = (Map<?, ?>)list.get( 0 );
        Map<?, ?> period = (Map<?, ?>)list.get( 1 );
        assertEquals( "Region", region.get( "name" ) );
        assertEquals( "Period", period.get( "name" ) );
        assertEquals( Boolean.TRUE, period.get( "range" ) );
        assertEquals( Boolean.FALSE, period.get( "discrete" ) );

        Map<String, String> values = new HashMap<>();
        // 2 lies inside the range 1 to 10, and Period gets a start and end value, so no errors are
        // expected.
        values.put( "Region", "2" );
        values.put( "Period", "Date(2024,1,1) to Date(2024,3,31)" );
        request.put( "promptValues", values );
        Map<?, ?> errors = (Map<?, ?>)new Json().fromJson( call( "promptdialog_validateprompts", request, 200 ), HashMap.class ).get( "errors" );
        assertTrue( errors.isEmpty(), errors.toString() );

        // 99 exceeds the maximum of 10; errors must then hold exactly one key, Region, while
        // Period stays valid.
        values.put( "Region", "99" );
        errors = (Map<?, ?>)new Json().fromJson( call( "promptdialog_validateprompts", request, 200 ), HashMap.class ).get( "errors" );
        assertEquals( List.of( "Region" ), List.copyOf( errors.keySet() ), errors.toString() );
    }
}
