/*
 * Supplies pre-encoded PDF syntax fragments and integer codes that a PDF writer joins into a file.
 * Each byte array is a run of tokens, usually opened by a space and often closed by a newline, so
 * the writer can put numbers, names or references between two fragments without adding separators.
 * Content-stream operators follow PDF's postfix order: the writer emits the operands first, then
 * the operator fragment. Taken together, the fragments cover the file layout of header, numbered
 * objects, cross-reference table, trailer, startxref offset and end marker.
 */
package com.inet.report;

import java.text.DecimalFormat;

public class PdfConstants {
    /**
     * Formats offsets with leading zeros for xref table
     */
    public static final DecimalFormat OFFSET_FORMAT = new DecimalFormat("0000000000");
    /**
     * PDF header/binary marker
     */
    public static final byte[] PDF_HEADER = BaseUtils.getBytes("%PDF-1.4\n");
    /**
     * Second header line: a comment whose characters lie outside ASCII, which by PDF convention
     * tells transfer tools the file holds binary data. PDF_HEADER has no leading space because
     * readers look for the version header at the very start of the file.
     */
    public static final byte[] BINARY_COMMENT = BaseUtils.getBytes("%\u00AB\u00A9\u00B1\u00EA\n");
    /* ---- document structure constants ---- */
    public static final byte[] CATALOG_PAGES_START = BaseUtils.getBytes(" <</Type /Catalog /Pages ");
    public static final byte[] PAGES_COUNT_START = BaseUtils.getBytes(" <</Type /Pages /Count ");
    public static final byte[] OUTLINES_COUNT_START = BaseUtils.getBytes(" <</Type /Outlines /Count ");
    public static final byte[] COUNT_KEY_START = BaseUtils.getBytes("<</Count ");
    /**
     * Starts the trailer dictionary. With SIZE_KEY, ROOT_REF, STARTXREF and EOF_MARKER the tail
     * reads "trailer\n<</Size 38 /Root 1 0 R >>\nstartxref\n1234\n%%EOF\n". Here 38 counts the
     * objects including free object 0, and 1234 is the byte offset of the "xref" keyword.
     */
    public static final byte[] TRAILER_START = BaseUtils.getBytes("trailer\n<<");
    public static final byte[] AUTHOR_KEY = BaseUtils.getBytes(" /Author ");
    public static final byte[] PRODUCER_KEY = BaseUtils.getBytes(" /Producer ");
    public static final byte[] SUBJECT_KEY = BaseUtils.getBytes(" /Subject ");
    /**
     * References take the form "N 0 R" with generation 0. REF_SEPARATOR keeps a trailing space, so
     * list entries such as /Kids read "3 0 R 5 0 R ". REF_END leaves no space, for the last or
     * only reference.
     */
    public static final byte[] REF_SEPARATOR = BaseUtils.getBytes(" 0 R ");
    public static final byte[] REF_END = BaseUtils.getBytes(" 0 R");
    /**
     * Written after the object number, e.g. "7 0 obj". The xref offset of the object is the byte
     * position of its number, not of this fragment.
     */
    public static final byte[] OBJ_START = BaseUtils.getBytes(" 0 obj");
    public static final byte[] OBJ_START_NL = BaseUtils.getBytes(" 0 obj\n");
    public static final byte[] ENDOBJ = BaseUtils.getBytes("\nendobj\n");
    public static final byte[] DICT_END_ENDOBJ = BaseUtils.getBytes(">>\nendobj\n");
    public static final byte[] ARRAY_END_ENDOBJ = BaseUtils.getBytes(" ]\nendobj\n");
    public static final byte[] DICT_END = BaseUtils.getBytes(" >>");
    public static final byte[] Z_OP = BaseUtils.getBytes("z");
    /**
     * Opens the page box array; four numbers and a closing "]" must follow, e.g. " /MediaBox [0 0
     * 612 792]".
     */
    public static final byte[] MEDIA_BOX_KEY = BaseUtils.getBytes(" /MediaBox [");
    public static final byte[] DICT_START = BaseUtils.getBytes("<< ");
    public static final byte[] CLOSE_STRING_PAREN = BaseUtils.getBytes("')");
    public static final byte[] TITLE_KEY = BaseUtils.getBytes(" /Title ");
    public static final byte[] INFO_KEY = BaseUtils.getBytes(" /Info ");
    public static final byte[] KIDS_KEY = BaseUtils.getBytes(" /Kids [");
    public static final byte[] CREATION_DATE_KEY = BaseUtils.getBytes(" /CreationDate ");
    public static final byte[] MOD_DATE_KEY = BaseUtils.getBytes(" /ModDate ");
    public static final byte[] SIZE_KEY = BaseUtils.getBytes("/Size ");
    /**
     * Fixes object 1 as the catalog, so the catalog must be written as object number 1 or the
     * trailer points elsewhere.
     */
    public static final byte[] ROOT_REF = BaseUtils.getBytes(" /Root 1 0 R ");
    public static final byte[] STARTXREF = BaseUtils.getBytes(">>\nstartxref\n");
    public static final byte[] EOF_MARKER = BaseUtils.getBytes("\n%%EOF\n");

    /* ---- xref table format ---- */
    public static final byte[] XREF_START = BaseUtils.getBytes("xref\n0 ");
    /**
     * After XREF_START and the object count, e.g. "xref\n0 38", this entry ends that header line
     * and adds the fixed line for free object 0. OFFSET_FORMAT pads each byte offset to ten
     * digits, so 1234 becomes "0000001234". XREF_USED_ENTRY then completes the line to "0000001234
     * 00000 n \n", the 20-byte width the xref format requires.
     */
    public static final byte[] XREF_FREE_ENTRY = BaseUtils.getBytes("\n0000000000 65535 f \n");
    public static final byte[] XREF_USED_ENTRY = BaseUtils.getBytes(" 00000 n \n");

    /* ---- frequently used syntax fragments ---- */
    public static final byte[] EMPTY_ARRAY = BaseUtils.getBytes(" [ ] ");
    public static final byte[] EMPTY_DICT = BaseUtils.getBytes(" << >> ");
    public static final byte[] CONTENTS_KEY = BaseUtils.getBytes(" /Contents ");
    /**
     * Opens the /ProcSet array with /PDF; TEXT_PROC and IMAGE_C_KEY add names, and the writer must
     * close it with "]".
     */
    public static final byte[] PROCSET_PDF = BaseUtils.getBytes(" [/PDF");
    public static final byte[] PROCSET_START = BaseUtils.getBytes(" <</ProcSet ");
    public static final byte[] DICT_OPEN = BaseUtils.getBytes(" <<");
    public static final byte[] DICT_OPEN_SPACED = BaseUtils.getBytes(" << ");
    public static final byte[] FONT_KEY = BaseUtils.getBytes(" /Font ");
    /**
     * The writer appends a number to form names such as /F1, which content streams select with
     * SET_FONT, e.g. "/F1 12 Tf".
     */
    public static final byte[] FONT_RESOURCE_PREFIX = BaseUtils.getBytes("/F");
    public static final byte[] IMAGE_C_KEY = BaseUtils.getBytes(" /ImageC");
    public static final byte[] XOBJECT_KEY = BaseUtils.getBytes(" /XObject ");
    public static final byte[] TEXT_PROC = BaseUtils.getBytes(" /Text");

    /* ---- transparency/ExtGState ---- */
    public static final byte[] EXTGSTATE_KEY = BaseUtils.getBytes(" /ExtGState ");
    /**
     * Constant alpha in an ExtGState: /CA applies to stroking and /ca to filling, each from 0.0
     * (transparent) to 1.0 (opaque).
     */
    public static final byte[] STROKE_ALPHA_KEY = BaseUtils.getBytes(" /CA ");
    public static final byte[] FILL_ALPHA_KEY = BaseUtils.getBytes(" /ca ");
    /* ---- content stream operators ---- */
    public static final int HALF_PIXEL = 7;
    /**
     * Every q must be matched by RESTORE_GSTATE's Q in the same content stream, since q pushes the
     * graphics state and Q pops it.
     */
    public static final byte[] SAVE_GSTATE = BaseUtils.getBytes("q\n"); // save graphics state
    /**
     * Text-showing operators must sit between BT and ET. SHOW_TEXT_STRING closes a literal string
     * opened with "(", as in "(Hi) Tj", and SHOW_TEXT_HEX closes a hex string opened with "<".
     */
    public static final byte[] BEGIN_TEXT = BaseUtils.getBytes("BT\n");
    public static final byte[] END_TEXT = BaseUtils.getBytes("ET\n");
    public static final byte[] SHOW_TEXT_STRING = BaseUtils.getBytes(") Tj\n");
    public static final byte[] SHOW_TEXT_HEX = BaseUtils.getBytes("> Tj\n");
    public static final byte[] MOVE_TEXT = BaseUtils.getBytes(" Td\n");

    /* ---- font operators ---- */
    public static final byte[] SET_FONT = BaseUtils.getBytes(" Tf\n");
    /**
     * Takes three components from 0 to 1 before it, e.g. "1 0 0 rg" for a red fill. STROKE_RGB has
     * no leading space, so the writer must supply whitespace before "RG".
     */
    public static final byte[] FILL_RGB = BaseUtils.getBytes(" rg\n"); // nonstroking fill color
    // (DeviceRGB)
    public static final byte[] FILL_STROKE = BaseUtils.getBytes("B\n");
    /**
     * The lowercase painters close the subpath first: "b" equals "h B" and CLOSE_STROKE's "s"
     * equals "h S".
     */
    public static final byte[] CLOSE_FILL_STROKE = BaseUtils.getBytes("b\n");
    public static final byte[] FILL = BaseUtils.getBytes("f\n");
    public static final byte[] CLOSE_FILL = BaseUtils.getBytes("h f\n");
    public static final byte[] CLOSE_PATH = BaseUtils.getBytes(" h\n");
    public static final byte[] CONCAT_MATRIX = BaseUtils.getBytes(" cm\n"); // concatenate
    // matrix to
    // current
    // transformation
    // matrix
    public static final byte[] CURVE_TO = BaseUtils.getBytes(" c\n"); // curve to with full
    // control points
    public static final byte[] DO_XOBJECT = BaseUtils.getBytes(" Do\n"); // invoke named
    // xobject
    public static final byte[] STREAM_ENDOBJ = BaseUtils.getBytes("endstream\nendobj\n");
    public static final byte[] LINE_TO = BaseUtils.getBytes(" l\n"); // append straight line
    // segment to path
    public static final byte[] LENGTH_DICT_START = BaseUtils.getBytes(" <</Length ");
    public static final byte[] LENGTH_KEY = BaseUtils.getBytes(" /Length ");
    /**
     * A path starts with "x y m", continues with "x y l" or curve segments, and ends with a
     * painting operator. LINE_STROKE writes a segment and its stroke in one step.
     */
    public static final byte[] MOVE_TO = BaseUtils.getBytes(" m\n");
    public static final byte[] RESTORE_GSTATE = BaseUtils.getBytes("Q\n");
    public static final byte[] STROKE_RGB = BaseUtils.getBytes("RG\n"); // stroking color
    // (DeviceRGB)
    public static final byte[] STROKE = BaseUtils.getBytes("S\n");
    public static final byte[] CLOSE_STROKE = BaseUtils.getBytes("s\n");
    public static final byte[] LINE_WIDTH = BaseUtils.getBytes(" w\n"); // set line width
    public static final byte[] LINE_STROKE = BaseUtils.getBytes(" l\nS\n");
    public static final byte[] FILL_PATH_CLOSE = BaseUtils.getBytes(" h f\n");
    public static final byte[] IMAGE_XOBJECT_START = BaseUtils.getBytes(" << /Type /XObject /Subtype /Image /Width ");
    public static final byte[] HEIGHT_KEY = BaseUtils.getBytes(" /Height ");
    public static final byte[] BITS_PER_COMPONENT_8 = BaseUtils.getBytes(" /BitsPerComponent 8");
    public static final byte[] BITS_PER_COMPONENT_KEY = BaseUtils.getBytes(" /BitsPerComponent ");
    public static final byte[] COLORSPACE_RGB = BaseUtils.getBytes(" /ColorSpace /DeviceRGB");
    public static final byte[] COLORSPACE_KEY = BaseUtils.getBytes(" /ColorSpace");
    public static final byte[] DEVICE_RGB = BaseUtils.getBytes(" /DeviceRGB");
    public static final byte[] DEVICE_GRAY = BaseUtils.getBytes(" /DeviceGray");
    /**
     * Opens an indexed colour space over DeviceRGB; the highest index, a lookup table of three
     * bytes per entry, and "]" must follow.
     */
    public static final byte[] COLORSPACE_INDEXED_RGB = BaseUtils.getBytes(" /ColorSpace [/Indexed /DeviceRGB");
    public static final byte[] COLORSPACE_GRAY = BaseUtils.getBytes(" /ColorSpace /DeviceGray");
    /**
     * With LENGTH_DICT_START and STREAM_START a stream reads " <</Length 42 >>\nstream\n", then
     * the 42 data bytes, then this fragment. /Length counts only the data, not the newline before
     * endstream. STREAM_ENDOBJ lacks that newline, so the data must end in its own line break.
     */
    public static final byte[] STREAM_END = BaseUtils.getBytes("\nendstream\nendobj\n");
    public static final byte[] STREAM_START = BaseUtils.getBytes(" >>\nstream\n");
    public static final byte[] DASH_RESET = BaseUtils.getBytes("[ ]0 d\n"); // clear dash pattern
    public static final byte[] ANNOTS_KEY = BaseUtils.getBytes(" /Annots ");
    public static final byte[] ANNOT_DICT_START = BaseUtils.getBytes(" << /Type /Annot ");
    public static final byte[] SUBTYPE_LINK = BaseUtils.getBytes("/Subtype /Link ");
    public static final byte[] SUBTYPE_TEXT = BaseUtils.getBytes("/Subtype /Text ");
    public static final byte[] SUBTYPE_WIDGET = BaseUtils.getBytes("/Subtype /Widget ");
    public static final byte[] RECT_KEY = BaseUtils.getBytes("/Rect [");
    /**
     * With URI_ACTION, the target and URI_END this becomes " /A << /Type /Action /S /URI /URI
     * (target) >> ". Any parentheses and backslashes inside the target need ESC before them.
     */
    public static final byte[] ACTION_DICT_START = BaseUtils.getBytes(" /A << /Type /Action /S ");
    public static final byte[] URI_ACTION = BaseUtils.getBytes("/URI /URI (");
    public static final byte[] URI_END = BaseUtils.getBytes(") >> ");
    /**
     * Starts with "]", so it must directly follow the four coordinates written after RECT_KEY. The
     * zero /Border widths leave the annotation area without a drawn frame.
     */
    public static final byte[] ANNOT_BORDER_DEFAULTS = BaseUtils
            .getBytes("]\n/C [0 0 0]\n/Border [0 0 0]\n/InvisibleRect /N\n");
    public static final byte[] TEXT_RENDER_FILL_STROKE = BaseUtils.getBytes(" 2 Tr\n"); // text
    // rendering
    // mode:
    // filltext +
    // stroketext
    public static final byte[] TEXT_RENDER_FILL = BaseUtils.getBytes(" 0 Tr\n"); // filltext
    public static final byte[] TEXT_MATRIX = BaseUtils.getBytes(" Tm\n"); // set text line
    // matrices
    public static final byte[] THIN_LINE_WIDTH = BaseUtils.getBytes(" 0.12 w "); // slim
    // linewidth
    public static final byte[] PAGE_MODE_OUTLINES = BaseUtils.getBytes("/PageMode/UseOutlines");
    /**
     * /PageMode, set in the catalog, picks the panel a viewer opens with: /UseOutlines shows
     * bookmarks, /UseThumbs shows page thumbnails.
     */
    public static final byte[] PAGE_MODE_THUMBS = BaseUtils.getBytes("/PageMode/UseThumbs");
    public static final String NAVIGATION_OUTLINES = "bookmarks";
    public static final String NAVIGATION_THUMBNAILS = "pages";
    public static final byte[] OUTLINES_KEY = BaseUtils.getBytes("/Outlines ");
    /**
     * The page tree reference, e.g. "2 0 R", follows, then further page keys.
     */
    public static final byte[] PAGE_DICT_START = BaseUtils.getBytes(" <</Type /Page /Parent ");
    public static final byte[] RESOURCES_KEY = BaseUtils.getBytes(" /Resources ");

    /* ---- measurement units ---- */
    public static final double TWIPS_PER_POINT = 20.0;
    /**
     * Backslash escapes "(", ")" and itself inside PDF literal strings so they are not read as
     * string delimiters.
     */
    public static final char ESC = '\\';
    public static final byte ESC1 = 0;
    public static final byte ESC2 = 92; // ASCII code of escaping char.
    public static final int DEFAULT_LINE_WIDTH = 10;
    public static final int DEFAULT_LINE_STYLE = 1;
    public static final int HAIRLINE_WIDTH = 10;

    public static final int BULLET_SIZE_CORRECTION = 10;
    public static final float TRANPARENCY_FACTOR_OF_SHADOW = 0.5f;
    public static final int COLOR_NOT_DEFINED = -1; // internal definition for color
    public static final int LINE_STYLE_NOT_DEFINED = -1; // internal definition for line style
    public static final int LINE_WIDTH_NOT_DEFINED = -1; // internal definition for line width
    public static final String SIGN_PDF_ENABLED = "sign.pdf.enabled";
    /**
     * The detached PKCS#7 subfilter name for a signature dictionary.
     */
    public static final String DEFAULT_SIGN_PDF_FORMAT = "adbe.pkcs7.detached";
    public static final String DEFAULT_SIG_FIELD_NAME = "Signature#1";
    public static final String SIGN_USER_PERMS = "sign.pdf.userperms";
    /**
     * Consecutive codes from 0 to 37, each distinct; a new code must come from outside this range
     * to avoid a clash.
     */
    public static final int CATALOG_ID = 0;
    public static final int PAGES_ID = 1;
    public static final int OUTLINES_ID = 2;
    public static final int PAGE_ID = 3;
    public static final int OUTLINE_ID = 4;
    public static final int CONTENTS_ID = 5;
    public static final int RESOURCES_ID = 6;
    public static final int PROC_SET_ID = 7;
    public static final int FONTS_ID = 8;
    public static final int XOBJECTS_ID = 9;
    public static final int ANNOTS_ID = 10;
    public static final int ANNOT_ID = 11;
    public static final int IMAGE_ID = 12;
    public static final int XFORM_ID = 13;
    public static final int COLORTABLE_ID = 14;
    public static final int INFO_ID = 15;
    public static final int FONT_ID = 16;
    public static final int FONTFILE_ID = 17;
    public static final int FONTDESCR_ID = 18;
    public static final int CIDFONT_ID = 19;
    public static final int TOUNICODE_ID = 20;
    public static final int FONT_ENCODING_ID = 21;
    public static final int CHARS_WIDTH_ID = 22;
    public static final int ACROFORM_ID = 23;
    public static final int EXTGSTATE_ID = 24;
    public static final int FUNCTION_TYPE0_ID = 25;
    public static final int PATTERN_ID = 26;
    public static final int PATTERN_SHADE_ID = 27;
    public static final int PATTERN_TILE_ID = 28;
    public static final int SHADING_ID = 29;
    public static final int COLOR_SPACE_ID = 30;
    public static final int ICC_PROFILE_ID = 31;
    public static final int ENCRYPTION_ID = 32;
    public static final int SIG_DICT_ID = 33;
    public static final int APPEARENCE_DICT_ID = 34;
    public static final int OUTPUT_INTEND_ID = 35;
    public static final int METEDATA_ID = 36;
    public static final int CIDSET_ID = 37;

    /* ---- compression constants ---- */
    public static final byte[] STREAM_END_DUP = BaseUtils.getBytes("\nendstream\nendobj\n");
    /**
     * Marks deflate-compressed streams, whose /Length must count the compressed bytes.
     * FLATE_STREAM_DICT_START opens the dictionary itself, while FLATE_LENGTH_KEY adds these keys
     * to an already open one.
     */
    public static final byte[] FLATE_FILTER = BaseUtils.getBytes("/Filter /FlateDecode ");
    public static final byte[] FLATE_STREAM_DICT_START = BaseUtils.getBytes(" << /Filter /FlateDecode /Length ");
    public static final byte[] FLATE_LENGTH_KEY = BaseUtils.getBytes(" /Filter /FlateDecode /Length ");

    /* ---- font/ICC constants ---- */
    public static final byte[] LENGTH1_KEY = BaseUtils.getBytes("\n/Length1 ");
    /**
     * Same as STREAM_START but with a space instead of a newline between ">>" and "stream".
     */
    public static final byte[] STREAM_START_SPACED = BaseUtils.getBytes(" >> stream\n");

    /* ---- metadata ---- */
    public static final byte[] KEYWORDS_KEY = BaseUtils.getBytes(" /Keywords ");
    public static final byte[] CREATOR_KEY = BaseUtils.getBytes(" /Creator ");

    /* ---- additional form field type constants ---- */
    public static final int FIELD_BTN_PUSH_TYPE = 139;

    /**
     * Form field kinds use consecutive codes from 139 to 144, one per kind.
     */
    public static final int FIELD_BTN_CHEC_TYPE = 140;

    public static final int FIELD_BTN_RADIO_TYPE = 141;

    public static final int FIELD_TXT_TYPE = 142;

    public static final int FIELD_CH_TYPE = 143;

    public static final int FIELD_SIGN_TYPE = 144;
}
