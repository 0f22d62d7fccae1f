package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.ExtendedPageDrawer;

/**
 * Task for the {@link ExtendedPageDrawer}. This method marks position in the document where clipping ends.
 */
public class EndLayoutOp extends StyledLayoutOp
{

    /**
     * Holds no state; ends the clip area opened by setClipPolygon in ColumnLayoutOp.
     */
    @Override
    void apply( ExtendedPageDrawer pageDrawer ) throws ReportException
    {
        pageDrawer.endClip();
    }
}
