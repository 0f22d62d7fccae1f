package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Operation for starting a new page.
 */
class StartPageOperation extends FixedLayoutOperation {
    /**
     * Shared instance, but the default constructor is not hidden, so other instances can still be
     * created in this package.
     */
    static final StartPageOperation INSTANCE = new StartPageOperation();

    @Override
    void apply( FixedLayout fixedLayout ) throws ReportException {
        fixedLayout.startPage();
    }
}
