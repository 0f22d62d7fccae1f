/*
 * Shared stateless operation that closes the current table cell. writeFieldOrText appends it after
 * an element written inside a StartCell.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableLayout;

import javax.annotation.Nonnull;

/**
 * Operation to end the cell.
 *
 */
public class EndCell extends TableLayoutOperation {
    /** The singleton instance. */
    public static final EndCell INSTANCE = new EndCell();

    private EndCell() {
        // singleton
    }

    @Override
    void draw( @Nonnull TableLayout layout ) throws ReportException {
        layout.endCell();
    }

    @Override
    public String toString() {
        return "EndCell";
    }
}
