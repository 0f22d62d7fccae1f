package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;

/**
 * Operations that write the complete section to the document in the specified format.
 *
 */
abstract class DocumentWriterOperation implements Operation {

    /**
     * @return the {@link LayoutKind#DocumentWriter} as type of this operation.
     */
    @Override
    public final LayoutKind getLayoutType() {
        // Final, so every subclass is written with the whole ReportDocument instead of a sink.
        return LayoutKind.DocumentWriter;
    }

    /**
     * perform the operation on the styled document.
     *
     * @param writer the writer to do the operation.
     * @throws ReportException if an error occurs while the operation is
     *             performed in a document.
     */
    abstract void write( com.inet.report.renderer.doc.ReportDocument writer ) throws ReportException;
}
