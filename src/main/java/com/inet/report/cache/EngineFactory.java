package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.util.Properties;

/**
 * Factory to create an Engine instance
 * for internal use (server side caching)
 */
public interface EngineFactory {

    /**
     * creates a new Engine object for a request
     *
     * @param request the Properties describing parameter, format, report and more
     * @return the Engine itself
     * @throws ReportException on error
     */
    Engine createEngine( Properties request ) throws ReportException;

    /**
     * creates the ReportCacheKey for a request
     *
     * @param request the Properties describing parameter, format, report and more
     * @return the corresponding ReportCacheKey
     * @throws ReportException on error
     */
    ReportCacheKey getKey( Properties request ) throws ReportException;
}
