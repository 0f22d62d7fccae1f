/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font;

import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

/**
 * The font descriptor of a font.
 */
public class PDFFontDescriptor {

    private final PDFontDescriptor descriptor;

    /**
     * @param descriptor the PDFBox descriptor
     */
    public PDFFontDescriptor( PDFontDescriptor descriptor ) {
        this.descriptor = descriptor;
    }

    /**
     * @return the ascent in glyph units (1000 per em)
     */
    public int getAscent() {
        return Math.round( descriptor.getAscent() );
    }

    /**
     * @return the PostScript name
     */
    public String getFontName() {
        return descriptor.getFontName();
    }

    /**
     * @return the family name or null
     */
    public String getFontFamilyName() {
        return descriptor.getFontFamily();
    }
}
