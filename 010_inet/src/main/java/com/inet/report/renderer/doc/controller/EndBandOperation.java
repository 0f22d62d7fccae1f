/*
 * Singleton operation that closes the current band by ending the open group on a fixed-layout
 * sink. It keeps no state, so the shared INSTANCE can be queued wherever a band ends.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedSink;

/**
 * Report band end.
 */
public class EndBandOperation extends FixedLayoutOperation {

    public static final EndBandOperation INSTANCE = new EndBandOperation();

    /**
     * private constructor for single instance.
     */
    private EndBandOperation() {
        // singleton
    }

    @Override
    void write(FixedSink sink) throws ReportException {
        sink.endGroup();
    }

    @Override
    public String toString() {
        // Fixed label returned as this operation's string form.
        return "EndBand";
    }
}
