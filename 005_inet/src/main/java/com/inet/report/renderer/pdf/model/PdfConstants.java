/*
 * Holds the fixed byte sequences the PDF writer pieces together, each built once in a static block
 * with FontUtils.getBytes, plus a per-thread offset formatter and the italic shear transform. Most
 * keys carry their own leading or trailing spaces, so callers can write a key and its value back
 * to back without adding separators. Several constants are fragments that expect a value and a
 * closing token to follow.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;

import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;

public class PdfConstants {
	public static final byte[] HEADER;
	
	static {
		HEADER = FontUtils.getBytes( "%PDF-1.4\n" );
	}
	
	public static final byte[] BINARY_MARKER;
	
	static {
		// A comment line of characters above 127, the usual PDF way of marking a file as
		// containing binary data.
		BINARY_MARKER = FontUtils.getBytes( "%\u00AB\u00A9\u00B1\u00EA\n" );
	}
	
	public static final byte[] REF_SPACED;
	
	static {
		// The generation number is always 0 here. setObjectNumber caches the object number
		// followed by these bytes, so object 12 is referenced as "12 0 R " with a trailing space
		// that separates the next token.
		REF_SPACED = FontUtils.getBytes( " 0 R " );
	}
	
	public static final byte[] REF;
	
	static {
		// Same suffix without the trailing space.
		REF = FontUtils.getBytes( " 0 R" );
	}
	
	public static final byte[] OBJ_START;
	
	static {
		// writeIndirect writes the object number, then this, the body and OBJ_END, giving "12 0
		// obj\n" ... "\nendobj\n" for object 12.
		OBJ_START = FontUtils.getBytes( " 0 obj\n" );
	}
	
	public static final byte[] OBJ_END;
	
	static {
		OBJ_END = FontUtils.getBytes( "\nendobj\n" );
	}
	
	public static final byte[] LENGTH_KEY;
	
	static {
		LENGTH_KEY = FontUtils.getBytes( "/Length " );
	}
	
	public static final byte[] DICT_START;
	
	static {
		DICT_START = FontUtils.getBytes( "<< " );
	}
	
	public static final byte[] DICT_END;
	
	static {
		DICT_END = FontUtils.getBytes( " >>" );
	}
	
	public static final byte[] CATALOG;
	
	static {
		// Ends after the Pages key, so a reference to the page tree must follow.
		CATALOG = FontUtils.getBytes( "/Type /Catalog /Pages " );
	}
	
	public static final byte[] PAGE_MODE_OUTLINES;
	
	static {
		PAGE_MODE_OUTLINES = FontUtils.getBytes( "/PageMode/UseOutlines" );
	}
	
	public static final byte[] PAGE_MODE_THUMBS;
	
	static {
		PAGE_MODE_THUMBS = FontUtils.getBytes( "/PageMode/UseThumbs" );
	}
	
	public static final byte[] OUTLINES_KEY;
	
	static {
		OUTLINES_KEY = FontUtils.getBytes( "/Outlines " );
	}
	
	public static final byte[] FIRST_KEY;
	
	static {
		FIRST_KEY = FontUtils.getBytes( " /First " );
	}
	
	public static final byte[] LAST_KEY;
	
	static {
		LAST_KEY = FontUtils.getBytes( " /Last " );
	}
	
	public static final byte[] COUNT_KEY;
	
	static {
		COUNT_KEY = FontUtils.getBytes( " /Count " );
	}
	
	public static final byte[] PARENT_KEY;
	
	static {
		PARENT_KEY = FontUtils.getBytes( " /Parent " );
	}
	
	public static final byte[] NEXT_KEY;
	
	static {
		NEXT_KEY = FontUtils.getBytes( " /Next " );
	}
	
	public static final byte[] PREV_KEY;
	
	static {
		PREV_KEY = FontUtils.getBytes( " /Prev " );
	}
	
	public static final byte[] DEST_KEY;
	
	static {
		DEST_KEY = FontUtils.getBytes( " /Dest [" );
	}
	
	public static final byte[] DEST_END;
	
	static {
		DEST_END = FontUtils.getBytes( " 0]\n" );
	}
	
	public static final byte[] TITLE_KEY;
	
	static {
		TITLE_KEY = FontUtils.getBytes( " /Title " );
	}
	
	public static final byte[] OUTLINES_COUNT;
	
	static {
		OUTLINES_COUNT = FontUtils.getBytes( "/Type /Outlines /Count " );
	}
	
	public static final byte[] PAGES_COUNT;
	
	static {
		PAGES_COUNT = FontUtils.getBytes( "/Type /Pages /Count " );
	}
	
	public static final byte[] KIDS_KEY;
	
	static {
		KIDS_KEY = FontUtils.getBytes( " /Kids [" );
	}
	
	public static final byte[] MEDIA_BOX_KEY;
	
	static {
		// Opens the box array with origin 0 0; the width, height and a closing bracket must
		// follow.
		MEDIA_BOX_KEY = FontUtils.getBytes( " /MediaBox [0 0 " );
	}
	
	public static final byte[] STREAM_START;
	
	static {
		STREAM_START = FontUtils.getBytes( "stream\n" );
	}
	
	public static final byte[] STREAM_END;
	
	static {
		STREAM_END = FontUtils.getBytes( "\nendstream" );
	}
	
	public static final byte[] USED_FLAG;
	
	static {
		USED_FLAG = FontUtils.getBytes( "n" );
	}
	
	public static final byte[] FONT_TYPE;
	
	static {
		FONT_TYPE = FontUtils.getBytes( " /Type /Font " );
	}
	
	public static final byte[] BASE_FONT_KEY;
	
	static {
		BASE_FONT_KEY = FontUtils.getBytes( " /BaseFont /" );
	}
	
	public static final byte[] SUBTYPE_KEY;
	
	static {
		SUBTYPE_KEY = FontUtils.getBytes( " /Subtype /" );
	}
	
	public static final byte[] ENCODING_KEY;
	
	static {
		ENCODING_KEY = FontUtils.getBytes( " /Encoding /" );
	}
	
	public static final byte[] PAGE_TYPE;
	
	static {
		PAGE_TYPE = FontUtils.getBytes( "/Type /Page /Parent " );
	}
	
	public static final byte[] CONTENTS_KEY;
	
	static {
		CONTENTS_KEY = FontUtils.getBytes( " /Contents " );
	}
	
	public static final byte[] RESOURCES_KEY;
	
	static {
		RESOURCES_KEY = FontUtils.getBytes( " /Resources " );
	}
	
	public static final byte[] AUTHOR_KEY;
	
	static {
		AUTHOR_KEY = FontUtils.getBytes( " /Author " );
	}
	
	public static final byte[] PRODUCER_KEY;
	
	static {
		PRODUCER_KEY = FontUtils.getBytes( " /Producer " );
	}
	
	public static final byte[] CREATION_DATE_KEY;
	
	static {
		CREATION_DATE_KEY = FontUtils.getBytes( " /CreationDate " );
	}
	
	public static final byte[] MOD_DATE_KEY;
	
	static {
		MOD_DATE_KEY = FontUtils.getBytes( " /ModDate " );
	}
	
	public static final byte[] TITLE_INFO_KEY;
	
	static {
		// Same bytes as TITLE_KEY, kept as a separate constant for the info dictionary.
		TITLE_INFO_KEY = FontUtils.getBytes( " /Title " );
	}
	
	public static final byte[] SUBJECT_KEY;
	
	static {
		SUBJECT_KEY = FontUtils.getBytes( " /Subject " );
	}
	
	public static final byte[] KEYWORDS_KEY;
	
	static {
		KEYWORDS_KEY = FontUtils.getBytes( " /Keywords " );
	}
	
	public static final byte[] TEXT_BEGIN;
	
	static {
		TEXT_BEGIN = FontUtils.getBytes( "BT\n" );
	}
	
	public static final byte[] TEXT_END;
	
	static {
		TEXT_END = FontUtils.getBytes( "ET\n" );
	}
	
	public static final byte[] FONT_SET_OP;
	
	static {
		// PDF operators come after their operands, so this starts with a space and ends the line.
		FONT_SET_OP = FontUtils.getBytes( " Tf\n" );
	}
	
	public static final byte[] TEXT_MATRIX_OP;
	
	static {
		TEXT_MATRIX_OP = FontUtils.getBytes( " Tm\n" );
	}
	
	public static final byte[] TEXT_SHOW_OP;
	
	static {
		TEXT_SHOW_OP = FontUtils.getBytes( " Tj\n" );
	}
	
	public static final byte[] FLATE_FILTER;
	
	static {
		FLATE_FILTER = FontUtils.getBytes( "/Filter /FlateDecode " );
	}
	
	public static final byte[] XREF_START;
	
	static {
		// Starts the cross-reference section at object 0; the object count follows on the same
		// line.
		XREF_START = FontUtils.getBytes( "xref\n0 " );
	}
	
	public static final byte[] XREF_FREE_ENTRY;
	
	static {
		// The leading newline ends the count line. The entry itself is the fixed 20-byte free
		// entry for object 0.
		XREF_FREE_ENTRY = FontUtils.getBytes( "\n0000000000 65535 f \n" );
	}
	
	public static final ThreadLocal<DecimalFormat> OFFSET_FORMAT;
	
	static {
		// One DecimalFormat per thread, since that class is not thread-safe. It pads offsets to
		// ten digits, so 1234 becomes "0000001234".
		OFFSET_FORMAT = new ThreadLocal<DecimalFormat>() {
			protected DecimalFormat createFormat() {
				return new DecimalFormat( "0000000000" );
			}
			
			@Override
			protected DecimalFormat initialValue() {
				return createFormat();
			}
		};
	}
	
	public static final byte[] XREF_USED_ENTRY;
	
	static {
		// Appended after a ten-digit offset, giving a 20-byte in-use entry such as "0000001234
		// 00000 n \n".
		XREF_USED_ENTRY = FontUtils.getBytes( " 00000 n \n" );
	}
	
	public static final byte[] TRAILER_START;
	
	static {
		TRAILER_START = FontUtils.getBytes( "trailer\n<<" );
	}
	
	public static final byte[] SIZE_KEY;
	
	static {
		SIZE_KEY = FontUtils.getBytes( "/Size " );
	}
	
	public static final byte[] INFO_KEY;
	
	static {
		INFO_KEY = FontUtils.getBytes( "/Info " );
	}
	
	public static final byte[] ENCRYPT_KEY;
	
	static {
		ENCRYPT_KEY = FontUtils.getBytes( "/Encrypt " );
	}
	
	public static final byte[] ID_KEY;
	
	static {
		ID_KEY = FontUtils.getBytes( "/ID " );
	}
	
	public static final byte[] ROOT_KEY;
	
	static {
		ROOT_KEY = FontUtils.getBytes( " /Root " );
	}
	
	public static final byte[] STARTXREF_KEY;
	
	static {
		// Closes the trailer dictionary opened by TRAILER_START and begins the startxref line. The
		// byte offset of the xref section follows.
		STARTXREF_KEY = FontUtils.getBytes( ">>\nstartxref\n" );
	}
	
	public static final byte[] EOF_MARKER;
	
	static {
		EOF_MARKER = FontUtils.getBytes( "\n%%EOF\n" );
	}
	
	public static final byte[] NEWLINE;
	
	static {
		NEWLINE = FontUtils.getBytes( "\n" );
	}
	
	/**
	 * Shear transformation for italic fonts with a slope of Math.PI/12.
	 */
	public static final AffineTransform ITALIC_SHEAR;
	
	static {
		// The shear factor is sin(PI/12), about 0.259, so x moves by that fraction of y: the point
		// (0, 10) maps to about (2.59, 10).
		ITALIC_SHEAR = AffineTransform.getShearInstance( Math.sin( Math.PI / 12 ), 0 );
	}
}
