package com.inet.report.renderer.html;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.renderer.doc.CellFormat;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.shared.utils.MemoryStream;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Helper methods with stateless code for writing styles
 *
 */
public class HtmlStyleWriter
{

    /**
     * the bytes of the pt unit
     */
    private static final byte[] ptUnitBytes = BaseUtils.getBytes( "pt" ); //$NON-NLS-1$

    /**
     * The index is the line style code. 0 means no line, and 2 is the double line that gets a
     * tripled width.
     */
    private static final String[] borderStyleNames = { "none", "solid", "double", "dashed", "dotted" }; //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$

    /**
     * The index is the alignment code. Entry 0 is never written.
     */
    private static final String[] textAlignNames = { "none", "left", "center", "right", "justify" }; //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$

    /**
     * output the styles to stream
     *
     * @param left left border
     * @param right right border
     * @param top top border
     * @param bottom bottom border
     * @param backColor the background color
     * @param stream where the style should be written into
     */
    private static void writeBorderSides( int left, int right, int top, int bottom, int backColor, MemoryStream stream )
    {
        // 0 means no line
        if( left != 0 && left < borderStyleNames.length )
        {
            writeProperty( "border-left-style", borderStyleNames[left], stream ); //$NON-NLS-1$
        }
        if( right != 0 && right < borderStyleNames.length )
        {
            writeProperty( "border-right-style", borderStyleNames[right], stream ); //$NON-NLS-1$
        }
        if( top != 0 && top < borderStyleNames.length )
        {
            writeProperty( "border-top-style", borderStyleNames[top], stream ); //$NON-NLS-1$
        }
        if( bottom != 0 && bottom < borderStyleNames.length )
        {
            writeProperty( "border-bottom-style", borderStyleNames[bottom], stream ); //$NON-NLS-1$
        }

        // -1 marks "no colour" for backgrounds, and then no background is written.
        if( backColor != -1 )
        {
            writeProperty( "background-color", toCssColor( backColor ), stream ); //$NON-NLS-1$
        }
    }

    /**
     * Write CSS style information for box elements
     *
     * @param style style information for box elements
     * @param stream writer
     */
    public static void writeBoxStyle( DocStyle style, MemoryStream stream )
    {
        int left = style.getLeftLineStyle();
        int right = style.getRightLineStyle();
        int top = style.getTopLineStyle();
        int bottom = style.getBottomLineStyle();

        writeBorderSides( left, right, top, bottom, style.getBackColor(), stream );

        // The shadow colour is taken from the border colour, alpha included.
        int boxShadowRGB = style.getBorderColor();
        writeColorOrTransparent( style.getBorderColor(), "border-color", stream ); //$NON-NLS-1$

        // When all four sides share one style and that style is 0, there is no border, so no width
        // is written. Any mismatch between sides, or a shared non-zero style, writes a width.
        boolean onlyStyle = left == top && top == right && right == bottom;
        if( !onlyStyle || left != 0 )
        {
            // A line width of 0 is passed on as 1 twip before being converted to pixels, so a
            // visible border always gets a width.
            int borderWidth = UnitConversion.twipsToPixels( TableOperation.valueOrDefault( style.getLineWidth(), 1 ) );
            writeIntProperty( "border-width", borderWidth, true, stream, true ); //$NON-NLS-1$
            // 2 is a double line
            if( left == 2 )
            {
                // A double line (style 2) gets three times the base width, which leaves room for
                // two strokes and the gap between them.
                writeIntProperty( "border-left-width", borderWidth * 3, true, stream, true ); //$NON-NLS-1$
            }
            if( right == 2 )
            {
                writeIntProperty( "border-right-width", borderWidth * 3, true, stream, true ); //$NON-NLS-1$
            }
            if( top == 2 )
            {
                writeIntProperty( "border-top-width", borderWidth * 3, true, stream, true ); //$NON-NLS-1$
            }
            if( bottom == 2 )
            {
                writeIntProperty( "border-bottom-width", borderWidth * 3, true, stream, true ); //$NON-NLS-1$
            }
        }

        // Corner width and height are full ellipse sizes. Halving them gives the CSS radius, so a
        // 400 twip corner width becomes a 200 twip radius before pixel conversion.
        int rx = style.getCornerWidth() / 2;
        int ry = style.getCornerHeight() / 2;
        int boxStyle = style.getCornerStyle();
        // Corners are written only when a corner style is set and at least one radius is non-zero.
        if( boxStyle != 0 && !( rx == 0 && ry == 0 ) )
        {
            if( rx == ry )
            {
                rx = UnitConversion.twipsToPixels( rx );
                // Corner style 3 rounds all four corners with a single radius value.
                if( boxStyle == 3 )
                {
                    writeIntProperty( "-moz-border-radius", rx, true, stream, true ); //$NON-NLS-1$
                    writeIntProperty( "border-radius", rx, true, stream, true ); //$NON-NLS-1$
                }
                else
                {
                    // The order of radiusList follows CSS border-radius: top-left, top-right,
                    // bottom-right, bottom-left. Style 1 rounds only the top corners and style 2
                    // only the bottom ones. Any other style leaves all four at 0.
                    int[] radiusList = new int[4];
                    switch( boxStyle )
                    {
                        case 1:
                            radiusList[1] = rx;
                            radiusList[0] = rx;
                            break;
                        case 2:
                            radiusList[3] = rx;
                            radiusList[2] = rx;
                    }
                    // Passing false writes the values separated by spaces only, with no slash, as
                    // in "0px 0px 5px 5px".
                    writeIntListProperty( "-moz-border-radius", radiusList, true, stream, false ); //$NON-NLS-1$
                    writeIntListProperty( "border-radius", radiusList, true, stream, false ); //$NON-NLS-1$
                }
            }
            else
            {
                rx = UnitConversion.twipsToPixels( rx );
                ry = UnitConversion.twipsToPixels( ry );
                if( boxStyle == 3 )
                {
                    // When rx and ry differ, passing true writes them as "horizontal / vertical",
                    // for example "10px /6px".
                    int[] radiusList = new int[]{ rx, ry };
                    writeIntListProperty( "-moz-border-radius", radiusList, true, stream, true ); //$NON-NLS-1$
                    writeIntListProperty( "border-radius", radiusList, true, stream, true ); //$NON-NLS-1$
                }
                else
                {
                    // Each entry holds {horizontal, vertical} for one corner, in the same corner
                    // order as above. writePairListProperty writes all horizontal radii, then " /
                    // ", then all vertical radii.
                    int[][] radiusList = new int[4][2];
                    switch( boxStyle )
                    {
                        case 1:
                            radiusList[0][0] = radiusList[1][0] = rx;
                            radiusList[0][1] = radiusList[1][1] = ry;
                            break;
                        case 2:
                            radiusList[2][0] = radiusList[3][0] = rx;
                            radiusList[2][1] = radiusList[3][1] = ry;
                    }
                    writePairListProperty( "-moz-border-radius", radiusList, true, stream ); //$NON-NLS-1$
                    writePairListProperty( "border-radius", radiusList, true, stream ); //$NON-NLS-1$
                }
            }
        }

        if( style.hasShadow() && !style.isShadowHidden() )
        {
            // The shadow uses a fixed 3px offset, a 7px blur and a spread argument of -2. The
            // spread value is accepted by writeShadow but never written out.
            final int offset = 3;
            writeShadow( "box-shadow", offset, offset, 7, -2, toRgbaString( boxShadowRGB ), style.getShadowPosition(), stream ); //$NON-NLS-1$
        }

        // Padding values are written as pixels without conversion from twips.
        int top_ = style.getPaddingTop();
        int left_ = style.getPaddingLeft();
        int right_ = style.getPaddingRight();
        int bottom_ = style.getPaddingBottom();
        // Equal padding on all four sides is written as one shorthand, and equal zero padding
        // writes nothing. Otherwise only the non-zero sides are written.
        if( left_ == top_ && top_ == right_ && right_ == bottom_ )
        {
            if( left_ != 0 )
            {
                writeIntProperty( "padding", left_, true, stream, true ); //$NON-NLS-1$
            }
        }
        else
        {
            if( left_ != 0 )
            {
                writeIntProperty( "padding-left", left_, true, stream, true ); //$NON-NLS-1$
            }
            if( top_ != 0 )
            {
                writeIntProperty( "padding-top", top_, true, stream, true ); //$NON-NLS-1$
            }
            if( right_ != 0 )
            {
                writeIntProperty( "padding-right", right_, true, stream, true ); //$NON-NLS-1$
            }
            if( bottom_ != 0 )
            {
                writeIntProperty( "padding-bottom", bottom_, true, stream, true ); //$NON-NLS-1$
            }
        }
    }

    /**
     * Write CSS border style information for box elements
     *
     * @param format style information for box elements
     * @param stream writer
     */
    public static void writeBorderStyle( CellFormat format, MemoryStream stream )
    {
        int left = format.getLeftLineStyle();
        int right = format.getRightLineStyle();
        int top = format.getTopLineStyle();
        int bottom = format.getBottomLineStyle();

        writeBorderSides( left, right, top, bottom, format.getBackColor(), stream );

        writeColorOrTransparent( format.getLeftLineColor(), "border-left-color", stream ); //$NON-NLS-1$
        writeColorOrTransparent( format.getTopLineColor(), "border-top-color", stream ); //$NON-NLS-1$
        writeColorOrTransparent( format.getRightLineColor(), "border-right-color", stream ); //$NON-NLS-1$
        writeColorOrTransparent( format.getBottomLineColor(), "border-bottom-color", stream ); //$NON-NLS-1$

        writeBorderWidth( "border-left-width", minVisibleLength( format.getLeftLineWidth() ), left, stream ); //$NON-NLS-1$
        writeBorderWidth( "border-top-width", minVisibleLength( format.getTopLineWidth() ), top, stream ); //$NON-NLS-1$
        writeBorderWidth( "border-right-width", minVisibleLength( format.getRightLineWidth() ), right, stream ); //$NON-NLS-1$
        writeBorderWidth( "border-bottom-width", minVisibleLength( format.getBottomLineWidth() ), bottom, stream ); //$NON-NLS-1$
    }

    private static void writeBorderWidth( String name, int length, int side, MemoryStream stream )
    {
        // A zero length writes nothing, whatever the line style is.
        if( length != 0 )
        {
            int borderWidth = UnitConversion.twipsToPixels( length );
            // 2 is a double line
            if( side == 2 )
            {
                borderWidth *= 3;
            }
            writeIntProperty( name, borderWidth, true, stream, true );
        }
    }

    /**
     * size written from SizeKey.
     *
     * @param size SizeKey
     * @param stream writer
     */
    public static void writeSizeStyle( SizeKey size, MemoryStream stream )
    {
        int sh = UnitConversion.twipsToPixels( size.getHeight() );
        int sw = UnitConversion.twipsToPixels( size.getWidth() );
        int backColor = size.getBackColor();
        writeIntProperty( "min-height", sh, true, stream, true ); //$NON-NLS-1$
        writeIntProperty( "width", sw, true, stream, true ); //$NON-NLS-1$
        if( backColor != -1 )
        {
            writeProperty( "background-color", toCssColor( backColor ), stream ); //$NON-NLS-1$
        }
    }

    /**
     * size written from ImageSizeSource.
     *
     * @param size ImageSizeSource
     * @param stream writer
     */
    public static void writeImageSize( ImageSizeSource size, MemoryStream stream )
    {
        int w = size.getWidth();
        int h = size.getHeight();
        int rotation = size.getRotation();
        if( rotation != 0 )
        {
            writeRotation( w, h, rotation, stream );
        }
        else
        {
            writeWidthProperty( w, h, stream, size.isUseMinHeight() );
        }
    }

    /**
     * left and top written from PositionSource. The area of the rotated top/left corner will automatically changed to
     * be the rotated corner.
     *
     * @param position PositionSource
     * @param stream writer
     */
    public static void writeRotatedPosition( PositionSource position, MemoryStream stream )
    {
        int left = position.getLeft();
        int top = position.getTop();
        int rotation = position.getRotation();
        // Rotation values other than 0, 90, 180 and 270 make writeRotatedOffset throw
        // IllegalArgumentException.
        if( rotation != 0 )
        {
            int w = position.getWidth();
            int h = position.getHeight();
            // Borders are added to the size so the rotation offset is based on the outer box.
            w += position.getBorderLeft() + position.getBorderRight();
            h += position.getBorderTop() + position.getBorderBottom();
            writeRotatedOffset( left, top, rotation, stream, w, h );
        }
        else
        {
            writeLeftTop( left, top, stream );
        }
    }

    /*
     * Output the width and height according to the given rotation. For 90 and 270 degrees width and height are
     * swapped.
     */
    private static void writeRotation( int w, int h, int rotation, MemoryStream stream )
    {
        int rw;
        int rh;
        // The rotated size always uses a fixed height. The caller's useMinHeight applies only when
        // there is no rotation.
        boolean useMinHeight = false;
        switch( rotation )
        {
            case 90:
            case 270:
                // A quarter turn swaps the on-screen width and height.
                rw = h;
                rh = w;
                break;
            case 180:
                rw = w;
                rh = h;
                break;
            default:
                throw new IllegalArgumentException( "rotation on " + rotation + " degrees is not implemented." ); //$NON-NLS-2$ //$NON-NLS-1$
        }

        writeWidthProperty( rw, rh, stream, useMinHeight );
    }

    /*
     * Output the left and top position according to the given rotation. For 90 and 270 degrees the position is shifted
     * by half the difference of width and height.
     */
    private static void writeRotatedOffset( int x, int y, int rotation, MemoryStream stream, int w, int h )
    {
        int rx;
        int ry;
        switch( rotation )
        {
            case 90:
            case 270:
                // For a quarter turn the box is rotated around its centre, so the top-left corner
                // shifts by half the difference between width and height. For example, w=300 and
                // h=100 move the corner 100 right and 100 up.
                rx = x + ( w - h ) / 2;
                ry = y - ( w - h ) / 2;
                break;
            case 180:
                rx = x;
                ry = y;
                break;
            default:
                throw new IllegalArgumentException( "rotation on " + rotation + " degrees is not implemented." ); //$NON-NLS-2$ //$NON-NLS-1$
        }
        writeLeftTop( rx, ry, stream );
    }

    /**
     * Write a single property to stream. Property and value are written as given.
     *
     * @param name name of css property
     * @param value final value of property
     * @param stream where to write the fragment
     */
    private static void writeProperty( String name, String value, MemoryStream stream )
    {
        // Name and value are written unescaped and unquoted, so the value must already be valid
        // CSS.
        stream.writeASCII( name );
        stream.write( ':' );
        stream.writeASCII( value );
        stream.write( ';' );
        HtmlDocumentWriter.writeLineBreak( stream );
    }

    /**
     * Create a CSS color value from an ARGB color.
     *
     * @param color the ARGB color
     * @return CSS color property
     */
    private static String toCssColor( int color )
    {

        int a = ColorUtils.getAlpha( color );
        // A fully opaque colour is written as #RRGGBB. Any other alpha is written as rgba() with
        // the alpha as a fraction.
        if( a == 255 )
        {
            return toHexColor( color, a );
        }

        return toRgbaColor( color, a );
    }

    /**
     * Create a CSS hex color value.
     *
     * @param color the ARGB color
     * @param a the alpha value, written in front of the color if not 255
     * @return CSS color property
     */
    private static String toHexColor( int color, int a )
    {

        int b = ColorUtils.getBlue( color );
        int g = ColorUtils.getGreen( color );
        int r = ColorUtils.getRed( color );

        StringBuilder sb = new StringBuilder( 7 );
        sb.append( '#' );
        // When alpha is not 255 it is written first, giving an #AARRGGBB form with 9 characters.
        if( a != 255 )
        {
            appendHexByte( a, sb );
        }
        appendHexByte( r, sb );
        appendHexByte( g, sb );
        appendHexByte( b, sb );
        return sb.toString();
    }

    /**
     * Create a CSS rgb or rgba color value.
     *
     * @param color the ARGB color
     * @param a the alpha value
     * @return CSS color property
     */
    private static String toRgbaColor( int color, int a )
    {
        final int b = ColorUtils.getBlue( color );
        final int g = ColorUtils.getGreen( color );
        final int r = ColorUtils.getRed( color );
        StringBuilder sb = new StringBuilder();
        if( a == 255 )
        {
            sb.append( "rgb(" ); //$NON-NLS-1$
        }
        else
        {
            sb.append( "rgba(" ); //$NON-NLS-1$
        }
        sb.append( r );
        sb.append( ',' );
        sb.append( g );
        sb.append( ',' );
        sb.append( b );
        if( a != 255 )
        {
            // One decimal at most, so alpha 128 gives 0.5. The replace turns a locale comma
            // decimal separator into the dot that CSS expects.
            DecimalFormat df = new DecimalFormat( "#.#" );
            String alpha = df.format( a / 255f ).replaceAll( ",", "." ); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append( ',' );
            sb.append( alpha );
        }
        sb.append( ')' );

        return sb.toString();
    }

    private static void appendHexByte( int i, StringBuilder sb )
    {
        // Values above 255 are written as "00" so every byte always takes exactly two hex digits.
        if( i > 0xff )
        {
            sb.append( "00" ); //$NON-NLS-1$
        }
        else
        {
            // For example, 0xA7 splits into a high digit of 10 and a low digit of 7, giving "A7".
            int high = ( i >> 4 ) & 0x0f;
            int low = i & 0x0f;
            appendHexDigit( high, sb );
            appendHexDigit( low, sb );
        }
    }

    private static void appendHexDigit( int i, StringBuilder sb )
    {
        if( i < 10 )
        {
            sb.append( (char)( '0' + i ) );
        }
        else
        {
            // Digits 10 to 15 become uppercase A to F.
            sb.append( (char)( 'A' + i - 10 ) );
        }
    }

    /**
     * @param stream where the fragment should be written to
     * @param name name of the property
     * @param twips length in twips with either 15 or 20 twips per displayed point
     * @param decimals number of decimals to display
     * @param twipFactor15 is a twips factor of 1/15 of a point
     * @param decimals2EndLine should the line end after the property
     */
    static void writeScaledProperty( MemoryStream stream, String name, int twips, int decimals, boolean twipFactor15, boolean decimals2EndLine )
    {
        stream.writeASCII( name );
        stream.write( ':' );
        writeTwips( twips, decimals, twipFactor15, stream );
        stream.write( ';' );
        if( decimals2EndLine )
        {
            HtmlDocumentWriter.writeLineBreak( stream );
        }
    }

    /**
     * write a simple integer property, add px after the value.
     *
     * @param stream where the fragment should be written to
     * @param name name of the property
     * @param value int value of property
     * @param px add the px unit after the value
     * @param decimals2EndLine should the line end after the property
     */
    static void writeIntProperty( String name, int value, boolean px, MemoryStream stream, boolean decimals2EndLine )
    {
        stream.writeASCII( name );
        stream.write( ':' );
        stream.writeIntAsString( value );
        if( px )
        {
            stream.write( UnitConversion.pxBytes );
        }
        stream.write( ';' );
        if( decimals2EndLine )
        {
            HtmlDocumentWriter.writeLineBreak( stream );
        }
    }

    /**
     * write a simple integer property, add px behind each int and optionally a slash before each further value.
     *
     * @param stream where the fragment should be written to
     * @param name name of the property
     * @param values array of int-values of property
     * @param px use the px unit
     * @param decimals2EndLine write a slash between the values
     */
    static void writeIntListProperty( String name, int[] values, boolean px, MemoryStream stream, boolean decimals2EndLine )
    {
        stream.writeASCII( name );

        stream.write( ':' );
        for( int i = 0; i < values.length; i++ )
        {
            if( i != 0 )
            {
                stream.write( ' ' );
                // The flag adds a slash after the space between values. It does not control the
                // line break, which is always written.
                if( decimals2EndLine )
                {
                    stream.write( '/' );
                }
            }
            stream.writeIntAsString( values[i] );
            if( px )
            {
                stream.write( UnitConversion.pxBytes );
            }
        }
        stream.write( ';' );
        HtmlDocumentWriter.writeLineBreak( stream );
    }

    /**
     * write a simple integer property where the css property contains several int-pairs.
     *
     * @param stream where the fragment should be written to
     * @param name name of the property
     * @param values array of int-pairs (2-array each) of property
     * @param px use the px unit
     */
    static void writePairListProperty( String name, int[][] values, boolean px, MemoryStream stream )
    {
        stream.writeASCII( name );

        stream.write( ':' );
        for( int i = 0; i < values.length; i++ )
        {
            if( i != 0 )
            {
                stream.write( ' ' );
            }
            stream.writeIntAsString( values[i][0] );
            if( px )
            {
                stream.write( UnitConversion.pxBytes );
            }
        }
        // The slash separates the horizontal radii from the vertical radii, as CSS border-radius
        // expects.
        stream.write( ' ' );
        stream.write( '/' );
        stream.write( ' ' );
        for( int i = 0; i < values.length; i++ )
        {
            if( i != 0 )
            {
                stream.write( ' ' );
            }
            stream.writeIntAsString( values[i][1] );
            if( px )
            {
                stream.write( UnitConversion.pxBytes );
            }
        }
        stream.write( ';' );
        HtmlDocumentWriter.writeLineBreak( stream );
    }

    private static void writeTwips( int twips, int decimals, boolean twipFactor15, MemoryStream stream )
    {
        double twipsPerPoint;
        if( twipFactor15 )
        {
            // At 15 twips per pixel the value is written in px, and at 20 twips per point it is
            // written in pt. For example, 240 twips gives 16px or 12pt.
            twipsPerPoint = 15.0;
        }
        else
        {
            twipsPerPoint = 20.0;
        }
        stream.writeDoubleAsString( twips / twipsPerPoint, decimals, true );
        if( twipFactor15 )
        {
            stream.write( UnitConversion.pxBytes );
        }
        else
        {
            stream.write( ptUnitBytes );
        }
    }

    static void writePercentProperty( MemoryStream stream, String name, double percent )
    {
        stream.write( BaseUtils.getBytes( name ) );
        stream.write( ':' );
        // Fractions are cut off, not rounded, so 2.399 gives 239%.
        stream.writeIntAsString( (int)( percent * 100 ) );
        stream.write( '%' );
        stream.write( ';' );
        HtmlDocumentWriter.writeLineBreak( stream );
    }

    private static void writeShadow( String key, int dx, int dy, int blur, int r, String color, int shadowPos, MemoryStream stream )
    {
        // Position 2 mirrors the shadow horizontally, 3 mirrors it on both axes and 4 mirrors it
        // vertically. Every other value keeps the shadow down and to the right.
        switch( shadowPos )
        {
            case 2:
                dx = -dx;
                break;
            case 3:
                dx = -dx;
                dy = -dy;
                break;
            case 4:
                dy = -dy;
                break;
        }
        stream.write( BaseUtils.getBytes( key ) );
        stream.write( ':' );
        writeShadowOffsets( dx, dy, blur, color, stream );
        stream.write( ';' );
        HtmlDocumentWriter.writeLineBreak( stream );
    }

    /**
     * @param rgba color including alpha
     * @return the CSS rgba color value
     */
    private static String toRgbaString( int rgba )
    {
        final int a = ColorUtils.getAlpha( rgba );
        final int b = ColorUtils.getBlue( rgba );
        final int g = ColorUtils.getGreen( rgba );
        final int r = ColorUtils.getRed( rgba );

        StringBuilder sb = new StringBuilder();
        sb.append( "rgba(" ); //$NON-NLS-1$
        sb.append( String.valueOf( r ) );
        sb.append( ',' );
        sb.append( String.valueOf( g ) );
        sb.append( ',' );
        sb.append( String.valueOf( b ) );
        sb.append( ',' );
        float alpha = a / 255.0f;
        // A fixed US locale keeps the decimal point a dot. Two fraction digits at most, so alpha
        // 128 gives 0.5 and alpha 64 gives 0.25.
        NumberFormat format = NumberFormat.getInstance( Locale.US );
        format.setMaximumFractionDigits( 2 );
        sb.append( String.valueOf( format.format( alpha ) ) );
        sb.append( ')' );

        return sb.toString();
    }

    private static String toRgbString( int color )
    {
        final int b = ColorUtils.getBlue( color );
        final int g = ColorUtils.getGreen( color );
        final int r = ColorUtils.getRed( color );

        StringBuilder sb = new StringBuilder();
        sb.append( "rgb(" ); //$NON-NLS-1$
        sb.append( String.valueOf( r ) );
        sb.append( ',' );
        sb.append( String.valueOf( g ) );
        sb.append( ',' );
        sb.append( String.valueOf( b ) );
        sb.append( ')' );

        return sb.toString();
    }

    /**
     * write the paragraph style.
     *
     * @param fmt paragraph style
     * @param stream where the HTML output goes
     */
    public static void writeParagraphStyle( ParagraphFormat fmt, MemoryStream stream )
    {
        // first-line conversion
        int firstIndent = fmt.getFirstLineIndent();
        if( firstIndent != 0 )
        {
            writeIntProperty( "text-indent", UnitConversion.twipsToPixels( firstIndent ), true, stream, true ); //$NON-NLS-1$
        }
        int leftIndent = fmt.getLeftIndent();
        if( leftIndent != 0 )
        {
            writeIntProperty( "padding-left", UnitConversion.twipsToPixels( leftIndent ), true, stream, true ); //$NON-NLS-1$
        }
        int rightIndent = fmt.getRightIndent();
        if( rightIndent != 0 )
        {
            writeIntProperty( "padding-right", UnitConversion.twipsToPixels( rightIndent ), true, stream, true ); //$NON-NLS-1$
        }

        // line height conversion
        switch( fmt.getLineSpacingType() )
        {
            case 1:
                double factor = fmt.getLineSpacingRelative();
                // A relative factor that rounds to 1 is written as is, for example 1.0 gives 100%.
                // Any other factor is multiplied by 1.2, so 2.0 gives 240%.
                if( Math.round( factor ) != 1 )
                {
                    // a relative factor that does not round to 1 is enlarged by 1.2
                    factor = factor * 1.2;
                }
                writePercentProperty( stream, "line-height", factor ); //$NON-NLS-1$
            break;
            // Type 2 is an absolute line height in twips. Other types write no line height.
            case 2:
                writeIntProperty( "line-height", UnitConversion.twipsToPixels( fmt.getLineSpacingAbsolute() ), true, //$NON-NLS-1$
                    stream, true );
        }

        // paragraph align conversion

        int align = fmt.getAlignment();
        // Alignment 0 writes nothing. Non-zero values index textAlignNames, so they must stay
        // between 1 and 4.
        if( align != 0 )
        {
            writeProperty( "text-align", textAlignNames[align], stream ); //$NON-NLS-1$
        }
    }

    /**
     * Defines a CSS block with the option that the line will not wrap at the right border of the container.
     *
     * @param stream where the block should be written
     */
    public static void writeNoWrapBlock( MemoryStream stream )
    {
        writeProperty( "white-space", "nowrap", stream ); //$NON-NLS-1$
        // This closes the rule block that writeSelectorBlock opened.
        stream.write( '}' );
    }

    /**
     * @param sk fontkey
     * @param stream where to put the css
     */
    public static void writeFontStyle( StyledFontKey sk, MemoryStream stream )
    {
        LayoutFont parentFont = sk.getFont();
        writeProperty( "font-family", parentFont.getName(), stream ); //$NON-NLS-1$
        // The font size is in twips at 20 per point, written with one decimal in pt.
        writeScaledProperty( stream, "font-size", parentFont.getSize(), 1, false, true ); //$NON-NLS-1$
        if( sk.isBold() )
        {
            writeProperty( "font-weight", "bold", stream ); //$NON-NLS-2$//$NON-NLS-1$
        }
        if( sk.isItalic() )
        {
            writeProperty( "font-style", "italic", stream ); //$NON-NLS-2$//$NON-NLS-1$
        }
        if( sk.isUnderline() )
        {
            if( sk.isStrikethrough() )
            {
                writeProperty( "text-decoration", "underline line-through", stream ); //$NON-NLS-2$//$NON-NLS-1$
            }
            else
            {
                writeProperty( "text-decoration", "underline", stream ); //$NON-NLS-2$//$NON-NLS-1$
            }
        }
        else if( sk.isStrikethrough() )
        {
            writeProperty( "text-decoration", "line-through", stream ); //$NON-NLS-2$//$NON-NLS-1$
        }
        // The font colour is always opaque rgb(), and any alpha is dropped.
        writeProperty( "color", toRgbString( sk.getColor() ), stream ); //$NON-NLS-1$
    }

    /**
     * Write the css property for rotating text.
     *
     * @param rotation rotation angle in degrees
     * @param stream HTML output stream
     */
    public static void writeTransform( int rotation, MemoryStream stream )
    {
        if( rotation != 0 )
        {
            String rotateAngle = null;
            switch( rotation )
            {
                // -90 and 270 describe the same turn. The CSS angle is the negated input angle, so
                // 90 becomes -90deg.
                case -90:
                case 270:
                    rotateAngle = "(90deg)"; //$NON-NLS-1$
                    break;
                case 90:
                    rotateAngle = "(-90deg)"; //$NON-NLS-1$
                    break;
                case 180:
                    rotateAngle = "(180deg)"; //$NON-NLS-1$
                    break;
                default:
                    BaseUtils.warning( "the rotation of " + rotation + "degrees is not supported;\n" + "Only 0, 90, 180 and 270 degrees are allowed" );  //$NON-NLS-2$//$NON-NLS-1$
            }
            writeProperty( "transform", "rotate" + rotateAngle, stream );  //$NON-NLS-1$//$NON-NLS-2$
            writeProperty( "-webkit-transform", "rotate" + rotateAngle, stream );  //$NON-NLS-1$//$NON-NLS-2$
            writeProperty( "-moz-transform", "rotate" + rotateAngle, stream ); //$NON-NLS-1$//$NON-NLS-2$
            writeProperty( "-o-transform", "rotate" + rotateAngle, stream ); //$NON-NLS-1$//$NON-NLS-2$
            writeProperty( "-ms-transform", "rotate" + rotateAngle, stream ); //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * Write the style filter property for rotating texts
     *
     * @param rotation rotation in degree
     * @param stream where the css should be written to
     */
    public static void writeFilterRotation( int rotation, MemoryStream stream )
    {
        if( rotation != 0 )
        {
            String rotationAngle = null;
            switch( rotation )
            {
                // The BasicImage rotation value counts clockwise quarter turns, so 270 maps to 1
                // and 90 maps to 3.
                case -90:
                case 270:
                    rotationAngle = "(rotation=1)"; //$NON-NLS-1$ 
                    break;
                case 90:
                    rotationAngle = "(rotation=3)"; //$NON-NLS-1$
                    break;
                case 180:
                    rotationAngle = "(rotation=2)"; //$NON-NLS-1$
                    break;
                default:
                    BaseUtils.warning( "the rotation of " + rotation + "degrees is not supported;\n" + "Only 0, 90, 180 and 270 degrees are allowed" ); //$NON-NLS-2$//$NON-NLS-1$
            }
            // writeProperty adds its own ':', so this name and value combine into "filter:
            // progid:DXImageTransform.Microsoft.BasicImage(rotation=n);".
            writeProperty( "filter: progid", "DXImageTransform.Microsoft.BasicImage" + rotationAngle, stream ); //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * Left and top written from PositionSource corner left/top.
     *
     * @param area PositionSource
     * @param stream writer
     */
    public static void writePosition( PositionSource area, MemoryStream stream )
    {
        writeLeftTop( area.getLeft(), area.getTop(), stream );
    }

    static void writeWidthProperty( int w, int h, MemoryStream stream, boolean useMinHeight )
    {
        writeIntProperty( "width", UnitConversion.twipsToPixels( w ), true, stream, true ); //$NON-NLS-1$
        writeHeightOrMinHeight( h, stream, useMinHeight );
    }

    static void writeLeftTop( int left, int top, MemoryStream stream )
    {
        int x = UnitConversion.twipsToPixels( left );
        int y = UnitConversion.twipsToPixels( top );
        writeIntProperty( "left", x, true, stream, true ); //$NON-NLS-1$
        // The vertical position is written as margin-top, not top.
        writeIntProperty( "margin-top", y, true, stream, true ); //$NON-NLS-1$
    }

    private static void writeColorOrTransparent( int color, String prop, MemoryStream stream )
    {
        // -1 becomes "transparent", so every side always gets a colour property.
        if( color != -1 )
        {
            writeProperty( prop, toCssColor( color ), stream );
        }
        else
        {
            writeProperty( prop, "transparent", stream ); //$NON-NLS-1$
        }
    }

    /**
     * height written from length (y-size)
     *
     * @param length height
     * @param stream writer
     * @param useMinHeight not used
     */
    public static void writeHeightProperty( int length, MemoryStream stream, boolean useMinHeight )
    {
        int size = UnitConversion.twipsToPixels( length );
        writeIntProperty( "height", size, true, stream, true ); //$NON-NLS-1$
    }

    private static int minVisibleLength( int length )
    {
        // Non-zero widths below 15 twips are raised to 15 twips so thin lines stay visible. A
        // width of 0 stays 0 and writes no width.
        if( length != 0 && length < 15 )
        {
            length = 15; // non-zero lengths below 15 twips are raised to 15 twips
        }
        return length;
    }

    /**
     * Write an IE gradient filter with the same start and end color.
     *
     * @param startColor the color
     * @param endColor the alpha value, written in front of the color if not 255
     * @param stream writer
     */
    public static void writeGradientFilter( int startColor, int endColor, MemoryStream stream )
    {
        // The second argument of toHexColor is the alpha byte. Unless it is 255 it is written in
        // front of the RGB digits.
        final String color = toHexColor( startColor, endColor );
        stream.writeASCII( "filter: progid:DXImageTransform.Microsoft.gradient(startColorstr=" );
        stream.writeASCII( color );
        stream.writeASCII( ",endColorstr=" );
        stream.writeASCII( color );
        stream.writeASCII( ");" );
    }

    /**
     * Write an inline block of the given size with centered text.
     *
     * @param size the view
     * @param stream writer
     */
    public static void writeInlineBlock( Dimension size, MemoryStream stream )
    {
        // The dimension is rounded to the nearest whole twip before pixel conversion.
        final int width = (int)( size.getWidth() + 0.5d );
        final int height = (int)( size.getHeight() + 0.5d );
        stream.writeASCII( "display:inline-block;" );
        HtmlDocumentWriter.writeLineBreak( stream );
        writeIntProperty( "width", UnitConversion.twipsToPixels( width ), true, stream, true ); //$NON-NLS-1$
        writeIntProperty( "height", UnitConversion.twipsToPixels( height ), true, stream, true ); //$NON-NLS-1$
        stream.writeASCII( "text-align:center;" );
    }

    private static void writeShadowOffsets( int dx, int dy, int blur, String color, MemoryStream stream )
    {
        stream.write( ' ' );
        stream.writeIntAsString( dx );
        stream.write( UnitConversion.pxBytes );
        stream.write( ' ' );
        stream.writeIntAsString( dy );
        stream.write( UnitConversion.pxBytes );
        stream.write( ' ' );
        stream.writeIntAsString( blur );
        stream.write( UnitConversion.pxBytes );
        stream.write( ' ' );
        stream.writeASCII( color );
    }

    static void writeHeightOrMinHeight( int length, MemoryStream stream, boolean useMinHeight )
    {
        if( useMinHeight )
        {
            writeIntProperty( "min-height", UnitConversion.twipsToPixels( length ), true, stream, true ); //$NON-NLS-1$
        }
        else
        {
            writeIntProperty( "height", UnitConversion.twipsToPixels( length ), true, stream, true ); //$NON-NLS-1$
            writeProperty( "overflow", "hidden", stream ); //$NON-NLS-1$
        }
    }

    /**
     * Write the tag for a css selector to an output stream
     *
     * @param css_id css id
     * @param css_name css name
     * @param stream writer
     */
    public static void writeSelectorBlock( String css_id, String css_name, MemoryStream stream )
    {
        HtmlDocumentWriter.writeLineBreak( stream );
        // A non-null id is written as a second class, giving ".id.name{", so the rule matches only
        // elements that have both classes.
        if( css_id != null )
        {
            stream.write( '.' );
            stream.writeASCII( css_id );
        }
        stream.write( '.' );
        stream.writeASCII( css_name );
        stream.write( '{' );
        HtmlDocumentWriter.writeLineBreak( stream );
    }
}
