package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberDateBooleanWriter;

/**
 * Represents an {@link RenderItem} of the value layout
 */
abstract class ValueOperation implements RenderItem
{

    @Override
    public final LayoutType getLayoutType()
    {
        // Final so all value operations report ValueLayout; their apply targets a
        // NumberDateBooleanWriter, not a graphic renderer.
        return LayoutType.ValueLayout;
    }

    /**
     * Calls the {@link NumberDateBooleanWriter} method represented by this operation
     *
     * @param exporter The {@link NumberDateBooleanWriter} that should do the work
     * @throws ReportException if the call fails
     */
    abstract void apply( NumberDateBooleanWriter exporter ) throws ReportException;
}
