package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Marks the end of a group for the page renderer.
 */
class EndGroupCommand extends PageOperation
{
    /**
     * Only instance needed
     */
    static final EndGroupCommand INSTANCE = new EndGroupCommand();

    /**
     * Private so INSTANCE stays the only object; with no state, all uses share it.
     */
    private EndGroupCommand()
    {
    }

    @Override
    void applyToPage( PageRenderer page ) throws ReportException
    {
        page.endGroup();
    }
}
