/*
 * Creates report engines and the cache keys that identify them from request properties.
 * createEngine either hands the report to an EngineBundle carried in the properties or builds a
 * new Engine for the export format and applies the properties to it. getKey works on a copy, so
 * the caller's properties stay unchanged, and combines report name, report id, format and version
 * id into a ReportCacheKey.
 */
package com.inet.report.cache;

import com.inet.annotations.PublicApi;
import com.inet.lib.core.OS;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportServerSetup;
import com.inet.report.util.ReservedParameters;

import java.util.Properties;

/**
 * implement the engine factory
 */
@PublicApi
public class EngineFactoryImpl implements EngineFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public Engine createEngine(Properties parameters) throws ReportException
    {
        String export_fmt = parameters.getProperty( "export_fmt" );
        // if there is an EngineBundle in the parameters then it was configured by the client so we use it
        EngineBundle context = (EngineBundle)parameters.get( EngineBundle.class );

        if( context != null )
        {
            // Removing the bundle from the caller's properties means a second call with the same
            // set builds a plain Engine.
            parameters.remove( EngineBundle.class );
            return context.addReportFile(  parameters.getProperty( "report" ));
        }
        // else we have nothing to customize
        Engine engine = new Engine( export_fmt );
        ReportServerSetup.applyReportProperties( null, engine, parameters, null, null, false );

        return engine;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReportCacheKey getKey(Properties parameters) throws ReportException {
        String fmt = parameters.getProperty("export_fmt");
        Properties clone = (Properties)parameters.clone();
        clone.remove("export_fmt");
        // A non-numeric "vgen" value makes Long.valueOf throw NumberFormatException; an absent one
        // gives 0.
        long vgen = ReservedParameters.isReservedKey("vgen") ? 0 : Long.valueOf(clone.getProperty("vgen", "0"));
        String report = "report";
        String parameter = clone.getProperty(report);
        // If neither "report" nor "reports" is set, parameter stays null and the ReportCacheKey
        // constructor turns it into "".
        if (parameter == null) {
            report = "reports";
            parameter = clone.getProperty(report);
        }
        // lower-case the report name on Windows
        if (parameter != null) {
            // Both the key name and the copy used for the id are lowered, so "Sales.rpt" and
            // "sales.rpt" yield the same key.
            if (OS.isWindows()) {
                parameter = parameter.toLowerCase();
                clone.setProperty(report, parameter);
            }
        }
        // The id is computed without export_fmt, so one report in two formats shares an id and
        // differs only in the format field.
        ReportKeyFactory keyFactory = new ReportKeyFactory(clone);
        return new ReportCacheKey(parameter, keyFactory.getReportId(), fmt, vgen);
    }
}
