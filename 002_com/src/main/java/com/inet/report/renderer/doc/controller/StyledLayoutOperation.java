package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableRenderer;

/**
 * Base class for all layout operations depending on the complex html table style.
 */
public abstract class StyledLayoutOperation implements WriterKindProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public final LayoutKind getWriterKind()
    {
        // This is final, so the dispatcher always sends subclasses to applyToTable.
        return LayoutKind.StyledLayout;
    }

    /**
     * Apply the encapsulated operation on the given {@link TableRenderer} context.
     * 
     * @param tableRenderer render target
     * @throws ReportException if rendering fails
     */
    abstract void applyToTable( TableRenderer tableRenderer ) throws ReportException;

}
