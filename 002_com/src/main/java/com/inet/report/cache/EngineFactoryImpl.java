/*
 * Builds report engines and cache keys from request properties: createEngine maps the export
 * format to an engine and applies the properties, while getKey strips the format and schedule flag
 * from a copy and folds the rest into a ReportCacheKey.
 */
package com.inet.report.cache;

import com.inet.lib.core.OS;
import com.inet.report.DataTypes;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.ReportKeyFactory;

import java.util.Properties;

/**
 * Factory implementation to create engines based on properties.
 */
public class EngineFactoryImpl implements EngineFactory {

    public EngineFactoryImpl() {
        super();
    }

    /**
     * new Engine(Properties)
     *
     * @param properties with the EXPORT_FMT key
     */
    @Override
    public Engine createEngine(Properties properties) throws ReportException {
        String exportFormat = properties.getProperty("export_fmt");
        // An html request whose init property is also html renders as "htm" instead.
        if ("html".equalsIgnoreCase(exportFormat) && "html".equalsIgnoreCase(properties.getProperty("init"))) {
            exportFormat = "htm";
        }
        Engine engine;
        if (exportFormat == null) {
            engine = new Engine();
        } else {
            // Any format beginning with "csv (data", whatever follows, maps to the "data" engine.
            if (exportFormat.startsWith("csv (data"))
                exportFormat = "data";
            engine = new Engine(exportFormat);
        }
        DataTypes.applyProperties(null, engine, properties, null, null, false);
        return engine;
    }

    @Override
    public ReportCacheKey getKey(Properties pageProperties) throws ReportException {
        String format = pageProperties.getProperty("export_fmt");
        // Removals happen on a clone, so the caller's properties keep export_fmt and the schedule
        // flag.
        pageProperties = (Properties) pageProperties.clone();
        pageProperties.remove("export_fmt");
        boolean scheduleInProcess = pageProperties.getProperty("getscheduleinprocessreport", "false").equals("true");
        pageProperties.remove("getscheduleinprocessreport");
        // vgen stays 0 unless ReportKeyFactory allows it; a non-numeric value makes Long.valueOf
        // throw NumberFormatException.
        long vgen = ReportKeyFactory.isAllowedParameter("vgen") ? Long.valueOf(
                pageProperties.getProperty("vgen", "0")).longValue() : 0;
        String report = pageProperties.getProperty("report");
        //Fix caseinsensitive filenames for windows
        if (report != null) {
            if (OS.isWindows()) {
                report = report.toLowerCase();
                // Writing the lowercased name back means the report id is derived from it too, so
                // differently cased paths share one key.
                pageProperties.setProperty("report", report);
            }
        }
        ReportKeyFactory keyFactory = new ReportKeyFactory(pageProperties);
        String reportId = keyFactory.getReportId();
        return new ReportCacheKey(report, reportId, format, vgen, scheduleInProcess);
    }

}
