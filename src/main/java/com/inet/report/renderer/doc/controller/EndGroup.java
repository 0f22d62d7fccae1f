/*
 * Shared stateless operation that ends the current group when drawn on a FixedLayout, through
 * endGroup.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * The end group operation.
 *
 */
class EndGroup extends FixedLayoutOperation {

    /** The singleton instance. */
    static final EndGroup INSTANCE = new EndGroup();

    private EndGroup() {
        // singleton
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void draw( FixedLayout layout ) throws ReportException {
        layout.endGroup();
    }
}
