package com.inet.report;
import com.inet.lib.list.ObjectList;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Polygon;

public class Chart extends Element implements HyperlinkProperties {
    private int labelPosition = 0;
    FieldList seriesList;
    SummaryField[] summaryFields;
    private boolean useDoubleGroupMultiColors = true;
    private int labelGap = 60;
    private int labelWidth;
    private int labelWidth2;
    private int barSize;
    private double[][] values;
    private int plotLeft;
    private int plotTop;
    private int plotRight;
    private int plotBottom;
    private double categoryWidth;
    private double scale;
    private int rangeOffset;
    private int groupOrigin;
    private int barWidth;
    private int barLength;
    private boolean percentMode;
    private ChartPainter g;
    // position and length of the last bar drawn, reused when its side is painted
    private int firstIndex;
    private int dataCount;
    private int polyLength;

    /**
     * Draws one bar and either draws its value label or, for style 3, queues the label and its position in the given list.
     */
    private void drawBarWithLabel(ObjectList labelList, double curValue, double orgValue, double ci, int labelI, int groupI) {
        Polygon barPoly = new Polygon();
        double bigValue = curValue;
        // With data point mode 3 the label shows the original value instead of the scaled current
        // value.
        if (getDataPoints() == 3) {
            bigValue = orgValue;
        }
        double absValue = Math.abs(orgValue);
        int absCurValue;
        if (getAutoRange() || percentMode) {
            if (rangeOffset < 0 && percentMode == false && (getStyle() == 0 || getStyle() == 3)) {
                // With a negative auto range offset the bar is measured from zero, not from the
                // range start, so negative values give a negative barLength. Example: value 50, ci
                // 10, scale 20 gives 100 here, whereas the other branch with rangeOffset -3 would
                // give (5 + 3) * 20 = 160.
                barLength = (int) (curValue / ci * scale);
                absCurValue = (int) (absValue / ci * scale);
            } else {
                barLength = (int) (((curValue / ci) - rangeOffset) * scale);
                absCurValue = (int) (((absValue / ci) - rangeOffset) * scale);
            }
        } else {
            // Outside the fixed range a value is either dropped or clamped to the bound. When
            // dropped, barLength is reset to 0 so later side painting sees a zero-length bar, and
            // no label is produced.
            if (curValue < getDataValuesMin()) {
                if (!getDrawOutOfScale()) {
                    barLength = 0;
                    return;
                }
                curValue = getDataValuesMin();
            }
            if (curValue > getDataValuesMax()) {
                if (!getDrawOutOfScale()) {
                    barLength = 0;
                    return;
                }
                curValue = getDataValuesMax();
            }
            // absValue is clamped separately because it only sizes label offsets inside the bar
            // and must not exceed the axis either.
            if (absValue < getDataValuesMin()) {
                absValue = getDataValuesMin();
            }
            if (absValue > getDataValuesMax()) {
                absValue = getDataValuesMax();
            }
            // Fixed range: length is measured from the axis minimum. Example: min 0, value 40,
            // scale 5, ci 2 gives (40 - 0) * 5 / 2 = 100 pixels; the int cast truncates toward
            // zero.
            barLength = (int) (((curValue - getDataValuesMin()) * scale) / ci);
            absCurValue = (int) (((absValue - getDataValuesMin()) * scale) / ci);
        }
        String curLabel = getValueLabel(bigValue, labelI, groupI);
        // barWidth / 4 is integer division before widening, so barWidth 30 gives m = 7.0, not 7.5.
        // Bars in a group are spaced barWidth + m apart with an m / 2 lead-in, e.g. series 2
        // starts 2 * 37 + 3.5 pixels into its category.
        double m = barWidth / 4;
        int bl = barLength;
        g.setColor(getSeriesColor(groupI));
        if (getHorizontal() == false) {
            // Pixel position of the zero line when the axis starts below zero. Example: plotBottom
            // 500, rangeOffset -3, scale 20 gives 440.
            int lpos = plotBottom + (int) (rangeOffset * scale);
            if (getDescendingDataAxis() == true) {
                if (getGroupInReverseOrder() && getStyle() == 3) {
                    firstIndex = (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2);
                } else {
                    firstIndex = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
                }
                // With a descending axis the bar hangs from plotTop and grows by barLength.
                dataCount = plotTop;
                barPoly.addPoint(firstIndex, dataCount);
                barPoly.addPoint(firstIndex, dataCount + barLength);
                barPoly.addPoint(firstIndex + barWidth, dataCount + barLength);
                barPoly.addPoint(firstIndex + barWidth, dataCount);
                g.drawPolygon(barPoly);
            } else if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
                // A negative bar hangs below the zero line, so its length is made positive; a
                // positive bar starts bl above the zero line so the polygon spans lpos to lpos +
                // bl either way.
                if (barLength < 0) {
                    bl = -bl;
                } else {
                    lpos = lpos - bl;
                }

                firstIndex = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
                dataCount = lpos;
                barPoly.addPoint(firstIndex, dataCount);
                barPoly.addPoint(firstIndex, dataCount + bl);
                barPoly.addPoint(firstIndex + barWidth, dataCount + bl);
                barPoly.addPoint(firstIndex + barWidth, dataCount);
                g.drawPolygon(barPoly);
            } else {
                // Reversed group order mirrors the bar positions to the other side of groupOrigin.
                if (getGroupInReverseOrder()) {
                    firstIndex = (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2);
                } else {
                    firstIndex = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
                }
                dataCount = plotBottom - barLength;
                barPoly.addPoint(firstIndex, dataCount);
                barPoly.addPoint(firstIndex, plotBottom);
                barPoly.addPoint(firstIndex + barWidth, plotBottom);
                barPoly.addPoint(firstIndex + barWidth, dataCount);
                g.drawPolygon(barPoly);
            }
            g.setColor(Color.black);
            g.fillPolygon(barPoly);
            // Offset that centers the label across the bar, e.g. barWidth 30 and labelWidth 20
            // give 5; style 3 uses labelWidth2 instead.
            int Lpos2 = (barWidth - labelWidth) / 2;
            if (getStyle() == 3) {
                Lpos2 = (barWidth - labelWidth2) / 2;
            }
            if (curLabel != null) {
                int textYpos;
                if (getDescendingDataAxis() == false) {
                    if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
                        if (curValue < 0) {
                            textYpos = lpos + bl + barSize;
                            // Any labelPosition other than 1 to 3 keeps the default position set
                            // just before the switch.
                            switch (labelPosition) {
                                case 1:
                                    textYpos = lpos + bl - 30;
                                    break;
                                case 2:
                                    textYpos = lpos + bl - (absCurValue - barSize) / 2;
                                    break;
                                case 3:
                                    textYpos = lpos + bl - absCurValue + barSize;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            textYpos = lpos - 30;
                            switch (labelPosition) {
                                case 1:
                                    textYpos = lpos + barSize - 30;
                                    break;
                                case 2:
                                    textYpos = lpos + (absCurValue + barSize) / 2 - 30;
                                    break;
                                case 3:
                                    textYpos = lpos + absCurValue - labelGap;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        textYpos = plotBottom - barLength - labelGap;
                        switch (labelPosition) {
                            case 1:
                                textYpos = plotBottom - barLength + barSize;
                                break;
                            case 2:
                                textYpos = plotBottom - barLength + (absCurValue + barSize) / 2 - 30;
                                break;
                            case 3:
                                textYpos = plotBottom - barLength + absCurValue - labelGap;
                                break;
                            default:
                                break;
                        }
                    }
                    // Style 3 does not draw the label here; it appends exactly three entries, text
                    // then x then y, and whoever reads the list depends on that order.
                    if (getStyle() == 3) {
                        labelList.addElement(curLabel);
                        if (getGroupInReverseOrder()) {
                            labelList.addElement(new Integer((int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth - m) + m / 2 + Lpos2)));
                        } else {
                            labelList.addElement(new Integer((int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + Lpos2)));
                        }
                        labelList.addElement(new Integer(textYpos));
                    } else {
                        g.drawText(curLabel, (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + Lpos2), textYpos);
                    }
                } else {
                    textYpos = plotTop + barLength + barSize;
                    switch (labelPosition) {
                        case 1:
                            textYpos = plotTop + barLength - 60 + 15;
                            break;
                        case 2:
                            textYpos = plotTop + barLength - (absCurValue / 2 - (barSize / 2 - 30) - 15);
                            break;
                        case 3:
                            textYpos = plotTop + barLength - absCurValue + barSize;
                            break;
                        default:
                            break;
                    }
                    if (getGroupInReverseOrder() && getStyle() == 3) {
                        g.drawText(curLabel, (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2 + Lpos2), textYpos);
                    } else {
                        g.drawText(curLabel, (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + Lpos2), textYpos);
                    }
                }
            }
        } else {
            // Horizontal counterpart of the zero line: x moves right by the negative offset times
            // scale.
            int lpos = plotLeft - (int) (rangeOffset * scale);
            if (getDescendingDataAxis() == true) {
                // With a descending axis the bar grows leftwards from plotRight; polyLength keeps
                // the drawn length for later use.
                firstIndex = plotRight - barLength;
                if (getGroupInReverseOrder() && getStyle() == 3) {
                    dataCount = (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) - m / 2);
                } else {
                    dataCount = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
                }
                polyLength = barLength;
                barPoly.addPoint(firstIndex, dataCount);
                barPoly.addPoint(plotRight, dataCount);
                barPoly.addPoint(plotRight, dataCount + barWidth);
                barPoly.addPoint(firstIndex, dataCount + barWidth);
                g.drawPolygon(barPoly);
            } else if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
                // A negative horizontal bar starts bl to the left of the zero line and its length
                // is flipped positive.
                if (barLength < 0) {
                    lpos = lpos + bl;
                    bl = -bl;
                }

                firstIndex = lpos;
                dataCount = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
                polyLength = bl;
                barPoly.addPoint(firstIndex, dataCount);
                barPoly.addPoint(firstIndex + polyLength, dataCount);
                barPoly.addPoint(firstIndex + polyLength, dataCount + barWidth);
                barPoly.addPoint(firstIndex, dataCount + barWidth);
                g.drawPolygon(barPoly);
            } else {
                firstIndex = plotLeft;
                if (getGroupInReverseOrder()) {
                    dataCount = (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) - m / 2);
                } else {
                    dataCount = (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2);
                }
                polyLength = barLength;
                barPoly.addPoint(firstIndex, dataCount);
                barPoly.addPoint(firstIndex + polyLength, dataCount);
                barPoly.addPoint(firstIndex + polyLength, dataCount + barWidth);
                barPoly.addPoint(firstIndex, dataCount + barWidth);
                g.drawPolygon(barPoly);
            }
            g.setColor(Color.black);
            g.fillPolygon(barPoly);
            if (curLabel != null) {
                int textXpos;
                if (getDescendingDataAxis() == false) {
                    if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
                        if (curValue < 0) {
                            textXpos = lpos - 15 - labelWidth2;
                            switch (labelPosition) {
                                case 1:
                                    textXpos = lpos + 15;
                                    break;
                                case 2:
                                    textXpos = lpos + (absCurValue - labelWidth2) / 2;
                                    break;
                                case 3:
                                    textXpos = lpos + absCurValue - labelWidth2;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            textXpos = lpos + bl + getPointSize();
                            switch (labelPosition) {
                                case 1:
                                    textXpos = lpos + bl - 15 - labelWidth2;
                                    break;
                                case 2:
                                    textXpos = lpos + bl - (absCurValue + labelWidth2) / 2;
                                    break;
                                case 3:
                                    textXpos = lpos + bl - absCurValue + labelGap;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        textXpos = plotLeft + barLength + labelGap;
                        switch (labelPosition) {
                            case 1:
                                textXpos = plotLeft + barLength - labelWidth2 - 60 / 2;
                                break;
                            case 2:
                                textXpos = plotLeft + barLength - (absCurValue + labelWidth2) / 2;
                                break;
                            case 3:
                                textXpos = plotLeft + barLength - absCurValue + labelGap;
                                break;
                            default:
                                break;
                        }
                    }
                    int textYpos = (barWidth + labelWidth) / 2;
                    if (getStyle() == 3) {
                        // Centers the queued label vertically on the bar using the text height.
                        // Example: barWidth 40, barSize 10, height 20 gives 15.
                        int fudge = (barWidth + barSize - getLabelTextHeight()) / 2;
                        // Same three-entry order as the vertical case: text, x, then y.
                        labelList.addElement(curLabel);
                        labelList.addElement(new Integer(textXpos));
                        if (getGroupInReverseOrder()) {
                            labelList.addElement(new Integer((int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2 - fudge)));
                        } else {
                            labelList.addElement(new Integer((int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + fudge)));
                        }
                    } else {
                        g.drawText(curLabel, textXpos, (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + textYpos));
                    }
                } else {
                    // Descending horizontal axis: the default label sits to the left of the bar
                    // end, which lies at plotRight - barLength.
                    textXpos = plotRight - barLength - labelWidth2 - 15;
                    switch (labelPosition) {
                        case 1:
                            textXpos = plotRight - barLength + 60 / 2;
                            break;
                        case 2:
                            textXpos = plotRight - barLength + (absCurValue - labelWidth2) / 2;
                            break;
                        case 3:
                            textXpos = plotRight - barLength + absCurValue - labelWidth2 - 15;
                            break;
                        default:
                            break;
                    }
                    if (getGroupInReverseOrder() && getStyle() == 3) {
                        g.drawText(curLabel, textXpos, (int) (groupOrigin - labelI * categoryWidth - groupI * (barWidth + m) + m / 2 + (barWidth + labelWidth) / 2));
                    } else {
                        g.drawText(curLabel, textXpos, (int) (groupOrigin + labelI * categoryWidth + groupI * (barWidth + m) + m / 2 + (barWidth + labelWidth) / 2));
                    }
                }
            }
        }
    }

    /**
     * Draws the 3D side faces of a bar whose position is computed from the axis and series index.
     */
    private void drawBarSide(ChartPainter graphics, int px, int py, int curAxis, int curSeries, boolean force3D) {
        double m = barWidth / 4;

        // With a single series in styles 3 to 5 the side is colored per category, or with color 0
        // for double groups without multi colors; otherwise per series. darker() shades the side
        // against the front face.
        if (values.length == 1 && (getStyle() == 3 || getStyle() == 4 || getStyle() == 5)) {
            if (getIsDoubleGroup() && useDoubleGroupMultiColors == false) {
                this.g.setColor(getSeriesColor(0).darker());
            } else {
                this.g.setColor(getSeriesColor(curAxis).darker());
            }
        } else {
            this.g.setColor(getSeriesColor(curSeries).darker());
        }

        Polygon b1 = new Polygon();
        Polygon b2 = new Polygon();
        int bl = barLength;
        if (getHorizontal() == false) {
            // Only style 3 offsets each series inside its category; other styles use the category
            // start.
            int xpos = (int) (groupOrigin + curAxis * categoryWidth) - 15;
            if (getStyle() == 3) {
                if (getGroupInReverseOrder()) {
                    xpos = (int) (groupOrigin - curAxis * categoryWidth - curSeries * (barWidth + m) + m / 4);
                } else {
                    xpos = (int) (groupOrigin + curAxis * categoryWidth + curSeries * (barWidth + m) + m / 2);
                }
            }
            int ypos = plotBottom - barLength;
            int ybottom = plotBottom;
            // Only style 3 measures the side from the zero line here, with the same sign handling
            // as the bar itself.
            if (rangeOffset < 0 && (getStyle() == 3) && getAutoRange()) {
                ypos = plotBottom + (int) (rangeOffset * scale);
                if (barLength < 0) {
                    ybottom = ypos - bl;
                } else {
                    ybottom = ypos;
                    ypos = ypos - bl;
                }
            }
            // A descending axis always starts the side at plotTop, overriding any zero-line
            // position above.
            if (getDescendingDataAxis() == true) {
                ypos = plotTop;
            }
            // b1 is the top face and is built only when force3D is set; b2, the right face, is
            // always drawn. px and py shift the back edge by the 3D depth.
            if (force3D == true) {
                b1.addPoint(xpos, ypos);//bottom left point
                b1.addPoint(xpos + px, ypos - py);//top left point
                b1.addPoint(xpos + px + barWidth, ypos - py);//top right point
                b1.addPoint(xpos + barWidth, ypos);//bottom right point
            }
            b2.addPoint(xpos + barWidth, ypos);
            b2.addPoint(xpos + barWidth + px, ypos - py);
            if (getDescendingDataAxis() == false) {
                b2.addPoint(xpos + barWidth + px, ybottom - py);
                b2.addPoint(xpos + barWidth, ybottom);
            } else {
                // Descending bars end at plotTop + barLength, so the side runs down to there
                // instead of ybottom.
                b2.addPoint(xpos + barWidth + px, plotTop + barLength - py);
                b2.addPoint(xpos + barWidth, plotTop + barLength);
            }
        } else {
            int xpos = plotLeft - (int) (rangeOffset * scale);
            int ypos = (int) (groupOrigin + curAxis * categoryWidth);
            if (getStyle() == 3) {
                if (getGroupInReverseOrder()) {
                    ypos = (int) (groupOrigin - curAxis * categoryWidth - curSeries * (barWidth + m) - m / 2);
                } else {
                    ypos = (int) (groupOrigin + curAxis * categoryWidth + curSeries * (barWidth + m) + m / 2);
                }
            }
            // Horizontal bars start at the zero line only for styles 0 and 3 with auto range and a
            // negative offset; otherwise they start at plotLeft.
            if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
                if (barLength < 0) {
                    xpos = xpos + bl;
                    bl = -bl;
                }
            } else {
                xpos = plotLeft;
            }
            if (force3D) {
                // b1 is the end cap at the far end of the bar, plotRight for a descending axis.
                if (getDescendingDataAxis() == false) {
                    b1.addPoint(xpos + bl, ypos);//top left point
                    b1.addPoint(xpos + px + bl, ypos - py);//top right point
                    b1.addPoint(xpos + px + bl, ypos + barWidth - py);//bottom right point
                    b1.addPoint(xpos + bl, ypos + barWidth);//bottom left point

                } else {
                    b1.addPoint(plotRight, ypos);//top left point
                    b1.addPoint(plotRight + px, ypos - py);//top right point
                    b1.addPoint(plotRight + px, ypos + barWidth - py);//bottom right point
                    b1.addPoint(plotRight, ypos + barWidth);//bottom left point
                }
            }
            // b2 is the top face of the horizontal bar, spanning its full length.
            if (getDescendingDataAxis() == false) {
                b2.addPoint(xpos, ypos);//bottom left point
                b2.addPoint(xpos + bl, ypos);//bottom right point
                b2.addPoint(xpos + bl + px, ypos - py);//top right point
                b2.addPoint(xpos + px, ypos - py);//top left point

            } else {
                b2.addPoint(plotRight, ypos);//bottom left point
                // Descending horizontal bars extend leftwards from plotRight by barLength.
                b2.addPoint(plotRight - barLength, ypos);//bottom right point
                b2.addPoint(plotRight - barLength + px, ypos - py);//top right point
                b2.addPoint(plotRight + px, ypos - py);//top left point
            }
        }

        // Each face is outlined in the shaded color first, then filled in black.
        if (force3D == true) {
            g.drawPolygon(b1);
        }
        g.drawPolygon(b2);
        g.setColor(Color.black);
        if (force3D == true) {
            g.fillPolygon(b1);
        }
        g.fillPolygon(b2);
    }

    /**
     * Draws the 3D side faces of a bar, starting from the position stored by the last bar drawn.
     */
    private void drawBarSideOffset(ChartPainter graphics, int px, int py, int curAxis, int curSeries, boolean force3D) {
        double m = barWidth / 4;

        if (values.length == 1 && (getStyle() == 3 || getStyle() == 4 || getStyle() == 5)) {
            if (getIsDoubleGroup() && useDoubleGroupMultiColors == false) {
                this.g.setColor(getSeriesColor(0).darker());
            } else {
                this.g.setColor(getSeriesColor(curAxis).darker());
            }
        } else {
            this.g.setColor(getSeriesColor(curSeries).darker());
        }

        Polygon b1 = new Polygon();
        Polygon b2 = new Polygon();
        int bl = barLength;
        if (getHorizontal() == false) {
            // Reads the position stored by the most recent drawBarWithLabel call, so this must run
            // right after the matching bar is drawn; for the non-reversed style 3 it keeps that
            // stored x as well.
            int xpos = firstIndex;
            if (getStyle() == 3) {
                if (getGroupInReverseOrder()) {
                    xpos = (int) (groupOrigin - curAxis * categoryWidth - curSeries * (barWidth + m) + m / 4);
                } else {
                    xpos = firstIndex;
                }
            }
            // dataCount holds the top edge stored for the last bar, so the side lines up with that
            // bar unless style 3 with auto range recomputes it from the zero line.
            int ypos = dataCount;
            int ybottom = plotBottom;
            if (rangeOffset < 0 && (getStyle() == 3) && getAutoRange()) {
                ypos = plotBottom + (int) (rangeOffset * scale);
                if (barLength < 0) {
                    ybottom = ypos - bl;
                } else {
                    ybottom = ypos;
                    ypos = ypos - bl;
                }
            }
            if (getDescendingDataAxis() == true) {
                ypos = plotTop;
            }
            if (force3D == true) {
                b1.addPoint(xpos, ypos);//bottom left point
                b1.addPoint(xpos + px, ypos - py);//top left point
                b1.addPoint(xpos + px + barWidth, ypos - py);//top right point
                b1.addPoint(xpos + barWidth, ypos);//bottom right point
            }
            b2.addPoint(xpos + barWidth, ypos);
            b2.addPoint(xpos + barWidth + px, ypos - py);
            if (getDescendingDataAxis() == false) {
                b2.addPoint(xpos + barWidth + px, ybottom - py);
                b2.addPoint(xpos + barWidth, ybottom);
            } else {
                b2.addPoint(xpos + barWidth + px, plotTop + barLength - py);
                b2.addPoint(xpos + barWidth, plotTop + barLength);
            }
        } else {
            int xpos = plotLeft - (int) (rangeOffset * scale);
            int ypos = (int) (groupOrigin + curAxis * categoryWidth);
            if (getStyle() == 3) {
                if (getGroupInReverseOrder()) {
                    ypos = (int) (groupOrigin - curAxis * categoryWidth - curSeries * (barWidth + m) - m / 2);
                } else {
                    ypos = (int) (groupOrigin + curAxis * categoryWidth + curSeries * (barWidth + m) + m / 2);
                }
            }
            // Here the zero-line and plotLeft adjustment runs only when force3D is set; without it
            // b2 starts at the zero-line x computed above.
            if (force3D) {
                if (rangeOffset < 0 && (getStyle() == 0 || getStyle() == 3) && getAutoRange()) {
                    if (barLength < 0) {
                        xpos = xpos + bl;
                        bl = -bl;
                    }
                } else {
                    xpos = plotLeft;
                }
                if (getDescendingDataAxis() == false) {
                    b1.addPoint(xpos + bl, ypos);//top left point
                    b1.addPoint(xpos + px + bl, ypos - py);//top right point
                    b1.addPoint(xpos + px + bl, ypos + barWidth - py);//bottom right point
                    b1.addPoint(xpos + bl, ypos + barWidth);//bottom left point

                } else {
                    b1.addPoint(plotRight, ypos);//top left point
                    b1.addPoint(plotRight + px, ypos - py);//top right point
                    b1.addPoint(plotRight + px, ypos + barWidth - py);//bottom right point
                    b1.addPoint(plotRight, ypos + barWidth);//bottom left point
                }
            }
            if (getDescendingDataAxis() == false) {
                b2.addPoint(xpos, ypos);//bottom left point
                b2.addPoint(xpos + bl, ypos);//bottom right point
                b2.addPoint(xpos + bl + px, ypos - py);//top right point
                b2.addPoint(xpos + px, ypos - py);//top left point

            } else {
                b2.addPoint(plotRight, ypos);//bottom left point
                b2.addPoint(plotRight - barLength, ypos);//bottom right point
                b2.addPoint(plotRight - barLength + px, ypos - py);//top right point
                b2.addPoint(plotRight + px, ypos - py);//top left point
            }
        }

        if (force3D == true) {
            g.drawPolygon(b1);
        }
        g.drawPolygon(b2);
        g.setColor(Color.black);
        if (force3D == true) {
            g.fillPolygon(b1);
        }
        g.fillPolygon(b2);
    }

}
