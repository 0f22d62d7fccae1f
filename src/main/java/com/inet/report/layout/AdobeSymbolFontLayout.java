package com.inet.report.layout;

import java.util.HashMap;
import java.util.Map;

import org.apache.fontbox.afm.CharMetric;
import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.inet.font.cepack.AdobeCharNames;

/**
 * Layout of the PDF standard font Symbol. The font has its own encoding: a character is written as the code of the
 * Symbol glyph with the same glyph name (e.g. U+03B1 as the code of "alpha"), the characters U+F020 to U+F0FF of the
 * Windows symbol fonts and all characters without such a glyph as their low byte, like the Windows Symbol font shows
 * them (e.g. 'a' as alpha). The widths are the metrics of the Adobe font metric file that Apache PDFBox ships.
 */
public class AdobeSymbolFontLayout extends AdobeFontLayout {

    private static final FontMetrics    METRICS = Standard14Fonts.getAFM( "Symbol" );

    /** glyph name -> code in the Symbol encoding */
    private static final Map<String, Integer> CODES  = new HashMap<String, Integer>();

    /** code in the Symbol encoding -> width in 1/1000 of the font size */
    private static final int[]          WIDTHS  = new int[256];

    static {
        for( CharMetric metric : METRICS.getCharMetrics() ) {
            int code = metric.getCharacterCode();
            if( code >= 0 && code < 256 ) {
                CODES.put( metric.getName(), Integer.valueOf( code ) );
                WIDTHS[code] = Math.round( metric.getWx() );
            }
        }
    }

    private final boolean mapUnicode;

    /**
     * Create the layout.
     *
     * @param source the Java font layout of the same size for the vertical metrics
     * @param encoding the character range of the font; for range 1 the text is written with the SymbolEncoding and
     *            the characters are taken as codes of the Symbol font, else Unicode characters are mapped to the
     *            Symbol glyphs
     */
    public AdobeSymbolFontLayout( FontLayout source, long encoding ) {
        super( source );
        mapUnicode = encoding != 1;
        setRange( encoding );
    }

    @Override
    public int charWidth( char ch ) {
        if( ch < ' ' ) {
            return 0;
        }
        return ( WIDTHS[getCode( ch, mapUnicode )] * getSizeTwips() + 500 ) / 1000;
    }

    /**
     * Encode a text for the Symbol font.
     *
     * @param text the text
     * @param mapUnicode true: characters that have a glyph of the same name in the Symbol font are written with the
     *            code of this glyph; false: all characters are taken as codes of the Symbol font
     * @return one byte for each character
     */
    public static byte[] getBytes( String text, boolean mapUnicode ) {
        byte[] bytes = new byte[text.length()];
        for( int i = 0; i < bytes.length; i++ ) {
            bytes[i] = (byte)getCode( text.charAt( i ), mapUnicode );
        }
        return bytes;
    }

    /**
     * The code of a character in the Symbol font.
     *
     * @param ch the character
     * @param mapUnicode whether the character is mapped by its glyph name
     * @return the code 0 to 255
     */
    private static int getCode( char ch, boolean mapUnicode ) {
        if( mapUnicode && ( ch < 0xF020 || ch > 0xF0FF ) ) {
            String name = AdobeCharNames.getCharName( ch );
            Integer code = name != null ? CODES.get( name ) : null;
            if( code != null ) {
                return code.intValue();
            }
        }
        return ch & 0xFF;
    }
}
