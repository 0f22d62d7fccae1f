package com.inet.report.adhoc.webgui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.shared.servlet.PortChecker;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import javax.servlet.http.HttpSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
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
 * The ad hoc module "/adhoc" of a running server, called over HTTP as its web client does: a report over an uploaded
 * CSV file and over a PostgreSQL data source (the server .ci/run starts and names in TEST_PG_*) gets its source,
 * columns, a filter, a table and a chart component; the components are rendered (the results come as events to the
 * client's connection) and the report is exported; without a licence key the report engine refuses both with
 * LicenseInvalid, which counts as their answer. An old ad hoc XML report is migrated when loaded.
 */
public class AdHocServletTest {

    @TempDir
    static Path                      folder;

    private static String            base;

    /** the connection of the test client that receives the render events */
    private static WebsocketConnection client;

    private static final String      CLIENT_ID = "adhoc-test-client";

    private static final String      CSV       = "region,amount,day\nNorth,10.5,2024-01-02\nSouth,20,2024-02-03\nNorth,4.5,2024-03-04\n";

    /**
     * Starts the server on a temporary configuration, as administrator.
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception {
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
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
        assertTrue( spm.isPluginLoaded( "adhoc" ), spm.getPluginLoadError( "adhoc" ) );
        base = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS );
        // uploaded files belong to the HTTP session, so the session cookie is kept
        CookieHandler.setDefault( new CookieManager() );
        UserManager users = UserManager.getInstance();
        users.setCurrentUserAccountIDForAllThreads( users.createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID() );
        // a long polling connection of the client: the events wait in its queue
        HttpSession session = (HttpSession)Proxy.newProxyInstance( AdHocServletTest.class.getClassLoader(), new Class<?>[] { HttpSession.class },
                                                                   ( proxy, m, args ) -> defaultValue( m.getReturnType() ) );
        client = new WebsocketConnection( session, CLIENT_ID );
        WebSocketEventHandler.getInstance().connectionOpened( CLIENT_ID, client );
    }

    /**
     * @param type a return type
     * @return the value of a session without attributes: false, 0 or null
     */
    private static Object defaultValue( Class<?> type ) {
        if( type == boolean.class ) {
            return Boolean.FALSE;
        }
        if( type == long.class ) {
            return Long.valueOf( 0 );
        }
        if( type == int.class ) {
            return Integer.valueOf( 0 );
        }
        return null;
    }

    /**
     * Stops the server.
     */
    @AfterAll
    static void stop() {
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        CookieHandler.setDefault( null );
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * Sends a request to the module.
     *
     * @param query the query with the method
     * @param contentType the type of the body, null for a GET
     * @param body the body
     * @param status the expected status
     * @return the answer
     * @throws Exception if the request fails
     */
    private static byte[] send( String query, String contentType, byte[] body, int status ) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)URI.create( base + "/adhoc?" + query ).toURL().openConnection();
        try {
            if( contentType != null ) {
                connection.setRequestMethod( "POST" );
                connection.setDoOutput( true );
                connection.setRequestProperty( "Content-Type", contentType );
                try( OutputStream out = connection.getOutputStream() ) {
                    out.write( body );
                }
            }
            int code = connection.getResponseCode();
            try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() ) {
                byte[] answer = in == null ? new byte[0] : in.readAllBytes();
                assertEquals( status, code, query + ": " + new String( answer, StandardCharsets.UTF_8 ) );
                return answer;
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Calls a service method with JSON data.
     *
     * @param method the method
     * @param data the data
     * @return the answer as text
     * @throws Exception if the call fails or does not answer 200
     */
    private static String call( String method, Object data ) throws Exception {
        return new String( send( "method=" + method, "application/json; charset=utf-8", new Json().toJson( data ).getBytes( StandardCharsets.UTF_8 ), 200 ),
                           StandardCharsets.UTF_8 );
    }

    /**
     * Calls a service method with a file as multipart request: the JSON data names the file as attachment 0.
     *
     * @param method the method
     * @param data the data
     * @param name the file name
     * @param content the file content
     * @return the answer as text
     * @throws Exception if the call fails
     */
    private static String upload( String method, Map<String, Object> data, String name, byte[] content ) throws Exception {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put( "name", name );
        data.put( "attachments", List.of( attachment ) );
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write( ("--XyZ\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + new Json().toJson( data ) + "\r\n--XyZ\r\n"
                        + "Content-Disposition: form-data; name=\"attachment0\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                                        .getBytes( StandardCharsets.UTF_8 ) );
        body.write( content );
        body.write( "\r\n--XyZ--\r\n".getBytes( StandardCharsets.UTF_8 ) );
        return new String( send( "method=" + method, "multipart/form-data; boundary=XyZ", body.toByteArray(), 200 ), StandardCharsets.UTF_8 );
    }

    /** @return the JSON as map */
    @SuppressWarnings( "unchecked" )
    private static Map<String, Object> map( String json ) {
        return new Json().fromJson( json, Map.class );
    }

    /** @return the options of a SelectOptionResult */
    @SuppressWarnings( "unchecked" )
    private static List<Map<String, Object>> options( String json ) {
        return (List<Map<String, Object>>)map( json ).get( "options" );
    }

    /** @return the option with the label */
    private static Map<String, Object> option( List<Map<String, Object>> options, String label ) {
        return options.stream().filter( o -> label.equalsIgnoreCase( String.valueOf( o.get( "label" ) ) ) ).findFirst()
                        .orElseThrow( () -> new AssertionError( label + " not in " + options ) );
    }

    /**
     * Renders a component and waits for its result or error event.
     *
     * @param type the component type
     * @param properties the UI properties
     * @return the data of the event: the component HTML or the error
     * @throws Exception if the call fails
     */
    private static Map<String, Object> render( String type, Map<String, String> properties ) throws Exception {
        String componentId = com.inet.id.GUID.generateNew().toString();
        Map<String, Object> request = new HashMap<>();
        request.put( "clientId", CLIENT_ID );
        request.put( "componentId", componentId );
        request.put( "componentType", type );
        request.put( "properties", properties );
        request.put( "complexity", "simple" );
        call( "adhoc.rendercomponent", request );
        for( int i = 0; i < 600; i++ ) {
            synchronized( client.getQueuedEvents() ) {
                for( WebSocketEventData event : client.getQueuedEvents() ) {
                    Map<String, Object> data = map( new Json().toJson( event.getData() ) );
                    if( componentId.equals( String.valueOf( data.get( "componentId" ) ) ) && !event.getEvent().endsWith( "progress" ) ) {
                        client.getQueuedEvents().remove( event );
                        data.put( "event", event.getEvent() );
                        return data;
                    }
                }
            }
            Thread.sleep( 100 );
        }
        throw new AssertionError( "no render result of " + type );
    }

    /**
     * Builds the report over the source through the service methods, renders a table and a chart and exports it.
     *
     * @param source the source option as the source options give it
     * @param table the table option of the source or null
     * @param sourceName the source value ("type:name")
     * @param tableName the table value
     * @throws Exception if a call fails
     */
    private static void buildRenderExport( Map<String, Object> source, Map<String, Object> table, String sourceName, String tableName ) throws Exception {
        Map<String, Object> columnsRequest = new HashMap<>();
        columnsRequest.put( "sourceName", sourceName );
        columnsRequest.put( "tableName", tableName );
        List<Map<String, Object>> columns = options( call( "adhoc.property.columns.options", columnsRequest ) );
        Map<String, Object> region = option( columns, "region" );
        Map<String, Object> amount = option( columns, "amount" );

        Map<String, String> properties = new HashMap<>();
        properties.put( "source", new Json().toJson( source ) );
        if( table != null ) {
            properties.put( "source.table", new Json().toJson( table ) );
        }
        // the rows with an amount above 5
        Map<String, Object> value = new HashMap<>();
        value.put( "key", "5" );
        value.put( "label", "5" );
        Map<String, Object> entry = new HashMap<>();
        entry.put( "column", amount );
        entry.put( "operation", "greaterthan" );
        entry.put( "value", value );
        properties.put( "filter", new Json().toJson( Map.of( "filterList", List.of( List.of( entry ) ) ) ) );

        Map<String, String> tableProps = new HashMap<>( properties );
        tableProps.put( "columns", new Json().toJson( Map.of( "table.columns", List.of( region, amount ) ) ) );
        Map<String, Object> tableResult = render( "table", tableProps );

        Map<String, String> chartProps = new HashMap<>( properties );
        chartProps.put( "chart.type", "bar" );
        chartProps.put( "columns", new Json().toJson( Map.of( "chart.category", List.of( region ), "chart.datafields", List.of( amount ) ) ) );
        Map<String, Object> chartResult = render( "chart", chartProps );

        for( Map<String, Object> result : List.of( tableResult, chartResult ) ) {
            if( "adhoc.render.result".equals( result.get( "event" ) ) ) {
                String html = String.valueOf( result.get( "componentHTML" ) );
                assertTrue( html.contains( "North" ) && html.contains( "South" ), html );
            } else {
                // rendering runs a report engine, which the licence check may refuse
                assertTrue( String.valueOf( result.get( "errorMessage" ) ).toLowerCase().contains( "licen" ), result.toString() );
            }
        }

        // export the report with both components as ad hoc HTML document
        String tableId = com.inet.id.GUID.generateNew().toString();
        String chartId = com.inet.id.GUID.generateNew().toString();
        Map<String, Object> components = new HashMap<>();
        components.put( tableId, Map.of( "componentId", tableId, "componentType", "table", "properties", tableProps ) );
        components.put( chartId, Map.of( "componentId", chartId, "componentType", "chart", "properties", chartProps ) );
        String headerId = com.inet.id.GUID.generateNew().toString();
        Map<String, Object> report = new HashMap<>();
        report.put( "pages", List.of( Map.of( "componentIds", List.of( tableId, chartId ) ) ) );
        report.put( "components", components );
        report.put( "pageHeader", Map.of( "componentId", headerId, "componentType", "pageheader", "properties", Map.of() ) );
        Map<String, Object> export = new HashMap<>();
        export.put( "format", "adhoc.html" );
        export.put( "targetFileName", "orders" );
        export.put( "reportData", report );
        HttpURLConnection connection = (HttpURLConnection)URI.create( base + "/adhoc?method=adhoc.exportreport" ).toURL().openConnection();
        connection.setRequestMethod( "POST" );
        connection.setDoOutput( true );
        connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
        try( OutputStream out = connection.getOutputStream() ) {
            out.write( new Json().toJson( export ).getBytes( StandardCharsets.UTF_8 ) );
        }
        if( connection.getResponseCode() == 200 ) {
            String html = new String( connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            assertTrue( html.contains( "North" ), html );
        } else {
            // the export renders with a report engine, which the licence check refuses
            String error = new String( connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8 );
            assertTrue( error.contains( "LicenseInvalid" ), error );
        }
    }

    @Test
    void reportOverUploadedCsv() throws Exception {
        Map<String, Object> source = map( upload( "adhoc.uploadfile", new HashMap<>(), "orders.csv", CSV.getBytes( StandardCharsets.UTF_8 ) ) );
        String value = String.valueOf( source.get( "value" ) );
        // the uploaded file is offered as source of this session
        Map<String, Object> sourcesRequest = new HashMap<>();
        List<Map<String, Object>> sources = options( call( "adhoc.property.source.options", sourcesRequest ) );
        assertTrue( sources.stream().anyMatch( o -> value.equals( o.get( "value" ) ) ), sources.toString() );
        buildRenderExport( source, null, value, null );
    }

    @Test
    void reportOverPostgreSql() throws Exception {
        String url = System.getenv( "TEST_PG_URL" );
        assumeTrue( url != null, "TEST_PG_URL is not set" );
        String user = System.getenv( "TEST_PG_USER" );
        String password = System.getenv( "TEST_PG_PASSWORD" );
        try( Connection con = DriverManager.getConnection( url, user, password ); Statement st = con.createStatement() ) {
            st.execute( "DROP TABLE IF EXISTS adhoc_orders" );
            st.execute( "CREATE TABLE adhoc_orders (region varchar(10), amount numeric(10,2), day date)" );
            st.execute( "INSERT INTO adhoc_orders VALUES ('North',10.5,'2024-01-02'),('South',20,'2024-02-03'),('North',4.5,'2024-03-04')" );
        }
        DataSourceConfiguration ds = DataSourceConfigurationManager.createDataSourceConfiguration( "adhocpg", 4 );
        ds.setDriverClassname( "org.postgresql.Driver" );
        ds.setUrl( url );
        ds.setUser( user );
        ds.setPassword( password );
        ds.save( 4 );

        Map<String, Object> sourcesRequest = new HashMap<>();
        sourcesRequest.put( "datasourceOnly", Boolean.TRUE );
        Map<String, Object> source = option( options( call( "adhoc.property.source.options", sourcesRequest ) ), "adhocpg" );
        Map<String, Object> tablesRequest = new HashMap<>();
        tablesRequest.put( "dataSourceName", source.get( "value" ) );
        Map<String, Object> table = option( options( call( "adhoc.property.source.tables", tablesRequest ) ), "adhoc_orders" );
        buildRenderExport( source, table, String.valueOf( source.get( "value" ) ), String.valueOf( table.get( "value" ) ) );
    }

    @Test
    void oldXmlReportMigrates() throws Exception {
        // an old report: a data source page and a column page
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><store><storagename>old</storagename><pages>"
                        + "<page><Page><PageType>Datasource</PageType><PageAvailable>true</PageAvailable>"
                        + "<UserChoices><Datasource name=\"Sales\" driver=\"org.postgresql.Driver\"/></UserChoices></Page></page>"
                        + "<page><Page><PageType>Column</PageType><PageAvailable>true</PageAvailable><UserChoices><Column>"
                        + "<FormattedField format=\"-1\"><Field name=\"region\" tablesourceName=\"orders\" type2=\"11\" fieldType=\"DatabaseField\"/>"
                        + "</FormattedField></Column></UserChoices></Page></page></pages></store>";
        Map<String, Object> data = new HashMap<>();
        data.put( "reportId", "upload" );
        data.put( "clientId", CLIENT_ID );
        Map<String, Object> answer = map( upload( "adhoc.loadreportdata", data, "old.xml", xml.getBytes( StandardCharsets.UTF_8 ) ) );
        assertEquals( Boolean.TRUE, answer.get( "migrated" ), answer.toString() );
        // an uploaded report gets a shared id that holds the report
        assertTrue( String.valueOf( answer.get( "id" ) ).startsWith( "shared_" ), answer.toString() );
        // one table over the data source with the column
        @SuppressWarnings( "unchecked" )
        Map<String, Map<String, Object>> components = (Map<String, Map<String, Object>>)((Map<String, Object>)answer.get( "report" )).get( "components" );
        assertEquals( 1, components.size(), components.toString() );
        Map<String, Object> table = components.values().iterator().next();
        assertEquals( "table", table.get( "componentType" ) );
        @SuppressWarnings( "unchecked" )
        Map<String, String> properties = (Map<String, String>)table.get( "properties" );
        assertEquals( "datasource:Sales", map( properties.get( "source" ) ).get( "value" ) );
        assertTrue( properties.get( "columns" ).contains( "\"orders.region\"" ), properties.toString() );
    }

    @Test
    void openedReportsBecomeRecentFilesNewestFirst() throws Exception {
        call( "adhoc.openreport", Map.of( "id", "drive-1", "name", "Sales" ) );
        call( "adhoc.openreport", Map.of( "id", "drive-2", "name", "Costs" ) );
        // opening a report again moves it to the top instead of adding it twice
        call( "adhoc.openreport", Map.of( "id", "drive-1", "name", "Sales" ) );
        @SuppressWarnings( "unchecked" )
        Map<String, Object> settings = (Map<String, Object>)map( call( "adhoc.initialize", Map.of() ) ).get( "userSettings" );
        @SuppressWarnings( "unchecked" )
        List<Map<String, Object>> recent = (List<Map<String, Object>>)settings.get( "recentFiles" );
        assertEquals( List.of( "drive-1", "drive-2" ), recent.stream().map( r -> r.get( "key" ) ).toList() );
    }

    @Test
    void downloadOfUnknownExportFails() throws Exception {
        byte[] answer = send( "method=adhoc.reportdownload&export_fmt=pdf&exportreportid=unknown&report=x", null, null, 400 );
        assertTrue( new String( answer, StandardCharsets.UTF_8 ).contains( "unknown" ) );
    }
}
