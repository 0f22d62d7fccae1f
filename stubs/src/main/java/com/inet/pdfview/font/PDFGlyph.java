/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview.font;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A glyph of a font: outline and advance in text space of font size 1 (y up).
 */
public class PDFGlyph {

    private final char src;

    private final GeneralPath shape;

    private final Point2D advance;

    /**
     * @param src the character the glyph stands for
     * @param shape the outline, null for a glyph without outline
     * @param advance the advance
     */
    public PDFGlyph( char src, GeneralPath shape, Point2D advance ) {
        this.src = src;
        this.shape = shape;
        this.advance = advance;
    }

    /**
     * @return the character the glyph stands for (its Unicode if known, else its code)
     */
    public char getChar() {
        return src;
    }

    /**
     * @return the outline or null
     */
    public GeneralPath getShape() {
        return shape;
    }

    /**
     * @return the advance
     */
    public Point2D getAdvance() {
        return advance;
    }
}
