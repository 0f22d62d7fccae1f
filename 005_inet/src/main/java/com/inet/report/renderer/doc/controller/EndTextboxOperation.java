/*
 * Single shared operation that closes the current textbox on a FixedLayout through endTextbox.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Operation for ending a textbox.
 */
public class EndTextboxOperation extends FixedLayoutOperation {
    public static final EndTextboxOperation INSTANCE = new EndTextboxOperation();

    private EndTextboxOperation() {
        // hide
    }

    @Override
    void apply( FixedLayout fixedLayout ) throws ReportException {
        fixedLayout.endTextbox();
    }

    /**
     * Fixed label so that the operation reads as "EndTextbox" when printed, for example in the
     * dispatcher's error message.
     */
    @Override
    public String toString() {
        return "EndTextbox";
    }
}
