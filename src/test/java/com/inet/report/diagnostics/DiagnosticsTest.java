package com.inet.report.diagnostics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.shared.model.StringWrapped;
import com.inet.report.ExportTestRun;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.diagnostics.widgets.connectionpool.model.PoolDetails;
import com.inet.shared.diagnostics.DiagnosticsServerPlugin;
import com.inet.shared.diagnostics.widgets.benchmark.model.ArrayMeasurement;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reporting diagnostics of the running server against PostgreSQL (the server named in TEST_PG_URL, _USER and
 * _PASSWORD; skipped without them): the data source benchmark lists the configured data source and measures its
 * throughput with "SELECT ?" payloads, and the connection pool widget then shows the pooled connection with its
 * password masked. An unknown data source measures nothing.
 */
public class DiagnosticsTest
{
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Test
    public void benchmarkAndConnectionPool( @TempDir Path folder ) throws Exception
    {
        String url = System.getenv( "TEST_PG_URL" );
        assumeTrue( url != null, "TEST_PG_URL is not set" );
        ExportTestRun.useConfigFolder( folder );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( "serverPort", "0" );
        spm.getStartProperties().setProperty( "bindAddress", "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        try
        {
            assertTrue( spm.isPluginLoaded( "diagnostics.reporting" ), spm.getPluginLoadError( "diagnostics.reporting" ) );
            DataSourceConfiguration config = DataSourceConfigurationManager.createDataSourceConfiguration( "pg", DataSourceConfigurationManager.USER_PREFERENCES );
            config.setDriverClassname( "org.postgresql.Driver" );
            config.setUrl( url );
            config.setUser( System.getenv( "TEST_PG_USER" ) );
            config.setPassword( System.getenv( "TEST_PG_PASSWORD" ) );
            DataSourceConfigurationManager.saveDataSourceConfiguration( config, DataSourceConfigurationManager.USER_PREFERENCES );

            String task = "datasourceBenchmarkTask";
            assertEquals( List.of( "pg" ), DiagnosticsServerPlugin.getBenchmarkDetails( task ).getData( "dataSourceCfgNames" ) );
            ServiceMethod measure = DiagnosticsServerPlugin.getBenchmarkMethod( task, "dataSource" );
            ArrayMeasurement measurement = (ArrayMeasurement)measure.invoke( null, null, new StringWrapped( "pg" ) );
            assertEquals( "", measurement.getErrorMessage() );
            assertTrue( measurement.getValues().length > 0 && measurement.getValues()[0] > 0, "bits per second" );

            PoolDetails pool = (PoolDetails)DiagnosticsServerPlugin.getWidgetDetails( "connectionpool" );
            PoolDetails.Entry entry = pool.getData().stream().filter( e -> url.equals( e.getJdbcUrl() ) ).findFirst().orElse( null );
            assertNotNull( entry, "the benchmark's connection is pooled" );
            assertEquals( "org.postgresql.Driver", entry.getDriverName() );
            assertTrue( entry.getProperties().contains( "password=*****" ), entry.getProperties() );
            assertTrue( entry.getConnectionCount() >= 1 );
            assertEquals( 0, entry.getConnectionsUsed(), "the benchmark gave its connection back" );

            measurement = (ArrayMeasurement)measure.invoke( null, null, new StringWrapped( "nope" ) );
            assertArrayEquals( new int[] { -1 }, measurement.getValues() );
        }
        finally
        {
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }
}
