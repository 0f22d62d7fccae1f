/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/**
 * A font with glyph outlines (Type 1, TrueType, CID fonts).
 */
public class OutlineFont extends PDFFont {

    /**
     * @param font the PDFBox font
     * @param subtype the type
     */
    public OutlineFont( PDFont font, Subtype subtype ) {
        super( font, subtype );
    }

    /**
     * @return the ascent as part of the em, from the descriptor or the font box
     */
    public float getAscent() {
        PDFontDescriptor fd = getPDFont().getFontDescriptor();
        if( fd != null && fd.getAscent() > 0 ) {
            return fd.getAscent() / 1000f;
        }
        try {
            return getPDFont().getBoundingBox().getUpperRightY() / 1000f;
        } catch( Exception e ) {
            return 1f;
        }
    }

    /**
     * @return the first character code with a width, -1 if unknown
     */
    public int getFirstChar() {
        return getPDFont().getCOSObject().getInt( COSName.FIRST_CHAR, -1 );
    }

    /**
     * @return the last character code with a width, -1 if unknown
     */
    public int getLastChar() {
        return getPDFont().getCOSObject().getInt( COSName.LAST_CHAR, -1 );
    }
}
