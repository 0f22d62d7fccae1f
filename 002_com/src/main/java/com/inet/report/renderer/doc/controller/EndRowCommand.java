package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableRenderer;

/**
 * Command to end a row in the TableRenderer.
 */
public class EndRowCommand extends StyledLayoutOperation
{
    /**
     * Only instance needed
     */
    public static final EndRowCommand INSTANCE = new EndRowCommand();

    /**
     * Private so INSTANCE stays the only object; with no state, one instance serves every row.
     */
    private EndRowCommand()
    {
    }

    @Override
    void applyToTable( TableRenderer t ) throws ReportException
    {
        t.endRow();
    }

    @Override
    public String toString()
    {
        return "endRow";
    }

}
