package com.inet.report.renderer.rtf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.shared.utils.MemoryStream;

/**
 * RTF-Functionality for writing shapes.
 * Following shapeTypes are used:
 * <ul>
 * <li>1/msoShapeRectangle</li>
 * <li>20/msoShapeLine</li>
 * <li>75/msoShapePictureFrame</li>
 * <li>202/msoShapeTextBox</li>
 * </ul>
 */
class ShapeWriter {

    private static final byte[] propOpen = BaseUtils.getBytes( "{\\sp{\\sn ");
    private static final byte[] propValueSep = BaseUtils.getBytes( "}{\\sv ");

    /**
     * Defines the form of the shape and defaults to 202 (msoShapeTextBox)
     */
    private int shapeType = 202;

    private NavigationEvent context;

    private MemoryStream stream;
    /** Position of left upper corner in twips */
    private int left;
    /** Position of left upper corner in twips */
    private int top;
    /** Position of right bottom corner in twips */
    private int right;
    /** Position of right bottom corner in twips */
    private int bottom;

    private Adornment cellStyle;
    private int lineColor = -1;
    private int fillColor = -1;
    private int fillAlpha = 255;
    private boolean hasShadow = false;
    private int lineWidth = 0;
    private int[] lineStyles = new int[4];

    /**
     * Whether the shape is positioned relative to the margins and laid out in the cell instead of relative to the page
     */
    private boolean useCellMargins;

    /**
     * Width and height are turned into right and bottom edges, so a later change to left or top
     * does not move the right or bottom edge. Without a cell style the defaults stay: -1 line and
     * fill color meaning none, alpha 255, no shadow, all four side styles 0.
     */
    ShapeWriter( int left, int top, int width, int height, Adornment cellStyle, NavigationEvent context, MemoryStream stream ) {
        this.context = context;
        this.stream = stream;
        this.cellStyle = cellStyle;
        this.left = left;
        this.top = top;
        right = left + width;
        bottom = top + height;
        if( cellStyle != null ) {
            lineColor = cellStyle.getBorderColor();
            fillColor = cellStyle.getBackColor();
            fillAlpha = ColorUtils.getAlpha( fillColor );
            hasShadow = cellStyle.hasShadow() && lineColor != -1; // no shadow without a line color
            lineWidth = cellStyle.getLineWidth();
            lineStyles[0] = cellStyle.getTopStyle();
            lineStyles[1] = cellStyle.getRightStyle();
            lineStyles[2] = cellStyle.getBottomStyle();
            lineStyles[3] = cellStyle.getLeftStyle();
        }
    }

    public void setLineWidth( int lineWidth ) {
        this.lineWidth = lineWidth;
    }
    public void setLineColor( int lineColor ) {
        this.lineColor = lineColor;
    }
    /**
     * Only the top and left entries are set; right and bottom keep their values. When there is no
     * cell style, writeLine reads only the top entry.
     */
    public void setLineStyle( int lineStyle ) {
        lineStyles[0] = lineStyle;
        lineStyles[3] = lineStyle;
    }
    public void setHasShadow( boolean hasShadow ) {
        this.hasShadow = hasShadow;
    }

    void setUseCellMargins( boolean useCellMargins ) {
        this.useCellMargins = useCellMargins;
    }

    /**
     * Enlarges the bounds when the cell style has a border: left and top move 40 twips outwards,
     * right and bottom grow by 60 twips.
     */
    protected void expandBounds() {
        // Requires a non-null cell style. For example, a 1000 twip wide box at left 500 becomes
        // 440 to 1560, which is 1120 wide.
        if( cellStyle.getStyle( true ) > 0 ) {
            left -= 40;
            top -= 40;
            right += 60;
            bottom += 60;
        }
    }

    /**
     * Checks whether the shape would be invisible (the text color is not taken into account).
     *
     * @return True when all colors are transparent or nothing visible would be painted
     */
    protected boolean isTransparent() {
        // Any fill color makes the shape visible. Without a fill, it is visible only with a line
        // color and either a shadow, or a positive width together with at least one side style
        // above 0.
        if( cellStyle == null ) {
            // no cellstyle, e.g. in field-targets
            return true;
        }
        if( lineColor == -1 && fillColor == -1 ) {
            return true;
        }
        if( fillColor == -1 && ( lineColor == -1 || ( !hasShadow && ( lineWidth <= 0 || lineStyles[0] <= 0 && lineStyles[1] <= 0
            && lineStyles[2] <= 0 && lineStyles[3] <= 0 ) ) ) ) {
            return true;
        }
        return false;
    }

    /**
     * Write a shape with a defined shapeType.
     *
     * @param shapeType The type of the shape, e.g. 202 (msoShapeTextBox).
     */
    protected void writeShapeWithType( int shapeType ) {
        this.shapeType = shapeType;
        // The shape type is tested first, so line shapes with a null cell style never reach
        // cellStyle. Right and bottom grow by 40 against 20 for left and top, so a 1000 twip wide
        // frame becomes 1060 wide.
        if( ( shapeType == 202 || shapeType == 75 ) && cellStyle.getStyle( true ) > 0 && lineColor != -1 ) {
            left -= 20;
            top -= 20;
            right += 40;
            bottom += 40;
        }
        // The header opens the shape groups and the properties follow it. This method does not
        // close the shape: callers may add more properties and must then call endShape.
        writeShapeHeader();
        writeFill();
        writeFillOpacity();
        writeLine();
        writeShadow();
        // whether the shape is laid out inside the table cell
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "fLayoutInCell" ) );
        stream.write( propValueSep );
        // This takes the same flag that picks margin or page positioning in writeShapeHeader, so
        // both stay consistent.
        if( useCellMargins ) {
            stream.write( BaseUtils.getBytes( "1}}" ) );
        } else {
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
        stream.write( '\n' );
    }

    private void writeShapeHeader() {
        // Opens two groups that only endShape closes again.
        stream.write( BaseUtils.getBytes( "\n{\\shp{\\*\\shpinst" ) );
        stream.write( BaseUtils.getBytes( "\\shpleft" ) );
        stream.writeIntAsString( left );
        stream.write( BaseUtils.getBytes( "\\shptop" ) );
        stream.writeIntAsString( top );
        stream.write( BaseUtils.getBytes( "\\shpright" ) );
        stream.writeIntAsString( right );
        stream.write( BaseUtils.getBytes( "\\shpbottom" ) );
        stream.writeIntAsString( bottom );
        stream.write( '\n' );
        stream.write( BaseUtils.getBytes( "\\shpfhdr0" ) ); // shape belongs to the main document, not to a header
        // Positions are relative to the margins when cell margins are used, otherwise relative to
        // the page.
        if( useCellMargins ) {
            stream.write( BaseUtils.getBytes( "\\dobxmargin" ) );
            stream.write( BaseUtils.getBytes( "\\dobymargin" ) );
        } else {
            stream.write( BaseUtils.getBytes( "\\shpbxpage" ) );
            stream.write( BaseUtils.getBytes( "\\shpbypage" ) );
        }
        stream.write( BaseUtils.getBytes( "\\shpwr3" ) ); // no text wrapping
        stream.write( BaseUtils.getBytes( "\\shpwrk0" ) );
        stream.write( BaseUtils.getBytes( "\\shpfblwtxt1" ) ); // true, text is painted over the shape
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "shapeType" ) );
        stream.write( propValueSep );
        stream.writeIntAsString( shapeType );
        stream.write( BaseUtils.getBytes( "}}" ) );
    }

    /**
     * Writes the shadow properties; the offset depends on the line width.
     */
    private void writeShadow() {
        if( !hasShadow ) {
            return;
        }
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "shadowColor" ) );
        stream.write( propValueSep );
        // The shadow takes the line color. The constructor enables a shadow only when a line color
        // exists.
        stream.writeIntAsString( lineColor );
        stream.write( BaseUtils.getBytes( "}}" ) );

        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOpacity}{\\sv 26214}}" ) );

        // shadowOffsetX/Y
        cellStyle.getStyle( true );
        double factor = 1;
        // This overwrites the field, so any later writeLine on this instance uses 60 too.
        if( lineWidth < 40 ) {
            lineWidth = 60;
        }
        // Twips / 20 gives points, and * 9525 / 0.75 gives 12700 EMU per point. Example: a width
        // of 60 twips gives 3 pt, which is 38100.
        int xyShift = (int)(factor * lineWidth / 20.0 * 9525.0 / 0.75);
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOffsetX}{\\sv " ) );
        stream.writeIntAsString( xyShift );
        stream.write( BaseUtils.getBytes( "}}" ) );
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOffsetY}{\\sv " ) );
        stream.writeIntAsString( xyShift );
        stream.write( BaseUtils.getBytes( "}}" ) );

        stream.write( BaseUtils.getBytes( "{\\sp{\\sn fShadow}{\\sv 1}}" ) ); // 1, shape includes a shadow
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn f3D}{\\sv 0}}" ) ); // 0, the shape is not 3D
    }

    /**
     * Only for a rectangle (shapeType=1) with shadow: the shadow is painted as two half transparent shapes
     * in the line color, one at the right of the shape and one below it.
     */
    void writePatternFill() {
        // After this method the fill, line color and bounds hold the last shadow strip's values,
        // so it has to run after the main shape is written.
        if( shapeType != 1 ) { //only rectangle
            return;
        }
        if( cellStyle.hasShadow() && lineColor != -1 ) {
            fillColor = lineColor;
            lineColor = -1; // transparent
            int left0 = left;
            int top0 = top;
            int right0 = right;
            int bottom0 = bottom;

            int xShift = 0;
            // A double top line (style 2, as in writeLine) pushes the shadow out by the line
            // width.
            if( lineStyles[0] == 2 ) {
                xShift = lineWidth;
            }
            // shadow at the right side, offsets in twips
            left = right0 + xShift + 15;
            // Example with xShift 0 and right0 1000: the strip spans x 1015 to 1090, which is 75
            // twips wide, and is shifted down by 90.
            right = right0 + xShift + 15 + 75;
            top = top0 + xShift + 15 + 75;
            bottom = bottom0 + xShift + 15 + 75;
            // The line color is -1 here, so writeLine only writes fLine 0 and writeFill writes the
            // former line color.
            writeShapeHeader();
            writeLine();
            writeFill();
            stream.write( propOpen );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) );
            stream.write( propValueSep );
            // This is half of the 65536 that writeFillOpacity uses for full opacity.
            stream.writeIntAsString( 32768 );
            stream.write( BaseUtils.getBytes( "}}" ) );
            writeBehindDocument( true ); // place the shape behind the text
            endShape();

            // shadow below the shape
            left = left0 + xShift + 75;
            top = bottom0 + xShift + 15;
            writeShapeHeader();
            writeLine();
            writeFill();
            stream.write( propOpen );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) );
            stream.write( propValueSep );
            stream.writeIntAsString( 32768 );
            stream.write( BaseUtils.getBytes( "}}" ) );
            writeBehindDocument( true ); // place the shape behind the text
            endShape();
        }
    }

    /**
     * Writes a simple line shape (shapeType 20).
     *
     * @param left position of left border
     * @param top position of upper border
     * @param width of shape
     * @param height of shape
     * @param lineStyle of borders
     * @param lineWidth of borders
     * @param lineColor of borders
     * @param context From which the used method takes the needed data
     * @param stream Where to write the shape into
     */
    static void writeSimpleShape( int left, int top, int width, int height, int lineStyle, int lineWidth, int lineColor, NavigationEvent context,
            MemoryStream stream ) {
        // With a null cell style, writeLine takes the style from the top entry, and writeFill
        // writes opacity 0 because there is no fill color.
        ShapeWriter shape = new ShapeWriter( left, top, width, height, null, context, stream );
        shape.setLineStyle( lineStyle );
        shape.setLineWidth( lineWidth );
        shape.setLineColor( lineColor );
        shape.writeShapeWithType( 20 );
        shape.writeBehindDocument( false );
        shape.endShape();
    }

    /**
     * Writes the fill color, or a fill opacity of zero when there is no fill color.
     */
    private void writeFill() {
        if( fillColor != -1 ) {
            stream.write( propOpen );
            stream.write( BaseUtils.getBytes( "fillColor" ) );
            stream.write( propValueSep );
            // The masked value is stored back into the field, so a repeated call writes the same
            // color.
            fillColor &= 0xffffff; // clear alpha
            stream.writeIntAsString( fillColor );
            stream.write( BaseUtils.getBytes( "}}" ) );

            stream.write( propOpen );
            stream.write( BaseUtils.getBytes( "fFilled" ) );
            stream.write( propValueSep );
            stream.write( BaseUtils.getBytes( "1}}" ) );
        } else {
            stream.write( propOpen );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) );
            stream.write( propValueSep );
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
    }

    /**
     * Writes the fill opacity when the fill color is partly transparent.
     */
    private void writeFillOpacity() {
        // For fully opaque fills no property is written.
        if( fillAlpha == 0 || fillAlpha == 255 ) {
            return;
        }
        double factorshapeOpacityR2W = ( 255.0 / fillAlpha );
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "fillOpacity" ) );
        stream.write( propValueSep );
        // Example: alpha 128 gives 65536 * 128 / 255, which truncates to 32896.
        stream.writeIntAsString( (int)(65536 / factorshapeOpacityR2W) );
        stream.write( BaseUtils.getBytes( "}}" ) );
    }

    private void writeLine() {
        // Without a cell style the top side's style stands for the whole line.
        int style = lineStyles[0];
        if( cellStyle != null ) {
            style = cellStyle.getStyle( true );
        }
        // Style 0 or no line color writes only fLine 0 and no width or dash properties.
        if( style == 0 || lineColor == -1 ) {
            stream.write( propOpen );
            stream.write( BaseUtils.getBytes( "fLine" ) );
            stream.write( propValueSep );
            stream.write( BaseUtils.getBytes( "0}}" ) );
            return;
        }
        // lineColor:
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "lineColor" ) );
        stream.write( propValueSep );
        stream.writeIntAsString( lineColor );
        stream.write( BaseUtils.getBytes( "}}" ) );
        int factor = 1;
        if( style == 2 ) {
            factor = 3;
        }
        // lineWidth: in EMU ( English Metric Unit; 914400EMU = 2.54 cm = 72pt )
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "lineWidth" ) );
        stream.write( propValueSep );
        // Fractions of a point are kept before the conversion. A width of 30 twips gives 1.5 pt
        // (19050 EMU), and 10 twips gives 0.5 pt (6350 EMU). A double line of 20 twips gives 3 pt
        // (38100 EMU).
        int emuWidth = (int)(( factor * lineWidth / 20.0 ) * 9525 / 0.75);
        stream.writeIntAsString( emuWidth );
        stream.write( BaseUtils.getBytes( "}}" ) );
        // lineStyle:
        if( style == 2 ) {
            stream.write( propOpen );
            stream.write( BaseUtils.getBytes( "lineStyle" ) );
            stream.write( propValueSep );
            stream.write( BaseUtils.getBytes( "1}}" ) ); // lineStyle 1 is a double line
        } else if( style > 0 ) {
            stream.write( propOpen );
            stream.write( BaseUtils.getBytes( "lineDashing" ) );
            stream.write( propValueSep );
            if( style == 3 ) {
                stream.writeIntAsString( 1 ); // dashed
            } else if( style == 4 ) {
                stream.writeIntAsString( 2 ); // dotted
            } else {
                stream.writeIntAsString( 0 ); // solid
            }
            stream.write( BaseUtils.getBytes( "}}" ) );
        }
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "fLine" ) );
        stream.write( propValueSep );
        stream.write( BaseUtils.getBytes( "1}}" ) );
    }

    /**
     * Writes the header of a picture frame shape (shapeType 75) that is positioned relative to the margin and the paragraph.
     */
    protected void writeTextBoxShape() {
        // Only the header is written; fill and line are not. The caller closes the shape with
        // endShape.
        shapeType = 75;
        stream.write( BaseUtils.getBytes( "\n{\\shp{\\*\\shpinst" ) );
        stream.write( BaseUtils.getBytes( "\\shpleft" ) );
        stream.writeIntAsString( left );
        stream.write( BaseUtils.getBytes( "\\shptop" ) );
        stream.writeIntAsString( top );
        stream.write( BaseUtils.getBytes( "\\shpright" ) );
        stream.writeIntAsString( right );
        stream.write( BaseUtils.getBytes( "\\shpbottom" ) );
        stream.writeIntAsString( bottom );
        stream.write( '\n' );
        stream.write( BaseUtils.getBytes( "\\shpfhdr0" ) ); // shape belongs to the main document, not to a header
        stream.write( BaseUtils.getBytes( "\\shpbxmargin" ) );
        stream.write( BaseUtils.getBytes( "\\shpbxignore" ) );
        stream.write( BaseUtils.getBytes( "\\shpbypara" ) );
        stream.write( BaseUtils.getBytes( "\\shpbyignore" ) );
        stream.write( BaseUtils.getBytes( "\\shpwr3" ) ); // no text wrapping
        stream.write( BaseUtils.getBytes( "\\shpwrk0" ) );
        stream.write( BaseUtils.getBytes( "\\shpfblwtxt1" ) ); // true, text is painted over the shape
        stream.write( BaseUtils.getBytes( "\\shpz0" ) );
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "shapeType" ) );
        stream.write( propValueSep );
        stream.writeIntAsString( shapeType );
        stream.write( BaseUtils.getBytes( "}}" ) );
    }

    void writePictureHyperlink( String url ) {
        // With a null URL or no stream nothing is written. Otherwise this must be called between
        // the shape header and endShape.
        if( url == null || stream == null ) {
            return;
        }
        // hyperlink:
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "pihlShape" ) );
        stream.write( propValueSep );
        stream.write( BaseUtils.getBytes( "{\\*\\hl{\\hlfr " ) );
        stream.write( BaseUtils.getBytes( url ) );
        stream.write( '}' );
        stream.write( BaseUtils.getBytes( "{\\hlsrc " ) );
        stream.write( BaseUtils.getBytes( url ) );
        stream.write( '}' );
        stream.write( BaseUtils.getBytes( "}}}" ) );

        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "fIsButton" ) );
        stream.write( propValueSep );
        stream.write( BaseUtils.getBytes( "1}}" ) );
    }

    void writeBehindDocument( boolean set ) {
        // Like every shape property, this must be written before endShape.
        stream.write( propOpen );
        stream.write( BaseUtils.getBytes( "fBehindDocument" ) );
        stream.write( propValueSep );
        if( set ) {
            stream.write( BaseUtils.getBytes( "1}}" ) );
        } else {
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
    }

    void endShape() {
        if( stream == null ) {
            return;
        }
        // Closes the two groups opened by the shape header.
        stream.write( BaseUtils.getBytes( "}}" ) );
        stream.write( '\n' );
    }
}
