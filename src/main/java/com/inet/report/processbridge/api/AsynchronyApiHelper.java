package com.inet.report.processbridge.api;

import com.inet.annotations.InternalApi;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;

import java.util.Properties;

/**
 * Helper for asynchronous calls to the report engine.
 */
@InternalApi
public class AsynchronyApiHelper
{
    private AsynchronyApiHelper()
    {
        // no instantiation
    }

    /**
     * Create an engine with the given properties and trigger its execution.
     *
     * @param properties the properties
     * @return The finished engine.
     * @throws ReportException if the engine can not be created or executed
     */
    public static Engine execute( Properties properties ) throws ReportException
    {
        // The engine factory builds the engine from the properties; the call blocks until
        // execution ends, which is why it is registered on the asynchronous API.
        Engine engine = Cache.getEngineFactory().createEngine( properties );
        engine.execute();
        return engine;
    }

}
