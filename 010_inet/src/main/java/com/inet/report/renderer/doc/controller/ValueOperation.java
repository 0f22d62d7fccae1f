package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ValueSink;

/**
 * Operations that replace or wrap a data value inside a document element.
 */
abstract class ValueOperation implements Operation {

    /**
     * {@inheritDoc}
     */
    @Override
    public final LayoutKind getLayoutType() {
        // Final, so every value element reports ValueLayout and is written through a ValueSink.
        return LayoutKind.ValueLayout;
    }

    /**
     * perform the operation on the value.
     *
     * @param context the document to do the operation.
     * @throws ReportException if an error occurs while the operation is
     *             performed in a document.
     */
    abstract void write( ValueSink context ) throws ReportException;
}
