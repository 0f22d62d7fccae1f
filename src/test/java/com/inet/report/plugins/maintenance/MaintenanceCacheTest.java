/*
 * Checks that the maintenance module of a server started by AdminServer on a temporary folder
 * lists the report cache action clearReportCache and that running it empties the report cache. One
 * rendered CSV report is first put into the shared cache. Then the module page and its two service
 * methods are requested in order. The server is stopped in finally, so a failed assertion still
 * shuts it down.
 */
package com.inet.report.plugins.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.maintenance.MaintenanceServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.AdminServer;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.cache.Cache;
import com.inet.report.cache.EngineFactoryImpl;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An administrator opens the maintenance module of the running server; it lists the report cache, and its action
 * "clearReportCache" removes the rendered reports from the report cache.
 */
public class MaintenanceCacheTest
{
    @Test
    public void clearReportCacheAction( @TempDir Path folder ) throws Exception
    {
        AdminServer.start( folder );
        try
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            assertTrue( spm.isPluginLoaded( "maintenance.reporting" ), spm.getPluginLoadError( "maintenance.reporting" ) );
            Properties request = new Properties();
            request.setProperty( "report", "file:items.rpt" );
            request.setProperty( "export_fmt", Engine.EXPORT_CSV );
            Cache cache = Cache.getCache();
            // The key is built from the request properties report and export_fmt, so the count of
            // 1 just below proves the entry is in place before the action runs.
            cache.addEngine( ExportTestRun.render( ExportTestRun.create( Engine.EXPORT_CSV ), null ),
                             cache.createKey( request, null, new EngineFactoryImpl(), null ) );
            assertEquals( 1, cache.getReports().length );

            assertTrue( AdminServer.send( "/maintenance", null ).contains( "maintenance.caches" ) );
            // The empty body still makes this a POST, which the service method call is made with.
            String caches = AdminServer.send( "/maintenance?method=maintenance.caches", "" );
            assertTrue( caches.contains( "\"key\":\"clearReportCache\"" ) && caches.contains( "\"enabled\":true" ), caches );
            // The action is named in the JSON field data; the same Cache instance must afterwards
            // hold zero reports.
            AdminServer.send( "/maintenance?method=maintenance.execute", "{\"data\":\"clearReportCache\"}" );
            assertEquals( 0, cache.getReports().length, "the cache is empty after the action" );
            // An action key the plugin does not know is rejected with IllegalArgumentException
            // rather than silently ignored.
            assertThrows( IllegalArgumentException.class, () -> MaintenanceServerPlugin.executeCacheAction( "clearEverything" ) );
        }
        finally
        {
            AdminServer.stop();
        }
    }
}
