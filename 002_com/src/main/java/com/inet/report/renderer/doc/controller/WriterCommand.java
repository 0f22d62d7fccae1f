package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentRenderer;

/**
 * Commands that will not interact with the report, but with the document writer.
 */
abstract class WriterCommand implements WriterKindProvider
{

    /**
     * Final, so no subclass can report a kind other than DocumentWriter.
     */
    @Override
    public final LayoutKind getWriterKind()
    {
        return LayoutKind.DocumentWriter;
    }

    /**
     * Executes this Command using a DocumentWriter
     *
     * @param dw the document writer to execute on
     */
    abstract void execute( DocumentRenderer dw ) throws ReportException;

}
