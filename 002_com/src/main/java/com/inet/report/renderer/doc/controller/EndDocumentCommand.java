package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentRenderer;

/**
 * Command to end the document of the DocumentWriter.
 */
class EndDocumentCommand extends WriterCommand
{
    /**
     * Only instance needed
     */
    static final EndDocumentCommand INSTANCE = new EndDocumentCommand();

    /**
     * Private so INSTANCE stays the only object; with no state, all uses share it.
     */
    private EndDocumentCommand()
    {
    }

    @Override
    void execute( DocumentRenderer dw ) throws ReportException
    {
        dw.endDocument();
    }
}
