/*
 * Ends the current page by calling endPage on the FixedLayout it is applied to. It exists as a
 * single shared instance.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Operation for ending a page.
 */
public class EndPageOperation extends FixedLayoutOperation {
    /**
     * OperationStack.indexOfType recognises page ends by identity with this object. The private
     * constructor keeps it the only one.
     */
    public static final EndPageOperation INSTANCE = new EndPageOperation();

    private EndPageOperation() {
        // hide
    }

    @Override
    void apply( FixedLayout fixedLayout ) throws ReportException {
        fixedLayout.endPage();
    }
}
