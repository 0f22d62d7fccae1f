/*
 * Base for operations that LayoutSpoolerImpl dispatches by their HtmlLayout operation type,
 * casting its target layout to HtmlLayout before draw.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.HtmlLayout;

import javax.annotation.Nonnull;

abstract class HtmlLayoutOperation implements DocumentOperation {

    @Override
    public final OperationType getOperationType() {
        return OperationType.HtmlLayout;
    }

    abstract void draw(@Nonnull HtmlLayout layout) throws ReportException;

}
