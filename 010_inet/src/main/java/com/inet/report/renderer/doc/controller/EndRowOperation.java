/*
 * Singleton table operation that ends the current table row on a TableSink. The stateless INSTANCE
 * is reused for every row end.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableSink;

import javax.annotation.Nonnull;

/**
 * DocTableRow end.
 */
public class EndRowOperation extends TableOperation {

    public static final EndRowOperation INSTANCE = new EndRowOperation();

    /**
     * private constructor for single instance.
     */
    private EndRowOperation() {
        // singleton
    }

    @Override
    void write(@Nonnull TableSink sink) throws ReportException {
        sink.endTableRow();
    }

    @Override
    public String toString() {
        // Fixed string form of this operation.
        return "endRow";
    }
}
