package com.inet.report;

import com.inet.report.util.ByteWriter;
import com.inet.report.util.ColorUtils;

/**
 * This class creates PDF files.
 */
public final class PdfDocument extends DocumentContext {

    transient PdfObject    canvas;

    private int            lastObjectNumber                                                     = -1;

    private int            lastPageNumber                                                       = -1;

    private String         currentPageName;

    private boolean        fontsEmbedded                                                        = false;

    static final byte      closedStrokeOp[];

    static final byte      fillStrokeOperator[];

    static final byte      closeFillStrokeOperator[];

    static final byte      contentStreamStart[];

    static final byte      curveEndOp[];

    static final byte      curveLineOp[];

    static final byte      lineOperator[];

    static final byte      closeOperator[];

    static final byte      lineWidthOp[];

    private static final byte rectClosePathOp[];

    private static final byte clipOperatorBytes[];

    static final byte      dashPatternOp[];

    private static final byte borderAnnotText[];

    static final byte      closedPathOp[];

    /**
     * flag if section rendering begin done
     */
    private transient boolean            inSection;

    /**
     * The root of the page objects.
     */
    private PdfObject      pageRoot;
    /**
     * The current node of the group tree.
     */
    private PdfObject      currentGroup2;

    transient PDFElement   currentElement2;

    private int            clipDepth2                 = -1;

    /**
     * the last used dash style
     */
    private int            lastBorderStyle                                                      = -1;

    /**
     * the last used line width
     */
    private int            lastImageId                 = -1;

    private transient PDFElement sectionElement;
    private boolean backgroundPending;
    
    /**
     * the x offset added to element coordinates
     */
    private int offsetX;
    /**
     * the y offset added to element coordinates
     */
    private int offsetY;

    /**
     * Receives the content of contentSink before a polygon or an arc is drawn.
     */
    private ByteWriter cellBuffer = new ByteWriter();
    
    boolean compressed = true;

    private int[]              borderWidths = new int[4];

    private int[]              borderRadii = new int[4];

    private int[]              borderColors = new int[4];

    /**
     * When not empty, its content is copied into cellBuffer for the next drawn polygon or arc.
     */
    ByteWriter contentSink = null;

    /**
     * Sets the given line style and line width (10 twips when lineWidth is 0) if they changed.
     * @param style the line style
     * @param lineWidth weight of the line in twips
     * @param os the stream
     */
    private void applyLineStyle( int style, int lineWidth, ByteWriter os ) {
        // Style 0 writes nothing and leaves the cached style and width unchanged, so the next
        // styled call still compares against the older values.
        if( style == 0 ) {
            return;
        }

        // A width of 0 is treated as 10 twips, the same default drawElement uses.
        if( lineWidth == 0 ) {
            lineWidth = 10;
        }
        
        // lastImageId holds the last written line width, so drawing repeatedly with the same width
        // and style adds no operators to the stream.
        final boolean setWidth = lastImageId != lineWidth;
        final boolean setStyle = style != lastBorderStyle;
        if( setWidth == false && setStyle == false ) {
            return;
        }

        switch( style ) {

            case 1:
                if( setStyle ) {
                    os.write( dashPatternOp );
                }
                break;

            case 2: {
                if( setStyle ) {
                    // After style 1 the same dash pattern operator is already in effect, so
                    // switching to style 2 does not write it again.
                    if( lastBorderStyle != 1 ) {
                        os.write( dashPatternOp );
                    }
                }
                break;
            }
            
            case 3:
                writeDashedStyle( lineWidth, os );
                break;

            case 4:
                writeDottedStyle( lineWidth, os );
                break;

            // An unknown style returns before the cache is updated and before any width is
            // written.
            default:
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( "RendererPDF Unknown line style: " + style );
                }
                return;
        }  // end-switch

        // The cache is updated only after the operators for this style have gone into the stream.
        lastBorderStyle = style;
        if( setWidth ) {
            os.writeTwips( lineWidth ); // set line width
            os.write( lineWidthOp );
            this.lastImageId  = lineWidth;
        }
    }

    /**
     * Draws the line or the box of the given element with its background, border and shadow.
     *
     * @param above the first x coordinate in twips
     * @param hModInt the first y coordinate in twips
     * @param top the second x coordinate in twips
     * @param skip the second y coordinate in twips
     * @param element the element to draw
     * @return the bottom of the element, or 0 for a line without style
     */
    final int drawElement( int above, int hModInt, int top, int skip, Element element ) {
        int radius = element.cornerRadiusY;
        int arc = element.cornerRadiusX;
        int shadow = element.evaluateLineWidth( this );
        // A zero line width falls back to 10 twips, so a 0-width border is still visible.
        if( shadow == 0 ) { //default value
            shadow = 10;
        } // end-if

        boolean horizontal = false;
        // Equal x or equal y means a line. Both ends move by half the line width, e.g. width 20
        // moves the line 10 twips, so the stroke is centred on the original edge.
        if( above == top || hModInt == skip ) { // line
            horizontal = true;
            if( above == top ) {
                top = above += shadow / 2;
            } else {
                skip = hModInt += shadow / 2;
            } // end-else
        } // end-if

        int style;
        if( element instanceof AbstractLineElement ) {
            style = ( (AbstractLineElement)element ).getLineStyle();
        } else {
            style = element.evaluateLineStyle( this );
            if( style == 0 ) {
                style = element.evaluateBorderStyle( this );
            }
        }
        // A line without a style returns 0 before any colour state is written.
        if( horizontal && ( style == 0 ) ) { // no border drawn
            return 0;
        }

        // The translation is added only after the line check, so the half-width shift above is in
        // element coordinates.
        above += offsetX + baseX + columnOffset; // translate
        top += offsetX + baseX + columnOffset;
        hModInt += offsetY + baseY;
        skip += offsetY + baseY;

        final int foreColor = element.evaluateForeColor( this );
        final int foreTransparency = ColorUtils.getTransparency( foreColor );
        final int foreColorInt = foreColor & 0xffffff;
        // Transparency 0 means fully invisible, so no border or shadow is drawn in that colour.
        final boolean drawBorder = style != 0 && foreTransparency != 0;
        final boolean drawShadow = element.hasDropShadow( this ) && foreTransparency != 0;
        boolean changedSave = false;
        if( drawBorder ) {
            changedSave = writeColorState( foreTransparency, foreColorInt, changedSave, true );
        }
        if( horizontal ) {
            return drawStroke( above, hModInt, top, skip, style, shadow );
        }

        // After the flip into PDF space y grows upwards. The swap keeps above1 as the upper
        // (larger) y and hModInt1 as the lower.
        int above1 = toPdfX( hModInt ); // switch y into pdf
        int hModInt1 = toPdfX( skip );
        if( above1 < hModInt1 ) {
            int temp = above1; // swap
            above1 = hModInt1;
            hModInt1 = temp;
        } // end-if

        // Keeps above as the left x and top as the right x, whatever order the caller used.
        if( above > top ) {
            int temp = above; // swap
            above = top;
            top = temp;
        } // end-if

        final int backgroundColor = element.evaluateBackgroundColor( this );
        final int backTransparency = ColorUtils.getTransparency( backgroundColor );
        final int colorBackInt = backgroundColor & 0xffffff;
        final boolean drawBack = backTransparency != 0;

        // With nothing visible, only the bottom is returned and the stream is left untouched.
        if( !drawBack && !drawBorder && !drawShadow ) {
            return element.yPosition + element.height;
        }
        if( drawBack ) {
            changedSave = writeColorState( backTransparency, colorBackInt, changedSave, false );
        }
        
        if( drawBorder ) {
            drawGroupFrames( style, shadow );
        }
        
        // Rounded corners are used only when both radii are positive. That branch returns before
        // the rectangle path below.
        if( radius > 0 && arc > 0 ) { // rounded corners
            drawBorderShape( above, above1, top, hModInt1, radius, arc, style, shadow, backTransparency, colorBackInt, foreTransparency, foreColorInt, drawBack, drawBorder, drawShadow, changedSave );
            return element.yPosition + element.height;
        }

        // These fields are reused as scratch arrays, so each call overwrites their contents.
        int[] xPoints = borderWidths;
        int[] yPoints = borderRadii;

        // Moves each edge inward by half the line width so the stroke stays inside the box, e.g.
        // width 20 moves every edge 10 twips.
        if( drawBorder ) {
            // refers to logical coordinates
            above1 -= shadow / 2;
            hModInt1 += shadow / 2;
            above += shadow / 2;
            top -= shadow / 2;
        }

        xPoints[0] = above;
        yPoints[0] = above1; // set initial point
        xPoints[1] = top;
        yPoints[1] = above1;
        xPoints[2] = top;
        yPoints[2] = hModInt1;
        xPoints[3] = above;
        yPoints[3] = hModInt1;
        boolean fillOuter = drawBack;
        // Style 2 draws two rectangles. The outer one is never filled, and the inner one, inset by
        // twice the line width (20 twips for width 10), carries the fill.
        if( style == 2 ) {
            fillOuter = false;
        }
        if( drawBack || drawBorder ) {
            drawPolygonPath( xPoints, yPoints, 4, true, style, shadow, fillOuter, drawBorder );
            if( style == 2 ) {
                xPoints[0] = xPoints[3] = above + 2 * shadow;
                yPoints[0] = yPoints[1] = above1 - 2 * shadow;
                xPoints[1] = xPoints[2] = top - 2 * shadow;
                yPoints[2] = yPoints[3] = hModInt1 + 2 * shadow;
                drawPolygonPath( xPoints, yPoints, 4, true, style, shadow, drawBack, drawBorder );
            }
        } // end-if

        // Order is left x, right x, upper y, lower y as writeQuadPath reads them. With width 10
        // the left x is above + 55 and the right x is top + 33.
        if( drawShadow ) { // draw shadow
            borderColors[0] = above + 60 - shadow / 2;
            borderColors[1] = top + 30 + shadow / 2 + shadow/8 - 3;
            borderColors[2] = above1 - 60 + shadow / 2;
            borderColors[3] = hModInt1 - 30 - shadow / 2 - shadow/10 + 6;
            changedSave = drawPolyline( foreTransparency, foreColorInt, changedSave, borderColors );
        }

        // One restore matches all saves made above, because writeColorState gets changedSave back
        // each time.
        if( changedSave ) { // restore stack
            writeRestoreState( currentElement2.buffer );
            popStack();
        }

        hasNoRows();
        return element.yPosition + element.height;
    }

    /**
     * Write the shadow lines.
     * @param foreTransparency the transparency of the foreground color
     * @param foreColorInt the rgb color int
     * @param changedSave if the save state has already been changed
     * @param borderColors2 the coordinates of the shadow
     * @return if the save state has been changed.
     */
    private boolean drawPolyline( final int foreTransparency, final int foreColorInt, boolean changedSave, final int[] borderColors2 ) {
        if( currentElement2 == null ) {
            this.currentElement2 = new PDFElement( 3, null );
        }

        ByteWriter os = this.currentElement2.buffer;
        // The shadow uses half the foreground transparency, e.g. 200 becomes 100.
        int foreTransparency2 = Math.round( foreTransparency * 0.5f );
        changedSave = writeColorState( foreTransparency2, foreColorInt, changedSave, true );
        changedSave = writeColorState( foreTransparency2, foreColorInt, changedSave, false );
        // The shadow is drawn with style 1 at 60 twips, which goes through the line style cache
        // like any other stroke.
        applyLineStyle( 1, 60, os );
        writeQuadPath( os , borderColors2 );
        return changedSave;
    }

    /**
     * Moves to (x left, y lower), draws a line to (x right, y lower) and then to (x right, y
     * upper), so only the bottom and right edges are drawn.
     */
    private static void writeQuadPath( ByteWriter os, int[] borderColors2 ) {
        os.writeTwips( borderColors2[ 0 ] );
        os.write( 32 );
        os.writeTwips( borderColors2[ 3 ] );
        os.write( lineOperator );
        os.writeTwips( borderColors2[ 1 ] );
        os.write( 32 );
        os.writeTwips( borderColors2[ 3 ] );
        os.write( curveLineOp );
        os.writeTwips( borderColors2[ 1 ] );
        os.write( 32 );
        os.writeTwips( borderColors2[ 2 ] );
        os.write( rectClosePathOp );
    }

    /**
     * Draws a filled rectangle with a solid border of 10 twips.
     * @param x1 the first x coordinate in twips
     * @param y1 the first y coordinate in twips
     * @param x2 the second x coordinate in twips
     * @param y2 the second y coordinate in twips
     * @param colorInt the border color
     * @param colorBackInt the fill color
     */
    private void drawFilledQuad( int x1, int y1, int x2, int y2, int colorInt, int colorBackInt ) {
        int above = offsetX + baseX + columnOffset + x1;
        // Unlike drawElement, currentY is added here as well.
        int above1 = offsetY + baseY + currentY + y1;
        int top = offsetX + baseX + columnOffset + x2;
        int hModInt1 = offsetY + baseY + currentY + y2;

        above1 = toPdfX( above1 ); // switch y into pdf
        hModInt1 = toPdfX( hModInt1 );

        int[] xPoints = borderWidths;
        int[] yPoints = borderRadii;

        xPoints[0] = above;
        yPoints[0] = above1; // set initial point
        xPoints[1] = top;
        yPoints[1] = above1;
        xPoints[2] = top;
        yPoints[2] = hModInt1;
        xPoints[3] = above;
        yPoints[3] = hModInt1;
        // The border is always style 1, 10 twips wide.
        drawPolygon( xPoints, yPoints, 4, true, colorInt, colorBackInt, 1, 10 );
    }

    /**
     * Draws a polygon with the specified number of corners. The coordinates for
     * each corner must already be converted into twips and adjusted for
     * scrolling and x-y-axis.
     *
     * @param xPoints the x coordinates of the polygon corners.
     * @param yPoints the y coordinates of the polygon corners.
     * @param numberOfCorners the number of polygon corners.
     * @param closePath whether the current subpath should be closed.
     * @param colorInt the color to use.
     * @param colorBackInt the background color to use.
     * @param style the style to use.
     * @param lineWidth the thickness of lines.
     */
    private void drawPolygon( final int[] xPoints, final int[] yPoints, int numberOfCorners, boolean closePath, int colorInt, int colorBackInt, int style, int lineWidth ) {
        int fillAlpha = ColorUtils.getTransparency( colorBackInt );
        int strokeAlpha = ColorUtils.getTransparency( colorInt );
        final boolean doFill = fillAlpha != 0;
        final boolean doStroke = style != 0 && strokeAlpha != 0;
        // Returns before a new element is created when neither fill nor stroke would be visible.
        if( doStroke == false && doFill == false ) {
            return;
        }
        // Pending contentSink bytes are copied into cellBuffer, and the new element is created
        // with cellBuffer, so they come before this polygon.
        if( contentSink != null && contentSink.getLength() > 0 ) {
            contentSink.copyTo( cellBuffer );
            this.currentElement2 = new PDFElement( 4, cellBuffer );
        } else{
            this.currentElement2 = new PDFElement( 4, null );
        }
        drawGroupFrames( style, lineWidth);
        final int colorBackIntRGB = colorBackInt & 0xffffff;
        final int colorIntRGB = colorInt & 0xffffff;
        boolean changedSave = false;
        // The fill colour is set before the stroke colour, and both share one saved state.
        if( doFill ) changedSave = writeColorState( fillAlpha, colorBackIntRGB, changedSave, false );
        if( doStroke ) changedSave = writeColorState( strokeAlpha, colorIntRGB, changedSave, true );

        //Fill and Stroke
        writeRectangleOperator( currentElement2.buffer, numberOfCorners, xPoints, yPoints, closePath, doFill, doStroke );

        if( changedSave ) {
            writeRestoreState( currentElement2.buffer );
            popStack();
        }
        // For style 2, hasNoRows is not called here.
        if( style != 2 ) {
            hasNoRows();
        }
    }

    /**
     * Draw a polygonal path like {@link #drawPolygon} without setting the colors.
     * @param xPoints the x coordinates of the polygon corners.
     * @param yPoints the y coordinates of the polygon corners.
     * @param numberOfCorners the number of polygon corners.
     * @param closePath whether the current subpath should be closed.
     * @param style the line style
     * @param lineWidth the line width
     * @param doFill whether the path is filled
     * @param doStroke whether the path is stroked
     */
    private void drawPolygonPath( final int[] xPoints, final int[] yPoints, int numberOfCorners, boolean closePath, int style, int lineWidth, boolean doFill, boolean doStroke ) {
        // A non-stream element that already exists is reused, so consecutive paths land in the
        // same buffer.
        if( currentElement2 == null || currentElement2.isStreamType()) {
            hasNoRows();
            this.currentElement2 = new PDFElement( 4, null );
        }
        drawGroupFrames( style, lineWidth);
        writeRectangleOperator( currentElement2.buffer, numberOfCorners, xPoints, yPoints, closePath, doFill, doStroke );
    }

    /**
     * Draws an arc
     *
     * @param x the x coord in twips of the upper left corner of the bounding box that the arc should be drawn to
     * @param y the y coord in twips of the upper left corner of the bounding box that the arc should be drawn to
     * @param width the width in twips of the bounding box that the arc should be drawn to
     * @param height the height in twips of the bounding box that the arc should be drawn to
     * @param angle1 starting angle measured in degrees and then converted to radians
     * @param phi the angle in degrees from the starting angle to the ending angle of the arc
     * @param colorInt the color of the arc
     * @param colorBackInt the background color of the arc
     * @param style the line style to use
     * @param lineWidth the thickness of the line
     * @param closePath true if the path of the arc should be closed
     */
    private void drawArc( int x, int y,int  width, int  height, int angle1, int phi, int colorInt, int colorBackInt,
            int style, int lineWidth, boolean closePath ) {
        int fillAlpha = ColorUtils.getTransparency( colorBackInt );
        int strokeAlpha = ColorUtils.getTransparency( colorInt );
        final boolean doFill = fillAlpha != 0;
        final boolean doStroke = style != 0 && strokeAlpha != 0;
        if( doStroke == false && doFill == false ) {
            return;
        }
        if( contentSink != null && contentSink.getLength() > 0 ) {
            contentSink.copyTo( cellBuffer );
            this.currentElement2 = new PDFElement( 5, cellBuffer );
        } else{
            this.currentElement2 = new PDFElement( 5, null );
        }
        drawGroupFrames( style, lineWidth);

        // Without embedded fonts, coordinates are divided by 20 and later written as whole
        // numbers. Integer division truncates, e.g. 30 twips becomes 1.
        if( fontsEmbedded == false ) {
            x /= 20;
            y /= 20;
            width /= 20;
            height /= 20;
        }

        boolean changedSave = false;
        final int colorBackIntRGB = colorBackInt & 0xffffff;
        final int colorIntRGB = colorInt & 0xffffff;
        if( doFill ) changedSave = writeColorState( fillAlpha, colorBackIntRGB, changedSave, false );
        if( doStroke ) changedSave = writeColorState( strokeAlpha, colorIntRGB, changedSave, true );

        int radiusX = width / 2;
        int radiusY = height / 2;
        int centerX = x + radiusX;
        // y is the upper edge in PDF space where y grows upwards, so the centre lies below it.
        int centerY = y - radiusY;

        // Phi is halved and the segment count doubled until each segment spans at most 90 degrees.
        // With integer halving, 270 gives 4 segments of 67 degrees.
        int count = 1;
        while( Math.abs( phi ) > 90 ) {
            phi = phi / 2;
            count = count * 2;
        }

        int[] pointsX1 = new int[count];
        int[] pointsY1 = new int[count];
        int[] pointsX2 = new int[count];
        int[] pointsY2 = new int[count];
        int[] lastPointsX = new int[count];
        int[] lastPointsY = new int[count];

        // using degrees for the angle and then converting it to radians
        double angle1InRad = Math.PI / 180 * angle1;
        double phiInRad = Math.PI / 180 * phi;

        double cosValue = Math.cos( angle1InRad );
        double sinValue = Math.sin( angle1InRad );
        final int startPointX = centerX + (int)( radiusX * cosValue );
        final int startPointY = centerY + (int)( radiusY * sinValue );

        for( int i = 0; i < count; i++ ) {
            double nextCos = Math.cos( angle1InRad + ( phiInRad * ( i + 1 ) ) );
            double nextSin = Math.sin( angle1InRad + ( phiInRad * ( i + 1 ) ) );
            lastPointsX[i] = centerX + (int)( radiusX * nextCos );
            lastPointsY[i] = centerY + (int)( radiusY * nextSin );

            int xStart, yStart;
            if( i == 0 ) {
                xStart = startPointX;
                yStart = startPointY;
            } else {
                xStart = lastPointsX[i - 1];
                yStart = lastPointsY[i - 1];
            } // end-if-else
            // the first control point uses the tangent at the start, the second the tangent at the end
            pointsX1[i] = xStart - (int)( radiusX * sinValue * phiInRad / 3 );
            pointsY1[i] = yStart + (int)( radiusY * cosValue * phiInRad / 3 );
            pointsX2[i] = lastPointsX[i] + (int)( radiusX * nextSin * phiInRad / 3 );
            pointsY2[i] = lastPointsY[i] - (int)( radiusY * nextCos * phiInRad / 3 );
            // The end angle of this segment becomes the start tangent of the next one.
            cosValue = nextCos;
            sinValue = nextSin;
        }

        writeBezierPath( startPointX, startPointY, pointsX1, pointsY1, pointsX2, pointsY2,
                lastPointsX, lastPointsY, doFill, closePath, centerX, centerY );

        if( changedSave ) {
            writeRestoreState( currentElement2.buffer );
            popStack();
        }
        hasNoRows();
    }

    /**
     * Write an array of points and control points for a bezier curve path.
     * @param startPointX the x coordinate of the starting point
     * @param startPointY the y coordinate of the starting point
     * @param pointsX1 x coordinates of the fist of 2 control points
     * @param pointsY1 y coordinates of the fist of 2 control points
     * @param pointsX2 x coordinates of the second of 2 control points
     * @param pointsY2 y coordinates of the second of 2 control points
     * @param lastPointsX x coordinates of the end point
     * @param lastPointsY y coordinates of the end point
     * @param doFill whether the path is filled
     * @param closePath whether the path is closed without a line to the center
     * @param centerX the points should converge around this x point
     * @param centerY the points should converge around this y point
     */
    private void writeBezierPath( int startPointX, int startPointY, final int[] pointsX1, final int[] pointsY1, final int[] pointsX2, final int[] pointsY2, final int[] lastPointsX, final int[] lastPointsY, boolean doFill, boolean closePath, int centerX, int centerY ) {
        ByteWriter os = currentElement2.buffer;
        // This flag must match the one checked in drawArc. Twips are written only when the
        // coordinates were not already divided down.
        if( fontsEmbedded ) {
            os.writeTwips( startPointX );
            os.write( 32 );
            os.writeTwips( startPointY );
            os.write( lineOperator );
            for( int i = 0; i < pointsX1.length; i++ ) {
                os.writeTwips( pointsX1[i] ); // Beziercurve
                os.write( 32 );
                os.writeTwips( pointsY1[i] );
                os.write( 32 );
                os.writeTwips( pointsX2[i] );
                os.write( 32 );
                os.writeTwips( pointsY2[i] );
                os.write( 32 );
                os.writeTwips( lastPointsX[i] );
                os.write( 32 );
                os.writeTwips( lastPointsY[i] );
                os.write( curveEndOp );
            }
            if( doFill ) {
                // A filled arc is either closed directly or, without closePath, drawn with a line
                // to the centre so it forms a pie slice.
                if( closePath ) {
                    os.write( closedStrokeOp );
                } else{
                    os.writeTwips( centerX );
                    os.write( 32 );
                    os.writeTwips( centerY );
                    os.write( curveLineOp ); // line to the center 
                    os.write( fillStrokeOperator );
                }
            } else {
                os.write( closeOperator );
            }
        } else {
            os.writeInt( startPointX );
            os.write( 32 );
            os.writeInt( startPointY );
            os.write( lineOperator );
            for( int i = 0; i < pointsX1.length; i++ ) {
                os.writeInt( pointsX1[i] ); // Beziercurve
                os.write( 32 );
                os.writeInt( pointsY1[i] );
                os.write( 32 );
                os.writeInt( pointsX2[i] );
                os.write( 32 );
                os.writeInt( pointsY2[i] );
                os.write( 32 );
                os.writeInt( lastPointsX[i] );
                os.write( 32 );
                os.writeInt( lastPointsY[i] );
                os.write( curveEndOp );
            }
            if( doFill ) {
                if( closePath ) {
                    os.write( closedStrokeOp );
                } else{
                    os.writeInt( centerX );
                    os.write( 32 );
                    os.writeInt( centerY );
                    os.write( curveLineOp );
                    os.write( fillStrokeOperator );
                }
            } else {
                os.write( closeOperator );
            }
        }
    }
    
    private void drawBackground( ByteWriter os, int backTransparency, int colorBackInt ) {
        // A null stream is logged and ignored, and no saved state is left pending.
        if( os == null ) {
            if( ReportLogger.isDetailEnabled() ) {
                ReportLogger.logDebug( "export pdf : drawBackground: stream=null" );
            } // end-if
            return;
        } // end-if
        boolean changedSave = false;;
        changedSave = writeColorOp( backTransparency, colorBackInt, changedSave, false, os );
        // Records whether a saved state was pushed, so drawBackgroundRect can restore it after the
        // fill.
        this.backgroundPending = changedSave;
    }

    private void drawBackgroundRect( final PDFElement section, int xOffset, int yOffset, int width, int height ) {
        ByteWriter os = section.buffer;
        int x = xOffset + ( offsetX + baseX );
        // The flip makes top the upper PDF y, so the lower edge is top minus height.
        int top = toPdfX( yOffset + offsetY + baseY ); // switch y into pdf
        int y = top - height;
        int x1 = x + width;
        int y1 = top;
        os.writeTwips( x );
        os.write( 32 );
        os.writeTwips( y1 );
        os.write( 32 );
        os.write( lineOperator );
        os.writeTwips( x1 );
        os.write( 32 );
        os.writeTwips( y1 );
        os.write( curveLineOp );

        os.writeTwips( x1 );
        os.write( 32 );
        os.writeTwips( y );
        os.write( curveLineOp );

        os.writeTwips( x );
        os.write( 32 );
        os.writeTwips( y );
        os.write( curveLineOp );
        os.write( closeFillStrokeOperator );

        // This restore pairs with the save made in drawBackground for the same section.
        if( this.backgroundPending ) {
            // also ensure close the save state, after the background was filled
            writeRestoreState( os );
            popStack();
            this.backgroundPending = false;
        }
    }
    
    /**
     * Common transform for pdf coordinate system and passed rotation angle.
     *
     * @param os the byte stream
     * @param rotation in degree: 90, -270, 270 or 180; for other values nothing is written
     * @param x the bbox x in twips
     * @param y the bbox y in twips
     * @param width the bbox width in twips
     * @param height the bbox height in twips
     * @param closePath if false the graphics state is saved first
     */
    private void writeRotatedText( ByteWriter os, int rotation, int x, int y, int width, int height, boolean closePath ) {
        int cm00 = 0;
        int cm01 = 0;
        int cm10 = 0;
        int cm11 = 0;
        int translationX = 0;
        int translationY = 0;
        // 90 and -270 share one matrix. Each case also sets a translation that keeps the rotated
        // box at the same place.
        switch( rotation ) {
            case 90:
            case -270:
                cm10 = 1;
                cm11 = -1;
                translationX = x + y;
                translationY = -x + y - height;
                break;
            case 270:
                cm10 = -1;
                cm11 = 1;
                translationX = x + width - y;
                translationY = x + y;
                break;
            case 180:
                cm00 = -1;
                cm01 = -1;
                translationX = 2 * x + width;
                translationY = 2 * y - height;
                break;
            // Any other angle writes nothing, not even a saved state.
            default:
                return;
        }
        // The arguments are passed in the order cm00, cm10, cm11, cm01 to parameters named cm00,
        // cm01, cm11, cm10, so the stream receives cm00, cm10, cm01, cm11.
        writeTransformedRect( os, cm00, cm10, cm11, cm01, translationX, translationY, closePath );
    }
    
    private void writeTransformedRect( ByteWriter os, int cm00, int cm01, int cm11, int cm10, int translationX, int translationY, boolean closePath ) {
        // A saved state is pushed only for the open form. The closed form ends with closedPathOp
        // instead of contentStreamStart.
        if( closePath == false ) {
            writeSaveState( os );
        }
        os.writeInt( cm00 );
        os.write( 32 );
        os.writeInt( cm01 );
        os.write( 32 );
        os.writeInt( cm10 );
        os.write( 32 );
        os.writeInt( cm11 );
        os.write( 32 );
        os.writeTwips( translationX );
        os.write( 32 );
        os.writeTwips( translationY );
        if( closePath ) {
            os.write( closedPathOp );
        } else {
            os.write( contentStreamStart );
        }
    }

    /**
     * Writes a transform with a rotated and sheared coordinate system.
     * @param os the stream to write to.
     * @param transform the rotation and shear as a affine matrix
     * @param closePath selects the operator written after the matrix
     */
    static void writeTransform( ByteWriter os, double[] transform, boolean closePath ) {
        double determinant = transform[0] * transform[3] - transform[1] * transform[2];
        // A singular matrix writes nothing at all, including the trailing operator.
        if( determinant == 0 ) { 
            ReportLogger.logWarning( "invalid transformation will be ignored: " + transform[0] + "," + transform[1] + "," + transform[2] + "," + transform[3]);
            return;
        };
        // Every entry is written with 6 decimals, so the array length decides how many numbers go
        // out.
        for( int i = 0; i < transform.length; i++ ) {
            os.writeDecimal( transform[i] , 6);
            os.write( 32 );
        }
        if( closePath ) {
            os.write( closedPathOp );
        } else {
            os.write( contentStreamStart );
        }
    }

    /**
     * Builds the group tree nodes from the group tree entries.
     *
     * @param skipPageRoot if true nothing is exported.
     */
    private void exportGroupTree( boolean skipPageRoot ) {
        // Without group tree support or without compression, no nodes are built.
        if( isGroupTreeEnabled() == false
                || compressed == false ) {
            return;  // we have no group tree
        }

        if( groupTree == null || skipPageRoot ) {
            return;
        } // end-if
    
        PdfObject groupTreeBranch = currentGroup2;
        PdfObject parentGroupTreeBranch = null;
        for( int i = 0; i < groupTree.size(); i++ ) {
        	parentGroupTreeBranch = groupTreeBranch;
            SortColumn sc = groupTree.get( i );
            // Level 0 entries and negative (root) levels never create a node.
            if( sc.level == 0 ) continue;
            if( sc.level < 0 ) {// root
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( "export: node " + sc.level );
                } // end-if
                continue;
            } // end-if

            // fromX is a 1-based page number, so values of 0 or less have no page and are skipped.
            if( sc.fromX <= 0 ) {
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( "group tree: node page="
                            + ( sc.fromX - 1 ) );
                } // end-if
                continue;
            } // end-if

            // go up to the parent of the new node's level
            Integer ldiff = (Integer)groupTreeBranch.getValue( 0 );
            int level = ldiff.intValue();
            // Climbs one parent per level until the parent is shallower than the new node. For a
            // current level of 3 and a new level of 2 it climbs twice.
            while( sc.level <= level-- ) {
            	parentGroupTreeBranch = parentGroupTreeBranch.parent;
            } // end-while
            groupTreeBranch = createObject( 4, parentGroupTreeBranch, true,  4);
            groupTreeBranch.setValue( 0, new Integer( sc.level ) );
            int pageNumber = sc.fromX - 1;
            // Page numbers are clamped to the existing pages, and to 0 if there are none.
            if( pageNumber >= pageRoot.children.size() ) {
                pageNumber = pageRoot.children.size() - 1;
            } // end-if
            if( pageNumber < 0 ) pageNumber = 0;
            groupTreeBranch.setValue( 1, (PdfObject)pageRoot.getElement( pageNumber ) );
            // Converts twips to points with an offset of 9, e.g. 29 gives 1 and 31 gives 2.
            int y = ( sc.fromY + 9 ) / 20;
            y = flipY( y );
            groupTreeBranch.setValue( 2, new Integer( y ) );
            groupTreeBranch.setValue( 3, sc.groupName );
            if( parentGroupTreeBranch != null ) {
            	parentGroupTreeBranch.addElement( groupTreeBranch );
            }
        } // end-for
    } // end-method: exportGroupTree

    @Override
    final void markSectionDone( Section section, int sectionId ) {
        hasNoRows();
        super.markSectionDone( section, sectionId );
        needsReexecute();
        inSection = false;
        final int backgroundColor = section.evaluateBackColor( this );
        final int backTransparency = ColorUtils.getTransparency( backgroundColor );
        boolean drawBackr = backTransparency != 0;
        if( drawBackr ) {
            // A background element exists only for a visible section colour. renderSectionLines
            // draws it and then drops it.
            sectionElement = new PDFElement( 3, true, null ); // background
            // drawBackground runs with clipDepth2 set to lastObjectNumber. Whatever clipDepth2
            // ends as is kept in lastObjectNumber, and the previous clipDepth2 comes back.
            int oldClipStartLevel = this.clipDepth2;
            this.clipDepth2 = lastObjectNumber;
            drawBackground( sectionElement.buffer, backTransparency, backgroundColor & 0xffffff );
            this.lastObjectNumber = this.clipDepth2;
            this.clipDepth2 = oldClipStartLevel;
        }
    }

    @Override
    final void finishSection( Section section, int top ) {
    }

    @Override
    final void renderSectionLines( Section section, int width, int height ) {
        // Draws only when markSectionDone left a background element. Clearing it makes a second
        // call for the same section draw nothing.
        if (sectionElement != null) {
            drawBackgroundRect(sectionElement, section.xPosition, section.yPosition, width, height);
            sectionElement = null;
        }
    }

    @Override
    final void beginSection( Section section ) {
        super.beginSection( section );
        inSection = true;
    }

}
