package com.inet.report.renderer.pdf.model;

import com.inet.report.config.font.FontUtils;

import java.awt.geom.AffineTransform;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

/**
 * Shared PDF syntax bytes. Most carry leading or trailing spaces or newlines, so they can be
 * joined without extra separators.
 */
public class Constants
{
    /*
     * This is the header of a pdf document starting with the token '%PDF' and the version of PDF in use.
     */
    public final static byte[] HEADER = FontUtils.getBytes( "%PDF-1.4\n" ); //NOT_LOCALIZABLE

    /**
     * Second header line: a comment whose characters all lie above 127, so that, by PDF
     * convention, tools treat the file as binary.
     */
    public final static byte[] HEADER_BIN = FontUtils.getBytes( "%\u00AB\u00A9\u00B1\u00EA\n" );

    /** An object reference in PDF specification is defined with '0 R' because no generations can be used */
    public static final byte[] NULLRS = FontUtils.getBytes( " 0 R " );

    /**
     * Reference with no trailing space, for places where a delimiter follows directly.
     */
    public static final byte[] NULR = FontUtils.getBytes( " 0 R" );
    /**
     * Written after the object number; the generation is always 0.
     */
    public static final byte[] OBJ_BEG = FontUtils.getBytes( " 0 obj\n" );
    public static final byte[] OBJ_END = FontUtils.getBytes( "\nendobj\n" );

    /** Charset of text written as bytes into the PDF file, e.g. comments */
    public static final Charset OUT_ISO8859_CHARSET = StandardCharsets.ISO_8859_1;

    /** ' '=32, is the ASCII value for space */
    public static final int SPACE = 32;

    /** the pdf optional entry 'Length' is needed for the content of stream. It shows the length of the entry. */
    public static final byte[] LENGTH = FontUtils.getBytes( "/Length " );

    /** escape character for strings */
    public static final char ESC = '\\';
    public static final byte ESC1 = 0;

    /**
     * 92 is the ascii value of the escape character.
     */
    public static final byte ESC2 = 92;

    /** start and end marks of PDF dictionaries '<<' and '>>' */
    public static final byte[] DICT_BEG = FontUtils.getBytes( "<< " );
    /**
     * The leading space separates this from the last value of the dictionary.
     */
    public static final byte[] DICT_END = FontUtils.getBytes( " >>" );

    /** The catalog object informs where the other parts of a pdf can be found. */
    public static final byte[] CATOBJ_BEG = FontUtils.getBytes( "/Type /Catalog /Pages " ); //NOT_LOCALIZABLE
    /**
     * A catalog holds at most one /PageMode, so only one of these two may be written.
     */
    public static final byte[] PAGEMODE_OUTLINES = FontUtils.getBytes( "/PageMode/UseOutlines" ); //NOT_LOCALIZABLE
    public static final byte[] PAGEMODE_THUMBNAILS = FontUtils.getBytes( "/PageMode/UseThumbs" ); //NOT_LOCALIZABLE
    public static final byte[] CATOBJ_OUTLINE = FontUtils.getBytes( "/Outlines " ); //NOT_LOCALIZABLE
    public static final byte[] OUTLINES_FIRST = FontUtils.getBytes( " /First " ); //NOT_LOCALIZABLE
    public static final byte[] OUTLINES_LAST = FontUtils.getBytes( " /Last " ); //NOT_LOCALIZABLE
    public static final byte[] OUTLINES_COUNT = FontUtils.getBytes( " /Count " ); //NOT_LOCALIZABLE
    public static final byte[] OUTLINES_PARENT = FontUtils.getBytes( " /Parent " ); //NOT_LOCALIZABLE
    public static final byte[] OUTLINES_NEXT = FontUtils.getBytes( " /Next " ); //NOT_LOCALIZABLE
    public static final byte[] OUTLINES_PREV = FontUtils.getBytes( " /Prev " ); //NOT_LOCALIZABLE
    public static final byte[] OUTLINES_DEST = FontUtils.getBytes( " /Dest [" ); //NOT_LOCALIZABLE
    /**
     * Closes the array opened by OUTLINES_DEST.
     */
    public static final byte[] OUTLINES_DESTEND = FontUtils.getBytes( " 0]\n" ); //NOT_LOCALIZABLE
    public static final byte[] OUTLINES_TITLE = FontUtils.getBytes( " /Title " ); //NOT_LOCALIZABLE
    public static final byte[] OUTLINES_BEG = FontUtils.getBytes( "/Type /Outlines /Count " ); //NOT_LOCALIZABLE
    public static final byte[] PAGES_BEG = FontUtils.getBytes( "/Type /Pages /Count " ); //NOT_LOCALIZABLE
    public static final byte[] PAGES_KIDS = FontUtils.getBytes( " /Kids [" ); //NOT_LOCALIZABLE
    /**
     * Width and height follow; the lower-left corner is always 0 0.
     */
    public static final byte[] PAGES_PAGESIZE = FontUtils.getBytes( " /MediaBox [0 0 " ); //NOT_LOCALIZABLE

    /** This string appears just before each binary stream definition */
    public static final byte[] STREAM_BEG = FontUtils.getBytes( "stream\n" ); //NOT_LOCALIZABLE

    /** This string appears just after each binary stream */
    public static final byte[] STREAM_END = FontUtils.getBytes( "\nendstream" ); //NOT_LOCALIZABLE

    /**
     * If the stream is empty we must add this string on the place of the stream.
     */
    public static final byte[] STREAM_EMPTY = FontUtils.getBytes( "n" ); //NOT_LOCALIZABLE

    /** Specific necessary fields of the PDF object of a font */
    public static final byte[] FONT_TYPE = FontUtils.getBytes( " /Type /Font " ); //NOT_LOCALIZABLE
    public static final byte[] FONT_BASEFONT = FontUtils.getBytes( " /BaseFont /" ); //NOT_LOCALIZABLE
    public static final byte[] FONT_SUBTYPE = FontUtils.getBytes( " /Subtype /" ); //NOT_LOCALIZABLE
    public static final byte[] FONT_ENCODING = FontUtils.getBytes( " /Encoding /" ); //NOT_LOCALIZABLE

    /** variables describing a page in a PDF file */
    public static final byte[] PAGE_BEG = FontUtils.getBytes( "/Type /Page /Parent " ); //NOT_LOCALIZABLE
    public static final byte[] PAGE_CONTENTS = FontUtils.getBytes( " /Contents " ); //NOT_LOCALIZABLE
    public static final byte[] PAGE_RESOURCES = FontUtils.getBytes( " /Resources " ); //NOT_LOCALIZABLE

    /** key Strings for the handling of the PDF fonts in the resource part of a page */
    public static final String KEY_FONT = "Font"; //NOT_LOCALIZABLE
    public static final String KEY_XOBJECT = "XObject"; //NOT_LOCALIZABLE
    public static final String KEY_EXTGSTATE = "ExtGState"; //NOT_LOCALIZABLE
    public static final String KEY_PATTERN = "Pattern"; //NOT_LOCALIZABLE

    /** Important metadata informations of the PDF Info object */
    public final static byte[] AUTHOR_KEY = FontUtils.getBytes( " /Author " ); //NOT_LOCALIZABLE
    public final static byte[] PRODUCER = FontUtils.getBytes( " /Producer " ); //NOT_LOCALIZABLE
    public final static byte[] CREATDATE = FontUtils.getBytes( " /CreationDate " ); //NOT_LOCALIZABLE
    public final static byte[] MODDATE = FontUtils.getBytes( " /ModDate " ); //NOT_LOCALIZABLE
    public static final byte[] TITLE_KEY = FontUtils.getBytes( " /Title " ); //NOT_LOCALIZABLE
    public static final byte[] SUBJECT_KEY = FontUtils.getBytes( " /Subject " ); //NOT_LOCALIZABLE
    public static final byte[] KEYWORDS_KEY = FontUtils.getBytes( " /Keywords " ); //NOT_LOCALIZABLE

    /**
     * BT and ET must pair up within a content stream.
     */
    public static final byte[] TEXT_BEG = FontUtils.getBytes( "BT\n" ); //NOT_LOCALIZABLE
    public static final byte[] TEXT_END = FontUtils.getBytes( "ET\n" ); //NOT_LOCALIZABLE
    /**
     * PDF operators follow their operands, so these start with a space, for example "/F1 12 Tf".
     */
    public static final byte[] TEXT_FONT = FontUtils.getBytes( " Tf\n" ); //NOT_LOCALIZABLE
    public static final byte[] TEXT_MATRIX = FontUtils.getBytes( " Tm\n" ); //NOT_LOCALIZABLE
    public static final byte[] TEXT_TEXT = FontUtils.getBytes( " Tj\n" ); //NOT_LOCALIZABLE

    /** Value for the Filter field if a stream is compressed */
    public static final byte[] TEXT_FILTER_DEFLATE = FontUtils.getBytes( "/Filter /FlateDecode " ); //NOT_LOCALIZABLE

    /** Variables used for the cross reference table in a PDF file */
    public final static byte[] XREF_BEG = FontUtils.getBytes( "xref\n0 " ); //NOT_LOCALIZABLE
    /**
     * Entry for object 0, the head of the free list. Every xref entry is 20 bytes, counting the
     * space and newline at its end.
     */
    public final static byte[] XREF_OBJ0 = FontUtils.getBytes( "\n0000000000 65535 f \n" ); //NOT_LOCALIZABLE
    /**
     * DecimalFormat is not thread-safe, so each thread gets its own instance.
     */
    public static final ThreadLocal<DecimalFormat> XREF_FORMAT = new ThreadLocal<DecimalFormat>()
    {
        @Override
        protected DecimalFormat initialValue()
        {
            // Offsets are zero-padded to the ten digits an xref entry needs: 1234 becomes
            // 0000001234.
            return new DecimalFormat( "0000000000" ); //NOT_LOCALIZABLE
        }
    };
    /**
     * Follows the ten-digit offset. Generation 00000, type n, space and newline bring the entry to
     * 20 bytes.
     */
    public final static byte[] XREF_REF = FontUtils.getBytes( " 00000 n \n" ); //NOT_LOCALIZABLE

    /** Variables describing the trailer section of a pdf document, which is necessary for rendering */
    public final static byte[] TRAILER = FontUtils.getBytes( "trailer\n<<" ); //NOT_LOCALIZABLE
    /**
     * /Size is one more than the highest object number, because it counts object 0.
     */
    public final static byte[] SIZE = FontUtils.getBytes( "/Size " ); //NOT_LOCALIZABLE
    public final static byte[] TRAILER_INFO = FontUtils.getBytes( "/Info " ); //NOT_LOCALIZABLE
    public final static byte[] TRAILER_ENCRYPT = FontUtils.getBytes( "/Encrypt " ); //NOT_LOCALIZABLE
    public final static byte[] TRAILER_DOCID = FontUtils.getBytes( "/ID " ); //NOT_LOCALIZABLE
    public final static byte[] TRAILER_ROOT = FontUtils.getBytes( " /Root " ); //NOT_LOCALIZABLE
    /**
     * Closes the trailer dictionary; the byte offset of the xref table comes next.
     */
    public final static byte[] TRAILER_ROOT_END = FontUtils.getBytes( ">>\nstartxref\n" ); //NOT_LOCALIZABLE
    /**
     * %%EOF must be the last line of the file.
     */
    public final static byte[] TRAILER_END = FontUtils.getBytes( "\n%%EOF\n" ); //NOT_LOCALIZABLE

    /** A line break in PDF */
    public final static byte[] BREAK = FontUtils.getBytes( "\n" ); //NOT_LOCALIZABLE

    /**
     * This field describes default parameters for creating PDF dimensions as String. It can be connected with the
     * particular value the decimal count.
     */
    public static final int DECIMAL_COUNT = 6;

    public static final int LINE_MIN_WIDTH = 10;

    public static final double EMU_BOLD_LINE_WIDTH = 0.12;
    // shear by 15 degrees (given in radians)
    public static final AffineTransform EMU_ITALIC_TRANSFORM = AffineTransform
                    .getShearInstance( Math.sin( 0.2617993877991494 ), 0.0 );

}
