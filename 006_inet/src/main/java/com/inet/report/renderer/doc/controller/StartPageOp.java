package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentRenderer;

/**
 * Task creator for the {@link DocumentRenderer}. This methods marks a wanted page break in the document.
 */
class StartPageOp extends DocumentWriterTask
{

    /**
     * The task has no state so one shared instance is enough.
     */
    static final StartPageOp INSTANCE = new StartPageOp();

    /**
     * Private, so INSTANCE is the only object and all page starts share it.
     */
    private StartPageOp()
    {
    }

    @Override
    void writeTo( DocumentRenderer renderer ) throws ReportException
    {
        renderer.startPage();
    }
}
