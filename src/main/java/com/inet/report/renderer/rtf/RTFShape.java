package com.inet.report.renderer.rtf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.util.MemoryStream;

/**
 * Holds all information for writing a shape in RTF.
 */
public class RTFShape
{

    static final byte[] SPSN = BaseUtils.getBytes( "{\\sp{\\sn ");//$NON-NLS-1$

    static final byte[] SV = BaseUtils.getBytes( "}{\\sv ");//$NON-NLS-1$

    /**
     * Default is 202 (text box). drawShape and drawImageShape overwrite it.
     */
    private int shapeType = 202; // 202 TextBox

    private RTFDocumentWriter writer;

    private MemoryStream stream;

    // bounds of the shape
    private int shpleft, shptop, shpright, shpbottom;

    private Adornment adornment;

    private int lineColor = -1, fillColor = -1, fillAlpha = 255;

    private boolean drawShadow = false;

    private int lineWidth = 0;

    private int[] lineStyles = new int[4];

    private boolean isCrossTab;

    RTFShape( int l, int t, int width, int height, Adornment adornment, RTFDocumentWriter writer, MemoryStream stream )
    {
        this.writer = writer;
        this.stream = stream;
        this.adornment = adornment;
        shpleft = l;
        shptop = t;
        shpright = shpleft + width;
        shpbottom = shptop + height;
        if( adornment != null )
        {
            lineColor = adornment.getBorderColor();
            fillColor = adornment.getBackColor();
            // Alpha is taken from the fill before fillTBShape masks it off. A fill of -1 (no
            // color) has alpha bits all set, so its alpha reads as 255 and no opacity is written.
            fillAlpha = ColorUtils.getAlpha( fillColor );
            // A shadow is only drawn when there is a border color, because drawShadow uses
            // lineColor as the shadow color.
            drawShadow = adornment.isShadow() && lineColor != -1;
            lineWidth = adornment.getLineWidth();
            lineStyles[0] = adornment.getTopStyle();
            lineStyles[1] = adornment.getRightStyle();
            lineStyles[2] = adornment.getBottomStyle();
            lineStyles[3] = adornment.getLeftStyle();
        }
    }

    /**
     * Sets the border width of the shape
     */
    public void setBorderWidth( int lineWidth )
    {
        this.lineWidth = lineWidth;
    }

    /**
     * Sets the border color of the shape
     */
    public void setBorderColor( int lineColor )
    {
        this.lineColor = lineColor;
    }

    /**
     * Sets the border style of the shape
     */
    public void setBorderStyle( int borderStyle )
    {
        // Only the top and left entries are set. drawTBShape reads lineStyles[0] when there is no
        // adornment, which is the case for line shapes.
        lineStyles[0] = borderStyle;
        lineStyles[3] = borderStyle;
    }

    /**
     * Draw the shadow.
     *
     * @param drawShadow
     *            true if a shadow should be drawn behind the shape
     */
    public void setDrawShadow( boolean drawShadow )
    {
        this.drawShadow = drawShadow;
    }

    void setShapeForCT( boolean isCrossTab )
    {
        this.isCrossTab = isCrossTab;
    }

    protected void adjustBounds()
    {
        // Requires a non-null adornment; the same holds for drawShape with types 202/75 and for
        // drawShadow.
        if( adornment.getLineStyle( true ) > 0 )
        {
            shpleft = shpleft - 40;
            shptop = shptop - 40;
            shpright = shpright + 60;
            shpbottom = shpbottom + 60;
        }
    }

    /**
     * Checks if the shape would be empty
     *
     * @return true if nothing would be drawn if the shape is drawn.
     */
    protected boolean emptyShapeAdornment()
    {
        if( adornment == null )
        {
            return true;
        }
        // -1 marks "no color" for both border and fill throughout this class.
        if( lineColor == -1 && fillColor == -1 )
        {
            return true;
        }
        if( fillColor == -1 )
        {
            if( lineColor != -1 )
            {
                // With no fill, a shape counts as non-empty only if it has a shadow, or a positive
                // line width together with at least one side style above 0.
                if( drawShadow || ( lineWidth > 0 && ( lineStyles[0] > 0 || lineStyles[1] > 0 || lineStyles[2] > 0 || lineStyles[3] > 0 ) ) )
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    protected void drawShape( int shapeType )
    {
        this.shapeType = shapeType;
        // Text boxes (202) and images (75) with a visible border grow by 20 twips on the left and
        // top, and 40 on the right and bottom. The right and bottom edges therefore move out 20
        // past the original size. adjustBounds applies its own larger 40/60 growth, and the two
        // add up if both run.
        if( ( shapeType == 202 || shapeType == 75 ) && adornment.getLineStyle( true ) > 0 && lineColor != -1 )
        {
            shpleft = shpleft - 20;
            shptop = shptop - 20;
            shpright = shpright + 40;
            shpbottom = shpbottom + 40;
        }
        // Properties are written after the header's shapeType property and before endShape closes
        // the group. The caller must still call endShape after drawShape, and after any later
        // property writes such as drawBehindDocument or setHyperLink.
        drawShapeHeader();
        fillTBShape();
        setFillOpacity();
        drawTBShape();

        // shadow
        drawShadow();
        // layout of the shape in table cells
        stream.write( SPSN );
        stream.write( BaseUtils.getBytes( "fLayoutInCell" ) ); //$NON-NLS-1$
        stream.write( SV );
        // fLayoutInCell is 1 only for cross-tab shapes, so they move with the table cell. Other
        // shapes are laid out independently of cells.
        if( isCrossTab )
        {
            //CrossTab should be dependent of cell border. That means CT cell is moved if is extended.
            //This tag will move shape if cell will change size.
            stream.write( BaseUtils.getBytes( "1}}" ) ); //$NON-NLS-1$
        }
        else
        {
            stream.write( BaseUtils.getBytes( "0}}" ) ); //$NON-NLS-1$
        }
        stream.write( '\n' );
    }

    private void drawShapeHeader()
    {
        stream.write( BaseUtils.getBytes( "\n{\\shp{\\*\\shpinst" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpleft" ) ); //$NON-NLS-1$
        stream.writeIntAsString( shpleft );
        stream.write( BaseUtils.getBytes( "\\shptop" ) ); //$NON-NLS-1$
        stream.writeIntAsString( shptop );
        stream.write( BaseUtils.getBytes( "\\shpright" ) ); //$NON-NLS-1$
        stream.writeIntAsString( shpright );
        stream.write( BaseUtils.getBytes( "\\shpbottom" ) ); //$NON-NLS-1$
        stream.writeIntAsString( shpbottom );
        stream.write( '\n' );

        stream.write( BaseUtils.getBytes( "\\shpfhdr0" ) ); //$NON-NLS-1$
        // Cross-tab shapes are positioned relative to the margins. All other shapes are positioned
        // relative to the page.
        if( isCrossTab )
        {
            stream.write( BaseUtils.getBytes( "\\dobxmargin" ) ); //$NON-NLS-1$
            stream.write( BaseUtils.getBytes( "\\dobymargin" ) ); //$NON-NLS-1$
        }
        else
        {
            stream.write( BaseUtils.getBytes( "\\shpbxpage" ) ); //$NON-NLS-1$
            stream.write( BaseUtils.getBytes( "\\shpbypage" ) ); //$NON-NLS-1$
        }
        stream.write( BaseUtils.getBytes( "\\shpwr3" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpwrk0" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpfblwtxt1" ) ); //$NON-NLS-1$
        stream.write( SPSN );
        stream.write( BaseUtils.getBytes( "shapeType" ) ); //$NON-NLS-1$
        stream.write( SV );
        stream.writeIntAsString( shapeType );
        stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
    }

    private void drawShadow()
    {
        if( !drawShadow )
        {
            return;
        }
        stream.write( SPSN );
        stream.write( BaseUtils.getBytes( "shadowColor" ) ); //$NON-NLS-1$
        stream.write( SV );
        stream.writeIntAsString( lineColor );
        stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOpacity}{\\sv 26214}}" ) ); //$NON-NLS-1$
        int lineStyle = adornment.getLineStyle( true );
        double scale = 1.0;
        if( lineWidth < 40 )
        {
            // This overwrites the lineWidth field, not only a local. Because drawShadow runs after
            // drawTBShape inside drawShape, the border width has already been written with the
            // original value.
            lineWidth = 60;
        }
        // Converts twips to EMU: twips / 20 gives points, and 9525 / 0.75 (12700) EMU per point.
        // Widths under 40 are raised to 60 first, so the minimum offset is 60 / 20 * 12700 =
        // 38100.
        int shadowOffset = (int)( scale * lineWidth / 20.0 * 9525.0 / 0.75 );
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOffsetX}{\\sv " ) ); //$NON-NLS-1$
        stream.writeIntAsString( shadowOffset );
        stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOffsetY}{\\sv " ) ); //$NON-NLS-1$
        stream.writeIntAsString( shadowOffset );
        stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn fShadow}{\\sv 1}}" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn f3D}{\\sv 0}}" ) ); //$NON-NLS-1$
    }

    /**
     * Creates the shadow behind the shape
     */
    void drawBoxShadow()
    {
        // Box shadows are only produced for shape type 1. Other types return without writing
        // anything.
        if( shapeType != 1 )
        {
            return;
        }
        if( adornment.isShadow() && lineColor != -1 )
        {
            // The shadow reuses the border color as its fill and turns the border off. These field
            // changes persist, so the main shape must already have been written before this is
            // called.
            fillColor = lineColor;
            lineColor = -1;
            int shpleft1 = shpleft;
            int shptop1 = shptop;
            int shpbottom1 = shpbottom;
            int linewidth = 0;
            if( lineStyles[0] == 2 )
            {
                linewidth = lineWidth;
            }
            // The right shadow strip is 75 twips wide and starts 15 twips plus the double-line
            // width past the right edge. Its top is shifted down by 15 + width + 75.
            shpleft = shpright + linewidth + 15;
            int width = 75;
            int height = 75;
            shpright = shpleft + width;
            shptop = shptop1 + linewidth + 15 + height;
            shpbottom = shpbottom + linewidth + 15 + height;
            drawShapeHeader();
            drawTBShape();
            fillTBShape();
            stream.write( SPSN );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) ); //$NON-NLS-1$
            stream.write( SV );
            // 65536 >> 1 = 32768, i.e. 50% opacity for both shadow strips.
            stream.writeIntAsString( 65536 >> 1 );
            stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
            drawBehindDocument( true );
            endShape(); // right part
            // The bottom strip keeps the right edge and bottom of the right strip and only moves
            // its left and top. The left edge is offset from the original left by the line width
            // plus 75.
            shpleft = shpleft1 + linewidth + width;
            shptop = shpbottom1 + linewidth + 15;
            drawShapeHeader();
            drawTBShape();
            fillTBShape();
            stream.write( SPSN );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) ); //$NON-NLS-1$
            stream.write( SV );
            stream.writeIntAsString( 65536 >> 1 );
            stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
            drawBehindDocument( true );
            endShape(); // bottom part
        }
    }

    /**
     * Draw a line shape
     *
     * @param l
     *            the left
     * @param t
     *            the top
     * @param width
     *            the width
     * @param height
     *            the height
     * @param borderStyle
     *            the border style
     * @param borderWidth
     *            the border width
     * @param borderColor
     *            the border color
     */
    static void drawLineShape( int l, int t, int width, int height, int borderStyle, int borderWidth, int borderColor, RTFDocumentWriter writer, MemoryStream stream )
    {
        RTFShape shape = new RTFShape( l, t, width, height, null, writer, stream );
        shape.setBorderStyle( borderStyle );
        shape.setBorderWidth( borderWidth );
        shape.setBorderColor( borderColor );
        // Type 20 is a line. drawBehindDocument and endShape must follow to complete the shape
        // group.
        shape.drawShape( 20 ); // line shape
        shape.drawBehindDocument( false );
        shape.endShape();
    }

    /**
     * Writes the fill attributes of the shape
     */
    private void fillTBShape()
    {
        // fill color
        if( fillColor != -1 )
        {
            stream.write( SPSN );
            stream.write( BaseUtils.getBytes( "fillColor" ) ); //$NON-NLS-1$
            stream.write( SV );
            // The alpha byte is stripped from fillColor itself, not just from the written value.
            // Any later fillTBShape call on this shape writes only the RGB part.
            fillColor &= 0xffffff; // we don't need fill opacity
            stream.writeIntAsString( fillColor );
            stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
            stream.write( SPSN );
            stream.write( BaseUtils.getBytes( "fFilled" ) ); //$NON-NLS-1$
            stream.write( SV );
            stream.write( BaseUtils.getBytes( "1}}" ) ); //$NON-NLS-1$
        }
        else
        {
            stream.write( SPSN );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) ); //$NON-NLS-1$
            stream.write( SV );
            stream.write( BaseUtils.getBytes( "0}}" ) ); //$NON-NLS-1$
        }
    }

    /**
     * sets the opacity of a filled shape
     */
    private void setFillOpacity()
    {
        // fillOpacity: Fixed point 2.16 percentage (values > 65536 display as > 100%)
        // FillColor: The data type is MSOCLR, which is an integer-like structure that specifies a color Format: 00rrggbbh, where h Controls the automatically choose undefined value (0xf in hex)
        if( fillAlpha == 0 || fillAlpha == 255 )
        {
            return;
        }
        double relation = 255.0 / (double)fillAlpha;
        stream.write( SPSN );
        stream.write( BaseUtils.getBytes( "fillOpacity" ) ); //$NON-NLS-1$
        stream.write( SV );
        // fillOpacity is a 16.16 fixed value where 65536 means fully opaque. Alpha 128 gives 65536
        // / (255 / 128) = 32896. Alpha 0 and 255 return early, so no division by zero happens and
        // opaque fills write nothing.
        stream.writeIntAsString( (int)( 65536.0 / relation ) );
        stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
    }

    private void drawTBShape()
    {
        // border color
        int lstyle = lineStyles[0];
        if( adornment != null )
        {
            lstyle = adornment.getLineStyle( true );
        }
        // The border is written only for a non-zero style and a set color. Otherwise fLine 0
        // explicitly disables the line.
        if( lstyle != 0 && lineColor != -1 )
        {
            stream.write( SPSN );
            stream.write( BaseUtils.getBytes( "lineColor" ) ); //$NON-NLS-1$
            stream.write( SV );
            stream.writeIntAsString( lineColor );
            stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
            // line width
            int lineWidthFactor = 1;
            if( lstyle == 2 )
            {
                lineWidthFactor = 3;
            }
            stream.write( SPSN );
            stream.write( BaseUtils.getBytes( "lineWidth" ) ); //$NON-NLS-1$
            stream.write( SV );
            // Same twips-to-EMU conversion as the shadow offset. A double line (style 2) is
            // written three times as wide, e.g. a width of 20 twips gives 12700, or 38100 for
            // double.
            int lineWidth = (int)( (double)lineWidthFactor * (double)this.lineWidth / 20.0 * 9525.0 / 0.75 );
            stream.writeIntAsString( lineWidth );
            stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
            // double
            if( lstyle == 2 )
            {
                stream.write( SPSN );
                stream.write( BaseUtils.getBytes( "lineStyle" ) ); //$NON-NLS-1$
                stream.write( SV );
                stream.write( BaseUtils.getBytes( "1}}" ) ); //$NON-NLS-1$
            }
            else if( lstyle > 0 )
            {
                stream.write( SPSN );
                stream.write( BaseUtils.getBytes( "lineDashing" ) ); //$NON-NLS-1$
                stream.write( SV );
                if( lstyle == 3 )
                {
                    stream.writeIntAsString( 1 ); // short dot
                }
                else if( lstyle == 4 )
                {
                    stream.writeIntAsString( 2 ); // fine dot
                }
                else
                {
                    stream.writeIntAsString( 0 ); // solid line
                }
                stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
            }
            // line on
            stream.write( SPSN );
            stream.write( BaseUtils.getBytes( "fLine" ) ); //$NON-NLS-1$
            stream.write( SV );
            stream.write( BaseUtils.getBytes( "1}}" ) ); //$NON-NLS-1$
        }
        else
        {
            stream.write( SPSN );
            stream.write( BaseUtils.getBytes( "fLine" ) ); //$NON-NLS-1$
            stream.write( SV );
            stream.write( BaseUtils.getBytes( "0}}" ) ); //$NON-NLS-1$
        }
    }

    protected void drawImageShape()
    {
        shapeType = 75;
        // --- start draw shape -----
        stream.write( BaseUtils.getBytes( "\n{\\shp{\\*\\shpinst" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpleft" ) ); //$NON-NLS-1$
        stream.writeIntAsString( shpleft );
        stream.write( BaseUtils.getBytes( "\\shptop" ) ); //$NON-NLS-1$
        stream.writeIntAsString( shptop );
        stream.write( BaseUtils.getBytes( "\\shpright" ) ); //$NON-NLS-1$
        stream.writeIntAsString( shpright );
        stream.write( BaseUtils.getBytes( "\\shpbottom" ) ); //$NON-NLS-1$
        stream.writeIntAsString( shpbottom );
        stream.write( '\n' );

        // \shpbxignore- When the shpbx ignore keyword is specified, the text or shape should be positioned
        // without regard for text already on the page.
        // \shpbypara – Position the shape relative to the paragraph it is closest to.
        // \shpbyignore – When the shpby ignore keyword is specified, position the shape without regard for text already on the page
        stream.write( BaseUtils.getBytes( "\\shpfhdr0" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpbxmargin" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpbxignore" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpbypara" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpbyignore" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpwr3" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpwrk0" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpfblwtxt1" ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( "\\shpz0" ) ); //$NON-NLS-1$
        stream.write( SPSN );
        stream.write( BaseUtils.getBytes( "shapeType" ) ); //$NON-NLS-1$
        stream.write( SV );
        stream.writeIntAsString( shapeType );
        stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
    }

    void setHyperLink( String anchor )
    {
        // A null stream is tolerated here and in endShape, but not in the other writers.
        if( anchor == null || stream == null )
        {
            return;
        }
        stream.write( SPSN );
        stream.write( BaseUtils.getBytes( "pihlShape" ) ); //$NON-NLS-1$
        stream.write( SV );
        stream.write( BaseUtils.getBytes( "{\\*\\hl{\\hlfr " ) ); //$NON-NLS-1$
        // The anchor is written raw, both as the hyperlink frame target and as its source.
        stream.write( BaseUtils.getBytes( anchor ) );
        stream.write( '}' );
        stream.write( BaseUtils.getBytes( "{\\hlsrc " ) ); //$NON-NLS-1$
        stream.write( BaseUtils.getBytes( anchor ) );
        stream.write( '}' );
        stream.write( BaseUtils.getBytes( "}}}" ) ); //$NON-NLS-1$
        stream.write( SPSN );
        stream.write( BaseUtils.getBytes( "fIsButton" ) ); //$NON-NLS-1$
        stream.write( SV );
        stream.write( BaseUtils.getBytes( "1}}" ) ); //$NON-NLS-1$
    }

    void drawBehindDocument( boolean val )
    {
        stream.write( SPSN );
        stream.write( BaseUtils.getBytes( "fBehindDocument" ) ); //$NON-NLS-1$
        stream.write( SV );
        if( val )
        {
            stream.write( BaseUtils.getBytes( "1}}" ) ); //$NON-NLS-1$
        }
        else
        {
            stream.write( BaseUtils.getBytes( "0}}" ) ); //$NON-NLS-1$
        }
    }

    void endShape()
    {
        if( stream == null )
        {
            return;
        }
        stream.write( BaseUtils.getBytes( "}}" ) ); //$NON-NLS-1$
        stream.write( '\n' );
    }
}
