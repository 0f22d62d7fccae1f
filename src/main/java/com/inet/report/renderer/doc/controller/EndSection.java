/*
 * Shared stateless operation that closes the current section by calling FixedLayout.endContainer,
 * not a section-specific method.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * The end of a section operation.
 *
 */
public class EndSection extends FixedLayoutOperation {

    /** The singleton instance. */
    public static final EndSection INSTANCE = new EndSection();

    private EndSection() {
        // singleton
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void draw( FixedLayout layout ) throws ReportException {
        layout.endContainer();
    }

    @Override
    public String toString() {
        return "EndSection";
    }
}
