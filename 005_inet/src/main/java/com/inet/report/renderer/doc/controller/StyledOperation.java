package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FullRenderer;

/**
 * Represents an {@link RenderItem} of the styled layout
 */
public abstract class StyledOperation implements RenderItem
{

    @Override
    public final LayoutType getLayoutType()
    {
        // Final so no subclass can report a layout type other than StyledLayout; its apply works
        // on a FullRenderer.
        return LayoutType.StyledLayout;
    }

    /**
     * Calls the {@link FullRenderer} method represented by this operation
     *
     * @param exporter The {@link FullRenderer} that should do the work
     * @throws ReportException if the call fails
     */
    abstract void apply( FullRenderer exporter ) throws ReportException;
}
