/*
 * Base for operations drawn on a TableLayout. The type is final and fixed to TableLayout, and
 * subclasses such as StartTable implement draw, which expects a non-null layout.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableLayout;

import javax.annotation.Nonnull;

public abstract class TableLayoutOperation implements DocumentOperation {
    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.DocumentOperation#getOperationType()
     */
    @Override
    public final OperationType getOperationType() {
        return OperationType.TableLayout;
    }

    abstract void draw( @Nonnull TableLayout tableLayout ) throws ReportException;
}
