/*
 * Fires the engine's start and finish events by hand around a CSV render, on an admin server
 * started in a temporary folder. It then asks the statistics endpoints what they recorded. The
 * listeners come from the plugin manager, so the plugin "statistics.reporting" must load first,
 * and the server is stopped in every case.
 */
package com.inet.report.statistics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.AdminServer;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.event.EngineStartedListener;

import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reporting statistics of the running server record a rendered report through the engine listeners: the
 * statistics module, opened by an administrator, lists the reports entry, and its table lists the report with its
 * format; a filter on another format hides it.
 */
public class StatisticsTest
{
    @Test
    public void renderedReportIsCounted( @TempDir Path folder ) throws Exception
    {
        AdminServer.start( folder );
        try
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            // The load error of the plugin is the failure message, so a missing plugin shows its
            // cause instead of a bare false.
            assertTrue( spm.isPluginLoaded( "statistics.reporting" ), spm.getPluginLoadError( "statistics.reporting" ) );
            // the events Engine.execute sends around rendering, behind its licence check
            Engine engine = ExportTestRun.create( Engine.EXPORT_CSV );
            // The export format goes into the user properties, and the table later has to show it
            // as a CSV cell.
            Properties props = new Properties();
            props.setProperty( "export_fmt", Engine.EXPORT_CSV );
            engine.setUserProperties( props );
            URL url = new URL( "file:/reports/items.rpt" );
            // The same engine and URL go to both the started and the finish listeners, one call
            // per registered listener.
            for( EngineStartedListener listener : spm.get( EngineStartedListener.class ) )
            {
                listener.engineStarted( engine, url );
            }
            ExportTestRun.render( engine, null );
            for( EngineFinishListener listener : spm.get( EngineFinishListener.class ) )
            {
                listener.engineFinish( new EngineFinishEvent( engine, url, 0 ) );
            }

            // Without a body, the module page only has to name the method "statistics.entries";
            // the next call invokes it.
            assertTrue( AdminServer.send( "/statistics", null ).contains( "statistics.entries" ) );
            String entries = AdminServer.send( "/statistics?method=statistics.entries", "" );
            assertTrue( entries.contains( "\"name\":\"reportstable\"" ), entries );
            // An empty filter object returns every row, and the recorded row has to carry both the
            // report URL and the CSV format as text cells.
            String table = AdminServer.send( "/statistics?method=statistics.data", "{\"container\":\"reportstable\",\"filter\":{}}" );
            assertTrue( table.contains( "\"text\":\"file:/reports/items.rpt\"" ) && table.contains( "\"text\":\"" + Engine.EXPORT_CSV + "\"" ), table );
            // Filtering on the PDF format must leave no rows, because the single recorded run was
            // CSV.
            table = AdminServer.send( "/statistics?method=statistics.data",
                                      "{\"container\":\"reportstable\",\"filter\":{\"reports.format\":\"" + Engine.EXPORT_PDF + "\"}}" );
            assertTrue( table.contains( "\"rows\":[]" ), table );
        }
        finally
        {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            AdminServer.stop();
        }
    }
}
