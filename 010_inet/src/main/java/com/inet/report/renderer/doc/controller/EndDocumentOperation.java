/*
 * Package-private singleton that finishes the whole report document by calling its endDocument. It
 * carries no state, so the one INSTANCE serves every use.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ReportDocument;

/**
 * Singleton document end.
 */
class EndDocumentOperation extends DocumentWriterOperation {

    static final EndDocumentOperation INSTANCE = new EndDocumentOperation();

    /**
     * private constructor for single instance.
     */
    private EndDocumentOperation() {
        // singleton
    }

    /**
     * Writes against the ReportDocument itself rather than against a sink.
     */
    @Override
    void write(ReportDocument doc) throws ReportException {
        doc.endDocument();
    }
}
