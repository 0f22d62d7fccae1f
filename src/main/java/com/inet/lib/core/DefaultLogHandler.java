/*
 * Writes each log message to standard output, prefixed with its level in brackets; reset keeps no
 * state and does nothing.
 */
package com.inet.lib.core;

/**
 * Default log handling for all log messages.
 */
public class DefaultLogHandler implements LogHandler {

    /**
     * {@inheritDoc}
     *  
     */
    @Override
    public void error(String message) {
        System.out.println("[ERROR] " + message);
    }

    /**
     * {@inheritDoc}
     *  
     */
    @Override
    public void info(String message) {
        // The trailing space in "INFO " and "WARN " pads them to five letters, so every prefix is
        // seven characters wide and the messages line up.
        System.out.println("[INFO ] " + message);
    }

    /**
     * {@inheritDoc}
     *  
     */
    @Override
    public void debug(String message) {
        System.out.println("[DEBUG] " + message);
    }

    /**
     * {@inheritDoc}
     *  
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     *  
     */
    @Override
    public void warn(String message) {
        System.out.println("[WARN ] " + message);
    }

}
