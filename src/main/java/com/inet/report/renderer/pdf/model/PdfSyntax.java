/*
 * Holds shared byte-array constants for the tokens and keys of a PDF file, from the header and
 * binary marker through object, dictionary, outline, page, font, info and text-operator fragments
 * to the cross-reference table and trailer. Writers copy these bytes straight into a MemoryStream.
 * Most tokens carry their own leading or trailing space or newline, so callers join them without
 * adding separators. The arrays are public and mutable, so callers must never change their
 * contents. A thread-local number format and a shear transform for slanted text are also shared
 * here.
 */
package com.inet.report.renderer.pdf.model;

import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

import com.inet.font.FontUtils;

/**
 * Syntax constants for the PDF file format.
 */
public class PdfSyntax {

    /**
     * Declares PDF version 1.4 as the first line of the file.
     */
    public static final byte[] PDF_HEADER = FontUtils.getBytes("%PDF-1.4\n");
    /**
     * A comment line of characters with codes above 127 right after the header marks the file as
     * holding binary data.
     */
    public static final byte[] BINARY_MARKER = FontUtils.getBytes("%\u00AB\u00A9\u00B1\u00EA\n");
    /**
     * setObjectNumber in PdfAnnotationKind appends this after the number to build the reference
     * bytes, e.g. object 12 becomes "12 0 R "; the generation is always 0 and the trailing space
     * separates consecutive references.
     */
    public static final byte[] REF_SUFFIX = FontUtils.getBytes(" 0 R ");
    public static final byte[] REF_SUFFIX_NO_SPACE = FontUtils.getBytes(" 0 R");
    /**
     * writeIndirect writes the number, this, the content and OBJ_END, e.g. "12 0
     * obj\n...\nendobj\n".
     */
    public static final byte[] OBJ_START = FontUtils.getBytes(" 0 obj\n");
    public static final byte[] OBJ_END = FontUtils.getBytes("\nendobj\n");

    public static final byte[] LENGTH_KEY = FontUtils.getBytes("/Length ");
    /**
     * The inner spaces of DICT_START and DICT_END let entries be written without padding.
     */
    public static final byte[] DICT_START = FontUtils.getBytes("<< ");
    public static final byte[] DICT_END = FontUtils.getBytes(" >>");

    public static final byte[] CATALOG_PAGES = FontUtils.getBytes("/Type /Catalog /Pages ");
    public static final byte[] PAGE_MODE_OUTLINES = FontUtils.getBytes("/PageMode/UseOutlines"); //note: no space after slash
    public static final byte[] PAGE_MODE_THUMBS = FontUtils.getBytes("/PageMode/UseThumbs"); //note: no space after slash

    public static final byte[] OUTLINES_KEY = FontUtils.getBytes("/Outlines ");
    public static final byte[] FIRST_KEY = FontUtils.getBytes(" /First ");
    public static final byte[] LAST_KEY = FontUtils.getBytes(" /Last ");
    public static final byte[] COUNT_KEY = FontUtils.getBytes(" /Count ");
    public static final byte[] PARENT_KEY = FontUtils.getBytes(" /Parent ");
    public static final byte[] NEXT_KEY = FontUtils.getBytes(" /Next ");
    public static final byte[] PREV_KEY = FontUtils.getBytes(" /Prev ");
    public static final byte[] DEST_KEY = FontUtils.getBytes(" /Dest [");
    public static final byte[] DEST_END = FontUtils.getBytes(" 0]\n");
    public static final byte[] OUTLINE_TITLE_KEY = FontUtils.getBytes(" /Title ");

    public static final byte[] OUTLINES_TYPE = FontUtils.getBytes("/Type /Outlines /Count ");
    public static final byte[] PAGES_TYPE = FontUtils.getBytes("/Type /Pages /Count ");
    public static final byte[] KIDS_KEY = FontUtils.getBytes(" /Kids [");
    public static final byte[] MEDIA_BOX_KEY = FontUtils.getBytes(" /MediaBox [0 0 ");
    public static final byte[] STREAM_START = FontUtils.getBytes("stream\n");
    public static final byte[] STREAM_END = FontUtils.getBytes("\nendstream");
    public static final byte[] END_PATH_OP = FontUtils.getBytes("n");
    public static final byte[] FONT_TYPE = FontUtils.getBytes(" /Type /Font ");
    public static final byte[] BASE_FONT_KEY = FontUtils.getBytes(" /BaseFont /");
    public static final byte[] SUBTYPE_KEY = FontUtils.getBytes(" /Subtype /");
    public static final byte[] ENCODING_KEY = FontUtils.getBytes(" /Encoding /");

    public static final byte[] PAGE_TYPE = FontUtils.getBytes("/Type /Page /Parent ");
    public static final byte[] CONTENTS_KEY = FontUtils.getBytes(" /Contents ");
    public static final byte[] RESOURCES_KEY = FontUtils.getBytes(" /Resources ");

    /**
     * Each info key starts and ends with a space, so DocumentInfoWriter can write them one after
     * another between string values.
     */
    public static final byte[] AUTHOR_KEY = FontUtils.getBytes(" /Author ");
    public static final byte[] PRODUCER_KEY = FontUtils.getBytes(" /Producer ");
    public static final byte[] CREATION_DATE_KEY = FontUtils.getBytes(" /CreationDate ");
    public static final byte[] MOD_DATE_KEY = FontUtils.getBytes(" /ModDate ");
    /**
     * Same bytes as OUTLINE_TITLE_KEY; kept separate for the info dictionary.
     */
    public static final byte[] TITLE_INFO_KEY = FontUtils.getBytes(" /Title ");
    public static final byte[] SUBJECT_KEY = FontUtils.getBytes(" /Subject ");
    public static final byte[] KEYWORDS_KEY = FontUtils.getBytes(" /Keywords ");

    public static final byte[] TEXT_BEGIN = FontUtils.getBytes("BT\n");
    public static final byte[] TEXT_END = FontUtils.getBytes("ET\n");
    public static final byte[] SET_FONT_OP = FontUtils.getBytes(" Tf\n");
    public static final byte[] SET_MATRIX_OP = FontUtils.getBytes(" Tm\n");
    public static final byte[] SHOW_TEXT_OP = FontUtils.getBytes(" Tj\n");

    public static final byte[] FLATE_FILTER = FontUtils.getBytes("/Filter /FlateDecode ");

    public static final byte[] XREF_START = FontUtils.getBytes("xref\n0 ");
    /**
     * Object 0 is the head of the free list and always has generation 65535.
     */
    public static final byte[] XREF_FREE_ENTRY = FontUtils.getBytes("\n0000000000 65535 f \n");
    /**
     * DecimalFormat is not thread-safe, so each thread gets its own instance; the pattern
     * zero-pads a byte offset to ten digits, e.g. 1234 becomes "0000001234", as the fixed-width
     * xref entry needs.
     */
    public static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT_TL = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            return createDecimalFormat();
        }
        protected DecimalFormat createDecimalFormat() {
            return new DecimalFormat("0000000000");
        }
    };
    /**
     * Follows the ten-digit offset: generation 00000, "n" for an object in use, and a
     * space-newline end, so each entry is exactly 20 bytes.
     */
    public static final byte[] XREF_ENTRY = FontUtils.getBytes(" 00000 n \n");

    public static final byte[] TRAILER_START = FontUtils.getBytes("trailer\n<<");
    public static final byte[] SIZE_KEY = FontUtils.getBytes("/Size ");
    public static final byte[] INFO_KEY = FontUtils.getBytes("/Info ");
    public static final byte[] ENCRYPT_KEY = FontUtils.getBytes("/Encrypt ");
    public static final byte[] ID_KEY = FontUtils.getBytes("/ID ");
    public static final byte[] ROOT_KEY = FontUtils.getBytes(" /Root ");
    public static final byte[] STARTXREF_END = FontUtils.getBytes(">>\nstartxref\n");
    public static final byte[] EOF_MARKER = FontUtils.getBytes("\n%%EOF\n");
    public static final byte[] NEWLINE = FontUtils.getBytes("\n");

    /**
     * The shear factor is the sine of 0.2617993877991494 radians (15 degrees), about 0.259, which
     * slants glyphs for a synthetic italic.
     */
    public static final AffineTransform ITALIC_TRANSFORM = AffineTransform.getShearInstance(Math.sin(0.2617993877991494), 0);

}
