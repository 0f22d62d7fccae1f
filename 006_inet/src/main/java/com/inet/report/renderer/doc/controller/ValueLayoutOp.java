package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FormattedValueRenderer;

/**
 * Classes of that type store the value-text parameters for the {@link FormattedValueRenderer}.
 */
abstract class ValueLayoutOp implements DocumentKindProvider
{
    /**
     * Write a value into the document layout.
     * @param formatter the target
     * @throws ReportException on error
     */
    abstract void apply( FormattedValueRenderer formatter ) throws ReportException;

    /**
     * Final, so every subclass reports ValueLayout and is applied to a FormattedValueRenderer.
     */
    @Override
    public final WriterKind getKind()
    {
        return WriterKind.ValueLayout;
    }
}
