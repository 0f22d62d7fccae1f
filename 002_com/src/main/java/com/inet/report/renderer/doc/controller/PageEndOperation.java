/*
 * Single shared FixedLayout operation that ends all open clips on the page renderer; OperationList
 * searches treat it as a block boundary.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * End all open clips after a page
 */
public class PageEndOperation extends PageOperation {

    public static final PageEndOperation INSTANCE = new PageEndOperation();

    private PageEndOperation() {
        // singleton
    }

    @Override
    void applyToPage( PageRenderer graphics ) throws ReportException {
        graphics.endClip();
    }

}
