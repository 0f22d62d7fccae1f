/*
 * Shared stateless operation that finishes the whole document by calling
 * DocumentWriter.endDocument when drawn.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

/**
 * A cached action for {@link DocumentWriter#endDocument()}.
 *
 */
class EndDocument extends DocumentWriterOperation {

    static final EndDocument INSTANCE = new EndDocument();

    private EndDocument() {
        // singleton
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void draw( DocumentWriter layout ) throws ReportException {
        layout.endDocument();
    }
}
