package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentRenderer;

/**
 * Command to trigger Appending Pages to the DocumentWriter.
 */
class EndPageCommand extends WriterCommand
{

    /**
     * Command to trigger Appending Pages to the DocumentWriter.
     */
    static final EndPageCommand INSTANCE = new EndPageCommand();

    /**
     * Private so INSTANCE stays the only object; with no state, every page end shares it.
     */
    private EndPageCommand()
    {
    }

    @Override
    void execute( DocumentRenderer dw ) throws ReportException
    {
        dw.endPage();
    }
}
