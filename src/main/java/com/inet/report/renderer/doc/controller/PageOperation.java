package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Base class or layout operations
 */
public abstract class PageOperation implements WriterKindProvider {

    /**
     * Final so every FixedLayout operation is a PageOperation, which DocumentSink relies on when
     * it casts and applies it to the page target.
     */
    @Override
    public final LayoutKind getWriterKind() {
        return LayoutKind.FixedLayout;
    }

    /**
     * Apply the operation to the target renderer
     *
     * @param document the target renderer
     * @throws ReportException If an error occurred during rendering
     */
    abstract void applyToPage( PageRenderer document ) throws ReportException;
}
