/*
 * A queued operation that asks the styled layout to repeat its group headers when drawn.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.StyledLayout;

public class RepeatGroupHeader extends StyledLayoutOperation {

    @Override
    void draw( StyledLayout layout ) throws ReportException {
        layout.repeatGroupHeaders();
    }
}
