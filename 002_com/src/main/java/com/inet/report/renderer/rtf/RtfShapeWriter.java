package com.inet.report.renderer.rtf;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.util.MemoryStream;

/**
 * This class is a preliminary implementation of only the most needed RTF shape
 * features.
 */
public class RtfShapeWriter {

    static final byte[] propStart = BaseUtils.getBytes( "{\\sp{\\sn " );

    static final byte[] propValueSep = BaseUtils.getBytes( "}{\\sv " );

    // for properties and their description see "RTF Specification, Version 1.9"
    // section 6.8 (Drawing Objects) and the office art module documentation

    private int shapeType = 202;

    private RtfDocument writer;

    private MemoryStream stream;

    private int left, top, right, bottom;

    private BorderStyle style;

    private int lineColor = -1;

    private int fillColor = -1;

    private int opacity = 255;

    private boolean shadow = false;

    private int lineWidth = 0;

    private int[] borderStyles = new int[4]; // top, right, bottom, left

    private boolean layoutInCell;

    /**
     * Width and height become right and bottom, e.g. x 100 and w 500 give left 100 and right 600.
     * A null style leaves both colors at -1, meaning unset, and isInvisible then returns true.
     */
    RtfShapeWriter( int x, int y, int w, int h, BorderStyle style, RtfDocument writer, MemoryStream str ) {
        this.writer = writer;
        this.stream = str;
        this.style = style; // may be null
        this.left = x;
        this.top = y;
        this.right = x + w;
        this.bottom = y + h;
        if( style != null ) {
            this.lineColor = style.getBorderColor();
            this.fillColor = style.getBackColor();
            this.opacity = ColorUtils.getAlpha( fillColor );
            // A shadow is kept only when a border color exists, since writeShadow uses the line
            // color as the shadow color.
            this.shadow = style.hasShadow() && this.lineColor != -1;
            this.lineWidth = style.getLineWidth();

            this.borderStyles[0] = style.getTopStyle();
            this.borderStyles[1] = style.getRightStyle();
            this.borderStyles[2] = style.getBottomStyle();
            this.borderStyles[3] = style.getLeftStyle();
        }
    }

    public void setBorderWidth( int borderWidth ) {
        this.lineWidth = borderWidth;
    }

    public void setLineColor( int lineColor ) {
        this.lineColor = lineColor;
    }

    /**
     * Only the top and left entries are set. Without a style, writeLineProps reads the top entry
     * alone.
     */
    public void setBorderStyle( int borderStyle ) {
        this.borderStyles[0] = borderStyle;
        this.borderStyles[3] = borderStyle;
    }

    public void setShadow( boolean shadow ) {
        this.shadow = shadow;
    }

    /**
     * This must be set before writeShape, which reads it for the anchor and for fLayoutInCell.
     */
    void setLayoutInCell( boolean flag ) {
        this.layoutInCell = flag;
    }

    /*
     * Expands the bounds of block borders so that no content overlaps with a
     * very wide border.
     */
    protected void expandBounds() {
        // Needs a non-null style.
        if( style.getLineStyle( true ) > 0 ) {
            left -= 40;
            top -= 40;
            right += 60;
            bottom += 60;
        }
    }

    /*
     * Returns true if a shape would be completely invisible.
     */
    protected boolean isInvisible() {
        if( style == null ) {
            return true;
        }

        // no border at all and no background color set
        if( lineColor == -1 && fillColor == -1 ) {
            return true;
        }

        // no background color and border is not set
        if( fillColor == -1 && (lineColor == -1 || (!shadow && (lineWidth <= 0 || (borderStyles[0] <= 0 && borderStyles[1] <= 0
                && borderStyles[2] <= 0 && borderStyles[3] <= 0))))) {
            return true;
        }
        return false;
    }

    protected void writeShape( int shapeType ) {
        this.shapeType = shapeType;
        // Only shape types 202 and 75 read the style here, so writeSimpleLine passes its null
        // style with type 20 without touching it. When this applies, left and top move out by 20
        // and right and bottom by 40, e.g. left 100 and right 600 become 80 and 640.
        if( (shapeType == 202 || shapeType == 75) && style.getLineStyle( true ) > 0 && lineColor != -1 ) {
            left -= 20;
            top -= 20;
            right += 40;
            bottom += 40;
        }

        // writeLineProps must stay before writeShadow. writeShadow raises a lineWidth below 40 to
        // 60 in the field itself, so running it first would change the line width written here.
        writeShapeProps();
        writeFill();
        writeOpacity();
        writeLineProps();
        writeShadow();

        // fLayoutInCell is the last property written here. The shape group stays open until
        // endShape.
        stream.write( propStart );
        stream.write( BaseUtils.getBytes( "fLayoutInCell" ) );
        stream.write( propValueSep );
        if( layoutInCell ) {
            stream.write( BaseUtils.getBytes( "1}}" ) );
        } else {
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
        stream.write( '\n' );
    }

    private void writeShapeProps() {
        // Opens the shp and shpinst groups that endShape closes.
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
        // \shpfhdrn Group shape in header n.
        stream.write( BaseUtils.getBytes( "\\shpfhdr0" ) );
        // position relative to the margin inside of cells, else relative to the page
        if( layoutInCell ) {
            stream.write( BaseUtils.getBytes( "\\dobxmargin" ) );
            stream.write( BaseUtils.getBytes( "\\dobymargin" ) );
        } else {
            stream.write( BaseUtils.getBytes( "\\shpbxpage" ) );
            stream.write( BaseUtils.getBytes( "\\shpbypage" ) );
        }

        // \shpwrn Text wrapping style n.
        // values: 0=square, 1=tight, 2=through, 3=none, 4=square,
        // 5=tight, 7=through
        stream.write( BaseUtils.getBytes( "\\shpwr3" ) );

        // \shpwrk Type of geometric text wrapping.
        // values: 0=Square, 1=loose, 2=tight, 3=through
        stream.write( BaseUtils.getBytes( "\\shpwrk0" ) );

        // \shpfblwtxtn If 1, object should be behind text
        stream.write( BaseUtils.getBytes( "\\shpfblwtxt1" ) );

        stream.write( propStart );
        stream.write( BaseUtils.getBytes( "shapeType" ) );
        stream.write( propValueSep );
        stream.writeIntAsString( shapeType );
        stream.write( BaseUtils.getBytes( "}}" ) );
    }

    /**
     * Writes shadow properties.
     */
    private void writeShadow() {
        if( !shadow ) {
            return;
        }

        // escher property shadowColor
        stream.write( propStart );
        stream.write( BaseUtils.getBytes( "shadowColor" ) );
        stream.write( propValueSep );
        stream.writeIntAsString( lineColor );
        stream.write( BaseUtils.getBytes( "}}" ) );

        // {\sp{\sn shadowOpacity}{\sv 26214}} ==> 0.4
        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOpacity}{\\sv 26214}}" ) );

        int borderStyle = style.getLineStyle( true );
        double widthFactor = 1.0;
        // Since the field changes, any later writeLineProps call on this writer uses 60.
        if( lineWidth < 40 ) {
            lineWidth = 60; // bigger shadow when no strong line set
        }
        // twips to EMU
        int w = (int)(widthFactor * lineWidth / 20.0 * 9525.0 / 0.75);

        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOffsetX}{\\sv " ) );
        stream.writeIntAsString( w );
        stream.write( BaseUtils.getBytes( "}}" ) );

        stream.write( BaseUtils.getBytes( "{\\sp{\\sn shadowOffsetY}{\\sv " ) );
        stream.writeIntAsString( w );
        stream.write( BaseUtils.getBytes( "}}" ) );

        stream.write( BaseUtils.getBytes( "{\\sp{\\sn fShadow}{\\sv 1}}{\\sp{\\sn f3D}{\\sv 0}}" ) );
    }

    /**
     * Writes two half transparent shapes at the right and the bottom side of a
     * rectangle as its shadow.
     */
    void writeDoubleFill() {
        // This changes the fill, line color and bounds of this writer for good, so the main shape
        // must already be written before it is called.
        if( this.shapeType != 1 ) { // rectangle
            return;
        }

        if( !style.hasShadow() || lineColor == -1 ) {
            return;
        }

        // set border color and fill props
        this.fillColor = this.lineColor;
        // With the line color cleared, writeLineProps writes fLine 0, so both strips show only
        // their fill.
        this.lineColor = -1;

        int sL = this.left;
        int sT = this.top;
        int sR = this.right;
        int sB = this.bottom;

        int topBorderWidth = 0;
        if( borderStyles[0] == 2 ) {
            topBorderWidth = lineWidth;
        }

        // Right strip: e.g. right 1000 and a non-double top border give left 1015 and right 1090,
        // with top and bottom moved down by 90.
        this.left = sR + topBorderWidth + 15;
        this.right = sR + topBorderWidth + 15 + 75;
        this.top = sT + topBorderWidth + 15 + 75;
        this.bottom = sB + topBorderWidth + 15 + 75;

        writeShapeProps();
        writeLineProps();
        writeFill();

        // half transparent fill
        stream.write( propStart );
        stream.write( BaseUtils.getBytes( "fillOpacity" ) );
        stream.write( propValueSep );
        stream.writeIntAsString( 65536 / 2 ); // 0..65536 = transparent ...
        // opaque
        stream.write( BaseUtils.getBytes( "}}" ) );

        writeBehindDocument( true );
        endShape();

        // The bottom strip keeps the right and bottom of the right strip. It starts 75 in from the
        // original left and 15 below the original bottom.
        this.left = sL + topBorderWidth + 75;
        this.top = sB + topBorderWidth + 15;
        writeShapeProps();
        writeLineProps();
        writeFill();

        // half transparent fill
        stream.write( propStart );
        stream.write( BaseUtils.getBytes( "fillOpacity" ) );
        stream.write( propValueSep );
        stream.writeIntAsString( 65536 / 2 ); // 0..65536 = transparent ...
        // opaque
        stream.write( BaseUtils.getBytes( "}}" ) );

        writeBehindDocument( true );
        endShape();
    }

    /**
     * Write a border at the supplied box bounds.
     */
    static void writeSimpleLine( int left, int top, int w, int h, int borderStyle, int borderWidth, int lineColor, RtfDocument writer, MemoryStream stream ) {
        // No style is attached, so the border style, width and color set here are the only line
        // inputs. fBehindDocument is written as 0.
        RtfShapeWriter sw = new RtfShapeWriter( left, top, w, h, null, writer, stream );
        sw.setBorderStyle( borderStyle );
        sw.setBorderWidth( borderWidth );
        sw.setLineColor( lineColor );
        sw.writeShape( 20 ); // 20 is a line
        sw.writeBehindDocument( false );
        sw.endShape();
    }

    /**
     * Fill and fill opacity.
     */
    private void writeFill() {
        if( fillColor != -1 ) {
            // Escher property fillColor
            stream.write( propStart );
            stream.write( BaseUtils.getBytes( "fillColor" ) );
            stream.write( propValueSep );
            // The assignment strips the alpha byte from the field. Opacity was taken in the
            // constructor, so it is not affected.
            stream.writeIntAsString( fillColor &= 0xFFFFFF );
            stream.write( BaseUtils.getBytes( "}}" ) );

            // Escher property fFilled
            stream.write( propStart );
            stream.write( BaseUtils.getBytes( "fFilled" ) );
            stream.write( propValueSep );
            stream.write( BaseUtils.getBytes( "1}}" ) );
        } else {
            // no fill color: fully transparent fill
            stream.write( propStart );
            stream.write( BaseUtils.getBytes( "fillOpacity" ) );
            stream.write( propValueSep );
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
    }

    private void writeOpacity() {
        // Fully transparent and fully opaque alpha write no property. For example, alpha 128
        // writes 65536 / (255 / 128) = 32896.
        if( opacity == 0 || opacity == 255 ) {
            return;
        }
        double m = 255.0 / opacity; // alpha
        // escher property fillOpacity (65536= 100%)
        stream.write( propStart );
        stream.write( BaseUtils.getBytes( "fillOpacity" ) );
        stream.write( propValueSep );
        stream.writeIntAsString( (int)( 65536.0 / m ) );
        stream.write( BaseUtils.getBytes( "}}" ) );
    }

    /**
     * line and line style.
     */
    private void writeLineProps() {

        // use the line style of an attached border style if available
        int borderStyle = borderStyles[0];
        // An attached style's line style replaces the stored top border style.
        if( style != null ) {
            borderStyle = style.getLineStyle( true );
        }

        if( borderStyle != 0 && lineColor != -1 ) {
            // escher property lineColor
            stream.write( propStart );
            stream.write( BaseUtils.getBytes( "lineColor" ) );
            stream.write( propValueSep );
            stream.writeIntAsString( lineColor );
            stream.write( BaseUtils.getBytes( "}}" ) );

            int widthFactor = 1;
            if( borderStyle == 2 ) {
                widthFactor = 3;
            }

            // escher property lineWidth
            stream.write( propStart );
            stream.write( BaseUtils.getBytes( "lineWidth" ) );
            stream.write( propValueSep );
            // Division by 20 comes before the EMU factor. For example, 30 twips gives 1.5 *
            // 9525 / 0.75 = 19050, thin lines keep their fraction, and a double line triples
            // lineWidth before the division.
            int lineWidthEmu = (int)(widthFactor * lineWidth / 20.0 * 9525 / (0.75));
            stream.writeIntAsString( lineWidthEmu );
            stream.write( BaseUtils.getBytes( "}}" ) );

            if( borderStyle == 2 ) { // double line
                // escher property lineStyle
                stream.write( propStart );
                stream.write( BaseUtils.getBytes( "lineStyle" ) );
                stream.write( propValueSep );
                stream.write( BaseUtils.getBytes( "1}}" ) ); // double
            } else if( borderStyle > 0 ) {
                // escher property lineDashing
                stream.write( propStart );
                stream.write( BaseUtils.getBytes( "lineDashing" ) );
                stream.write( propValueSep );
                if( borderStyle == 3 ) { // dash
                    stream.writeIntAsString( 1 ); // round dot
                } else if( borderStyle == 4 ) { // dot
                    stream.writeIntAsString( 2 ); // square dot
                } else { // dash dot, dash dot dot
                    stream.writeIntAsString( 0 );
                }
                stream.write( BaseUtils.getBytes( "}}" ) );
            }

            // Escher property fLine
            stream.write( propStart );
            stream.write( BaseUtils.getBytes( "fLine" ) );
            stream.write( propValueSep );
            stream.write( BaseUtils.getBytes( "1}}" ) );
        } else {
            // Escher property fLine 0 - no line borders
            stream.write( propStart );
            stream.write( BaseUtils.getBytes( "fLine" ) );
            stream.write( propValueSep );
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
    }

    /**
     * Writes a hyperlink so that the shape acts as a button.
     *
     * @param action the link target
     */
    void writeButtonLink( String action ) {
        // A null action writes neither the hyperlink nor the button flag.
        if( action == null || stream == null ) {
            return;
        }
        stream.write( propStart );
        stream.write( BaseUtils.getBytes( "pihlShape" ) );
        stream.write( propValueSep );
        stream.write( BaseUtils.getBytes( "{\\*\\hl{\\hlfr " ) );
        // The action is used both as the hyperlink frame and as its source.
        stream.write( BaseUtils.getBytes( action ) );
        stream.write( '}' );
        stream.write( BaseUtils.getBytes( "{\\hlsrc " ) );
        stream.write( BaseUtils.getBytes( action ) );
        stream.write( '}' );
        stream.write( BaseUtils.getBytes( "}}}" ) );

        stream.write( propStart );
        stream.write( BaseUtils.getBytes( "fIsButton" ) );
        stream.write( propValueSep );
        stream.write( BaseUtils.getBytes( "1}}" ) );
    }

    /**
     * @param behindDocument behindDocument
     */
    void writeBehindDocument( boolean behindDocument ) {
        // Escher property fBehindDocument
        stream.write( propStart );
        stream.write( BaseUtils.getBytes( "fBehindDocument" ) );
        stream.write( propValueSep );
        if( behindDocument ) {
            stream.write( BaseUtils.getBytes( "1}}" ) );
        } else {
            stream.write( BaseUtils.getBytes( "0}}" ) );
        }
    }

    /**
     * Ends the shape and puts the final brackets.
     */
    void endShape() {
        // Closes the groups opened by writeShapeProps. Nothing is written without a stream.
        if( stream == null ) {
            return;
        }
        stream.write( BaseUtils.getBytes( "}}" ) );
        stream.write( '\n' );
    }
}
