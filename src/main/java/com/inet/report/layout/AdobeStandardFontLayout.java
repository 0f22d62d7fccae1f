package com.inet.report.layout;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.inet.font.cepack.AdobeCharNames;

/**
 * Layout of one of the standard fonts that every PDF viewer has (Helvetica, Times). The character widths are the
 * metrics of the Adobe font metric files that Apache PDFBox ships. The text of such a font is written in the Windows
 * code page 1252; characters outside of this code page are written and measured as '?'. Ascent, descent and leading
 * are taken from the Java font layout.
 */
abstract class AdobeStandardFontLayout extends AdobeFontLayout {

    private static final Charset CP1252 = Charset.forName( "Cp1252" );

    private final FontMetrics metrics;

    /**
     * Create a layout.
     *
     * @param source the Java font layout for the vertical metrics
     * @param fontName the name of the standard font, e.g. Helvetica-Bold
     */
    AdobeStandardFontLayout( FontLayout source, String fontName ) {
        super( source );
        metrics = Standard14Fonts.getAFM( fontName );
    }

    /**
     * The width of a character in 1/1000 of the font size.
     *
     * @param ch the character
     * @return the width
     */
    int glyphWidth( char ch ) {
        if( ch < ' ' ) {
            // control characters are not printed
            return 0;
        }
        String name = isWritable( ch ) ? AdobeCharNames.getCharName( ch ) : null;
        float width = name == null ? 0 : metrics.getCharacterWidth( name );
        if( width <= 0 ) {
            width = metrics.getCharacterWidth( "question" );
        }
        return Math.round( width );
    }

    @Override
    public int charWidth( char ch ) {
        return ( glyphWidth( ch ) * getSizeTwips() + 500 ) / 1000;
    }

    /**
     * Whether the character can be written in the code page 1252.
     *
     * @param ch the character
     * @return true if it is contained in the code page
     */
    private static boolean isWritable( char ch ) {
        if( ch < 0x80 ) {
            return true;
        }
        CharsetEncoder encoder = CP1252.newEncoder();
        try {
            ByteBuffer bytes = encoder.encode( CharBuffer.wrap( new char[] { ch } ) );
            return bytes.remaining() == 1;
        } catch( Exception e ) {
            return false;
        }
    }
}
