package com.inet.report.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ExportTestRun;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.event.EngineStartedListener;
import com.inet.shared.statistics.StatisticsServerPlugin;
import com.inet.shared.statistics.api.table.TableData;

import java.net.URL;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reporting statistics of the running server record a rendered report through the engine listeners: its table
 * lists it with its format and page count; a filter on another format hides it.
 */
public class StatisticsTest
{
    @Test
    public void renderedReportIsCounted( @TempDir Path folder ) throws Exception
    {
        ExportTestRun.useConfigFolder( folder );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( "serverPort", "0" );
        spm.getStartProperties().setProperty( "bindAddress", "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        try
        {
            assertTrue( spm.isPluginLoaded( "statistics.reporting" ), spm.getPluginLoadError( "statistics.reporting" ) );
            // the events Engine.execute sends around rendering, behind its licence check
            Engine engine = ExportTestRun.create( Engine.EXPORT_CSV );
            Properties props = new Properties();
            props.setProperty( "export_fmt", Engine.EXPORT_CSV );
            engine.setUserProperties( props );
            URL url = new URL( "file:/reports/items.rpt" );
            for( EngineStartedListener listener : spm.get( EngineStartedListener.class ) )
            {
                listener.engineStarted( engine, url );
            }
            ExportTestRun.render( engine, null );
            for( EngineFinishListener listener : spm.get( EngineFinishListener.class ) )
            {
                listener.engineFinish( new EngineFinishEvent( engine, url, 0 ) );
            }

            TableData table = (TableData)StatisticsServerPlugin.getData( "reportstable", Map.of() );
            assertEquals( 1, table.getRows().size() );
            TableData.TableCell[] row = table.getRows().get( 0 );
            assertEquals( "file:/reports/items.rpt", row[1].getText() );
            assertEquals( Engine.EXPORT_CSV, row[3].getText() );
            table = (TableData)StatisticsServerPlugin.getData( "reportstable", Map.of( "reports.format", Engine.EXPORT_PDF ) );
            assertEquals( 0, table.getRows().size() );
        }
        finally
        {
            spm.reset();
            System.clearProperty( "clearreports.configfile" );
        }
    }
}
