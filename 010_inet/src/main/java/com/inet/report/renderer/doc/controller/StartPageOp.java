/*
 * One stateless shared instance that tells the report document to start a new page when accepted.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ReportDocument;

/**
 * Start a page.
 */
class StartPageOp extends DocumentWriterOperation
{

    static final StartPageOp INSTANCE = new StartPageOp();

    private StartPageOp()
    {
    }

    @Override
    void accept( ReportDocument writer ) throws ReportException
    {
        writer.startPage();
    }
}
