package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageDrawer;

import javax.annotation.Nonnull;

/**
 * Base class for tasks of the {@link PageDrawer}.
 */
public abstract class TableLayoutOp implements DocumentKindProvider
{

    /**
     * Final, so every subclass reports TableLayout and is applied to a PageDrawer.
     */
    @Override
    public final WriterKind getKind()
    {
        return WriterKind.TableLayout;
    }

    /**
     * Apply the stored parameters to the pageDrawer
     *
     * @param pageDrawer the target to apply parameters
     * @throws ReportException the pageDrawer can throw
     */
    abstract void apply( @Nonnull PageDrawer pageDrawer ) throws ReportException;

}
