package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.util.MemoryStream;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

/**
 *  Helper class for painting boxes.
 */
class PSBox {

    /**
     * PostScript "setdash" operands: an empty array means a solid line, the trailing 0 is the
     * phase into the pattern.
     */
    static final String SOLID = "[ ] 0 d";
    /**
     * Dash and gap of 100 units each; the units are the same as the coordinates written by this
     * class.
     */
    static final String DASH = "[100.0 100.0] 0 d";
    static final String DOTS = "[30.0 30.0] 0 d";

    /**
     * Supplies the subreport and section offsets that every painting method adds to the box
     * position.
     */
    private PSPaintedLayout layout;

    PSBox( PSPaintedLayout layout ) {
        this.layout = layout;
    }

    /**
     * Paints a box 
     * 
     * @param x the x position of the box
     * @param y the y position of the box
     * @param width the width of the box
     * @param height the height of the box
     * @param xOffset the horizontal offset 
     * @param yOffset the vertical offset
     * @param adornment the adornment of the box
     * @param bgColor the color of the container, where the box is located
     * @param hideFilling <code>true</code> to paint the box with separate adornment lines on each side
     * @param stream the PS code stream
     */
    protected void writeBox( int x, int y, int width, int height, int xOffset, int yOffset,
                             Adornment adornment, int bgColor, boolean hideFilling, MemoryStream stream ) {
        // offsets for the current subreport and section; 0 if current section is no subreport
        int subOffX = xOffset + layout.getSubX() + layout.getXOffset() + layout.getXOffsetSub();
        // Absolute x of the box on the page, used only for the shadow, which is drawn without the
        // xOffset/subX split that the write methods apply themselves.
        int subX = x + subOffX;
        int subOffY = yOffset + layout.getYOffset() + layout.getSubY() + layout.getYOffsetSub();
        int subY = y + subOffY;

        int borderColor = adornment.getBorderColor();

        // With separate side lines the box is enlarged by the padding, so fill, shadow and lines
        // all use the padded bounds.
        if( hideFilling ) {
            int[] padding = getPaddingValues( adornment );
            // A fully transparent background is not filled at all.
            if( ColorUtils.getAlpha( adornment.getBackColor() ) != 0 ) {
                // padding[1] and padding[3] already hold the left or top padding plus the right or
                // bottom one, so width + padding[1] spans both sides.
                writeBoxFill( x + layout.getXOffsetSub() - padding[0], y + layout.getYOffsetSub() - padding[2], width + padding[1],
                    height + padding[3], xOffset, yOffset, adornment, stream );
            }
            if( adornment.isShadow() ) { 
                // prepare the shadow, which is painted after the background, but before the lines
                int rightShadowCorrection = 0, bottomShadowCorrection = 0;
                // 2 is a double line
                if( adornment.getRightStyle() == 2 ) {
                    // A double right line reaches further out, so the shadow is moved 45 units to
                    // the right to stay outside it.
                    rightShadowCorrection = 45;
                }
                if( adornment.getBottomStyle() == 2 ) {
                    bottomShadowCorrection = 45;
                }
                drawShadow( subX - padding[0], subY - padding[2],
                    width + padding[1] + rightShadowCorrection, height + padding[3] + bottomShadowCorrection, 20, borderColor, bgColor, stream );
            }
            // The lines come last so they lie on top of the fill and the shadow.
            writeBoxAdornment( x + layout.getXOffsetSub(), y + layout.getYOffsetSub(), width, height, xOffset, yOffset, padding, adornment, bgColor, stream );
        }
        else {
            // get the line width of the box
            int lineAdornmentWidth = adornment.getLineWidth();
            int gap = 0;
            int outterLineWidth = 0;
            int advanceOffset = 0;
            int lineStyle = adornment.getLineStyle( true );
            // Style 2 is a double line: the fill is inset by both lines plus the gap, and a second
            // inner stroke is drawn.
            if( lineStyle == 2 ) {
                // in case of a double line, get the gap distance between the double border lines
                if( lineAdornmentWidth >= 15F ) {
                    // Thin double lines (below 15 units) get no gap; for example a width of 30
                    // gives a gap of 15 and an advanceOffset of 75.
                    gap = lineAdornmentWidth / 2;
                }
                // correction for a double line
                advanceOffset = 2 * lineAdornmentWidth + gap;
                // correction for outter line
                outterLineWidth = gap;
            }
            // Half the line width is taken off the height, so the bottom stroke stays inside the
            // box height.
            int correctHeight = height - lineAdornmentWidth / 2;
            
            // A semi transparent background color is mixed with the color of the container.
            // Alpha 0 means 100% transparent
            // Alpha 255 means 0% transparent
            if( ColorUtils.getAlpha( adornment.getBackColor() ) != 0 && ColorUtils.getAlpha( adornment.getBackColor() ) != 255 ) {
                // -1 marks an unknown container color; then the semi transparent back color is
                // kept as is.
                if( bgColor != -1 ) {
                    // This changes the adornment itself, so later users of the same adornment see
                    // the opaque mixed color.
                    adornment.setBackColor( ColorUtils.getOpaqueColor( bgColor, adornment.getBackColor() ) );
                }
            }
            // fill background
            writeBoxFill( x + advanceOffset + layout.getXOffsetSub(), y + advanceOffset + layout.getYOffsetSub(), 
                          width - 2 * advanceOffset, correctHeight - 2 * advanceOffset, xOffset, yOffset, adornment, stream );

            if( adornment.isShadow() ) { 
                // prepare the shadow, which is painted after the background, but before the lines
                final int roundWidth = adornment.getRoundingWidth();
                final int roundHeight = adornment.getRoundingHeight();
                // Rounded corners need a shape-based shadow, because the straight shadow lines
                // would stick out past the corners.
                if( roundWidth > 0 && roundHeight > 0 ) {
                    // adapt the shadow to rounded corners
                    drawRoundedShadow( subX, subY, width, correctHeight, subOffX - layout.getXOffset() - layout.getXOffsetSub(),
                        subOffY - layout.getYOffset() - layout.getYOffsetSub(), roundWidth, roundHeight, lineAdornmentWidth, borderColor, stream );
                }
                else {
                    // The border width is passed so the bottom shadow line is pushed below a wide
                    // border.
                    drawShadow( subX, subY, width, correctHeight, lineAdornmentWidth, borderColor, bgColor, stream );
                }
            }

            // border
            writeBoxStroke( x + layout.getXOffsetSub(), y + layout.getYOffsetSub(), width, correctHeight, xOffset, yOffset, adornment, stream );

            // in case of a double line, correct outer line
            if( lineStyle == 2 ) {
                // Inner stroke of a double line, inset by advanceOffset - gap on every side; for
                // width 30 and gap 15 that is 60 units.
                writeBoxStroke( x + layout.getXOffsetSub() + advanceOffset - outterLineWidth, y + layout.getYOffsetSub() + advanceOffset - outterLineWidth,
                    width - 2 * (advanceOffset - outterLineWidth), correctHeight - 2 * (advanceOffset - outterLineWidth), xOffset, yOffset, adornment, stream );
            }
        }
    }

    /**
     * Get additionally size on all four sides of the box for the adornment
     * 
     * @param adornment the adornment of the box
     * @return the additional sizes for the adornment painting
     */
    private int[] getPaddingValues( Adornment adornment ) {
        // Order is left, width, top, height: index 1 and 3 grow with both opposite sides, because
        // they extend the size and not the position.
        int[] padding = new int[4];
        if( adornment.getLeftStyle() > 0 ) {
            // Each drawn side adds 35 units outside the box.
            padding[0] += 35;
            padding[1] += 35;
        }
        if( adornment.getRightStyle() > 0 ) {
            padding[1] += 35;
        }
        if( adornment.getTopStyle() > 0 ) {
            padding[2] += 35;
            padding[3] += 35;
        }
        if( adornment.getBottomStyle() > 0 ) {
            padding[3] += 35;
        }
        return padding;
    }

    /**
     * Fill the box
     * 
     * @param x the x position of the box
     * @param y the y position of the box
     * @param width the width of the box
     * @param height the height of the box
     * @param xOffset the horizontal offset 
     * @param yOffset the vertical offset
     * @param adornment the adornment of the box
     * @param stream the PS code stream
     */
    protected void writeBoxFill( int x, int y, int width, int height, int xOffset, int yOffset, Adornment adornment,
            MemoryStream stream ) {
        // Turns the section-relative position into page coordinates; width and height are
        // unchanged.
        x = (x + xOffset + layout.getSubX()) + layout.getXOffset();
        y = (y + yOffset + layout.getSubY()) + layout.getYOffset();
        ArtBpathList shape;
        final int roundWidth = adornment.getRoundingWidth();
        final int roundHeight = adornment.getRoundingHeight();
        if( roundWidth > 0 && roundHeight > 0 ) {
            shape = ArtBpath.draw_round_rect( x, y, x + width, y + height, null, roundWidth, roundHeight );
        }
        else {
            shape = ArtBpath.draw_rect( x, y, width, height );
        }
        ArtBpath.writeFilledBpath( stream, shape, 1, adornment.getBackColor() );
    }

    /**
     * Paint the box stroke (without fill)
     * 
     * @param x the x position of the box
     * @param y the y position of the box
     * @param width the width of the box
     * @param height the height of the box
     * @param xOffset the horizontal offset 
     * @param yOffset the vertical offset
     * @param adornment the adornment of the box
     * @param stream the PS code stream
     */
    protected void writeBoxStroke( int x, int y, int width, int height, int xOffset, int yOffset, Adornment adornment,
            MemoryStream stream ) {
        int strokeColor = adornment.getBorderColor();
        int myXStart = (x + xOffset + layout.getSubX()) + layout.getXOffset();
        int myYStart = (y + yOffset + layout.getSubY()) + layout.getYOffset();
        int rightCorrection = 0;
        int bottomCorrection = 0;
        int lineAdornmentWidth = adornment.getLineWidth();
        // Lines of 20 units or more are inset by half their width, so the stroke stays inside the
        // box edge.
        if( lineAdornmentWidth >= 20 ) {
            rightCorrection = lineAdornmentWidth / 2;
            bottomCorrection = rightCorrection;
        }
        String lineStyle = null;
        ArtBpathList shape = null;
        final int roundWidth = adornment.getRoundingWidth();
        final int roundHeight = adornment.getRoundingHeight();
        if( roundWidth > 0 && roundHeight > 0 ) {
            shape = ArtBpath.draw_round_rect( myXStart + rightCorrection, myYStart + bottomCorrection, myXStart + width - rightCorrection, myYStart
                    + height - bottomCorrection, null, roundWidth, roundHeight );
        }
        else {
            // The width shrinks by the full line width (two half insets), while the height only
            // loses one half, since correctHeight was already reduced by the caller.
            shape = ArtBpath.draw_rect( myXStart + rightCorrection, myYStart + bottomCorrection, width - lineAdornmentWidth, height - bottomCorrection );
        }

        writeStroke( stream, shape, strokeColor, adornment, true );
    }

    /**
     * Paint the box adornment lines on all four sides of a section
     * 
     * @param x the x position of the box
     * @param y the y position of the box
     * @param width the width of the box
     * @param height the height of the box
     * @param xOffset the horizontal offset
     * @param yOffset the vertical offset
     * @param padding the values to extent the line
     * @param adornment the adornment of the box
     * @param bgColor the color of the container, used if the line color is transparent
     * @param stream the PS code stream
     */
    private void writeBoxAdornment( int x, int y, int width, int height, int xOffset, int yOffset, int[] padding, Adornment adornment, int bgColor,
            MemoryStream stream ) {
        // padding values for line length
        if( padding[0] + padding[1] + padding[2] + padding[3] == 0 ) {
            // No side has a style, so nothing is drawn.
            return;
        }

        int lineColor = adornment.getBorderColor();
        if( ColorUtils.getAlpha( lineColor ) == 0 ) {
            // A fully transparent line color draws nothing; this also keeps the mixed color from
            // being written.
            return;
        }

        // line delta for all sides of the rectangles
        int[] lineDelta = getAdornmentDelta( adornment );

        // base line width
        double baseWidth = 20;
        // line width for adornment
        double lineWidth = baseWidth;

        // the delta width for a 'double' adornment line
        int correction = (int)(lineWidth / 2);

        // compute common offsets for all sides
        int xStart = (x + xOffset + layout.getSubX()) + layout.getXOffset() - padding[0];
        int yStart = (y + yOffset + layout.getSubY()) + layout.getYOffset() - padding[2];

        // offsets for all ends
        int xLimit = xStart + width + padding[1];
        int yLimit = yStart + height + padding[3];

        // 'n' is the newpath operator; it clears any current path before the side lines start.
        stream.writeByte( 'n' );
        stream.writeByte( '\n' );
        // write background color and line adornment color
        PSColor.writeMixedColor( stream, bgColor, lineColor );
        writeLineWidth( stream, lineWidth );

        // draw the top line --------------------
        int myTopStyle = adornment.getTopStyle();
        if( myTopStyle > 0 ) {
            if( myTopStyle == 2 ) {
                // Display the outer line
                writeDash( stream, SOLID );
                // The outer line of a double top lies lineDelta[2] (40) above the box edge, the
                // inner line lies on the edge.
                PSUtils.writePair( stream, xStart - lineDelta[0], yStart - lineDelta[2], " m\n" ); 
                if( adornment.getRightStyle() == 2 ) {
                    // With a double right side as well, the line reaches a further 10 units so the
                    // two outer lines meet at the corner.
                    PSUtils.writePair( stream, xLimit + lineDelta[1] + correction, yStart - lineDelta[2], " l\n" ); 
                } else {
                    PSUtils.writePair( stream, xLimit + lineDelta[1], yStart - lineDelta[2], " l\n" ); 
                }
                stream.writeString( "S\n" );
                // Display the inner line
                if( adornment.getLeftStyle() == 2 ) {
                    stream.writeString( xStart - correction + " " + yStart + " m " );
                } else {
                    stream.writeString( xStart - lineDelta[0] + " " + yStart + " m " );
                }
                if( adornment.getRightStyle() == 2 ) {
                    stream.writeString( xLimit + correction + " " + yStart + " l\n" );
                } else {
                    stream.writeString( xLimit + " " + yStart + " l\n" );
                }
            }
            else {
                writeDash( stream, getDashCodeString( myTopStyle ) );
                PSUtils.writePair( stream, xStart - lineDelta[0], yStart, " m " ); 
                PSUtils.writePair( stream, xLimit + lineDelta[1], yStart, " l\n" ); 
            }
            // Strokes the inner line of a double top, or the single line otherwise.
            stream.writeString( "S\n" );
        }

        int myRightStyle = adornment.getRightStyle();
        if( myRightStyle > 0 ) {
            if( myRightStyle == 2 ) {
                // Display the outer line
                writeDash( stream, SOLID );
                if( adornment.getTopStyle() == 2 ) {
                    stream.writeString( xLimit + lineDelta[1] + " " + (yStart - lineDelta[2]) + " m " );
                } else {
                    stream.writeString( xLimit + lineDelta[1] + " " + (yStart - lineDelta[2]) + " m " );
                }
                if( adornment.getBottomStyle() == 2 ) {
                    // The outer right line reaches further down when the bottom is double, closing
                    // the outer corner.
                    stream.writeString( xLimit + lineDelta[1] + " " + (yLimit + lineDelta[3] + correction) + " l\n" );
                } else {
                    stream.writeString( xLimit + lineDelta[1] + " " + yLimit + " l\n" );
                }
                stream.writeString( "S\n" );
                // Display the inner line
                if( adornment.getBottomStyle() == 2 ) {
                    stream.writeString( xLimit + " " + yLimit + " m\n" );
                } else {
                    stream.writeString( xLimit + " " + yLimit + " m\n" );
                }
                stream.writeString( xLimit + " " + yStart + " l \n" );
            }
            else {
                writeDash( stream, getDashCodeString( myRightStyle ) );
                // Single right lines are extended up and down by the top and bottom deltas so they
                // cover the corners.
                stream.writeString( xLimit + " " + (yStart - lineDelta[2]) + " m " ); 
                stream.writeString( xLimit + " " + (yLimit + lineDelta[3]) + " l\n" ); 
            }
            stream.writeString( "S\n" );
        }

        int myBottomStyle = adornment.getBottomStyle();
        if( myBottomStyle > 0 ) {
            if( myBottomStyle == 2 ) {
                // Display the outer line
                writeDash( stream, SOLID );
                // The outer bottom line always spans the full extended width from right to left.
                stream.writeString( xLimit + lineDelta[1] + " " + (yLimit + lineDelta[3]) + " m \n" );
                stream.writeString( xStart - lineDelta[0] + " " + (yLimit + lineDelta[3]) + " l\n" );
                stream.writeString( "S\n" );
                // Display the inner line
                if( adornment.getLeftStyle() == 2 ) {
                    stream.writeString( xStart - correction + " " + yLimit + " m " );
                } else {
                    stream.writeString( xStart - lineDelta[0] + " " + yLimit + " m\n" );
                }
                if( adornment.getRightStyle() == 2 ) {
                    stream.writeString( xLimit + correction + " " + yLimit + " l\n" );
                } else {
                    stream.writeString( xLimit + lineDelta[1] + " " + yLimit + " l\n" );
                }
            }
            else {
                writeDash( stream, getDashCodeString( myBottomStyle ) );
                stream.writeString( xStart - lineDelta[0] + " " + yLimit + " m\n" ); 
                stream.writeString( xLimit + lineDelta[1] + " " + yLimit + " l\n" ); 
            }
            stream.writeString( "S\n" );
        }

        int myLeftStyle = adornment.getLeftStyle();
        if( myLeftStyle > 0 ) {
            if( myLeftStyle == 2 ) {
                // Display the outer line
                writeDash( stream, SOLID );
                if( adornment.getBottomStyle() == 2 ) {
                    stream.writeString( xStart - lineDelta[0] + " " + (yLimit + lineDelta[3] + correction) + " m\n" );
                } else {
                    stream.writeString( xStart - lineDelta[0] + " " + yLimit + " m\n" );
                }
                if( adornment.getTopStyle() == 2 ) {
                    // The outer left line goes up by the extra correction when the top is double,
                    // joining the outer top line.
                    stream.writeString( xStart - lineDelta[0] + " " + (yStart - lineDelta[2] - correction) + " l\n" );
                } else {
                    stream.writeString( xStart - lineDelta[0] + " " + yStart + " l\n" );
                }
                stream.writeString( "S\n" );
                // Display the inner line
                stream.writeString( xStart + " " + yStart + " m\n" );
                stream.writeString( xStart + " " + yLimit + " l\n" );
            }
            else {
                writeDash( stream, getDashCodeString( myLeftStyle ) );
                stream.writeString( xStart + " " + (yStart - lineDelta[2]) + " m " ); 
                stream.writeString( xStart + " " + (yLimit + lineDelta[3]) + " l\n" ); 
            }
            stream.writeString( "S\n" );
        }
    }

    /**
     * Maps each side style to its corner extension in left, right, top, bottom order; 0 or
     * negative styles are kept as they are.
     */
    private int[] getAdornmentDelta( Adornment adornment ) {
        // base line width
        int baseWidth = 20;

        // the delta width for a single line adornment
        int singleDelta = baseWidth / 2;

        // the delta width for a 'double' adornment line
        int doubleDelta = baseWidth * 2;

        int[] delta = new int[4];
        delta[0] = adornment.getLeftStyle();
        if( delta[0] > 0 ) {
            delta[0] = (delta[0] == 2) ? doubleDelta : singleDelta;
        }

        delta[1] = adornment.getRightStyle();
        if( delta[1] > 0 ) {
            delta[1] = (delta[1] == 2) ? doubleDelta : singleDelta;
        }

        delta[2] = adornment.getTopStyle();
        if( delta[2] > 0 ) {
            delta[2] = (delta[2] == 2) ? doubleDelta : singleDelta;
        }

        delta[3] = adornment.getBottomStyle();
        if( delta[3] > 0 ) {
            delta[3] = (delta[3] == 2) ? doubleDelta : singleDelta;
        }

        return delta;
    }


    /**
     * Draw a standard shadow
     * 
     * @param x
     *            the starting x position
     * @param y
     *            the starting y position
     * @param width
     *            the width of the shadow
     * @param height
     *            the height of the shadow
     * @param lineWidth
     *            the line width of the border to calculate possible intersections
     * @param borderColor
     *            the color of the box border, to determine the correct shadow color
     * @param bgColor
     *            the color of the container, where the box is located
     * @param stream
     *            the stream for the PS output
     */
    private void drawShadow( int x, int y, int width, int height, int lineWidth, int borderColor, int bgColor, MemoryStream stream ) {
        // set the shadow color mixed with the background color
        if( ColorUtils.getAlpha( borderColor ) == 0 ) {
            // A fully transparent border means no shadow either.
            return;
        }
        PSColor.writeMixedColor( stream, bgColor, ColorUtils.getShadowColor( borderColor ) );
        // The shadow is a 75 unit wide stroke along the right and bottom edges, solid whatever the
        // border style.
        writeLineWidth( stream, 75 );
        writeDash( stream, SOLID );
        // The shadow is offset 30 units (75 / 2.5) to the right of the box.
        double sx = x + 75 / 2.5;

        stream.writeString( "n\n" );
        PSUtils.writePair( stream, sx + width, y + 40F, " m " );
        PSUtils.writePair( stream, sx + width, y + height + 40F * 2 - 5F, " l\n" );
        // Wider borders push the bottom shadow down by half of what exceeds 15 units; a 15 unit
        // line adds nothing.
        double sy = y + height + (lineWidth - 15F) / 2 + 40F;
        PSUtils.writePair( stream, sx + width - 5 + 40F, sy, " m\n" );
        PSUtils.writePair( stream, x + 40F, sy, " l\n" );
        stream.writeString( "S\n" );
    }
    
    /**
     * Draw a adapted shadow for rounded corner boxes
     * 
     * @param x
     *            the starting x position
     * @param y
     *            the starting y position
     * @param width
     *            the width of the shadow
     * @param height
     *            the height of the shadow
     * @param xOffset
     *            the offset to the x position
     * @param yOffset
     *            the offset to the y position
     * @param roundWidth
     *            the width of the rounding corner
     * @param roundHeight
     *            the height of the rounding corner
     * @param lineWidth
     *            the line width for the border
     * @param borderColor
     *            the color of the box border, to determine the correct shadow color
     * @param stream
     *            the stream for the PS output
     */    
    private void drawRoundedShadow( int x, int y, int width, int height, int xOffset, int yOffset, int roundWidth,
                                    int roundHeight, int lineWidth, int borderColor, MemoryStream stream ) {
        // Values are divided by 15 and the small result is built with java.awt shapes, so integer
        // truncation drops up to 14 units.
        int atX = (int)(x / 15F), atY = (int)(y / 15F);
        int atWidth = (int)(width / 15F), atHeight = (int)(height / 15F);
        int atXOffset = (int)(xOffset / 15F), atYOffset = (int)(yOffset / 15F);
        int atRoundWidth = (int)(roundWidth / 15F), atRoundHeight = (int)(roundHeight / 15F);
        int atLineWidth = (int)(lineWidth / 15F);
        int gap = 0, advanceOffset = 0;
        // The inner shape is inset only for lines of 2 or more scaled units.
        if( atLineWidth >= 2 ) {
            gap = atLineWidth / 2;
            advanceOffset = gap;
        }
       
        // the outer shape should be as big as possible, since we want to cover the whole border line 
        RoundRectangle2D.Float outerRoundRect = new RoundRectangle2D.Float( atX, atY, atWidth, atHeight, atRoundWidth + atLineWidth, atRoundHeight + atLineWidth );
        // this inner shape is shifted by a small gap, so that only a band remains after cutting off the outer shape
        int gapSmall = 4;
        RoundRectangle2D.Float innerRoundRect = new RoundRectangle2D.Float( atX + advanceOffset - (atLineWidth / 2) + gapSmall, atY + advanceOffset - (atLineWidth / 2) + gapSmall, atWidth - 2 * advanceOffset + atLineWidth, atHeight - 2 * advanceOffset + atLineWidth, atRoundWidth + atLineWidth + gapSmall, atRoundHeight + atLineWidth + gapSmall );
        
        // cut shape
        Area shapeArea = new Area( innerRoundRect );
        // Inner minus outer leaves just the band that sticks out to the right and bottom, offset
        // by gapSmall.
        shapeArea.subtract( new Area( outerRoundRect ) );
        
        // move the shape back by the scaled gap
        ArtBpathList bPathArea = ArtBpath.draw_shape( shapeArea, atXOffset - (gapSmall / 2 * 20 + 15), atYOffset - (gapSmall / 2 * 20), true );
        ArtBpath.writeFilledBpath( stream, bPathArea, 1, ColorUtils.getShadowColor( borderColor ) );
    }

    //######################################################################

    /**
     * Write a PS path into the stream.
     * 
     * @param stream the stream to write to
     * @param shape the details of the shape to draw
     * @param strokeColor the color of the stroke
     * @param adornment the adornment of the stroke containing the line size
     * @param closePath flag for the line style lookup of the adornment
     */
    static void writeStroke( MemoryStream stream, ArtBpathList shape, int strokeColor, Adornment adornment, boolean closePath ) {
        // get the line style of the border and check if the line is printable
        int lineStyle = adornment.getLineStyle( closePath );
        // Style 0 or the color -1 means the border is not drawn.
        if( lineStyle == 0 || strokeColor == -1 ) {
            return;
        }
        String dashCode = getDashCodeString( lineStyle );
        // Unknown style values give no dash string and are skipped, not drawn solid.
        if( dashCode == null ) {
            return;
        }

        // set color of the border lines
        PSColor.writeMixedColor( stream, -1, strokeColor );

        // set line width
        int iSizeLine = adornment.getLineWidth();
        if( iSizeLine == 0 ) {
            // A width of 0 would give the thinnest line the device can draw, so one point is used
            // instead.
            iSizeLine = 15; // one postscript point
        }
        writeLineWidth( stream, iSizeLine );

        // set dash type
        writeDash( stream, dashCode );

        // set shape path and paint
        ArtBpath.writeBpath( stream, shape );
        stream.writeString( "S\n" );
    }

    /**
     * Write a PS path into the stream.
     * 
     * @param stream the stream to write to
     * @param shape the details of the shape to draw
     * @param strokeColor the color of the stroke, <code>null</code> means ignore
     * @param lineWidth the line width
     * @param dash the line specification, an value of a multiply of 0.05f for the pattern or <code>null</code> for solid
     * @param phase the phase shift inside the pattern for <code>dash</code>
     */
    static void writeStroke2D( MemoryStream stream, ArtBpathList shape, Color strokeColor, double lineWidth, float[] dash, float phase ) {
        // set color of the border lines
        if( strokeColor != null && strokeColor.getAlpha() != 0 ) {
            int c = ColorUtils.toCcColor( strokeColor );
            if( c == -1 ) {
                // -1 cannot be written as a color, so black is used instead.
                c = 0x000000;
            }
            PSColor.writeMixedColor( stream, -1, c );
        }

        // set line width
        if( lineWidth == 0.0 ) {
            // A width of 0 is raised to 5 units so the line stays visible.
            lineWidth = 5.0;
        }
        writeLineWidth( stream, lineWidth );

        // set dash type
        if( dash == null ) {
            writeDash( stream, SOLID );
        } else {
            writeDash( stream, getDash( dash, phase ) );
        }

        // set shape path and paint
        ArtBpath.writeBpath( stream, shape );
        stream.writeString( "S" );
        stream.write( '\n' );
    }

    private static void writeLineWidth( MemoryStream stream, double widthPS ) {
        // Written with one decimal, followed by the PostScript "setlinewidth" operator.
        stream.writeDoubleAsString( widthPS, 1, true );
        stream.writeString( "  w" );
        stream.write( '\n' );
    }
    
    private static String getDash( float[] dash, float phase ) {
        if( dash.length > 0 ) {
            if( dash.length == 1 ) {
                // Dash values are divided by 0.05, turning 2D units into PS units; for example 0.5
                // becomes 10.0.
                return "[" + (dash[0] / 0.05) + "] " + (phase / 0.05) + " d";
            }
            // Only the first two entries are used; longer patterns lose the rest.
            return "[" + (dash[0] / 0.05) + " " + (dash[1] / 0.05) + "] " + (phase / 0.05) + " d";
        }
        // An empty array gives a solid line.
        return SOLID;
    }

    private static void writeDash( MemoryStream stream, String dash ) {
        stream.writeString( dash );
        stream.write( ' ' );
        stream.write( '\n' );
    }

    /**
     * Get PS line style string from a line style type
     * 
     * @param lineStyle line style to convert
     * @return a dash code string for postscript
     */
    private static String getDashCodeString( int lineStyle ) {
        String dashCodeString = null;
        switch( lineStyle ) {
            case 0: // none
                dashCodeString = null;
                break;
            case 1: // single line
                dashCodeString = SOLID;
                break;
            case 2: // double line
                // A double line is drawn as two separate solid strokes, so its dash is solid.
                dashCodeString = SOLID;
                break;
            case 3: // dash
                dashCodeString = PSBox.DASH;
                break;
            case 4: // dot
                dashCodeString = PSBox.DOTS;
                break;
            default:
                dashCodeString = null;
        }
        return dashCodeString;
    }
    
}
