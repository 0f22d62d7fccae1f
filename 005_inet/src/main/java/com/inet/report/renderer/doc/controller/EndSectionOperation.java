/*
 * Single shared operation that closes the current section on a FixedLayout through endSection.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Operation for ending a section.
 */
public class EndSectionOperation extends FixedLayoutOperation {
    public static final EndSectionOperation INSTANCE = new EndSectionOperation();

    private EndSectionOperation() {
        // hide
    }

    @Override
    void apply( FixedLayout fixedLayout ) throws ReportException {
        fixedLayout.endSection();
    }

    /**
     * Gives a readable label, for example in the dispatcher's "Unknown operation" message, which
     * concatenates the operation.
     */
    @Override
    public String toString() {
        return "EndSection";
    }
}
