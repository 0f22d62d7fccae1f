package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentRenderer;

/**
 * Abstract Base class for Tasks that can be written to a {@link DocumentRenderer}
 *
 */
abstract class DocumentWriterTask implements DocumentKindProvider
{

    @Override
    public final WriterKind getKind()
    {
        return WriterKind.DocumentWriter;
    }

    /**
     * getKind is final, so every subclass reports DocumentWriter and only has to supply this
     * method.
     */
    abstract void writeTo( DocumentRenderer writer ) throws ReportException;

}
