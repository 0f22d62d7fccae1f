/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * The ToUnicode map of a font.
 */
public class PDFFontToUnicodeMap {

    private final PDFont font;

    /**
     * @param font the font with a ToUnicode map
     */
    public PDFFontToUnicodeMap( PDFont font ) {
        this.font = font;
    }

    /**
     * Find the code that maps to the given character.
     *
     * @param c the character
     * @return the first code mapped to it, or the character itself if no code maps to it
     */
    public int findGlyphCode( char c ) {
        String wanted = String.valueOf( c );
        int last = font instanceof PDType0Font ? 0xFFFF : 0xFF;
        for( int code = 0; code <= last; code++ ) {
            try {
                if( wanted.equals( font.toUnicode( code ) ) ) {
                    return code;
                }
            } catch( RuntimeException e ) {
                return c;
            }
        }
        return c;
    }
}
