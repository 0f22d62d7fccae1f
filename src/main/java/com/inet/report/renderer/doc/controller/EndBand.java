/*
 * Shared stateless operation that makes the fixed layout end the current band; drawing it calls
 * FixedLayout.endBand.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * The end band operation.
 *
 */
public class EndBand extends FixedLayoutOperation {

    /** The singleton instance. */
    public static final EndBand INSTANCE = new EndBand();

    private EndBand() {
        // singleton
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void draw( FixedLayout layout ) throws ReportException {
        layout.endBand();
    }

    @Override
    public String toString() {
        return "EndBand";
    }
}
