package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableRenderer;

/**
 * Marks the end of a multi column section for the table renderer.
 */
class EndMultiColumnCommand extends StyledLayoutOperation
{
    /**
     * Only instance needed
     */
    static final EndMultiColumnCommand INSTANCE = new EndMultiColumnCommand();

    /**
     * Private so INSTANCE stays the only object; with no state, every multi-column end shares this
     * one instance.
     */
    private EndMultiColumnCommand()
    {
    }

    @Override
    void applyToTable( TableRenderer table ) throws ReportException
    {
        table.beginTableBody();
    }

    @Override
    public String toString()
    {
        return "EndMultiColumn";
    }
}
