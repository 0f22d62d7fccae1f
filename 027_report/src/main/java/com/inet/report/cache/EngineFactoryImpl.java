/*
 * Builds the Engine and the cache key for one request's properties. createEngine normalizes the
 * export format, creates the engine for it and applies the request properties to it. getKey works
 * on a copy of the request: it strips the export format and the in-process-schedule flag, reads
 * vgen, lowercases the report on Windows, and builds a key from the remaining relevant parameters.
 */
package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;
import com.inet.report.ReportLogger;

import java.util.Properties;

/**
 * Default-Implementation of Interface EngineFactory
 */
public class EngineFactoryImpl implements EngineFactory {

    /**
     * Constructor, does nothing.
     */
    public EngineFactoryImpl(  ) {
    }

    public Engine createEngine( Properties request ) throws ReportException {

        // create or initialize the engine ...
        String format = request.getProperty("export_fmt");
        // export_fmt html together with init html is mapped to the format htm.
        if ("html".equalsIgnoreCase(format) && "html".equalsIgnoreCase(request.getProperty("init")) )
            format = "htm";

        Object scheduleData = null;
        Engine engine = null;
        if (format == null ) {
            engine = new Engine();
        } else {
            // Any format that starts with "csv (data" is mapped to data.
            if (format.startsWith("csv (data") )
                format = "data";

            engine = new Engine(format);
        }

        ReportLogger.applyProperties(null, engine, request, null, scheduleData, false);
        return engine;
    }

    public ReportCacheKey getKey( Properties request ) throws ReportException {
        String exportFmt = request.getProperty("export_fmt");

        // The copy keeps the removals below from changing the caller's request.
        Properties params = (Properties)request.clone();
        params.remove("export_fmt");

        // calculate key
        boolean getscheduleinprocessreport = false;
        String getscheduleinprocessreportStr = params.getProperty("getscheduleinprocessreport", "false");
        if (getscheduleinprocessreportStr.equals("true") )
            getscheduleinprocessreport = true;

        params.remove("getscheduleinprocessreport");

        long vgen = 0;
        if (ReportKeyFactory.isAllowedParameter("vgen") ) {
            String vgenStr = params.getProperty("vgen", "0");
            // A non-numeric vgen makes Long.valueOf throw NumberFormatException.
            vgen = Long.valueOf(vgenStr).longValue();
        }

        //report name fetch
        String report = params.getProperty("report");
        // The lowercased name is written back, so the parameter string built next sees it too.
        if (report != null && ReportLogger.isWindows() ) {
            report = report.toLowerCase();
            params.setProperty("report", report);
        }

        //look for the parameter we need
        String param = ReportKeyFactory.getRelevantParams(params);

        ReportCacheKey key = new ReportCacheKey(report, param, exportFmt, vgen);

        // A copy of the key with the in-process flag set from the request value, which is true
        // only for the exact string "true".
        return key.create(getscheduleinprocessreport);
    }
}
