/*
 * Shared stateless operation that closes the current subreport on a FixedLayout when drawn.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * The end subreport operation.
 *
 */
public class EndSubReport extends FixedLayoutOperation {

    /** The singleton instance. */
    public static final EndSubReport INSTANCE = new EndSubReport();

    private EndSubReport() {
        // singleton
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void draw( FixedLayout layout ) throws ReportException {
        layout.endSubreport();
    }
}
