/*
 * Shared stateless operation that closes a multi-column region on a StyledLayout. The private
 * constructor keeps the single instance the only one.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledLayout;

/**
 * Operation to end a multi-column layout.
 *
 */
class EndMultiColumn extends StyledLayoutOperation {

    /** singleton instance */
    static final EndMultiColumn INSTANCE = new EndMultiColumn();

    private EndMultiColumn() {
        // singleton
    }

    @Override
    void draw( StyledLayout layout ) throws ReportException {
        layout.endMulticolumnRegion();
    }

    @Override
    public String toString() {
        return "EndMultiColumn";
    }
}
