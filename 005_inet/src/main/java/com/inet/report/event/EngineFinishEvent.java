package com.inet.report.event;

import com.inet.annotations.PublicApi;
import com.inet.report.Engine;

import java.net.URL;

/**
 * Event for a finished engine.
 */
@PublicApi
public class EngineFinishEvent {

    /**
     * All fields are final and set once. This class does not extend EventObject, so a null engine
     * or URL is accepted.
     */
    private final Engine engine;
    private final URL url;
    private final long executionTime;

    /**
     * @param engine the engine
     * @param url url
     * @param executionTime the time the report creation took
     */
    public EngineFinishEvent( Engine engine, URL url, long executionTime ) {
        super();
        this.engine = engine;
        this.url = url;
        this.executionTime = executionTime;
    }
    /**
     * @return the engine
     */
    public Engine getEngine() {
        return engine;
    }
    /**
     * @return the url
     */
    public URL getUrl() {
        return url;
    }
    /**
     * @return the execution time
     */
    public long getExecutionTime() {
        return executionTime;
    }



}
