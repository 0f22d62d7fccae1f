/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType3Font;

/**
 * A font whose glyphs are content streams.
 */
public class Type3Font extends PDFFont {

    /**
     * @param font the PDFBox font
     */
    public Type3Font( PDType3Font font ) {
        super( font, Subtype.Type3 );
    }

    /**
     * @return the top of the font box in text space of font size 1
     */
    public double getBaseAscend() {
        PDType3Font font = (PDType3Font)getPDFont();
        PDRectangle box = font.getFontBBox();
        if( box == null ) {
            return 1;
        }
        float[] p = { 0, box.getUpperRightY() };
        font.getFontMatrix().createAffineTransform().transform( p, 0, p, 0, 1 );
        return Math.abs( p[1] ) > 0 ? Math.abs( p[1] ) : 1;
    }
}
