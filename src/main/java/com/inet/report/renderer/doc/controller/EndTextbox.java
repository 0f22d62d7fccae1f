package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.FixedLayout;

/**
 * Marks the end of a textbox.
 *
 */
public class EndTextbox extends FixedLayoutOperation {


    /**
     * The one and only instance of this class. Use this instead of a constructor call.
     */
    public static final EndTextbox INSTANCE = new EndTextbox();

    /**
     * Private constructor to force use of the instance variable.
     */
    private EndTextbox() {}

    /**
     * {@inheritDoc}
     */
    @Override
    void draw(FixedLayout fixedLayout) throws ReportException {
        // Only the shared instance exists, so every end-of-textbox marker in an operation list is
        // the same object and can be compared by identity.
        fixedLayout.endTextBox();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Fixed text, since the single instance carries no state to show.
        return "EndTextbox";
    }

}
