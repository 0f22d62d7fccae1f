package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

/**
 * A cached action for {@link DocumentWriter#endPage()}.
 *
 */
class EndPage extends DocumentWriterOperation {

    /** The singleton instance. */
    static final EndPage INSTANCE = new EndPage();

    /**
     * Private so that INSTANCE stays the only instance; it ends the current page on the document
     * writer.
     */
    private EndPage() {
        // singleton
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void draw( DocumentWriter layout ) throws ReportException {
        layout.endPage();
    }
}
