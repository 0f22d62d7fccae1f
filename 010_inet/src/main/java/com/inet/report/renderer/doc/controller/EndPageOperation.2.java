package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ReportDocument;

/**
 * Page end.
 */
class EndPageOperation extends DocumentWriterOperation {

    /**
     * Stateless, so one shared instance; writing it ends the current page.
     */
    static final EndPageOperation INSTANCE = new EndPageOperation();

    /**
     * private constructor for single instance.
     */
    private EndPageOperation() {
        // singleton
    }

    @Override
    void write(ReportDocument doc) throws ReportException {
        doc.endPage();
    }
}
