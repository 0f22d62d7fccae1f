package com.inet.report;

import com.inet.report.list.ObjectList;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Chart element that lays out its plot area, derives axis steps and tick counts, and draws a 3D
 * axis box with labels.
 */
public class Chart extends Element {
    /**
     * -1 turns off the percentage-based left margin in computeBounds. 100 is the base that
     * percentOfChartWidthForXLabel is measured against.
     */
    private static final int X_AXIS_LABEL_NONE = -1;
    private static final int X_AXIS_LABEL_ALL = 100;
    private boolean dirty3 = false;
    private String title = "";
    private String subTitleFontName = "";
    private String footnoteFontName = "";
    private String yAxisFontName = "";
    private String yAxisFontName2 = "";
    ObjectList groups;
    private Rectangle legendBounds = null;
    private boolean nodManual;
    int seriesCount2;
    private String[] categoryNames2;
    private double[][] dataValues2;
    private int plotLeft;
    private int plotTop;
    private int plotRight;
    private int plotBottom;
    private int plotWidth;
    private int plotHeight;
    private int categoryCount;
    private int seriesCount;
    private double categoryStep;
    private double scale;
    private double cellDepth;
    private int axisTickCount;
    private int axisLeftPos;
    private int tickCount;
    private int minOffset;
    private int axisBottomPos;
    private double axisMax;
    private boolean defaultScale;
    private boolean hasData;
    private int percentOfChartWidthForXLabel = X_AXIS_LABEL_ALL;
    private int chartWidth;
    private int chartHeight;
    private int dragStartX;
    private int bottomOffset;
    private int barGap;
    private ImageDrawer painter;
    private double totalScale;
    private double cosAngle;
    private double sinTilt;
    int offsetX2;
    int offsetY2;
    private double dataMax;
    private double dataMin;
    private double axisStep;
    private double adaptedLineValue;
    private final int[] candidateDivisions;

    private double draw3DAxes() {
        double axisValueRange = 0.0;
        try {
            double viewAngle = 0.7853981633974483;
            double tiltAngle;
            // The tilt follows the chart's aspect ratio but is capped at 45 degrees. chartHeight /
            // 2 is integer division. Example: 400 x 800 gives atan(200 / 800), about 0.245 rad.
            if ((tiltAngle = Math.atan((double) (this.chartHeight / 2) / this.chartWidth)) > 0.7853981633974483) {
                tiltAngle = 0.7853981633974483;
            }
            // This thickness of 3 * barGap is used for the floor and the walls. computeBounds
            // reserves the same amount for the 3D styles.
            this.axisTickCount = 3 * this.barGap;
            // The trigonometric values are narrowed to float precision before being stored as
            // doubles.
            this.totalScale = (float) Math.sin(viewAngle);
            this.cosAngle = (float) Math.cos(viewAngle);
            this.sinTilt = (float) Math.sin(tiltAngle);
            this.offsetX2 = this.xPosition;
            this.offsetY2 = this.yPosition;
            int wallHeight = this.chartHeight / 3;
            int floorWidth;
            // Caps the floor so its projected height stays within a sixth of the chart height.
            // Example: 1000 x 300 gives a tilt sine of about 0.148, so 500 * 0.707 * 0.148 = 52.4
            // exceeds 50 and floorWidth drops to 476.
            if ((floorWidth = this.chartWidth / 2) * this.totalScale * this.sinTilt > this.chartHeight / 6) {
                floorWidth = (int) (this.chartHeight / 6 / (this.totalScale * this.sinTilt));
            }
            // At 45 degrees cos and sin are equal, so the depth is about floorWidth plus the
            // thickness. It is then capped like the floor.
            this.axisLeftPos = (int) (this.cosAngle * (floorWidth + this.axisTickCount) / this.totalScale);
            if (this.axisLeftPos * this.cosAngle * this.sinTilt > this.chartHeight / 6 + this.axisTickCount) {
                this.axisLeftPos = (int) ((this.chartHeight / 6 + this.axisTickCount) / (this.cosAngle * this.sinTilt));
            }
            this.dragStartX = this.chartWidth / 2 - (int) Math.round(this.cosAngle * floorWidth);
            this.bottomOffset = this.chartHeight / 3 * 2;

            // Faces are filled back to front, so later fills cover earlier ones. Reordering them
            // changes which edges remain visible. Each projected point is shifted by offsetX2 and
            // offsetY2, set above from the element position.
            this.painter.setColor(Color.lightGray);
            Polygon floorLeftSide = new Polygon();
            Point point = projectPoint(0, 0, 0);
            floorLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, 0, this.axisLeftPos);
            floorLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, this.axisTickCount, this.axisLeftPos);
            floorLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, this.axisTickCount, 0);
            floorLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(floorLeftSide);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(floorLeftSide);

            this.painter.setColor(Color.lightGray);
            Polygon wallLeftSide = new Polygon();
            point = projectPoint(0, this.axisTickCount, 0);
            wallLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, wallHeight, 0);
            wallLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, wallHeight, this.axisTickCount);
            wallLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, this.axisTickCount, this.axisTickCount);
            wallLeftSide.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(wallLeftSide);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(wallLeftSide);

            this.painter.setColor(Color.white);
            Polygon wallTop = new Polygon();
            point = projectPoint(0, wallHeight, 0);
            wallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, wallHeight, 0);
            wallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, wallHeight, this.axisTickCount);
            wallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, wallHeight, this.axisTickCount);
            wallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(wallTop);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(wallTop);

            this.painter.setColor(Color.white);
            Polygon sideWallTop = new Polygon();
            point = projectPoint(floorWidth, wallHeight, this.axisTickCount);
            sideWallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, wallHeight, this.axisLeftPos);
            sideWallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisLeftPos);
            sideWallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisTickCount);
            sideWallTop.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(sideWallTop);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(sideWallTop);

            this.painter.setColor(Color.gray);
            Polygon backWallFace = new Polygon();
            point = projectPoint(0, this.axisTickCount, this.axisTickCount);
            backWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, wallHeight, this.axisTickCount);
            backWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisTickCount);
            backWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, this.axisTickCount);
            backWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(backWallFace);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(backWallFace);

            this.painter.setColor(Color.lightGray);
            Polygon sideWallFace = new Polygon();
            point = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, this.axisTickCount);
            sideWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisTickCount);
            sideWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisLeftPos);
            sideWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, this.axisLeftPos);
            sideWallFace.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(sideWallFace);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(sideWallFace);

            this.painter.setColor(Color.gray);
            Polygon floorFront = new Polygon();
            point = projectPoint(0, 0, this.axisLeftPos);
            floorFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(0, this.axisTickCount, this.axisLeftPos);
            floorFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, this.axisTickCount, this.axisLeftPos);
            floorFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, 0, this.axisLeftPos);
            floorFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(floorFront);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(floorFront);

            this.painter.setColor(Color.gray);
            Polygon sideWallFront = new Polygon();
            point = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, this.axisLeftPos);
            sideWallFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth - this.axisTickCount, wallHeight, this.axisLeftPos);
            sideWallFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, wallHeight, this.axisLeftPos);
            sideWallFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            point = projectPoint(floorWidth, this.axisTickCount, this.axisLeftPos);
            sideWallFront.addPoint(point.x + this.offsetX2, point.y + this.offsetY2);
            this.painter.fillPolygon(sideWallFront);
            this.painter.setColor(Color.black);
            this.painter.drawPolygon(sideWallFront);

            // The empty box is drawn before these returns, so a chart without data still shows its
            // walls and floor and returns 0.
            if (this.dataValues2 == null) {
                return 0;
            }

            if (this.dataValues2.length == 0) {
                return 0;
            }

            if (this.dataValues2[0].length == 0) {
                return 0;
            }

            this.categoryCount = this.categoryNames2.length;
            if (this.categoryCount <= 0) {
                return 0;
            }

            // Example: a floor of 476 with thickness 30 and 4 categories gives cells 111.5 wide.
            this.categoryStep = (double) (floorWidth - this.axisTickCount) / this.categoryCount;
            this.seriesCount = this.dataValues2.length;
            this.cellDepth = (double) (this.axisLeftPos - this.axisTickCount) / this.seriesCount;
            if (this.dirty3) {
                this.painter.setColor(Color.black);

                // Starting at 1 skips the outer edges, which the face outlines have already drawn.
                for (int index = 1; index < this.categoryCount; ++index) {
                    int x = (int) (index * this.categoryStep);
                    Point from = projectPoint(x, this.axisTickCount, this.axisTickCount);
                    Point to = projectPoint(x, this.axisTickCount, this.axisLeftPos);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(x, wallHeight, this.axisTickCount);
                    to = projectPoint(x, this.axisTickCount, this.axisTickCount);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(x, this.axisTickCount, this.axisLeftPos);
                    to = projectPoint(x, 0, this.axisLeftPos);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                }

                this.painter.setColor(Color.black);

                for (int index = 1; index < this.seriesCount; ++index) {
                    int z = (int) (this.axisTickCount + index * this.cellDepth);
                    Point from = projectPoint(0, this.axisTickCount, z);
                    Point to = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, z);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(floorWidth - this.axisTickCount, wallHeight, z);
                    to = projectPoint(floorWidth - this.axisTickCount, this.axisTickCount, z);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(0, this.axisTickCount, z);
                    to = projectPoint(0, 0, z);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                }
            }

            // Clearing hasData makes computeScale skip the per-category sums, so the 3D axis range
            // covers the individual values only.
            this.hasData = false;
            // computeScale sets tickCount, minOffset and axisBottomPos through computeNiceStep.
            // The scale on the next line reads tickCount, so this call must come first.
            axisValueRange = this.computeScale(0, this.seriesCount, 1, this.categoryCount);
            this.scale = (double) (wallHeight - this.axisTickCount) / this.tickCount;
            if (this.getShowDataGridlines()) {
                for (int index = 1; index < this.tickCount; ++index) {
                    int y = (int) (index * this.scale) + this.axisTickCount;
                    Point from = projectPoint(0, y, 0);
                    Point to = projectPoint(0, y, this.axisTickCount);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(0, y, this.axisTickCount);
                    to = projectPoint(floorWidth - this.axisTickCount, y, this.axisTickCount);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(floorWidth - this.axisTickCount, y, this.axisTickCount);
                    to = projectPoint(floorWidth - this.axisTickCount, y, this.axisLeftPos);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                    from = projectPoint(floorWidth - this.axisTickCount, y, this.axisLeftPos);
                    to = projectPoint(floorWidth, y, this.axisLeftPos);
                    this.painter.drawLine(from.x + this.offsetX2, from.y + this.offsetY2, to.x + this.offsetX2, to.y + this.offsetY2);
                }
            }

            String fontName = "SansSerif";
            int fontStyle = 0;
            // the size is kept at 15 times the font size and divided back when the font is set
            int fontSize;
            // In scaled units the size is held between 120 and 240, which is 8 to 16 points after
            // dividing by 15.
            if ((fontSize = (int) this.scale - 15) > 240) {
                fontSize = 240;
            }

            if (fontSize < 120) {
                fontSize = 120;
            }

            // The key-446 font is used only when yAxisFontName is not blank. Otherwise only the
            // name from yAxisFontName2 applies, with a plain style.
            if (this.getFontForKey(446) != null && this.yAxisFontName.trim().length() != 0) {
                fontName = this.getFontForKey(446).getName();
                fontStyle = this.getFontForKey(446).getStyle();
                fontSize = this.getFontForKey(446).getSize() * 15;
            } else if (this.yAxisFontName2.trim().length() != 0) {
                fontName = this.yAxisFontName2.trim();
            }

            this.setFontYAxis(new Font(fontName, fontStyle, fontSize / 15));
            // The metrics are built at the scaled size, so label widths are measured in the same
            // units as the 75-unit gap to the axis.
            FontMetrics metrics = this.createFontMetrics(fontName, fontStyle, fontSize);
            // computeScale leaves the power-of-ten exponent in axisMax, and the label formula
            // below uses axisMax as a multiplier. It must be reset to 1 here, after that call.
            this.axisMax = 1.0D;
            double rangeStart = 0.0D;
            if (!this.getAutoRange()) {
                rangeStart = this.getDataValuesMin();
            }

            double value = 0.0D;

            for (int tick = 0; tick <= this.tickCount; ++tick) {
                // With a manual range the first and last labels show the exact minimum and
                // maximum, not a computed multiple.
                if (!this.getAutoRange() && (tick == 0 || tick == this.tickCount)) {
                    if (tick == 0) {
                        value = this.getDataValuesMin();
                    }

                    if (tick == this.tickCount) {
                        value = this.getDataValuesMax();
                    }
                } else {
                    // axisMax was reset to 1 just above and the step came from computeScale. On
                    // the automatic path this reduces to (minOffset + tick) * step + rangeStart.
                    // Example: minOffset 0 and step 20 label tick 3 as 60.
                    value = (this.axisBottomPos - (this.tickCount - tick)) * axisValueRange * this.axisMax + rangeStart;
                }

                // Percentages are multiplied by 100 for the label only.
                if (isPercentFormat(this.getNumberFormat())) {
                    value *= 100.0D;
                }

                String label = formatValueWithFormat(this.getNumberFormat(), value, 100);
                // Subtracting half the scaled font size centers the label on its tick.
                int y = (int) (this.axisTickCount + tick * this.scale - fontSize / 2);
                if (this.getDataAxisLeft()) {
                    Point anchor = projectPoint(0, y, 0);
                    this.painter.drawString(label, anchor.x - 75 - metrics.stringWidth(label) + this.offsetX2, anchor.y + this.offsetY2);
                }

                if (this.getDataAxisRight()) {
                    Point anchor = projectPoint(floorWidth, y, this.axisLeftPos);
                    this.painter.drawString(label, anchor.x + 75 + this.offsetX2, anchor.y + this.offsetY2);
                }
            }
        } catch (Throwable e) {
            ReportLogger.error(e);
        }

        return axisValueRange;
    }

    private void computeBounds() {
        // Default plot margins are 10% left, 10% top (20% with a title), right edge at 90% and
        // bottom edge at 80%.
        this.plotLeft = this.xPosition + this.chartWidth / 10;
        if (this.getHorizontal() && this.percentOfChartWidthForXLabel != X_AXIS_LABEL_NONE && this.getGroupAxisBottom() && this.getLegendPosition() != 4 && this.getStyle() != 1862 && this.getStyle() != 2394 && this.getStyle() != 2128 && this.getStyle() != 2129 && this.getStyle() != 2660 && this.getStyle() != 2661) {
            // The left margin becomes percentOfChartWidthForXLabel percent of the width. Example:
            // 25 on a 1000-wide chart gives 1000 / (100 / 25) = 250.
            this.plotLeft = this.xPosition + (int)((double)this.chartWidth / ((double)X_AXIS_LABEL_ALL / (double)this.percentOfChartWidthForXLabel));
        }

        this.plotTop = this.yPosition + this.chartHeight / 10;
        if (this.title != null && this.title.length() > 0) {
            this.plotTop += this.chartHeight / 10;
        }

        this.plotRight = this.xPosition + this.chartWidth * 9 / 10;
        this.plotBottom = this.yPosition + this.chartHeight * 8 / 10;
        if (this.legendBounds != null) {
            int depthOffset = 0;
            // These styles draw with depth, so the 3 * barGap thickness is reserved next to the
            // legend.
            if (this.getStyle() == 3 || this.getStyle() == 4 || this.getStyle() == 5 || this.getStyle() == 534 || this.getStyle() == 535) {
                depthOffset = 3 * this.barGap;
            }

            // Position 1 keeps the plot above legendBounds.y, position 3 keeps it left of
            // legendBounds.x, and position 4 starts it right of the legend. Any other position
            // keeps the defaults.
            switch(this.getLegendPosition()) {
                case 1:
                    this.plotBottom = this.legendBounds.y - this.chartHeight / 10 - 75;
                    break;
                case 3:
                    this.plotRight = this.legendBounds.x - depthOffset - 160;
                    break;
                case 4:
                    this.plotLeft = this.legendBounds.x + this.legendBounds.width + this.chartWidth / 10 - 75;
                    this.plotRight += this.chartWidth / 20 - depthOffset - 75;
            }
        }

        this.plotWidth = this.plotRight - this.plotLeft;
        this.plotHeight = this.plotBottom - this.plotTop;
    }

    private double computeScale(int firstSeries, int endSeries, int seriesStep, int categories) {
        if (!this.getAutoRange()) {
            // A manual range with equal ends is widened by a tenth of the maximum on both sides.
            // Example: 50 becomes 45..55. At 0 the ends stay equal.
            if (this.getDataValuesMin() == this.getDataValuesMax()) {
                this.setDataMaximum(this.getDataValuesMax() + this.getDataValuesMax() / 10.0D);
                this.setDataMinimum(this.getDataValuesMin() - this.getDataValuesMax() / 10.0D);
            }

            this.dataMin = this.getDataValuesMin();
            this.dataMax = this.getDataValuesMax();
        } else {
            // Seeded from the first value of firstSeries, so at least one category is required.
            this.dataMin = this.dataMax = this.dataValues2[firstSeries][0];

            for (int series = firstSeries; series < endSeries; series += seriesStep) {
                for (int category = 0; category < categories; ++category) {
                    double value;
                    if (this.dataMin > (value = this.dataValues2[series][category])) {
                        this.dataMin = value;
                    }

                    if (this.dataMax < value) {
                        this.dataMax = value;
                    }
                }

                // Checked after each series. An all-zero scan so far gets a maximum of 7, so the
                // range is not empty.
                if (this.dataMax == this.dataMin && this.dataMin == 0.0D) {
                    this.dataMax = 7.0D;
                }
            }

            // When hasData is set, each category's sum over all series must also fit inside the
            // range.
            if (this.hasData) {
                // the sums over all series of a category must fit as well
                for (int category = 0; category < this.dataValues2[0].length; ++category) {
                    double sum = 0.0D;

                    for (int series = 0; series < this.dataValues2.length; ++series) {
                        sum += this.dataValues2[series][category];
                    }

                    if (this.dataMax < sum) {
                        this.dataMax = sum;
                    }

                    if (this.dataMin > sum) {
                        this.dataMin = sum;
                    }
                }
            }

            if (this.dataMax == this.dataMin) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    this.dataMin = 0.0D;
                }
            }

            if (this.dataMax == this.dataMin) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    this.dataMax = 1.0D;
                }
            }

            // Unless the data axis scales itself, non-negative data starts at zero. Styles 1862
            // and 2394 are excluded.
            if (!this.getAutoScaleDataAxis() && this.dataMin >= 0.0D && this.getStyle() != 1862 && this.getStyle() != 2394) {
                this.dataMin = 0.0D;
            }
        }

        this.axisStep = this.computeNiceStep(this.dataMin, this.dataMax);
        return this.axisStep;
    }

    private double computeAxisStep(int firstSeries, int endSeries, int seriesStep, int categories) {
        // Only formats 0, 3, 9 and 10 are kept; any other format is reset to 0.
        switch(this.getNumberFormat()) {
            case 0:
            case 3:
            case 9:
            case 10:
                break;
            default:
                this.setNumberFormat(0);
        }

        // The line value is multiplied by 1000 under format 9 and by 1e6 under format 10.
        double step = this.adaptedLineValue;
        if (this.getNumberFormat() == 9) {
            step *= 1000.0D;
        }

        if (this.getNumberFormat() == 10) {
            step *= 1.0E6D;
        }

        if (!this.getAutoRange()) {
            this.getDataValuesMin();
            this.getDataValuesMax();
            this.dataMin = this.getDataValuesMin();
            this.dataMax = this.getDataValuesMax();
            if (this.getDataValuesMin() == this.getDataValuesMax()) {
                this.dataMax += step;
            }

            double range;
            // A range smaller than one step would give no division. The step becomes half the
            // range rounded to two places, it is kept in adaptedLineValue, and the format is reset
            // to 0. Example: range 3 with step 5 gives a step of 1.5.
            if ((range = Math.abs(this.dataMax - this.dataMin)) < step) {
                step = round(range / 2.0D, 2);
                this.adaptedLineValue = step;
                this.setNumberFormat(0);
            }
        } else {
            this.dataMin = this.dataMax = this.dataValues2[firstSeries][0];

            for (int series = firstSeries; series < endSeries; series += seriesStep) {
                for (int category = 0; category < categories; ++category) {
                    double value;
                    if (this.dataMin > (value = this.dataValues2[series][category])) {
                        this.dataMin = value;
                    }

                    if (this.dataMax < value) {
                        this.dataMax = value;
                    }
                }

                if (this.dataMax == this.dataMin && this.dataMin == 0.0D) {
                    this.dataMax = step;
                }
            }

            if (this.hasData) {
                for (int category = 0; category < this.dataValues2[0].length; ++category) {
                    double sum = 0.0D;

                    for (int series = 0; series < this.dataValues2.length; ++series) {
                        sum += this.dataValues2[series][category];
                    }

                    // Unlike computeScale, only the maximum is raised by the category sums here.
                    if (this.dataMax < sum) {
                        this.dataMax = sum;
                    }
                }
            }

            if (this.dataMax == this.dataMin) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    this.dataMin = 0.0D;
                }
            }

            if (this.dataMax == this.dataMin) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    this.dataMax = 1.0D;
                }
            }

            if (!this.getAutoScaleDataAxis() && this.dataMin >= 0.0D && this.getStyle() != 1862 && this.getStyle() != 2394) {
                this.dataMin = 0.0D;
            }
        }

        if (this.getAutoRange() && this.dataMin == this.dataMax) {
            this.dataMax += step;
        }

        // Example: 0..100 with step 30 stores int(3.33) = 3 divisions.
        this.setNumberOfDivisions((int)Math.abs((this.dataMax - this.dataMin) / step));
        this.minOffset = (int)(this.dataMin / step);
        this.axisBottomPos = (int)(this.dataMax / step) + 1;
        this.tickCount = this.axisBottomPos - this.minOffset;
        // With a manual range the ticks are counted by stepping from the minimum until the maximum
        // is reached, so the last division may be partial. Example: 0..100 with step 30 walks 0,
        // 30, 60, 90, giving tickCount 4 and a final value of 120; the remainder is 100 - 90 = 10,
        // so lastFraction is 1/3 and the scale is plotHeight / 3.33.
        if (!this.getAutoRange()) {
            this.tickCount = 0;

            double value;
            for (value = this.dataMin; value < this.dataMax; value += step) {
                ++this.tickCount;
            }

            // part of a full step that the last division covers
            double remainder = this.dataMax - (value - step);
            double lastFraction = remainder / step;
            if (!this.getHorizontal()) {
                this.scale = (double)this.plotHeight / ((double)(this.tickCount - 1) + lastFraction);
            } else {
                this.scale = (double)this.plotWidth / ((double)(this.tickCount - 1) + lastFraction);
            }
        }

        return step;
    }

    /**
     * Returns 0 when value is an exact multiple of step, otherwise value minus the largest
     * multiple below it. Example: value 23, step 5 stops at 25 and returns 3. A value below step
     * returns itself.
     */
    private static double nearestStepOffset(double value, double step) {
        double bound;
        for (bound = step; bound < value; bound += step) {
        }

        if (value == bound) {
            return 0.0D;
        } else {
            return value - (bound - step);
        }
    }

    private int pickDivisionCount(double minValue, double maxValue) {
        double range = maxValue - minValue;
        // A range of 0, 1 or 2 is used directly as the count. A result of 0 is replaced by 7 in
        // computeNiceStep.
        if (range == 0.0D || range == 1.0D || range == 2.0D) {
            return (int)range;
        } else {
            // Exact divisibility is tried in the preference order 5, 6, 7, 8, 4, 9, 3, and the
            // first exact fit wins.
            double[] offsets = new double[7];
            offsets[0] = nearestStepOffset(range, 5.0D);
            if (offsets[0] == 0.0D) {
                return 5;
            } else {
                offsets[1] = nearestStepOffset(range, 6.0D);
                if (offsets[1] == 0.0D) {
                    return 6;
                } else {
                    offsets[2] = nearestStepOffset(range, 7.0D);
                    if (offsets[2] == 0.0D) {
                        return 7;
                    } else {
                        offsets[3] = nearestStepOffset(range, 8.0D);
                        if (offsets[3] == 0.0D) {
                            return 8;
                        } else {
                            offsets[4] = nearestStepOffset(range, 4.0D);
                            if (offsets[4] == 0.0D) {
                                return 4;
                            } else {
                                offsets[5] = nearestStepOffset(range, 9.0D);
                                if (offsets[5] == 0.0D) {
                                    return 9;
                                } else {
                                    offsets[6] = nearestStepOffset(range, 3.0D);
                                    if (offsets[6] == 0.0D) {
                                        return 3;
                                    } else {
                                        int best = -1;
                                        double smallest = Double.MAX_VALUE;

                                        // No candidate divides the range exactly, so this takes
                                        // the smallest remainder; the strict < keeps the earliest
                                        // on a tie. Example: range 23 leaves remainders 3, 5, 2,
                                        // 7, 3, 5, 2, and index 2 wins over index 6. best indexes
                                        // the order tried above (5, 6, 7, 8, 4, 9, 3), so
                                        // candidateDivisions has to follow that same order.
                                        for (int index = 0; index < 7; ++index) {
                                            if (offsets[index] < smallest) {
                                                smallest = offsets[index];
                                                best = index;
                                            }
                                        }

                                        return this.candidateDivisions[best];
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private double computeNiceStep(double minValue, double maxValue) {
        // A fixed 0..100 axis in five steps of 20.
        if (this.defaultScale) {
            this.minOffset = 0;
            this.axisBottomPos = 5;
            this.tickCount = 5;
            return 20.0;
        }

        int divisions = this.getNumberOfDivisions();

        if (!this.nodManual) {
            divisions = this.pickDivisionCount(minValue, maxValue);
        }

        if (divisions <= 0) {
            divisions = 7;
        }

        // A manual range counts one extra division here. The block at the end sets tickCount from
        // that raised count and then decrements it, so the stored count matches the original.
        if (!this.getAutoRange()) {
            ++divisions;
        }

        if (divisions == 1 && this.getAutoRange() && this.nodManual) {
            ++divisions;
        }

        // With an automatic range the maximum is clamped to at least 0. A negative minimum is
        // pushed down by one division so the lowest value does not sit on the axis edge. Example:
        // -10..40 with 5 divisions becomes -22.5..40.
        if (this.getAutoRange()) {
            if (maxValue < 0.0) {
                maxValue = 0.0;
            }

            if (minValue < 0.0) {
                minValue -= (maxValue - minValue) / (divisions - 1);
            }
        }

        double dataRange = maxValue - minValue;

        // Equal ends would give a zero range, so the range is made proportional to the value
        // instead. Example: 4..4 with 5 divisions gives 30. Both ends at 0 still give 0.
        if (maxValue == minValue) {
            dataRange = 1.5 * divisions * minValue;
        }

        double roughInterval = Math.abs(dataRange / divisions);

        if (!this.getAutoRange()) {
            this.axisMax = 1.0;
        }

        // Style 5002 starts one interval lower whenever that keeps the minimum non-negative.
        if (this.getStyle() == 5002 && (minValue - roughInterval) >= 0.0) {
            minValue -= roughInterval;
        }

        double niceInterval = roughInterval;

        if (this.getAutoRange()) {
            this.axisMax = 0.0;

            // Rounds the interval to one significant digit. The value is scaled into [1, 10) by
            // its power of ten, rounded, then scaled back. Example: 0.0347 has exponent -2,
            // becomes 3.47, rounds to 3 and gives 0.03. 2360 gives 2000, and 9.6 rounds up to a
            // full 10 times the power. axisMax is left holding the exponent.
            if (roughInterval != 0.0) {
                // round the interval to one significant digit
                this.axisMax = Math.floor(Math.log(roughInterval) / Math.log(10.0));

                if (this.axisMax > 0.0) {
                    for (int i = 0; i < this.axisMax; ++i) {
                        roughInterval *= 0.1;
                    }
                } else {
                    for (int i = 0; i > this.axisMax; --i) {
                        roughInterval *= 10;
                    }
                }

                if ((roughInterval = (double) Math.round(roughInterval)) + 0.001 < 1.0) {
                    roughInterval = 1.0;
                }

                if (this.axisMax > 0.0) {
                    for (int i = 0; i < this.axisMax; ++i) {
                        roughInterval *= 10.0;
                    }
                } else {
                    for (int i = 0; i > this.axisMax; --i) {
                        roughInterval *= 0.1;
                    }
                }

                niceInterval = roughInterval;
            }
        }

        // Axis ends are whole multiples of the interval. Example: 0..93 with interval 20 gives
        // minOffset 0, axisBottomPos 5 and tickCount 5, so the axis runs 0..100. The int cast
        // truncates toward zero, so -22.5 / 20 gives -1.
        this.minOffset = (int) (minValue / niceInterval);
        this.axisBottomPos = (int) (maxValue / niceInterval) + 1;
        this.tickCount = this.axisBottomPos - this.minOffset;

        // A manual division count with an automatic range may not land on exactly divisions + 1
        // ticks. This retries with fewer divisions over the same dataRange, forcing tickCount to
        // divisions + 1, until axisBottomPos * niceInterval reaches maxValue. If no attempt
        // reaches it, the last attempt stays in effect.
        if (this.getAutoRange() && this.nodManual && divisions + 1 != this.tickCount) {

            for (int iter = 1; iter < divisions; ++iter) {
                roughInterval = Math.abs(dataRange / (divisions - iter));

                if (roughInterval != 0.0) {
                    this.axisMax = Math.floor(Math.log(roughInterval) / Math.log(10.0));

                    if (this.axisMax > 0.0) {
                        for (int j = 0; j < this.axisMax; ++j) {
                            roughInterval *= 0.1;
                        }
                    } else {
                        for (int j = 0; j > this.axisMax; --j) {
                            roughInterval *= 10;
                        }
                    }

                    if ((roughInterval = (double) Math.round(roughInterval)) + 0.001 < 1.0) {
                        roughInterval = 1.0;
                    }

                    if (this.axisMax > 0.0) {
                        for (int j = 0; j < this.axisMax; ++j) {
                            roughInterval *= 10.0;
                        }
                    } else {
                        for (int j = 0; j > this.axisMax; --j) {
                            roughInterval *= 0.1;
                        }
                    }
                }

                niceInterval = roughInterval;

                this.minOffset = (int) (minValue / niceInterval);
                this.tickCount = divisions + 1;
                this.axisBottomPos = this.minOffset + this.tickCount;
                this.axisMax = Math.floor(Math.log(niceInterval) / Math.log(10.0));

                if (this.axisBottomPos * niceInterval >= maxValue) {
                    break;
                }
            }
        }

        if (!this.getAutoRange()) {
            this.axisBottomPos = divisions;
            this.tickCount = this.axisBottomPos;
            --divisions;
        }

        // Equal ends with an automatic range spread the single interval over divisions - 1 parts.
        if (this.getAutoRange() && minValue == maxValue) {
            this.axisBottomPos = divisions;
            this.tickCount = this.axisBottomPos;
            niceInterval /= --divisions;
        }

        // nodManual is forced on only around this write and then restored, so the caller's manual
        // or automatic setting is unchanged.
        final boolean nodManualSaved = getNodManual();
        setNodManual(true);
        setNumberOfDivisions(divisions);
        setNodManual(nodManualSaved);

        return niceInterval;
    }


}
