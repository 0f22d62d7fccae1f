/*
 * Base for operations drawn on a ValueLayout. The type is final and fixed to ValueLayout, and each
 * subclass implements draw against the layout it receives.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ValueLayout;

abstract class ValueLayoutOperation implements DocumentOperation {
    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.DocumentOperation#getOperationType()
     */
    @Override
    public final OperationType getOperationType() {
        return OperationType.ValueLayout;
    }

    abstract void draw( ValueLayout dataverlay ) throws ReportException;
}
