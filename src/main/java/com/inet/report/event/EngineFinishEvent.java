package com.inet.report.event;

import com.inet.report.Engine;

import java.net.URL;

/**
 * This is the event object that is issued after the document generation is finished.
 *
 */
public class EngineFinishEvent {

    /**
     * All fields are final and stored as given, without null checks.
     */
    private final Engine engine;

    private final URL url;

    /**
     * The value is passed through unchanged, and no unit is enforced here.
     */
    private final long executionTime;

    /**
     * Creates a new finish event.
     *
     * @param engine the engine that created the event
     * @param url the URL of the document
     * @param executionTime the time the rendering took
     */
    public EngineFinishEvent(Engine engine, URL url, long executionTime) {
        this.engine = engine;
        this.url = url;
        this.executionTime = executionTime;
    }

    /**
     * @return the engine that created the event
     */
    public Engine getEngine() {
        return engine;
    }

    /**
     * @return The URL of the document.
     */
    public URL getUrl() {
        return url;
    }

    /**
     * Returns the time the rendering of a document took.
     *
     * @return the time the rendering took
     */
    public long getExecutionTime() {
        return executionTime;
    }

}
