/*
 * Writes DrawingML fill, outline and shadow elements for drawing shapes from integer colors whose
 * alpha is read with ColorUtils and whose RGB sits in the low 24 bits. Colors are written as six
 * uppercase hex digits and alpha as thousandths of a percent through writeSolidColor.
 */
package com.inet.report.renderer.xlsx;

import com.inet.lib.util.ColorUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;

/**
 * Writes fill, line and shadow properties of drawing shapes.
 */
class XlsxShapeStyleWriter {

    /**
     * A color of -1 or an alpha of 0 gives noFill instead of a solid fill.
     */
    static void writeFill( int backColor, int backAlpha, XlsxWriter writer ) throws ReportException {
        if( backColor != -1 && backAlpha != 0 ) {
            writeSolidColor( backColor, backAlpha, writer );
        } else {
            writer.startEmptyElement( "a:noFill" );
        }
    }

    /**
     * @param lineStyle the line style
     * @param lineColor the border color
     * @param box the border format. If {@code null}, no line is written.
     * @param writer the writer
     * @throws ReportException if writing fails
     */
    static void writeLine( int lineStyle, int lineColor, Adornment box, XlsxWriter writer ) throws ReportException {
        // Nothing is written without a format, a border color, a nonzero line width and a nonzero
        // style; style 3 maps to dash, 4 to sysDot and any other to solid.
        if( box == null ) {
            return;
        }
        int lineWidth = box.getLineWidth();

        if( lineColor == -1 || lineWidth == 0 || lineStyle == 0 ) {
            return;
        }
        String style = "solid";
        switch( lineStyle ) {
            case 3: // dashed
                style = "dash";
                break;
            case 4: // dotted
                style = "sysDot";
                break;
            default:
                break;
        }
        int alpha = ColorUtils.getAlpha( lineColor );
        lineColor &= 0xFFFFFF;

        // double line
        if( lineStyle == 2 ) {
            // A double line is written three times as wide with compound type dbl, so width 2
            // becomes 6*635 = 3810 EMU.
            lineWidth *= 3;
        }
        String widthEmu = String.valueOf( (long)( lineWidth * 635 ) );
        writer.startElement( "a:ln" );
        writer.writeAttribute( "w", widthEmu );
        writer.writeAttribute( "cap", "flat" );

        if( lineStyle == 2 ) {
            writer.writeAttribute( "cmpd", "dbl" );
        }

        writeSolidColor( lineColor, alpha, writer );

        writer.startEmptyElement( "a:prstDash" );
        writer.writeAttribute( "val", style );

        writer.startEmptyElement( "a:miter" );
        writer.writeAttribute( "lim", "800000" );
        writer.endElement();
    }

    static void writeSolidColor( int color, int alpha, XlsxWriter writer ) throws ReportException {
        writer.startElement( "a:solidFill" );

        writer.startElement( "a:srgbClr" );
        writer.writeAttribute( "val", toHexColor( color ) );
        // An opaque 255 writes no alpha element; otherwise the percentage is truncated to a whole
        // percent first, so alpha 90 gives 35.29, then 35, then 35000.
        if( alpha != 255 ) {
            writer.startEmptyElement( "a:alpha" );
            writer.writeAttribute( "val", String.valueOf( (int)( ( (double)alpha / 255 ) * 100 ) * 1000 ) );
        }
        writer.endElement();

        writer.endElement();
    }

    static void writeShadow( int lineColor, XlsxWriter writer ) throws ReportException {
        // The shadow reuses the border color at a fixed alpha; without a border color no shadow is
        // written.
        if( lineColor == -1 ) {
            return;
        }
        writer.startElement( "a:effectLst" );

        writer.startElement( "a:outerShdw" );
        writer.writeAttribute( "dir", "2700000" );
        writer.writeAttribute( "rotWithShape", "0" );
        writer.writeAttribute( "algn", "tl" );
        writer.writeAttribute( "dist", "38100" );
        writer.writeAttribute( "blurRad", "50800" );

        writer.startElement( "a:srgbClr" );
        writer.writeAttribute( "val", toHexColor( lineColor ) );
        writer.startEmptyElement( "a:alpha" );
        writer.writeAttribute( "val", "75000" );
        writer.endElement();
        writer.endElement();
        writer.endElement();
    }

    /**
     * Converts a color to hex like {@code FFFFFF} for white.
     */
    static String toHexColor( final int awtColor ) {
        int b = ColorUtils.getBlue( awtColor );
        int g = ColorUtils.getGreen( awtColor );
        int r = ColorUtils.getRed( awtColor );
        StringBuilder sb = new StringBuilder( 6 );
        appendHexByte( r, sb );
        appendHexByte( g, sb );
        appendHexByte( b, sb );
        return sb.toString();
    }

    static String toHexByte( int val ) {
        StringBuilder sb = new StringBuilder( 2 );
        appendHexByte( val, sb );
        return sb.toString();
    }

    private static void appendHexByte( int val, StringBuilder sb ) {
        // Values above 255 are written as 00; otherwise the high and low nibbles become two
        // digits, so 200 gives C and 8, that is "C8".
        if( val > 255 ) {
            sb.append( "00" );
        } else {
            int high = ( val >> 4 ) & 0xF;
            int low = ( val ) & 0xF;
            appendHexDigit( high, sb );
            appendHexDigit( low, sb );
        }
    }

    private static void appendHexDigit( int digit, StringBuilder sb ) {
        // Digits 10 to 15 map to the letters A to F.
        if( digit < 10 ) {
            sb.append( (char)( (int)'0' + digit ) );
        } else {
            sb.append( (char)( ( (int)'A' + digit ) - 10 ) );
        }
    }
}
