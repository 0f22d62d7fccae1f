package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ObjectRenderer;

import javax.annotation.Nonnull;

/**
 * Represents an {@link RenderItem} of the table layout
 */
public abstract class TableOperation implements RenderItem
{

    @Override
    public final LayoutType getLayoutType()
    {
        // Final so every table operation reports TableLayout; apply receives an ObjectRenderer,
        // which is declared non-null.
        return LayoutType.TableLayout;
    }

    /**
     * Calls the {@link ObjectRenderer} method represented by this operation
     *
     * @param exporter The {@link ObjectRenderer} that should do the work
     * @throws ReportException if the call fails
     */
    abstract void apply( @Nonnull ObjectRenderer exporter ) throws ReportException;
}
