/*
 * Adds one step to the styled operation stream that makes the sink close its current table.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledSink;

/**
 * End a column.
 */
public class ColumnEndOp extends StyledOperation
{
    @Override
    void accept( StyledSink writer ) throws ReportException
    {
        writer.endTable();
    }
}
