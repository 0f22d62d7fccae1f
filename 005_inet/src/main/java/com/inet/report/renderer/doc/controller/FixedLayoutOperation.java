package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Operation for a fixed layout.
 */
public abstract class FixedLayoutOperation implements Operation {

    /**
     * Final so the dispatcher can cast any operation of this type to FixedLayoutOperation and its
     * layout to FixedLayout.
     */
    @Override
    public final OperationType getOperationType() {
        return OperationType.FixedLayout;
    }

    /**
     * Applies the operation to the fixed layout.
     *
     * @param fixedLayout The layout
     * @throws ReportException if exception happen
     */
    abstract void apply( FixedLayout fixedLayout ) throws ReportException;
}
