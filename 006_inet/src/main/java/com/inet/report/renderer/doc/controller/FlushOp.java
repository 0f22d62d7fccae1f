/*
 * Queues a table-layout task that, when applied, makes the page drawer begin a new page.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageDrawer;

import javax.annotation.Nonnull;

/**
 * Flush task for the {@link PageDrawer}.
 */
public class FlushOp extends TableLayoutOp
{
    @Override
    void apply( @Nonnull PageDrawer pageDrawer ) throws ReportException
    {
        pageDrawer.beginPage();
    }
}
