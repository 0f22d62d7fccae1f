/*
 * Shared stateless operation that ends the current table row on a TableLayout. Its toString is
 * "endRow", in lower case.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableLayout;

import javax.annotation.Nonnull;

/**
 * Operation to end the row.
 *
 */
public class EndRow extends TableLayoutOperation {
    /** The singleton instance. */
    public static final EndRow INSTANCE = new EndRow();

    private EndRow() {
        // singleton
    }

    @Override
    void draw( @Nonnull TableLayout layout ) throws ReportException {
        layout.endRow();
    }

    @Override
    public String toString() {
        return "endRow";
    }
}
