/*
 * Adds one table-stream step that, when accepted, tells the table sink to begin a table cell.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableSink;

import javax.annotation.Nonnull;

public class ContentEndOp extends TableOperation
{
    @Override
    void accept( @Nonnull TableSink writer ) throws ReportException
    {
        writer.beginTableCell();
    }
}
