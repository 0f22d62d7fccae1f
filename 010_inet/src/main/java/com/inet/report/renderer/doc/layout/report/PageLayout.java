package com.inet.report.renderer.doc.layout.report;

import com.inet.report.FieldRegistry;
import com.inet.report.ReportProperties;
import com.inet.report.renderer.doc.layout.Shape2;

/**
 * Page layout of the fields and objects.
 */
public class PageLayout extends Shape2
{
    /**
     * The report to layout.
     */
    private final FieldRegistry report;

    /**
     * The width of the full page without margins
     */
    private final int width;

    /**
     * The height of the full page without margins
     */
    private final int height;

    /**
     * @param report the report to lay out
     */
    public PageLayout( FieldRegistry report )
    {
        // This is the root shape. It has no parent, and its origin is always 0,0.
        super( null, false, true );

        this.report = report;
        ReportProperties reportProperties = report.getReportProperties();

        // The content area is the paper minus the margins. E.g. paper width 12000 with margins of
        // 1000 on each side gives 10000. Margins larger than the paper give a negative size.
        width = reportProperties.getPaperWidth() - reportProperties.getMarginLeft() - reportProperties.getMarginRight();
        height = reportProperties.getPaperHeight() - reportProperties.getMarginTop()
            - reportProperties.getMarginBottom();
    }

    @Override
    public int getX1()
    {
        return 0;
    }

    @Override
    public int getY1()
    {
        return 0;
    }

    @Override
    public int getX2()
    {
        return width;
    }

    @Override
    public int getY2()
    {
        return height;
    }
}
