/*
 * A table operation that opens a new row in the table layout when drawn and carries no data.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableLayout;

import javax.annotation.Nonnull;

public class StartRow extends TableLayoutOperation {

    @Override
    void draw( @Nonnull TableLayout layout ) throws ReportException {
        layout.startRow();
    }
}
