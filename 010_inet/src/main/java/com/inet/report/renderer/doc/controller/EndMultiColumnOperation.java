/*
 * Package-private singleton styled operation that closes a multi-column region on a StyledSink. It
 * has no fields, so its single INSTANCE is shared by every caller.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledSink;

/**
 * Multi column end.
 */
class EndMultiColumnOperation extends StyledOperation {

    static final EndMultiColumnOperation INSTANCE = new EndMultiColumnOperation();

    /**
     * private constructor for single instance.
     */
    private EndMultiColumnOperation() {
        // singleton
    }

    @Override
    void write(StyledSink sink) throws ReportException {
        sink.endMultiColumn();
    }

    @Override
    public String toString() {
        // Fixed name returned as this operation's string form.
        return "EndMultiColumn";
    }
}
