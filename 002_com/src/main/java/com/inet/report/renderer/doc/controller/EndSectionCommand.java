package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Marks the end of a section for the page renderer.
 */
public class EndSectionCommand extends PageOperation
{
    /**
     * Only instance needed
     */
    public static final EndSectionCommand INSTANCE = new EndSectionCommand();

    /**
     * Private so INSTANCE stays the only object; with no state, every section end shares this one
     * instance.
     */
    private EndSectionCommand()
    {
    }

    @Override
    void applyToPage( PageRenderer page ) throws ReportException
    {
        page.startGroup();
    }

    @Override
    public String toString()
    {
        return "EndSection";
    }
}
