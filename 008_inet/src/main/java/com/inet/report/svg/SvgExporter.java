/*
 * Writes report content as SVG markup into a PdfBuffer, and builds the HTML viewer that displays
 * such pages. Callers frame a page with writeDocumentStart and writeDocumentEnd. In between they
 * emit rectangles, lines, ellipses, paths, text, images and element borders. Many of these methods
 * return their closing tags as byte arrays, which the caller writes after the nested content so
 * the tags nest correctly. Clipping goes through writeClipPathOpen, which puts a clip path into a
 * defs block and returns the tail that opens a group using it. For the viewer, the code loads an
 * HTML template and images from the class path, patches placeholders in the template bytes and
 * packs the results into a length-prefixed bundle.
 */
package com.inet.report.svg;

import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.RDC;
import com.inet.report.layout.FontKey;
import com.inet.report.layout.FontMetricsBase;
import com.inet.report.util.BinaryCodec;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.FontUtils;
import com.inet.report.util.PdfBuffer;
import com.inet.report.util.XmlEscaper;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class SvgExporter {
	
    /**
     * Markup pieces are prebuilt byte arrays, so each write appends raw bytes. Attribute constants
     * such as WIDTH_ATTR already end in an opening quote, so writing a value and then QUOTE
     * completes the attribute.
     */
    private static final byte[] BOLD_WEIGHT = BaseUtils.toBytes( "bold" );
    private static final byte[] STROKE_ATTR = BaseUtils.toBytes( " stroke" );
    private static final byte[] CLIP_PATH_ATTR = BaseUtils.toBytes( " clip-path=" );
    private static final byte[] CLIP_PATH_END = BaseUtils.toBytes( "\n</clipPath>" );
    private static final byte[] CLIP_PATH_START = BaseUtils.toBytes( "\n<clipPath  clip-rule=\"evenodd\"" );
    private static final byte[] EMPTY_TAG_END = BaseUtils.toBytes( "/>" );
    private static final byte[] TAG_CLOSE = BaseUtils.toBytes( ">" );
    private static final byte[] PAREN_CLOSE = BaseUtils.toBytes( ")" );
    private static final byte[] CM_UNIT = BaseUtils.toBytes( "cm\"" );
    private static final byte[] COMMA = BaseUtils.toBytes( "," );
    private static final byte[] CURVE_TO_PREFIX = BaseUtils.toBytes( " C" );
    private static final byte[] CX_ATTR = BaseUtils.toBytes( " cx=\"" );
    private static final byte[] CY_ATTR = BaseUtils.toBytes( " cy=\"" );
    /**
     * Dash and gap lengths for line styles 3 and 4, written as stroke-dasharray values in the same
     * user units as the coordinates.
     */
    private static final int[] DASH_PATTERN_LONG = new int[]{ 160, 80 };
    private static final int[] DASH_PATTERN_SHORT = new int[]{ 40, 40 };
    private static final byte[] TEXT_DECORATION_ATTR = BaseUtils.toBytes( " text-decoration=\"" );
    private static final byte[] DEFS_END = BaseUtils.toBytes( "\n</defs>" );
    private static final byte[] DEFS_START = BaseUtils.toBytes( "\n<defs>" );
    /**
     * Gaussian blur filter with the id dropShadow. writeDocumentStart places it in the document
     * defs so that DROP_SHADOW_REF, used by writeShadowedRect, can refer to it.
     */
    private static final byte[] DROP_SHADOW_FILTER = BaseUtils.toBytes( "\n<filter id=\"dropShadow\">\n<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"15\" result=\"shadow\" />\n</filter>" );
    private static final byte[] DROP_SHADOW_REF = BaseUtils.toBytes( " filter=\"url(#dropShadow)\" " );
    private static final byte[] ELLIPSE_START = BaseUtils.toBytes( "\n<ellipse" );
    private static final byte[] EQUALS = BaseUtils.toBytes( "=" );
    private static final byte[] FILL_ATTR = BaseUtils.toBytes( " fill" );
    private static final byte[] FONT_FAMILY_ATTR = BaseUtils.toBytes( " font-family=\"" );
    private static final byte[] FONT_SIZE_ATTR = BaseUtils.toBytes( " font-size=\"" );
    private static final byte[] FONT_STYLE_ATTR = BaseUtils.toBytes( " font-style=\"" );
    private static final byte[] FONT_WEIGHT_ATTR = BaseUtils.toBytes( " font-weight=\"" );
    private static final byte[] G_END = BaseUtils.toBytes( "\n</g>" );
    private static final byte[] G_START = BaseUtils.toBytes( "\n<g" );
    private static final byte[] HASH = BaseUtils.toBytes( "#" );
    private static final byte[] HEIGHT_ATTR = BaseUtils.toBytes( " height=\"" );
    private static final byte[] ID_ATTR = BaseUtils.toBytes( " id=\"" );
    private static final byte[] IMAGE_DATA_HREF = BaseUtils.toBytes( " xlink:href=\"data:image/png;base64," );
    private static final byte[] IMAGE_START = BaseUtils.toBytes( "\n<image" );
    private static final byte[] ITALIC = BaseUtils.toBytes( "italic" );
    private static final byte[] LINE_START = BaseUtils.toBytes( "\n<line" );
    private static final byte[] LINE_THROUGH = BaseUtils.toBytes( "line-through" );
    private static final byte[] LINE_TO_ABS = BaseUtils.toBytes( " L" );
    private static final byte[] LINE_TO_REL = BaseUtils.toBytes( " l" );
    private static final byte[] STROKE_WIDTH_ATTR = BaseUtils.toBytes( " stroke-width=\"" );
    private static final byte[] URL_REF_START = BaseUtils.toBytes( "\"url(#" );
    private static final byte[] MOVE_TO_ABS = BaseUtils.toBytes( " M" );
    private static final byte[] NONE = BaseUtils.toBytes( "none" );
    private static final byte[] SVG_END = BaseUtils.toBytes( "\n</svg>\n" );

    private static final byte[] SVG_START = BaseUtils.toBytes( "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"" );
    private static final byte[] PATH_CLOSE = BaseUtils.toBytes( "z" );
    private static final byte[] PATH_START = BaseUtils.toBytes( "\n<path d=\"" );
    private static final byte[] PRESERVE_ASPECT_ATTR = BaseUtils.toBytes( " preserveAspectRatio=\"" );
    private static final byte[] QUAD_TO_ABS = BaseUtils.toBytes( " Q" );
    private static final byte[] QUOTE = BaseUtils.toBytes( "\"" );
    private static final byte[] RECT_START = BaseUtils.toBytes( "\n<rect" );
    private static final byte[] ROTATE_START = BaseUtils.toBytes( " rotate(" );
    private static final byte[] RX_ATTR = BaseUtils.toBytes( " rx=\"" );
    private static final byte[] RY_ATTR = BaseUtils.toBytes( " ry=\"" );
    private static final byte[] SPACE = BaseUtils.toBytes( " " );
    private static final byte[] STYLE_START = BaseUtils.toBytes( " stroke-dasharray:" );
    private static final byte[] STYLE_ATTR = BaseUtils.toBytes( " style=\"" );
    private static final byte[] TEXT_END = BaseUtils.toBytes( "</text>" );
    private static final byte[] TEXT_START = BaseUtils.toBytes( "\n<text xml:space=\"preserve\"" );
    private static final byte[] TRANSFORM_ATTR = BaseUtils.toBytes( " transform=\"" );
    private static final byte[] TRANSLATE_START = BaseUtils.toBytes( " translate(" );
    private static final byte[] TRANSPARENCY_SUFFIX = BaseUtils.toBytes( "-opacity" );
    private static final byte[] TSPAN_END = BaseUtils.toBytes( "</tspan>" );
    private static final byte[] TSPAN_START = BaseUtils.toBytes( "<tspan" );
    private static final byte[] UNDERLINE = BaseUtils.toBytes( "underline" );
    private static final byte[] WIDTH_ATTR = BaseUtils.toBytes( " width=\"" );
    private static final byte[] X_ATTR = BaseUtils.toBytes( " x=\"" );
    private static final byte[] X1_ATTR = BaseUtils.toBytes( " x1=\"" );
    private static final byte[] X2_ATTR = BaseUtils.toBytes( " x2=\"" );
    /**
     * writeDocumentStart writes this header to the element buffer, not to the document buffer that
     * receives the svg root.
     */
    private static final byte[] XML_HEADER = BaseUtils.toBytes( "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n" );
    private static final byte[] Y_ATTR = BaseUtils.toBytes( " y=\"" );
    private static final byte[] Y1_ATTR = BaseUtils.toBytes( " y1=\"" );
    private static final byte[] Y2_ATTR = BaseUtils.toBytes( " y2=\"" );
    private static final byte[] LINK_START = BaseUtils.toBytes( "<a xlink:href=\"" );
    private static final byte[] LINK_END = BaseUtils.toBytes( "</a>" );
    private static final byte[] SQUARE = BaseUtils.toBytes( "square" );

    /**
     * A throwaway instance supplies the Class whose getResourceAsStream resolves the relative
     * viewer resource names against this class's package.
     */
    private static final Class RESOURCE_LOADER_CLASS = new SvgExporter().getClass();

    /**
     * List of the resource file names for the SVG viewer.
     */
    private static final String[] VIEWER_RESOURCE_FILES = new String[] {
		"back.gif", "back_disabled.gif", "doublecontinous.gif", "doublecontinous_disabled.gif", "doublepage.gif",
		"doublepage_disabled.gif", "dropdown.png", "end.gif", "end_disabled.gif", "lock.gif", "next.gif",
		"next_disabled.gif", "print.gif", "singlepage.gif", "start.gif", "start_disabled.gif",
		"unlock.gif", "zoomin.gif", "zoomout.gif" };

	/**
	 * Load the template HTML file for the SVG viewer.
	 * 
	 * @return the HTML text.
	 * @throws IOException
	 *             on any other error
	 */
	public static byte[] loadViewerTemplate() throws IOException {
		// The buffer is sized from available(), and the loop then reads until exactly that many
		// bytes have arrived, throwing if the stream ends early. A missing resource is reported as
		// a RuntimeException, not as an IOException.
		InputStream is = RESOURCE_LOADER_CLASS.getResourceAsStream( "SVGViewer.htm" );
		if (is == null) {
			throw new RuntimeException( "Resource SVGViewer.htm not found." );
		}
		int len = is.available();
		byte[] buffer = new byte[len];
		int offs = 0;
		// A single read may return fewer bytes than requested, so offs and len move by each chunk
		// until the buffer is full.
		while( len > 0 ) {
			int chunkRead = is.read( buffer, offs, len );
			if( chunkRead <= 0 ) {
				throw new RuntimeException( "Cannot read SVGViewer.htm" );
			}
			offs += chunkRead;
			len -= chunkRead;
		}
		is.close();
		return buffer;
	}

	/**
	 * Load a resource. Used for the images in the SVG viewer.
	 * 
	 * @param name the name of the resource
	 * @return the binary content of the resource
	 * @throws IOException unable to read the resource
	 */
	public static byte[] loadResource( String name ) throws IOException {
		// Same reading scheme as loadViewerTemplate, for any resource name relative to this
		// class's package. buildViewerPage calls it for each file in VIEWER_RESOURCE_FILES.
		InputStream is = RESOURCE_LOADER_CLASS.getResourceAsStream( name );
		if (is == null) {
			throw new RuntimeException( "Resource " + name + " not found." );
		}
		int len = is.available();
		byte[] buffer = new byte[len];
		int offs = 0;
		while( len > 0 ) {
			int chunkRead = is.read( buffer, offs, len );
			if( chunkRead <= 0 ) {
				throw new RuntimeException( "Cannot read " + name );
			}
			offs += chunkRead;
			len -= chunkRead;
		}
		is.close();
		return buffer;
	}

	/**
	 * Build the bundle for the SVG Viewer. The bundle includes the HTML page and its images, see
	 * {@link #VIEWER_RESOURCE_FILES}. Each entry is written with {@link #writeEntry(OutputStream, String, byte[])}.
	 * 
	 * @param loadedPages the value inserted for the loaded pages placeholder of the template
	 * @param loadAllPages the value inserted for the load all pages placeholder of the template
	 * @param fileName the name of the page without the filename extension. It is also inserted as the image path
	 * 			of the template.
	 * @param autoRefresh the interval to refresh the viewer in seconds. 0 means the default of 60 seconds, negative
	 * 			values mean no refresh.
	 * @return the bundled viewer page
	 * @throws IOException the template or a resource could not be read
	 */
	public static byte[] buildViewerPage( int loadedPages, boolean loadAllPages, String fileName, int autoRefresh) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Replace template content
		byte[] startPagePattern = "-1;//##LP##".getBytes();
		byte[] lockPagePattern = "false;//##LH##".getBytes();
		byte[] imagePattern = "\"crystalclear/svgviewer\";//##IP##".getBytes();
		byte[] autoRefreshPattern = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes();
		byte[] template = loadViewerTemplate();
		byte[] html = replaceBytes( template, indexOfBytes( template, 0, template.length, startPagePattern ),
				startPagePattern, String.valueOf( loadedPages ).getBytes() );
		html = replaceBytes( html, indexOfBytes( html, 0, html.length, lockPagePattern ), lockPagePattern,
				String.valueOf( loadAllPages ).getBytes() );
		// The file name becomes a quoted JavaScript string literal, escaped by escapeJsString, in
		// place of the default image path.
		html = replaceBytes( html, indexOfBytes( html, 0, html.length, imagePattern ), imagePattern,
				("\"" + escapeJsString( fileName ) + "\"").getBytes() );
		// Refresh tag choice: a positive value replaces the 60, so 30 yields content="30". A value
		// of 0 keeps the tag with 60, and a negative value removes the tag.
		html = replaceBytes( html, indexOfBytes( html, 0, html.length, autoRefreshPattern ), autoRefreshPattern,
				(autoRefresh > 0 ? "<meta http-equiv=\"refresh\" content=\"60\">".replaceFirst( "60", String.valueOf( autoRefresh ) )
						: (autoRefresh == 0) ? "<meta http-equiv=\"refresh\" content=\"60\">" : "" ).getBytes() );
		// store template as entry
		writeEntry( buffer, fileName + ".htm", html );
		// add images of the viewer
		for( int i = 0; i < VIEWER_RESOURCE_FILES.length; i++ ) {
			// Image entries follow the page entry in the order of VIEWER_RESOURCE_FILES, and each
			// image is read from the class path on every call.
			byte[] res = loadResource( VIEWER_RESOURCE_FILES[i] );
			writeEntry( buffer, VIEWER_RESOURCE_FILES[i], res );
		}
		// return the bundle
		return buffer.toByteArray();
	}

	/**
	 * Build a viewer page for a web request.
	 * 
	 * @param pagePrefix the prefix for each page
	 * @param serverUrl the URL of the server
	 * @param autoRefresh the interval to refresh the viewer in seconds. 0 means the default of 60 seconds, negative
	 * 			values mean no refresh.
	 * @return the viewer page without resources.
	 * @throws IOException the template could not be read
	 */
	public static byte[] buildWebViewerPage( String pagePrefix, String serverUrl, int autoRefresh) throws IOException {
		// Replace template content
		byte[] prefixPagePattern = "\"\";//##PR##".getBytes();
		byte[] imagePattern = "\"crystalclear/svgviewer\";//##IP##".getBytes();
		byte[] autoRefreshPattern = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes();
		byte[] template = loadViewerTemplate();
		// Each # becomes %23 before JavaScript escaping, so a prefix "rep#1_" turns into
		// "rep%231_".
		pagePrefix = pagePrefix.replaceAll( "#", "%23" );
		// The image path is made absolute. For a serverUrl S, the literal holds S followed by
		// /crystalclear/svgviewer, escaped as a JavaScript string.
		byte[] html = replaceBytes( template, indexOfBytes( template, 0, template.length, imagePattern), imagePattern,
				("\"" + escapeJsString( serverUrl + "/crystalclear/svgviewer" ) + "\"").getBytes() );
		html = replaceBytes( html, indexOfBytes( html, 0, html.length, prefixPagePattern), prefixPagePattern,
				("\"" + escapeJsString( pagePrefix ) + "\"").getBytes() );
		html = replaceBytes( html, indexOfBytes( html, 0, html.length, autoRefreshPattern), autoRefreshPattern,
				(autoRefresh > 0 ? "<meta http-equiv=\"refresh\" content=\"60\">".replaceFirst( "60", String.valueOf( autoRefresh ) )
								: (autoRefresh == 0) ? "<meta http-equiv=\"refresh\" content=\"60\">" : "" ).getBytes() );
		// return the page
		return html;
	}

	/**
	 * Write an entry to the bundle used by the SVG viewer: the length of the name, the name, the length of the
	 * content and the content. The lengths are written as 4 bytes little endian.
	 * 
	 * @param out the stream where the bundle is written 
	 * @param entryName the name of the resource
	 * @param content the binary content to store
	 * @throws IOException the content could not be written
	 */
	static public void writeEntry(OutputStream out, String entryName, byte[] content) throws IOException {
		// The name length is the byte count of the encoded name, written before the name bytes.
		byte[] nameBytes = entryName.getBytes();
		// Layout of each entry: a 4-byte little-endian name length, the name bytes in the platform
		// default charset, a 4-byte little-endian content length, then the content. A reader can
		// walk the bundle by alternating these two length-prefixed fields.
		out.write( intToLittleEndianBytes( nameBytes.length ) );
		out.write( nameBytes );
		out.write( intToLittleEndianBytes( content.length ) );
		out.write( content );
	}

    private static String escapeJsString( String value ) {
		String text = String.valueOf( value );
		StringBuilder sb = new StringBuilder( text.length() );
		for( int i = 0; i < text.length(); i++ ) {
			char c = text.charAt( i );
			if( c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029 ) {
				sb.append( String.format( "\\u%04x", Integer.valueOf( c ) ) );
			} else {
				sb.append( c );
			}
		}
		return sb.toString();
	}

    /**
     * Splits the int into four bytes, least significant first, so 300 (0x012C) becomes 2C 01 00
     * 00. Negative values keep their two's-complement bits.
     */
    private static byte[] intToLittleEndianBytes(int i) {
		byte[] b = new byte[4];
		b[3] = (byte)( i >> 24 );
		b[2] = (byte)( i >> 16 );
		b[1] = (byte)( i >> 8 );
		b[0] = (byte)i;
		return b;
	}

	/**
	 * Byte-by-byte search that returns the first index in the range where needle starts, or -1.
	 * The end bound is first reduced by the needle length so that buffer[i + j] stays inside the
	 * array. With to = 10 and a 3-byte needle, start positions 0 to 6 are tried.
	 */
	private static int indexOfBytes( byte[] buffer, int from, int to, byte[] needle ) {
		to -= needle.length;
		for( int i = from ; i < to ; i++ ) {
			if( buffer[i] == needle[0] ) {
				int j = 1;
				while( true ) {
					if( j >= needle.length ) {
						return i;
					}
					if( buffer[i + j] != needle[j] ) {
						break;
					}
					j++;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns a new array in which the suffix.length bytes at offset are replaced by replace. The
	 * result length is the source length minus the removed span plus the inserted one. Source
	 * ABCDE, offset 1, suffix length 2 and replace XYZ give AXYZDE.
	 */
	private static byte[] replaceBytes( byte[] source, int offset, byte[] suffix, byte[] replace ) {
		byte[] result = new byte[source.length - suffix.length + replace.length];
		// One pass over source: bytes before offset are copied, the replacement goes in when i
		// reaches offset, and bytes from offset + suffix.length onward are copied. Bytes inside
		// the span are dropped.
		for( int i = 0, j = 0; i < source.length ; i++ ) {
			if( i < offset ) {
				result[j] = source[i];
				j++;
			}
			if( i == offset ) {
				for( int k = 0 ; k < replace.length ; k++ ) {
					result[j] = replace[k];
					j++;
				}
			}
			if( i >= offset + suffix.length ) {
				result[j] = source[i];
				j++;
			}
		}
		return result;
	}
	
	/**
	 * Opens a group that is translated only when an offset is non-zero, and returns the closing
	 * tag for the caller to write after the group content.
	 */
	public static byte[] writeGroupStart(PdfBuffer g, int xOffsetToAdd, int yOffsetToAdd) {
        g.write( G_START );
        if ( xOffsetToAdd != 0 || yOffsetToAdd != 0 ) {
            writeTransform( g, xOffsetToAdd, yOffsetToAdd, 0 );
        }
        g.write( TAG_CLOSE );
        return G_END;
    }
    
    
    /**
     * XmlEscaper escapes the text before it is encoded as UTF-8 bytes.
     */
    private static byte[] encodeUtf8(String text) throws UnsupportedEncodingException {
        return XmlEscaper.escape( text ).getBytes( "UTF8" );
    }

    
    /**
     * Maps a font name through FontUtils to a logical family and returns the matching generic SVG
     * family. Any logical name other than MONOSPACED and SANSSERIF yields serif.
     */
    private static String mapFontFamily(String family) {
        String fontFamily = "serif";
        String logicalFamily = FontUtils.mapToLogicalFamily( family );
        if ( logicalFamily.equals( "MONOSPACED" ) ) {
            fontFamily = "monospace";
        } else if ( logicalFamily.equals( "SANSSERIF" ) ) {
            fontFamily = "sans-serif";
        } else if ( logicalFamily.equals( "SERIF" ) ) {
            fontFamily = "serif";
        }
        return fontFamily;
    }


    /**
     * attr must end with an opening quote, as the *_ATTR constants do. This method writes the
     * value and the closing quote.
     */
    private static void writeNamedValue(PdfBuffer g, byte[] attr, byte[] value) {
        g.write( attr );
        g.write( value );
        g.write( QUOTE );
    }


	/**
	 * Writes each byte array in index order. Callers use it to emit the closing tags returned by
	 * the open methods.
	 */
	public static void writeAll(PdfBuffer buf, byte[][] tags) {
		for ( int i = 0; i < tags.length; i++) {
            buf.write(tags[i]);
		}
	}


	/**
	 * Clips a region to the given rectangle. The rect becomes the clip shape inside defs, and the
	 * tail returned by writeClipPathOpen then opens the optional link and the clipped group. The
	 * caller draws the clipped content, then writes the array returned here, which closes the
	 * group and, for a non-empty link target, the link.
	 */
	public static byte[][] writeRectOpen(PdfBuffer g, String clipPathName, String linkTarget, int x, int y, int width, int height) {
		byte[][] structureEnd = writeClipPathOpen( g, clipPathName, linkTarget );
        g.write(RECT_START);
        writeRectAttrs(g, x, y, width, height);
        g.write(EMPTY_TAG_END);
        writeAll( g, structureEnd );
        byte[][] structureEnd2;
		// The closing order mirrors the nesting: the link was opened before the group, so G_END
		// comes first and LINK_END second.
		if( linkTarget != null && linkTarget.length() > 0  ) {
        	structureEnd2 = new byte[2][];
        	structureEnd2[1] = LINK_END;
        } else {
        	structureEnd2 = new byte[1][];
        }
        structureEnd2[0] = G_END;
        return structureEnd2;
    }


    private static byte[][] writeClipPathOpen(PdfBuffer g, String clipPathName) {
        return writeClipPathOpen( g, clipPathName, (String) null );
    }


    /**
     * Writes defs and an opening clipPath with the given id. It returns the pieces the caller must
     * write after the clip shape: the clipPath and defs closers, an opening link element when
     * linkTarget is non-empty, and a group start whose clip-path refers to the id.
     */
    private static byte[][] writeClipPathOpen(PdfBuffer g, String clipPathName, String linkTarget) {
        byte[] id = BaseUtils.toBytes( clipPathName );
        g.write( DEFS_START );
        g.write( CLIP_PATH_START );
        writeNamedValue( g, ID_ATTR, id );
        g.write( TAG_CLOSE );
        byte[] href = null;
		boolean hasLink = linkTarget != null && linkTarget.length() > 0;
		// Nine fixed pieces: the two closers plus seven that make up the clipped group start. A
		// link adds four more for its opening tag, giving 13.
		int end = 9;
		if( hasLink ) {
        	try {
				href = encodeUtf8( linkTarget );
			} catch( UnsupportedEncodingException e ) {
				// should never happen because UTF-8 is mandatory for Java
				BaseUtils.logError( e );
			}
			end += 4;
        }
        byte[][] structureEnd = new byte[end][];
        int i = 0;
        structureEnd[i++] = CLIP_PATH_END;
        structureEnd[i++] = DEFS_END;
        if( hasLink ) {
        	structureEnd[i++] = LINK_START;
        	structureEnd[i++] = href;
        	structureEnd[i++] = QUOTE;
        	structureEnd[i++] = TAG_CLOSE;
        }
        structureEnd[i++] = G_START;
        structureEnd[i++] = CLIP_PATH_ATTR;
        structureEnd[i++] = URL_REF_START;
        structureEnd[i++] = id;
        structureEnd[i++] = PAREN_CLOSE;
        structureEnd[i++] = QUOTE;
        structureEnd[i++] = TAG_CLOSE;
        return structureEnd;
    }


    /**
     * Writes a colour attribute from an int colour. When ColorUtil reports transparency 0, the
     * value is none. Otherwise the low byte is written first, then bits 8 to 15, then bits 16 to
     * 23, as #xxxxxx. Below 255, the quote is closed and a second attribute with the -opacity
     * suffix is added; a transparency of 128 gives 128 / 255, about 0.502.
     */
    private static void writeColorAttr(PdfBuffer g, byte[] attributeName, int argbColor) {
        g.write( attributeName );
        g.write( EQUALS );
        g.write( QUOTE );
        int transparency = ColorUtil.getTransparency( argbColor );
        if ( transparency == 0 ) {
            g.write( NONE );
        } else {
            g.write( HASH );
            g.writeHex( argbColor & 255 );
            g.writeHex( argbColor >> 8 & 255 );
            g.writeHex( argbColor >> 16 & 255 );
            transparency = ColorUtil.getTransparency( argbColor );
            if ( transparency < 255 ) {
                g.write( QUOTE );
                g.write( attributeName );
                g.write( TRANSPARENCY_SUFFIX );
                g.write( EQUALS );
                g.write( QUOTE );
                g.writeFloat( (float) transparency / (float) 255 );
            }
        }
        g.write( QUOTE );
    }


    private static void writeColorAttr( PdfBuffer g, byte[] attributeName, Color jColor ) {
        g.write( attributeName );
        g.write( EQUALS );
        g.write( QUOTE );
        // A null or fully transparent colour gives "none". Alpha below 255 adds a second attribute
        // named after the first one with the "-opacity" suffix.
        if ( jColor == null || jColor.getAlpha() == 0 ) {
            g.write( NONE );
        } else {
            g.write( HASH );
            // Channels come from getRGB and are written in red, green, blue order.
            int rgb = jColor.getRGB();
            g.writeHex( rgb >> 16 & 255 );
            g.writeHex( rgb >> 8 & 255 );
            g.writeHex( rgb & 255 );
            
            int transparencyFactor = jColor.getAlpha();
            if ( transparencyFactor < 255 ) {
                g.write( QUOTE );
                g.write( attributeName );
                g.write( TRANSPARENCY_SUFFIX );
                g.write( EQUALS );
                g.write( QUOTE );
                g.writeFloat( (float) transparencyFactor / (float) 255 );
            }
        }
        g.write( QUOTE );
    }


    /**
     * Writes x,y separated by a comma with no spaces, the form used in path data.
     */
    private static void writePoint(PdfBuffer g, float x, float y) {
        g.writeFloat( x );
        g.write( COMMA );
        g.writeFloat( y );
    }


    private static void writeIntPoint(PdfBuffer g, int x, int y) {
        g.writeInt( x );
        g.write( COMMA );
        g.writeInt( y );
    }


    /**
     * Reads the four side styles and both colours from the properties and hands them to
     * writeBorderLines.
     */
    public static void writeBorder(PdfBuffer g, int recX, int recY, int recWidth, int recHeight, BorderProperties bProps, boolean isTransparent) {
        int forecolor = bProps.getForeColor();
        int bottomStyle = bProps.getBottomLineStyle();
        int topStyle = bProps.getTopLineStyle();
        int rightStyle = bProps.getRightLineStyle();
        int leftStyle = bProps.getLeftLineStyle();
        int backcolor = bProps.getBackColor();
        writeBorderLines( g, recX, recY, recWidth, recHeight, leftStyle, rightStyle, topStyle, bottomStyle, forecolor, backcolor, isTransparent );
    }


	/**
	 * Draws the background first as a rect with line colour -1, then the top, bottom, left and
	 * right edges, so the lines paint over the fill. Each edge uses its own style with stroke
	 * width 20, and style 0 skips that edge.
	 */
	static void writeBorderLines(PdfBuffer g, int recX, int recY, int recWidth, int recHeight,
			int leftStyle, int rightStyle,
			int topStyle, int bottomStyle, int forecolor, int backcolor, boolean isTransparent) {
		final int DOTSIZE = 20;
        writeRectFrame( g, recX, recY, recWidth, recHeight, -1, backcolor);
        writeLineStyled( g, recX, recY,
                recX + recWidth, recY, topStyle, DOTSIZE, forecolor );
        writeLineStyled( g, recX, recY + recHeight,
                recX + recWidth, recY + recHeight, bottomStyle, DOTSIZE, forecolor );
        writeLineStyled( g, recX, recY,
                recX, recY + recHeight, leftStyle, DOTSIZE, forecolor );
        writeLineStyled( g, recX + recWidth, recY,
                recX + recWidth, recY + recHeight, rightStyle, DOTSIZE, forecolor );
	}


	/**
	 * Emits a cubic segment in absolute coordinates: two control points and the end point from
	 * coords 0 to 5.
	 */
	private static void writeCurveTo(PdfBuffer g, float[] c) {
        g.write( CURVE_TO_PREFIX );
        writePoint( g, c[0], c[1] );
        g.write( SPACE );
        writePoint( g, c[2], c[3] );
        g.write( SPACE );
        writePoint( g, c[4], c[5] );
    }


	/**
	 * Draws a shadow: a group using the dropShadow filter around a rect shifted 60 units right and
	 * down and filled with recColor. writeRect gets line size 20 and line style 1, which
	 * writeDashStyle leaves without a dash pattern. The filter must exist in the defs written by
	 * writeDocumentStart.
	 */
	public static void writeShadowedRect(PdfBuffer g, int recX, int recY, int recWidth, int recHeight, int recColor, int arcWidth, int arcHeight) {
        g.write( G_START );
        g.write( DROP_SHADOW_REF );
        g.write( TAG_CLOSE );
        int shadowColor = -1;
		final int DOTSIZE = 20;
		final int BORDERWIDTH = 1;
        writeRect( g, recX + 60, recY + 60, recWidth, recHeight, DOTSIZE, BORDERWIDTH, shadowColor, recColor, arcWidth, arcHeight );
        g.write( G_END );
    }


    /**
     * Converts a bounding box to a centre and radii using integer division, so x 100 with width 51
     * gives cx 125 and rx 25. The stroke width is fixed at 10.
     */
    private static void writeEllipseAttrs(PdfBuffer g, int recX, int recY, int recWidth, int recHeight) {
        int cx = recX + recWidth / 2;
        int cy = recY + recHeight / 2;
        writeIntAttr( g, CX_ATTR, cx );
        writeIntAttr( g, CY_ATTR, cy );
        writeIntAttr( g, RX_ATTR, recWidth / 2 );
        writeIntAttr( g, RY_ATTR, recHeight / 2 );
        writeIntAttr( g, STROKE_WIDTH_ATTR, 10 );
    }


    private static void writeFillStroke( PdfBuffer g, int fillColor, int strokeColor ) {
        writeColorAttr( g, FILL_ATTR, fillColor );
        writeColorAttr( g, STROKE_ATTR, strokeColor );
    }


    private static void writeFillStroke( PdfBuffer g, Paint fillColor, Paint strokeColor ) {
        writePaintAttr( g, FILL_ATTR, fillColor );
        writePaintAttr( g, STROKE_ATTR, strokeColor );
    }


	/**
	 * Casts the double bounds to int before delegating, so 10.9 becomes 10.
	 */
	public static void writeImage(PdfBuffer gen, byte[] image,
			String linkTarget, Rectangle2D bounds) {
		writeImage( gen, image, linkTarget, (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight() );
	}


    /**
     * Places the image in a group clipped to its bounds, with a clip id built from position and
     * size, such as image10,20,300x200. With data, an image element with preserveAspectRatio none
     * stretches the picture to the box and embeds it as a base64 PNG data URI. Without data, a
     * frame and both diagonals are drawn instead.
     */
    public static void writeImage(PdfBuffer g, byte[] imageData, String linkTarget, int recX, int recY, int recWidth, int recHeight) {

    	byte[][] closeTags = writeRectOpen(g, "image" + recX + "," + recY + "," + recWidth + "x" + recHeight, linkTarget, recX, recY, recWidth, recHeight);

    	if( imageData != null && imageData.length > 0 ) {
        	g.write(IMAGE_START);
        	writeNamedValue(g, PRESERVE_ASPECT_ATTR, NONE);
	        writeIntAttr(g, X_ATTR, recX);
	        writeIntAttr(g, Y_ATTR, recY);
	        writeIntAttr(g, WIDTH_ATTR, recWidth);
	        writeIntAttr(g, HEIGHT_ATTR, recHeight);
	        byte[] data = BinaryCodec.encodeBase64( imageData );
	        writeNamedValue(g, IMAGE_DATA_HREF, data);
	        g.write(EMPTY_TAG_END);
        } else {
			// Draw a X on a white area.
        	writeRectFrame( g, recX, recY, recWidth, recHeight, 255, -1 );
            writeLine( g, recX, recY, recX + recWidth, recY + recHeight, 255 );
            writeLine( g, recX, recY + recHeight, recX + recWidth, recY, 255 );
        }
    	writeAll( g, closeTags );
    }


    /**
     * Same as writeNamedValue, for an int value.
     */
    private static void writeIntAttr(PdfBuffer g, byte[] attr, int value) {
        g.write( attr );
        g.writeInt( value );
        g.write( QUOTE );
    }


	/**
	 * Draws a solid line with style 1 and stroke width 20.
	 */
	public static void writeLine(PdfBuffer g, int x1, int y1, int x2,
			int y2, int color) {
		final int DOTSIZE = 20;
        writeLineStyled( g, x1, y1, x2, y2, 1, DOTSIZE, color );
    }


    public static void writeLineStyled(PdfBuffer g, int x1, int y1, int x2, int y2, int style, int dotSize, int color) {
        writeLineSegment( g, x1, y1, x2, y2, style, dotSize, color, true );
    }


    /**
     * Draws one edge according to style. Style 0 draws nothing, and style 2 draws two solid lines
     * offset by dotSize to each side. Any other value draws one line, and writeDashStyle adds a
     * pattern for 3 and 4. A dotSize below 1 is raised to 1, so the stroke width and the offsets
     * stay positive.
     */
    static void writeLineSegment(PdfBuffer g, int x1, int y1, int x2, int y2, int style, int dotSize, int color, boolean lineCapButt) {
        if (dotSize < 1) {
            dotSize = 1;
        }
		switch( style ) {
			case 0: {
				// no line
				return;
			}
			case 2: {
				// double line: two single lines beside each other
				if( x1 == x2 ) {
					writeLineStyled( g, x1 - dotSize, y1, x2 - dotSize, y2, 1, dotSize, color );
					writeLineStyled( g, x1 + dotSize, y1, x2 + dotSize, y2, 1, dotSize, color );
				} else {
					writeLineStyled( g, x1, y1 - dotSize, x2, y2 - dotSize, 1, dotSize, color );
					writeLineStyled( g, x1, y1 + dotSize, x2, y2 + dotSize, 1, dotSize, color );
				}
				break;
			}
			default: {
	            g.write( LINE_START );
	            writeColorAttr( g, STROKE_ATTR, color );
	            writeLineCoords( g, x1, y1, x2, y2);

	            writeIntAttr( g, STROKE_WIDTH_ATTR, dotSize );
	            writeDashStyle( g, style );

	            writeColorAttr( g, FILL_ATTR, -1 );

	            // Square caps extend each end of the line by half the stroke width beyond its
	            // endpoints.
	            writeNamedValue( g, BaseUtils.toBytes( " stroke-linecap=\"" ), SQUARE );
	            g.write( EMPTY_TAG_END );
			}
		}
    }


	private static void writeLineCoords( PdfBuffer g, int x1, int y1, int x2, int y2) {
	    writeIntAttr( g, X1_ATTR, x1 );
	    writeIntAttr( g, Y1_ATTR, y1 );
	    writeIntAttr( g, X2_ATTR, x2 );
	    writeIntAttr( g, Y2_ATTR, y2 );
	}


	/**
	 * Only style 3 (160,80) and style 4 (40,40) produce a dasharray. Other styles write no style
	 * attribute and stay solid.
	 */
	private static void writeDashStyle( PdfBuffer g, int style) {
		if( style == 3 ) {
			// dashed
	        writeDashArray( g, DASH_PATTERN_LONG [0], DASH_PATTERN_LONG [1]);
		} else if( style == 4 ) {
			// dotted
	        writeDashArray( g, DASH_PATTERN_SHORT [0], DASH_PATTERN_SHORT [1]);
		}
	}


    /**
     * Writes style=" stroke-dasharray:dash,gap" as an inline style, for example 160,80.
     */
    private static void writeDashArray(PdfBuffer g, int dashLength, int gapLength) {
        g.write( STYLE_ATTR );
        g.write( STYLE_START );
        writeIntPoint( g, dashLength, gapLength );
        g.write( QUOTE );
    }


    /**
     * Absolute L command followed by a comma-separated point.
     */
    private static void writeLineTo(PdfBuffer g, float x, float y) {
        g.write( LINE_TO_ABS );
        writePoint( g, x, y );
    }


    /**
     * Absolute M command followed by a comma-separated point.
     */
    private static void writeMoveTo(PdfBuffer g, float x, float y) {
        g.write( MOVE_TO_ABS );
        writePoint( g, x, y );
    }


    /**
     * Opens a translated and rotated group and a text element with font, size, colour and
     * decoration attributes. It returns the closing tags in the order they must be written.
     * fontStyle is a bit set: 1 bold, 2 italic, 4 underline, 8 strikeout. A null family or a
     * negative fontSize leaves that attribute out.
     */
    private static byte[][] writeTextOpen(PdfBuffer g, int x, int y, int rotation, String fontFamily, int fontStyle, int fontSize, int foreColor) {
        byte[][] structureEnd = null;
        g.write( G_START );
        writeTransform( g, x, y, rotation);
        g.write( TAG_CLOSE );
        g.write( TEXT_START );
        if ( fontFamily != null ) {
            g.write( FONT_FAMILY_ATTR );
            // A family other than SansSerif is written by name, followed by a comma and the
            // generic fallback. SansSerif gets only the generic name.
            if ( !fontFamily.equals( "SansSerif" ) ) {
                writeEscapedText( g, fontFamily ); // custom font names
                g.write( COMMA );
            }
            writeEscapedText( g, mapFontFamily( fontFamily ) );
            g.write( QUOTE );
        }
        if ( fontSize >= 0 ) {
            writeIntAttr( g, FONT_SIZE_ATTR, fontSize );
        }
        writeColorAttr( g, FILL_ATTR, foreColor );
        boolean bold = ( fontStyle & 1 ) > 0;
        boolean italic = ( fontStyle & 2 ) > 0;
        boolean underlined = ( fontStyle & 4 ) > 0;
        boolean strikeout = ( fontStyle & 8 ) > 0;
        // The text element takes a single decoration, and underline wins. When both bits are set,
        // the strikeout goes on an inner tspan below.
        if ( underlined ) {
        	writeNamedValue( g, TEXT_DECORATION_ATTR, UNDERLINE );
        } else if ( strikeout ) {
        	writeNamedValue( g, TEXT_DECORATION_ATTR, LINE_THROUGH );
        }
        if( bold ) {
        	writeNamedValue( g, FONT_WEIGHT_ATTR, BOLD_WEIGHT );
        }
        if( italic ) {
        	writeNamedValue( g, FONT_STYLE_ATTR, ITALIC );
        }
        g.write( TAG_CLOSE );
        // With both bits set, fontStyle 12 writes underline on the text and line-through on a
        // tspan, so three closers are returned instead of two.
        if ( strikeout && underlined ) {
            g.write( TSPAN_START );
            writeNamedValue( g, TEXT_DECORATION_ATTR, LINE_THROUGH );
            g.write( TAG_CLOSE );
            structureEnd = new byte[3][];
            structureEnd[0] = TSPAN_END;
            structureEnd[1] = TEXT_END;
            structureEnd[2] = G_END;
        } else {
        	structureEnd = new byte[2][];
        	structureEnd[0] = TEXT_END;
            structureEnd[1] = G_END;
        }
        return structureEnd;
    }

    
	/**
	 * Writes fill and stroke colours, then centre, radii and the fixed stroke width, in a single
	 * self-closing ellipse element.
	 */
	public static void writeEllipse(PdfBuffer g, int recX, int recY,
			int recWidth, int recHeight, int frameColor, int fillColor) {
            g.write( ELLIPSE_START );
            writeFillStroke( g, fillColor, frameColor );
            writeEllipseAttrs( g, recX, recY, recWidth, recHeight );
            g.write( EMPTY_TAG_END );
    }


	/**
	 * Starts a page. With writeSVG, the document buffer is cleared and receives the svg root,
	 * sized in centimetres at 567 twips per cm (a width of 11907 gives 21 cm), with a viewBox in
	 * twips, plus defs holding the shadow filter. The XML header goes to elemBuffer. Without
	 * writeSVG, only an empty group is written to elemBuffer.
	 */
	public static void writeDocumentStart( PdfBuffer doc, PdfBuffer elemBuffer, boolean writeSVG, int pageWidth, int pageHeight, int reserved) {
        if ( writeSVG ) {
            doc.reset();
            elemBuffer.write(XML_HEADER);
            doc.write(SVG_START);
            doc.write(WIDTH_ATTR);
            // twips to centimeters
            doc.writeFloat(pageWidth / 567.0F);
            doc.write(CM_UNIT);
            doc.write(HEIGHT_ATTR);
            doc.writeFloat(pageHeight / 567.0F);
            doc.write(CM_UNIT);
            doc.writeString(" viewBox=\"0 0 " + pageWidth + " " + pageHeight + "\"");
            doc.write(TAG_CLOSE);
            
            doc.write(DEFS_START);
            doc.write(DROP_SHADOW_FILTER);
            doc.write(DEFS_END);
        } else {
        	elemBuffer.write(G_START);
        	elemBuffer.write(TAG_CLOSE);
        	elemBuffer.write(G_END);
        }
	}


	/**
	 * Writes only the svg end tag, so every group opened on the page must already be closed.
	 */
	public static void writeDocumentEnd(PdfBuffer doc) {
        doc.write(SVG_END);
	}

    
    /**
     * Null and Color go to the Color overload, where null gives none. A GradientPaint contributes
     * only its first colour. A TexturePaint or any other Paint writes nothing, so the attribute is
     * absent and the SVG default applies.
     */
    private static void writePaintAttr( PdfBuffer g, byte[] attributeName, Paint p ) {
                
        if (p==null || p instanceof Color) {
            writeColorAttr( g, attributeName, (Color)p );
        } else if (p instanceof GradientPaint) {
        	// only the first color of the gradient is written
        	GradientPaint paint = (GradientPaint)p;
            writeColorAttr( g, attributeName, paint.getColor1() );
        } else if (p instanceof TexturePaint) {
            // texture paints are not written
        }
    }


	/**
	 * Writes the whole outline as the d attribute of a single path element, followed by fill and
	 * stroke from the two Paints.
	 */
	public static void writePath( PdfBuffer g, PathIterator iterator, Paint fillColor, Paint strokeColor) {
    	g.write( PATH_START );
        writePathData( g, iterator );
        g.write( QUOTE );
        writeFillStroke( g, fillColor, strokeColor );
        g.write( EMPTY_TAG_END );
	}
    
    
    /**
     * Walks the iterator to its end. currentSegment fills coords before next() advances, and the
     * same array is reused for every segment. Each segment type maps to an absolute SVG command:
     * M, L, Q, C or z.
     */
    private static void writePathData(PdfBuffer g, PathIterator iterator) {
        float[] coords = new float[6];

        while ( !iterator.isDone() ) {
            final int type = iterator.currentSegment( coords );
            iterator.next();
            switch ( type ) {
                case PathIterator.SEG_MOVETO:
                    writeMoveTo( g, coords[0], coords[1] );
                    break;
                case PathIterator.SEG_LINETO:
					writeLineTo( g, coords[0], coords[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    writeQuadTo( g, coords );
                    break;
                case PathIterator.SEG_CUBICTO:
                    writeCurveTo( g, coords );
                    break;
                case PathIterator.SEG_CLOSE:
                    g.write( PATH_CLOSE );
                    break;
            }
        }
    }
    
    
    /**
     * Quadratic segment: the control point and then the end point from coords 0 to 3.
     */
    private static void writeQuadTo(PdfBuffer g, float[] c) {
        g.write( QUAD_TO_ABS );
        writePoint( g, c[0], c[1] );
        g.write( SPACE );
        writePoint( g, c[2], c[3] );
    }
    
    
	/**
	 * Draws a rect without rounded corners, with line size 20 and line style 1, so no dash
	 * pattern.
	 */
	public static void writeRectFrame(PdfBuffer gen, int recX, int recY,
			int recWidth, int recHeight, int lineColor, int backgroundColor) {
		final int DOTSIZE = 20;
		final int BORDERWIDTH = 1;
        writeRect( gen, recX, recY, recWidth, recHeight, DOTSIZE, BORDERWIDTH, lineColor, backgroundColor, 0, 0 );
    }


    /**
     * Writes nothing when ColorUtil reports transparency 0 for both the line and the fill.
     * Otherwise it writes a rect with a stroke width of at least 1, an optional dash pattern, fill
     * and stroke colours, and rx or ry only when the arc value is positive.
     */
    public static void writeRect(PdfBuffer g, int recX, int recY, int recWidth, int recHeight, int lineSize, int lineStyle, int lineColor, int rgb, int arcWidth, int arcHeight) {
    	if (ColorUtil.getTransparency( lineColor ) == 0 && ColorUtil.getTransparency( rgb ) == 0) {
    		return;
    	}
        if ( lineSize < 1 ) {
            lineSize = 1;
        }
        g.write( RECT_START );
        writeIntAttr(g, X_ATTR, recX);
        writeIntAttr(g, Y_ATTR, recY);
        writeIntAttr(g, WIDTH_ATTR, recWidth);
        writeIntAttr(g, HEIGHT_ATTR, recHeight);
        writeIntAttr(g, STROKE_WIDTH_ATTR, lineSize);
        writeDashStyle( g, lineStyle );
        writeFillStroke( g, rgb, lineColor );
        if ( arcWidth > 0 ) {
            writeIntAttr(g, RX_ATTR, arcWidth);
        }
        if ( arcHeight > 0 ) {
            writeIntAttr(g, RY_ATTR, arcHeight);
        }
        g.write( EMPTY_TAG_END );        
    }
    

    /**
     * Position and size only; writeRectOpen uses this for the clip rectangle.
     */
    private static void writeRectAttrs(PdfBuffer g, int recX, int recY, int recWidth, int recHeight) {
        writeIntAttr(g, X_ATTR, recX);
        writeIntAttr(g, Y_ATTR, recY);
        writeIntAttr(g, WIDTH_ATTR, recWidth);
        writeIntAttr(g, HEIGHT_ATTR, recHeight);
    }


	/**
	 * Takes name, style bits and size from the AWT Font. Font.BOLD is 1 and Font.ITALIC is 2, the
	 * same bits writeTextOpen reads.
	 */
	public static void writeTextFont(PdfBuffer g, String text, int x, int y,
			int rotation, Font font, int foreColor) {
		writeTextRun( g, text, x, y, rotation, font.getName(), font.getStyle(), font.getSize(), foreColor );
	}


	/**
	 * Takes the family and size from the key's FontMetricsBase and the style bits from getFlags,
	 * then delegates to writeTextRun.
	 */
	public static void writeTextKey(PdfBuffer g, String text,
			int x, int y, int rotation, FontKey fkey) {
		int foreColor = fkey.getSize();
		FontMetricsBase fontMetrics = fkey.getFont();
		int fontSize = fontMetrics.getSize();
		String fontFamily = fontMetrics.getFamily();
		writeTextRun( g, text, x, y, rotation, fontFamily, fkey.getFlags(), fontSize, foreColor );
	}


	/**
	 * Opens the text structure, writes the escaped UTF-8 text and then the returned closers, so
	 * the run ends with its group closed.
	 */
	public static void writeTextRun(PdfBuffer g, String text, int x, int y,
			int rotation, String fontFamily, int fontStyle, int fontSize,
			int foreColor) {
        byte[][] structureEnd = writeTextOpen( g, x, y, rotation, fontFamily, fontStyle, fontSize, foreColor);
        writeEscapedText( g, text );
        writeAll( g, structureEnd );
	}


	/**
	 * Builds a clip path from the part of a box shifted 60 units right and down that lies outside
	 * a box shifted 15 units left and up; both boxes have the given size. For recX 0 and recW 100,
	 * the first spans 60 to 160 and the second -15 to 85, so the clip keeps x 85 to 160 plus the
	 * matching band below. It opens the clipped group and returns G_END to close it.
	 */
	public static byte[] writeFrameShape(PdfBuffer g, String id, int recX, int recY, int recW,
			int recH, int arcWidth, int arcHeight) {
        byte[][] clipEnd = writeClipPathOpen( g, id );

        g.write( PATH_START );
        final int DOTSIZE = 15;
		final int frameSize = 60;
		RectangularShape outer;
		RectangularShape inner;
        if ( arcWidth > 0 || arcHeight > 0 ) {
            outer = new RoundRectangle2D.Float( recX - DOTSIZE, recY - DOTSIZE, recW, recH, arcWidth, arcHeight);
            inner = new RoundRectangle2D.Float(recX + frameSize, recY + frameSize, recW, recH, arcWidth, arcHeight);
        } else {
            outer = new Rectangle2D.Float( recX - DOTSIZE, recY - DOTSIZE, recW, recH);
            inner = new Rectangle2D.Float(recX + frameSize, recY + frameSize, recW, recH);
        }
        // Area subtraction keeps only the L-shaped band outside the second box. Non-zero arc
        // values round both boxes alike.
        Area frameArea = new Area( inner );
        frameArea.subtract( new Area( outer ) );
        writePathData( g, frameArea.getPathIterator( null ) );
        g.write( QUOTE );
        g.write( EMPTY_TAG_END );
        writeAll( g, clipEnd );
        return G_END;
    }


	/**
	 * Text that cannot be encoded is dropped, which leaves the element empty.
	 */
	private static void writeEscapedText(PdfBuffer g, String text) {
        try {
			g.write( encodeUtf8( text ) );
		} catch( UnsupportedEncodingException ignore ) {
			// no UTF-8, skip text
		}
    }

    
    /**
     * Writes translate(x,y) and, for a non-zero rotation, rotate(360 - rotation), so rotation 90
     * gives rotate(270). With x, y and rotation all zero, no attribute is written.
     */
    private static void writeTransform(PdfBuffer g, int x, int y, int rotation) {
        if ( x != 0 || y != 0 || rotation != 0 ) {
            g.write( TRANSFORM_ATTR );
            g.write( TRANSLATE_START );
            writeIntPoint( g, x, y );
            g.write(PAREN_CLOSE);
            if ( rotation != 0 ) {
                g.write( ROTATE_START );
                g.writeInt(360 - rotation);
                g.write(PAREN_CLOSE);
            }
            g.write(QUOTE);
        }
    }
    
    
    /**
     * Writes matrix(a,b,c,d,e,f) from getMatrix, whose order m00, m10, m01, m11, m02, m12 matches
     * the SVG matrix parameters. An identity transform writes nothing.
     */
    private static void writeMatrix(PdfBuffer g, AffineTransform t) {
        if ( !t.isIdentity() ) {
            g.write( TRANSFORM_ATTR );
            g.write("matrix(".getBytes());
            double[] matrix = new double[6];
            t.getMatrix( matrix );
            g.writeDouble( matrix[0], 6 );
            for ( int j = 1; j < matrix.length; j++ ) {
                double co = matrix[j];
                g.write(COMMA);
                g.writeDouble( co, 6 );
            }
            g.write(PAREN_CLOSE);
            g.write(QUOTE);
        }
    }


	/**
	 * Draws an element's background, its four borders and, when set, a drop shadow. Each side that
	 * has a style widens the outer bounds by half the line size, and a double style widens that
	 * side by two more line sizes. With lineSize 20, recX 100, recWidth 200 and single left and
	 * right borders, border is 10, gx is 90 and gw is 220.
	 */
	public static void writeElement(PdfBuffer buf, Element e, int recX,
			int recY, int recWidth, int recHeight, int lineSize, String elementId) {
        
        int backgroundColor = e.getBackColor();
        int bottomStyle = e.getBottomLineStyle();
        int topStyle = e.getTopLineStyle();
        int rightStyle = e.getRightLineStyle();
        int leftStyle = e.getLeftLineStyle();
        
		int border = lineSize / 2;
        
        // outer bounds including the borders; style 0 means no border
        int gx = recX;
        int gy = recY;
        int gw = recWidth;
        int gh = recHeight;
        if ( rightStyle != 0 ) {
            gw += border;
        }
        if ( topStyle != 0 ) {
            gh += border;
            gy -= border;
        }
        if ( leftStyle != 0 ) {
            gx -= border;
            gw += border;
        }
        if ( bottomStyle != 0 ) {
            gh += border;
        }
        
        // style 2 is a double line
        boolean doubleTop = topStyle == 2;
        if ( doubleTop ) {
            gh += lineSize * 2;
            gy -= lineSize * 2;
        }
        boolean doubleRight = rightStyle == 2;
        if ( doubleRight ) {
            gw += lineSize * 2;
        }
        boolean doubleLeft = leftStyle == 2;
        if ( doubleLeft ) {
            gw += lineSize * 2;
            gx -= lineSize * 2;
        }
        boolean doubleBottom = bottomStyle == 2;
        if ( doubleBottom ) {
            gh += lineSize * 2;
        }

        int frameColor = -1;

        // Border color is text color, not background color.
		int foreColor = e.getForeColor();
        frameColor = foreColor;
        // The drop shadow uses the fore color with 50% transparency.
        if( frameColor != -1 ) {
            // The fore colour is rebuilt with alpha 128 and converted back through RDC, keeping
            // its red, green and blue.
            Color jframeColor = RDC.toJavaColor(foreColor);
            jframeColor = new Color( jframeColor.getRed(), jframeColor.getGreen(), jframeColor.getBlue(), 128 );
            frameColor = RDC.toCcColor( jframeColor );
        }
        // The stroke width equals lineSize, so each border is as thick as the element's line size.
        final int DOTSIZE = lineSize;
        // The background is drawn first, widened by the half border, so the borders drawn after it
        // lie on top.
        writeRectFrame( buf, recX, recY, recWidth + border, recHeight + border, -1, backgroundColor );
		if ( doubleTop ) {
			// write top border as two lines: outer and inner
	        writeLineStyled( buf, gx, gy, gx + gw, gy, 1, DOTSIZE, foreColor);
	        writeLineStyled( buf, recX, recY, recX + recWidth, recY, 1, DOTSIZE, foreColor);
		} else {
			// write top border as one line with its style
	        writeLineStyled( buf, gx, gy, gx + gw, gy, topStyle, DOTSIZE, foreColor);
		}
		if ( doubleLeft ) {
			// write left border as two lines: outer and inner
	        writeLineStyled( buf, gx, gy, gx, gy + gh, 1, DOTSIZE, foreColor);
	        writeLineStyled( buf, recX, recY, recX, recY + recHeight, 1, DOTSIZE, foreColor);
		} else {
			// write left border as one line with its style
	        writeLineStyled( buf, gx, gy, gx, gy + gh, leftStyle, DOTSIZE, foreColor);
		}
		if ( doubleBottom ) {
			// write bottom border as two lines: outer and inner
	        writeLineStyled( buf, gx, gy + gh, gx + gw, gy + gh, 1, DOTSIZE, foreColor);
	        writeLineStyled( buf, recX, recY + recHeight, recX + recWidth, recY + recHeight, 1, DOTSIZE, foreColor);
		} else {
			// write bottom border as one line with its style
	        writeLineStyled( buf, gx, gy + gh, gx + gw, gy + gh, bottomStyle, DOTSIZE, foreColor);
		}
		if ( doubleRight ) {
			// write right border as two lines: outer and inner
	        writeLineStyled( buf, gx + gw, gy, gx + gw, gy + gh, 1, DOTSIZE, foreColor);
	        writeLineStyled( buf, recX + recWidth, recY, recX + recWidth, recY + recHeight, 1, DOTSIZE, foreColor);
		} else {
			// write right border as one line with its style
	        writeLineStyled( buf, gx + gw, gy, gx + gw, gy + gh, rightStyle, DOTSIZE, foreColor);
		}

        // Draw drop shadow
        if ( e.isDropShadow() ) {
        	// clip path for the frame around the shape
            byte[] clipEnd = writeFrameShape( buf, elementId, gx, gy, gw + border,
                    gh + border, 0, 0 );
            // The shadow rect is drawn inside the group opened by writeFrameShape, so only the
            // band outside the element shows. clipEnd then closes that group.
            writeShadowedRect( buf, gx, gy, gw, gh, frameColor, 0, 0);
        	buf.write(clipEnd);
        }
    }

	/**
	 * Opens a group that carries the transform as a matrix, or a plain group for an identity
	 * transform. Close it with writeGroupEnd.
	 */
	public static void writeGroupTransform(PdfBuffer buf, AffineTransform off) {
        buf.write( G_START );
        writeMatrix( buf, off );
        buf.write( TAG_CLOSE );
	}

	public static void writeGroupEnd(PdfBuffer buf) {
        buf.write( G_END );
	}


	/**
	 * Reads the autorefresh property in milliseconds and returns whole seconds: "30000" gives 30,
	 * and "500" gives 0, which the viewer builders treat as the 60-second default. A missing or
	 * non-numeric value gives -1, which means no refresh.
	 */
	public static int readAutoRefresh(Properties parameter) {
        int autoRefresh = -1;
        String refreshTime = parameter.getProperty( "autorefresh" );
        if( refreshTime != null ) {
        	try {
				autoRefresh = Integer.parseInt( refreshTime );
				autoRefresh /= 1000;
			} catch( NumberFormatException e ) {
				// ignore an invalid value
			}
        }
		return autoRefresh;
	}
}
