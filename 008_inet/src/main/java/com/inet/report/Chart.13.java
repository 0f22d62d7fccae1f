package com.inet.report;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

public class Chart extends Element implements HyperlinkProperties {

    private boolean autoLayout2 = true;

    /**
     * if set, the grid lines of the categories and series are drawn on the isometric cube
     */
    private boolean     autoHeight = false;

    private String   title = "";

    FieldList seriesList;

    /**
     * List of each summary field
     */
    SummaryField[]   summaryFields;

    /**
     * bounds of the legend, if a legend is rendered
     */
    private Rectangle    legendBounds  = null;

    int              rowCount;
    int              columnCount;
    private String[]      categories;
    private double[][] values;
    private int          plotLeft;
    private int          plotTop;
    private int          plotRight;
    private int          plotBottom;
    private int          plotWidth;
    private int          plotHeight;
            private int          categoryCount;
    private int          seriesCount;
    private double       categoryWidth;
    private double       scale;
            private double              seriesDepth;
    private int          baseY;
            private int          depthOffset;
    private int          tickCount;
    private int          rangeOffset;
    private int          axisStart;
    private double       axisStep;

    private boolean percentMode;
    private boolean       autoScaled;

    private int legendPercent = 100;

    private int          areaWidth;
    private int          areaHeight;
    private int          leftOffset;
    private int          labelSpacing;
    private Canvas             canvas;
    private int          dataCount;
            private double              sin45;
            private double              cos45;
            private double              scaleY;
    int              offsetX3 = 0;
    int              offsetY = 0;
    private double dataMax2;
    private double dataMin2;
    private double axisStep2;

      private double drawIsometricAxes() {
        double yScale = 0;
        try {
        // OffsetX and OffsetY locate the isometric cube for the x, z and y axis.

        double angle45 = Math.PI / 4.0;
        double maxArcTan = angle45;
        // The tilt follows the aspect ratio of the area, capped at 45 degrees. For a 4000 x 3000
        // area, alpha = atan(1500 / 4000), about 0.36 rad, so scaleY is about 0.35.
        double alpha = Math.atan((double) (areaHeight / 2) / areaWidth);

        if (alpha > maxArcTan) {
            alpha = maxArcTan;
        }

        /**
         * cube height
         */
              baseY = 3 * getPointSize();
        sin45  = (float) Math.sin(angle45);
        cos45  = (float) Math.cos(angle45);
        scaleY = (float) Math.sin(alpha);

        offsetX3 = originX;
        offsetY = originY;

        int approxHeight      = areaHeight / 3;
        int isometricLength  =  areaWidth / 2;

       // check if the vertical value is still within the area
       if (isometricLength * sin45 * scaleY > areaHeight / 6) {
            isometricLength = (int) (areaHeight / 6 / (sin45 * scaleY));
        }

       // cos45 / sin45 is about 1, so the depth is about length + baseY, e.g. 2060 for a length of
       // 2000 and baseY of 60.
       depthOffset = (int) (cos45 * (isometricLength + baseY) / sin45);

       //check if remaining drawing height is still within the allocated area
       if (depthOffset * cos45 * scaleY > areaHeight / 6 + baseY) {
            depthOffset = (int) ((areaHeight / 6 + baseY) / (cos45 * scaleY));
        }

       // center the data points horizontally
       leftOffset = areaWidth / 2 - (int) Math.round(cos45 * isometricLength);

       labelSpacing = areaHeight / 3 * 2;

       //draw base plane
        canvas.setColor(Color.lightGray);
        // All points are relative to the cube, and offsetX3/offsetY move them to the area's
        // origin. The seven planes are drawn before any data check, so the frame appears even
        // without data.
        Polygon poly = new Polygon();
        Point p0 =  getPointLocation(0, 0, 0);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(0, 0, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(0, baseY, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(0, baseY, 0);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        canvas.drawPolygon(poly);
        canvas.setColor(Color.black);
        canvas.fillPolygon(poly);

        //draw category plane
        canvas.setColor(Color.lightGray);
        poly = new Polygon();
        p0 =  getPointLocation(0, baseY, 0);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(0,  approxHeight, 0);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(0, approxHeight, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(0, baseY, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        canvas.drawPolygon(poly);
        canvas.setColor(Color.black);
        canvas.fillPolygon(poly);

        //draw bottom plane
        canvas.setColor(Color.white);
        poly = new Polygon();
        p0 =  getPointLocation(0, approxHeight, 0);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength, approxHeight, 0);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength, approxHeight, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(0,  approxHeight , baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        canvas.drawPolygon(poly);
        canvas.setColor(Color.black);
        canvas.fillPolygon(poly);

        //draw series plane
        canvas.setColor(Color.white);
        poly = new Polygon();
        p0 =  getPointLocation(isometricLength, approxHeight, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength,  approxHeight, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength - baseY, approxHeight, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength - baseY,  approxHeight, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        canvas.drawPolygon(poly);
        canvas.setColor(Color.black);
        canvas.fillPolygon(poly);

        //draw front side plane
        canvas.setColor(Color.gray);
        poly = new Polygon();
        p0 =  getPointLocation(0, baseY, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(0,  approxHeight, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength - baseY,  approxHeight, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength - baseY,  baseY , baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        canvas.drawPolygon(poly);
        canvas.setColor(Color.black);
        canvas.fillPolygon(poly);

        //draw back side plane
        canvas.setColor(Color.lightGray);
        poly = new Polygon();
        p0 =  getPointLocation(isometricLength - baseY, baseY, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength - baseY,  approxHeight, baseY);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength - baseY,  approxHeight, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength - baseY,  baseY , depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        canvas.drawPolygon(poly);
        canvas.setColor(Color.black);
        canvas.fillPolygon(poly);

        //draw top side plane
        canvas.setColor(Color.gray);
        poly = new Polygon();
        p0 =  getPointLocation(0, 0, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(0, baseY, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength, baseY, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength, 0 , depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        canvas.drawPolygon(poly);
        canvas.setColor(Color.black);
        canvas.fillPolygon(poly);

        //draw right side plane
        canvas.setColor(Color.gray);
        poly = new Polygon();
        p0 =  getPointLocation(isometricLength - baseY, baseY, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength - baseY,  approxHeight, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength,  approxHeight, depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        p0 =  getPointLocation(isometricLength,  baseY , depthOffset);
        poly.addPoint(p0.x + offsetX3, p0.y + offsetY);
        canvas.drawPolygon(poly);
        canvas.setColor(Color.black);
        canvas.fillPolygon(poly);

        // Empty data ends here with 0 after the frame is drawn. categories must be non-null below,
        // otherwise the catch returns 0.
        if (values == null) {
            return 0;
        }

        if (values.length==0) {
            return 0;
        }

        if (values[0].length == 0) {
            return 0;
        }

        categoryCount = categories.length;
            if (categoryCount <= 0) {
                return 0;
            }
        // Categories share the length and series share the depth, each after the baseY wall
        // thickness.
        categoryWidth     = (double) (isometricLength - baseY) / categoryCount;
        seriesCount       = values.length;
        seriesDepth       = (double) (depthOffset - baseY) / seriesCount;


        if (autoHeight) {
            Point p1;

            canvas.setColor(Color.black);
            // Only inner boundaries are drawn, starting at 1, because the outer edges are the
            // plane borders.
            for (int i1 = 1; i1 < categoryCount; i1++) {
                int x1 = (int) (i1 * categoryWidth);
                p0 = getPointLocation(x1, baseY, baseY);
                p1 = getPointLocation(x1, baseY, depthOffset);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);
                p0 = getPointLocation(x1, approxHeight, baseY);
                p1 = getPointLocation(x1, baseY, baseY);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);
                p0 = getPointLocation(x1, baseY, depthOffset);
                p1 = getPointLocation(x1, 0, depthOffset);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);
            }

            canvas.setColor(Color.black);
            for (int i1 = 1; i1 < seriesCount; i1++) {
                int z1 = (int) (baseY + (i1 * seriesDepth));
                p0 = getPointLocation(0, baseY, z1);
                p1 = getPointLocation(isometricLength - baseY, baseY, z1);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);
                p0 = getPointLocation(isometricLength - baseY, approxHeight, z1);
                p1 = getPointLocation(isometricLength - baseY, baseY, z1);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);
                p0 = getPointLocation(0, baseY, z1);
                p1 = getPointLocation(0, 0, z1);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);
            }
        }


        // Must be false before computeDataRange so the stacked-sum pass there is skipped.
        autoScaled = false;

        yScale = computeDataRange(0, seriesCount, 1, categoryCount);
        // tickCount is set by computeDataRange through computeAxisStep, so it must run first.
        scale = (double) (approxHeight - baseY) / tickCount;


        if (getShowDataGridlines()) {
            Point p1;
            for (int i1 = 1; i1 < tickCount; i1++) {
                int y1 = (int) (i1 * scale) + baseY;

                p0 = getPointLocation(0, y1, 0);
                p1 = getPointLocation(0, y1, baseY);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);

                p0 = getPointLocation(0, y1, baseY);
                p1 = getPointLocation(isometricLength - baseY, y1, baseY);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);

                p0 = getPointLocation(isometricLength - baseY, y1, baseY);
                p1 = getPointLocation(isometricLength - baseY, y1, depthOffset);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);

                p0 = getPointLocation(isometricLength - baseY, y1, depthOffset);
                p1 = getPointLocation(isometricLength, y1, depthOffset);
                canvas.drawLine(p0.x + offsetX3, p0.y + offsetY,
                                p1.x + offsetX3, p1.y + offsetY);
            }
        }

        String font = "SansSerif";
        int yFontSize   = 0;
        // Font sizes are kept in fifteenths of a point and clamped to 120..240, i.e. 8 to 16 pt.
        // For a scale of 300 the value is 285, capped to 240, which is 16 pt.
        int zFontSize  = (int) scale - 15;
        if (zFontSize > 16 * 15) {
            zFontSize = 16 * 15;
        }

        if (zFontSize < 120) {
            zFontSize = 120;
        }

        // Font key 446 overrides the name, style and size; its size is multiplied by 15 to match
        // the units above.
        if (fontForKey(446) != null && getFontYAxis2().trim().length() != 0) {
            font = fontForKey(446).getName();
            yFontSize = fontForKey(446).getStyle();
            zFontSize = fontForKey(446).getSize() * 15;
        } else if (getFontZAxis().trim().length() != 0) {
            font = getFontZAxis().trim();
        }

        setFontYAxis(new Font(font, yFontSize, zFontSize / 15));

        Object value = null;
        FontMetrics fontMetrics = getFontMetrics3(font, yFontSize, zFontSize);
        axisStep = 1.0;
        double value2;
        value2 = 0;
        if (!getAutoRange()) {
            value2 = getDataValuesMin();
        }

        /**
         * max precision in the axis label text
         */
        int precision   = 100;


        double lowest = value2;

            /**
             * Render Axis Labels
             */

            for (int i1 = 0; i1 <= tickCount; i1++) {
                // With a manual range the first and last labels show the user's exact min and max,
                // not computed ticks.
                if (!getAutoRange() && (i1 == 0 || i1 == tickCount)) {
                    if (i1 == 0) {
                        value2 = getDataValuesMin();
                    }
                    if (i1 == tickCount) {
                        value2 = getDataValuesMax();
                    }
                } else {
                    // axisStep was reset to 1.0 above, so label i1 is (axisStart - tickCount + i1)
                    // * yScale + lowest. With auto range that is (rangeOffset + i1) * step, e.g.
                    // 0, 20, 40 ... for rangeOffset 0 and step 20.
                    value2  = (((axisStart - (tickCount - i1)) * yScale) * axisStep) + lowest;
                }
                if (isDataPointsStyle(getNumberFormat())) {
                    value2 = value2 * 100;
                }
                String text2 = formatValueWithFormat(getNumberFormat(), value2, precision);

                    int cx2 = (int) (baseY + (i1 * scale) - zFontSize / 2);
                Point p1;
                    if (getDataAxisLeft()) {
                    p1 = getPointLocation(0, cx2, 0);
                    // Left labels are right-aligned 75 units before the axis; right labels start
                    // 75 units after the back edge.
                    canvas.drawText(text2, p1.x - 75 - fontMetrics.stringWidth(text2) +  offsetX3,
                                 p1.y + offsetY);
                    }

                    if (getDataAxisRight()) {
                    p1 = getPointLocation(isometricLength, cx2, depthOffset);
                    canvas.drawText(text2, p1.x + 75  +  offsetX3,
                                 p1.y + offsetY);
                    }
                }

        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
            return yScale;
        }


    /**
     * Compute the bounds inside off the chart report item,
     * where axes, title and legend will be displayed.
     */
    private void computeLayout() {
        // the left, top, bottom, and right margins start from fixed values
        plotLeft      = originX + (areaWidth / 10);

        if (getHorizontal() && legendPercent != -1 &&
            getGroupAxisBottom() && getLegendPosition() != 4 &&
            getStyle() != 1862 && getStyle() != 2394 && getStyle() != 2128 &&
            getStyle() != 2129 && getStyle() != 2660 && getStyle() != 2661) {
            // legendPercent sets the left margin as a percentage of the width, e.g. 25 of 4000
            // gives 1000. A value of 0 divides by infinity and gives originX.
            plotLeft = originX
                + (int) ((double) areaWidth / (100D / (double) legendPercent));
        }

        plotTop    = originY + (areaHeight / 10);
        if (title != null && title.length() > 0) {
            plotTop += (areaHeight / 10);
        }

        plotRight  = originX + areaWidth * 9 / 10;
        plotBottom = originY + areaHeight * 8 / 10;

        if (legendBounds != null) {
            // impact of depth
            int depth3 = 0;
            // The 3D styles reserve the same depth as the cube wall, 3 * point size.
            if (getStyle() == 3 ||
                getStyle() == 4 ||
                getStyle() == 5 ||
                getStyle() == 534 ||
                getStyle() == 535) {
                depth3 = 3 * getPointSize();
            }

            // Legend positions: 1 moves the bottom above the legend, 3 ends the plot left of it,
            // and 4 starts the plot right of it.
            switch (getLegendPosition()) {
            case 1:
                plotBottom = legendBounds.y - areaHeight / 10 - 75;
                break;

            case 3:
                plotRight = legendBounds.x - depth3 - 160;
                break;

            case 4:
                plotLeft = legendBounds.x + legendBounds.width + areaWidth / 10 -
                    75;
                plotRight += areaWidth / 20 - depth3 - 75;
                break;

            default:
                break;
            }

        } //end if legend

        plotWidth  = plotRight - plotLeft;
        plotHeight = plotBottom - plotTop;
    }

    /**
     * Compute maximum and minimum of the data table
     * and the division in the vertical axis.
     *
     * @param   startIndex          start of the series
     * @param   seriesCount         end of the series
     * @param   dataIndex           step between the series
     * @param   categoryCount       number of categories
     *
     */
    private double computeDataRange(final int startIndex,
                                    final int seriesCount,
                                    final int dataIndex,
                                    final int categoryCount) {
            // With a manual range that is flat, both ends are spread by a tenth of the maximum,
            // e.g. 50 becomes roughly 45 to 55. When both are 0 the spread is 0.
            if (!getAutoRange()) {
               if (getDataValuesMin() == getDataValuesMax()) {
                  setDataMax(getDataValuesMax() + getDataValuesMax() / 10.0);
                  setDataMin(getDataValuesMin() - getDataValuesMax() / 10.0);
               }
               dataMin2 = getDataValuesMin();
               dataMax2 = getDataValuesMax();
            } else {
                // Seeds min and max from the first value of the first series. Every series row
                // read here needs at least categoryCount entries.
                dataMin2 = dataMax2 = values[startIndex][0];
                for (int i0 = startIndex; i0 < seriesCount; i0 += dataIndex) {
                    for (int k = 0; k < categoryCount; k++) { // calculate the min and max value of the dataset
                        double value = values[i0][k];
                        if (dataMin2 > value) {
                            dataMin2 = value;
                        }
                        if (dataMax2 < value) {
                            dataMax2 = value;
                        }
                    }

                    // Data that is all zero so far gets a range of 0 to 7.
                    if (dataMax2 == dataMin2 && dataMin2 == 0) {
                        dataMax2 = 7;
                    }
                }
                // Stacked charts also widen the range to the per-category sum over all series.
                if (autoScaled) {
                    for (int i3 = 0; i3 < values[0].length; i3++) {
                        double round2 = 0.0; // sum over all series
                        for (int i2 = 0; i2 < values.length; i2++) {
                            round2 += values[i2][i3];
                        }
                        if (dataMax2 < round2) {
                            dataMax2 = round2;
                        }
                        if (dataMin2 > round2) {
                            dataMin2 = round2;
                        }
                    }
                }

                if (dataMax2 == dataMin2)
                {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e0) {
                        dataMin2 = 0;
                    }
                }

                if (dataMax2 == dataMin2)
                {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e0) {
                        dataMax2 = 1;
                    }
                }

                // All-positive data starts the axis at 0 unless the data axis is auto-scaled or
                // the style is 1862 or 2394. For example, data from 40 to 90 gives an axis from 0
                // to 90.
                if (!getAutoScaleDataAxis() && dataMin2 >= 0 && getStyle() != 1862 &&
                            getStyle() != 2394) {
                    dataMin2 = 0;
                }


            }

            axisStep2 = computeAxisStep(dataMin2, dataMax2);
            return axisStep2;
    }


    private boolean hasBaseline = false;
    private double baseline = 0.0;

    /**
     * Compute maximum and minimum of the data table
     * and the division in the vertical axis.
     *
     * @param   startIndex          start of the series
     * @param   seriesCount         end of the series
     * @param   dataIndex           step between the series
     * @param   categoryCount       number of categories
     *
     */
    private double computeScaledRange(final int startIndex,
                                    final int seriesCount,
                                    final int dataIndex,
                                    final int categoryCount) {

        //restrict the number format
        switch(getNumberFormat()) {
            case 0:
            case 3:
            case 9:
            case 10: {
                break;
            }
            default: {
                setNumberFormat(0);
            }
        }

        double base = baseline;


        // Formats 9 and 10 scale the baseline by a thousand and a million.
        if(getNumberFormat() == 9) {
            base = base * 1000;
        }

        if(getNumberFormat() == 10) {
            base = base * 1E06;
        }



        //set the min2 and max2 values - adjust so that there is a baseline for this
        if (!getAutoRange()) {

            if(getDataValuesMin() == getDataValuesMax()) {
            }

            dataMin2 = getDataValuesMin();
            dataMax2 = getDataValuesMax();


            if(getDataValuesMin() == getDataValuesMax()) {
               //Scale written by user. We have to add the base line distance.
               dataMax2 += base;
            }

            //compute new range
            double distance = Math.abs(dataMax2 - dataMin2);

            // A range narrower than the baseline gets a new baseline of half the range. It is
            // stored in the field and the number format is reset to 0, so this carries over to
            // later calls.
            if(distance < base) {
                //select another baseline.
                base = roundToScale(distance/2, 2);

                this.baseline = base;
                this.setNumberFormat(0);
            }

        } else {
            dataMin2 = dataMax2 = values[startIndex][0];
            for (int i0 = startIndex; i0 < seriesCount; i0 += dataIndex) {
                for (int k = 0; k < categoryCount; k++) { // calculate the min and max values
                    double value = values[i0][k];
                    if (dataMin2 > value) {
                        dataMin2 = value;
                    }
                    if (dataMax2 < value) {
                        dataMax2 = value;
                    }
                }

                // All-zero data so far gets a range of one baseline step.
                if (dataMax2 == dataMin2 && dataMin2 == 0) {
                    dataMax2 = base;
                }
            }
            // Unlike computeDataRange, the stacked sums here can only raise the maximum, never
            // lower the minimum.
            if (autoScaled) {
                for (int i3 = 0; i3 < values[0].length; i3++) {
                    double round2 = 0.0;    // sum over all series
                    for (int i2 = 0; i2 < values.length; i2++) {
                        round2 += values[i2][i3];
                    }
                    if (dataMax2 < round2) {
                        dataMax2 = round2;
                    }
                }
            }

            if (dataMax2 == dataMin2) {
                try {
                      Thread.sleep(1);
                  } catch (InterruptedException e0) {
                      dataMin2 = 0;
                  }
            }

            if (dataMax2 == dataMin2) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e0) {
                    dataMax2 = 1;
                }
            }
            if (!getAutoScaleDataAxis() && dataMin2 >= 0 && getStyle() != 1862 &&
                        getStyle() != 2394) {
                dataMin2 = 0;
            }
        }

            if (getAutoRange() && dataMin2 == dataMax2) {
                dataMax2 += base;
            }

            // Ticks are whole multiples of base, with rangeOffset truncated toward zero. For min
            // 0, max 95 and base 20: rangeOffset 0, axisStart 5, tickCount 5, divisions 4.
            setNumberOfDivisions((int) Math.abs((dataMax2 - dataMin2) / base));
            rangeOffset = (int) ((dataMin2 / base));
            axisStart   = (int) (dataMax2 / base) + 1;          //maximum + 1
            tickCount   = axisStart - rangeOffset;

            //NO autorange - we have manual ranges
            if (!getAutoRange()) {
             // With a manual range, ticks are counted in steps of base from dataMin until dataMax
             // is reached or passed.
             tickCount = 0;
             double value6 = dataMin2;
             while (value6 < dataMax2){
                 tickCount++;
                 value6 += base;
             }

              //the scale = usedHeigth / (tickCount-1 + rest), where rest is the position reached by the fixed dataMax2 in the last interval of the scale.
              //We add it to scale the graphic more fairly
              double rest = 0;
              // rest is the fraction of the last interval that dataMax reaches. For min 0, max 95
              // and base 20 that is (95 - 80) / 20 = 0.75, so scale = plotHeight / 4.75.
              rest = (dataMax2 - (value6 - base) ) / base;

              if(!getHorizontal()) {
                scale       = ((double)plotHeight / (tickCount - 1 + rest));
              } else {
                scale       = ((double)plotWidth / (tickCount - 1 + rest));
              }
            }

            return base;
    }


    /**
     *
     * This method computes the remainder of value/divider
     */
    private double computeRemainder(double value, double divider) {
        double divInt = divider;
        double dividend = value;

        while(divInt < dividend) {
            divInt += divider;
        }

        if(dividend == divInt) {
            return 0.0;
        }

        double rest = dividend - (divInt - divider);

        return rest;
    }

    /**
     * Candidate numbers of divisions, in the order they are tried.
     */
    private final int[]   divispossible                   = { 5, 6, 7, 8, 4, 9, 3 };


    /**
     * This method selects which is the more balanced number of division in the axis
     * preferring the earlier candidate on doubts
     */
    private int chooseDivisionCount(final double dataMin, final double dataMax) {

        double round1      = (double) (dataMax - dataMin);
        // Spans of 0, 1 or 2 are returned as the count itself; the caller replaces 0 with 7.
        if (round1 == 0 || round1 ==1 || round1 == 2) {
            return (int)round1;
        }

        /**
         * remainder for each candidate number of divisions
         */
        double[] roundBalanc      = new double[7];

        //test with 5 divs
        double rest = computeRemainder(round1,5);
        roundBalanc[0] = rest;
        if (roundBalanc[0] == 0) {
            return 5;
        }

        //test with 6 divs
        rest = computeRemainder(round1,6);
        roundBalanc[1] = rest;
        if (roundBalanc[1] == 0) {
            return 6;
        }

        //test with 7 divs
        rest = computeRemainder(round1,7);
        roundBalanc[2] = rest;
        if (roundBalanc[2] == 0) {
            return 7;
        }

        //test with 8 divs
        rest = computeRemainder(round1,8);
        roundBalanc[3] = rest;
        if (roundBalanc[3] == 0) {
            return 8;
        }

        //test with 4 divs
        rest = computeRemainder(round1,4);
        roundBalanc[4] = rest;
        if (roundBalanc[4] == 0) {
            return 4;
        }

        //test with 9 divs
        rest = computeRemainder(round1,9);
        roundBalanc[5] = rest;
        if (roundBalanc[5] == 0) {
            return 9;
        }

        //test with 3 divs
        rest = computeRemainder(round1,3);
        roundBalanc[6] = rest;
        if (roundBalanc[6] == 0) {
            return 3;
        }

        /**
         * select the less unbalanced number of division
         */
        int    roundBalance = -1;
        double balance      = Double.MAX_VALUE;
        for (int i3 = 0; i3 < 7; i3++) {
            if (roundBalanc[i3] < balance) {
                balance      = roundBalanc[i3];
                roundBalance = i3;
            }
        }

        return divispossible[roundBalance];
    }

    /**
     * Ensures a nice interval in axis.
     *
     * @param   dataMin     minimum value
     * @param   dataMax     maximum value
     */
    private double computeAxisStep(double dataMin, double dataMax) {
        // Graphic for Percentage
        if (percentMode) {
            // Percent charts always use 5 ticks of 20, from 0 to 100.
            rangeOffset = 0;
            axisStart = 5;
            tickCount = 5;
            return 20.0;
        }
        int round0 = getNumberOfDivisions();

        if (!getNodManual2()) {
            round0 = chooseDivisionCount(dataMin, dataMax);
        }

        if (round0 <= 0) {
            round0 = 7;
        }

        // With a manual range one extra division is counted here; it is taken back further down,
        // so the stored count is unchanged.
        if (!getAutoRange()) {
            round0++;
        }

        if (round0 == 1 && getAutoRange() && getNodManual2()) {
            round0++;
        }


        // With auto range the axis always includes zero. A negative minimum is pushed down by one
        // more division: for min -10, max 50 and 5 divisions it becomes -10 - 60 / 4 = -25.
        if (getAutoRange()) {
            if (dataMax < 0) {
                dataMax = 0;
            }

            if (dataMin < 0) {
                dataMin -= (dataMax - dataMin) / (round0 - 1);
            }
        }

        double round1      = dataMax - dataMin;

        // A flat range gets a span of 1.5 divisions per division times the value; for a value of 0
        // the span stays 0 and no step is rounded.
        if (dataMax == dataMin) {
            round1 = round0 * 1.5 * dataMin;
        }

        double distance;

        distance = Math.abs(round1 / round0);
        if (!getAutoRange()) {
            axisStep = 1.0;
        }

        // Style 5002 lowers the minimum by one step, but only if it stays non-negative.
        if (getStyle() == 5002 && (dataMin - distance >= 0)) {
            dataMin -= distance;
        }

        // Rounds the step to one significant digit: scale it into [1, 10), round, then scale back.
        // A step of 17 gives exponent 1, then 1.7, 2 and 20; a step of 0.034 gives exponent -2,
        // then 3.4, 3 and about 0.03.
        if (getAutoRange()) {
            axisStep = 0;

            if (distance != 0) {
                axisStep = Math.floor(Math.log(distance) / Math.log(10));

                if (axisStep > 0) {
                    for (int i0 = 0; i0 < axisStep; i0++) {
                        distance = distance * 0.1;
                    }
                } else {
                    for (int i0 = 0; i0 > axisStep; i0--) {
                        distance = distance * 10;
                    }
                }

                distance = Math.round(distance);

                if (distance + 0.001 < 1) { // avoid precision problems
                    distance = 1;
                }

                if (axisStep > 0) {
                    for (int i0 = 0; i0 < axisStep; i0++) {
                        distance = distance * 10;
                    }
                } else {
                    for (int i0 = 0; i0 > axisStep; i0--) {
                        distance = distance * 0.1;
                    }
                }
            }
        }

        // Example: min 0, max 95 and 5 divisions give step 20, rangeOffset 0, axisStart 5 and
        // tickCount 5.
        rangeOffset = (int) ((dataMin / distance));
        axisStart   = (int) (dataMax / distance) + 1;
        tickCount   = axisStart - rangeOffset;

        // Runs only when the user fixed the number of divisions and the rounded step did not give
        // exactly round0 + 1 ticks. It retries with fewer divisions and forces tickCount to round0
        // + 1, stopping at the first step whose top tick reaches dataMax; if none does, the last
        // try (one division) stays.
        if (getAutoRange() && getNodManual2() && (round0 + 1) != (tickCount)) {
            for (int i5 = 1; i5 < round0; i5++) {
                distance = Math.abs(round1 / (round0 - i5));

                if (distance != 0) {
                     axisStep = Math.floor(Math.log(distance) / Math.log(10));

                    if (axisStep > 0) {
                        for (int i0 = 0; i0 < axisStep; i0++) {
                            distance = distance * 0.1;
                        }
                    } else {
                        for (int i0 = 0; i0 > axisStep; i0--) {
                            distance = distance * 10;
                        }
                    }

                    distance = Math.round(distance);

                    if (distance + 0.001 < 1) { // avoid precision problems
                        distance = 1;
                    }

                    if (axisStep > 0) {
                        for (int i0 = 0; i0 < axisStep; i0++) {
                            distance = distance * 10;
                        }
                    } else {
                        for (int i0 = 0; i0 > axisStep; i0--) {
                            distance = distance * 0.1;
                        }
                    }
                }

                rangeOffset = (int) ((dataMin / distance));
                tickCount   = round0 + 1;
                axisStart   = rangeOffset + tickCount;

                axisStep = Math.floor(Math.log(distance) / Math.log(10));


                if (axisStart * distance >= dataMax) {
                    break;
                }
            }
        }

        if (!getAutoRange()) {
            axisStart   = round0;
            tickCount   = axisStart;
            round0--;

        }

        if (getAutoRange()) {
            if (dataMin == dataMax) {
                axisStart = round0;
                tickCount = axisStart;
                round0--;
                distance /= round0;
            }
        }

        // The manual-divisions flag is forced on only for this store and then restored, so the
        // call leaves the flag as it was.
        boolean nodManual = getNodManual();
        setNodManual(true);
        setNumberOfDivisions(round0);
        setNodManual(nodManual);

        return distance;
    }
}
