/*
 * Stateless singleton table operation that ends the current table cell on a TableSink. Because it
 * holds no fields, the single INSTANCE can be queued any number of times.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableSink;

import javax.annotation.Nonnull;

/**
 * DocTableCell end.
 */
public class EndCellOperation extends TableOperation {

    public static final EndCellOperation INSTANCE = new EndCellOperation();

    /**
     * private constructor for single instance.
     */
    private EndCellOperation() {
        // singleton
    }

    @Override
    void write(@Nonnull TableSink sink) throws ReportException {
        sink.endTableCell();
    }

    @Override
    public String toString() {
        // Fixed string form, identical for every use of the shared instance.
        return "EndCell";
    }
}
