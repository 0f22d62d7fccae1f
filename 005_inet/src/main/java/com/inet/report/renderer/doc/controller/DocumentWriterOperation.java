package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentRenderer2;

/**
 * Represents an {@link RenderItem} on the DocumentWriter
 */
abstract class DocumentWriterOperation implements RenderItem
{

    @Override
    public final LayoutType getLayoutType()
    {
        // Final so all subclasses report DocumentWriter; they are run through write rather than
        // apply.
        return LayoutType.DocumentWriter;
    }

    /**
     * Writes this operation to the document
     *
     * @param document the target document
     * @throws ReportException if writing fails
     */
    abstract void write( DocumentRenderer2 document ) throws ReportException;
}
