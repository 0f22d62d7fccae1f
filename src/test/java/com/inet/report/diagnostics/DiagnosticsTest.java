/*
 * Starts the admin server in a temporary folder, calls the diagnostics endpoints over HTTP with
 * AdminServer.send and checks the JSON text that comes back. Each test stops the server in a
 * finally block, so a failed assertion does not leave it running for the next test. The first test
 * puts a rendered engine into the report cache under a key built from a request, so the cache
 * widget has an entry to show. The second test saves a data source, runs the benchmark against it,
 * and then reads the pool entry that the benchmark left behind.
 */
package com.inet.report.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.AdminServer;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactoryImpl;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The diagnostics module of the running server, opened by an administrator: it lists the reporting widgets and the
 * data source benchmark, the report cache widget shows a cached report. Against PostgreSQL (the server named in
 * TEST_PG_URL, _USER and _PASSWORD; skipped without them) the benchmark lists the configured data source and measures
 * its throughput with "SELECT ?" payloads, and the connection pool widget then shows the pooled connection with its
 * password masked. An unknown data source measures nothing.
 */
public class DiagnosticsTest
{
    @Test
    public void widgetsOfModule( @TempDir Path folder ) throws Exception
    {
        AdminServer.start( folder );
        try
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            // The load error is the assertion message, so a plugin that failed to load shows why.
            assertTrue( spm.isPluginLoaded( "diagnostics.reporting" ), spm.getPluginLoadError( "diagnostics.reporting" ) );
            // The key is built from these request properties, and the report name in them is what
            // the cache details show below.
            Properties request = new Properties();
            request.setProperty( "report", "file:items.rpt" );
            request.setProperty( "export_fmt", Engine.EXPORT_CSV );
            Cache cache = Cache.getCache();
            cache.addEngine( ExportTestRun.render( ExportTestRun.create( Engine.EXPORT_CSV ), null ),
                             cache.createKey( request, null, new EngineFactoryImpl(), null ) );

            // The page of the module mentions the widgets method. The widgets call below lists the
            // widget ids and the benchmark task key.
            assertTrue( AdminServer.send( "/diagnostics", null ).contains( "diagnostics.widgets" ) );
            String widgets = AdminServer.send( "/diagnostics?method=diagnostics.widgets", "" );
            assertTrue( widgets.contains( "\"id\":\"reportcache\"" ) && widgets.contains( "\"id\":\"connectionpool\"" )
                && widgets.contains( "\"key\":\"datasourceBenchmarkTask\"" ), widgets );
            // The details method takes the widget id in the data field of a JSON body.
            String details = AdminServer.send( "/diagnostics?method=diagnostics.details", "{\"data\":\"reportcache\"}" );
            assertTrue( details.contains( "items.rpt" ), details );
            details = AdminServer.send( "/diagnostics?method=diagnostics.details", "{\"data\":\"connectionpool\"}" );
            assertTrue( details.contains( "\"widgetId\":\"connectionpool\"" ), details );
        }
        finally
        {
            AdminServer.stop();
        }
    }

    /**
     * The parsed JSON gives untyped maps and lists, and the casts below rely on the layout the
     * server returns.
     */
    @SuppressWarnings( "unchecked" )
    @Test
    public void benchmarkAndConnectionPool( @TempDir Path folder ) throws Exception
    {
        String url = System.getenv( "TEST_PG_URL" );
        assumeTrue( url != null, "TEST_PG_URL is not set" );
        AdminServer.start( folder );
        try
        {
            // The source is saved in the user scope under the name pg, which the widgets answer
            // then lists as the only configured data source.
            DataSourceConfiguration config = DataSourceConfigurationManager.createDataSourceConfiguration( "pg", DataSourceConfigurationManager.USER_PREFERENCES );
            config.setDriverClassname( "org.postgresql.Driver" );
            config.setUrl( url );
            config.setUser( System.getenv( "TEST_PG_USER" ) );
            config.setPassword( System.getenv( "TEST_PG_PASSWORD" ) );
            DataSourceConfigurationManager.saveDataSourceConfiguration( config, DataSourceConfigurationManager.USER_PREFERENCES );

            String widgets = AdminServer.send( "/diagnostics?method=diagnostics.widgets", "" );
            assertTrue( widgets.contains( "\"dataSourceCfgNames\":[\"pg\"]" ), widgets );
            Json json = new Json();
            // An empty errorMessage means the benchmark connected and ran.
            Map<String, Object> measurement = json.fromJson( AdminServer.send( "/diagnostics?method=dataSource", "{\"data\":\"pg\"}" ), HashMap.class );
            assertEquals( "", measurement.get( "errorMessage" ) );
            List<Object> values = (List<Object>)measurement.get( "values" );
            // The first value is the measured throughput in bits per second, and it must be above
            // zero.
            assertTrue( values.size() > 0 && ((Number)values.get( 0 )).doubleValue() > 0, "bits per second" );

            Map<String, Object> pool = json.fromJson( AdminServer.send( "/diagnostics?method=diagnostics.details", "{\"data\":\"connectionpool\"}" ), HashMap.class );
            // The pool entry is matched by its JDBC URL. A missing entry becomes null, so that the
            // next assertion can fail with a clear message.
            Map<String, Object> entry = ((List<Map<String, Object>>)pool.get( "data" )).stream().filter( e -> url.equals( e.get( "jdbcUrl" ) ) ).findFirst().orElse( null );
            assertNotNull( entry, "the benchmark's connection is pooled" );
            assertEquals( "org.postgresql.Driver", entry.get( "driverName" ) );
            // The password shows only as five asterisks in the property text.
            assertTrue( ((String)entry.get( "properties" )).contains( "password=*****" ), (String)entry.get( "properties" ) );
            assertTrue( ((Number)entry.get( "connectionCount" )).intValue() >= 1 );
            // None of the pooled connections is in use, so the benchmark returned its connection
            // to the pool.
            assertEquals( 0, ((Number)entry.get( "connectionsUsed" )).intValue(), "the benchmark gave its connection back" );

            measurement = json.fromJson( AdminServer.send( "/diagnostics?method=dataSource", "{\"data\":\"nope\"}" ), HashMap.class );
            // A name with no stored configuration gives -1 as its first value instead of a
            // measurement.
            assertEquals( -1, ((Number)((List<Object>)measurement.get( "values" )).get( 0 )).intValue() );
        }
        finally
        {
            AdminServer.stop();
        }
    }
}
