package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

import java.util.List;

/**
 * Writes the layout operations into the renderer document.  Implementations may place restrictions upon the
 * types of layout supported.
 *
 */
interface LayoutSpooler {

    /**
     * Writes the specified list of operations into the renderer document.
     *
     * @param operations to be written into the document.
     * @throws ReportException if the layout could not be drawn into the renderer document
     */
    void spool(List<DocumentOperation> operations) throws ReportException;

    /**
     * Returns false if the spooler cannot support values for {@link com.inet.report.renderer.doc.ValueLayout} operations.  Callers should check this flag
     * before attempting to write operations that include value layout operations.
     *
     * @return true if values are supported, otherwise returns false if not supported.
     */
    boolean supportsValues();

    /**
     * Returns false if the supplied layout class is not supported.  Callers should check this flag before attempting to
     * write operations that include layouts not supported.
     *
     * @param layout class's to be included in the spooling operations
     * @return true if the layout is supported, otherwise returns false if not supported.
     */
    boolean supportsLayout(Class<?> layout );
}
