/*
 * Queued table operation that, when dispatched, calls endTableBody on the table renderer; it keeps
 * no state.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TableRenderer;

public class FlushLayout extends StyledLayoutOperation
{

    /**
     * {@inheritDoc}
     */
    @Override
    void applyToTable( TableRenderer renderer ) throws ReportException
    {
        renderer.endTableBody();
    }

}
