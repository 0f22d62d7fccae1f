/*
 * Builds Engines and cache keys from request parameters. createEngine takes the export format from
 * export_fmt, turning html with init=html into "htm" and any value starting with "csv (data" into
 * "data"; with no format it uses the default Engine, and then it applies all params to the engine.
 * getKey derives a ReportCacheKey from the same params, with format and schedule flag held apart
 * from the report id.
 */
package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReportConfig;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;

import java.util.Properties;


public class EngineFactoryImpl implements EngineFactory {

    public Engine createEngine( Properties params ) throws ReportException {
        String fmt = params.getProperty( "export_fmt" );

        if( "html".equalsIgnoreCase( fmt ) ) {
            String init = params.getProperty( "init" );
            if( "html".equalsIgnoreCase( init ) ) {
                fmt = "htm";
            }
        }


        Engine engine;
        if( fmt == null ) {
            engine = new Engine();
        } else {
            if( fmt.startsWith( "csv (data" ) ) {
                fmt = "data";
            }
            engine = new Engine( fmt );
        }
        ReportConfig.applyProperties( null, engine, params, null, null, false );
        return engine;
    }

    public ReportCacheKey getKey( Properties params ) throws ReportException {
        String format = params.getProperty( "export_fmt" );

        // Works on a copy so the caller's params keep export_fmt and the schedule flag.
        Properties p = (Properties) params.clone();
        p.remove( "export_fmt" );
        // Only the exact string "true" sets the flag; "TRUE" or "yes" count as false.
        boolean getScheduleInProcessReport = p.getProperty( "getscheduleinprocessreport", "false" )
                .equals( "true" );
        // Format and flag are removed before ReportKeyFactory runs, so they do not change the
        // report id and stay separate fields of the key.
        p.remove( "getscheduleinprocessreport" );
        long vgen = 0;
        if( ReportKeyFactory.isAllowedParameter( "vgen" ) ) {
            // vgen is read only when it is an allowed parameter and defaults to 0; a non-numeric
            // value throws NumberFormatException.
            vgen = Long.valueOf( p.getProperty( "vgen", "0" ) ).longValue();
        }

        String report = p.getProperty( "report" );
        if( report != null ) {
            if( ReportConfig.isWindows() ) {
                // On Windows the name is lowercased and written back into p, so the key and the
                // derived report id agree for names that differ only in case.
                report = report.toLowerCase();
                p.setProperty( "report", report );
            }
        }

        return new ReportCacheKey( report, new ReportKeyFactory( p ).getReportId(), format, vgen,
                getScheduleInProcessReport );
    }

}
