/*
 * Root shape of a report layout: it spans the printable page area with its origin at 0,0. The size
 * is computed once from the report properties in the constructor.
 */
package com.inet.report.renderer.doc.layout.report;

import com.inet.report.Report;
import com.inet.report.ReportProperties;
import com.inet.report.renderer.doc.layout.LayouterShape;

public class ReportShape extends LayouterShape {

    private final Report report;
    private final int width;
    private final int height;

    public ReportShape( Report report ) {
        super( null, false, true );
        this.report = report;

        ReportProperties props = report.getReportProperties();
        // Width and height are the paper size minus both margins; for example paper width 12000
        // with margins 1000 and 1000 gives 10000.
        width = props.getPaperWidth() - props.getMarginLeft() - props.getMarginRight();
        height = props.getPaperHeight() - props.getMarginTop() - props.getMarginBottom();
    }

    @Override
    public int getX1() {
        return 0;
    }

    @Override
    public int getY1() {
        return 0;
    }

    @Override
    public int getX2() {
        return width;
    }

    @Override
    public int getY2() {
        return height;
    }

    public Report getReport() {
        return report;
    }
}
