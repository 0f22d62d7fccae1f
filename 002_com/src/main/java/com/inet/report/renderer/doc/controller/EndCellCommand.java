/*
 * Stateless table operation whose only effect, when applied, is to call beginRow on the table
 * renderer. The constructor is private, so the shared instance is the only one.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableRenderer;

/**
 * just marks an cellend for the renderer
 */
public class EndCellCommand extends StyledLayoutOperation
{
    /**
     * Only instance needed
     */
    public static final EndCellCommand INSTANCE = new EndCellCommand();

    private EndCellCommand()
    {
    }

    @Override
    void applyToTable( TableRenderer t ) throws ReportException
    {
        // A call for the end of a cell starts the next row here.
        t.beginRow();
    }

    @Override
    public String toString()
    {
        return "EndCell";
    }
}
