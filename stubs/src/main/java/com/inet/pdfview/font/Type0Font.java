/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font;

import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * A composite font with one descendant CID font.
 */
public class Type0Font extends PDFFont {

    private OutlineFont descendant;

    /**
     * @param font the PDFBox font
     */
    public Type0Font( PDType0Font font ) {
        super( font, Subtype.Type0 );
    }

    /**
     * @return the number of descendant fonts, always 1
     */
    public int getDescendantCount() {
        return 1;
    }

    /**
     * @param index the index, only 0
     * @return the descendant font; its glyphs are reached by the codes of this font
     */
    public PDFFont getDescendantFont( int index ) {
        if( descendant == null ) {
            PDType0Font font = (PDType0Font)getPDFont();
            descendant = new OutlineFont( font, font.getDescendantFont() instanceof PDCIDFontType2 ? Subtype.CIDFontType2 : Subtype.CIDFontType0 ) {
                @Override
                public String getBaseFont() {
                    String name = font.getDescendantFont().getName();
                    return name != null ? name : Type0Font.this.getBaseFont();
                }
            };
        }
        return descendant;
    }
}
