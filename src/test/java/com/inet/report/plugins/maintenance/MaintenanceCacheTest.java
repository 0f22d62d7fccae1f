package com.inet.report.plugins.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.maintenance.MaintenanceServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactoryImpl;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The maintenance action "clearReportCache" of the running server removes the rendered reports from the report cache.
 */
public class MaintenanceCacheTest
{
    @Test
    public void clearReportCacheAction( @TempDir Path folder ) throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( "serverPort", "0" );
        spm.getStartProperties().setProperty( "bindAddress", "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        try
        {
            assertTrue( spm.isPluginLoaded( "maintenance.reporting" ), spm.getPluginLoadError( "maintenance.reporting" ) );
            Properties request = new Properties();
            request.setProperty( "report", "file:items.rpt" );
            request.setProperty( "export_fmt", Engine.EXPORT_CSV );
            Cache cache = Cache.getCache();
            cache.addEngine( ExportTestRun.render( ExportTestRun.create( Engine.EXPORT_CSV ), null ),
                             cache.createKey( request, null, new EngineFactoryImpl(), null ) );
            assertEquals( 1, cache.getReports().length );

            MaintenanceServerPlugin.executeCacheAction( "clearReportCache" );
            assertEquals( 0, cache.getReports().length, "the cache is empty after the action" );
            assertThrows( IllegalArgumentException.class, () -> MaintenanceServerPlugin.executeCacheAction( "clearEverything" ) );
        }
        finally
        {
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }
}
