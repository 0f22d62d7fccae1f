package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableSink;

import javax.annotation.Nonnull;

/**
 * Operations that select a table cell or inserts a special element into table
 * cells.
 * <p/>
 *
 */
public abstract class TableLayoutOperation implements Operation {

    /**
     * @return the {@link LayoutKind#TableLayout} as type of this operation.
     */
    @Override
    public final LayoutKind getLayoutType() {
        // Final, so every subclass reports TableLayout and its write receives a TableSink.
        return LayoutKind.TableLayout;
    }

    /**
     * perform the operation on the table container.
     *
     * @param sink the sink to do the operation.
     * @throws ReportException if an error occurs while the operation is
     *             performed in a document.
     */
    abstract void write( @Nonnull TableSink sink ) throws ReportException;
}
