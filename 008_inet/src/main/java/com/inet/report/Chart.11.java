package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.NumberFormat;

public class Chart extends Element implements HyperlinkProperties {

    private boolean enabled = true;
    private boolean autoTitleDirty;
    private String title = "";
    FieldList seriesList;
    SummaryField[] summaryFields;
    private Rectangle legendBounds = null;
    private int legendX;
    private int legendY;
    private int legendWidth;
    private int legendRows;
    int rowCount;
    int columnCount;
    int gap;
    private String[] categories;
    private double[][] values;
    private Image backgroundImage;
    /**
     * drawPieChart changes areaWidth and areaHeight while it runs and sets them back from saved
     * copies before drawing titles.
     */
    private int areaWidth;
    private int areaHeight;
    private Engine engine;
    private Color backgroundColor;
    private Graphics graphics;
    private Canvas canvas;

    byte[] flags = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * These are legend texts, one per row when there are several rows, otherwise one per category.
     * They are cleared after the pie is drawn.
     */
    private String[] labels = null;
    private int drawMode = 1;
    /**
     * In pie drawing, this is the smallest slice angle in degrees that still gets a fill point.
     */
    private double barSpacing = 1.5;
    /**
     * This is the top left corner of the pie in full area units, set by drawPieChart.
     */
    private int chartX;
    private int chartY;

    /**
     * Draws the pie or donut chart together with its data point labels and its legend.
     */
    private void drawPieChart() {
        try {
            int tempWidth = areaWidth;
            int tempHeight = areaHeight;

            // The legend is forced to position 3 or 4. Its width is removed from the area before
            // the pie is sized.
            if (getShowLegend() && isLargeShape() && values != null) {
                if (getLegendPosition() != 3 && getLegendPosition() != 4) {
                    setLegendPosition(3);
                }
                layoutLegend();
                areaWidth -= legendBounds.width;
            }

            int areaX = areaWidth;
            int areaY = areaHeight;

            // From here until areaWidth and areaHeight are restored from areaX and areaY, the
            // layout works in units of one fifteenth of the area, and the graphics calls below use
            // those reduced units. For example, a 3000 by 2000 area becomes 200 by 133. chartX and
            // chartY multiply back by 15.
            areaWidth /= 15;
            areaHeight /= 15;
            int temp = Math.min(areaWidth, areaHeight);
            int width;
            if (title != null && title.length() > 0) {
                // With a title, the pie takes 70% of the smaller side, otherwise 80%. The integer
                // division comes first, so 95 gives 63 rather than 66.
                width = temp / 10 * 7;
            } else {
                width = temp / 10 * 8;
            }
            int height = width;
            // When not horizontal, the pie is flattened to 80% height. Half the difference becomes
            // the depth of the 3D wall. Example: width 80 and height 64 give a depthOffset of 8.
            if (!getHorizontal()) {
                height = width / 10 * 8;
            }

            int innerWidth = width / 10 * 7;
            int innerHeight = height / 10 * 7;

            int innerWidthOffset = (width - innerWidth) / 2;
            int innerHeightOffset = (height - innerHeight) / 2;
            int depthOffset = (width - height) / 2;

            int upperY = (areaHeight - width) / 2;
            if (title != null && title.length() > 0) {
                // A title pushes the pie down to at most a fifth of the height.
                upperY = Math.min(areaHeight / 10 * 2, 2 * upperY);
            }
            int upperX = upperY;
            if (!getShowLegend()) {
                upperX = (areaWidth - width) / 2;
            }

            if (getShowLegend() && isLargeShape() && values != null) {
                switch (getLegendPosition()) {
                case 3:
                    upperX = (areaWidth - width) / 2 - 4;
                    break;
                case 4:
                    upperX = legendBounds.width / 15 + (areaWidth - width) / 2;
                    break;
                }
            }

            // If the pie would end left of the middle, it is moved so that its right edge meets
            // the middle.
            if (upperX + width < areaWidth / 2) {
                upperX = areaWidth / 2 - width; //shift right if we have too much at left side
            }

            chartX = upperX * 15;
            chartY = upperY * 15;

            int x = upperX + width / 2;
            int y = upperY + height / 2;

            int right = upperX + width;

            double xRadius = width / 2.0;
            double yRadius = height / 2.0;

            // With no values, the method returns before any drawing.
            if (values == null) {
                return;
            }
            // With no rows or no categories, the area is restored and only the titles are drawn.
            if (values.length == 0 || values[0].length == 0) {
                areaWidth = tempWidth;
                areaHeight = tempHeight;
                drawTitles();
                return;
            }

            if (hasMultipleGroups() && values.length > 1) {
                setIsDoubleGroup(true);
            }

            // Only positive cells count toward total. When the summary operation is 20, only the
            // first positive cell of a row is added. Every slice angle below is a share of this
            // total.
            double total = 0;

            // set shape parts and get total
            for (int i = 0; i < values.length; i++) {
                // Every row is read up to the length of row 0, so all rows must be at least that
                // long.
                for (int j = 0; j < values[0].length; j++) {
                    if (values[i][j] <= 0) {
                        continue; //negative or 0 values will be ignored
                    }
                    total += values[i][j];
                    if (hasMultipleGroups()) {
                        if (summaryFields != null && summaryFields[0].getSummaryOperation() == 20) {
                            break;
                        }
                    } else {
                        if (summaryFields != null && summaryFields[i].getSummaryOperation() == 20 && values.length > 1) {
                            break;
                        }
                    }

                }

            }

            double lastAngle = 0;
            // Angles start at 12 o'clock (90 degrees) and the forward loops subtract each slice,
            // so slices run clockwise.
            double startAngle = 90;

            ObjectList image = new ObjectList();
            double angle = startAngle;
            if (!getHorizontal()) {

                //draw right, left/right chart background
                angle = startAngle;
                for (int i = 0; i < values.length; i++) {
                    double sum = 0;
                    for (int j = 0; j < values[0].length; j++) {
                        if (values[i][j] <= 0) {
                            continue; //negative or 0 values will be ignored
                        }
                        sum += values[i][j];
                        if (hasSpecialSummary(i)) {
                            break;
                        }
                    }

                    for (int j = 0; j < values[0].length; j++) {
                        if (values[i][j] <= 0) {
                            continue; //negative or 0 values will be ignored
                        }

                        if (values.length == 1) {
                            sum = values[i][j];
                        }

                        // With a single row, each positive cell is its own slice. With several
                        // rows, each row is one slice sized by its row sum, and the inner loop
                        // stops after its first positive cell. Example: values {{2, 6}} gives
                        // total 8 and slices of 90 and 270 degrees.
                        double slice = sum / total * 360;

                        // draw right/left background if the graph is on the left side		
                        angle -= slice;
                        // Only slices whose end lies below the horizontal axis and whose midpoint
                        // is above -90 degrees get a seed on the right side wall.
                        if (0 > angle && angle + slice / 2 > (-startAngle)) {
                            int one = (int)Math.round(angle);
                            int y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * yRadius) + depthOffset;
                            int x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * xRadius);
                            // If the end point lies at or above the centre and left of it, the
                            // slice midpoint is used instead.
                            if (y1 - depthOffset <= y && x1 <= x) {
                                one = (int)Math.round(angle + slice / 2);
                                y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * yRadius) + depthOffset;
                                x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * xRadius);
                            }
                            if (slice <= 1) {
                                // A slice of at most one degree gets (-1, -1) in place of a seed
                                // point. Its colour is still queued so the pairs stay aligned.
                                image.addElement(new Point(-1, -1));
                            } else {
                                image.addElement(new Point(x1, y1 - (depthOffset * 2 / 3)));
                            }
                            if (values.length == 1) {
                                int k = j;
                                for (int p = k; p < values[0].length; p++) {
                                    if (values[i][p + 1] <= 0) {
                                        k = p - 1;
                                    } else {
                                        break;
                                    }
                                }
                                if (k < 0) {
                                    k = 0;
                                }
                                image.addElement(getSeriesColor(k).darker());
                            } else {
                                image.addElement(getSeriesColor(i).darker());
                            }

                            if (0 > angle && angle > (-startAngle)) { //draw line connection if in background
                                graphics.setColor(Color.black);
                                graphics.drawLine(x1, y1 - depthOffset, x1, y1);
                            }
                        }
                        if (values.length > 1) {
                            break;
                        }
                    }
                }
            

                //draw right/left images if the graph is on the left side, otherwise another routine applies
                angle = startAngle;
                // This loop walks the slices in reverse, from the last row and last cell, adding
                // each slice to the angle. This reaches the left side wall counterclockwise from
                // 12 o'clock.
                for (int i = values.length - 1; i >= 0; i--) {
                    double sum = 0;
                    for (int j = 0; j < values[0].length; j++) {
                        if (values[i][j] <= 0) {
                            continue; //negative or 0 values will be ignored
                        }
                        sum += values[i][j];
                        if (hasSpecialSummary(i)) {
                            break;
                        }
                    }

                    for (int j = values[0].length - 1; j >= 0; j--) {
                        if (values[i][j] <= 0) {
                            continue; //negative or 0 values will be ignored
                        }

                        if (values.length == 1) {
                            sum = values[i][j];
                        }

                        double slice = sum / total * 360;

                        angle += slice;

                        // Slices ending past 180 degrees with a midpoint at or below 270 degrees
                        // lie on the lower left wall.
                        if (180 < angle && angle - slice / 2 <= 270) {
                            int one = (int)Math.round(angle);
                            int x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * xRadius);
                            int y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * yRadius) + depthOffset;
                            if (slice <= 1) {
                                image.addElement(new Point(-1, -1));
                            } else {
                                image.addElement(new Point(x1 - 2, y1 - (depthOffset * 2 / 3)));
                            }
                            if (values.length == 1) {
                                image.addElement(getSeriesColor(j).darker());
                            } else {
                                image.addElement(getSeriesColor(i).darker());
                            }
                            if (180 < angle && angle <= 270) {
                                graphics.setColor(Color.black);
                                graphics.drawLine(x1, y1 - depthOffset, x1, y1);
                            }
                        }
                        //draw bottom background
                        if (90 <= angle - slice && (270) > angle - slice && angle >= 358) {
                            if (slice <= 1) {
                                image.addElement(new Point(-1, -1));
                            } else {
                                image.addElement(new Point(x + 1, y + (int)yRadius + depthOffset / 2));
                            }
                            if (values.length == 1) {
                                image.addElement(getSeriesColor(j).darker());
                            } else {
                                image.addElement(getSeriesColor(i).darker());
                            }
                        }
                        if (values.length > 1) {
                            break;
                        }
                    }
                }
            }

            //draw divider lines and bottom pies
            angle = startAngle;
            for (int i = 0; i < values.length; i++) {
                double sum = 0;
                for (int j = 0; j < values[0].length; j++) {
                    if (values[i][j] <= 0) {
                        continue; //negative or 0 values will be ignored
                    }
                    sum += values[i][j];
                    if (hasSpecialSummary(i)) {
                        break;
                    }
                }

                for (int j = 0; j < values[0].length; j++) {
                    if (values[i][j] <= 0) {
                        continue; //negative or 0 values will be ignored
                    }

                    if (values.length == 1) {
                        sum = values[i][j];
                    }

                    double slice = sum / total * 360;
                    // The boundary is rounded to whole degrees before the divider and seed are
                    // computed. The seed sits 4 units inside the rim at the slice midpoint.
                    int one = (int)Math.round(angle);

                    //set image info before it is changed
                    if (slice <= barSpacing) {
                        image.addElement(new Point(-1, -1));
                    } else {
                        image.addElement(new Point((int)Math.round(x + Math.cos((one - slice / 2) * (Math.PI / 180)) * (xRadius - 4)), (int)Math.round(y - Math.sin((one - slice / 2) * (Math.PI / 180)) * (yRadius - 4))));
                    }
                    if (values.length == 1) {
                        image.addElement(getSeriesColor(j));
                    } else {
                        image.addElement(getSeriesColor(i));
                    }

                    //draw divider lines

                    graphics.setColor(Color.black);
                    graphics.drawLine(x, y, (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * xRadius), (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * yRadius));
                    angle -= slice;
                    if (values.length > 1) {
                        break;
                    }
                }
            }
            // bottom pie for thick border
            if (total > 0) {
                // This draws the top ellipse, the lower half of the bottom ellipse shifted by
                // depthOffset, and the two vertical side edges. When horizontal, depthOffset is 0
                // and these collapse onto the top outline.
                graphics.setColor(Color.black);
                graphics.drawArc(upperX, upperY, width, height, 0, 360);
                graphics.drawArc(upperX, upperY + depthOffset, width, height, 180, 180);
                graphics.drawLine(upperX, y, upperX, y + depthOffset);
                graphics.drawLine(right, y, right, y + depthOffset);
            }
            // image holds alternating Point and Color entries. The casts here need every queued
            // Point to be followed by exactly one Color, so any new addElement must keep that
            // pairing.
            Point[] coord = new Point[image.size() / 2];
            Color[] img = new Color[coord.length];
            for (int k = 0; k < image.size(); k += 2) {
                //(1) point: x,y  (2) image color color.darker()	

                coord[k / 2] = (Point)image.elementAt(k);
                img[k / 2] = (Color)image.elementAt(k + 1);
            }
            /*setting textures*/
            if (getStyle() == 1063 || getStyle() == 1064) {
                drawMode = 1;
            }
            fillImageRegions(backgroundImage, canvas, upperX + offsetX, upperY + offsetY, upperX, upperY, width + 1, height + depthOffset + 1, coord, img);


            if (getStyle() == 1063 || getStyle() == 1064) {
                graphics.setColor(Color.white);
                graphics.fillArc(upperX + innerWidthOffset, upperY + innerHeightOffset, innerWidth, innerHeight, 0, 360);
                // These are the x positions on the inner ellipse at 10 and 170 degrees (the
                // radians shown), the ends of the 10 to 170 degree arcs drawn below.
                int topRight = (int)Math.round(x + Math.cos(0.17453292519943295) * (innerWidth / 2));
                int topLeft = (int)Math.round(x + Math.cos(2.9670597283903604) * (innerWidth / 2));

                // This is the y on the inner ellipse at 10 degrees, dropped by depthOffset. It is
                // the lower end of the inner wall lines.
                int bottomRight = (int)Math.round(y + depthOffset - Math.sin(0.17453292519943295) * (innerHeight / 2));
                image = new ObjectList();
                image.addElement(new Point(x + 1, y - (innerHeight / 2) + (depthOffset / 2)));

                // This is a fallback colour. The loop below replaces it with the colour of the
                // first positive cell of row 0.
                image.addElement(getSeriesColor(0).darker());
                for (int j = 0; j < values[0].length; j++) {
                    if (values[0][j] > 0) {
                        image.setElementAt(getSeriesColor(j).darker(), 1);
                        break;
                    }
                }

                angle = 90;
                for (int i = 0; i < values.length; i++) {
                    double sum = 0;
                    for (int j = 0; j < values[0].length; j++) {
                        if (values[i][j] <= 0) {
                            continue; //negative or 0 values will be ignored
                        }
                        sum += values[i][j];
                        if (hasSpecialSummary(i)) {
                            break;
                        }
                    }

                    for (int j = 0; j < values[0].length; j++) {
                        if (values[i][j] <= 0) {
                            continue; //negative or 0 values will be ignored
                        }

                        if (values.length == 1) {
                            sum = values[i][j];
                        }

                        double slice = sum / total * 360;
                        angle -= slice;

                        //(1) point: x,y  (2) image color color.darker()	

                        //draw right/left background if the graph is on the left side
                        if (0 < angle && angle < 90) {
                            //must calculate x1, y1 again for actual angle
                            int one = (int)Math.round(angle);
                            int x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * (innerWidth / 2));
                            int y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * (innerHeight / 2) - 0.5);
                            boolean backgroundSide = false; //true if we are in the background
                            if (y1 + depthOffset >= y + innerHeightOffset / 2) {
                                backgroundSide = true;
                            }
                            graphics.setColor(Color.black);
                            if (backgroundSide) {
                                // Ends closer than this to the 10 degree point are skipped
                                // entirely, with neither point nor colour, so the pairs remain
                                // intact.
                                if (topRight - x1 > 4) { //only draw if we have more than 4 pixels between values
                                    if (slice <= barSpacing) {
                                        image.addElement(new Point(-1, -1));
                                    } else {
                                        image.addElement(new Point(x1 + 1, y1 + (bottomRight - y1) / 2));
                                    }
                                    if (values.length == 1) {
                                        // The wall right of this boundary belongs to the next
                                        // positive cell. If none follows, k ends at
                                        // values[0].length.
                                        int k;
                                        for (k = j + 1; k < values[0].length; k++) {
                                            if (!(values[i][k] <= 0)) {
                                                break;
                                            }
                                        }
                                        image.addElement(getSeriesColor(k).darker());
                                    } else {
                                        // With several rows, the wall takes the colour of the
                                        // following row.
                                        image.addElement(getSeriesColor(i + 1).darker());
                                    }
                                    graphics.drawLine(x1, y1, x1, bottomRight);
                                }
                            } else {
                                if (topRight - x1 > 1) { //only draw if we have more than one pixel between
                                    if (slice <= barSpacing) {
                                        image.addElement(new Point(-1, -1));
                                    } else {
                                        image.addElement(new Point(x1 + 1, y1 + depthOffset / 2));
                                    }
                                    if (values.length == 1) {
                                        int k;
                                        for (k = j + 1; k < values[0].length; k++) {
                                            if (!(values[i][k] <= 0)) {
                                                break;
                                            }
                                        }
                                        image.addElement(getSeriesColor(k).darker());
                                    } else {
                                        image.addElement(getSeriesColor(i + 1).darker());
                                    }
                                    graphics.drawLine(x1, y1, x1, y1 + depthOffset);
                                }
                            }
                        }
                        if (values.length > 1) {
                            break;
                        }
                    }
                }

                // This is the closing seed just left of the top, coloured like the last category.
                image.addElement(new Point(x - 2, y - (innerHeight / 2) + (depthOffset / 2)));
                image.addElement(getSeriesColor(values[0].length - 1).darker());

                //draw right/left images if the graph is on the right
                angle = 90;
            
                for (int i = 0; i < values.length; i++) {
                    double sum = 0;
                    for (int j = 0; j < values[0].length; j++) {
                        if (values[i][j] <= 0) {
                            continue; //negative or 0 values will be ignored
                        }
                        sum += values[i][j];
                        if (hasSpecialSummary(i)) {
                            break;
                        }
                    }
                    for (int j = 0; j < values[0].length; j++) {
                        if (values[i][j] <= 0) {
                            continue; //negative or 0 values will be ignored
                        }

                        if (values.length == 1) {
                            sum = values[i][j];
                        }

                        double slice = sum / total * 360;
                        angle -= slice;

                        // Here the angle has gone between 180 and 270 degrees clockwise past 12
                        // o'clock, which is the upper left quadrant of the hole.
                        if (-180 > angle && angle >= -270) {
                            int one = (int)Math.round(angle);
                            int x1 = (int)Math.round(x + Math.cos(one * (Math.PI / 180)) * (innerWidth / 2));
                            int y1 = (int)Math.round(y - Math.sin(one * (Math.PI / 180)) * (innerHeight / 2)) + depthOffset;
                            boolean backgroundSide = false; //true if we are in the background
                            if (y1 >= y + innerHeightOffset / 2) {
                                backgroundSide = true;
                            }
                            graphics.setColor(Color.black);

                            if (backgroundSide) {
                                if (x1 > topLeft) { //x1 is greater than top left, therefore on the left side
                                    if (slice <= barSpacing) {
                                        image.addElement(new Point(-1, -1));
                                    } else {
                                        image.addElement(new Point(x1 - 2, y1 - depthOffset / 2));
                                    }
                                    if (values.length == 1) {
                                        image.addElement(getSeriesColor(j).darker());
                                    } else {
                                        image.addElement(getSeriesColor(i).darker());
                                    }
                                    graphics.drawLine(x1, y1 - depthOffset, x1, bottomRight);
                                }
                            } else {
                                if (x1 - topLeft > 0) { //only draw if we have one pixel between
                                    if (slice <= barSpacing) {
                                        image.addElement(new Point(-1, -1));
                                    } else {
                                        image.addElement(new Point(x1 - 2, y1 - depthOffset / 2));
                                    }
                                    if (values.length == 1) {
                                        image.addElement(getSeriesColor(j).darker());
                                    } else {
                                        image.addElement(getSeriesColor(i).darker());
                                    }
                                    graphics.drawLine(x1, y1 - depthOffset, x1, y1);
                                }
                            }
                        }
                        if (values.length > 1) {
                            break;
                        }
                    }
                }

                graphics.setColor(Color.black);
                // This redraws the 12 o'clock divider across the hole.
                graphics.drawLine(x, y, x, y - (int)yRadius + 1); //divider line (top)

                if (backgroundColor == null) {
                    graphics.setColor(Color.white);
                } else {
                    graphics.setColor(backgroundColor);
                }

                // The 10 to 170 degree arc, shifted down by depthOffset, and the 190 to 350 degree
                // arc at the top together form the visible opening. Its two ends are left unfilled
                // for the wall regions.
                graphics.fillArc(upperX + innerWidthOffset, upperY + innerHeightOffset + depthOffset, innerWidth, innerHeight, 10, 160); //white background colored area
                graphics.fillArc(upperX + innerWidthOffset, upperY + innerHeightOffset, innerWidth, innerHeight, 190, 160); //white background colored area

                if (total > 0) {
                    graphics.setColor(Color.black);
                    graphics.drawArc(upperX + innerWidthOffset, upperY + innerHeightOffset, innerWidth, innerHeight, 0, 360);
                    graphics.drawArc(upperX + innerWidthOffset, upperY + innerHeightOffset + depthOffset, innerWidth, innerHeight, 10, 160);
                }
                coord = new Point[image.size() / 2];
                img = new Color[coord.length];
                for (int k = 0; k < image.size(); k += 2) {
                    //(1) point: x,y  (2) image color color.darker()	

                    coord[k / 2] = (Point)image.elementAt(k);
                    img[k / 2] = (Color)image.elementAt(k + 1);
                }
                drawMode = 2;
                // With no positive value there are no slices, so the inner fill is skipped.
                if (total > 0) {
                    fillImageRegions(backgroundImage, canvas, upperX + offsetX, upperY + offsetY, upperX, upperY, width + 1, height + depthOffset + 1, coord, img);
                }
            }// end if donut

            // This is the second layout pass, in full area units with the legend width already
            // removed. It drives the canvas text, labels and legend. The inner ellipse is now 90%
            // instead of 70%. For example, at 3000 by 2000 with no title and not horizontal, width
            // is 1600, height is 1280 and depthOffset is 160.
            areaWidth = areaX;
            areaHeight = areaY;
            temp = Math.min(areaWidth, areaHeight);
            if (title != null && title.length() > 0) {
                width = temp / 10 * 7;
            } else {
                width = temp / 10 * 8;
            }
            height = width;
            if (!getHorizontal()) {
                height = width / 10 * 8;
            }
            innerWidth = width / 10 * 9;
            innerHeight = height / 10 * 9;

            innerWidthOffset = (width - innerWidth) / 2;
            innerHeightOffset = (height - innerHeight) / 2;
            depthOffset = (width - height) / 2;

            upperY = (areaHeight - width) / 2;
            if (title != null && title.length() > 0) {
                upperY = Math.min(areaHeight / 10 * 2, 2 * upperY);
            }
            // offsetX is saved because the legend cases fold it into upperX and set it to 0. It is
            // restored after the data labels and before the legend, which needs it again.
            int tempOffsetX = offsetX;
            upperX = upperY;
            if (!getShowLegend()) {
                upperX = (areaWidth - width) / 2;
            }

            if (getShowLegend() && isLargeShape() && values != null) {
                switch (getLegendPosition()) {
                case 3:
                    upperX = offsetX + (areaWidth - width) / 2;
                    offsetX = 0;
                    break;
                case 4:
                    upperX = legendBounds.x + legendBounds.width + (areaWidth - width) / 2;
                    offsetX = 0;
                    break;
                }
            }

            if (upperX + width < areaWidth / 2) {
                upperX = areaWidth / 2 - width; //shift right if we have too much at left side
            }

            x = upperX + width / 2;
            y = upperY + height / 2;

            // These are fixed nudges in full area units that move a large pie off the legend side.
            if (isLargeShape()) {
                if (!getShowLegend()) {
                    x += 165;
                    y += 15;
                } else {
                    if (getLegendPosition() == 3) {
                        x += 60;
                        y += 15;
                    } else {
                        x += 135;
                        y += 15;
                    }
                }
            }

            right = upperX + width;

            xRadius = width / 2.0;
            yRadius = height / 2.0;
            // Style 1064 prints the total, rounded to 2 decimals, centred in the hole. The font
            // size is height / 12, clamped to 150 to 240. Example: height 1280 gives 106, which
            // becomes 150.
            if (getStyle() == 1064) {
                String donut = Double.toString(roundToScale(total, 2));
                canvas.setColor(Color.black);
                int maxFontSize = height / 12;
                if (maxFontSize > 240) {
                    maxFontSize = 240;
                }
                if (maxFontSize < 150) {
                    maxFontSize = 150;
                }

                Font font = engine.engineState.loadFont("SansSerif", Font.PLAIN, maxFontSize);
                canvas.setFont(font);
                FontMetrics metrics = canvas.getFontMetrics();
                canvas.drawText(donut, x - metrics.stringWidth(donut) / 2 + offsetX, y + depthOffset / 2 + metrics.getHeight() / 2 + offsetY);
            }
            canvas.setColor(Color.black);

            //Determine the font and its size
            String fontName = "SansSerif";
            // Font choice order is the font for key 445, then the trimmed getFontXAxis2 value,
            // then SansSerif.
            if (fontForKey(445) != null) {
                fontName = fontForKey(445).getName();
            } else if (getFontXAxis2().trim().length() != 0) {
                fontName = getFontXAxis2().trim();
            }

            // Label size is a 40th of the smaller side, clamped to 120 to 240. Example: 2000 gives
            // 50, which becomes 120.
            int size = Math.min(areaHeight, areaWidth) / 40;

            if (size > 240) {
                size = 240;
            }
            if (size < 120) {
                size = 120;
            }
            Font font = engine.engineState.loadFont(fontName, Font.PLAIN, size);
            canvas.setFont(font);
            FontMetrics metrics = canvas.getFontMetrics();

            // set shape parts and get total for data points
            if (getShapeIndex() <= 6) {
                setDataPoints(2);
            }
            // Mode 0 draws no labels. In mode 1 the formatted value is replaced by the category or
            // series name.
            if (getDataPoints() != 0) {
                double totalAngle = 0;
                for (int i = 0; i < values.length; i++) {
                    double sum = 0;
                    for (int j = 0; j < values[0].length; j++) {
                        // Unlike the drawing passes, row sums here include non-positive cells, but
                        // only slices with a positive value get a label and advance totalAngle.
                        sum += values[i][j];
                        if (hasSpecialSummary(i)) {
                            break;
                        }
                    }

                    for (int j = 0; j < values[0].length; j++) {

                        if (values.length == 1) {
                            sum = values[i][j];
                        }

                        double axisValue = sum;

                        if (axisValue > 0) {

                            String label = formatValue(axisValue, total);
                            // Label angles are in radians clockwise from 12 o'clock, so sin gives
                            // x and cos gives y. Example: a first slice of a quarter has its
                            // midpoint at pi/4, toward the upper right.
                            double shape = (axisValue / total) * Math.PI * 2;
                            double sin = Math.sin(totalAngle + (shape / 2));
                            double cos = Math.cos(totalAngle + (shape / 2));
                            int xin = (int)(x + (sin * (xRadius - innerWidthOffset)));
                            int yin = (int)(y - (cos * (yRadius - innerHeightOffset)));
                            // The leader ends 75 units beyond the rim, or 90 (plus depthOffset
                            // when tilted) for labels in the lower half.
                            int xout = (int)(x + (sin * (xRadius + 75)));
                            int yout = (int)(y - (cos * (yRadius + 75)));

                            if (yin > y) {
                                if (getHorizontal()) {
                                    xout = (int)(x + (sin * (xRadius + 90)));
                                    yout = (int)(y - (cos * (yRadius + 90)));
                                } else {
                                    xout = (int)(x + (sin * (xRadius + 90 + depthOffset)));
                                    yout = (int)(y - (cos * (yRadius + 90 + depthOffset)));

                                    if ((totalAngle + shape) * 180 / Math.PI >= 0 && (totalAngle + shape) * 180 / Math.PI <= 150) {
                                        xout = (int)(x + (sin * (xRadius + depthOffset)) - 90);
                                        yout = (int)(y - (cos * (yRadius + depthOffset)) - 90);
                                    }

                                    if ((totalAngle + shape) * 180 / Math.PI >= 250 && (totalAngle + shape) * 180 / Math.PI <= 360) {
                                        xout = (int)(x + (sin * (xRadius + depthOffset)) + 90);
                                        yout = (int)(y - (cos * (yRadius + depthOffset)) + 90);
                                    }

                                }
                            }
                            //draw line from pie to outside label
                            canvas.fillRect(xin + offsetX, yin + offsetY, xout + offsetX, yout + offsetY);
                            // Labels left of the centre are right-aligned to the end of a 75-unit
                            // horizontal leader. Labels on the right start 90 units past the
                            // leader start.
                            if (xin < x) {
                                canvas.fillRect(xout - 75 + offsetX, yout + offsetY, xout + offsetX, yout + offsetY);
                                if (getDataPoints() == 1) {
                                    if (values.length == 1) {
                                        label = categories[j];
                                    } else {
                                        label = getSeriesName(j, i);
                                    }
                                }
                                // In the lower half, the text is moved down by a quarter of the
                                // font height.
                                if (yin > y) {
                                    //label is centered in relation to the line
                                    canvas.drawText(label, xout - 75 - metrics.stringWidth(label) + offsetX, yout + offsetY + metrics.getHeight() / 4);
                                } else {
                                    canvas.drawText(label, xout - 75 - metrics.stringWidth(label) + offsetX, yout + offsetY);
                                }
                            } else {
                                canvas.fillRect(xout + 75 + offsetX, yout + offsetY, xout + offsetX, yout + offsetY);
                                if (getDataPoints() == 1) {
                                    if (values.length == 1) {
                                        label = categories[j];
                                    } else {
                                        label = getSeriesName(j, i);
                                    }
                                }
                                if (yin > y) {
                                    canvas.drawText(label, xout + 90 + offsetX, yout + offsetY + metrics.getHeight() / 4);
                                } else {
                                    canvas.drawText(label, xout + 90 + offsetX, yout + offsetY);
                                }
                            }

                            totalAngle += shape;
                        }
                        if (summaryFields != null && summaryFields.length <= j) {
                            if (summaryFields[0].getSummaryOperation() == 20) {	
                                break;
                            }
                        }
                        if (values.length > 1) {
                            break;
                        }
                    }
                }
            }

            offsetX = tempOffsetX;

            //legend
            if (getShowLegend()) {
                // The legend is laid out against the full area saved at the start, not the reduced
                // one.
                areaWidth = tempWidth; //revert to previous size for shape
                areaHeight = tempHeight;
                FontMetrics lMetrics = layoutLegend();
                int height2 = lMetrics.getHeight(); //get height of font;
                int leading = lMetrics.getLeading(); //get leading
                int above = lMetrics.getAscent(); //get ascent
                FontMetrics lMetrics2 = getLegendFontMetrics(lMetrics.getFont().getSize());
                // Label text starts 2.5 line heights right of legendX. upperX3 is the right edge
                // that numbers are aligned to.
                int upperX2 = legendX + (int)(height2 * 2.5);
                int upperX3 = legendX + legendWidth - height2;
                int fixedY = legendY + height2 - leading - 15;
                NumberFormat d = NumberFormat.getNumberInstance(ReportEngine.defaultLocale);
                d.setMinimumFractionDigits(2);
                d.setMaximumFractionDigits(2);
                double pieLegendTotal = 0;
                for (int i = 0; i < values.length; i++) {
                    double sum = 0;
                    for (int j = 0; j < values[0].length; j++) {
                        sum += values[i][j];
                        if (hasSpecialSummary(i)) {
                            break;
                        }
                    }
                    // Never draw more legend rows than there are categories.
                    if (legendRows > values[0].length) {
                        legendRows = values[0].length;
                    }

                    // With a single row, there is one legend line per category. With several rows,
                    // there is one line per row, placed at index i, and the loop stops after one
                    // line.
                    for (int j = 0; j < legendRows; j++) {
                        if (values.length == 1) {
                            sum = values[i][j];
                            canvas.setColor(getSeriesColor(j));
                        } else {
                            canvas.setColor(getSeriesColor(i));
                        }

                        if (values.length == 1) {
                            canvas.drawRect(legendX + height2 + offsetX, legendY + (height2 * j + 45) + offsetY, height2 - 45, height2 - 45);
                        } else {
                            canvas.drawRect(legendX + height2 + offsetX, legendY + (height2 * i + 45) + offsetY, height2 - 45, height2 - 45);
                        }

                        canvas.setColor(Color.black);

                        if (values.length == 1) {
                            canvas.fillOval(legendX + height2 + offsetX, legendY + (height2 * j + 45) + offsetY, height2 - 45, height2 - 45);
                        } else {
                            canvas.fillOval(legendX + height2 + offsetX, legendY + (height2 * i + 45) + offsetY, height2 - 45, height2 - 45);
                        }

                        if (values.length > 1) {
                            canvas.drawText(labels[i], upperX2 + offsetX, fixedY + offsetY);
                        } else {
                            canvas.drawText(labels[j], upperX2 + offsetX, fixedY + offsetY);
                        }

                        String s = "";
                        // Percentages keep one decimal. Example: sum 1 of total 3 gives 333.33,
                        // which rounds to 333 and shows as 33.3%. A negative sum is shown in
                        // parentheses.
                        if (getPieLegend() == 0 || getPieLegend() == 2) {
                            if (sum < 0) {
                                s = '(' + Double.toString(Math.round(-(sum / total * 1000)) / 10.0) + ")%";
                            } else {
                                s = Double.toString(Math.round((sum / total * 1000)) / 10.0) + '%';
                            }
                        }
                        String s2 = "";
                        // The total row sums only the legend values shown, so it stays 0 when
                        // pieLegend is 0 or 3.
                        if (getPieLegend() == 1 || getPieLegend() == 2) {
                            s2 = (d.format(sum));

                            pieLegendTotal += sum;
                        }

                        // pieLegend 0 shows the percent only, 1 the value only, 2 both, and 3
                        // neither. With 2, the value is moved left by the width of "100.00   " so
                        // it clears the percent column.
                        if (getPieLegend() != 3) {
                            if (getPieLegend() == 1) {
                                canvas.drawText(s2, upperX3 - lMetrics2.stringWidth(s2) + offsetX, fixedY + offsetY);
                            }
                            if (getPieLegend() == 2) {
                                canvas.drawText(s2, upperX3 - lMetrics2.stringWidth(s2) - lMetrics2.stringWidth("100.00   ") + offsetX, fixedY + offsetY);
                            }
                            if (getPieLegend() == 0 || getPieLegend() == 2) {
                                canvas.drawText(s, upperX3 - lMetrics2.stringWidth(s) + offsetX, fixedY + offsetY);
                            }
                        }

                        fixedY = fixedY + height2;

                        if (values.length > 1) {
                            break;
                        }
                    }
                }

                //total area

                if (getPieLegend() != 3) {

                    // This separator runs one ascent above the baseline of the total row, across
                    // the text and number columns.
                    canvas.fillRect(upperX2 + offsetX, fixedY - above + offsetY, upperX3 + offsetX, fixedY - above + offsetY);

                    canvas.drawText(engine.getMsg("LegendTotalText"), upperX2 + offsetX, fixedY + offsetY);
                    String s2 = d.format(pieLegendTotal);
                    if (getPieLegend() == 1) {
                        canvas.drawText(s2, upperX3 - lMetrics2.stringWidth(s2) + offsetX, fixedY + offsetY);
                    }
                    if (getPieLegend() == 2) {

                        canvas.drawText(s2, upperX3 - lMetrics2.stringWidth(s2) - lMetrics2.stringWidth("100.00   ") + offsetX, fixedY + offsetY);
                    }
                    if (getPieLegend() == 0 || getPieLegend() == 2) {
                        // The total percentage is printed as a fixed string, not computed from the
                        // sums.
                        canvas.drawText("100.0%", upperX3 - lMetrics2.stringWidth("100.0%") + offsetX, fixedY + offsetY);
                    }
                }
            } //end if legend

            areaWidth = tempWidth;
            areaHeight = tempHeight;
            drawTitles();
        } catch (Throwable ex) {
            BaseUtils.printStackTrace(ex);
        }

        // labels is cleared after each drawing that reaches this point, so it has to be set again
        // before the next draw. The early returns above leave it as it was.
        labels = null;
    }

}
