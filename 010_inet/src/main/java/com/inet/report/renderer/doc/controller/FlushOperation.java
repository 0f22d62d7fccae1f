/*
 * Package-private singleton fixed-layout operation that asks a FixedSink to flush. It keeps no
 * state and defines no string form of its own, so INSTANCE is shared.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedSink;

/**
 * Singleton flush.
 */
class FlushOperation extends FixedLayoutOperation {

    static final FlushOperation INSTANCE = new FlushOperation();

    /**
     * private constructor for single instance.
     */
    private FlushOperation() {
        // singleton
    }

    @Override
    void write(FixedSink sink) throws ReportException {
        sink.flush();
    }
}
