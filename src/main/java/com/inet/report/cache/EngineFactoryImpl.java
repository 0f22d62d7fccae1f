package com.inet.report.cache;

import com.inet.lib.core.OS;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.Utils;

import java.util.Properties;

/**
 * This class know how to create the engine for a ReportCacheKey.
 * 
 */
public class EngineFactoryImpl implements EngineFactory {

    /* (non-Javadoc)
     * @see com.inet.report.cache.EngineFactory#createEngine(java.util.Properties)
     */
    @Override
    public Engine createEngine( Properties properties ) throws ReportException {
        // Read before any branch so the plain Engine gets the export format.
        final String exportFormat = properties.getProperty( "export_fmt" );
        
        EngineBundle engineBundle = (EngineBundle)properties.get( EngineBundle.class );
        if(engineBundle != null) {
            // The bundle is stored under a Class key and removed from the caller's properties, so
            // it is used once; a later call with the same properties builds a plain Engine.
            properties.remove( EngineBundle.class );
            return engineBundle.addReportFile( properties.getProperty( "report" ) );
        } else {
            Engine engine = new Engine(exportFormat);
            Utils.setEngineParams( null, engine, properties, null, null, false );
            return engine;
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.cache.EngineFactory#getKey(java.util.Properties)
     */
    @Override
    public ReportCacheKey getKey( Properties properties ) throws ReportException {
        final String exportFormat = properties.getProperty( "export_fmt" );
        // The key is built from a copy, so removing export_fmt and lowercasing the report do not
        // change the caller's properties.
        properties = (Properties)properties.clone(); // don't destroy the given properties
        // The format is kept as a separate key field and removed so it does not become part of the
        // report id.
        properties.remove( "export_fmt" );
        
        // vgen is read only when it is an allowed parameter; a value that is not a number throws
        // NumberFormatException.
        long vgen = ReportKeyFactory.isAllowedParameter("vgen") ? Long.valueOf(properties.getProperty("vgen", "0")).longValue() : 0;
        String key = "report"; // always support "report" for single report usage of the report_id
        String report = properties.getProperty( key );
        if(report == null) {
            key = "reports";
            report = properties.getProperty(key);
        }
        // the key must be unique on all platforms,
        // so we use in windows always the lower
        // case name
        if( report != null && OS.isWindows() ) {
            report = report.toLowerCase();
            // Written back under whichever key ("report" or "reports") was found, so the report id
            // below uses the lowercased name.
            properties.setProperty( key, report );
        }

        return new ReportCacheKey( report, new ReportKeyFactory( properties).getReportId(), exportFormat, vgen );
    }

}
