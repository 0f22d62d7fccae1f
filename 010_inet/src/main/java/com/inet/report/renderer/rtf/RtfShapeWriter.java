package com.inet.report.renderer.rtf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.shared.utils.MemoryStream;

/**
 * RTF shape/text box writer.
 */
class RtfShapeWriter
{
    private static final byte[] SHAPE_PROP_OPEN = BaseUtils.getBytes( "{\\sp{\\sn " );
    private static final byte[] SHAPE_PROP_MID = BaseUtils.getBytes( "}{\\sv " );

    private RtfWriteContext context; // RTF write context

    /**
     * Shape type written into the shapeType property. writeShape, writeTextBoxHeader and
     * writeShadowBox all read or set it, so it holds whichever type was set last.
     */
    private int shapeType = 202;

    private MemoryStream stream; // output stream

    private int left; // shape left
    private int top; // shape top
    private int right; // shape right
    private int bottom; // shape bottom

    private DocStyle style; // element style

    /**
     * -1 means "no border color". With a null style it stays -1 until setBorderColor is called,
     * and writeLine then writes fLine 0.
     */
    private int borderColor = -1;
    private int backColor = -1;

    private int backAlpha = 255;
    // if true shape will be displayed with a shadow on the border
    private boolean hasShadow = false;
    // line width (border thickness)
    private int lineWidth = 0;
    // border styles (top, right, bottom, left)
    private int borderStyles[] = new int[4];

    // true if inside a pair of cell markers
    private boolean inCell;

    /**
     * Constructor.
     *
     * @param left int layout left
     * @param top int layout top
     * @param width int layout width
     * @param height int layout height
     * @param elementStyle style of element to show as frame
     * @param rtfWriteContext RTF write context
     * @param memoStream output for RTF
     */
    RtfShapeWriter( int left, int top, int width, int height, DocStyle elementStyle, RtfWriteContext rtfWriteContext, MemoryStream memoStream )
    {
        this.context = rtfWriteContext;
        this.stream = memoStream;

        this.style = elementStyle;

        this.left = left;
        this.top = top;

        // Right and bottom are stored as absolute edges, e.g. left 100 with width 500 gives right
        // 600.
        this.right = left + width;
        this.bottom = top + height;

        if (elementStyle != null)
        {
            borderColor = elementStyle.getBorderColor();
            backColor = elementStyle.getBackColor();
            backAlpha = ColorUtils.getAlpha( backColor );
            // A shadow is kept only when there is a border color, because writeShadow takes the
            // shadow color from it.
            hasShadow = elementStyle.hasShadow() && borderColor != -1;
            lineWidth = (elementStyle.getLineWidth());
            borderStyles[0] = elementStyle.getTopStyle();
            borderStyles[1] = elementStyle.getRightStyle();
            borderStyles[2] = elementStyle.getBottomStyle();
            borderStyles[3] = elementStyle.getLeftStyle();
        }
    }

    /**
     * Set the border tickness.
     *
     * @param lineWidth for border
     * @see #writeLine
     */
    public void setLineWidth(int lineWidth)
    {
        this.lineWidth = lineWidth;
    }

    /**
     * Set the border color.
     *
     * @param borderColor for border
     * @see #writeLine
     */
    public void setBorderColor(int borderColor)
    {
        this.borderColor = borderColor;
    }

    /**
     * Set the line style for left and right.
     *
     * @param lineStyle for left and right border.
     * @see #writeLine
     */
    public void setSideStyle(int lineStyle)
    {
        // When the writer has no style, writeLine reads only index 0, so this value alone decides
        // the line style of such a shape.
        this.borderStyles[0] = lineStyle;
        this.borderStyles[3] = lineStyle;
    }

    /**
     * Indicates if the frame have a shadow
     *
     * @param hasShadow if true a shadow will be written
     * @see #writeShadow
     */
    public void setShadow(boolean hasShadow)
    {
        this.hasShadow = hasShadow;
    }

    /**
     * Set if the shape is in a cell of a table. If this is true \dobxmargin and \dobymargin will be used.
     *
     * @param inCell if true the shape is in a cell
     */
    void setInCell(boolean inCell)
    {
        this.inCell = inCell;
    }

    /**
     * Increase the size of the frame if the style has a border.
     */
    protected void expandForBorder()
    {
        // Grows the frame by 40 at left and top and by 60 at right and bottom, e.g. 100..600
        // becomes 60..660. Needs a non-null style.
        if( style.getBorderStyle( true ) > 0 )
        {
            left -= 40;
            top -= 40;
            right += 60;
            bottom += 60;
        }
    }

    /**
     * Return a flag if the frame is invisible or not.
     *
     * @return true if frame is invisible
     */
    protected boolean isInvisible()
    {
        // if no style than use default <invisible>
        if( style == null )
        {
            // Nothing is drawn in three cases: there is no style; there is neither a border nor a
            // back color; or there is no back color and the border is absent, has zero width or
            // has style 0 on all four sides, with no shadow.
            return true;
        }

        // have no object if border color and back color are -1
        if( borderColor == -1 && backColor == -1 )
        {
            return true;
        }

        // have no shape if <invisible> border and no back color
        if( backColor == -1
            && (borderColor == -1 || !hasShadow && (lineWidth <= 0 || borderStyles[0] <= 0 && borderStyles[1] <= 0
                && borderStyles[2] <= 0 && borderStyles[3] <= 0)) )
        {
            return true;
        }

        return false;
    }

    /**
     * Write shape of requested type, possibly by use of another shape writer.
     *
     * @param type shape type to write
     */
    protected void writeShape( int type )
    {
        shapeType = type;

        // The enlargement must happen before writeShapeHeader writes the coordinates. The style is
        // read only for types 202 and 75, so writeBox, with its null style and type 20, never
        // reaches it.
        if( (shapeType == 202 || shapeType == 75) && style.getBorderStyle( true ) > 0 && borderColor != -1 )
        {
            left -= 20;
            top -= 20;
            right += 40;
            bottom += 40;
        }

        writeShapeHeader();
        writeFill();
        writeFillOpacity();
        // writeLine must come before writeShadow, because writeShadow may raise lineWidth to 60.
        // The shape group is left open, so callers can add more properties before endShape.
        writeLine();
        writeShadow();

        stream.write( SHAPE_PROP_OPEN );
        stream.write( BaseUtils.getBytes( "fLayoutInCell" ) );
        stream.write( SHAPE_PROP_MID );
        if( inCell )
        {
            stream.write( BaseUtils.getBytes( "1}}" ) );
        }
        else
        {
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }

        // The newline only separates output lines; RTF readers ignore it.
        stream.write( 10 );
    }

    /**
     * Initialize the shape frame.
     *
     */
    private void writeShapeHeader()
    {
        // Opens two groups, \shp and \*\shpinst, which endShape closes with "}}".
        stream.write( BaseUtils.getBytes( "\n{\\shp{\\*\\shpinst" ) );
        stream.write( BaseUtils.getBytes( "\\shpleft" ) );
        stream.writeIntAsString( left );
        stream.write( BaseUtils.getBytes( "\\shptop" ) );
        stream.writeIntAsString( top );
        stream.write( BaseUtils.getBytes( "\\shpright" ) );
        stream.writeIntAsString( right );
        stream.write( BaseUtils.getBytes( "\\shpbottom" ) );
        stream.writeIntAsString( bottom );
        stream.write( 10 );

        // \shpwr3 places the shape without text wrapping and \shpfblwtxt1 puts it below the text.
        // In a cell the position is relative to the cell margins, otherwise to the page.
        stream.write( BaseUtils.getBytes( "\\shpfhdr0" ) );
        if( inCell )
        {
            stream.write( BaseUtils.getBytes( "\\dobxmargin" ) );
            stream.write( BaseUtils.getBytes( "\\dobymargin" ) );
        }
        else
        {
            stream.write( BaseUtils.getBytes( "\\shpbxpage" ) );
            stream.write( BaseUtils.getBytes( "\\shpbypage" ) );
        }
        stream.write( BaseUtils.getBytes( "\\shpwr3" ) );
        stream.write( BaseUtils.getBytes( "\\shpwrk0" ) );
        stream.write( BaseUtils.getBytes( "\\shpfblwtxt1" ) );

        stream.write( SHAPE_PROP_OPEN );
        stream.write( BaseUtils.getBytes( "shapeType" ) );
        stream.write( SHAPE_PROP_MID );
        stream.writeIntAsString( shapeType );
        stream.write( BaseUtils.getBytes( "}}" ) );
    }

    /**
     * RTF element shadow. Shadow color and offset are taken from the border color and line width.
     */
    private void writeShadow()
    {
        // Writes shadow color, 40 % opacity and equal X and Y offsets in EMU.
        if( !hasShadow )
        {
            return;
        }

        // calculate with border color and line width
        // shadow color:
        stream.write( SHAPE_PROP_OPEN );
        stream.write( BaseUtils.getBytes( "shadowColor" ) );
        stream.write( SHAPE_PROP_MID );
        stream.writeIntAsString( borderColor );
        stream.write( BaseUtils.getBytes( "}}" ) );

        // shadow opacity 40 %
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOpacity}{\\sv 26214}}" ) );

        style.getBorderStyle( true );
        double factor = 1.0;
        // A line width below 40 twips is replaced by 60 in the field itself, so any later
        // writeLine on this writer also uses 60.
        if( lineWidth < 40 )
        {
            lineWidth = 3 * 20;
        }
        // Twips to points, then 9525 / 0.75 = 12700 EMU per point: 60 twips gives 3 * 12700 =
        // 38100.
        int shadowoffset = (int)(factor * lineWidth / 20.0 * 9525 / (3.0 / 4.0));

        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOffsetX}{\\sv " ) );
        stream.writeIntAsString( shadowoffset );
        stream.write( BaseUtils.getBytes( "}}" ) );

        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOffsetY}{\\sv " ) );
        stream.writeIntAsString( shadowoffset );
        stream.write( BaseUtils.getBytes( "}}" ) );

        stream.write( BaseUtils.getBytes( "{\\sp{\\sn fShadow}{\\sv 1}}{\\sp{\\sn f3D}{\\sv 0}}" ) );
    }

    /**
     * RTF element border fake shadow. Writes two half transparent shapes in the border color, one at the right and
     * one below the rectangle.
     *
     */
    void writeShadowBox()
    {
        // only a rectangle gets a fake shadow
        if( shapeType != 1 )
        {
            return;
        }

        // fake shadow
        if( style.hasShadow() && borderColor != -1 )
        {
            // Only after writeShape( 1 ). The border color becomes the fill and the border is
            // cleared, so both strips are filled and have no outline. These colors and the new
            // geometry stay in the fields afterwards.
            backColor = borderColor;
            borderColor = -1;
            int ll = left;
            int tt = top;
            int rr = right;
            int bb = bottom;
            int fakeWidth = 75;
            int off = 15; // small offset of shape in Twips
            // A double border (style 2) pushes both strips out by the line width.
            int lineOff = 0;
            if( borderStyles[0] == 2 )
                lineOff = lineWidth;
            // Right strip, 75 wide, starting 15 past the right edge and moved down by 90. With
            // right 1000, top 0, bottom 800 and no lineOff it spans x 1015..1090 and y 90..890.
            left = rr + lineOff + off;
            right = rr + lineOff + off + fakeWidth;
            top = tt + lineOff + off + fakeWidth;
            bottom = bb + lineOff + off + fakeWidth;

            writeShapeHeader();

            writeLine();
            writeFill(); // backColor
            // half fill opacity
            stream.write( SHAPE_PROP_OPEN );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) );
            stream.write( SHAPE_PROP_MID );
            stream.writeIntAsString( 32768 );
            stream.write( BaseUtils.getBytes( "}}" ) );

            // fBehindDocument 1 places the strips behind the text.
            writeBehindDocument( true );
            endShape();
            // bottom part of the shadow
            left = ll + lineOff + fakeWidth;
            top = bb + lineOff + off;

            writeShapeHeader();
            writeLine();
            writeFill(); // backColor
            // half fill opacity
            stream.write( SHAPE_PROP_OPEN );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) );
            stream.write( SHAPE_PROP_MID );
            stream.writeIntAsString( 32768 );
            stream.write( BaseUtils.getBytes( "}}" ) );

            writeBehindDocument( true );
            endShape();
        }
    }

    /**
     * Write a rectangle.
     *
     * @param left int
     * @param top int
     * @param width int
     * @param height int
     * @param sideStyle border styles
     * @param lineWidth line width
     * @param borderColor border color
     * @param context RTF write context
     * @param stream RTF output stream
     */
    static void writeBox( int left, int top, int width, int height, int sideStyle, int lineWidth, int borderColor,
                          RtfWriteContext context, MemoryStream stream )
    {
        // A null style keeps both colors at -1 and the border styles at 0 until the setters below
        // fill them in. The back color stays -1, so the shape gets a transparent fill.
        RtfShapeWriter shapeWriter = new RtfShapeWriter( left, top, width, height, null, context, stream );

        shapeWriter.setSideStyle( sideStyle );
        shapeWriter.setLineWidth( lineWidth );
        shapeWriter.setBorderColor( borderColor );

        // writeShape leaves the group open; here it is finished at once with fBehindDocument 0 and
        // endShape.
        shapeWriter.writeShape( 20 );
        shapeWriter.writeBehindDocument( false );
        shapeWriter.endShape();
    }

    /**
     * Write a fill for a particular object.
     */
    private void writeFill()
    {
        // shape filled?
        if( backColor != -1 )
        {
            stream.write( SHAPE_PROP_OPEN );
            stream.write( BaseUtils.getBytes( "fillColor" ) );
            stream.write( SHAPE_PROP_MID );
            // fillColor must be editted to remove the alpha value, because this is shape background. So we use only the front fill opacity.
            backColor = backColor & 0xffffff;
            stream.writeIntAsString( backColor );
            stream.write( BaseUtils.getBytes( "}}" ) );

            stream.write( SHAPE_PROP_OPEN );
            stream.write( BaseUtils.getBytes( "fFilled" ) );
            stream.write( SHAPE_PROP_MID );
            stream.write( BaseUtils.getBytes( "1}}" ) );
        }
        else
        {
            // Without a back color the fill is made fully transparent.
            stream.write( SHAPE_PROP_OPEN );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) );
            stream.write( SHAPE_PROP_MID );
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
    }

    /**
     * Write partly transparent fill for a particular object if alpha is != 255.
     */
    private void writeFillOpacity()
    {
        // Fully transparent (0) and fully opaque (255) write no property.
        if( backAlpha == 0 || backAlpha == 255 )
        {
            return;
        }

        // opacity factor, from 0 to 65536
        double blend = 255.0 / backAlpha;
        stream.write( SHAPE_PROP_OPEN );
        stream.write( BaseUtils.getBytes( "fillOpacity" ) );
        stream.write( SHAPE_PROP_MID );
        // Works out to 65536 * alpha / 255, e.g. alpha 128 gives 32896.
        stream.writeIntAsString( (int)((double)(256.0 * 256.0) / blend) );
        stream.write( BaseUtils.getBytes( "}}" ) );
    }

    /**
     * Write a line for a particular object.
     */
    private void writeLine()
    {
        int lineStyle = borderStyles[0];
        if( style != null )
        {
            // With a style, its getBorderStyle( true ) is used instead of borderStyles[0].
            lineStyle = style.getBorderStyle( true );
        }
        // Style 0 or a missing border color writes only fLine 0.
        if( lineStyle != 0 && borderColor != -1 )
        {
            stream.write( SHAPE_PROP_OPEN );
            stream.write( BaseUtils.getBytes( "lineColor" ) );
            stream.write( SHAPE_PROP_MID );
            stream.writeIntAsString( borderColor );
            stream.write( BaseUtils.getBytes( "}}" ) );

            int lineWidthFactor = 1;
            // Style 2 is a double line, written three times as wide.
            if( lineStyle == 2 )
            {
                lineWidthFactor = 3; // double line
            }

            stream.write( SHAPE_PROP_OPEN );
            stream.write( BaseUtils.getBytes( "lineWidth" ) );
            stream.write( SHAPE_PROP_MID );
            // Twips to EMU via points: 20 twips with factor 1 gives 1 * 9525 / 0.75 = 12700;
            // a double 40-twip border gives 6 * 12700 = 76200.
            int lineEmu = (int)((lineWidthFactor * lineWidth) / 20.0 * 9525 / (3.0 / 4.0));
            stream.writeIntAsString( lineEmu );
            stream.write( BaseUtils.getBytes( "}}" ) );

            if( lineStyle == 2 )
            {
                stream.write( SHAPE_PROP_OPEN );
                stream.write( BaseUtils.getBytes( "lineStyle" ) );
                stream.write( SHAPE_PROP_MID );
                stream.write( BaseUtils.getBytes( "1}}" ) ); // simple double line
            }
            else if( lineStyle > 0 )
            {
                stream.write( SHAPE_PROP_OPEN );
                stream.write( BaseUtils.getBytes( "lineDashing" ) );
                stream.write( SHAPE_PROP_MID );
                // 3 is dotted, 4 dashed, and any other positive style solid. Negative styles get
                // no dashing property.
                if( lineStyle == 3 )
                {
                    stream.writeIntAsString( 1 ); // dot
                }
                else if( lineStyle == 4 )
                {
                    stream.writeIntAsString( 2 ); // dash
                }
                else
                {
                    stream.writeIntAsString( 0 ); // solid
                }

                stream.write( BaseUtils.getBytes( "}}" ) );
            }

            stream.write( SHAPE_PROP_OPEN );
            stream.write( BaseUtils.getBytes( "fLine" ) );
            stream.write( SHAPE_PROP_MID );
            stream.write( BaseUtils.getBytes( "1}}" ) );
        }
        else
        {
            stream.write( SHAPE_PROP_OPEN );
            stream.write( BaseUtils.getBytes( "fLine" ) );
            stream.write( SHAPE_PROP_MID );
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
    }

    /**
     * Write a ShapeHeader, with relative geometry but without outline and fillings.
     *
     */
    protected void writeTextBoxHeader()
    {
        // Sets the type to 75 without the enlargement writeShape applies, and writes no fill or
        // line. The horizontal position is relative to the margin and the vertical one to the
        // paragraph. It must also be closed with endShape.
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
        stream.write( 10 );

        stream.write( BaseUtils.getBytes( "\\shpfhdr0" ) );
        stream.write( BaseUtils.getBytes( "\\shpbxmargin" ) );
        stream.write( BaseUtils.getBytes( "\\shpbxignore" ) );
        stream.write( BaseUtils.getBytes( "\\shpbypara" ) );
        stream.write( BaseUtils.getBytes( "\\shpbyignore" ) );
        stream.write( BaseUtils.getBytes( "\\shpwr3" ) );
        stream.write( BaseUtils.getBytes( "\\shpwrk0" ) );
        stream.write( BaseUtils.getBytes( "\\shpfblwtxt1" ) );
        stream.write( BaseUtils.getBytes( "\\shpz0" ) );

        stream.write( SHAPE_PROP_OPEN );
        stream.write( BaseUtils.getBytes( "shapeType" ) );
        stream.write( SHAPE_PROP_MID );
        stream.writeIntAsString( shapeType );
        stream.write( BaseUtils.getBytes( "}}" ) );
    }

    /**
     * Write the Shape as button.
     *
     * @param link String
     */
    void writeButton( String link )
    {
        // Writes nothing without a link or stream. It only adds properties, so it must be called
        // between the shape header and endShape.
        if( link == null || stream == null )
        {
            return;
        }
        stream.write( SHAPE_PROP_OPEN );
        stream.write( BaseUtils.getBytes( "pihlShape" ) );
        stream.write( SHAPE_PROP_MID );
        stream.write( BaseUtils.getBytes( "{\\*\\hl{\\hlfr " ) );
        stream.write( BaseUtils.getBytes( link ) );
        stream.write( '}' );
        stream.write( BaseUtils.getBytes( "{\\hlsrc " ) );
        stream.write( BaseUtils.getBytes( link ) );
        stream.write( '}' );
        stream.write( BaseUtils.getBytes( "}}}" ) );
        stream.write( SHAPE_PROP_OPEN );
        stream.write( BaseUtils.getBytes( "fIsButton" ) );
        stream.write( SHAPE_PROP_MID );
        stream.write( BaseUtils.getBytes( "1}}" ) );
    }

    /**
     * Write the Shape behind the document.
     *
     * @param behind boolean
     */
    void writeBehindDocument( boolean behind )
    {
        // Must be written before endShape closes the groups.
        stream.write( SHAPE_PROP_OPEN );
        stream.write( BaseUtils.getBytes( "fBehindDocument" ) );
        stream.write( SHAPE_PROP_MID );
        if( behind )
        {
            stream.write( BaseUtils.getBytes( "1}}" ) );
        }
        else
        {
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
    }

    /**
     * Complete the Shape.
     *
     */
    void endShape()
    {
        if(stream==null) return;
        // Closes \shpinst and \shp opened by the header. Does nothing without a stream.
        stream.write( BaseUtils.getBytes( "}}" ) );
        stream.write( 10 );
    }
}
