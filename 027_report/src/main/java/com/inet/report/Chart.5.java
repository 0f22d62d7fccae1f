package com.inet.report;

import com.inet.report.list.ObjectList;
import java.awt.Color;
import java.awt.Polygon;

public class Chart extends Element {

    /**
     * Zero selects none of the label placement cases, so each label keeps the default position
     * computed before its switch.
     */
    private int labelPosition = 0;

    private boolean sharedColor = true;

    /**
     * Default distance used to push labels away from the bar end.
     */
    private int labelOffset = 60;

    private int labelWidth;

    private int labelWidth2;

    private int labelMargin;

    private double[][] dataValues2;

    private int plotLeft;
    private int plotTop;
    private int plotRight;

    private int plotBottom;

    private int barStart;

    private int barWidth;

    private double categoryStep;

    /**
     * Pixels per data unit, after the value has been divided by devvalue.
     */
    private double scale;

    /**
     * Axis minimum in the same divided units; when negative, minOffset * scale is the pixel
     * distance from the plot edge to the zero line.
     */
    private int minOffset;

    /**
     * Set by drawBar and read by drawBarTop and drawBarSide, so those must run after drawBar for
     * the same bar.
     */
    private int barLength;

    private boolean defaultScale;

    private int labelSpace;

    private int barWidth2;

    private Canvas2 painter;

    /**
     * barX and barY hold the corner of the last bar drawn by drawBar; drawBarSide builds its faces
     * from them.
     */
    private int barX;

    private int barY;

    private int barExtent;

    /**
     * Draw one dimensional bar.
     */
    private void drawBar( ObjectList labels, double rpValue, double pdValue, double devvalue, int sgIndex, int srIndex )
    {
        Polygon side = new Polygon();
        double seriesValue = rpValue;
        // With three data points the label shows pdValue, while the bar length still comes from
        // rpValue.
        if( getDataPoints() == 3 ) {
            seriesValue = pdValue;
        }
        // The side length uses the magnitude of pdValue, so a negative pdValue gives the same side
        // length as a positive one.
        double tmpValue = Math.abs( pdValue );
        int barSideYLength;

        // Fixed range: values outside [min, max] are either skipped or clamped, depending on
        // getDrawOutOfScale.
        if( !getAutoRange() && !defaultScale ) {
            //check limits
            if( rpValue < getDataValuesMin() ) {
                if( !getDrawOutOfScale() ) {
                    // barLength is zeroed before returning so later reads of it see an empty bar;
                    // no label is drawn for a skipped value.
                    barLength = 0;
                    return;
                }
                rpValue = getDataValuesMin();
            }
            if( rpValue > getDataValuesMax() ) {
                if( !getDrawOutOfScale() ) {
                    barLength = 0;
                    return;
                }
                rpValue = getDataValuesMax();
            }

            if( tmpValue < getDataValuesMin() ) {
                tmpValue = getDataValuesMin();
            }
            if( tmpValue > getDataValuesMax() ) {
                tmpValue = getDataValuesMax();
            }

            // Length is measured from the range minimum, e.g. min 0, scale 2, devvalue 1, rpValue
            // 50 gives 100 pixels.
            barLength = (int)( ( rpValue - getDataValuesMin() ) * scale / devvalue );
            barSideYLength = (int)( ( tmpValue - getDataValuesMin() ) * scale / devvalue );
        } else {
            if( minOffset < 0 && !defaultScale && ( getStyle() == 0 || getStyle() == 3 ) ) {
                // For charts with negative values
                barLength = (int)( ( rpValue / devvalue ) * scale );
                barSideYLength = (int)( ( tmpValue / devvalue ) * scale );
            } else {
                // minOffset is subtracted after dividing by devvalue, e.g. rpValue 500, devvalue
                // 10, minOffset 20, scale 3 gives (50 - 20) * 3 = 90.
                barLength = (int)( ( rpValue / devvalue - minOffset ) * scale );
                barSideYLength = (int)( ( tmpValue / devvalue - minOffset ) * scale );
            }
        }

        String label = getLabel( seriesValue, sgIndex, srIndex );
        // barWidth / 4 is integer division done before widening, so the depth is whole: a width of
        // 10 gives 2.0, not 2.5. Each series then occupies barWidth + barDepth, and a bar starts
        // barDepth / 2 into its slot.
        double barDepth = barWidth / 4;

        int tmpBarLength = barLength;
        painter.setColor( getSeriesColor( srIndex ) );
        if( !getHorizontal() ) {
            // Pixel y of the zero line; y grows downward, so a negative minOffset moves it up,
            // e.g. minOffset -5 and scale 10 put it 50 pixels above plotBottom.
            int bottomLine = plotBottom + (int)( minOffset * scale );
            if( getDescendingDataAxis() ) {
                //reversed
                if( getGroupInReverseOrder() && getStyle() == 3 ) {
                    // In reverse order the group and series slots step left from barStart instead
                    // of right.
                    barX = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                } else {
                    barX = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
                // With a descending data axis the bar hangs from plotTop and grows downward by
                // barLength.
                barY = plotTop;
                // first draw bar body and then edges
                side.addPoint( barX, barY );
                side.addPoint( barX, barY + barLength );
                side.addPoint( barX + barWidth, barY + barLength );
                side.addPoint( barX + barWidth, barY );
                painter.fillPolygon( side );
            } else {
                if( minOffset < 0
                    && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                {
                    /*for bar style with negative values to draw bar
                    * with correct value in bottom axis attitude*/
                    if( barLength < 0 ) {
                        //barLength positive, values will be ok
                        tmpBarLength = -tmpBarLength;
                    } else {
                        bottomLine -= tmpBarLength;
                    }
                    barX = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    barY = bottomLine;
                    side.addPoint( barX, barY );
                    side.addPoint( barX, barY + tmpBarLength );
                    side.addPoint( barX + barWidth, barY + tmpBarLength );
                    side.addPoint( barX + barWidth, barY );
                    painter.fillPolygon( side );
                } else {
                    if( getGroupInReverseOrder() ) {
                        barX = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                            - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    } else {
                        barX = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                            + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    }
                    // Screen y grows downward, so the top of the bar is barLength above
                    // plotBottom.
                    barY = plotBottom - barLength;
                    side.addPoint( barX, barY );
                    side.addPoint( barX, plotBottom );
                    side.addPoint( barX + barWidth, plotBottom );
                    side.addPoint( barX + barWidth, barY );
                    painter.fillPolygon( side );
                }
            }
            // The black outline is drawn after the fill so it stays visible over it.
            painter.setColor( Color.black );
            painter.drawPolygon( side );
            // Integer halving of the width difference; a label wider than the bar gives a negative
            // offset and starts left of the bar.
            int spaceToCenter = ( barWidth - labelWidth ) / 2;
            if( getStyle() == 3 ) {
                //to get right label
                spaceToCenter = ( barWidth - labelWidth2 ) / 2;
            }
            // getLabel may yield null, in which case the bar is drawn without a label.
            if( label != null ) {
                int labelPositionOnY;
                //label position on Y
                if( !getDescendingDataAxis() ) {
                    if( minOffset < 0
                        && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                    {
                        // bottomLine + tmpBarLength is the lower end of a negative bar, so by
                        // default its label sits below that end.
                        if( rpValue < 0 ) {
                            labelPositionOnY = bottomLine + tmpBarLength + labelMargin;
                            switch( labelPosition ) {
                                case 1 :
                                    labelPositionOnY = ( bottomLine + tmpBarLength ) - 30;
                                    break;
                                case 2 :
                                    labelPositionOnY = ( bottomLine + tmpBarLength ) - ( ( barSideYLength - labelMargin ) / 2 );
                                    break;
                                case 3 :
                                    labelPositionOnY = ( bottomLine + tmpBarLength ) - barSideYLength + labelMargin;
                                    break;
                            }
                        } else {
                            labelPositionOnY = bottomLine - 30;
                            switch( labelPosition ) {
                                case 1 :
                                    labelPositionOnY = ( bottomLine + labelMargin ) - 30;
                                    break;
                                case 2 :
                                    labelPositionOnY = ( bottomLine + ( barSideYLength + labelMargin ) / 2 ) - 30;
                                    break;
                                case 3 :
                                    labelPositionOnY = bottomLine + barSideYLength - labelOffset;
                                    break;
                            }
                        }
                    } else {
                        labelPositionOnY = ( plotBottom - barLength ) - labelOffset;
                        switch( labelPosition ) {
                            case 1 :
                                labelPositionOnY = ( plotBottom - barLength ) + labelMargin;
                                break;
                            case 2 :
                                labelPositionOnY = ( plotBottom - barLength )
                                    + ( ( ( barSideYLength + labelMargin ) / 2 ) - 30 );
                                break;
                            case 3 :
                                labelPositionOnY = ( plotBottom - barLength ) + barSideYLength - labelOffset;
                                break;
                        }
                    }
                    // Style 3 labels are queued rather than drawn, so callers can draw them once
                    // all bars are painted.
                    if( getStyle() != 3 ) {
                        painter.drawString( label,
                                           (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                               + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ),
                                           labelPositionOnY );
                    } else {
                        //for style OVERLAID store the label and its position instead of drawing it
                        labels.add( label );
                        if( getGroupInReverseOrder() ) {
                            labels.add( new Integer( (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                                - ( (double)srIndex * ( barWidth - barDepth ) ) + ( barDepth / 2 ) + spaceToCenter ) ) );
                        } else {
                            labels.add( new Integer( (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) + spaceToCenter ) ) );
                        }
                        labels.add( new Integer( labelPositionOnY ) );
                    }
                } else {
                    labelPositionOnY = ( plotTop + barLength ) + labelMargin;
                    switch( labelPosition ) {
                        case 1 :
                            labelPositionOnY = plotTop + barLength - 45;
                            break;
                        case 2 :
                            int labelSpaceOffset = ( barSideYLength / 2 ) - ( ( labelMargin / 2 ) - 45 );
                            labelPositionOnY = ( plotTop + barLength ) - labelSpaceOffset;
                            break;
                        case 3 :
                            labelPositionOnY = plotTop + barLength - barSideYLength + labelMargin;
                            break;
                    }
                    if( getGroupInReverseOrder() && getStyle() == 3 ) {
                        painter.drawString( label,
                                           (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                                               - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ),
                                           labelPositionOnY );
                    } else {
                        painter.drawString( label,
                                           (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                               + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ),
                                           labelPositionOnY );
                    }
                }
            }
        } else {
            // Pixel x of the zero line; a negative minOffset puts it to the right of plotLeft.
            int lineX = plotLeft - (int)( minOffset * scale );
            if( getDescendingDataAxis() ) {
                // With a descending data axis horizontal bars grow leftward from plotRight.
                barX = plotRight - barLength;
                if( getGroupInReverseOrder() && getStyle() == 3 ) {
                    barY = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) - ( barDepth / 2 ) );
                } else {
                    barY = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
                barExtent = barLength;
                side.addPoint( barX, barY );
                side.addPoint( plotRight, barY );
                side.addPoint( plotRight, barY + barWidth );
                side.addPoint( barX, barY + barWidth );
                painter.fillPolygon( side );
            } else {
                if( minOffset < 0
                    && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                {
                    /*for bar style with negative values to draw bar
                    * with correct value in bottom axis attitude*/
                    if( barLength < 0 ) {
                        //barLength positive, values will be ok
                        lineX += tmpBarLength;
                        tmpBarLength = -tmpBarLength;
                    }
                    barX = lineX;
                    barY = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    barExtent = tmpBarLength;
                    side.addPoint( barX, barY );
                    side.addPoint( barX + barExtent, barY );
                    side.addPoint( barX + barExtent, barY + barWidth );
                    side.addPoint( barX, barY + barWidth );
                    painter.fillPolygon( side );
                } else {
                    barX = plotLeft;
                    if( getGroupInReverseOrder() ) {
                        barY = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                            - ( (double)srIndex * ( barWidth + barDepth ) ) - ( barDepth / 2 ) );
                    } else {
                        barY = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                            + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                    }
                    barExtent = barLength;
                    side.addPoint( barX, barY );
                    side.addPoint( barX + barExtent, barY );
                    side.addPoint( barX + barExtent, barY + barWidth );
                    side.addPoint( barX, barY + barWidth );
                    painter.fillPolygon( side );
                }
            }
            painter.setColor( Color.black );
            painter.drawPolygon( side );
            if( label != null ) {
                int labelPositionOnX;
                //label position on X
                if( !getDescendingDataAxis() ) {
                    if( minOffset < 0
                        && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                    {
                        // Negative values put the default label left of the zero line, leaving
                        // room for labelWidth2.
                        if( rpValue < 0 ) {
                            labelPositionOnX = lineX - 15 - labelWidth2;
                            switch( labelPosition ) {
                                case 1 :
                                    labelPositionOnX = lineX + 15;
                                    break;
                                case 2 :
                                    labelPositionOnX = lineX + ( ( barSideYLength - labelWidth2 ) / 2 );
                                    break;
                                case 3 :
                                    labelPositionOnX = lineX + barSideYLength - labelWidth2;
                                    break;
                            }
                        } else {
                            labelPositionOnX = ( lineX + tmpBarLength ) + labelSpace;
                            switch( labelPosition ) {
                                case 1 :
                                    labelPositionOnX = ( lineX + tmpBarLength ) - 15 - labelWidth2;
                                    break;
                                case 2 :
                                    labelPositionOnX = ( lineX + tmpBarLength ) - ( ( barSideYLength + labelWidth2 ) / 2 );
                                    break;
                                case 3 :
                                    labelPositionOnX = ( lineX + tmpBarLength ) - barSideYLength + labelOffset;
                                    break;
                            }
                        }
                    } else {
                        labelPositionOnX = plotLeft + barLength + labelOffset;
                        switch( labelPosition ) {
                            case 1 :
                                labelPositionOnX = ( plotLeft + barLength ) - labelWidth2 - 30;
                                break;
                            case 2 :
                                labelPositionOnX = ( plotLeft + barLength ) - ( ( barSideYLength + labelWidth2 ) / 2 );
                                break;
                            case 3 :
                                labelPositionOnX = ( plotLeft + barLength ) - barSideYLength + labelOffset;
                                break;
                        }
                    }
                    // drawString takes a baseline, so y is the bar's start plus half of barWidth +
                    // labelWidth, placing the text below the bar's middle line.
                    int spaceToCenter = ( barWidth + labelWidth ) / 2;
                    if( getStyle() != 3 ) {
                        painter.drawString( label,
                                           labelPositionOnX,
                                           (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                               + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ) );
                    } else {
                        //for style OVERLAID store the label and its position instead of drawing it
                        int addLabelX = ( barWidth + labelMargin - barWidth2 ) / 2;
                        labels.add( label );
                        labels.add( new Integer( labelPositionOnX ) );
                        if( getGroupInReverseOrder() ) {
                            labels
                                .add( new Integer(
                                                   (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                                                       - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                                       - addLabelX ) ) );
                        } else {
                            labels
                                .add( new Integer(
                                                   (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                                       + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                                       + addLabelX ) ) );
                        }
                    }
                } else {
                    labelPositionOnX = plotRight - barLength - labelWidth2 - 15;
                    switch( labelPosition ) {
                        case 1 :
                            labelPositionOnX = ( plotRight - barLength ) + 30;
                            break;
                        case 2 :
                            labelPositionOnX = ( plotRight - barLength ) + ( ( barSideYLength - labelWidth2 ) / 2 );
                            break;
                        case 3 :
                            labelPositionOnX = ( plotRight - barLength ) + barSideYLength - labelWidth2 - 15;
                            break;
                    }
                    int spaceToCenter = ( barWidth + labelWidth ) / 2;
                    if( getGroupInReverseOrder() && getStyle() == 3 ) {
                        painter.drawString( label,
                                           labelPositionOnX,
                                           (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                                               - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ) );
                    } else {
                        painter.drawString( label,
                                           labelPositionOnX,
                                           (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                                               + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 )
                                               + spaceToCenter ) );
                    }
                }
            }
        }
    }

    /**
     * Draw side of bar to look three dimensional.
     */
    private void drawBarTop( int sgIndex, int x3d, int y3d, int srIndex, boolean paintFront )
    {
        double barDepth = barWidth / 4;
        // With only one row in dataValues2 in styles 3, 4 and 5, faces are coloured per group (or
        // with colour 0 for a double group without shared colours) rather than per series.
        if( dataValues2.length == 1
            && ( getStyle() == 3 || getStyle() == 4 || getStyle() == 5 ) )
        {
            if( getIsDoubleGroup() && !sharedColor ) {
                painter.setColor( getSeriesColor( 0 ).darker() );
            } else {
                painter.setColor( getSeriesColor( sgIndex ).darker() );
            }
        } else {
            painter.setColor( getSeriesColor( srIndex ).darker() );
        }
        Polygon side = new Polygon();
        Polygon bottom = new Polygon();
        int tmpBarLength = barLength;
        if( !getHorizontal() ) {
            // Outside style 3 the face is placed by group only, 15 pixels left of the group start,
            // without a series offset.
            int xT = (int)( (double)barStart + ( ( sgIndex ) * categoryStep ) ) - 15;

            if( getStyle() == 3 ) {
                if( getGroupInReverseOrder() ) {
                    xT = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 4 ) );
                } else {
                    xT = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
            }

            int yT = plotBottom - barLength;
            int bottomYT = plotBottom;
            // Same zero-line handling as in drawBar: yT becomes the upper edge and bottomYT the
            // lower edge of the bar, whichever sign barLength has.
            if( ( minOffset < 0 ) && ( getStyle() == 3 ) && getAutoRange() ) {
                /*for bar style with negative values to draw bar
                * with correct value in bottom axis attitude*/
                yT = plotBottom + (int)( minOffset * scale );
                if( barLength < 0 ) {
                    bottomYT = yT - tmpBarLength;
                } else {
                    bottomYT = yT;
                    yT = yT - tmpBarLength;
                }
            }
            // A descending axis draws the top face at plotTop and runs the side down to plotTop +
            // barLength.
            if( getDescendingDataAxis() ) {
                yT = plotTop;
            }
            if( paintFront ) {
                // draw the top
                side.addPoint( xT, yT );
                // Subtracting y3d moves the back edge up, because screen y grows downward.
                side.addPoint( xT + x3d, yT - y3d );
                side.addPoint( xT + x3d + barWidth, yT - y3d );
                side.addPoint( xT + barWidth, yT );
            }

            // draw the right side
            bottom.addPoint( xT + barWidth, yT );
            bottom.addPoint( xT + barWidth + x3d, yT - y3d );
            if( !getDescendingDataAxis() ) {
                bottom.addPoint( xT + barWidth + x3d, bottomYT - y3d );
                bottom.addPoint( xT + barWidth, bottomYT );
            } else {
                bottom.addPoint( xT + barWidth + x3d, ( plotTop + barLength ) - y3d );
                bottom.addPoint( xT + barWidth, plotTop + barLength );
            }
        } else {
            // Starts at the zero line; the branch below either normalises a negative length or
            // falls back to plotLeft.
            int xT = plotLeft - (int)( minOffset * scale );
            int yT = (int)( (double)barStart + ( ( sgIndex ) * categoryStep ) );
            if( getStyle() == 3 ) {
                if( getGroupInReverseOrder() ) {
                    yT = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) - ( barDepth / 2 ) );
                } else {
                    yT = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
            }
            if( minOffset < 0
                && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
            {
                /*for bar style with negative values to draw bar
                * with correct value in bottom axis attitude*/
                if( barLength < 0 ) {
                    xT += tmpBarLength;
                    tmpBarLength = -tmpBarLength;
                }
            } else {
                xT = plotLeft;
            }

            if( paintFront ) {
                // draw the lower end
                if( !getDescendingDataAxis() ) {
                    side.addPoint( xT + tmpBarLength, yT );
                    side.addPoint( xT + x3d + tmpBarLength, yT - y3d );
                    side.addPoint( xT + x3d + tmpBarLength, yT + barWidth - y3d );
                    side.addPoint( xT + tmpBarLength, yT + barWidth );
                } else {
                    side.addPoint( plotRight, yT );
                    side.addPoint( plotRight + x3d, yT - y3d );
                    side.addPoint( plotRight + x3d, yT + barWidth - y3d );
                    side.addPoint( plotRight, yT + barWidth );
                }
            }
            // For horizontal bars the second polygon is the face along the bar's upper edge, from
            // its start to its end.
            if( !getDescendingDataAxis() ) {
                bottom.addPoint( xT, yT );
                bottom.addPoint( xT + tmpBarLength, yT );
                bottom.addPoint( xT + tmpBarLength + x3d, yT - y3d );
                bottom.addPoint( xT + x3d, yT - y3d );
            } else {
                bottom.addPoint( plotRight, yT );
                bottom.addPoint( plotRight - barLength, yT );
                bottom.addPoint( plotRight - barLength + x3d, yT - y3d );
                bottom.addPoint( plotRight + x3d, yT - y3d );
            }
        }
        // Filled faces are outlined in black afterwards, front face first.
        if( paintFront ) {
            painter.fillPolygon( side );
        }
        painter.fillPolygon( bottom );
        painter.setColor( Color.black );
        if( paintFront ) {
            painter.drawPolygon( side );
        }
        painter.drawPolygon( bottom );
    }

    /**
     * Draw side of bar to look three dimensional.
     */
    private void drawBarSide( int sgIndex, int x3d, int y3d, int srIndex, boolean paintFront )
    {
        double barDepth = barWidth / 4;
        if( dataValues2.length == 1
            && ( getStyle() == 3 || getStyle() == 4 || getStyle() == 5 ) )
        {
            if( getIsDoubleGroup() && !sharedColor ) {
                painter.setColor( getSeriesColor( 0 ).darker() );
            } else {
                painter.setColor( getSeriesColor( sgIndex ).darker() );
            }
        } else {
            painter.setColor( getSeriesColor( srIndex ).darker() );
        }
        Polygon side = new Polygon();
        Polygon bottom = new Polygon();
        int tmpBarLength = barLength;
        if( !getHorizontal() ) {
            int xS = barX;
            if( getStyle() == 3 ) {
                if( getGroupInReverseOrder() ) {
                    xS = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 4 ) );
                } else {
                    xS = barX;
                }
            }
            int yS = barY;
            int bottomYT = plotBottom;
            // Only style 3 with auto range and a negative minimum measures from the zero line
            // here; yS ends as the upper edge and bottomYT as the lower edge.
            if( minOffset < 0 && ( getStyle() == 3 ) && getAutoRange() ) {
                /*for bar style with negative values to draw bar
                * with correct value in bottom axis attitude*/
                yS = plotBottom + (int)( minOffset * scale );
                if( barLength < 0 ) {
                    bottomYT = yS - tmpBarLength;
                } else {
                    bottomYT = yS;
                    yS = yS - tmpBarLength;
                }
            }
            if( getDescendingDataAxis() ) {
                yS = plotTop;
            }

            if( paintFront ) {
                // draw the top
                side.addPoint( xS, yS );
                side.addPoint( xS + x3d, yS - y3d );
                side.addPoint( xS + x3d + barWidth, yS - y3d );
                side.addPoint( xS + barWidth, yS );
            }
            // draw the right side
            bottom.addPoint( xS + barWidth, yS );
            bottom.addPoint( xS + barWidth + x3d, yS - y3d );
            if( !getDescendingDataAxis() ) {
                bottom.addPoint( xS + barWidth + x3d, bottomYT - y3d );
                bottom.addPoint( xS + barWidth, bottomYT );
            } else {
                bottom.addPoint( xS + barWidth + x3d, ( plotTop + barLength ) - y3d );
                bottom.addPoint( xS + barWidth, plotTop + barLength );
            }
        } else {
            int xS = plotLeft - (int)( minOffset * scale );
            int yS = (int)( (double)barStart + ( ( sgIndex ) * categoryStep ) );
            if( getStyle() == 3 ) {
                if( getGroupInReverseOrder() ) {
                    yS = (int)( (double)barStart - ( ( sgIndex ) * categoryStep )
                        - ( (double)srIndex * ( barWidth + barDepth ) ) - ( barDepth / 2 ) );
                } else {
                    yS = (int)( (double)barStart + ( ( sgIndex ) * categoryStep )
                        + ( (double)srIndex * ( barWidth + barDepth ) ) + ( barDepth / 2 ) );
                }
            }
            // The zero-line normalisation happens only when the front face is painted; otherwise
            // xS stays at the zero line and the raw barLength is used for the upper-edge face.
            if( paintFront ) {
                if( minOffset < 0
                    && ( getStyle() == 0 || getStyle() == 3 ) && getAutoRange() )
                {
                    /*for bar style with negative values to draw bar
                    * with correct value in bottom axis attitude*/
                    if( barLength < 0 ) {
                        xS += tmpBarLength;
                        tmpBarLength = -tmpBarLength;
                    }
                } else {
                    xS = plotLeft;
                }

                // draw the end
                if( !getDescendingDataAxis() ) {
                    side.addPoint( xS + tmpBarLength, yS );
                    side.addPoint( xS + x3d + tmpBarLength, yS - y3d );
                    side.addPoint( xS + x3d + tmpBarLength, yS + barWidth - y3d );
                    side.addPoint( xS + tmpBarLength, yS + barWidth );
                } else {
                    side.addPoint( plotRight, yS );
                    side.addPoint( plotRight + x3d, yS - y3d );
                    side.addPoint( plotRight + x3d, yS + barWidth - y3d );
                    side.addPoint( plotRight, yS + barWidth );
                }
            }
            if( !getDescendingDataAxis() ) {
                bottom.addPoint( xS, yS );
                bottom.addPoint( xS + tmpBarLength, yS );
                bottom.addPoint( xS + tmpBarLength + x3d, yS - y3d );
                bottom.addPoint( xS + x3d, yS - y3d );
            } else {
                bottom.addPoint( plotRight, yS );
                bottom.addPoint( plotRight - barLength, yS );
                bottom.addPoint( plotRight - barLength + x3d, yS - y3d );
                bottom.addPoint( plotRight + x3d, yS - y3d );
            }
        }
        if( paintFront ) {
            painter.fillPolygon( side );
        }
        painter.fillPolygon( bottom );
        painter.setColor( Color.black );
        if( paintFront ) {
            painter.drawPolygon( side );
        }
        painter.drawPolygon( bottom );
    }
}
