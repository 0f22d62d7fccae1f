package com.inet.report.event;

import com.inet.report.Engine;

import java.net.URL;

/**
 * This event will be fired after each engine finish. 
 * 
 */
public class EngineFinishEvent
{

    private final Engine engine;
    private final URL url;
    /**
     * Stored exactly as passed; this class applies no unit or range check.
     */
    private final long executionTime;

    /**
     * creates the event
     * 
     * @param engine engine
     * @param reportPath path
     * @param executionTime execution time
     */
    public EngineFinishEvent( Engine engine, URL reportPath, long executionTime )
    {
        this.engine = engine;
        // Kept as given and may be null; getUrl returns it unchanged.
        this.url = reportPath;
        this.executionTime = executionTime;
    }

    /**
     * Returns the engine.
     *
     * @return the Engine instance
     */
    public Engine getEngine()
    {
        return engine;
    }

    /**
     * Returns the URL of the executed report.
     *
     * @return the URL of the executed report.
     */

    public URL getUrl()
    {
        return url;
    }

    /**
     * Returns the time the report execution took.
     * 
     * @return Returns the execution time.
     */
    public long getExecutionTime()
    {
        return this.executionTime;
    }
}
