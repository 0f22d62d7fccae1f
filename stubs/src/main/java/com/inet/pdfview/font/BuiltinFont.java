/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * One of the 14 standard fonts, which documents use without embedding.
 */
public class BuiltinFont extends OutlineFont {

    /**
     * @param font the PDFBox font
     */
    public BuiltinFont( PDType1Font font ) {
        super( font, Subtype.Type1 );
    }

    /**
     * @return the name of the font used to draw it, or null
     */
    public String getActualFontName() {
        return ( (PDType1Font)getPDFont() ).getType1Font() != null ? ( (PDType1Font)getPDFont() ).getType1Font().getName() : null;
    }
}
