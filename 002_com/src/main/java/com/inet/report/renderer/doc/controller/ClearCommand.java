/*
 * Stateless page operation that, when applied, ends whatever hyperlink the page renderer currently
 * has open.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Ends the current hyperlink of the page renderer.
 */
class ClearCommand extends PageOperation
{

    /**
     * Shared instance; the class has no fields, so one object serves every use.
     */
    static final ClearCommand INSTANCE = new ClearCommand();

    @Override
    void applyToPage( PageRenderer pageRenderer ) throws ReportException
    {
        pageRenderer.endHyperlink();
    }
}
