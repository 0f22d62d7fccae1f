/*
 * Single shared, stateless FixedLayout operation that closes the current textbox, so DocumentSink
 * routes it to its page renderer.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageRenderer;

public class EndTextboxOperation extends PageOperation {

    public static final EndTextboxOperation INSTANCE = new EndTextboxOperation();

    private EndTextboxOperation() {
        // singleton
    }

    @Override
    void applyToPage( PageRenderer graphics ) throws ReportException {
        graphics.endTextbox();
    }

    @Override
    public String toString() {
        return "EndTextbox";
    }

}
