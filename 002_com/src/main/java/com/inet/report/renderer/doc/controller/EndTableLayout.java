/*
 * Queued table operation that, when dispatched, calls beginTable on the table renderer; it keeps
 * no state.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableRenderer;

public class EndTableLayout extends StyledLayoutOperation
{

    /**
     * {@inheritDoc}
     */
    @Override
    void applyToTable( TableRenderer tableRenderer ) throws ReportException
    {
        tableRenderer.beginTable();
    }
}
