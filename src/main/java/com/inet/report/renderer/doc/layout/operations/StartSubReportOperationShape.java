/*
 * Exposes a subreport's position and size as a layout shape with read-only bounds, where x2 and y2
 * add width and height to x and y. No band offset is applied here, and OperationsReader passes an
 * offset of 0 to sections nested directly in a subreport.
 */
package com.inet.report.renderer.doc.layout.operations;

import com.inet.report.renderer.doc.controller.StartSubReport;
import com.inet.report.renderer.doc.layout.LayouterShape;

public class StartSubReportOperationShape extends LayouterShape
{
    private final StartSubReport startSubReport;

    /**
     * @param parent the parent shape
     * @param startSubReport the StartSubReport
     */
    public StartSubReportOperationShape( LayouterShape parent, StartSubReport startSubReport )
    {
        super( parent, false, false );
        this.startSubReport = startSubReport;
    }

    @Override
    public int getX1()
    {
        return startSubReport.getX();
    }

    @Override
    public int getY1()
    {
        return startSubReport.getY();
    }

    @Override
    public int getX2()
    {
        return startSubReport.getX() + startSubReport.getWidth();
    }

    @Override
    public int getY2()
    {
        return startSubReport.getY() + startSubReport.getHeight();
    }
}
