package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

/**
 * Produces the path operators for rectangle fills, strokes, shadows and border
 * lines on a PostScript stream.
 */
class BorderPainter {

    private PostScriptRenderer margins;

    BorderPainter( PostScriptRenderer p_ps )
    {
        this.margins = p_ps;
    }

    /**
     * Draws the complete border described by a docstyle: background fill, shadow and
     * border lines. It can handle each line of the style on its own or with a polygon.
     * 
     * @param x left position of the style area.
     * @param y top position of the style area.
     * @param w width of the style area.
     * @param h height of the style area.
     * @param offsetx horizontal offset of the item within the band.
     * @param offsety vertical offset of the item within the band.
     * @param style the docstyle describing the appearance.
     * @param penalty background color used to blend transparent colors, or -1.
     * @param handleStyle whether the four line styles define separate line/shadow style
     * @param renderStream target stream
     */
    protected void paintBorder( int x, int y, int w, int h, int offsetx, int offsety, DocStyle style, int penalty,
                                boolean handleStyle, MemoryStream renderStream ) {
        // rightOffset and bottomOffset are the absolute top-left corner of the area, the same sum
        // fillBackground builds. drawShadow adds w and h itself.
        int width = offsetx + margins.getCellX() + margins.getOffsetX() + margins.getExtraX();
        int rightOffset = x + width;
        int height = offsety + margins.getOffsetY() + margins.getCellY() + margins.getExtraY();
        int bottomOffset = y + height;
        int lineColor = style.getBorderColor();
        if( handleStyle ) {
            // diff holds {left shift, width growth, top shift, height growth}. With all four sides
            // styled it is {35, 70, 35, 70}.
            int[] diff = computeSideOffsets( style );
            //background
            if( ColorUtils.getAlpha( style.getBackColor() ) != 0 ) {
                fillBackground( x + margins.getExtraX() - diff[0], y + margins.getExtraY() - diff[2], w + diff[1], h
                            + diff[3], offsetx, offsety, style, renderStream );
            }
            //shadow
            if( style.hasShadow() ) {
                int dx = 0;
                int dy = 0;
                // Style 2 is the double line. It is wider than a single line, so the shadow is
                // pushed 45 further out on that side.
                if( style.getRightStyle() == 2 ) {
                    dx = 45;
                }
                if( style.getBottomStyle() == 2 ) {
                    dy = 45;
                }
                // The factor is fixed at 20 to match the line width writeLines uses. This puts the
                // bottom shadow line (20 - 15) / 2 + 40 = 42.5 below the area.
                drawShadow( rightOffset - diff[0], bottomOffset - diff[2], w + diff[1] + dx, h + diff[3] + dy,
                    20, lineColor, penalty, renderStream );
            }
            //write border
            writeLines( x + margins.getExtraX(), y + margins.getExtraY(), w, h, offsetx, offsety, diff, style, penalty, renderStream );
        } else {
            int double_mul = style.getLineWidth();
            int ind = 0;
            int ind_diff = 0;
            int borderTopStyle = style.getBorderStyle( true );
            // Inner line inset for a double border: line width 20 gives ind_diff 10 and ind 50.
            // The second stroke is then 40 inside the first, and the fill starts 50 inside.
            if( borderTopStyle == 2 ) {
                if( double_mul >= 15 ) {
                    ind_diff = double_mul / 2;
                }
                ind = 2 * double_mul + ind_diff;
            }
            // Shortens the area by half the line width: width 20 gives h - 10.
            int h2 = h - (double_mul / 2);
            // Only partly transparent backgrounds are blended, and only when a background color is
            // given. The blended color is stored back on the style.
            if( ColorUtils.getAlpha( style.getBackColor() ) != 0 && ColorUtils.getAlpha( style.getBackColor() ) != 255
                        && (penalty != -1) ) {
                style.setBackColor( ColorUtils.getOpaqueColor( penalty, style.getBackColor() ) );
            }
            fillBackground( x + ind + margins.getExtraX(), y + ind + margins.getExtraY(), w - 2 * ind, h2 - (2 * ind),
                offsetx, offsety, style, renderStream );
            if( style.hasShadow() ) {
                int rWidth = style.getRoundingWidth();
                int rHeight = style.getRoundingHeight();
                if( rWidth > 0 && rHeight > 0 ) {
                    // width - offsetX - extraX equals offsetx + cellX, and the same holds
                    // vertically, so the path offset leaves out offsetX and extraX.
                    drawRoundedShadow( rightOffset, bottomOffset, w, h2, width - margins.getOffsetX()
                                - margins.getExtraX(), height - margins.getOffsetY() - margins.getExtraY(), rWidth, rHeight, double_mul, lineColor,
                        renderStream );
                } else {
                    drawShadow( rightOffset, bottomOffset, w, h2, double_mul, lineColor, penalty, renderStream );
                }
            }
            // The outer stroke is always drawn. For a double border the inner one follows at the
            // ind - ind_diff inset.
            strokeBorder( x + margins.getExtraX(), y + margins.getExtraY(), w, h2, offsetx, offsety, style, renderStream );
            if( borderTopStyle == 2 ) {
                strokeBorder( x + margins.getExtraX() + ind - ind_diff, y + margins.getExtraY() + ind - ind_diff, w - (2 * (ind - ind_diff)),
                    h2 - (2 * (ind - ind_diff)), offsetx, offsety, style, renderStream );
            }
        }
    }

    private int[] computeSideOffsets( DocStyle style ) {
        int[] diff = new int[4];
        // A left or top line moves the area out by 35 and also grows it by 35, so the opposite
        // edge stays in place.
        if( style.getLeftStyle() > 0 ) {
            diff[0] += 35;
            diff[1] += 35;
        }
        if( style.getRightStyle() > 0 ) {
            diff[1] += 35;
        }
        if( style.getTopStyle() > 0 ) {
            diff[2] += 35;
            diff[3] += 35;
        }
        if( style.getBottomStyle() > 0 ) {
            diff[3] += 35;
        }
        return diff;
    }

    /**
     * Fills the given area with the background color of the docstyle.
     * 
     * @param x area x position.
     * @param y area y position.
     * @param w area width.
     * @param h area height.
     * @param offsetx horizontal offset of the item.
     * @param offsety vertical offset of the item.
     * @param style the docstyle providing the fill color and optional round region.
     * @param renderStream target stream
     */
    protected void fillBackground( int x, int y, int w, int h, int offsetx, int offsety, DocStyle style, MemoryStream renderStream ) {
        int xValue = x + offsetx + margins.getCellX() + margins.getOffsetX();
        int yValue = y + offsety + margins.getCellY() + margins.getOffsetY();

        SegmentList p;
        int width = style.getRoundingWidth();
        int height = style.getRoundingHeight();
        if( width > 0 && height > 0 ) {
            // roundRect takes two corner points while rectangle takes a corner plus width and
            // height.
            p = PathSegment.roundRect( xValue, yValue, xValue + w, yValue + h, null, width, height );
        } else {
            p = PathSegment.rectangle( xValue, yValue, w, h );
        }
        PathSegment.writePath( renderStream, p, 1, style.getBackColor() );
    }

    /**
     * Strokes the border rectangle of the docstyle around the given area.
     * 
     * @param x area x position.
     * @param y area y position.
     * @param w area width.
     * @param h area height.
     * @param offsetx horizontal offset of the item.
     * @param offsety vertical offset of the item.
     * @param style the docstyle providing border color and rounding.
     * @param renderStream target stream
     */
    protected void strokeBorder( int x, int y, int w, int h, int offsetx, int offsety, DocStyle style, MemoryStream renderStream ) {
        int borderColor = style.getBorderColor();
        int xValue = x + offsetx + margins.getCellX() + margins.getOffsetX();
        int yValue = y + offsety + margins.getCellY() + margins.getOffsetY();
        int yDif = 0;
        int xDif = 0;
        int bWidth = style.getLineWidth();
        // Strokes are centered on the path, so lines 20 or wider are inset by half their width to
        // stay inside the area: width 30 gives an inset of 15.
        if( bWidth >= 20 ) {
            xDif = bWidth / 2;
            yDif = xDif;
        }
        SegmentList p = null;
        int width = style.getRoundingWidth();
        int height = style.getRoundingHeight();
        if( width > 0 && height > 0 ) {
            // Corner points, not width and height, as with roundRect in fillBackground.
            p = PathSegment.roundRect( xValue + xDif, yValue + yDif, xValue + w - xDif, yValue + h - yDif, null, width,
                height );
        } else {
            p = PathSegment.rectangle( xValue + xDif, yValue + yDif, w - bWidth, h - yDif );
        }
        drawBorderLine( renderStream, p, borderColor, style, true );
    }

    /**
     * Writes the lines on the render stream. It can handle each line style of the
     * given item individually and draw each line in a different style.
     * 
     * @param x left position of the item in the band.
     * @param y top position of the item in the band.
     * @param w width of the item.
     * @param h height of the item.
     * @param offsetx horizontal offset of the item in the band.
     * @param offsety vertical offset of the item in the band.
     * @param indArray array with the left, right, top and bottom space that the lines need.
     * @param style the docstyle.
     * @param penalty background color used to blend a transparent border color, or -1.
     * @param renderStream target stream
     */
    private void writeLines( int x, int y, int w, int h, int offsetx, int offsety, int[] indArray, DocStyle style, int penalty,
                             MemoryStream renderStream ) {
        // No side has a line, so nothing is written, not even a new path.
        if( indArray[0] + indArray[1] + indArray[2] + indArray[3] == 0 ) {
            return;
        }
        int borderColor = style.getBorderColor();
        // A fully transparent border color draws nothing.
        if( ColorUtils.getAlpha( borderColor ) == 0 ) {
            return;
        }
        // Per side: 40 for a double line, 10 for any other line, 0 for none.
        int[] penaltyArray = computeLineOffsets( style );
        // All sides are stroked at width 20. Half of that, 10, extends a line into a neighbouring
        // double line so the corners close.
        double LINEWIDTH_DOUBEL = 20.0;
        int LINEWIDTH_DOUB_HALF = (int)(LINEWIDTH_DOUBEL / 2);
        // start coordinate of the item rectangle
        int xStart = x + offsetx + margins.getCellX() + margins.getOffsetX() - indArray[0];
        int yStart = y + offsety + margins.getCellY() + margins.getOffsetY() - indArray[2];
        renderStream.writeByte( 'n' );
        renderStream.writeByte( 10 );
        // The color is set once and used for all four sides. Each side sets its own dash before
        // stroking.
        ColorWriter.writeFillColor( renderStream, penalty, borderColor );
        writeLineWidth( renderStream, LINEWIDTH_DOUBEL );

        int topStyle = style.getTopStyle();
        if( topStyle > 0 ) {
            //write top line
            if( topStyle == 2 ) {
                writeOperator( renderStream, "[ ] 0 d" );
                // The outer line of the double top runs 40 above yStart. The inner line at yStart
                // is stroked by the S after this branch.
                PostScriptOperators.writeIntPair( renderStream, xStart - penaltyArray[0], yStart - penaltyArray[2], " m\n" );
                if( style.getRightStyle() == 2 ) {
                    PostScriptOperators.writeIntPair( renderStream, xStart + w + indArray[1] + penaltyArray[1] + LINEWIDTH_DOUB_HALF, yStart - penaltyArray[2],
                        " l\n" );
                } else {
                    PostScriptOperators.writeIntPair( renderStream, xStart + w + indArray[1] + penaltyArray[1], yStart - penaltyArray[2], " l\n" );
                }

                renderStream.writeString( "S\n" );

                if( style.getLeftStyle() == 2 ) {
                    renderStream.writeString( (xStart - LINEWIDTH_DOUB_HALF) + " " + yStart + " m " );
                } else {
                    renderStream.writeString( (xStart - penaltyArray[0]) + " " + yStart + " m " );
                }
                if( style.getRightStyle() == 2 ) {
                    renderStream.writeString( (xStart + w + indArray[1] + LINEWIDTH_DOUB_HALF) + " " + yStart + " l" + "\n" );
                } else {
                    renderStream.writeString( (xStart + w + indArray[1]) + " " + yStart + " l" + "\n" );
                }
            } else {
                writeOperator( renderStream, dashPatternFor( topStyle ) );
                PostScriptOperators.writeIntPair( renderStream, xStart - penaltyArray[0], yStart, " m " );
                PostScriptOperators.writeIntPair( renderStream, xStart + w + indArray[1] + penaltyArray[1], yStart, " l\n" );
            }
            renderStream.writeString( "S\n" );
        }

        // Right
        int rightStyle = style.getRightStyle();
        if( rightStyle > 0 ) {
            if( rightStyle == 2 ) {
                writeOperator( renderStream, "[ ] 0 d" );
                if( style.getTopStyle() == 2 ) {
                    // The outer right line runs penaltyArray[1] right of the inner line at xStart
                    // + w + indArray[1].
                    renderStream.writeString( xStart + w + indArray[1] + penaltyArray[1] + " " +
                            (yStart - penaltyArray[2])
                            + " m " );
                } else {
                    renderStream.writeString( xStart + w + indArray[1] + penaltyArray[1] + " " +
                            (yStart - penaltyArray[2])
                            + " m " );
                }
                if( style.getBottomStyle() == 2 ) {
                    renderStream.writeString( (xStart + w + indArray[1] + penaltyArray[1])
                            + " "
                            + ((yStart + h + indArray[3] + penaltyArray[3] + LINEWIDTH_DOUB_HALF))
                            + " l" + "\n" );
                } else {
                    renderStream.writeString( (xStart + w + indArray[1] + penaltyArray[1]) + " " + (yStart + h + indArray[3])
                                              + " l" + "\n" );
                }

                renderStream.writeString( "S\n" );

                if( style.getBottomStyle() == 2 ) {
                    renderStream.writeString( (xStart + w + indArray[1])
                            + " "
                            + (yStart + h + indArray[3])
                            + " m" + "\n" );
                } else {
                    renderStream.writeString( (xStart + w + indArray[1]) + " " + (yStart + h + indArray[3])
                                              + " m" + "\n" );
                }

                renderStream.writeString( (xStart + w + indArray[1])
                            + " " + yStart
                            + " l " + "\n" );

            } else {
                writeOperator( renderStream, dashPatternFor( rightStyle ) );
                renderStream.writeString( (xStart + w + indArray[1]) + " " + (yStart - penaltyArray[2]) + " m " );
                renderStream.writeString( (xStart + w + indArray[1]) + " " + (yStart + h + indArray[3] + penaltyArray[3])
                                          + " l" + "\n" );
            }
            renderStream.writeString( "S\n" );
        }

        int bottomStyle = style.getBottomStyle();
        if( bottomStyle > 0 ) {
            // bottom
            if( bottomStyle == 2 ) {
                writeOperator( renderStream, "[ ] 0 d" );
                renderStream.writeString( (xStart + w + indArray[1] + penaltyArray[1])
                        + " "
                        + (yStart + h + indArray[3] + penaltyArray[3])
                        + " m " + "\n" );

                // Outer bottom line, drawn from right to left. The inner line at yStart + h +
                // indArray[3] follows.
                renderStream.writeString( (xStart - penaltyArray[0]) + " " + ((yStart + h + indArray[3] + penaltyArray[3]))
                                          + " " + "l" + "\n" );
                renderStream.writeString( "S\n" );

                if( style.getLeftStyle() == 2 ) {
                    renderStream.writeString( (xStart - LINEWIDTH_DOUB_HALF)
                            + " "
                            + ((yStart + h + indArray[3]))
                            + " m " );
                } else {
                    renderStream.writeString( (xStart - penaltyArray[0]) + " " + ((yStart + h + indArray[3]))
                                              + " m" + "\n" );
                }
                if( style.getRightStyle() == 2 ) {
                    renderStream.writeString( (xStart + w + indArray[1] + LINEWIDTH_DOUB_HALF)
                            + " " + ((yStart + h + indArray[3])) + " l" + "\n" );
                } else {
                    renderStream.writeString( (xStart + w + indArray[1] + penaltyArray[1]) + " " + ((yStart + h + indArray[3])) + " l"
                            + "\n" );
                }

            } else {
                writeOperator( renderStream, dashPatternFor( bottomStyle ) );
                renderStream.writeString( (xStart - penaltyArray[0]) + " " +
                        ((yStart + h + indArray[3]))
                        + " m" + "\n" );
                renderStream.writeString( (xStart + w + indArray[1] + penaltyArray[1]) + " " + ((yStart + h + indArray[3])) + " l"
                        + "\n" );
            }
            renderStream.writeString( "S\n" );
        }

        int leftStyle = style.getLeftStyle();
        if( leftStyle > 0 ) {
            // left
            if( leftStyle == 2 ) {
                writeOperator( renderStream, "[ ] 0 d" );
                // Outer left line, drawn from bottom to top at xStart - penaltyArray[0]. The inner
                // line at xStart follows.
                if( style.getBottomStyle() == 2 ) {
                    renderStream.writeString( (xStart - penaltyArray[0]) + " " +
                            (yStart + h + indArray[3] + penaltyArray[3] + LINEWIDTH_DOUB_HALF)
                            + " m" + "\n" );
                } else {
                    renderStream.writeString( (xStart - penaltyArray[0]) + " " + (yStart + h + indArray[3]) + " m" + "\n" );
                }
                if( style.getTopStyle() == 2 ) {
                    renderStream.writeString( (xStart - penaltyArray[0]) + " "
                            + ((yStart - penaltyArray[2] - LINEWIDTH_DOUB_HALF)) + " l" + "\n" );
                } else {
                    renderStream.writeString( (xStart - penaltyArray[0]) + " " + (yStart) + " l" + "\n" );
                }
                renderStream.writeString( "S\n" );
                renderStream.writeString( (xStart) + " " + (yStart) + " m" + "\n" );
                renderStream.writeString( (xStart) + " "
                        + ((yStart + h + indArray[3]))
                        + " l" + "\n" );
            } else {
                writeOperator( renderStream, dashPatternFor( leftStyle ) );
                renderStream.writeString( (xStart) + " " + (yStart - penaltyArray[2]) + " m " );
                renderStream.writeString( (xStart) + " " + (yStart + h + indArray[3] + penaltyArray[3]) + " l" + "\n" );
            }
            renderStream.writeString( "S\n" );
        }
    }

    /**
     * Returns an array with the left, right, top and bottom extension of each line of the given Docstyle.
     * 
     * @param style the docstyle
     * @return array with the left, right, top and bottom space that the lines need.
     */
    private int[] computeLineOffsets( DocStyle style ) {
        int foo = 20;
        int foo2 = foo / 2;
        int foo3 = 2 * foo;
        int[] data = new int[4];
        data[0] = style.getLeftStyle();
        if( data[0] > 0 ) {
            // Only positive styles are mapped, so 0 stays 0 and means no space is needed.
            data[0] = data[0] == 2 ? foo3 : foo2;
        }
        data[1] = style.getRightStyle();
        if( data[1] > 0 ) {
            data[1] = data[1] == 2 ? foo3 : foo2;
        }
        data[2] = style.getTopStyle();
        if( data[2] > 0 ) {
            data[2] = data[2] == 2 ? foo3 : foo2;
        }
        data[3] = style.getBottomStyle();
        if( data[3] > 0 ) {
            data[3] = data[3] == 2 ? foo3 : foo2;
        }
        return data;
    }

    /**
     * Draws only the right and bottom line, to create a shadow effect.
     * 
     * @param x left position of the item in the band.
     * @param y top position of the item in the band.
     * @param w width of the item.
     * @param h height of the item.
     * @param factor border width.
     * @param shadowColor border color.
     * @param penalty background color used to blend a transparent shadow color, or -1.
     * @param renderStream target stream
     */
    private void drawShadow( int x, int y, int w, int h, int factor, int shadowColor, int penalty, MemoryStream renderStream ) {
        // A fully transparent shadow color writes nothing.
        if( ColorUtils.getAlpha( shadowColor ) == 0 ) {
            return;
        }
        ColorWriter.writeFillColor( renderStream, penalty, ColorUtils.getShadowColor( shadowColor ) );
        writeLineWidth( renderStream, 75.0 );
        writeOperator( renderStream, "[ ] 0 d" );
        // The vertical line runs 30 right of the area from y + 40 to y + h + 75. The horizontal
        // line runs back from x + w + 65 to x + 40. Both are stroked by one S at width 75.
        double d = 30.0;
        renderStream.writeString( "n\n" );
        PostScriptOperators.writeDoublePair( renderStream, x + w + d, y + 40.0F, " m " );
        PostScriptOperators.writeDoublePair( renderStream, x + w + d, y + h + 80.0F - 5.0F, " l\n" );
        // Factor 15 gives bottomY = y + h + 40.
        double bottomY = y + h + (factor - 15.0F) / 2.0F + 40.0F;
        PostScriptOperators.writeDoublePair( renderStream, x + w + d - 5.0 + 40.0, bottomY, " m\n" );
        PostScriptOperators.writeDoublePair( renderStream, x + 40.0F, bottomY, " l\n" );
        renderStream.writeString( "S\n" );
    }

    /**
     * Fills the shadow of the item, if the corners are not cut. So only round rectangles.
     * 
     * @param x x position of the shadow.
     * @param y y position of the shadow.
     * @param w width of the item.
     * @param h height of the item.
     * @param wo horizontal offset of the shadow path.
     * @param ho vertical offset of the shadow path.
     * @param width arc width
     * @param height arc height
     * @param lineWidth border width.
     * @param shadowColor border color.
     * @param renderStream target stream
     */
    private void drawRoundedShadow( int x, int y, int w, int h, int wo, int ho, int width, int height, int lineWidth, int shadowColor,
                                    MemoryStream renderStream ) {
        // Compound assignment casts back to int, so each value is truncated after division: 100
        // becomes 6. All shadow geometry below works in these reduced units.
        x /= 15.0F;
        y /= 15.0F;
        w /= 15.0F;
        h /= 15.0F;
        wo /= 15.0F;
        ho /= 15.0F;
        width /= 15.0F;
        height /= 15.0F;
        lineWidth /= 15.0F;
        int offsetx = 0;
        int offsety = 0;

        // The inset only applies to lines that are at least 2 units wide after scaling, which is
        // 30 before scaling.
        if( lineWidth >= 2 ) {
            offsetx = lineWidth / 2;
            offsety = offsetx;
        }
        // main rectangle
        RoundRectangle2D.Float mainRect = new RoundRectangle2D.Float( x, y, w, h, width + lineWidth, height + lineWidth );
        // inner rectangle
        int DIFF = 4;
        RoundRectangle2D.Float innerRect = new RoundRectangle2D.Float( x + offsetx - lineWidth / 2 + DIFF, y + offsety - lineWidth / 2
                + DIFF, w - (2 * offsetx) + lineWidth, h - (2 * offsety) + lineWidth, width + lineWidth + DIFF, height + lineWidth
                + DIFF );

        // The shadow is the part of the shifted inner rectangle that the main rectangle does not
        // cover, which leaves a crescent on the right and bottom.
        Area realShadow = new Area( innerRect );
        Area realCutout = new Area( mainRect );
        realShadow.subtract( realCutout );
        // DIFF / 2 * 20 is integer math and equals 40, so the path is shifted by wo - 55 and ho -
        // 40.
        SegmentList p = PathSegment.fromShape( realShadow, wo - (DIFF / 2 * 20 + 15), ho - DIFF / 2 * 20, true );
        PathSegment.writePath( renderStream, p, 1, ColorUtils.getShadowColor( shadowColor ) );
    }

    /**
     * Takes the given path and strokes it with the defined Docstyle.
     * 
     * @param renderStream target stream
     * @param p the path to stroke
     * @param color the line color
     * @param style the docstyle with the line style
     * @param left the side selector passed to the docstyle for the border style
     */
    static void drawBorderLine( MemoryStream renderStream, SegmentList p, int color, DocStyle style, boolean left ) {
        int borderStyle = style.getBorderStyle( left );
        // Style 0 or color -1 means no line.
        if( borderStyle == 0 || color == -1 ) {
            return;
        }

        String patternPS = dashPatternFor( borderStyle );
        // Styles without a mapping write nothing at all, not even the color.
        if( patternPS != null )
        {
            ColorWriter.writeFillColor( renderStream, -1, color );

            int widthPS = style.getLineWidth();
            // A zero width falls back to 15.
            if( widthPS == 0 ) {
                widthPS = 15;
            }
            writeLineWidth( renderStream, widthPS );
            writeOperator( renderStream, patternPS );
            PathSegment.writePath( renderStream, p );
            renderStream.writeString( "S\n" );
        }
    }

    /**
     * Append the path to the render stream and stroke it with the given color and line width.
     *
     * @param rs render stream
     * @param p path
     * @param col color to use
     * @param width line width
     * @param pattern the defined pattern
     * @param phase the phase
     */
    static void writeDashedStroke( MemoryStream rs, SegmentList p, Color col, double width, float[] pattern, float phase )
    {
        if( col != null && col.getAlpha() != 0 )
        {
            int ccColor = ColorUtils.toCcColor( col );
            // -1 is the no-color value that drawBorderLine skips, so it is written as 0.
            if( ccColor == -1 )
            {
                ccColor = 0;
            }
            ColorWriter.writeFillColor( rs, -1, ccColor );
        }
        // A zero width falls back to 5.
        if( width == 0. )
        {
            width = 5.0;
        }
        writeLineWidth( rs, width );
        if( pattern == null )
        {
            writeOperator( rs, "[ ] 0 d" );
        }
        else
        {
            writeOperator( rs, dashPattern( pattern, phase ) );
        }
        PathSegment.writePath( rs, p );
        rs.writeString( "S" );
        rs.write( 10 );
    }

    /**
     * Writes the line width in the PostScript file.<br>
     * Keyword is <code>w</code>.
     * 
     * @param renderStream the output stream
     * @param d the line width
     */
    private static void writeLineWidth( MemoryStream renderStream, double d )
    {
        renderStream.writeDoubleAsString( d, 1, true );
        renderStream.writeString( "  w" );
        renderStream.write( 10 );
    }

    /**
     * Builds the PostScript dash pattern for the given AWT pattern.
     * 
     * @param pattern float array with the definition of the pattern
     * @param dashPhase the phase
     * @return the PostScript dash pattern
     */
    private static String dashPattern( float[] pattern, float dashPhase )
    {
        // Divides by 0.05, which scales by 20: a dash of 3 becomes about 60. Only the first two
        // entries are used, and a single entry gives equal dash and gap. An empty array gives a
        // solid line.
        if( pattern.length > 0 )
        {
            if( pattern.length == 1 )
            {
                return "[" + (pattern[0] / 0.05) + "] " + (dashPhase / 0.05)
                    + " d";
            }
            else
            {
                return "[" + (pattern[0] / 0.05) + " " + (pattern[1] / 0.05) + "] "
                    + (dashPhase / 0.05) + " d";
            }
        }
        return "[ ] 0 d";
    }

    /**
     * Writes a PostScript operator in the PostScript file.
     * 
     * @param renderStream the output stream
     * @param s operator
     */
    private static void writeOperator( MemoryStream renderStream, String s ) {
        renderStream.writeString( s );
        // Each operator ends with a space and a newline.
        renderStream.write( 32 );
        renderStream.write( 10 );
    }

    /**
     * Returns the PostScript dash pattern for the given theme linestyle.
     * 
     * @param lineStyle the theme linestyle
     * @return the PostScript dash pattern. <code>null</code> if mapping is not implemented.
     */
    private static String dashPatternFor( int lineStyle )
    {
        switch( lineStyle )
        {
            // Unknown styles fall through to 0 and return null. Style 2 is solid because callers
            // draw a double line as two solid strokes.
            default :
            case 0 :
                return null;
            case 1 :
                return "[ ] 0 d";
            case 2 :
                return "[ ] 0 d";
            case 3 :
                return "[100.0 100.0] 0 d";
            case 4 :
                return "[30.0 30.0] 0 d";
        }
    }

}
