package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.HtmlLayout;

import javax.annotation.Nonnull;

/**
 * Operation for an HTML layout.
 */
abstract class HtmlLayoutOperation implements Operation {
    /**
     * Final so the dispatcher's cast to HtmlLayoutOperation and HtmlLayout always matches this
     * type.
     */
    @Override
    public final OperationType getOperationType() {
        return OperationType.HtmlLayout;
    }

    /**
     * Applies the operation to the HTML layout.
     *
     * @param htmlLayout the HTML layout
     * @throws ReportException if exception happen
     */
    abstract void apply( @Nonnull HtmlLayout htmlLayout ) throws ReportException;
}
