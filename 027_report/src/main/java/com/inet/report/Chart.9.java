package com.inet.report;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;

import com.inet.report.list.ObjectList;

/**
 * This class provides an element canvas for displaying different kinds of
 * chart.
 */
public class Chart extends Element {

    private int    seriesCount, categoryCount;

    transient boolean                        enabled               = true;
    private int                              minOffset;
    private double                           scale;         // conversion factor
    private int                              labelOffset           = 60;
    private boolean                          dirty3                = false;
    private int                              labelWidth;

    int                                      offsetX2, offsetY2;

    private Canvas2                          painter;

    private double[][]                       dataValues2;

    private int                              axisTickCount;
    private double                           cellDepth;
    private double                           categoryStep;

    private int                              chartOptions;
    int                                      chartMode;

    private String                           title                 = "";

    private String                           subTitleFontName      = "";
    private String                           yAxisFontName2        = "";

    /**
     * Draws every data value as a 3D solid in the shape chosen by the style: rectangular boxes for
     * 160 and 1330, octagonal columns for 1332, boxes with one cut-off vertical edge for 1333, and
     * four-sided pyramids for any other style.
     */
    private void drawBars() {
        try {
            double range;
            // A zero range means there is nothing to draw, and it also guards the divisions by
            // range below.
            if ((range = draw3DAxes()) == 0.0) {
                return;
            }

            // Each bar takes 80% of a category slot, and the rest is split evenly on both sides;
            // with categoryStep 50, fullWidth is 40 and the start offset is 5.
            int fullWidth = (int)(categoryStep * 0.8); // bar width relative
            int barWidth = (int)((categoryStep - fullWidth) / 2); // bar start

            int fullDepth = (int)(cellDepth * 0.8); // bar depth relative
            // The depth is split the same way, shifted by axisTickCount; with cellDepth 30,
            // fullDepth is 24 and barDepth is axisTickCount + 3.
            int barDepth = (int)(axisTickCount + (cellDepth - fullDepth) / 2); // bar
                                                              // depth
                                                              // start

            int minValueOffset = 0;
            // Only styles 160 and 1330 with auto range and a negative minOffset get a zero line
            // above the axis; for every other case minValueOffset stays 0 and bars stand on
            // axisTickCount.
            if (getAutoRange() && minOffset < 0
                            && (getStyle() == 160 || getStyle() == 1330)) {
                // Negative here, so axisTickCount - minValueOffset is the y of the zero line; with
                // minOffset -2 and scale 20 that is axisTickCount + 40.
                minValueOffset = (int)(minOffset * scale);
            }

            // Series go from first to last and categories from last to first; faces painted later
            // cover earlier ones where projections overlap, so this order decides what stays
            // visible.
            for (int row = 0; row < seriesCount; row++) {
                for (int col = categoryCount - 1; col >= 0; col--) {
                    double dataValue = dataValues2[row][col];
                    // value may be clamped below, while dataValue keeps the raw number for the
                    // label text.
                    double value = dataValue;
                    int dataY;

                    if (getAutoRange()) {
                        // Height above the axis in pixels; with value 50, range 10, minOffset 0
                        // and scale 20, dataY is 100.
                        dataY = (int)((value / range - minOffset) * scale);
                        if (minOffset < 0
                                        && (getStyle() == 160 || getStyle() == 1330)
                                        && value < 0) {
                            // For a negative value the height is taken as a positive length,
                            // measured downward from the zero line.
                            dataY = -(int)(value / range * scale); // absolut
                                                          // value
                        }
                    } else {
                        // With a fixed range the value is clamped into [min, max], so out-of-range
                        // bars stop at the chart edge instead of leaving it.
                        if (value < getDataValuesMin()) {
                            value = getDataValuesMin();
                        }
                        if (value > getDataValuesMax()) {
                            value = getDataValuesMax();
                        }
                        // With min 0, a value of 150 clamped to a max of 100, scale 20 and range
                        // 10, dataY is 200.
                        dataY = (int)((value - getDataValuesMin())
                                            * scale / range);
                    }

                    // Left edge of the bar; with the numbers above, column 2 starts at 5 + 2 * 50
                    // = 105.
                    int dataX = (int)(barWidth + col * categoryStep);
                    int top = axisTickCount + dataY;

                    if (minOffset < 0
                                    && (getStyle() == 160 || getStyle() == 1330)
                                    && value < 0) {
                        // A negative bar hangs below the zero line; with the earlier example and a
                        // value of -1 at range 1, top is axisTickCount + 40 - 20 = axisTickCount +
                        // 20.
                        top = axisTickCount - minValueOffset - dataY;
                    }

                    // Each series gets its own depth slot, so series stand one behind another.
                    int dataZ = (int)(barDepth + row * cellDepth);

                    // These two diagonal faces are the cut-off edges of the octagonal column,
                    // painted before the rest of the column.
                    if (getStyle() == 1332) {
                        if (seriesCount == 1) {
                            // With one series the colour follows the category, otherwise the
                            // series; every face below uses the same rule.
                            painter.setColor(getSeriesColor(col).darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker());
                        }
                        Polygon polygon = new Polygon();
                        Point p = projectPoint(dataX + fullWidth / 3, top, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth / 3, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ + fullDepth / 3);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, top, dataZ + fullDepth / 3);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);

                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker().darker().darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker().darker().darker());
                        }
                        polygon = new Polygon();
                        p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth * 2 / 3);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ + fullDepth * 2 / 3);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth * 2 / 3, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth * 2 / 3, top, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);

                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);
                    }

                    // Labels are collected per bar and drawn only after all faces of that bar, so
                    // this bar's faces never cover its own text.
                    ObjectList queue = new ObjectList();
                    setHorizontal(false);
                    // Runs on every bar, before any getLabel call; a data point count of 1 is
                    // raised to 2.
                    if (getDataPoints() == 1) {
                        setDataPoints(2);
                    }

                    String str;
                    if (getStyle() != 160 && getStyle() != 1330
                                    && getStyle() != 1332
                                    && getStyle() != 1333) {
                        // four faces meeting at an apex above the centre of the base
                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker().darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker().darker());
                        }
                        Polygon polygon = new Polygon();
                        Point p = projectPoint(dataX + fullWidth / 2, top, dataZ + fullDepth / 2);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker().darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker().darker());
                        }
                        polygon = new Polygon();
                        p = projectPoint(dataX + fullWidth / 2, top, dataZ + fullDepth / 2);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker());
                        }
                        polygon = new Polygon();
                        p = projectPoint(dataX + fullWidth / 2, top, dataZ + fullDepth / 2);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        // The label is anchored at the apex, centred by half of labelWidth.
                        if ((str = getLabel(dataValue, p.x, p.y)) != null) {
                            // labelOffset is a field, so each labelled pyramid raises it by 4 for
                            // every later label, including labels of other bars and later calls.
                            labelOffset += 4;
                            queue.add(str);
                            queue.add(new Integer(p.x - labelWidth / 2));
                            queue.add(new Integer(p.y - labelOffset));
                        }
                        p = projectPoint(dataX + fullWidth, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col));
                        } else {
                            painter.setColor(getSeriesColor(row));
                        }
                        polygon = new Polygon();
                        p = projectPoint(dataX + fullWidth / 2, top, dataZ + fullDepth / 2);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        p = projectPoint(dataX, axisTickCount, dataZ + fullDepth);
                        polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);
                    } else {
                        // Top
                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col));
                        } else {
                            painter.setColor(getSeriesColor(row));
                        }
                        Polygon polygon = new Polygon();
                        Point p;

                        // A negative bar's upper face lies on the zero line, since the bar hangs
                        // down from there.
                        if (minOffset < 0 && (getStyle() == 160 || getStyle() == 1330)
                                        && value < 0) {
                            p = projectPoint(dataX + fullWidth, axisTickCount - minValueOffset, dataZ
                                            + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, axisTickCount - minValueOffset, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        } else {
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }

                        // Style 1332 is excluded because its label is queued from the octagon
                        // below; the anchor here is the last point added, the right corner at
                        // depth dataZ.
                        if (getStyle() != 1332
                                && (str = getLabel(dataValue, p.x, p.y)) != null) {
                            queue.add(str);
                            queue.add(new Integer(p.x - labelWidth / 2));
                            queue.add(new Integer(p.y - labelOffset));
                        }
                        if (minOffset < 0 && (getStyle() == 160 || getStyle() == 1330)
                                        && value < 0) {
                            p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        } else {
                            p = projectPoint(dataX, top, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }

                        // Styles 160 and 1330 close the top as a rectangle with the fourth corner.
                        if (getStyle() == 160 || getStyle() == 1330) {
                            if (value < 0) {
                                p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ
                                                + fullDepth);
                                polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            } else {
                                p = projectPoint(dataX, top, dataZ + fullDepth);
                                polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            }
                        }
                        // Style 1333 replaces the fourth corner with two points, cutting the
                        // corner at full depth and zero width off the top face.
                        if (getStyle() == 1333) {
                            p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }
                        if (getStyle() == 1332) {
                            // octagonal top face replaces the rectangle
                            polygon = new Polygon();
                            // The octagon cuts each corner at one third of width and depth.
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, top, dataZ + fullDepth / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth * 2 / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            // The label of an octagonal column is anchored at the vertex added
                            // just before it, at full width and one third of the depth.
                            if ((str = getLabel(dataValue, p.x, p.y)) != null) {
                                queue.add(str);
                                queue.add(new Integer(p.x - labelWidth / 2));
                                queue.add(new Integer(p.y - labelOffset));
                            }
                            p = projectPoint(dataX + fullWidth * 2 / 3, top, dataZ);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        // Side 1
                        if (getStyle() == 160 || getStyle() == 1330
                                        || getStyle() == 1333) {
                            if (seriesCount == 1) {
                                painter.setColor(getSeriesColor(col).darker());
                            } else {
                                painter.setColor(getSeriesColor(row).darker());
                            }
                            // Side at dataX; for 1333 minValueOffset is always 0, so this side
                            // runs down to the axis.
                            Polygon polySide = new Polygon();
                            p = projectPoint(dataX, top, dataZ);
                            polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                            // For a negative bar top is below the zero line, so this side runs
                            // from top up to the zero line.
                            p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ);
                            polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                            if (getStyle() == 160 || getStyle() == 1330) {
                                p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ
                                                + fullDepth);
                                polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                                p = projectPoint(dataX, top, dataZ + fullDepth);
                                polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                            }
                            if (getStyle() == 1333) {
                                // The 1333 side stops at two thirds of the depth, where the
                                // cut-off edge begins.
                                p = projectPoint(dataX, axisTickCount, dataZ + fullDepth * 2 / 3);
                                polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                                p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                                polySide.addPoint(p.x + offsetX2, p.y + offsetY2);
                            }

                            painter.fillPolygon(polySide);
                            painter.setColor(Color.black);
                            painter.drawPolygon(polySide);
                        }

                        // side 2
                        if (seriesCount == 1) {
                            painter.setColor(getSeriesColor(col).darker().darker());
                        } else {
                            painter.setColor(getSeriesColor(row).darker().darker());
                        }
                        polygon = new Polygon();
                        // For 1332 and 1333 this is the diagonal face from two thirds depth at
                        // dataX to one third width at full depth; for 160 and 1330 it is the face
                        // at full depth, reaching the zero line.
                        if (getStyle() != 160 && getStyle() != 1330) {
                            p = projectPoint(dataX, axisTickCount, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        } else {
                            p = projectPoint(dataX, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, axisTickCount - minValueOffset, dataZ
                                            + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, axisTickCount - minValueOffset, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                        }
                        painter.fillPolygon(polygon);
                        painter.setColor(Color.black);
                        painter.drawPolygon(polygon);

                        if (getStyle() == 1332) {
                            if (seriesCount == 1) {
                                painter.setColor(getSeriesColor(col).darker().darker());
                            } else {
                                painter.setColor(getSeriesColor(row).darker().darker());
                            }
                            polygon = new Polygon();
                            // Middle section of the octagon's side at dataX, between one and two
                            // thirds of the depth.
                            p = projectPoint(dataX, top, dataZ + fullDepth / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, axisTickCount, dataZ + fullDepth / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, axisTickCount, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX, top, dataZ + fullDepth * 2 / 3);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            painter.fillPolygon(polygon);
                            painter.setColor(Color.black);
                            painter.drawPolygon(polygon);
                        }
                        if (getStyle() == 1333) {
                            if (seriesCount == 1) {
                                painter.setColor(getSeriesColor(col).darker().darker().darker());
                            } else {
                                painter.setColor(getSeriesColor(row).darker().darker().darker());
                            }
                            polygon = new Polygon();
                            // The 1333 face at full depth starts at one third of the width, beside
                            // the cut-off edge.
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            painter.fillPolygon(polygon);
                            painter.setColor(Color.black);
                            painter.drawPolygon(polygon);
                        }
                        if (getStyle() == 1332) {
                            if (seriesCount == 1) {
                                painter.setColor(getSeriesColor(col).darker().darker().darker());
                            } else {
                                painter.setColor(getSeriesColor(row).darker().darker().darker());
                            }
                            polygon = new Polygon();
                            // The 1332 face at full depth covers only the middle third of the
                            // width.
                            p = projectPoint(dataX + fullWidth / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth / 3, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth * 2 / 3, axisTickCount, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            p = projectPoint(dataX + fullWidth * 2 / 3, top, dataZ + fullDepth);
                            polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                            painter.fillPolygon(polygon);
                            painter.setColor(Color.black);
                            painter.drawPolygon(polygon);
                        }
                    }

                    // queued entries are triples of text, x and y
                    for (int k = 0; k < queue.size(); k += 3) {
                        // Offsets are added at draw time, so the queue holds the coordinates
                        // before the offset is applied.
                        painter.drawString((String) queue.get(k),
                                        ((Number)queue.get(k + 1)).intValue() + offsetX2,
                                        ((Number)queue.get(k + 2)).intValue() + offsetY2);
                    }
                }
            }

            // Series, axis labels and chart texts are drawn after all bars, so they lie on top of
            // them.
            drawSeriesLabels(barDepth);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable th) {
            // Any failure, errors included, is logged and not rethrown; whatever was painted
            // before it stays, and the later labels and texts are not drawn.
            ReportLog.logStackTrace(th);
        }
    }

    /**
     * Draws every value as a flat slab of height scale, floating at its value, with the same
     * layout as drawBars, no zero-line handling for negative values and no value labels.
     */
    private void drawPlainBars() {
        try {
            double range;
            // A zero range ends drawing early and also guards the divisions by range.
            if ((range = draw3DAxes()) == 0.0) {
                return;
            }

            // Same 80% width and depth split as in drawBars; with categoryStep 50 the slab is 40
            // wide, starting 5 in.
            int fullWidth = (int)(categoryStep * 0.8); // bar width relative
            int barWidth = (int)((categoryStep - fullWidth) / 2); // bar start

            int fullDepth = (int)(cellDepth * 0.8); // bar depth relative
            int barDepth = (int)(axisTickCount + (cellDepth - fullDepth) / 2); // bar
                                                              // depth
                                                              // start

            for (int row = 0; row < seriesCount; row++) {
                // Categories from last to first, so earlier categories are painted over later ones
                // where they overlap.
                for (int col = categoryCount - 1; col >= 0; col--) {
                    double value = dataValues2[row][col];
                    int dataY;
                    if (getAutoRange()) {
                        // Without a clamp here, a value below minOffset gives a negative dataY and
                        // the slab lies below the axis.
                        dataY = (int)((value / range - minOffset) * scale);
                    } else {
                        // A fixed range clamps the value so the slab stays within [min, max].
                        if (value < getDataValuesMin()) {
                            value = getDataValuesMin();
                        }
                        if (value > getDataValuesMax()) {
                            value = getDataValuesMax();
                        }
                        dataY = (int)((value - getDataValuesMin())
                                            * scale / range);
                    }

                    int dataX = (int)(barWidth + col * categoryStep);
                    int top = axisTickCount + dataY;
                    // The lower edge is one scale unit below the top; with scale 20 and top
                    // axisTickCount + 100 it is axisTickCount + 80.
                    int left = top - (int)scale;
                    // Slabs near the axis are cut off there; with top axisTickCount + 10 the lower
                    // edge becomes axisTickCount.
                    if (left < axisTickCount) {
                        left = axisTickCount;
                    }
                    // Each series has its own depth slot, one after another.
                    int dataZ = (int)(barDepth + row * cellDepth);

                    // top
                    if (seriesCount == 1) {
                        painter.setColor(getSeriesColor(col));
                    } else {
                        painter.setColor(getSeriesColor(row));
                    }
                    // Only three faces are painted: top, the side at dataX and the face at full
                    // depth; the others are not drawn.
                    Polygon polygon = new Polygon();
                    Point p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth); // Corner
                                                      // right,
                                                      // rear,
                                                      // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX + fullWidth, top, dataZ); // Corner
                                                      // right,
                                                      // front,
                                                      // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, top, dataZ); // Corner left,
                                              // front,
                                              // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, top, dataZ + fullDepth); // Corner
                                                      // left,
                                                      // rear,
                                                      // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    painter.fillPolygon(polygon);
                    painter.setColor(Color.black);
                    painter.drawPolygon(polygon);

                    // side 1
                    if (seriesCount == 1) {
                        painter.setColor(getSeriesColor(col).darker());
                    } else {
                        painter.setColor(getSeriesColor(row).darker());
                    }
                    polygon = new Polygon();
                    p = projectPoint(dataX, top, dataZ); // Corner left,
                                              // front,
                                              // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, left, dataZ); // Corner left,
                                              // front,
                                              // bottom
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, left, dataZ + fullDepth); // Corner left, rear,
                                              // bottom
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, top, dataZ + fullDepth); // Corner left,
                                                      // rear, top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    painter.fillPolygon(polygon);
                    painter.setColor(Color.black);
                    painter.drawPolygon(polygon);

                    // front
                    if (seriesCount == 1) {
                        painter.setColor(getSeriesColor(col).darker().darker());
                    } else {
                        painter.setColor(getSeriesColor(row).darker().darker());
                    }
                    polygon = new Polygon();
                    p = projectPoint(dataX, top, dataZ + fullDepth); // Corner left,
                                                      // rear, top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX + fullWidth, top, dataZ + fullDepth); // Corner
                                                      // right,
                                                      // rear,
                                                      // top
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX + fullWidth, left, dataZ + fullDepth); // Corner right,
                                                      // rear,
                                                      // bottom
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    p = projectPoint(dataX, left, dataZ + fullDepth); // Corner
                                                      // left,
                                                      // rear,
                                                      // bottom
                    polygon.addPoint(p.x + offsetX2, p.y + offsetY2);
                    painter.fillPolygon(polygon);
                    painter.setColor(Color.black);
                    painter.drawPolygon(polygon);
                }
            }

            // Labels and texts come after all slabs so they are not covered.
            drawSeriesLabels(barDepth);
            drawAxisLabels();
            drawChartTexts();

        } catch (Throwable th) {
            // Failures are logged and swallowed, leaving a partly drawn chart without the later
            // labels.
            ReportLog.logStackTrace(th);
        }
    }

}
