package com.inet.report;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;

/**
 * Draws 3D chart styles as flat polygons through painter. Values come from dataValues2 and are
 * projected with projectPoint. Each projected point is shifted by offsetX2/offsetY2.
 */
public class Chart extends Element {

    private String subTitle = "";
    private String footNote = "";
    private String caption = "";

    private String subTitleFontName = "";

    private String yAxisFontName2 = "";

    int maxTitleLength;

    /**
     * Indexed as [series][category] by every draw method. It must hold seriesCount rows of at
     * least categoryCount values each.
     */
    private double[][] dataValues2;

    private int categoryCount;
    private int seriesCount;

    /**
     * Horizontal width per category, in drawing units before projection.
     */
    private double categoryStep;

    private double scale;

    /**
     * Depth per series along the projected z axis.
     */
    private double cellDepth;

    /**
     * Added as the base offset on the y axis and the start offset on the z axis.
     */
    private int axisTickCount;

    private int minOffset;

    transient boolean enabled = true;

    private ImageDrawer painter;

    int offsetX2, offsetY2;

    private void draw3DColumns() {
        try {
            int z0, lasty;
            int y0;
            int x2;
            double range;

            range = draw3DAxes();
            // Nothing is drawn, not even labels, when the axes report a zero range. Continuing
            // would divide by range below.
            if (range == 0) return;

            // Each category gets 80% of its step, centred. For example, categoryStep 50 gives s1
            // 40 and l1 5.
            int s1 = (int) (categoryStep * 0.8);
            int l1 = (int) ((categoryStep - s1) / 2);

            // The same 80% rule applies in depth. For example, cellDepth 30 gives s2 24 and l2 =
            // axisTickCount + 3.
            int s2 = (int) (cellDepth * 0.8);
            int l2 = (int) (axisTickCount + (cellDepth - s2) / 2);

            // Later fills paint over earlier ones, so this loop order decides which faces end up
            // covering others.
            for (int s = 0; s < seriesCount; s++) {
                for (int c = categoryCount - 1; c >= 0; c--) {

                    double v;
                    v = dataValues2[s][c];

                    // Both branches give a height above the base axisTickCount. A fixed range
                    // first clamps to [min, max]. For example, with min 0, max 100, scale 200 and
                    // range 100, v = 150 clamps to 100 and gives 200 before the base is added.
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y0 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y0 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y0 = axisTickCount + y0;

                    // With categoryStep 50 and l1 5, c = 2 gives x2 = 80 and an end at 130, while
                    // c = 1 ends at 80. Each segment therefore runs from the point of category c -
                    // 1 to that of category c.
                    x2 = (int) (l1 + (c - 1) * categoryStep + categoryStep / 2);
                    z0 = (int) (l2 + s * cellDepth);

                    // lasty is the height of the previous category, which the first category does
                    // not have.
                    if (c > 0) {
                        v = dataValues2[s][c - 1];
                        if (getAutoRange()) { //get autofit range of values in the diagram
                            lasty = (int) ((v / range - minOffset) * scale);
                        } else {
                            if (v < getDataValuesMin())   //truncate data if out of range
                                v = getDataValuesMin();
                            if (v > getDataValuesMax())
                                v = getDataValuesMax();
                            lasty = (int) ((v - getDataValuesMin()) * scale / range);
                        }
                        lasty = axisTickCount + lasty;
                    } else
                        lasty = 0;

                    // This branch draws the slanted top band from the previous height to this one.
                    // It then draws a twice-darkened side wall at the far depth edge, down to the
                    // base.
                    if (c > 0) {
                        painter.setColor(getSeriesColor(s));
                        Polygon poly = new Polygon();
                       Point p = projectPoint(x2 + (int) categoryStep, y0, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, y0, z0);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2, lasty, z0);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2, lasty, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        painter.setColor(getSeriesColor(s).darker().darker());
                        poly = new Polygon();

                        p = projectPoint(x2 + (int) categoryStep, y0, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, axisTickCount, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2, axisTickCount, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2, lasty, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);
                    }

                    // The first category gets a vertical end cap at its own point, once per
                    // series.
                    if (c == 0) {
                        painter.setColor(getSeriesColor(s).darker());
                        Polygon poly = new Polygon();
                        Point p = projectPoint(x2 + (int) categoryStep, y0, z0);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, axisTickCount, z0);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, axisTickCount, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x2 + (int) categoryStep, y0, z0 + s2);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);
                    }
                }
            }

            drawSeriesLabels(l2);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable e2) {
            ErrorLog.logThrowable(e2);
        }
    }

    private void draw3DRows() {
        try {
            int z1, lasty;
            int y0;
            int x1;
            double range;

            range = draw3DAxes();
            if (range == 0) return;

            int s1 = (int) (categoryStep * 0.8);
            int l1 = (int) ((categoryStep - s1) / 2);

            int s2 = (int) (cellDepth * 0.8);
            int l2 = (int) (axisTickCount + (cellDepth - s2) / 2);

            // Here categories form the outer loop and series the inner one. Each band slopes along
            // depth, from one series to the next.
            for (int c = categoryCount - 1; c >= 0; c--) {
                for (int s = 0; s < seriesCount; s++) {
                    double v;
                    v = dataValues2[s][c];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y0 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y0 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y0 = axisTickCount + y0;

                    x1 = (int) (l1 + c * categoryStep);
                    // z1 is the middle of the series row. A band reaching z1 + cellDepth ends in
                    // the middle of the next row.
                    z1 = (int) (l2 + s * cellDepth + cellDepth / 2);

                    // lasty here is the height of the next series in the same category.
                    if (s < seriesCount - 1) {
                        v = dataValues2[s + 1][c];
                        if (getAutoRange()) { //get autofit range of values in the diagram
                            lasty = (int) ((v / range - minOffset) * scale);
                        } else {
                            if (v < getDataValuesMin())   //truncate data if out of range
                                v = getDataValuesMin();
                            if (v > getDataValuesMax())
                                v = getDataValuesMax();
                            lasty = (int) ((v - getDataValuesMin()) * scale / range);
                        }
                        lasty = axisTickCount + lasty;
                    } else
                        lasty = 0;


                    // The band between series s and s + 1 is coloured with the colour of s + 1.
                    if (s < seriesCount - 1) {
                        painter.setColor(getSeriesColor(s + 1));
                        Polygon poly = new Polygon();

                        Point p = projectPoint(x1 + s1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);

                        p = projectPoint(x1 + s1, lasty, z1 + (int) cellDepth);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, lasty, z1 + (int) cellDepth);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        painter.setColor(getSeriesColor(s + 1).darker());
                        poly = new Polygon();
                        p = projectPoint(x1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, axisTickCount, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, axisTickCount, z1 + (int) cellDepth);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, lasty, z1 + (int) cellDepth);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);
                    }

                    // Only the last series gets a closing wall at its own depth, down to the base.
                    if (s == seriesCount - 1) {
                        // With a single series, the closing wall takes the colour of its category
                        // instead, so categories stay distinguishable.
                        if (seriesCount == 1)
                            painter.setColor(getSeriesColor(c).darker().darker());
                        else
                            painter.setColor(getSeriesColor(s).darker().darker());
                        Polygon poly = new Polygon();
                        Point p = projectPoint(x1 + s1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1 + s1, axisTickCount, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, axisTickCount, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(x1, y0, z1);
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);
                    }
                }
            }

            drawSeriesLabels(l2);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable e2) {
            ErrorLog.logThrowable(e2);
        }
    }

    private void draw3DSurface() {
        try {
            int z0, z1, x0, x1;
            int y0, y1, y2, y3;
            double range;

            range = draw3DAxes();
            if (range == 0) return;

            // The surface uses the full step, and grid points sit half a step in. For example,
            // categoryStep 50 puts points at 25, 75, 125.
            int s1 = (int) categoryStep;
            int l1 = (s1 / 2);

            int s2 = (int) cellDepth;
            int l2 = (int) (axisTickCount + s2 / 2);


            // A surface cell needs two series and two categories, so with fewer than two of either
            // no cell is drawn, but labels still are.
            for (int s = 0; s < seriesCount - 1; s++) {
                for (int c = categoryCount - 1; c > 0; c--) {
                    double v;
                    // A cell spans series s to s + 1 in depth (z1 to z0) and category c - 1 to c
                    // across (x0 to x1).
                    z1 = (int) (l2 + s * cellDepth);
                    x1 = (int) (l1 + c * categoryStep);
                    z0 = (int) (l2 + (s + 1) * cellDepth);
                    x0 = (int) (l1 + (c - 1) * categoryStep);

                    // y1 is the height at [s][c], y2 at [s+1][c], y3 at [s][c-1] and y0 at
                    // [s+1][c-1]. They match the corners p, p0, p2 and p1.
                    v = dataValues2[s][c];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y1 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y1 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y1 = axisTickCount + y1;

                    v = dataValues2[s + 1][c];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y2 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y2 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y2 = axisTickCount + y2;

                    v = dataValues2[s][c - 1];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y3 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y3 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y3 = axisTickCount + y3;

                    v = dataValues2[s + 1][c - 1];
                    if (getAutoRange()) { //get autofit range of values in the diagram
                        y0 = (int) ((v / range - minOffset) * scale);
                    } else {
                        if (v < getDataValuesMin())   //truncate data if out of range
                            v = getDataValuesMin();
                        if (v > getDataValuesMax())
                            v = getDataValuesMax();
                        y0 = (int) ((v - getDataValuesMin()) * scale / range);
                    }
                    y0 = axisTickCount + y0;

                    Point p, p0, p1, p2, p4, p5, p6, p7;
                    p = projectPoint(x1, y1, z1);
                    p0 = projectPoint(x1, y2, z0);
                    p1 = projectPoint(x0, y0, z0);
                    p2 = projectPoint(x0, y3, z1);

                    if (getStyle() == 1598) { // filled 3D style
                        p4 = projectPoint(x1, axisTickCount, z1);
                        p5 = projectPoint(x1, axisTickCount, z0);
                        p6 = projectPoint(x0, axisTickCount, z0);
                        p7 = projectPoint(x0, axisTickCount, z1);

                        Polygon poly;
                        poly = new Polygon();    // front
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                        poly.addPoint(p7.x + offsetX2, p7.y + offsetY2);
                        poly.addPoint(p4.x + offsetX2, p4.y + offsetY2);
                        // Only the front face takes the colour of series s. The other walls use s
                        // + 1.
                        painter.setColor(getSeriesColor(s));
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        poly = new Polygon();    // side 1
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                        poly.addPoint(p5.x + offsetX2, p5.y + offsetY2);
                        poly.addPoint(p4.x + offsetX2, p4.y + offsetY2);
                        painter.setColor(getSeriesColor(s + 1));
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        // Side 2 and side 3 close only the outer walls: the first category edge (c
                        // == 1) and the last series pair. Inner walls are never painted.
                        if (c == 1) {
                            poly = new Polygon();    // side 2
                            poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                            poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                            poly.addPoint(p7.x + offsetX2, p7.y + offsetY2);
                            poly.addPoint(p6.x + offsetX2, p6.y + offsetY2);
                            painter.setColor(getSeriesColor(s + 1));
                            painter.fillPolygon(poly);
                            painter.setColor(Color.black);
                            painter.drawPolygon(poly);

                        }

                        if (s == seriesCount - 2) {
                            poly = new Polygon();    // side 3
                            poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                            poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                            poly.addPoint(p5.x + offsetX2, p5.y + offsetY2);
                            poly.addPoint(p6.x + offsetX2, p6.y + offsetY2);
                            painter.setColor(getSeriesColor(s + 1));
                            painter.fillPolygon(poly);
                            painter.setColor(Color.black);
                            painter.drawPolygon(poly);
                        }
                    } else {
                        Polygon poly;
                        // The four corners of a cell have independent heights, so the cell is
                        // split along the p2–p0 diagonal into two triangles. Each triangle is flat
                        // and its projection cannot cross itself.
                        poly = new Polygon();    // first triangle
                        poly.addPoint(p.x + offsetX2, p.y + offsetY2);
                        poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                        poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                        painter.setColor(getSeriesColor(s + 1));
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);


                        poly = new Polygon();    // second triangle
                        poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                        poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                        poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                        painter.setColor(getSeriesColor(s + 1));
                        painter.fillPolygon(poly);
                        painter.setColor(Color.black);
                        painter.drawPolygon(poly);

                        if (getStyle() == 1597) { // 3D lines style
                            if (s == seriesCount - 2 || c == 1) {
                                projectPoint(x1, axisTickCount, z1);
                            }

                            p4 = projectPoint(x1, axisTickCount, z0);
                            p5 = projectPoint(x0, axisTickCount, z0);
                            p6 = projectPoint(x0, axisTickCount, z1);

                            if (c == 1) {
                                poly = new Polygon();    // side 2
                                poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                                poly.addPoint(p2.x + offsetX2, p2.y + offsetY2);
                                poly.addPoint(p6.x + offsetX2, p6.y + offsetY2);
                                poly.addPoint(p5.x + offsetX2, p5.y + offsetY2);
                                painter.setColor(getSeriesColor(s + 1));
                                painter.fillPolygon(poly);
                                painter.setColor(Color.black);
                                painter.drawPolygon(poly);
                            }

                            if (s == seriesCount - 2) {
                                poly = new Polygon();    // side 3
                                poly.addPoint(p1.x + offsetX2, p1.y + offsetY2);
                                poly.addPoint(p0.x + offsetX2, p0.y + offsetY2);
                                poly.addPoint(p4.x + offsetX2, p4.y + offsetY2);
                                poly.addPoint(p5.x + offsetX2, p5.y + offsetY2);
                                painter.setColor(getSeriesColor(s + 1));
                                painter.fillPolygon(poly);
                                painter.setColor(Color.black);
                                painter.drawPolygon(poly);
                            }
                        }
                    }
                }
            }

            drawSeriesLabels(l2);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable e2) {
            ErrorLog.logThrowable(e2);
        }
    }
}
