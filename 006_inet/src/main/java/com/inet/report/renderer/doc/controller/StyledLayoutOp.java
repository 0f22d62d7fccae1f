package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ExtendedPageDrawer;

/**
 * Base class for tasks of the {@link ExtendedPageDrawer}.
 */
public abstract class StyledLayoutOp implements DocumentKindProvider
{

    /**
     * Final, so every subclass reports StyledLayout and is applied to an ExtendedPageDrawer.
     */
    @Override
    public final WriterKind getKind()
    {
        return WriterKind.StyledLayout;
    }

    /**
     * Apply the stored parameters to the page drawer.
     *
     * @param extendedPageDrawer the page drawer
     * @throws ReportException on error
     */
    abstract void apply( ExtendedPageDrawer extendedPageDrawer ) throws ReportException;
}
