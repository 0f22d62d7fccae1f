package com.inet.report;

import com.inet.report.list.ObjectList;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.NumberFormat;

/**
 * Report chart element. drawPieChart paints pie styles, and styles 1063 and 1064 add a doughnut
 * ring.
 */
public class Chart extends Element {
    private boolean rendered = false;
    private Font chartFont;
    private int dataPointLevel = 7;
    private String title = "";
    private String subtitle = "";
    private String fontName = "";
    private boolean legendEnabled = true;
    SummaryField[] summaryFields;
    ObjectList groupList;
    private boolean autoArrange = true;
    private Rectangle legendBounds = null;
    private int legendX;
    private int legendY;
    private int legendWidth;
    private int legendRows;
    int dataCount;
    int fieldCount;
    private String[] categoryNames;
    private double[][] dataValues;
    private Image backgroundImage;
    private int chartWidth;
    private int chartHeight;
    private Engine engine;
    private Color backColor;
    private Graphics graphics;
    private Canvas2 painter;
    private String[] legendLabels;
    private int dataFormatType;
    private double lineWidth;
    int groupCount;
    int itemCount;
    private int offsetX;
    private int offsetY;

    private void drawPieChart() {
        try {
            int savedWidth = this.chartWidth;
            int savedHeight = this.chartHeight;
            // With a legend in new style, only legend positions 3 and 4 are kept, and any other
            // value becomes 3. The legend width comes off the drawing width before scaling.
            if (getShowLegend() && isNewStyle() && this.dataValues != null) {
                if (getLegendPosition() != 3 && getLegendPosition() != 4) {
                    setLegendPosition(3);
                }
                calculateLegendLayout();
                this.chartWidth -= this.legendBounds.width;
            }
            int widthNoLegend = this.chartWidth;
            int heightNoLegend = this.chartHeight;
            // The first drawing pass works in units of one fifteenth of the chart size. offsetX
            // and offsetY are scaled back by 15. For example, a width of 3000 becomes 200 here,
            // and a pieLeft of 30 gives an offsetX of 450.
            this.chartWidth /= 15;
            this.chartHeight /= 15;
            int minSize = Math.min(this.chartWidth, this.chartHeight);
            int pieSize;
            if (this.title != null && this.title.length() > 0) {
                // The pie takes 70% of the smaller side with a title and 80% without. Integer
                // division truncates first: a smaller side of 95 gives (9) * 7 = 63.
                pieSize = (minSize / 10) * 7;
            } else {
                pieSize = (minSize / 10) * 8;
            }
            int diameter = pieSize;
            int ellipseHeight;
            if (getHorizontal()) {
                ellipseHeight = diameter;
            } else {
                // An upright pie is squashed to 80% height, and the difference becomes the wall
                // depth. For a diameter of 140, ellipseHeight is 112 and depthOffset is 14.
                // Horizontal pies have depthOffset 0.
                ellipseHeight = (pieSize / 10) * 8;
            }
            int innerDiameter = (diameter / 10) * 7;
            int innerHeight = (ellipseHeight / 10) * 7;
            int innerOffsetX = (diameter - innerDiameter) / 2;
            int innerOffsetY = (ellipseHeight - innerHeight) / 2;
            int depthOffset = (diameter - ellipseHeight) / 2;
            int pieTop = (this.chartHeight - pieSize) / 2;
            if (this.title != null && this.title.length() > 0) {
                // With a title, the pie is pushed down to at most 20% of the height or twice the
                // centred margin, whichever is smaller.
                pieTop = Math.min((this.chartHeight / 10) * 2, 2 * pieTop);
            }
            int pieLeft = pieTop;
            if (!getShowLegend()) {
                pieLeft = (this.chartWidth - pieSize) / 2;
            }
            if (getShowLegend() && isNewStyle() && this.dataValues != null) {
                switch (getLegendPosition()) {
                    case 3:
                        pieLeft = ((this.chartWidth - pieSize) / 2) - 4;
                        break;
                    case 4:
                        // Position 4 moves the pie over by the legend width, converted to the
                        // one-fifteenth scale.
                        pieLeft = (this.legendBounds.width / 15) + ((this.chartWidth - pieSize) / 2);
                        break;
                    default:
                        break;
                }
            }
            // The pie's right edge is kept at least at the horizontal middle of the chart.
            if (pieLeft + diameter < this.chartWidth / 2) {
                pieLeft = (this.chartWidth / 2) - diameter;
            }
            this.offsetX = pieLeft * 15;
            this.offsetY = pieTop * 15;
            int centerX = pieLeft + (diameter / 2);
            int centerY = pieTop + (ellipseHeight / 2);
            int rightEdge = pieLeft + diameter;
            double radiusX = diameter / 2.0d;
            double radiusY = ellipseHeight / 2.0d;
            if (this.dataValues == null) {
                return;
            }
            // With no rows or columns, only the chart texts are drawn. The full size is restored
            // first so they use it.
            if (this.dataValues.length == 0 || this.dataValues[0].length == 0) {
                this.chartWidth = savedWidth;
                this.chartHeight = savedHeight;
                drawChartTexts();
                return;
            }
            if (hasSharedSummary() && this.dataValues.length > 1) {
                setIsDoubleGroup(true);
            }
            double total = 0.0d;
            for (int row = 0; row < this.dataValues.length; row++) {
                for (int col = 0; col < this.dataValues[0].length; col++) {
                    // Only values above zero reach the total. Zero and negative cells never take
                    // up any angle.
                    if (!(this.dataValues[row][col] <= 0.0d)) {
                        total += this.dataValues[row][col];
                        // Operation 20 stops the row after its first positive value. With a shared
                        // summary, summaryFields[0] decides. Otherwise the row's own field
                        // decides, and only when there is more than one row.
                        if (hasSharedSummary()
                                ? this.summaryFields != null && this.summaryFields[0].getSummaryOperation() == 20
                                : this.summaryFields != null && this.summaryFields[row].getSummaryOperation() == 20
                                        && this.dataValues.length > 1) {
                            break;
                        }
                    }
                }
            }
            ObjectList labelList = new ObjectList();
            if (!getHorizontal()) {
                // side walls of the front half, going clockwise from the top
                double angle = 90.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            sliceSum += this.dataValues[row][col];
                            if (hasSummaryOperation20(row)) {
                                break;
                            }
                        }
                    }
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            // With a single row, each positive column is its own slice. With
                            // several rows, each row is one slice sized by its row sum, and the
                            // break below stops after the first positive column.
                            if (this.dataValues.length == 1) {
                                sliceSum = this.dataValues[row][col];
                            }
                            // The slice angle is its share of 360 degrees. For values 30 and 10,
                            // total is 40, so the slices get 270 and 90 degrees. Angles start at
                            // 90 (the top) and are subtracted, so slices run clockwise.
                            double sliceAngle = (sliceSum / total) * 360.0d;
                            angle -= sliceAngle;
                            // Only slices that end below 0 degrees and whose middle is above -90
                            // reach the lower right quadrant. That is where the front side wall
                            // shows.
                            if (0.0d > angle && angle + (sliceAngle / 2.0d) > -90.0d) {
                                int midDeg = (int) Math.round(angle);
                                int labelY = ((int) Math.round(centerY - (Math.sin(midDeg * 0.017453292519943295d) * radiusY))) + depthOffset;
                                int labelX = (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * radiusX));
                                // If the end point lies in the upper left of the centre, the slice
                                // middle is used instead, so the point stays on this slice's wall.
                                if (labelY - depthOffset <= centerY && labelX <= centerX) {
                                    int midDeg2 = (int) Math.round(angle + (sliceAngle / 2.0d));
                                    labelY = ((int) Math.round(centerY - (Math.sin(midDeg2 * 0.017453292519943295d) * radiusY))) + depthOffset;
                                    labelX = (int) Math.round(centerX + (Math.cos(midDeg2 * 0.017453292519943295d) * radiusX));
                                }
                                // A slice of one degree or less gets the point (-1,-1), so the
                                // list keeps its Point/Color pairs without a real position for it.
                                if (sliceAngle <= 1.0d) {
                                    labelList.add(new Point(-1, -1));
                                } else {
                                    labelList.add(new Point(labelX, labelY - ((depthOffset * 2) / 3)));
                                }
                                if (this.dataValues.length == 1) {
                                    int labelRow = col;
                                    for (int i = col; i < this.dataValues[0].length && this.dataValues[row][i + 1] <= 0.0d; i++) {
                                        labelRow = i - 1;
                                    }
                                    if (labelRow < 0) {
                                        labelRow = 0;
                                    }
                                    labelList.add(getSeriesColor(labelRow).darker());
                                } else {
                                    labelList.add(getSeriesColor(row).darker());
                                }
                                if (0.0d > angle && angle > -90.0d) {
                                    this.graphics.setColor(Color.black);
                                    this.graphics.drawLine(labelX, labelY - depthOffset, labelX, labelY);
                                }
                            }
                            if (this.dataValues.length > 1) {
                                break;
                            }
                        }
                    }
                }
                // side walls of the front half, going counterclockwise from the top
                double angle2 = 90.0d;
                // This pass walks rows and columns in reverse and adds angles from 90 upward. It
                // covers boundaries between 180 and 270 degrees, the lower left of the front wall.
                for (int row = this.dataValues.length - 1; row >= 0; row--) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            sliceSum += this.dataValues[row][col];
                            if (hasSummaryOperation20(row)) {
                                break;
                            }
                        }
                    }
                    for (int col = this.dataValues[0].length - 1; col >= 0; col--) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            if (this.dataValues.length == 1) {
                                sliceSum = this.dataValues[row][col];
                            }
                            double sliceAngle = (sliceSum / total) * 360.0d;
                            angle2 += sliceAngle;
                            if (180.0d < angle2 && angle2 - (sliceAngle / 2.0d) <= 270.0d) {
                                int midDeg = (int) Math.round(angle2);
                                int labelX = (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * radiusX));
                                int labelY = ((int) Math.round(centerY - (Math.sin(midDeg * 0.017453292519943295d) * radiusY))) + depthOffset;
                                if (sliceAngle <= 1.0d) {
                                    labelList.add(new Point(-1, -1));
                                } else {
                                    labelList.add(new Point(labelX - 2, labelY - ((depthOffset * 2) / 3)));
                                }
                                if (this.dataValues.length == 1) {
                                    labelList.add(getSeriesColor(col).darker());
                                } else {
                                    labelList.add(getSeriesColor(row).darker());
                                }
                                if (180.0d < angle2 && angle2 <= 270.0d) {
                                    this.graphics.setColor(Color.black);
                                    this.graphics.drawLine(labelX, labelY - depthOffset, labelX, labelY);
                                }
                            }
                            // A slice that starts between 90 and 270 degrees and ends at 358 or
                            // more spans the bottom middle of the wall. It gets a point just below
                            // the centre of the lower rim.
                            if (90.0d <= angle2 - sliceAngle && 270.0d > angle2 - sliceAngle && angle2 >= 358.0d) {
                                if (sliceAngle <= 1.0d) {
                                    labelList.add(new Point(-1, -1));
                                } else {
                                    labelList.add(new Point(centerX + 1, centerY + ((int) radiusY) + (depthOffset / 2)));
                                }
                                if (this.dataValues.length == 1) {
                                    labelList.add(getSeriesColor(col).darker());
                                } else {
                                    labelList.add(getSeriesColor(row).darker());
                                }
                            }
                            if (this.dataValues.length > 1) {
                                break;
                            }
                        }
                    }
                }
            }
            // slice separators on the top surface
            double angle3 = 90.0d;
            for (int row = 0; row < this.dataValues.length; row++) {
                double sliceSum = 0.0d;
                for (int col = 0; col < this.dataValues[0].length; col++) {
                    if (!(this.dataValues[row][col] <= 0.0d)) {
                        sliceSum += this.dataValues[row][col];
                        if (hasSummaryOperation20(row)) {
                            break;
                        }
                    }
                }
                for (int col = 0; col < this.dataValues[0].length; col++) {
                    if (!(this.dataValues[row][col] <= 0.0d)) {
                        if (this.dataValues.length == 1) {
                            sliceSum = this.dataValues[row][col];
                        }
                        double sliceAngle = (sliceSum / total) * 360.0d;
                        int midDeg = (int) Math.round(angle3);
                        // Here the slice angle, in degrees, is compared with lineWidth. Slices at
                        // or below it get no real position.
                        if (sliceAngle <= this.lineWidth) {
                            labelList.add(new Point(-1, -1));
                        } else {
                            labelList.add(new Point((int) Math.round(centerX
                                    + (Math.cos((midDeg - (sliceAngle / 2.0d)) * 0.017453292519943295d) * (radiusX - 4.0d))),
                                    (int) Math.round(centerY
                                    - (Math.sin((midDeg - (sliceAngle / 2.0d)) * 0.017453292519943295d) * (radiusY - 4.0d)))));
                        }
                        if (this.dataValues.length == 1) {
                            labelList.add(getSeriesColor(col));
                        } else {
                            labelList.add(getSeriesColor(row));
                        }
                        this.graphics.setColor(Color.black);
                        // Each separator runs from the centre to the slice's starting angle. The
                        // slice's point sits at its mid angle, 4 units inside the rim.
                        this.graphics.drawLine(centerX, centerY, (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * radiusX)),
                                (int) Math.round(centerY - (Math.sin(midDeg * 0.017453292519943295d) * radiusY)));
                        angle3 -= sliceAngle;
                        if (this.dataValues.length > 1) {
                            break;
                        }
                    }
                }
            }
            // The outline and the two side edges are drawn only when some value was positive.
            if (total > 0.0d) {
                this.graphics.setColor(Color.black);
                this.graphics.drawArc(pieLeft, pieTop, diameter, ellipseHeight, 0, 360);
                this.graphics.drawArc(pieLeft, pieTop + depthOffset, diameter, ellipseHeight, 180, 180);
                this.graphics.drawLine(pieLeft, centerY, pieLeft, centerY + depthOffset);
                this.graphics.drawLine(rightEdge, centerY, rightEdge, centerY + depthOffset);
            }
            // labelList alternates Point and Color, so its size is even and entry i/2 pairs the
            // two.
            int count = labelList.size() / 2;
            Point[] points = new Point[count];
            Color[] colors = new Color[count];
            for (int i = 0; i < labelList.size(); i += 2) {
                points[i / 2] = (Point) labelList.get(i);
                colors[i / 2] = (Color) labelList.get(i + 1);
            }
            // Styles 1063 and 1064 draw the fill with dataFormatType 1. The inner ring pass below
            // switches it to 2.
            if (getStyle() == 1063 || getStyle() == 1064) {
                this.dataFormatType = 1;
            }
            // The fill region covers the top ellipse plus the side wall: diameter + 1 wide and
            // ellipseHeight + depthOffset + 1 high. It sits at pieLeft/pieTop shifted by the
            // element position.
            fillColorRegions(this.backgroundImage, pieLeft + this.xPosition, pieTop + this.yPosition, pieLeft, pieTop, diameter + 1, ellipseHeight + depthOffset + 1, points, colors);
            if (getStyle() == 1063 || getStyle() == 1064) {
                // cut out the inner ring of the doughnut
                this.graphics.setColor(Color.white);
                this.graphics.fillArc(pieLeft + innerOffsetX, pieTop + innerOffsetY, innerDiameter, innerHeight, 0, 360);
                // 0.1745... radians is 10 degrees and 2.967... radians is 170 degrees. They match
                // the 10 to 170 degree arcs of fillArc below.
                int arcRightX = (int) Math.round(centerX + (Math.cos(0.17453292519943295d) * (innerDiameter / 2)));
                int arcLeftX = (int) Math.round(centerX + (Math.cos(2.9670597283903604d) * (innerDiameter / 2)));
                int arcBottomY = (int) Math.round((centerY + depthOffset) - (Math.sin(0.17453292519943295d) * (innerHeight / 2)));
                ObjectList labelList2 = new ObjectList();
                // The ring pass starts with a point near the top of the inner hole. Its colour
                // comes from the first column with a positive value.
                labelList2.add(new Point(centerX + 1, (centerY - (innerHeight / 2)) + (depthOffset / 2)));
                labelList2.add(getSeriesColor(0).darker());
                for (int col = 0; col < this.dataValues[0].length; col++) {
                    if (this.dataValues[0][col] > 0.0d) {
                        labelList2.set(getSeriesColor(col).darker(), 1);
                        break;
                    }
                }
                double angle4 = 90.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            sliceSum += this.dataValues[row][col];
                            if (hasSummaryOperation20(row)) {
                                break;
                            }
                        }
                    }
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            if (this.dataValues.length == 1) {
                                sliceSum = this.dataValues[row][col];
                            }
                            double sliceAngle = (sliceSum / total) * 360.0d;
                            angle4 -= sliceAngle;
                            // Only boundaries between 0 and 90 degrees are handled here. Their
                            // vertical edge is drawn on the inner wall.
                            if (0.0d < angle4 && angle4 < 90.0d) {
                                int midDeg = (int) Math.round(angle4);
                                int labelX = (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * (innerDiameter / 2)));
                                int labelY = (int) Math.round((centerY - (Math.sin(midDeg * 0.017453292519943295d) * (innerHeight / 2))) - 0.5d);
                                boolean upper = false;
                                if (labelY + depthOffset >= centerY + (innerOffsetY / 2)) {
                                    upper = true;
                                }
                                this.graphics.setColor(Color.black);
                                if (upper) {
                                    if (arcRightX - labelX > 4) {
                                        if (sliceAngle <= this.lineWidth) {
                                            labelList2.add(new Point(-1, -1));
                                        } else {
                                            labelList2.add(new Point(labelX + 1, labelY + ((arcBottomY - labelY) / 2)));
                                        }
                                        if (this.dataValues.length == 1) {
                                            int next;
                                            // This loop steps to the next column with a positive
                                            // value. It can run up to the column count.
                                            for (next = col + 1; next < this.dataValues[0].length && this.dataValues[row][next] <= 0.0d; next++) {}
                                            labelList2.add(getSeriesColor(next).darker());
                                        } else {
                                            // The point lies past the boundary, so it takes the
                                            // colour of the following slice: the next positive
                                            // column, or row + 1.
                                            labelList2.add(getSeriesColor(row + 1).darker());
                                        }
                                        this.graphics.drawLine(labelX, labelY, labelX, arcBottomY);
                                    }
                                } else if (arcRightX - labelX > 1) {
                                    if (sliceAngle <= this.lineWidth) {
                                        labelList2.add(new Point(-1, -1));
                                    } else {
                                        labelList2.add(new Point(labelX + 1, labelY + (depthOffset / 2)));
                                    }
                                    if (this.dataValues.length == 1) {
                                        int next;
                                        for (next = col + 1; next < this.dataValues[0].length && this.dataValues[row][next] <= 0.0d; next++) {}
                                        labelList2.add(getSeriesColor(next).darker());
                                    } else {
                                        labelList2.add(getSeriesColor(row + 1).darker());
                                    }
                                    this.graphics.drawLine(labelX, labelY, labelX, labelY + depthOffset);
                                }
                            }
                            if (this.dataValues.length > 1) {
                                break;
                            }
                        }
                    }
                }
                labelList2.add(new Point(centerX - 2, (centerY - (innerHeight / 2)) + (depthOffset / 2)));
                labelList2.add(getSeriesColor(this.dataValues[0].length - 1).darker());
                double angle5 = 90.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            sliceSum += this.dataValues[row][col];
                            if (hasSummaryOperation20(row)) {
                                break;
                            }
                        }
                    }
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (!(this.dataValues[row][col] <= 0.0d)) {
                            if (this.dataValues.length == 1) {
                                sliceSum = this.dataValues[row][col];
                            }
                            double sliceAngle = (sliceSum / total) * 360.0d;
                            angle5 -= sliceAngle;
                            // The second ring pass handles boundaries between -270 and -180
                            // degrees, the upper left of the inner wall.
                            if (-180.0d > angle5 && angle5 >= -270.0d) {
                                int midDeg = (int) Math.round(angle5);
                                int labelX = (int) Math.round(centerX + (Math.cos(midDeg * 0.017453292519943295d) * (innerDiameter / 2)));
                                int labelY = ((int) Math.round(centerY - (Math.sin(midDeg * 0.017453292519943295d) * (innerHeight / 2)))) + depthOffset;
                                boolean upper = false;
                                if (labelY >= centerY + (innerOffsetY / 2)) {
                                    upper = true;
                                }
                                this.graphics.setColor(Color.black);
                                if (upper) {
                                    if (labelX > arcLeftX) {
                                        if (sliceAngle <= this.lineWidth) {
                                            labelList2.add(new Point(-1, -1));
                                        } else {
                                            labelList2.add(new Point(labelX - 2, labelY - (depthOffset / 2)));
                                        }
                                        if (this.dataValues.length == 1) {
                                            labelList2.add(getSeriesColor(col).darker());
                                        } else {
                                            labelList2.add(getSeriesColor(row).darker());
                                        }
                                        this.graphics.drawLine(labelX, labelY - depthOffset, labelX, arcBottomY);
                                    }
                                } else if (labelX - arcLeftX > 0) {
                                    if (sliceAngle <= this.lineWidth) {
                                        labelList2.add(new Point(-1, -1));
                                    } else {
                                        labelList2.add(new Point(labelX - 2, labelY - (depthOffset / 2)));
                                    }
                                    if (this.dataValues.length == 1) {
                                        labelList2.add(getSeriesColor(col).darker());
                                    } else {
                                        labelList2.add(getSeriesColor(row).darker());
                                    }
                                    this.graphics.drawLine(labelX, labelY - depthOffset, labelX, labelY);
                                }
                            }
                            if (this.dataValues.length > 1) {
                                break;
                            }
                        }
                    }
                }
                this.graphics.setColor(Color.black);
                // The vertical line from the centre to the top rim is the 90 degree start of the
                // first slice.
                this.graphics.drawLine(centerX, centerY, centerX, (centerY - ((int) radiusY)) + 1);
                // Without a back colour, the hole is filled white.
                if (this.backColor == null) {
                    this.graphics.setColor(Color.white);
                } else {
                    this.graphics.setColor(this.backColor);
                }
                // The lower copy is filled from 10 to 170 degrees and the upper copy from 190 to
                // 350. This leaves a band of inner wall visible between them.
                this.graphics.fillArc(pieLeft + innerOffsetX, pieTop + innerOffsetY + depthOffset, innerDiameter, innerHeight, 10, 160);
                this.graphics.fillArc(pieLeft + innerOffsetX, pieTop + innerOffsetY, innerDiameter, innerHeight, 190, 160);
                if (total > 0.0d) {
                    this.graphics.setColor(Color.black);
                    this.graphics.drawArc(pieLeft + innerOffsetX, pieTop + innerOffsetY, innerDiameter, innerHeight, 0, 360);
                    this.graphics.drawArc(pieLeft + innerOffsetX, pieTop + innerOffsetY + depthOffset, innerDiameter, innerHeight, 10, 160);
                }
                int count2 = labelList2.size() / 2;
                Point[] points2 = new Point[count2];
                Color[] colors2 = new Color[count2];
                for (int i = 0; i < labelList2.size(); i += 2) {
                    points2[i / 2] = (Point) labelList2.get(i);
                    colors2[i / 2] = (Color) labelList2.get(i + 1);
                }
                this.dataFormatType = 2;
                if (total > 0.0d) {
                    fillColorRegions(this.backgroundImage, pieLeft + this.xPosition, pieTop + this.yPosition, pieLeft, pieTop, diameter + 1, ellipseHeight + depthOffset + 1, points2, colors2);
                }
            }
            // The second pass goes back to the full, unscaled size, with the legend width still
            // subtracted. Labels and the total text are placed in these units. Here the inner
            // ellipse is 90% of the pie rather than 70%, and it sets where the connector lines
            // start.
            this.chartWidth = widthNoLegend;
            this.chartHeight = heightNoLegend;
            int minSize2 = Math.min(this.chartWidth, this.chartHeight);
            int pieSize2;
            if (this.title != null && this.title.length() > 0) {
                pieSize2 = (minSize2 / 10) * 7;
            } else {
                pieSize2 = (minSize2 / 10) * 8;
            }
            int diameter2 = pieSize2;
            int ellipseHeight2;
            if (getHorizontal()) {
                ellipseHeight2 = diameter2;
            } else {
                ellipseHeight2 = (pieSize2 / 10) * 8;
            }
            int innerDiameter2 = (diameter2 / 10) * 9;
            int innerHeight2 = (ellipseHeight2 / 10) * 9;
            int innerOffsetX2 = (diameter2 - innerDiameter2) / 2;
            int innerOffsetY2 = (ellipseHeight2 - innerHeight2) / 2;
            int depthOffset2 = (diameter2 - ellipseHeight2) / 2;
            int pieTop2 = (this.chartHeight - pieSize2) / 2;
            if (this.title != null && this.title.length() > 0) {
                pieTop2 = Math.min((this.chartHeight / 10) * 2, 2 * pieTop2);
            }
            int savedXPosition = this.xPosition;
            int pieLeft2 = pieTop2;
            if (!getShowLegend()) {
                pieLeft2 = (this.chartWidth - pieSize2) / 2;
            }
            if (getShowLegend() && isNewStyle() && this.dataValues != null) {
                switch (getLegendPosition()) {
                    case 3:
                        // Positions 3 and 4 fold xPosition into pieLeft2 and then set xPosition to
                        // 0, so the later "+ this.xPosition" terms do not add it twice. The value
                        // is restored from savedXPosition once the labels are drawn.
                        pieLeft2 = this.xPosition + ((this.chartWidth - pieSize2) / 2);
                        this.xPosition = 0;
                        break;
                    case 4:
                        pieLeft2 = this.legendBounds.x + this.legendBounds.width + ((this.chartWidth - pieSize2) / 2);
                        this.xPosition = 0;
                        break;
                    default:
                        break;
                }
            }
            if (pieLeft2 + diameter2 < this.chartWidth / 2) {
                pieLeft2 = (this.chartWidth / 2) - diameter2;
            }
            int labelCenterX = pieLeft2 + (diameter2 / 2);
            int labelCenterY = pieTop2 + (ellipseHeight2 / 2);
            if (isNewStyle()) {
                if (!getShowLegend()) {
                    labelCenterX += 165;
                    labelCenterY += 15;
                } else if (getLegendPosition() == 3) {
                    labelCenterX += 60;
                    labelCenterY += 15;
                } else {
                    labelCenterX += 135;
                    labelCenterY += 15;
                }
            }
            double radiusX2 = diameter2 / 2.0d;
            double radiusY2 = ellipseHeight2 / 2.0d;
            // Style 1064 writes the total, rounded to two decimals, in the middle of the ring. The
            // font is ellipseHeight2 / 12, clamped to 150..240. An ellipse height of 1200 gives
            // 100, which is raised to 150.
            if (getStyle() == 1064) {
                // total value in the middle of the doughnut
                String totalText = Double.toString(roundToScale(total, 2));
                this.painter.setColor(Color.black);
                int fontSize = ellipseHeight2 / 12;
                if (fontSize > 240) {
                    fontSize = 240;
                }
                if (fontSize < 150) {
                    fontSize = 150;
                }
                Font font = this.engine.reportState.createFont("SansSerif", 0, fontSize);
                this.painter.setFont(font);
                FontMetrics metrics = this.painter.getFontMetrics();
                this.painter.drawString(totalText, (labelCenterX - (metrics.stringWidth(totalText) / 2)) + this.xPosition, labelCenterY + (depthOffset2 / 2) + (metrics.getHeight() / 2) + this.yPosition);
            }
            this.painter.setColor(Color.black);
            String fontFamily = "SansSerif";
            // The font family is taken from the font for key 445 first, then fontName, and finally
            // SansSerif.
            if (getFontForKey(445) != null) {
                fontFamily = getFontForKey(445).getName();
            } else if (this.fontName.trim().length() != 0) {
                fontFamily = this.fontName.trim();
            }
            int minSize3 = Math.min(this.chartHeight, this.chartWidth);
            // The label font is one fortieth of the smaller side, clamped to 120..240. A smaller
            // side of 6000 gives 150.
            int fontSize2 = minSize3 / 40;
            if (fontSize2 > 240) {
                fontSize2 = 240;
            }
            if (fontSize2 < 120) {
                fontSize2 = 120;
            }
            Font font2 = this.engine.reportState.createFont(fontFamily, 0, fontSize2);
            this.painter.setFont(font2);
            FontMetrics metrics2 = this.painter.getFontMetrics();
            // Any dataPointLevel of 6 or less forces data point mode 2.
            if (this.dataPointLevel <= 6) {
                setDataPoints(2);
            }
            if (getDataPoints() != 0) {
                // data point labels with their connector lines
                double dataValueSum = 0.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        // Unlike the slice passes, this sum includes zero and negative cells.
                        // Labels are still drawn only for positive sums.
                        sliceSum += this.dataValues[row][col];
                        if (hasSummaryOperation20(row)) {
                            break;
                        }
                    }
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        if (this.dataValues.length == 1) {
                            sliceSum = this.dataValues[row][col];
                        }
                        double value = sliceSum;
                        if (sliceSum > 0.0d) {
                            String text = formatValue(value, total);
                            // Label angles are in radians, measured clockwise from the top: sin
                            // gives x and cos gives y. A first slice of 25% has a middle at pi/4,
                            // up and to the right.
                            double sliceAngle = ((value / total) * 3.141592653589793d) * 2.0d;
                            double sin = Math.sin(dataValueSum + (sliceAngle / 2.0d));
                            double cos = Math.cos(dataValueSum + (sliceAngle / 2.0d));
                            // The connector starts inside the rim and ends 75 beyond it. In the
                            // lower half it ends 90 beyond, plus the wall depth for upright pies.
                            int startX = (int) (labelCenterX + (sin * (radiusX2 - innerOffsetX2)));
                            int startY = (int) (labelCenterY - (cos * (radiusY2 - innerOffsetY2)));
                            int endX = (int) (labelCenterX + (sin * (radiusX2 + 75.0d)));
                            int endY = (int) (labelCenterY - (cos * (radiusY2 + 75.0d)));
                            if (startY > labelCenterY) {
                                if (getHorizontal()) {
                                    endX = (int) (labelCenterX + (sin * (radiusX2 + 90.0d)));
                                    endY = (int) (labelCenterY - (cos * (radiusY2 + 90.0d)));
                                } else {
                                    endX = (int) (labelCenterX + (sin * (radiusX2 + 90.0d + depthOffset2)));
                                    endY = (int) (labelCenterY - (cos * (radiusY2 + 90.0d + depthOffset2)));
                                    double endAngle = ((dataValueSum + sliceAngle) * 180.0d) / 3.141592653589793d;
                                    // In the lower half of an upright pie, slices ending between 0
                                    // and 150 degrees shift the end point 90 up and left. Those
                                    // ending between 250 and 360 shift it 90 down and right.
                                    if (endAngle >= 0.0d && endAngle <= 150.0d) {
                                        endX = (int) ((labelCenterX + (sin * (radiusX2 + depthOffset2))) - 90.0d);
                                        endY = (int) ((labelCenterY - (cos * (radiusY2 + depthOffset2))) - 90.0d);
                                    }
                                    if (endAngle >= 250.0d && endAngle <= 360.0d) {
                                        endX = (int) (labelCenterX + (sin * (radiusX2 + depthOffset2)) + 90.0d);
                                        endY = (int) ((labelCenterY - (cos * (radiusY2 + depthOffset2))) + 90.0d);
                                    }
                                }
                            }
                            this.painter.drawLine(startX + this.xPosition, startY + this.yPosition, endX + this.xPosition, endY + this.yPosition);
                            // On the left half the text is right-aligned to a 75 long tick. On the
                            // right half it starts 90 past the end point.
                            if (startX < labelCenterX) {
                                this.painter.drawLine((endX - 75) + this.xPosition, endY + this.yPosition, endX + this.xPosition, endY + this.yPosition);
                                // Mode 1 replaces the value with the category name or the label
                                // text.
                                if (getDataPoints() == 1) {
                                    if (this.dataValues.length == 1) {
                                        text = this.categoryNames[col];
                                    } else {
                                        text = getLabelText(col, row);
                                    }
                                }
                                // In the lower half the baseline drops by a quarter line height.
                                if (startY > labelCenterY) {
                                    this.painter.drawString(text, ((endX - 75) - metrics2.stringWidth(text)) + this.xPosition,
                                            endY + this.yPosition + (metrics2.getHeight() / 4));
                                } else {
                                    this.painter.drawString(text, ((endX - 75) - metrics2.stringWidth(text)) + this.xPosition, endY + this.yPosition);
                                }
                            } else {
                                this.painter.drawLine(endX + 75 + this.xPosition, endY + this.yPosition, endX + this.xPosition, endY + this.yPosition);
                                if (getDataPoints() == 1) {
                                    if (this.dataValues.length == 1) {
                                        text = this.categoryNames[col];
                                    } else {
                                        text = getLabelText(col, row);
                                    }
                                }
                                if (startY > labelCenterY) {
                                    this.painter.drawString(text, endX + 90 + this.xPosition, endY + this.yPosition + (metrics2.getHeight() / 4));
                                } else {
                                    this.painter.drawString(text, endX + 90 + this.xPosition, endY + this.yPosition);
                                }
                            }
                            dataValueSum += sliceAngle;
                        }
                        // This stops after one label per row when there are several rows. It also
                        // stops when summaryFields is no longer than col and its first field has
                        // operation 20.
                        if (this.summaryFields != null && this.summaryFields.length <= col && this.summaryFields[0].getSummaryOperation() == 20
                                || this.dataValues.length > 1) {
                            break;
                        }
                    }
                }
            }
            this.xPosition = savedXPosition;
            if (getShowLegend()) {
                // The legend is laid out again against the full chart size.
                this.chartWidth = savedWidth;
                this.chartHeight = savedHeight;
                FontMetrics legendMetrics = calculateLegendLayout();
                int lineHeight = legendMetrics.getHeight();
                int leading = legendMetrics.getLeading();
                int ascent = legendMetrics.getAscent();
                FontMetrics legendValueMetrics = getAxisLabelMetrics(legendMetrics.getFont().getSize());
                int legendTextX = this.legendX + ((int) (2.5d * lineHeight));
                int legendValueX = (this.legendX + this.legendWidth) - lineHeight;
                int textY = ((this.legendY + lineHeight) - leading) - 15;
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMinimumFractionDigits(2);
                numberFormat.setMaximumFractionDigits(2);
                double legendTotal = 0.0d;
                for (int row = 0; row < this.dataValues.length; row++) {
                    double sliceSum = 0.0d;
                    for (int col = 0; col < this.dataValues[0].length; col++) {
                        sliceSum += this.dataValues[row][col];
                        if (hasSummaryOperation20(row)) {
                            break;
                        }
                    }
                    // legendRows is capped at the column count.
                    if (this.legendRows > this.dataValues[0].length) {
                        this.legendRows = this.dataValues[0].length;
                    }
                    for (int col = 0; col < this.legendRows; col++) {
                        if (this.dataValues.length == 1) {
                            sliceSum = this.dataValues[row][col];
                            this.painter.setColor(getSeriesColor(col));
                        } else {
                            this.painter.setColor(getSeriesColor(row));
                        }
                        if (this.dataValues.length == 1) {
                            // Swatches are inset 45 and are lineHeight - 45 square.
                            this.painter.fillRect(this.legendX + lineHeight + this.xPosition, this.legendY + (col * lineHeight) + 45 + this.yPosition, lineHeight - 45, lineHeight - 45);
                        } else {
                            this.painter.fillRect(this.legendX + lineHeight + this.xPosition, this.legendY + (row * lineHeight) + 45 + this.yPosition, lineHeight - 45, lineHeight - 45);
                        }
                        this.painter.setColor(Color.black);
                        if (this.dataValues.length == 1) {
                            this.painter.drawRect(this.legendX + lineHeight + this.xPosition, this.legendY + (col * lineHeight) + 45 + this.yPosition, lineHeight - 45, lineHeight - 45);
                        } else {
                            this.painter.drawRect(this.legendX + lineHeight + this.xPosition, this.legendY + (row * lineHeight) + 45 + this.yPosition, lineHeight - 45, lineHeight - 45);
                        }
                        if (this.dataValues.length > 1) {
                            this.painter.drawString(this.legendLabels[row], legendTextX + this.xPosition, textY + this.yPosition);
                        } else {
                            this.painter.drawString(this.legendLabels[col], legendTextX + this.xPosition, textY + this.yPosition);
                        }
                        String perString = "";
                        // Modes 0 and 2 show a percentage with one decimal, e.g. 1/3 gives
                        // round(333.3) / 10 = 33.3%. Negative sums appear in parentheses.
                        if (getPieLegend() == 0 || getPieLegend() == 2) {
                            if (sliceSum < 0.0d) {
                                perString = new StringBuffer().append('(')
                                        .append(Double.toString(Math.round(-((sliceSum / total) * 1000.0d)) / 10.0d)).append(")%")
                                        .toString();
                            } else {
                                perString = new StringBuffer().append(Double.toString(Math.round((sliceSum / total) * 1000.0d) / 10.0d))
                                        .append('%').toString();
                            }
                        }
                        String valueText = "";
                        // Only modes 1 and 2 show values and add them to legendTotal. Mode 3 shows
                        // neither values nor the total row.
                        if (getPieLegend() == 1 || getPieLegend() == 2) {
                            valueText = numberFormat.format(sliceSum);
                            legendTotal += sliceSum;
                        }
                        if (getPieLegend() != 3) {
                            if (getPieLegend() == 1) {
                                this.painter.drawString(valueText, (legendValueX - legendValueMetrics.stringWidth(valueText)) + this.xPosition, textY + this.yPosition);
                            }
                            if (getPieLegend() == 2) {
                                // In mode 2 the value is shifted left by the width of "100.00   ",
                                // so the percentage column fits to its right.
                                this.painter.drawString(valueText, ((legendValueX - legendValueMetrics.stringWidth(valueText)) - legendValueMetrics.stringWidth("100.00   ")) + this.xPosition,
                                        textY + this.yPosition);
                            }
                            if (getPieLegend() == 0 || getPieLegend() == 2) {
                                this.painter.drawString(perString, (legendValueX - legendValueMetrics.stringWidth(perString)) + this.xPosition, textY + this.yPosition);
                            }
                        }
                        textY += lineHeight;
                        if (this.dataValues.length > 1) {
                            break;
                        }
                    }
                }
                if (getPieLegend() != 3) {
                    // A rule above the total line is drawn one ascent above its baseline.
                    this.painter.drawLine(legendTextX + this.xPosition, (textY - ascent) + this.yPosition, legendValueX + this.xPosition, (textY - ascent) + this.yPosition);
                    this.painter.drawString(this.engine.getMsg("LegendTotalText"), legendTextX + this.xPosition, textY + this.yPosition);
                    String totalValue = numberFormat.format(legendTotal);
                    if (getPieLegend() == 1) {
                        this.painter.drawString(totalValue, (legendValueX - legendValueMetrics.stringWidth(totalValue)) + this.xPosition, textY + this.yPosition);
                    }
                    if (getPieLegend() == 2) {
                        this.painter.drawString(totalValue, ((legendValueX - legendValueMetrics.stringWidth(totalValue)) - legendValueMetrics.stringWidth("100.00   ")) + this.xPosition, textY + this.yPosition);
                    }
                    if (getPieLegend() == 0 || getPieLegend() == 2) {
                        this.painter.drawString("100.0%", (legendValueX - legendValueMetrics.stringWidth("100.0%")) + this.xPosition, textY + this.yPosition);
                    }
                }
            }
            // The full size is restored even without a legend, so drawChartTexts uses it.
            this.chartWidth = savedWidth;
            this.chartHeight = savedHeight;
            drawChartTexts();
        } catch (Throwable th) {
            ReportViewerSupport.printStackTrace(th);
        }
        // The legend labels are cleared after every call, so they must be set again before the
        // next draw.
        this.legendLabels = null;
    }
}
