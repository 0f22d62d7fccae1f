/*
 * An operation that tells the document writer to begin a new page; it holds no state, so the
 * single INSTANCE is shared.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

/**
 * Starts a new page.
 */
class StartPage extends DocumentWriterOperation {

    static final StartPage INSTANCE = new StartPage();

    private StartPage() {
    }

    @Override
    void draw( DocumentWriter controller ) throws ReportException {
        controller.startPage();
    }
}
