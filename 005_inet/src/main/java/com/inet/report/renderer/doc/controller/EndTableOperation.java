/*
 * Single shared operation that closes the current table by calling endTable on the TableLayout it
 * is applied to.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableLayout;

import javax.annotation.Nonnull;

/**
 * Operation for ending a table.
 */
public class EndTableOperation extends TableLayoutOperation {
    public static final EndTableOperation INSTANCE = new EndTableOperation();

    private EndTableOperation() {
        // hide
    }

    @Override
    void apply( @Nonnull TableLayout gridLayout ) throws ReportException {
        gridLayout.endTable();
    }

    /**
     * Fixed label so that operation lists and the dispatcher's error message show this step as
     * "EndTable".
     */
    @Override
    public String toString() {
        return "EndTable";
    }
}
