/*
 * Shared stateless operation that ends the current table on a TableLayout. The private constructor
 * keeps INSTANCE as its only instance.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableLayout;

import javax.annotation.Nonnull;

/**
 * Operation to end a table.
 *
 */
public class EndTable extends TableLayoutOperation {
    /** The singleton instance. */
    public static final EndTable INSTANCE = new EndTable();

    private EndTable() {
        // singleton
    }

    @Override
    void draw( @Nonnull TableLayout layout ) throws ReportException {
        layout.endTable();
    }

    @Override
    public String toString() {
        return "EndTable";
    }
}
