package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledSink;

/**
 * A layout operation on a styled container.
 *
 */
public abstract class StyledOperation implements Operation {

    /**
     * {@inheritDoc}
     */
    @Override
    public final LayoutKind getLayoutType() {
        // Final, so every subclass reports StyledLayout and cannot choose another kind.
        return LayoutKind.StyledLayout;
    }

    /**
     * perform the operation on the styled document.
     *
     * @param sink the sink to do the operation.
     * @throws ReportException if an error occurs while the operation is
     *             performed in a document.
     */
    abstract void write( StyledSink sink ) throws ReportException;
}
