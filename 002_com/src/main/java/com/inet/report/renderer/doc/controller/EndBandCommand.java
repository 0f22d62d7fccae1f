package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.PageRenderer;

/**
 * Marks the end of a band for the page renderer.
 */
public class EndBandCommand extends PageOperation
{
    /**
     * Only instance needed
     */
    public static final EndBandCommand INSTANCE = new EndBandCommand();

    /**
     * Private so INSTANCE stays the only object; with no state, every queued end-band mark shares
     * it.
     */
    private EndBandCommand()
    {
    }

    @Override
    void applyToPage( PageRenderer page ) throws ReportException
    {
        page.startClip();
    }

    @Override
    public String toString()
    {
        return "EndBand";
    }
}
