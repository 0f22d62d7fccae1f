/*
 * Stands in for the PDF parser library the comparison reads PDFs with (outside code that is not
 * available); the real work is handed to Apache PDFBox.
 */
package com.inet.pdfview;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfview.control.ControlData;
import com.inet.pdfview.decrypt.PDFDecrypter;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.structure.StructureContext;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Receives the content of a page while it is parsed. All coordinates are page coordinates: 72
 * units per inch, origin at the upper left corner of the page, y going down (see
 * {@link PDFPage#getInitialTransform()}).
 */
public interface ParserListener {

    /**
     * The kinds of content a listener can ask for.
     */
    enum ELEMENT_TYPE {
        /** text */
        text,
        /** text without applying the ToUnicode maps */
        textNoCharMapping,
        /** paths */
        shape,
        /** images */
        image,
        /** annotations */
        annotation,
        /** form fields */
        control,
        /** logical structure (marked content) */
        structure
    }

    /**
     * Information about an image as stored in the PDF.
     */
    class PDFImageMeta {

        /** the color model of the stored image */
        public enum ColorType {
            /** gray or black and white */
            GRAY,
            /** RGB */
            RGB,
            /** CMYK */
            CMYK,
            /** a color table */
            INDEXED,
            /** any other color space */
            OTHER
        }

        private final boolean alpha;

        private final ColorType type;

        private final String format;

        /**
         * @param alpha true if the image has a mask or soft mask
         * @param type the color model
         * @param format the storage format, e.g. JPG, JPX, JBIG2, CCITT or RAW
         */
        public PDFImageMeta( boolean alpha, ColorType type, String format ) {
            this.alpha = alpha;
            this.type = type;
            this.format = format;
        }

        /**
         * @return true if the image has a mask or soft mask
         */
        public boolean hasAlpha() {
            return alpha;
        }

        /**
         * @return the color model
         */
        public ColorType getType() {
            return type;
        }

        /**
         * @return the storage format
         */
        public String getFormat() {
            return format;
        }
    }

    /**
     * @param type the kind of content
     * @return true if the listener wants it
     */
    boolean doRead( ELEMENT_TYPE type );

    /**
     * A page starts; all following calls belong to it.
     *
     * @param page the page
     */
    void startPage( PDFPage page );

    /**
     * Text of one text showing operation.
     *
     * @param font the font
     * @param fontSize the font size of the text state
     * @param bt transform from text units (font size 1, y up) to page coordinates, at the start of
     *            the text
     * @param text the characters
     * @param fillPaint the fill paint, null if the text is not filled
     * @param strokePaint the stroke paint, null if the text is not stroked
     * @param clip the clip in page coordinates
     * @param widths per character the distance from the end of the previous character to its own
     *            end, in the x units of bt
     * @param deltaX per character the gap before it (kerning, positive to the right), or null
     * @param replaceZeroChar true if characters without mapping were replaced
     * @param hasUnicodeMapping true if all characters have a Unicode mapping
     */
    void addTextElement( PDFFont font, float fontSize, AffineTransform bt, String text, Paint fillPaint, Paint strokePaint, Shape clip, double[] widths, double[] deltaX, boolean replaceZeroChar, boolean hasUnicodeMapping );

    /**
     * A stroked and/or filled path.
     *
     * @param isClip true if the path is a clip only
     * @param pageIndex the page index
     * @param offset the upper left corner of the shape bounds
     * @param shape the path in page coordinates
     * @param stroke the stroke, null if not stroked
     * @param strokePaint the stroke paint, null if not stroked
     * @param fillPaint the fill paint, null if not filled
     * @param clip the clip in page coordinates
     */
    void addShapeElement( boolean isClip, int pageIndex, Point2D offset, Shape shape, BasicStroke stroke, Paint strokePaint, Paint fillPaint, Shape clip );

    /**
     * An image.
     *
     * @param img the image
     * @param imgMeta information about the stored image
     * @param bt transform from the unit square to page coordinates
     * @param clip the clip in page coordinates
     * @param pageIndex the page index
     * @param isType3Glyph true if the image is a glyph of a Type 3 font
     */
    void addImageElement( SerializableImage img, PDFImageMeta imgMeta, AffineTransform bt, Shape clip, int pageIndex, boolean isType3Glyph );

    /**
     * An annotation of the page.
     *
     * @param annotation the annotation dictionary
     * @param page the page
     * @param decrypter the decrypter of the file
     * @param cacheAccess the cache access of the file
     */
    void addAnnotationElement( PDFObject annotation, PDFPage page, PDFDecrypter decrypter, CacheAccess cacheAccess );

    /**
     * A form field of the page.
     *
     * @param control the field data
     */
    void addControl( ControlData control );

    /**
     * @param isCrystalReports true if the document was made by Crystal Reports
     */
    void setCrystalReportsExport( boolean isCrystalReports );

    /**
     * Marked content of a structure element starts.
     *
     * @param structureContext the structure element
     */
    void startStructureElement( StructureContext structureContext );

    /**
     * Marked content of a structure element ends.
     *
     * @param structureContext the structure element given to the matching start
     */
    void endStructureElement( StructureContext structureContext );

    /**
     * Content that belongs to no structure element starts.
     */
    void startUntaggedContent();

    /**
     * Content that belongs to no structure element ends.
     */
    void endUntaggedContent();
}
