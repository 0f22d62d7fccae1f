package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ValueFormatter;

/**
 * Base class for all specific rendering view operations with a value provider.
 */
abstract class ValueLayoutOperation implements WriterKindProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public final LayoutKind getWriterKind()
    {
        // This is final, so the dispatcher always sends these to applyToValue with the value
        // writer.
        return LayoutKind.ValueLayout;
    }

    /**
     * Apply the encapsulated operation on the given {@link ValueFormatter} context.
     * 
     * @param valueRenderer render target
     * @throws ReportException if rendering fails
     */
    abstract void applyToValue( ValueFormatter valueRenderer ) throws ReportException;
}
