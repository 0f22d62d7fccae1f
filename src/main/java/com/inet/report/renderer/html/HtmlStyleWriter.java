/*
 * Turns report layout values into CSS declaration text on a MemoryStream, mostly as "name:value;"
 * pairs each followed by a line break from HtmlDocumentWriter.makeNewLine. Measures come in as
 * twips and are converted to pixels through HtmlUtils.twipsToPixel or to px/pt by division. Colors
 * are packed ints, read through ColorUtils and written as hex or rgb/rgba text. Callers open a
 * rule with writeClassID and close it themselves, or through writeParagraphNoWrapPropertyAsStyle,
 * which writes the closing brace. Rotated elements get swapped sizes, re-centred positions and
 * transform declarations from three separate calls.
 */
package com.inet.report.renderer.html;

import com.inet.lib.util.ColorUtils;
import com.inet.report.BaseUtils;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.CellAdornment;
import com.inet.report.util.MemoryStream;

import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class HtmlStyleWriter {

    /**
     * Units used within style descriptions
     */
    private static final byte[] POINT = BaseUtils.getBytes( "pt" );

    /**
     * Unit suffix byte that writeProcentStyleAttribute appends after the scaled integer value.
     */
    private static final byte PROCENT = '%';

    /**
     * Indexed by the border style codes of Adornment and CellAdornment: 0 writes nothing, 2 is the
     * double border whose width is tripled elsewhere.
     */
    private static final String[] STYLES = new String[]{ "none", "solid", "double", "dashed", "dotted" };

    /**
     * Indexed by ParagraphProperty.getHorAlignment(); index 0 is never written because
     * writeParagraphPropertyAsStyle skips alignment 0.
     */
    private static final String[] ALIGNMENTS = new String[]{ "none", "left", "center", "right", "justify" };

    /**
     * Shared by both adornment writers: emits a border-*-style only for codes 1 to
     * STYLES.length-1, so 0 and out-of-range codes leave the browser default, and a back color of
     * -1 means no background declaration.
     */
    private static void writeCommonParams( int leftStyle, int rightStyle, int topStyle, int bottomStyle, int backColor,
            MemoryStream strm ) {
        if( leftStyle != 0 && leftStyle < STYLES.length ) {
            writeStyleAttribute( "border-left-style", STYLES[leftStyle], strm );
        }
        if( rightStyle != 0 && rightStyle < STYLES.length ) {
            writeStyleAttribute( "border-right-style", STYLES[rightStyle], strm );
        }
        if( topStyle != 0 && topStyle < STYLES.length ) {
            writeStyleAttribute( "border-top-style", STYLES[topStyle], strm );
        }
        if( bottomStyle != 0 && bottomStyle < STYLES.length ) {
            writeStyleAttribute( "border-bottom-style", STYLES[bottomStyle], strm );
        }
        if( backColor != -1 ) {
            writeStyleAttribute( "background-color", getHtmlColorAsString( backColor ), strm );
        }
    }

    /**
     * Writes one border color and one border width for all sides, then per-side widths for double
     * borders, rounded corners, an optional box shadow and padding, in that order.
     */
    public static void writeAllAdornmentAttributes( Adornment adn, MemoryStream strm ) {

        int leftStyle = adn.getLeftStyle();
        int rightStyle = adn.getRightStyle();
        int topStyle = adn.getTopStyle();
        int bottomStyle = adn.getBottomStyle();

        writeCommonParams( leftStyle, rightStyle, topStyle, bottomStyle,
                adn.getBackColor(), strm );

        // The border color is also reused below as the shadow color.
        int color = adn.getBorderColor();

        // A border color of -1 becomes "transparent" rather than being omitted.
        writeBorderColor( adn.getBorderColor(), "border-color", strm );

        // border width
        if( !( ( leftStyle == topStyle && topStyle == rightStyle && rightStyle == bottomStyle ) && leftStyle == 0 ) ) {
            // getBorderWidth is given the adornment line width and 1 before conversion, so even
            // thin lines produce a pixel width to write.
            int lw = HtmlUtils.twipsToPixel( HtmlStyledLayout.getBorderWidth( adn.getLineWidth(), 1 ) );
            writeIntegerStyleAttribute( "border-width", lw, true, strm, true );
            // style 2 is a double border
            if( leftStyle == 2 ) {
                // A double border needs room for two lines and the gap, so three times the single
                // width is used; e.g. 1px becomes border-left-width:3px.
                writeIntegerStyleAttribute( "border-left-width", lw * 3, true, strm, true );
            }
            if( rightStyle == 2 ) {
                writeIntegerStyleAttribute( "border-right-width", lw * 3, true, strm, true );
            }
            if( topStyle == 2 ) {
                writeIntegerStyleAttribute( "border-top-width", lw * 3, true, strm, true );
            }
            if( bottomStyle == 2 ) {
                writeIntegerStyleAttribute( "border-bottom-width", lw * 3, true, strm, true );
            }
        }

        // rounding borders
        int rw = adn.getRoundingWidth() / 2;
        int rh = adn.getRoundingHeight() / 2;
        int rp = adn.getRoundingPosition();
        // Rounding position 0 or a zero radius on both axes writes nothing; the radius is half the
        // rounding width and height, using integer division, so a width of 301 twips gives 150.
        if( rp != 0 && ( rw != 0 || rh != 0 ) ) {
            // Equal radii use the short circular form; different radii need the elliptical
            // "horizontal / vertical" form.
            if( rw == rh ) {
                int r = HtmlUtils.twipsToPixel( rw );
                // Position 3 rounds every corner with one value, e.g. border-radius:10px;.
                if( rp == 3 ) {
                    writeIntegerStyleAttribute( "-moz-border-radius", r, true, strm, true );
                    writeIntegerStyleAttribute( "border-radius", r, true, strm, true );
                } else {
                    // CSS border-radius with four values lists top-left, top-right, bottom-right,
                    // bottom-left; unset entries stay 0, so those corners remain square.
                    final int[] rr = new int[4];
                    switch( rp ) {
                        // Position 1 rounds the first two corners (the top ones).
                        case 1:
                            rr[0] = r;
                            rr[1] = r;
                            break;
                        // Position 2 rounds the last two corners (the bottom ones).
                        case 2:
                            rr[2] = r;
                            rr[3] = r;
                            break;
                        default:
                            break;
                    }

                    // The slash flag is false because these four values are all circular radii,
                    // giving for example "5px 5px 0px 0px".
                    writeIntegerStyleMultipleAttribute( "-moz-border-radius", rr, true, strm, false );
                    writeIntegerStyleMultipleAttribute( "border-radius", rr, true, strm, false );
                }
            } else {
                int rww = HtmlUtils.twipsToPixel( rw );
                int rhh = HtmlUtils.twipsToPixel( rh );
                // With slash true the two values are written as "10px /5px", one elliptical radius
                // applied to all corners.
                if( rp == 3 ) {
                    int[] rr = new int[2];
                    rr[0] = rww;
                    rr[1] = rhh;
                    writeIntegerStyleMultipleAttribute( "-moz-border-radius", rr, true, strm, true );
                    writeIntegerStyleMultipleAttribute( "border-radius", rr, true, strm, true );
                } else {
                    // Each row holds a corner's horizontal radius in [0] and vertical radius in
                    // [1]; the array writer prints all [0] values, a slash, then all [1] values.
                    final int[][] rr = new int[4][2];
                    switch( rp ) {
                        case 1:
                            rr[0][0] = rww;
                            rr[1][0] = rww;
                            rr[0][1] = rhh;
                            rr[1][1] = rhh;
                            break;
                        case 2:
                            rr[2][0] = rww;
                            rr[3][0] = rww;
                            rr[2][1] = rhh;
                            rr[3][1] = rhh;
                            break;
                        default:
                            break;
                    }

                    // For position 1 with rww 10 and rhh 5 this writes "10px 10px 0px 0px / 5px
                    // 5px 0px 0px".
                    writeIntegerStyleMultipleArrayAttribute( "-moz-border-radius", rr, true, strm );
                    writeIntegerStyleMultipleArrayAttribute( "border-radius", rr, true, strm );

                }
            }
        }

        // shadows
        if( adn.isShadow() && !adn.hasMsoShadows() ) {
            // getRgba always includes the alpha channel, so a partly transparent border also gives
            // a partly transparent shadow.
            String shadowColor = getRgba( color );
            // Fixed offsets 3 and 3 with blur 7; writeShadow mirrors the offsets by shadow style.
            writeShadow( "box-shadow", 3, 3, 7, -2, shadowColor, adn.getShadowStyle(), strm );
        }

        // padding
        int lp = adn.getLeftPadding();
        int tp = adn.getTopPadding();
        int rp1 = adn.getRightPadding();
        int bp = adn.getBottomPadding();
        // Four equal paddings collapse into one "padding" declaration and zero paddings are left
        // out; values are written as they come, with a px suffix and no twips conversion.
        if( lp == tp && tp == rp1 && rp1 == bp ) {
            if( lp != 0 ) {
                writeIntegerStyleAttribute( "padding", lp, true, strm, true );
            }
        } else {
            if( lp != 0 ) {
                writeIntegerStyleAttribute( "padding-left", lp, true, strm, true );
            }
            if( tp != 0 ) {
                writeIntegerStyleAttribute( "padding-top", tp, true, strm, true );
            }
            if( rp1 != 0 ) {
                writeIntegerStyleAttribute( "padding-right", rp1, true, strm, true );
            }
            if( bp != 0 ) {
                writeIntegerStyleAttribute( "padding-bottom", bp, true, strm, true );
            }
        }
    }

    /**
     * Unlike writeAllAdornmentAttributes, each side gets its own color and width, and there is no
     * rounding, shadow or padding output.
     */
    public static void writeAllCellAdornmentAttributes( CellAdornment cellAdn, MemoryStream strm ) {
        int leftStyle = cellAdn.getLeftStyle();
        int rightStyle = cellAdn.getRightStyle();
        int topStyle = cellAdn.getTopStyle();
        int bottomStyle = cellAdn.getBottomStyle();

        writeCommonParams( leftStyle, rightStyle, topStyle, bottomStyle,
                cellAdn.getBackColor(), strm );

        // Each side with color -1 is written as transparent, so all four border-*-color
        // declarations always appear.
        writeBorderColor( cellAdn.getLeftBorderColor(), "border-left-color", strm );
        writeBorderColor( cellAdn.getTopBorderColor(), "border-top-color", strm );
        writeBorderColor( cellAdn.getRightBorderColor(), "border-right-color", strm );
        writeBorderColor( cellAdn.getBottomBorderColor(), "border-bottom-color", strm );

        // Widths of 1 to 14 twips are raised to 15 before conversion; a zero width writes nothing
        // for that side.
        writeBorderWidth( "border-left-width", adjustSmallLineWidth( cellAdn.getLeftLineWidth() ), leftStyle, strm );
        writeBorderWidth( "border-top-width", adjustSmallLineWidth( cellAdn.getTopLineWidth() ), topStyle, strm );
        writeBorderWidth( "border-right-width", adjustSmallLineWidth( cellAdn.getRightLineWidth() ), rightStyle, strm );
        writeBorderWidth( "border-bottom-width", adjustSmallLineWidth( cellAdn.getBottomLineWidth() ), bottomStyle,
                strm );
    }

    /**
     * Converts one side's twips width to pixels and triples it for style 2 (double); the side's
     * style does not otherwise suppress the width.
     */
    private static void writeBorderWidth( String attributeName, int lineWidth, int style, MemoryStream strm ) {
        if( lineWidth != 0 ) {
            int lw = HtmlUtils.twipsToPixel( lineWidth );
            // double border
            if( style == 2 ) {
                lw *= 3;
            }
            writeIntegerStyleAttribute( attributeName, lw, true, strm, true );
        }
    }

    /**
     * Height is written as min-height so the section box can grow with its content, while the
     * width is fixed; a background color of -1 is left out.
     */
    public static void writeMainSectionPropAsStyle( SectionProps sprs, MemoryStream strm ) {
        int height = HtmlUtils.twipsToPixel( sprs.getHeight() );
        int width = HtmlUtils.twipsToPixel( sprs.getWidth() );
        int backColor = sprs.getBgColorVal();

        writeIntegerStyleAttribute( "min-height", height, true, strm, true );
        writeIntegerStyleAttribute( "width", width, true, strm, true );

        if( backColor != -1 ) {
            writeStyleAttribute( "background-color", getHtmlColorAsString( backColor ), strm );
        }
    }

    /**
     * Unrotated elements honour canGrow; rotated ones go through the swapping path, which always
     * writes a fixed height with hidden overflow.
     */
    public static void writeElementSizeAsStyle( ElementSize size, MemoryStream strm ) {
        int width = size.getWidth();
        int height = size.getHeight();

        int rotation = size.getRotation();
        if( rotation != 0 ) {
            writeElementSizeBeforeRotationAsStyle( width, height, rotation, strm );
        } else {
            writeSizeAsStyle( width, height, strm, size.getCanGrow() );
        }
    }

    // for rotated elements the border widths are added to the size
    public static void writePositionAsStyle2( ElPosition pos, MemoryStream strm ) {
        // Only a non-zero rotation triggers the border adjustment and the re-centring shift; an
        // unrotated element is placed at its plain left and top.
        int top = pos.getTopPosition();
        int left = pos.getLeftPosition();
        int rotation = pos.getRotation();

        if( rotation != 0 ) {
            int w = pos.getWidth();
            int h = pos.getHeight();
            w = w + pos.getLeftBorderWidth() + pos.getRightBorderWidth();
            h = h + pos.getTopBorderWidth() + pos.getBottomBorderWidth();
            writePositionBeforeRotationAsStyle2( left, top, rotation, strm, w, h );
        } else {
            writePositionAsStyle2( left, top, strm );
        }
    }

    /**
     * For 90 and 270 degrees the box is written with width and height exchanged, e.g. a 1500 by
     * 300 twips element becomes 300 wide and 1500 high before the transform rotates it; any other
     * angle than 90, 180 or 270 throws IllegalArgumentException.
     */
    private static void writeElementSizeBeforeRotationAsStyle( int width, int height, int rotation,
            MemoryStream strm ) {
        int w, h;
        // Rotated elements always get a fixed height with overflow hidden, because growing would
        // move the rotated centre.
        boolean canGrow = false;

        switch( rotation ) {
            case 90:
            case 270:
                w = height;
                h = width;
                break;
            case 180:
                w = width;
                h = height;
                break;
            default:
                throw new IllegalArgumentException( "rotation on " + rotation + " degrees is not implemented." );
        }

        writeSizeAsStyle( w, h, strm, canGrow );
    }

    /**
     * A CSS rotation turns the box about its centre, so the box with swapped width and height must
     * share its centre with the w by h target area.
     */
    private static void writePositionBeforeRotationAsStyle2( int left, int top, int rotation, MemoryStream strm, int w,
            int h ) {
        int t, l;
        switch( rotation ) {
            case 90:
            case 270:
                // dx and dy are equal because the swapped box differs from the target by w-h on
                // both axes.
                int dx = w - h;
                int dy = w - h;
                // Example: w 3000, h 1000, top 500, left 200 gives dx 2000, so t is 500-1000 =
                // -500 and l is 200+1000 = 1200, and both centres lie at (1700, 1000).
                t = top - dy / 2;
                l = left + dx / 2;
                break;
            // A half turn keeps the dimensions, so no shift is needed.
            case 180:
                t = top;
                l = left;
                break;
            default:
                throw new IllegalArgumentException( "rotation on " + rotation + " degrees is not implemented." );
        }

        writePositionAsStyle2( l, t, strm );
    }

    /**
     * Writes "name:value;" and a line break; the value is written as ASCII without escaping.
     */
    private static void writeStyleAttribute( String attributeName, String value, MemoryStream strm ) {
        strm.writeASCII( attributeName );
        strm.write( ':' );
        strm.writeASCII( value );
        strm.write( ';' );
        HtmlDocumentWriter.makeNewLine( strm );
    }

    // ------------------------- Colors -------------------------------------//

    private static String getHtmlColorAsString( int c ) {
        // Opaque colors become the short #RRGGBB form; any other alpha uses rgba() so browsers
        // apply the transparency.
        int alpha = ColorUtils.getAlpha( c );
        if( alpha == 255 ) {
            return getHexColorRepresentation( c, alpha );
        }
        return getRgbaColorRepresentation( c, alpha );
    }

    /**
     * Returns the color as hex string, prefixed with the alpha value if the color is not opaque.
     */
    private static String getHexColorRepresentation( int c, int alpha ) {
        int blue = ColorUtils.getBlue( c );
        int green = ColorUtils.getGreen( c );
        int red = ColorUtils.getRed( c );
        StringBuilder sb = new StringBuilder( 7 );
        sb.append( '#' );
        if( alpha != 255 ) {
            addHex( alpha, sb );
        }
        addHex( red, sb );
        addHex( green, sb );
        addHex( blue, sb );
        return sb.toString();
    }

    /**
     * The alpha is written as a fraction of 255 rounded to at most one decimal digit.
     */
    private static String getRgbaColorRepresentation( int c, int alpha ) {
        int blue = ColorUtils.getBlue( c );
        int green = ColorUtils.getGreen( c );
        int red = ColorUtils.getRed( c );
        StringBuilder sb = new StringBuilder();
        if( alpha == 255 ) {
            sb.append( "rgb(" );
        } else {
            sb.append( "rgba(" );
        }
        sb.append( red );
        sb.append( ',' );
        sb.append( green );
        sb.append( ',' );
        sb.append( blue );
        if( alpha != 255 ) {
            DecimalFormat df = new DecimalFormat( "#.#" );
            // DecimalFormat uses the default locale, which may produce a comma as the decimal
            // separator, so commas are replaced with dots for CSS.
            String alphaValue = df.format( (float)alpha / 255 ).replaceAll( ",", "." );
            sb.append( ',' );
            sb.append( alphaValue );
        }
        sb.append( ')' );
        return sb.toString();
    }

    /**
     * Appends exactly two uppercase hex digits; values above 255 are written as "00". Example: 171
     * splits into 10 and 11, giving "AB".
     */
    private static void addHex( int i, StringBuilder sb ) {
        if( i > 255 ) {
            sb.append( "00" );
        } else {
            final int v1 = i >> 4 & 15;
            final int v0 = i & 15;
            addDigitHex( v1, sb );
            addDigitHex( v0, sb );
        }
    }

    /**
     * Maps 0 to 9 to '0' to '9' and 10 to 15 to 'A' to 'F'.
     */
    private static void addDigitHex( int d, StringBuilder sb ) {
        if( d < 10 ) {
            sb.append( (char)( '0' + d ) );
        } else {
            sb.append( (char)( 'A' + d - 10 ) );
        }
    }

    // ------------------------ Writing value methods -----------------------//

    static void writeFloatingPointStyleAttribute( MemoryStream strm, String attributeName, int value, int prec,
            boolean horizontal, boolean newLineFlag ) {
        // The twips value is written with the given precision, in px when horizontal is true or pt
        // when it is false; the line break is optional so callers can chain declarations on one
        // line.
        strm.writeASCII( attributeName );
        strm.write( ':' );
        writeTwipsValueInHtmlUnits( value, prec, horizontal, strm );
        strm.write( ';' );
        if( newLineFlag ) {
            HtmlDocumentWriter.makeNewLine( strm );
        }
    }

    /**
     * The value is written as is, so callers convert to pixels first; horizontal only decides
     * whether the px suffix is appended.
     */
    static void writeIntegerStyleAttribute( String attributeName, int value, boolean horizontal, MemoryStream strm,
            boolean newLineFlag ) {
        strm.writeASCII( attributeName );
        strm.write( ':' );
        strm.writeIntAsString( value );
        if( horizontal ) {
            strm.write( HtmlUtils.PXL );
        }
        strm.write( ';' );
        if( newLineFlag ) {
            HtmlDocumentWriter.makeNewLine( strm );
        }
    }

    /**
     * With slash true, every value after the first is preceded by " /", so a two-value call gives
     * the horizontal / vertical elliptical form.
     */
    static void writeIntegerStyleMultipleAttribute( String attributeName, int[] values, boolean horizontal,
            MemoryStream strm, boolean slash ) {
        strm.writeASCII( attributeName );
        strm.write( ':' );
        for( int i = 0; i < values.length; ++i ) {
            if( i != 0 ) {
                strm.write( ' ' );
                if( slash ) {
                    strm.write( '/' );
                }
            }
            strm.writeIntAsString( values[i] );
            if( horizontal ) {
                strm.write( HtmlUtils.PXL );
            }
        }
        strm.write( ';' );
        HtmlDocumentWriter.makeNewLine( strm );
    }

    /**
     * Writes column 0 of every row, then " / ", then column 1 of every row, following the CSS
     * border-radius syntax for separate horizontal and vertical radii.
     */
    static void writeIntegerStyleMultipleArrayAttribute( String attributeName, int[][] values, boolean horizontal,
            MemoryStream strm ) {
        strm.writeASCII( attributeName );
        strm.write( ':' );
        for( int i = 0; i < values.length; ++i ) {
            if( i != 0 ) {
                strm.write( ' ' );
            }
            strm.writeIntAsString( values[i][0] );
            if( horizontal ) {
                strm.write( HtmlUtils.PXL );
            }
        }
        strm.write( ' ' );
        strm.write( '/' );
        strm.write( ' ' );
        for( int i = 0; i < values.length; ++i ) {
            if( i != 0 ) {
                strm.write( ' ' );
            }
            strm.writeIntAsString( values[i][1] );
            if( horizontal ) {
                strm.write( HtmlUtils.PXL );
            }
        }
        strm.write( ';' );
        HtmlDocumentWriter.makeNewLine( strm );
    }

    private static void writeTwipsValueInHtmlUnits( int val, int prec, boolean horizontal, MemoryStream strm ) {
        // 15 twips per pixel, 20 twips per point
        double d = val / ( horizontal ? 15.0 : 20.0 );

        // Example: 240 twips vertical is 240/20 = 12, written as a pt value; 300 twips horizontal
        // is 300/15 = 20 px.
        strm.writeDoubleAsString( d, prec, true );

        strm.write( horizontal ? HtmlUtils.PXL : POINT );
    }

    /**
     * The fraction is scaled by 100 and truncated to an int, e.g. 1.5 becomes "150%".
     */
    static void writeProcentStyleAttribute( MemoryStream strm, String attributeName, double value )

    {

        strm.write( BaseUtils.getBytes( attributeName ) );
        strm.write( ':' );
        strm.writeIntAsString( (int)( value * 100 ) );

        strm.write( PROCENT );
        strm.write( ';' );

        HtmlDocumentWriter.makeNewLine( strm );

    }

    private static void writeShadow( String attributeName, int offsetx, int offsety, int blur, int spread, String color,
            int shadowStyle, MemoryStream strm ) {
        // the spread value is not written

        int offx = offsetx;
        int offy = offsety;

        // mirror the offsets according to the shadow direction
        switch( shadowStyle ) {
            case 2:
                offx = -offx;
                break;
            case 3:
                offy = -offy;
                offx = -offx;
                break;
            case 4:
                offy = -offy;
                break;
            default:
                break;
        }

        strm.write( BaseUtils.getBytes( attributeName ) );
        strm.write( ':' );
        writeShadowData( offx, offy, blur, color, strm );
        strm.write( ';' );

        HtmlDocumentWriter.makeNewLine( strm );
    }

    /**
     * Writes offset x, offset y and blur in px, then the color, each preceded by a space.
     */
    private static void writeShadowData( int offsetx, int offsety, int blur, String color, MemoryStream strm ) {
        strm.write( ' ' );
        strm.writeIntAsString( offsetx );
        strm.write( HtmlUtils.PXL );

        strm.write( ' ' );
        strm.writeIntAsString( offsety );
        strm.write( HtmlUtils.PXL );

        strm.write( ' ' );
        strm.writeIntAsString( blur );
        strm.write( HtmlUtils.PXL );

        strm.write( ' ' );
        strm.writeASCII( color );
    }

    /**
     * @param backcolor the color value
     * @return color rendering text for css
     */
    private static String getRgba( int backcolor ) {
        // Uses Locale.US and at most two fraction digits so the alpha always has a dot; e.g. alpha
        // 128 is 128/255 = 0.50196, written as 0.5, and alpha 255 as 1.
        int alpha = ColorUtils.getAlpha( backcolor );
        int blue = ColorUtils.getBlue( backcolor );
        int green = ColorUtils.getGreen( backcolor );
        int red = ColorUtils.getRed( backcolor );
        StringBuilder buf = new StringBuilder();
        buf.append( "rgba(" );
        buf.append( String.valueOf( red ) );
        buf.append( ',' );
        buf.append( String.valueOf( green ) );
        buf.append( ',' );
        buf.append( String.valueOf( blue ) );
        buf.append( ',' );
        float alphaf = (float)alpha / (float)255;
        NumberFormat numberFormat = NumberFormat.getInstance( Locale.US );
        numberFormat.setMaximumFractionDigits( 2 );
        buf.append( String.valueOf( numberFormat.format( alphaf ) ) );
        buf.append( ')' );
        return buf.toString();
    }

    /**
     * Drops the alpha channel, so text color is always written opaque.
     */
    private static String getRgb( int backcolor ) {
        int blue = ColorUtils.getBlue( backcolor );
        int green = ColorUtils.getGreen( backcolor );
        int red = ColorUtils.getRed( backcolor );
        StringBuilder buf = new StringBuilder();
        buf.append( "rgb(" );
        buf.append( String.valueOf( red ) );
        buf.append( ',' );
        buf.append( String.valueOf( green ) );
        buf.append( ',' );
        buf.append( String.valueOf( blue ) );
        buf.append( ')' );
        return buf.toString();
    }

    /**
     * Indents are converted from twips to pixels: the first-line indent becomes text-indent and
     * the side indents become padding; zero values are left out.
     */
    public static void writeParagaraphPropertyAsStyle( ParagraphProperty pprop, MemoryStream strm ) {
        int firstLineIndent = pprop.getFirstLineIndent();
        if( firstLineIndent != 0 ) {
            int px = HtmlUtils.twipsToPixel( firstLineIndent );
            writeIntegerStyleAttribute( "text-indent", px, true, strm, true );
        }

        int leftIndent = pprop.getLeftIndent();
        if( leftIndent != 0 ) {
            int px = HtmlUtils.twipsToPixel( leftIndent );
            writeIntegerStyleAttribute( "padding-left", px, true, strm, true );
        }

        int rightIndent = pprop.getRightIndent();
        if( rightIndent != 0 ) {
            int px = HtmlUtils.twipsToPixel( rightIndent );
            writeIntegerStyleAttribute( "padding-right", px, true, strm, true );
        }

        int la = pprop.getLineSpacingType();
        switch( la ) {
            // A relative value that rounds to 1 is written as is; any other value is scaled by
            // 1.2. Example: 1.4 rounds to 1 and gives 140%, while 1.5 rounds to 2 and gives 1.8,
            // i.e. 180%.
            case 1: // relative line spacing
                double relSpace = pprop.getLineSpacingRelative();
                if( Math.round( relSpace ) != 1 ) {
                    relSpace = pprop.getLineSpacingRelative() * 1.2;
                }
                writeProcentStyleAttribute( strm, "line-height", relSpace );
                break;
            // Absolute spacing is given in twips and written as a pixel line-height.
            case 2: // absolute line spacing
                int lh = HtmlUtils.twipsToPixel( pprop.getLineSpacingAbsolute() );
                writeIntegerStyleAttribute( "line-height", lh, true, strm, true );
                break;
            default:
                break;
        }

        int horAlignment = pprop.getHorAlignment();
        if( horAlignment != 0 ) {
            writeStyleAttribute( "text-align", ALIGNMENTS[horAlignment], strm );
        }

        // verticaltextflow is not supported;
    }

    /**
     * Also writes the closing brace of the current rule, so it must be the last declaration
     * written after writeClassID opens the block.
     */
    public static void writeParagraphNoWrapPropertyAsStyle( MemoryStream strm ) {
        writeStyleAttribute( "white-space", "nowrap", strm );
        strm.write( '}' );
    }

    public static void writeTextPropertyAsStyle( FontContext layout, MemoryStream strm ) {
        FontLayout fl = layout.getFontLayout();

        String family = fl.getName();
        writeStyleAttribute( "font-family", family, strm );

        int points = fl.getSizeTwips();
        // The font size in twips is divided by 20 and written in points with one decimal, e.g. 230
        // twips gives 11.5 pt.
        writeFloatingPointStyleAttribute( strm, "font-size", points, 1, false, true );

        if( layout.isBold() ) {
            writeStyleAttribute( "font-weight", "bold", strm );
        }

        if( layout.isItalic() ) {
            writeStyleAttribute( "font-style", "italic", strm );
        }

        // Underline and strikethrough share one text-decoration declaration, because a second
        // declaration would replace the first.
        if( layout.isUnderline() ) {
            if( layout.isStrikethrough() ) {
                writeStyleAttribute( "text-decoration", "underline line-through", strm );
            } else {
                writeStyleAttribute( "text-decoration", "underline", strm );
            }
        } else if( layout.isStrikethrough() ) {
            writeStyleAttribute( "text-decoration", "line-through", strm );
        }

        String color = getRgb( layout.getColor() );
        writeStyleAttribute( "color", color, strm );
    }

    /**
     * The CSS angle has the opposite sign of the report rotation: 90 becomes -90deg, and 270 or
     * -90 become 90deg; unsupported angles only log a warning.
     */
    public static void writeRotationStyles( int rotation, MemoryStream strm ) {
        if( rotation != 0 ) {
            String params = null;
            switch( rotation ) {
                case -90:
                case 270:
                    params = "(90deg)";
                    break;
                case 90:
                    params = "(-90deg)";
                    break;
                case 180:
                    params = "(180deg)";
                    break;
                default:
                    BaseUtils.warning( "the rotation of " + rotation + "degrees is not supported;\n"
                            + "Only 0, 90, 180 and 270 degrees are allowed" );
            }
            // The same transform is repeated with each vendor prefix so browsers that know only a
            // prefixed property still rotate.
            writeStyleAttribute( "transform", "rotate" + params, strm );
            writeStyleAttribute( "-webkit-transform", "rotate" + params, strm );
            writeStyleAttribute( "-moz-transform", "rotate" + params, strm );
            writeStyleAttribute( "-o-transform", "rotate" + params, strm );
            writeStyleAttribute( "-ms-transform", "rotate" + params, strm );
        }
    }

    /**
     * Same angle mapping as writeRotationStyles, expressed as a BasicImage filter rotation count:
     * 270 or -90 give 1, 180 gives 2, and 90 gives 3.
     */
    public static void writeRotationStylesIE8( int rotation, MemoryStream strm ) {
        if( rotation != 0 ) {
            String params = null;
            switch( rotation ) {
                case -90:
                case 270:
                    params = "(rotation=1)";
                    break;
                case 90:
                    params = "(rotation=3)";
                    break;
                case 180:
                    params = "(rotation=2)";
                    break;
                default:
                    BaseUtils.warning( "the rotation of " + rotation + "degrees is not supported;\n"
                            + "Only 0, 90, 180 and 270 degrees are allowed" );
            }
            // The attribute name already contains "filter: progid", so the written text reads
            // "filter: progid:DXImageTransform.Microsoft.BasicImage(rotation=n);".
            writeStyleAttribute( "filter: progid", "DXImageTransform.Microsoft.BasicImage" + params, strm );
        }
    }

    /**
     * Places the element at its plain position, with no border adjustment or re-centring shift.
     */
    public static void writePositionBeforeRotationIEOnly2( ElPosition pos, MemoryStream strm ) {
        int top = pos.getTopPosition();
        int left = pos.getLeftPosition();
        writePositionAsStyle2( left, top, strm );
    }

    /**
     * Width is always fixed; writeHeightStyle decides between a growable and a fixed, clipped
     * height.
     */
    static void writeSizeAsStyle( int width, int height, MemoryStream strm, boolean canGrow ) {
        int w = HtmlUtils.twipsToPixel( width );
        writeIntegerStyleAttribute( "width", w, true, strm, true );

        writeHeightStyle( height, strm, canGrow );
    }

    /**
     * The vertical offset is written as margin-top rather than top, while the horizontal offset
     * uses left.
     */
    static void writePositionAsStyle2( int left, int top, MemoryStream strm ) {
        int top2 = HtmlUtils.twipsToPixel( top );
        int left2 = HtmlUtils.twipsToPixel( left );
        writeIntegerStyleAttribute( "left", left2, true, strm, true );
        writeIntegerStyleAttribute( "margin-top", top2, true, strm, true );
    }

    /**
     * A color of -1 still produces a declaration, "transparent".
     */
    private static void writeBorderColor( int color, String property, MemoryStream strm ) {
        if( color != -1 ) {
            writeStyleAttribute( property, getHtmlColorAsString( color ), strm );
        } else {
            writeStyleAttribute( property, "transparent", strm );
        }
    }

    /**
     * Always writes a fixed pixel height with no overflow rule, unlike writeHeightStyle.
     */
    public static void writeHeightAsStyle( int h, MemoryStream strm, boolean canGrow ) {
        writeIntegerStyleAttribute( "height", HtmlUtils.twipsToPixel( h ), true, strm, true );
    }

    /**
     * The line width of a very thin line in html is nearly invisible, use at least 15 twips.
     * A zero width is not changed.
     * @param lineWidth the border width in twips
     * @return the original value or the minimum if the value is less than 15 twips
     */
    private static int adjustSmallLineWidth( int lineWidth ) {
        // Negative widths also pass this test and are raised to 15.
        if( lineWidth != 0 && lineWidth < 15 ) {
            return 15; // 20=1 pt
        }
        return lineWidth;
    }

    /**
     *
     * @param c a color value
     * @param alpha an alpha value
     */
    public static void writeIE8TransparentColor( int c, int alpha, MemoryStream strm ) {
        // A gradient whose start and end colors are the same gives a solid fill;
        // getHexColorRepresentation puts the alpha first (#AARRGGBB) when the color is not opaque.
        // No line break is written afterwards.
        String startColor = getHexColorRepresentation( c, alpha );
        strm.writeASCII( "filter: progid:DXImageTransform.Microsoft.gradient(startColorstr=" );
        strm.writeASCII( startColor );
        strm.writeASCII( ",endColorstr=" );
        strm.writeASCII( startColor );
        strm.writeASCII( ");" );
    }

    /**
     * The box sizes are taken as twips, rounded to the nearest integer by adding 0.5 and
     * truncating (e.g. 299.6 gives 300), then converted to pixels.
     */
    public static void writeGlyphPropertyAsStyle( Dimension box, MemoryStream strm ) {
        int w = (int)( box.getWidth() + 0.5 );
        int h = (int)( box.getHeight() + 0.5 );
        strm.writeASCII( "display:inline-block;" );
        HtmlDocumentWriter.makeNewLine( strm );
        writeIntegerStyleAttribute( "width", HtmlUtils.twipsToPixel( w ), true, strm, true );
        writeIntegerStyleAttribute( "height", HtmlUtils.twipsToPixel( h ), true, strm, true );
        strm.writeASCII( "text-align:center;" );
    }

    /**
     * A growable element gets min-height; otherwise the height is fixed and overflow is hidden, so
     * content cannot exceed the box.
     */
    static void writeHeightStyle( int height, MemoryStream strm, boolean canGrow ) {
        if( canGrow ) {
            writeIntegerStyleAttribute( "min-height", HtmlUtils.twipsToPixel( height ), true, strm, true );
        } else {
            writeIntegerStyleAttribute( "height", HtmlUtils.twipsToPixel( height ), true, strm, true );
            writeStyleAttribute( "overflow", "hidden", strm );
        }
    }

    /**
     * Starts a rule whose selector matches elements carrying both classes, e.g. ".cls.id{"; with a
     * null classID only ".id{" is written. The caller must close the brace.
     */
    public static void writeClassID( String classID, String id, MemoryStream strm ) {
        HtmlDocumentWriter.makeNewLine( strm );
        if( classID != null ) {
            strm.write( '.' );
            strm.writeASCII( classID );
        }
        strm.write( '.' );
        strm.writeASCII( id );
        strm.write( '{' );
        HtmlDocumentWriter.makeNewLine( strm );
    }

}
