package com.inet.report.event;

import com.inet.report.Engine;

import java.net.URL;

/**
 * A listener that is called when an {@link Engine} starts the document generation. It is registered for all engines
 * as an extension of the plugin manager.
 */
public interface EngineStartedListener {

    /**
     * Is called when the engine starts the document generation.
     *
     * @param engine the engine that starts
     * @param url the URL of the report, can be null
     */
    void engineStarted( Engine engine, URL url );

}
