/*
 * Stateless shared command that calls startPage on the document renderer when dispatched; the
 * private constructor makes INSTANCE the only instance.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentRenderer;

class StartPageOperation extends WriterCommand
{

    static final StartPageOperation INSTANCE = new StartPageOperation();

    private StartPageOperation()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void execute( DocumentRenderer writer ) throws ReportException
    {
        writer.startPage();
    }
}
