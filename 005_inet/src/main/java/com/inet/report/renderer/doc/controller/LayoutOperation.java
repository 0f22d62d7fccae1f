package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Layout;

/**
 * Operation for a layout.
 */
public abstract class LayoutOperation implements Operation {

    /**
     * Not final, so subclasses may report another type; the dispatcher then casts by that type,
     * not by this class.
     */
    @Override
    public OperationType getOperationType() {
        return OperationType.Layout;
    }

    /**
     * Executes the operation using the given layout.
     *
     * @param layout the Layout the operation will be executed on.
     * @throws ReportException If the operation fails.
     */
    abstract void apply( Layout layout ) throws ReportException;

}
