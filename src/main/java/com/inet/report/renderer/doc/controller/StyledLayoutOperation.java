/*
 * Base for operations drawn on a StyledLayout. getOperationType is final and fixed to
 * StyledLayout, so a dispatcher can route by type and subclasses only supply draw.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledLayout;

public abstract class StyledLayoutOperation implements DocumentOperation {
    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.DocumentOperation#getOperationType()
     */
    @Override
    public final OperationType getOperationType() {
        return OperationType.StyledLayout;
    }

    abstract void draw( StyledLayout doc ) throws ReportException;
}
