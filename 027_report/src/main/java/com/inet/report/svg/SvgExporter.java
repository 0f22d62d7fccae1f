package com.inet.report.svg;

import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.RDC;
import com.inet.report.ReportLogger;
import com.inet.report.ByteConverter;
import com.inet.report.layout.FontDescriptor;
import com.inet.report.layout.TextRun;
import com.inet.report.util.ColorUtils;
import com.inet.report.util.FontFamilyMapper;
import com.inet.report.util.ByteWriter;
import com.inet.report.util.XmlEscaper;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;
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

/**
 * Static helpers that write SVG fragments as bytes to a ByteWriter. The begin* and write*Rect
 * methods return closing bytes that the caller must write after its content, in the returned
 * order.
 */
public final class SvgExporter
{

    /** SVG attribute constant: {@code bold}. */
    private static final byte[] FONT_BOLD = ReportLogger.stringToBytes("bold");

    /** SVG attribute constant: {@code  stroke}. */
    private static final byte[] STROKE_ATTR = ReportLogger.stringToBytes(" stroke");

    /** SVG attribute constant: {@code  clip-path=}. */
    private static final byte[] CLIP_PATH_ATTR = ReportLogger.stringToBytes(" clip-path=");

    /** SVG closing tag constant: {@code &lt;/clipPath&gt;}. */
    private static final byte[] CLIP_PATH_END = ReportLogger.stringToBytes("\n</clipPath>");

    /** SVG tag constant: {@code &lt;clipPath clip-rule="evenodd"}. */
    private static final byte[] CLIP_PATH_START = ReportLogger.stringToBytes("\n<clipPath  clip-rule=\"evenodd\"");

    /** SVG closing tag constant: {@code /&gt;}. */
    private static final byte[] TAG_CLOSE_EMPTY = ReportLogger.stringToBytes("/>");

    /** SVG closing tag constant: {@code &gt;}. */
    private static final byte[] TAG_CLOSE = ReportLogger.stringToBytes(">");

    /** SVG constant (closing parenthesis): {@code )}. */
    private static final byte[] PAREN_CLOSE = ReportLogger.stringToBytes(")");

    /** SVG constant (unit suffix): {@code cm}. */
    private static final byte[] CM_UNIT_END = ReportLogger.stringToBytes("cm\"");

    /** SVG constant (comma): {@code ,}. */
    private static final byte[] COMMA = ReportLogger.stringToBytes(",");

    /** Cubic Bezier curve-to command: {@code C}. */
    private static final byte[] CURVE_TO = ReportLogger.stringToBytes(" C");

    /** SVG attribute constant: {@code  cx="}. */
    private static final byte[] CX_ATTR = ReportLogger.stringToBytes(" cx=\"");

    /** SVG attribute constant: {@code  cy="}. */
    private static final byte[] CY_ATTR = ReportLogger.stringToBytes(" cy=\"");

    /** Dash pattern for line style 3 (long dash + gap). */
    private static final int[] DASH_PATTERN_3 = { 160, 80 };

    /** Dash pattern for line style 4 (short dash + gap). */
    private static final int[] DASH_PATTERN_4 = { 40, 40 };

    /** SVG attribute constant: {@code  text-decoration="}. */
    private static final byte[] TEXT_DECORATION_ATTR = ReportLogger.stringToBytes(" text-decoration=\"");

    /** SVG closing tag constant: {@code &lt;/defs&gt;}. */
    private static final byte[] DEFS_END = ReportLogger.stringToBytes("\n</defs>");

    /** SVG tag constant: {@code &lt;defs&gt;}. */
    private static final byte[] DEFS_START = ReportLogger.stringToBytes("\n<defs>");

    /** SVG filter definition: {@code dropShadow}. */
    private static final byte[] DROP_SHADOW_FILTER =
        ReportLogger.stringToBytes("\n<filter id=\"dropShadow\">\n<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"15\" result=\"shadow\" />\n</filter>");

    /** SVG attribute constant: {@code  filter="url(#dropShadow)" }. */
    private static final byte[] FILTER_DROP_SHADOW_ATTR = ReportLogger.stringToBytes(" filter=\"url(#dropShadow)\" ");

    /** SVG tag constant: {@code &lt;ellipse}. */
    private static final byte[] ELLIPSE_START = ReportLogger.stringToBytes("\n<ellipse");

    /** SVG constant (equals sign): {@code =}. */
    private static final byte[] EQUALS = ReportLogger.stringToBytes("=");

    /** SVG attribute constant:  {@code  fill}. */
    private static final byte[] FILL_ATTR = ReportLogger.stringToBytes(" fill");

    /** SVG attribute constant: {@code  font-family="}. */
    private static final byte[] FONT_FAMILY_ATTR = ReportLogger.stringToBytes(" font-family=\"");

    /** SVG attribute constant: {@code  font-size="}. */
    private static final byte[] FONT_SIZE_ATTR = ReportLogger.stringToBytes(" font-size=\"");

    /** SVG attribute constant: {@code  font-style="}. */
    private static final byte[] FONT_STYLE_ATTR = ReportLogger.stringToBytes(" font-style=\"");

    /** SVG attribute constant: {@code  font-weight="}. */
    private static final byte[] FONT_WEIGHT_ATTR = ReportLogger.stringToBytes(" font-weight=\"");

    /** SVG closing tag constant: {@code &lt;/g&gt;}. */
    private static final byte[] GROUP_END = ReportLogger.stringToBytes("\n</g>");

    /** SVG tag constant: {@code &lt;g}. */
    private static final byte[] GROUP_START = ReportLogger.stringToBytes("\n<g");

    /** SVG constant (hash for hex color): {@code #}. */
    private static final byte[] HASH = ReportLogger.stringToBytes("#");

    /** SVG attribute constant: {@code  height="}. */
    private static final byte[] HEIGHT_ATTR = ReportLogger.stringToBytes(" height=\"");

    /** SVG attribute constant: {@code  id="}. */
    private static final byte[] ID_ATTR = ReportLogger.stringToBytes(" id=\"");

    /** SVG attribute constant: {@code  xlink:href="data:image/png;base64,}. */
    private static final byte[] IMAGE_DATA_ATTR = ReportLogger.stringToBytes(" xlink:href=\"data:image/png;base64,");

    /** SVG tag constant: {@code &lt;image}. */
    private static final byte[] IMAGE_START = ReportLogger.stringToBytes("\n<image");

    /** SVG attribute constant: {@code italic}. */
    private static final byte[] ITALIC = ReportLogger.stringToBytes("italic");

    /** SVG tag constant: {@code &lt;line}. */
    private static final byte[] LINE_START = ReportLogger.stringToBytes("\n<line");

    /** SVG attribute constant: {@code line-through}. */
    private static final byte[] LINE_THROUGH = ReportLogger.stringToBytes("line-through");

    /** SVG path command: line-to: {@code L}. */
    private static final byte[] LINE_TO = ReportLogger.stringToBytes(" L");

    static {
        ReportLogger.stringToBytes(" l");
    }

    private static final byte[] STROKE_WIDTH_ATTR = ReportLogger.stringToBytes(" stroke-width=\"");

    /**
     * This starts with the quote that opens the clip-path attribute value.
     */
    private static final byte[] URL_REF_START = ReportLogger.stringToBytes("\"url(#");

    private static final byte[] MOVE_TO = ReportLogger.stringToBytes(" M");

    private static final byte[] NONE = ReportLogger.stringToBytes("none");

    /** SVG closing tag constant: {@code &lt;/svg&gt;}. */
    private static final byte[] SVG_END = ReportLogger.stringToBytes("\n</svg>\n");

    /** SVG header: {@code &lt;svg }. */
    private static final byte[] SVG_START = ReportLogger
            .stringToBytes("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"");

    /** SVG path command: close path: {@code z}. */
    private static final byte[] CLOSE_PATH = ReportLogger.stringToBytes("z");

    /** SVG tag constant: {@code path d="}. */
    private static final byte[] PATH_START = ReportLogger.stringToBytes("\n<path d=\"");

    /** SVG attribute constant: {@code  preserveAspectRatio="}. */
    private static final byte[] PRESERVE_ASPECT_RATIO_ATTR = ReportLogger.stringToBytes(" preserveAspectRatio=\"");

    /** SVG path command: quadratic Bezier: {@code Q}. */
    private static final byte[] QUAD_TO = ReportLogger.stringToBytes(" Q");

    /** SVG constant (quote): {@code "}. */
    private static final byte[] QUOTE = ReportLogger.stringToBytes("\"");

    /** SVG tag constant: {@code &lt;rect}. */
    private static final byte[] RECT_START = ReportLogger.stringToBytes("\n<rect");

    /**
     * The leading space separates rotate from the preceding translate in the transform list.
     */
    private static final byte[] ROTATE_START = ReportLogger.stringToBytes(" rotate(");

    /** SVG attribute constant: {@code  rx="}. */
    private static final byte[] RX_ATTR = ReportLogger.stringToBytes(" rx=\"");

    /** SVG attribute constant: {@code  ry="}. */
    private static final byte[] RY_ATTR = ReportLogger.stringToBytes(" ry=\"");

    /** SVG constant (space): {@code " "}. */
    private static final byte[] SPACE = ReportLogger.stringToBytes(" ");

    /** SVG attribute constant: {@code  stroke-dasharray:}. */
    private static final byte[] STROKE_DASHARRAY_ATTR = ReportLogger.stringToBytes(" stroke-dasharray:");

    /** SVG attribute constant: {@code  style="}. */
    private static final byte[] STYLE_ATTR = ReportLogger.stringToBytes(" style=\"");

    /** SVG closing tag constant: {@code &lt;/text&gt;}. */
    private static final byte[] TEXT_END = ReportLogger.stringToBytes("</text>");

    /** SVG tag constant: {@code &lt;text}. */
    private static final byte[] TEXT_START = ReportLogger.stringToBytes("\n<text xml:space=\"preserve\"");

    /** SVG attribute constant: {@code  transform="}. */
    private static final byte[] TRANSFORM_ATTR = ReportLogger.stringToBytes(" transform=\"");

    /** SVG attribute constant: {@code  translate(}. */
    private static final byte[] TRANSLATE_START = ReportLogger.stringToBytes(" translate(");

    /** Suffix for transparency attributes: {@code -opacity}. */
    private static final byte[] TRANSPARENCY_SUFFIX = ReportLogger.stringToBytes("-opacity");

    /** SVG closing tag constant: {@code &lt;/tspan&gt;}. */
    private static final byte[] TSPAN_END = ReportLogger.stringToBytes("</tspan>");

    /** SVG tag constant: {@code &lt;tspan}. */
    private static final byte[] TSPAN_START = ReportLogger.stringToBytes("<tspan");

    /** SVG attribute constant: {@code underline}. */
    private static final byte[] UNDERLINE = ReportLogger.stringToBytes("underline");

    /** SVG attribute constant: {@code  width="}. */
    private static final byte[] WIDTH_ATTR = ReportLogger.stringToBytes(" width=\"");

    /** SVG attribute constant: {@code  x="}. */
    private static final byte[] X_ATTR = ReportLogger.stringToBytes(" x=\"");

    /** SVG attribute constant: {@code  x1="}. */
    private static final byte[] X1_ATTR = ReportLogger.stringToBytes(" x1=\"");

    /** SVG attribute constant: {@code  x2="}. */
    private static final byte[] X2_ATTR = ReportLogger.stringToBytes(" x2=\"");

    /** Byte representation of Xml Header. */
    private static final byte[] XML_HEADER = ReportLogger.stringToBytes(
        "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n" + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\"" + " \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n");

    /** SVG attribute constant: {@code  y="}. */
    private static final byte[] Y_ATTR = ReportLogger.stringToBytes(" y=\"");

    /** SVG attribute constant: {@code  y1="}. */
    private static final byte[] Y1_ATTR = ReportLogger.stringToBytes(" y1=\"");

    /** SVG attribute constant: {@code  y2="}. */
    private static final byte[] Y2_ATTR = ReportLogger.stringToBytes(" y2=\"");

    /** SVG tag constant: {@code &lt;a xlink:href="}. */
    private static final byte[] LINK_START = ReportLogger.stringToBytes("<a xlink:href=\"");

    /** SVG closing tag constant: {@code &lt;/a&gt;}. */
    private static final byte[] LINK_END = ReportLogger.stringToBytes("</a>");

    /** SVG attribute constant: {@code square}. */
    private static final byte[] SQUARE_CAP = ReportLogger.stringToBytes("square");

    /** Class object used for resource loading via {@link Class#getResourceAsStream(String)}. */
    private static final Class RESOURCE_CLASS = new SvgExporter().getClass();

    /** list of resource files that are packed into the viewer archive */
    private static final String[] EMBEDDED_FILES = new String[]{
        "back.gif",
        "back_disabled.gif",
        "doublecontinous.gif",
        "doublecontinous_disabled.gif",
        "doublepage.gif",
        "doublepage_disabled.gif",
        "dropdown.png",
        "end.gif",
        "end_disabled.gif",
        "lock.gif",
        "next.gif",
        "next_disabled.gif",
        "print.gif",
        "singlepage.gif",
        "start.gif",
        "start_disabled.gif",
        "unlock.gif",
        "zoomin.gif",
        "zoomout.gif",
    };

    /**
     * Reads the bundled SVG viewer HTML shell from the classpath resource {@code "SVGViewer.htm"}.
     *
     * @return shell HTML bytes.
     * @throws IOException If reading from the stream fails.
     * @throws RuntimeException If the resource is missing or could not be fully read.
     */
    public static byte[] readViewerHtml() throws IOException
    {
        // A relative name resolves against the package of this class, com/inet/report/svg.
        InputStream resource = RESOURCE_CLASS.getResourceAsStream("SVGViewer.htm");
        if (resource == null) {
            throw new RuntimeException("Resource SVGViewer.htm not found.");
        }
        // The buffer size comes from available(); the loop is needed because read may return fewer
        // bytes than requested.
        int len = resource.available();
        byte[] buf = new byte[len];
        int offs = 0;
        int act;
        while (len > 0) {
            act = resource.read(buf, offs, len);
            // If the stream ends before the expected length, a RuntimeException is thrown instead
            // of returning a partial array.
            if (act <= 0) {
                throw new RuntimeException("Cannot read SVGViewer.htm");
            }
            offs += act;
            len -= act;
        }
        resource.close();
        return buf;
    }

    /**
     * Reads a resource from the classpath and returns its complete content as a byte array.
     *
     * @param resource Classpath location of the resource (e.g. {@code "back.gif"}).
     * @return the resource content.
     * @throws IOException If reading from the stream fails.
     * @throws RuntimeException If the resource does not exist or could not be fully read.
     */
    private static byte[] readResource( String resource ) throws IOException
    {
        // Same lookup and read loop as readViewerHtml, but for any resource name relative to this
        // package.
        InputStream in = RESOURCE_CLASS.getResourceAsStream(resource);
        if (in == null) {
            throw new RuntimeException("Resource " + resource + " not found.");
        }
        int len = in.available();
        byte[] data = new byte[len];
        int offs = 0;
        int act;
        while (len > 0) {
            act = in.read(data, offs, len);
            if (act <= 0) {
                throw new RuntimeException("Cannot read " + resource);
            }
            offs += act;
            len -= act;
        }
        in.close();
        return data;
    }

    /**
     * Builds the binary archive containing the viewer HTML page and all embedded resource files.
     * The archive starts with the placeholder-substituted HTML ({@code name.htm}), followed by
     * each file packed via {@link #writeEntry(OutputStream, String, byte[])}.
     *
     * @param archivesPath Value substituted for the {@code ##LP##} placeholder of the HTML.
     * @param allContent Value substituted for the {@code ##LH##} placeholder of the HTML.
     * @param name Base name. Used for both the entry name and the {@code ##IP##} placeholder.
     * @return the packaged byte array.
     * @throws IOException If reading the HTML template or any resource fails.
     */
    public static byte[] buildViewerArchive(final int archivesPath, final boolean allContent, final String name ) throws IOException
    {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The placeholders are matched byte for byte, including the //##..## marker, so the
        // template must contain them exactly as written here.
        final byte[] st0 = "-1;//##LP##".getBytes(); // <- the first placeholder to be replaced in the viewer html code
        final byte[] st1 = "false;//##LH##".getBytes(); // <- the second placeholder to be replaced in the viewer html code
        final byte[] st2 = "\"crystalclear/svgviewer\";//##IP##".getBytes(); // <-- the third placeholder to be replaced in the viewer html code

        byte[] shellHTML = readViewerHtml();
        int index = 0;
        int index2 = 0;
        int index3 = 0;
        // Each placeholder is searched again after the previous replacement, because replacing
        // changes the array length and shifts later positions.
        index = indexOfBytes(shellHTML, 0, shellHTML.length, st0);
        // The whole placeholder is replaced by the decimal text of the value; archivesPath 3
        // becomes the bytes of "3".
        shellHTML = replaceBytes(shellHTML, index, st0, String.valueOf(archivesPath).getBytes());
        index2 = indexOfBytes(shellHTML, 0, shellHTML.length, st1);
        shellHTML = replaceBytes(shellHTML, index2, st1, String.valueOf(allContent).getBytes());
        index3 = indexOfBytes(shellHTML, 0, shellHTML.length, st2);
        // name is wrapped in double quotes as is, without escaping.
        shellHTML = replaceBytes(shellHTML, index3, st2, ("\"" + name + "\"").getBytes());
        // The HTML is always the first entry, named name + ".htm"; the files of EMBEDDED_FILES
        // follow in array order.
        writeEntry(bout, name + ".htm", shellHTML);

        for (int i = 0; i < EMBEDDED_FILES.length; i++) {
            writeEntry(bout, EMBEDDED_FILES[i], readResource(EMBEDDED_FILES[i]));
        }
        return bout.toByteArray();
    }

    /**
     * Builds a single HTML page for the SVG viewer by substituting the SVG file path and the
     * icon location into the viewer HTML template.
     *
     * @param svgName File path of the SVG file.
     * @param fileProtocol Base location prepended to {@code /crystalclear/svgviewer} for the icons.
     * @return the generated viewer HTML bytes.
     * @throws IOException If the template cannot be read.
     */
    public static byte[] buildViewerPage( final String svgName, String fileProtocol) throws IOException
    {
        final byte[] st0 = "\"\";//##PR##".getBytes();
        final byte[] st2 = "\"crystalclear/svgviewer\";//##IP##".getBytes();
        int index = 0, index2 = 0;
        byte[] shellHTML = readViewerHtml();
        // escape '#' characters of the file path reference embedded into the viewer HTML code
        String nameForHTML = svgName.replaceAll("#", "%23");
        // With fileProtocol "file:" this yields "\"file:/crystalclear/svgviewer\"", including the
        // quotes.
        String nameForIcons = "\"" + fileProtocol + "/crystalclear/svgviewer" + "\"";
        index2 = indexOfBytes(shellHTML, 0, shellHTML.length, st2);
        shellHTML = replaceBytes(shellHTML, index2, st2, nameForIcons.getBytes());
        index = indexOfBytes(shellHTML, 0, shellHTML.length, st0);
        shellHTML = replaceBytes(shellHTML, index, st0, ("\"" + nameForHTML + "\"").getBytes());
        return shellHTML;
    }

    /**
     * Writes one entry of the packaged archive to the given stream. The entry consists of
     * the file name length, the file name, the file bytes length and then the file bytes themselves
     * (the lengths in little endian).
     *
     * @param out Target stream.
     * @param name File name of the entry.
     * @param fileBytes The file contents.
     * @throws IOException If writing to {@code out} fails.
     */
    public static void writeEntry( OutputStream out, String name, byte[] fileBytes ) throws IOException
    {
        // Entry layout: a 4-byte little-endian length, the name bytes, a 4-byte little-endian
        // length, then the data. The first length is the byte count of the encoded name.
        byte[] nameBytes = name.getBytes();
        out.write(toLittleEndianBytes(nameBytes.length));
        out.write(nameBytes);
        out.write(toLittleEndianBytes(fileBytes.length));
        out.write(fileBytes);
    }

    /**
     * Converts an integer to its 4-byte little-endian representation.
     *
     * @param num The value to encode.
     * @return the 4 bytes (least significant byte first).
     */
    private static byte[] toLittleEndianBytes( int num )
    {
        // 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}; negative values keep their two's-complement
        // bits.
        byte[] shortBuf = new byte[4];
        shortBuf[3] = (byte)(num >> 24);
        shortBuf[2] = (byte)(num >> 16);
        shortBuf[1] = (byte)(num >> 8);
        shortBuf[0] = (byte)num;
        return shortBuf;
    }

    /**
     * Finds the index of the first occurrence of {@code needle} inside {@code data} between
     * {@code start} (inclusive) and {@code end} (exclusive).
     *
     * @param data Data to search in.
     * @param start Start index (inclusive).
     * @param end End index (exclusive).
     * @param needle Byte sequence to search for.
     * @return the index of the match, or {@code -1} if not found.
     */
    private static int indexOfBytes( byte[] data, int start, int end, byte[] needle )
    {
        // Starts stop before end - needle.length, so data[i + cnt] never reads past that bound.
        int limit = end - needle.length; // => do not follow too far
        for (int i = start; i < limit; i++) {
            // => first char equal
            if (data[i] == needle[0]) {
                // => compare the rest
                int cnt = 1;
                while (cnt < needle.length) {
                    if (data[i + cnt] != needle[cnt]) {
                        break;
                    }
                    ++cnt;
                }
                if (cnt >= needle.length) {
                    return i;
                }
            }
        }
        // -1 means the needle was not found in the range.
        return -1;
    }

    /**
     * Replaces the bytes of the {@code placeholder} sequence at {@code posHit} with
     * {@code replace}; the bytes before and after are copied.
     *
     * @param data Data to search in.
     * @param posHit Start index of the placeholder to replace.
     * @param placeholder List of bytes that are to be replaced.
     * @param replace The bytes inserted instead of {@code placeholder}.
     * @return a new array with the substitution applied.
     */
    private static byte[] replaceBytes( byte[] data, int posHit, byte[] placeholder, byte[] replace )
    {
        // The new length is the old length minus the placeholder plus the replacement: 100 bytes
        // with an 11-byte placeholder and a 1-byte replacement give 90.
        byte[] out = new byte[data.length - placeholder.length + replace.length];
        int j = 0;
        for (int i = 0; i < data.length; i++) {
            if (i < posHit) {
                out[j++] = data[i];
            }
            // The replacement is inserted once, at posHit.
            if (i == posHit) {
                for (int k = 0; k < replace.length; k++) {
                    out[j++] = replace[k];
                }
            }
            if (i >= posHit + placeholder.length) {
                out[j++] = data[i];
            }
        }
        return out;
    }

    /**
     * Begins a translated SVG group ({@code g} element) and writes the group start tag
     * with the given translation, including the closing angle bracket.
     *
     * @param out The destination ByteWriter.
     * @param startX x translation of the group.
     * @param startY y translation of the group.
     * @return closing {@code </g>} string as byte array.
     */
    public static byte[] beginTranslatedGroup( ByteWriter out, int startX, int startY )
    {
        // The caller must write the returned GROUP_END after the group content.
        out.write(GROUP_START);
        if (startX != 0 || startY != 0) {
            writeTransform(out, startX, startY, 0);
        }
        out.write(TAG_CLOSE);
        return GROUP_END;
    }

    /**
     * Escapes a string for XML ({@link XmlEscaper#escape(String)}) and converts it to UTF-8 bytes.
     *
     * @param str The string.
     * @return the UTF-8 bytes of the escaped string.
     * @throws UnsupportedEncodingException If UTF-8 is not supported.
     */
    private static byte[] encodeUtf8( String str ) throws UnsupportedEncodingException
    {
        // Escaping happens before encoding so that markup characters in the text cannot open or
        // close elements. "UTF8" is the Java alias of UTF-8, which every JVM supports.
        return XmlEscaper.escape(str).getBytes("UTF8");
    }

    /**
     * Converts a report font family name into a generic SVG font family
     * ({@code serif}, {@code monospace}, {@code sans-serif}) based on {@link FontFamilyMapper}.
     *
     * @param family The report font family name.
     * @return the matching generic SVG font family
     */
    private static String toSvgFontFamily( final String family )
    {
        String svgFamily = "serif";
        String ccFamily = FontFamilyMapper.toLogicalFontFamily(family);
        // Any other logical family, including an unknown one, stays serif.
        if (ccFamily.equals("MONOSPACED")) {
            svgFamily = "monospace";
        } else if (ccFamily.equals("SANSSERIF")) {
            svgFamily = "sans-serif";
        } else if (ccFamily.equals("SERIF")) {
            svgFamily = "serif";
        }
        return svgFamily;
    }

    /**
     * Writes the attribute start, the value and the closing quote.
     *
     * @param out The destination ByteWriter.
     * @param key The attribute start including the opening quote (e.g. {@link #TEXT_DECORATION_ATTR}).
     * @param value The attribute value.
     */
    private static void writeAttribute( ByteWriter out, byte[] key, byte[] value )
    {
        // key must already contain the opening quote; value is written unescaped.
        out.write(key);
        out.write(value);
        out.write(QUOTE);
    }

    /**
     * Writes a list of byte arrays to the destination ByteWriter in the given order.
     *
     * @param out The destination ByteWriter.
     * @param values Byte arrays to write (must not be {@code null}).
     */
    public static void writeAll( ByteWriter out, byte[][] values )
    {
        for (int i = 0; i < values.length; i++) {
            out.write(values[i]);
        }
    }

    /**
     * Writes a clip-path definition with an SVG rectangle ({@code rect}) and opens the clipped group
     * (with a link if {@code href} is set).
     *
     * @param out The destination ByteWriter.
     * @param name Name of the clip-path definition.
     * @param href Link target; no link is written if {@code null} or empty.
     * @param x Left coordinate in SVG units.
     * @param y Top coordinate in SVG units.
     * @param w Width in SVG units.
     * @param h Height in SVG units.
     * @return the closing tags that have to be written after the content.
     */
    public static byte[][] writeRectElement( ByteWriter out, String name, String href, int x, int y, int w, int h )
    {
        // result closes the clipPath and defs, then opens the optional link and the clipped group.
        // Writing it after the rect keeps the rect inside the clipPath.
        byte[][] result = beginLinkedGroup(out, name, href);
        out.write(RECT_START);
        writeBounds(out, x, y, w, h);
        out.write(TAG_CLOSE_EMPTY);
        writeAll(out, result);
        // The closing tags are returned in the reverse order of opening: </g> first, then </a>
        // only when a link was opened.
        if (href != null && href.length() > 0) {
            result = new byte[2][];
            result[1] = LINK_END;
        } else {
            result = new byte[1][];
        }
        result[0] = GROUP_END;
        return result;
    }

    /**
     * Begins a clip-path definition and returns the bytes that have to be written after its shape.
     *
     * @param out The destination ByteWriter.
     * @param name Name of the clip-path definition.
     * @return the bytes closing the clip-path definition and opening the clipped group.
     */
    private static byte[][] beginIdGroup( ByteWriter out, String name )
    {
        return beginLinkedGroup(out, name, (String)null);
    }

    /**
     * Begins a clip-path definition and returns the bytes that have to be written after its shape.
     * If a link is given, the clipped group is placed inside a link element.
     *
     * @param out The destination ByteWriter.
     * @param name Name of the clip-path definition.
     * @param href Link target; no link is written if {@code null} or empty.
     * @return the bytes closing the clip-path definition, opening the optional link and opening the clipped group.
     */
    private static byte[][] beginLinkedGroup( ByteWriter out, String name, String href )
    {
        byte[] nameBytes = ReportLogger.stringToBytes(name);
        out.write(DEFS_START);
        out.write(CLIP_PATH_START);
        writeAttribute(out, ID_ATTR, nameBytes);
        out.write(TAG_CLOSE);
        boolean isHref = href != null && href.length() > 0;
        // Without a link there are 9 parts: 2 closing tags and 7 for the clipped group start. A
        // link adds 4 more (start, target, quote, >), giving 13.
        int i = 9;
        byte[] hrefBytes = null;
        if (isHref) {
            try {
                hrefBytes = encodeUtf8(href);
            } catch (UnsupportedEncodingException ex) {
                ReportLogger.logException(ex);
            }
            i = 13;
        }
        byte[][] result = new byte[i][];
        i = 0;
        result[i++] = CLIP_PATH_END;
        result[i++] = DEFS_END;
        if (isHref) {
            result[i++] = LINK_START;
            result[i++] = hrefBytes;
            result[i++] = QUOTE;
            result[i++] = TAG_CLOSE;
        }
        result[i++] = GROUP_START;
        result[i++] = CLIP_PATH_ATTR;
        // URL_REF_START begins with the opening quote, so the sequence yields
        // clip-path="url(#name)".
        result[i++] = URL_REF_START;
        result[i++] = nameBytes;
        result[i++] = PAREN_CLOSE;
        result[i++] = QUOTE;
        result[i] = TAG_CLOSE;
        return result;
    }

    /**
     * Writes a color attribute ({@code name="#rrggbb"} or {@code name="none"}), including
     * a {@code name-opacity} attribute when alpha is less than 255, and the closing quote.
     *
     * @param out The destination ByteWriter.
     * @param name The attribute name ({@link #FILL_ATTR} or {@link #STROKE_ATTR}).
     * @param rgb The report color (red in the low byte); alpha {@code 0} = fully transparent.
     */
    private static void writeIntColorAttribute( ByteWriter out, byte[] name, int rgb )
    {
        out.write(name);
        out.write(EQUALS);
        out.write(QUOTE);
        // A report color with transparency 0 becomes none and gets no opacity attribute.
        if (ColorUtils.getTransparency(rgb) == 0) {
            out.write(NONE);
        } else {
            // Report colors keep red in the low byte, so the bytes are written in reverse order;
            // 0x0000FF gives #ff0000.
            out.write(HASH);
            out.writeHexByte(rgb & 0xff);
            out.writeHexByte(rgb >> 8 & 0xff);
            out.writeHexByte(rgb >> 16 & 0xff);
            int alpha = ColorUtils.getTransparency(rgb);
            // Below 255 the color value is closed and a separate opacity attribute follows; alpha
            // 128 gives 128 / 255, about 0.502.
            if (alpha < 255) {
                out.write(QUOTE);
                out.write(name);
                out.write(TRANSPARENCY_SUFFIX);
                out.write(EQUALS);
                out.write(QUOTE);
                out.writeFloat(alpha / 255.0f);
            }
        }
        // This quote closes either the color value or the opacity value, whichever was written
        // last.
        out.write(QUOTE);
    }

    /**
     * Writes a color attribute ({@code name="#rrggbb"} or {@code name="none"}), including
     * a {@code name-opacity} attribute when alpha is less than 255, and the closing quote.
     *
     * @param out The destination ByteWriter.
     * @param name The attribute name ({@link #FILL_ATTR} or {@link #STROKE_ATTR}).
     * @param color The color (alpha = 0 = fully transparent).
     */
    private static void writeColorAttribute( ByteWriter out, byte[] name, Color color )
    {
        out.write(name);
        out.write(EQUALS);
        out.write(QUOTE);
        // A null color and alpha 0 both give none.
        if (color == null || color.getAlpha() == 0) {
            out.write(NONE);
        } else {
            out.write(HASH);
            // getRGB packs ARGB with red in bits 16..23, so the shifts run opposite to
            // writeIntColorAttribute.
            int rgb = color.getRGB();
            out.writeHexByte(rgb >> 16 & 0xff);
            out.writeHexByte(rgb >> 8 & 0xff);
            out.writeHexByte(rgb & 0xff);
            int alpha = color.getAlpha();
            // The extra attribute name is the color attribute plus -opacity, for example "
            // fill-opacity".
            if (alpha < 255) {
                out.write(QUOTE);
                out.write(name);
                out.write(TRANSPARENCY_SUFFIX);
                out.write(EQUALS);
                out.write(QUOTE);
                out.writeFloat(alpha / 255.0f);
            }
        }
        out.write(QUOTE);
    }

    /**
     * Writes a float coordinate pair ({@code x,y}).
     *
     * @param out The destination ByteWriter.
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    private static void writePoint( ByteWriter out, float x, float y )
    {
        out.writeFloat(x);
        out.write(COMMA);
        out.writeFloat(y);
    }

    /**
     * Writes an integer coordinate pair ({@code x,y}).
     *
     * @param out The destination ByteWriter.
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    private static void writeIntPoint( ByteWriter out, int x, int y )
    {
        out.writeInt(x);
        out.write(COMMA);
        out.writeInt(y);
    }

    /**
     * Writes the background and the four border lines described by the given border properties.
     *
     * @param out The destination ByteWriter.
     * @param x Left coordinate in SVG units.
     * @param y Top coordinate in SVG units.
     * @param w Width in SVG units.
     * @param h Height in SVG units.
     * @param properties The border properties providing line styles and colors.
     * @param flag Not evaluated.
     */
    public static void writeBorder( ByteWriter out, int x, int y, int w, int h, BorderProperties properties, boolean flag )
    {
        int col = properties.getForeColor();
        int bottomStyle = properties.getBottomLineStyle();
        int topStyle = properties.getTopLineStyle();
        int rightStyle = properties.getRightLineStyle();
        writeBorderLines(out, x, y, w, h, properties.getLeftLineStyle(), rightStyle, topStyle, bottomStyle, col, properties.getBackColor());
    }

    /**
     * Writes the background rectangle and the four border lines of a box.
     *
     * @param out The destination ByteWriter.
     * @param x Left coordinate in SVG units.
     * @param y Top coordinate in SVG units.
     * @param w Width in SVG units.
     * @param h Height in SVG units.
     * @param leftPenStyle Line style of the left side (0 = none).
     * @param rightPenStyle Line style of the right side (0 = none).
     * @param topPenStyle Line style of the top side (0 = none).
     * @param bottomPenStyle Line style of the bottom side (0 = none).
     * @param fgColor Color of the lines.
     * @param bgColor Fill color of the background.
     */
    private static void writeBorderLines( ByteWriter out, int x, int y, int w, int h, int leftPenStyle, int rightPenStyle, int topPenStyle, int bottomPenStyle, int fgColor, int bgColor )
    {
        // The background comes first so that the four lines paint over it.
        writeFilledRect(out, x, y, w, h, -1, bgColor);

        // The border thickness is fixed at 20 regardless of the properties.
        int thickness = 20;
        int right = x + w;
        int bottom = y + h;
        writeStyledLine(out, x, y, right, y, topPenStyle, thickness, fgColor);
        writeStyledLine(out, x, bottom, right, bottom, bottomPenStyle, thickness, fgColor);
        writeStyledLine(out, x, y, x, bottom, leftPenStyle, thickness, fgColor);
        writeStyledLine(out, right, y, right, bottom, rightPenStyle, thickness, fgColor);
    }

    /**
     * Writes a cubic Bezier curve-to segment.
     *
     * @param out The destination ByteWriter.
     * @param coords {@link #writePathSegments(ByteWriter, PathIterator)}: [0][1] control point 1; [2][3] control
     *     point 2; [4][5] end point.
     */
    private static void writeCurveTo( ByteWriter out, float[] coords )
    {
        out.write(CURVE_TO);
        writePoint(out, coords[0], coords[1]);
        out.write(SPACE);
        writePoint(out, coords[2], coords[3]);
        out.write(SPACE);
        writePoint(out, coords[4], coords[5]);
    }

    /**
     * Writes a group using the {@code dropShadow} filter containing a filled rectangle
     * moved by 60 units to the right and bottom.
     *
     * @param out The destination ByteWriter.
     * @param x Left coordinate in SVG units.
     * @param y Top coordinate in SVG units.
     * @param w Width in SVG units.
     * @param h Height in SVG units.
     * @param backColor Shadow color (alpha 0 = fully transparent).
     * @param rx X radius of corners.
     * @param ry Y radius of corners.
     */
    public static void writeDropShadowGroup( ByteWriter out, int x, int y, int w, int h, int backColor, int rx, int ry )
    {
        out.write(GROUP_START);
        out.write(FILTER_DROP_SHADOW_ATTR);
        out.write(TAG_CLOSE);
        // The 60 unit shift matches shadowOffset in writeFramedRect, so the clip defined there
        // exposes only the part of this rectangle outside the element.
        x += 60;
        y += 60;
        // Outline color -1 and width 20 are used; backColor fills the shadow, and rx/ry only round
        // the corners when positive.
        writeRoundRect(out, x, y, w, h, 20, 1, -1, backColor, rx, ry);
        out.write(GROUP_END);
    }

    /**
     * Writes the bounds ({@code cx cy rx ry}) attributes of an SVG {@code ellipse} element.
     *
     * @param out The destination ByteWriter.
     * @param x Left coordinate of the bounding box.
     * @param y Top coordinate of the bounding box.
     * @param w Width of the ellipse bounding box.
     * @param h Height of the ellipse bounding box.
     */
    private static void writeEllipseBounds( ByteWriter out, int x, int y, int w, int h )
    {
        // Integer halves: with x 0 and w 101, cx and rx are both 50, so an odd size loses one
        // unit.
        int xc = x + w / 2;
        int yc = y + h / 2;
        int rx = w / 2;
        int ry = h / 2;
        writeIntAttribute(out, CX_ATTR, xc);
        writeIntAttribute(out, CY_ATTR, yc);
        writeIntAttribute(out, RX_ATTR, rx);
        writeIntAttribute(out, RY_ATTR, ry);
        // The ellipse stroke width is fixed at 10, regardless of any line settings.
        writeIntAttribute(out, STROKE_WIDTH_ATTR, 10);
    }

    /**
     * Writes the {@code fill="#rrggbb" stroke="#rrggbb"} attributes and their optional
     * opacity.
     *
     * @param out The destination ByteWriter.
     * @param fillColor The fill color.
     * @param strokeColor The stroke color.
     */
    private static void writeFillAndStroke( ByteWriter out, int fillColor, int strokeColor )
    {
        writeIntColorAttribute(out, FILL_ATTR, fillColor);
        writeIntColorAttribute(out, STROKE_ATTR, strokeColor);
    }

    /**
     * Writes the {@code fill="#rrggbb" stroke="#rrggbb"} attributes and their optional
     * opacity ({@code -opacity="0.n"}).
     *
     * @param out The destination ByteWriter.
     * @param fillPaint The paint used for filling.
     * @param strokePaint The paint used for stroking.
     */
    private static void writeFillAndStrokePaint( ByteWriter out, Paint fillPaint, Paint strokePaint )
    {
        writePaint(out, FILL_ATTR, fillPaint);
        writePaint(out, STROKE_ATTR, strokePaint);
    }

    /**
     * Writes the image defined by the bounds of the given {@link Rectangle2D}.
     *
     * @param out The destination ByteWriter.
     * @param data PNG image data bytes.
     * @param requestDataId Link target of the image; no link if {@code null} or empty.
     * @param bounds The bounds in which the image is written.
     */
    public static void writeImageRect( ByteWriter out, byte[] data, String requestDataId, final Rectangle2D bounds )
    {
        // The casts truncate toward zero: 10.9 becomes 10 and -0.5 becomes 0.
        int x = (int)bounds.getX();
        int y = (int)bounds.getY();
        int w = (int)bounds.getWidth();
        int h = (int)bounds.getHeight();
        writeImage(out, data, requestDataId, x, y, w, h);
    }

    /**
     * Writes the image clipped to its bounds. If there is no image data, a rectangle with a
     * cross is drawn as placeholder.
     *
     * @param out The destination ByteWriter.
     * @param imageBytes PNG image data bytes. If {@code null} or empty draws an X as placeholder.
     * @param requestDataId Link target of the image; no link if {@code null} or empty.
     * @param x Left coordinate in SVG units.
     * @param y Top coordinate in SVG units.
     * @param w Width in SVG units.
     * @param h Height in SVG units.
     */
    public static void writeImage( ByteWriter out, byte[] imageBytes, String requestDataId, int x, int y, int w, int h )
    {
        // The clip id is built from the bounds; x 100, y 200, w 300, h 400 give
        // "image100,200,300x400". Images with equal bounds get equal ids.
        String id = "image" + x + "," + y + "," + w + "x" + h;
        // The image or placeholder is written inside the clipped group that is opened here, and
        // end closes it afterwards.
        byte[][] end = writeRectElement(out, id, requestDataId, x, y, w, h);
        if (imageBytes != null && imageBytes.length > 0) {
            out.write(IMAGE_START);
            writeAttribute(out, PRESERVE_ASPECT_RATIO_ATTR, NONE);
            writeIntAttribute(out, X_ATTR, x);
            writeIntAttribute(out, Y_ATTR, y);
            writeIntAttribute(out, WIDTH_ATTR, w);
            writeIntAttribute(out, HEIGHT_ATTR, h);
            // The data is base64-encoded as is; the href prefix declares PNG whatever the bytes
            // contain.
            byte[] b64 = ByteConverter.toBase64(imageBytes);
            writeAttribute(out, IMAGE_DATA_ATTR, b64);
            out.write(TAG_CLOSE_EMPTY);
        } else {
            // The placeholder uses outline 255, which in the report color order (red in the low
            // byte) is red, plus two diagonals that form an X.
            writeFilledRect(out, x, y, w, h, 255, -1);
            writeLine(out, x, y, x + w, y + h, 255);
            writeLine(out, x, y + h, x + w, y, 255);
        }
        writeAll(out, end);
    }

    /**
     * Writes an integer attribute and the terminating quote.
     *
     * @param out The destination ByteWriter.
     * @param name The attribute name (for example {@link #X_ATTR}).
     * @param value The attribute value.
     */
    private static void writeIntAttribute( ByteWriter out, byte[] name, int value )
    {
        out.write(name);
        out.writeInt(value);
        out.write(QUOTE);
    }

    /**
     * Writes a simple solid line with the given colour.
     *
     * @param out The destination ByteWriter.
     * @param startX Start x in SVG units.
     * @param startY Start y in SVG units.
     * @param endX End x in SVG units.
     * @param endY End y in SVG units.
     * @param color The stroke color.
     */
    private static void writeLine( ByteWriter out, int startX, int startY, int endX, int endY, int color )
    {
        writeStyledLine(out, startX, startY, endX, endY, 1, 20, color);
    }

    /**
     * Draws a line with the given line style.
     *
     * @param out The destination ByteWriter.
     * @param x1 Start x in SVG units.
     * @param y1 Start y in SVG units.
     * @param x2 End x in SVG units.
     * @param y2 End y in SVG units.
     * @param lineStyle 0 = none, 1 = solid, 2 = double, 3 = long dashes, 4 = short dashes.
     * @param lineWidth The line width.
     * @param color The stroke color.
     */
    public static void writeStyledLine( ByteWriter out, int x1, int y1, int x2, int y2, int lineStyle, int lineWidth, int color )
    {
        writeLineSegments(out, x1, y1, x2, y2, lineStyle, lineWidth, color);
    }

    /**
     * Writes the line segments using the given line style and line width. A double line is
     * written as two single lines.
     *
     * @param out The destination ByteWriter.
     * @param x1 Start x in SVG units.
     * @param y1 Start y in SVG units.
     * @param x2 End x in SVG units.
     * @param y2 End y in SVG units.
     * @param lineStyle 0 = none, 1 = solid, 2 = double, 3 = long dashes, 4 = short dashes.
     * @param lineWidth The line width (1 if smaller).
     * @param color The stroke color.
     */
    private static void writeLineSegments( ByteWriter out, int x1, int y1, int x2, int y2, int lineStyle, int lineWidth, int color )
    {
        // The width is clamped before the style check, so zero or negative widths become 1.
        if (lineWidth < 1) {
            lineWidth = 1;
        }
        if (lineStyle == 0) {
            return;
        }
        // A double line becomes two solid lines moved lineWidth to each side. Only x1 == x2 counts
        // as vertical; every other line, diagonal included, is moved in y. A horizontal line at y
        // 100 with width 20 gives lines at 80 and 120.
        if (lineStyle == 2) {
            if (x1 == x2) {
                // The recursive calls use style 1, so recursion ends after one level.
                writeStyledLine(out, x1 - lineWidth, y1, x2 - lineWidth, y2, 1, lineWidth, color);
                writeStyledLine(out, x1 + lineWidth, y1, x2 + lineWidth, y2, 1, lineWidth, color);
            } else {
                writeStyledLine(out, x1, y1 - lineWidth, x2, y2 - lineWidth, 1, lineWidth, color);
                writeStyledLine(out, x1, y1 + lineWidth, x2, y2 + lineWidth, 1, lineWidth, color);
            }
        } else {
            out.write(LINE_START);
            writeIntColorAttribute(out, STROKE_ATTR, color);
            writeLineCoords(out, x1, y1, x2, y2);
            writeIntAttribute(out, STROKE_WIDTH_ATTR, lineWidth);
            // Style 1, and any other style besides 0, 2, 3 and 4, gets no dash pattern and stays
            // solid.
            writeDashPattern(out, lineStyle);
            writeIntColorAttribute(out, FILL_ATTR, -1);
            // Square caps extend each end by half the stroke width, so adjacent border lines meet
            // at the corners.
            writeAttribute(out, ReportLogger.stringToBytes(" stroke-linecap=\""), SQUARE_CAP);
            out.write(TAG_CLOSE_EMPTY);
        }
    }

    /**
     * Writes the line coordinates.
     *
     * @param out the destination ByteWriter.
     * @param x1 Start x in SVG units.
     * @param y1 Start y in SVG units.
     * @param x2 End x in SVG units.
     * @param y2 End y in SVG units.
     */
    private static void writeLineCoords( ByteWriter out, int x1, int y1, int x2, int y2 )
    {
        writeIntAttribute(out, X1_ATTR, x1);
        writeIntAttribute(out, Y1_ATTR, y1);
        writeIntAttribute(out, X2_ATTR, x2);
        writeIntAttribute(out, Y2_ATTR, y2);
    }

    /**
     * Selects and writes the dash pattern for a dashed line style.
     * Style 3 uses the long dash pattern, style 4 the short one.
     *
     * @param out the destination ByteWriter.
     * @param style 3 or 4; other values do nothing.
     */
    private static void writeDashPattern( ByteWriter out, int style )
    {
        // Any other style writes nothing, which leaves the line solid.
        if (style == 3) {
            writeDashStyle(out, DASH_PATTERN_3[0], DASH_PATTERN_3[1]);
        } else if (style == 4) {
            writeDashStyle(out, DASH_PATTERN_4[0], DASH_PATTERN_4[1]);
        }
    }

    /**
     * Writes the SVG dash style array from the given pattern values.
     *
     * @param out The destination output stream.
     * @param dash Dash length.
     * @param gap Gap length after the dash.
     */
    private static void writeDashStyle( ByteWriter out, int dash, int gap )
    {
        out.write(STYLE_ATTR);
        out.write(STROKE_DASHARRAY_ATTR);
        // Style 3 writes style=" stroke-dasharray:160,80", in SVG units and independent of the
        // line width.
        writeIntPoint(out, dash, gap);
        out.write(QUOTE);
    }

    /**
     * Writes a line-to path segment.
     *
     * @param out The destination output stream.
     * @param x End x coordinate.
     * @param y End y coordinate.
     */
    private static void writeLineTo( ByteWriter out, float x, float y )
    {
        out.write(LINE_TO);
        writePoint(out, x, y);
    }

    /**
     * Writes a move-to path segment.
     *
     * @param out The destination output stream.
     * @param x Target x coordinate.
     * @param y Target y coordinate.
     */
    private static void writeMoveTo( ByteWriter out, float x, float y )
    {
        out.write(MOVE_TO);
        writePoint(out, x, y);
    }

    /**
     * Begins a text element and writes position, font, fill and decoration attributes.
     *
     * @param out The destination output stream.
     * @param x Text x coordinate in SVG units.
     * @param y Text y coordinate in SVG units.
     * @param angle Text rotation angle in degrees (0 = no rotation).
     * @param fontFamily Report font-family name (may be {@code null}).
     * @param fontStyle Font style flags: 1 = bold, 2 = italic, 4 = underline, 8 = strikethrough.
     * @param fontSize Font size in SVG units (negative if unset).
     * @param color The fill color of the text.
     * @return a two or three element array with the closing tags of the text element
     *         (includes {@code &lt;/tspan&gt;&lt;/text&gt;&lt;/g&gt;}).
     */
    private static byte[][] beginTextElement( ByteWriter out, int x, int y, int angle, String fontFamily, int fontStyle, int fontSize, int color )
    {
        byte[][] result = null;
        out.write(GROUP_START);
        // The text position always goes into the group transform, and the text itself sits at 0,0
        // inside that group. Any rotation therefore pivots around the given x,y.
        writeTransform(out, x, y, angle);
        out.write(TAG_CLOSE);
        out.write(TEXT_START);
        if (fontFamily != null) {
            out.write(FONT_FAMILY_ATTR);
            // "SansSerif" is not repeated because the generic family follows. Any other family F
            // gives "F,<generic>".
            if (!fontFamily.equals("SansSerif")) {
                writeUtf8(out, fontFamily);
                out.write(COMMA);
            }
            writeUtf8(out, toSvgFontFamily(fontFamily));
            out.write(QUOTE);
        }
        // A negative size writes no font-size, so the inherited size applies.
        if (fontSize >= 0) {
            writeIntAttribute(out, FONT_SIZE_ATTR, fontSize);
        }
        writeIntColorAttribute(out, FILL_ATTR, color);
        // Font.getStyle() only yields BOLD = 1 and ITALIC = 2, so text from writeTextFont never
        // gets underline or strikethrough.
        boolean bold = (fontStyle & 1) > 0;
        boolean italic = (fontStyle & 2) > 0;
        boolean underline = (fontStyle & 4) > 0;
        boolean strike = (fontStyle & 8) > 0;
        // Only one text-decoration value is written on the text element; underline takes
        // precedence, and a strikethrough together with it is added by the tspan below.
        if (underline) {
            writeAttribute(out, TEXT_DECORATION_ATTR, UNDERLINE);
        } else if (strike) {
            writeAttribute(out, TEXT_DECORATION_ATTR, LINE_THROUGH);
        }
        if (bold) {
            writeAttribute(out, FONT_WEIGHT_ATTR, FONT_BOLD);
        }
        if (italic) {
            writeAttribute(out, FONT_STYLE_ATTR, ITALIC);
        }
        out.write(TAG_CLOSE);
        // The closing tags are returned innermost first: </tspan> if opened, then </text>, then
        // </g>.
        if (strike && underline) {
            out.write(TSPAN_START);
            writeAttribute(out, TEXT_DECORATION_ATTR, LINE_THROUGH);
            out.write(TAG_CLOSE);
            result = new byte[3][];
            result[0] = TSPAN_END;
            result[1] = TEXT_END;
            result[2] = GROUP_END;
        } else {
            result = new byte[2][];
            result[0] = TEXT_END;
            result[1] = GROUP_END;
        }
        return result;
    }

    /**
     * Writes an SVG ellipse element.
     *
     * @param out The destination output stream.
     * @param x Left coordinate of the bounding box in SVG units.
     * @param y Top coordinate of the bounding box in SVG units.
     * @param w Width of the bounding box in SVG units.
     * @param h Height of the bounding box in SVG units.
     * @param strokeColor Stroke color of the ellipse.
     * @param fillColor Fill color of the ellipse.
     */
    public static void writeEllipse( ByteWriter out, int x, int y, int w, int h, int strokeColor, int fillColor )
    {
        out.write(ELLIPSE_START);
        writeFillAndStroke(out, fillColor, strokeColor);
        writeEllipseBounds(out, x, y, w, h);
        out.write(TAG_CLOSE_EMPTY);
    }

    /**
     * Writes the SVG document start: the XML header to {@code prefix} and the {@code svg} root element
     * plus a {@code defs} section with the drop-shadow filter to {@code out}. If {@code withHeader} is false,
     * only an empty group is written to {@code prefix}.
     *
     * @param out The destination ByteWriter for the root element and the defs.
     * @param prefix The destination ByteWriter for the XML header.
     * @param withHeader If {@code false}, only an empty group is written.
     * @param viewX The document width; divided by 567 for the width in cm.
     * @param viewY The document height; divided by 567 for the height in cm.
     */
    public static void writeDocumentHeader( ByteWriter out, ByteWriter prefix, boolean withHeader, int viewX, int viewY )
    {
        if (withHeader) {
            // reset discards earlier content of out, so the svg root element comes first. The XML
            // header goes to prefix instead.
            out.reset();
            prefix.write(XML_HEADER);
            out.write(SVG_START);
            out.write(WIDTH_ATTR);
            // 567 units make one centimeter, so viewX 11907 gives width 21.0cm.
            out.writeFloat(viewX / 567.0f);
            out.write(CM_UNIT_END);
            out.write(HEIGHT_ATTR);
            out.writeFloat(viewY / 567.0f);
            out.write(CM_UNIT_END);
            // The viewBox keeps the raw units, so all content coordinates stay in report units.
            out.writeString(" viewBox=\"0 0 " + viewX + " " + viewY + "\"");
            out.write(TAG_CLOSE);
            out.write(DEFS_START);
            // This is the only definition of the dropShadow filter; writeDropShadowGroup refers to
            // it by id.
            out.write(DROP_SHADOW_FILTER);
            out.write(DEFS_END);
        } else {
            // Without a header, prefix only receives an empty group.
            prefix.write(GROUP_START);
            prefix.write(TAG_CLOSE);
            prefix.write(GROUP_END);
        }
    }

    /**
     * Writes the closing {@code &lt;/svg&gt;} of the document.
     *
     * @param out The destination output stream.
     */
    public static void writeDocumentEnd( ByteWriter out )
    {
        out.write(SVG_END);
    }

    /**
     * Writes a color attribute from a {@link Paint}. For {@link GradientPaint} the start color is
     * used; other non-{@link Color} paints are ignored.
     *
     * @param out The destination output stream.
     * @param name Attribute name (for example {@link #FILL_ATTR}).
     * @param paint The paint to write (may be {@code null}).
     */
    private static void writePaint( ByteWriter out, byte[] name, Paint paint )
    {
        // Casting null to Color is allowed and writes none. A paint that is neither Color nor
        // GradientPaint writes no attribute, so the SVG default applies.
        if (paint == null || paint instanceof Color) {
            writeColorAttribute(out, name, (Color)paint);
        } else if (paint instanceof GradientPaint) {
            GradientPaint gp = (GradientPaint)paint;
            writeColorAttribute(out, name, gp.getColor1());
        }
    }

    /**
     * Writes a generic SVG {@code path} element with the given fill and stroke paint.
     *
     * @param out The destination output stream.
     * @param path Path iterator describing the shape.
     * @param fillPaint Paint used for filling (may be {@code null}).
     * @param strokePaint Paint used for stroking (may be {@code null}).
     */
    public static void writePath( ByteWriter out, PathIterator path, Paint fillPaint, Paint strokePaint )
    {
        out.write(PATH_START);
        writePathSegments(out, path);
        out.write(QUOTE);
        writeFillAndStrokePaint(out, fillPaint, strokePaint);
        out.write(TAG_CLOSE_EMPTY);
    }

    /**
     * Converts a {@link PathIterator} to SVG path commands ({@code M}, {@code L}, {@code Q}, {@code C}, {@code z}).
     *
     * @param out The destination output stream.
     * @param path Path iterator describing the shape.
     */
    private static void writePathSegments( ByteWriter out, PathIterator path )
    {
        float[] coords = new float[6];
        // currentSegment is read before next(). The 6-float array holds the largest segment, a
        // cubic curve, and is reused for every segment.
        while (path.isDone() == false) {
            int segmentType = path.currentSegment(coords);
            path.next();
            switch (segmentType) {
                case PathIterator.SEG_MOVETO:
                    writeMoveTo(out, coords[0], coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    writeLineTo(out, coords[0], coords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    writeQuadTo(out, coords);
                    break;
                case PathIterator.SEG_CUBICTO:
                    writeCurveTo(out, coords);
                    break;
                case PathIterator.SEG_CLOSE:
                    // z has no leading space; the preceding number ends before it.
                    out.write(CLOSE_PATH);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes a quadratic Bezier curve-to segment.
     *
     * @param out The destination output stream.
     * @param coords {@link #writePathSegments(ByteWriter, PathIterator)}: [0][1] control point;
     *     [2][3] end point.
     */
    private static void writeQuadTo( ByteWriter out, float[] coords )
    {
        out.write(QUAD_TO);
        writePoint(out, coords[0], coords[1]);
        out.write(SPACE);
        writePoint(out, coords[2], coords[3]);
    }

    /**
     * Writes a filled rectangle with a solid outline of width 20.
     *
     * @param out The destination ByteWriter.
     * @param x Left coordinate in SVG units.
     * @param y Top coordinate in SVG units.
     * @param w Width in SVG units.
     * @param h Height in SVG units.
     * @param foreColor Outline stroke color.
     * @param backColor Fill color (alpha 0 = fully transparent).
     */
    public static void writeFilledRect( ByteWriter out, int x, int y, int w, int h, int foreColor, int backColor )
    {
        // Writes width 20, style 1 (no dash) and radius 0, so no rx or ry attribute is written.
        writeRoundRect(out, x, y, w, h, 20, 1, foreColor, backColor, 0, 0);
    }

    /**
     * Writes a filled round rectangle. Nothing is written if both colors are fully transparent.
     *
     * @param out The destination ByteWriter.
     * @param x Left coordinate in SVG units.
     * @param y Top coordinate in SVG units.
     * @param w Width in SVG units.
     * @param h Height in SVG units.
     * @param lineWidth Stroke width (1 if smaller).
     * @param lineStyle Outline stroke line style.
     * @param foreColor Outline stroke color.
     * @param backColor Fill color (alpha 0 = fully transparent).
     * @param rx X radius of corners.
     * @param ry Y radius of corners.
     */
    public static void writeRoundRect( ByteWriter out, int x, int y, int w, int h, int lineWidth, int lineStyle, int foreColor, int backColor, int rx, int ry )
    {
        // Nothing is written when both colors have transparency 0.
        if (ColorUtils.getTransparency(foreColor) != 0 || ColorUtils.getTransparency(backColor) != 0) {
            if (lineWidth < 1) {
                lineWidth = 1;
            }
            out.write(RECT_START);
            writeIntAttribute(out, X_ATTR, x);
            writeIntAttribute(out, Y_ATTR, y);
            writeIntAttribute(out, WIDTH_ATTR, w);
            writeIntAttribute(out, HEIGHT_ATTR, h);
            writeIntAttribute(out, STROKE_WIDTH_ATTR, lineWidth);
            writeDashPattern(out, lineStyle);
            writeFillAndStroke(out, backColor, foreColor);
            // rx and ry are written only when positive, which leaves the corners square otherwise.
            if (rx > 0) {
                writeIntAttribute(out, RX_ATTR, rx);
            }
            if (ry > 0) {
                writeIntAttribute(out, RY_ATTR, ry);
            }
            out.write(TAG_CLOSE_EMPTY);
        }
    }

    /**
     * Writes the bounds ({@code x y width height}) attributes of an SVG element.
     *
     * @param out The destination ByteWriter.
     * @param x Left coordinate of the bounding box in SVG units.
     * @param y Top coordinate of the bounding box in SVG units.
     * @param w Width of the bounding box in SVG units.
     * @param h Height of the bounding box in SVG units.
     */
    private static void writeBounds( ByteWriter out, int x, int y, int w, int h )
    {
        writeIntAttribute(out, X_ATTR, x);
        writeIntAttribute(out, Y_ATTR, y);
        writeIntAttribute(out, WIDTH_ATTR, w);
        writeIntAttribute(out, HEIGHT_ATTR, h);
    }

    /**
     * Writes text with a Swing {@link Font}.
     *
     * @param out The destination output stream.
     * @param text Text to write.
     * @param x Text x coordinate in SVG units.
     * @param y Text y coordinate in SVG units.
     * @param angle Text rotation angle in degrees.
     * @param font Swing {@link Font} providing family, style and size.
     * @param fontColor Text fill color.
     */
    public static void writeTextFont( ByteWriter out, String text, int x, int y, int angle, Font font, int fontColor )
    {
        writeTextRun(out, text, x, y, angle, font.getName(), font.getStyle(), font.getSize(), fontColor);
    }

    /**
     * Writes a text run with the color, style and font of a {@link TextRun}.
     *
     * @param out The destination output stream.
     * @param text Text to write.
     * @param x Text x coordinate in SVG units.
     * @param y Text y coordinate in SVG units.
     * @param angle Text rotation angle in degrees.
     * @param run {@link TextRun} providing color, style flags and the {@link FontDescriptor}.
     */
    public static void writeTextStyle( ByteWriter out, String text, int x, int y, int angle, TextRun run )
    {
        int fontColor = run.getFontColor();
        FontDescriptor font = run.getFont();
        int fontSize = font.getSize();
        writeTextRun(out, text, x, y, angle, font.getFamily(), run.getFontStyle(), fontSize, fontColor);
    }

    /**
     * Writes a single text run and closes the text group with {@link #writeAll}.
     *
     * @param out The destination output stream.
     * @param text Text to write.
     * @param x Text x coordinate in SVG units.
     * @param y Text y coordinate in SVG units.
     * @param angle Text rotation angle in degrees.
     * @param fontFamily Report font-family name (may be {@code null}).
     * @param fontStyle Font style flags: 1 = bold, 2 = italic, 4 = underline, 8 = strikethrough.
     * @param fontSize Font size in SVG units (negative if unset).
     * @param fontColor Text fill color.
     */
    public static void writeTextRun( ByteWriter out, String text, int x, int y, int angle, String fontFamily, int fontStyle, int fontSize, int fontColor )
    {
        // end must be written after the text, in array order, to close the tspan, text and group.
        byte[][] end = beginTextElement(out, x, y, angle, fontFamily, fontStyle, fontSize, fontColor);
        writeUtf8(out, text);
        writeAll(out, end);
    }

    /**
     * Writes a clip path covering the area of a rectangle moved by 60 units to the right and bottom
     * minus the area of the rectangle moved by 15 units to the left and top, and opens the clipped group.
     *
     * @param out The destination output stream.
     * @param name Name of the clip-path definition.
     * @param x Left coordinate of the rectangle in SVG units.
     * @param y Top coordinate of the rectangle in SVG units.
     * @param w Width of the rectangle in SVG units.
     * @param h Height of the rectangle in SVG units.
     * @param arcw Width of the corner arcs; a rounded rectangle is used if this or {@code arch} is positive.
     * @param arch Height of the corner arcs.
     * @return the closing {@code &lt;/g&gt;} string as byte array.
     */
    public static byte[] writeFramedRect( ByteWriter out, String name, int x, int y, int w, int h, int arcw, int arch )
    {
        // end closes the clipPath and defs and opens the clipped group, so it must follow the
        // path. The returned GROUP_END must be written by the caller after the clipped content.
        byte[][] end = beginIdGroup(out, name);
        out.write(PATH_START);
        int xOffset = 15;
        int yOffset = 15;
        // This 60 must match the 60 added in writeDropShadowGroup. If the two differ, the clip
        // hole no longer lines up with the shadow rectangle.
        int shadowOffset = 60;
        RectangularShape shapeOuter, shapeInner;
        if (arcw <= 0 && arch <= 0) {
            shapeOuter = new Rectangle2D.Float(x - xOffset, y - yOffset, w, h);
            shapeInner = new Rectangle2D.Float(x + shadowOffset, y + shadowOffset, w, h);
        } else {
            shapeOuter = new RoundRectangle2D.Float(x - xOffset, y - yOffset, w, h, arcw, arch);
            shapeInner = new RoundRectangle2D.Float(x + shadowOffset, y + shadowOffset, w, h, arcw, arch);
        }
        // The clip is the shifted shadow rectangle minus the element rectangle. For x 0 and w 100,
        // the strip 60..160 minus -15..85 leaves the shadow visible only where the element does
        // not cover it.
        Area area = new Area(shapeInner);
        area.subtract(new Area(shapeOuter));
        // A null transform yields the area outline in its own, untransformed coordinates.
        writePathSegments(out, area.getPathIterator(null));
        out.write(QUOTE);
        out.write(TAG_CLOSE_EMPTY);
        writeAll(out, end);
        return GROUP_END;
    }

    /**
     * Writes a string XML-escaped as UTF-8 encoded bytes to the destination ByteWriter.
     *
     * @param out The destination output stream.
     * @param str The string to write.
     */
    private static void writeUtf8( ByteWriter out, String str )
    {
        try {
            // If encoding fails, nothing is written for this string.
            out.write(encodeUtf8(str));
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 should be always supported
        }
    }

    /**
     * Writes a translation and optional rotation ({@code rotate}) transform attribute.
     *
     * @param out The destination output stream.
     * @param transX Translation in x in SVG units.
     * @param transY Translation in y in SVG units.
     * @param rotate Rotation angle in degrees (0 = no rotation).
     */
    private static void writeTransform( ByteWriter out, int transX, int transY, int rotate )
    {
        // No transform attribute is written when both translation and rotation are zero.
        if (transX != 0 || transY != 0 || rotate != 0) {
            out.write(TRANSFORM_ATTR);
            out.write(TRANSLATE_START);
            writeIntPoint(out, transX, transY);
            out.write(PAREN_CLOSE);
            // Rotate follows translate in the same list, so the content turns about the translated
            // origin, which is the text position, and not about the document origin.
            if (rotate != 0) {
                out.write(ROTATE_START);
                // SVG rotates clockwise because the y axis points down, so the angle is written as
                // 360 - angle. An angle of 90 becomes rotate(270), which turns the text 90 degrees
                // counter-clockwise on screen.
                out.writeInt(360 - rotate);
                out.write(PAREN_CLOSE);
            }
            out.write(QUOTE);
        }
    }

    /**
     * Writes a full affine {@code matrix} transform attribute.
     *
     * @param out The destination output stream.
     * @param transform The affine transform to write (ignored if identity).
     */
    private static void writeMatrixTransform( ByteWriter out, AffineTransform transform )
    {
        // An identity transform writes no attribute, so the group start stays bare.
        if (!transform.isIdentity()) {
            out.write(TRANSFORM_ATTR);
            out.write("matrix(".getBytes());
            double[] matrix = new double[6];
            // getMatrix returns m00, m10, m01, m11, m02, m12, the same order as SVG
            // matrix(a,b,c,d,e,f).
            transform.getMatrix(matrix);
            out.writeDouble(matrix[0], 6);
            for (int i = 1; i < matrix.length; i++) {
                double d = matrix[i];
                out.write(COMMA);
                out.writeDouble(d, 6);
            }
            out.write(PAREN_CLOSE);
            out.write(QUOTE);
        }
    }

    /**
     * Writes the background, the border lines and the optional drop shadow of a report element.
     *
     * @param out The destination ByteWriter.
     * @param elem The element providing colors, line styles and the drop shadow flag.
     * @param x Left coordinate in SVG units.
     * @param y Top coordinate in SVG units.
     * @param w Width in SVG units.
     * @param h Height in SVG units.
     * @param lineWidth Width of the border lines.
     * @param name Name of the clip-path definition used for the drop shadow.
     */
    public static void writeElementBorders( ByteWriter out, Element elem, int x, int y, int w, int h, int lineWidth, String name )
    {
        int backColor = elem.getBackColor();
        int bottomLine = elem.getBottomLineStyle();
        int topLine = elem.getTopLineStyle();
        int rightLine = elem.getRightLineStyle();
        int leftLine = elem.getLeftLineStyle();
        // a set side widens the outer bounds by half the line width
        int lineWidthAdd = lineWidth / 2;
        // A double side reserves two line widths for the gap and its second line; with width 20
        // that is 40.
        int lineWidth2 = 2 * lineWidth;
        int deltaL = 0, deltaT = 0, deltaB = 0, deltaR = 0;
        if (rightLine != 0) {
            deltaR += lineWidthAdd;
        }
        if (topLine != 0) {
            deltaT += lineWidthAdd;
        }
        if (leftLine != 0) {
            deltaL += lineWidthAdd;
        }
        if (bottomLine != 0) {
            deltaB += lineWidthAdd;
        }
        // a double line needs room for the second line
        boolean isTopRedux = topLine == 2;
        if (isTopRedux) {
            deltaT += lineWidth2;
        }
        boolean isRightRedux = rightLine == 2;
        if (isRightRedux) {
            deltaR += lineWidth2;
        }
        boolean isLeftRedux = leftLine == 2;
        if (isLeftRedux) {
            deltaL += lineWidth2;
        }
        boolean isBottomRedux = bottomLine == 2;
        if (isBottomRedux) {
            deltaB += lineWidth2;
        }
        // Example with lineWidth 20, x 1000, w 500, single left and right lines and a double top
        // line: lineWidthAdd is 10, deltaL = deltaR = 10 and deltaT = 10 + 40 = 50. That gives
        // nrmX 990 and nrmW 520, and the outer top line sits at y - 50 while the inner one sits at
        // y.
        int nrmW = w + deltaL + deltaR;
        int nrmH = h + deltaT + deltaB;
        int nrmX = x - deltaL;
        int nrmY = y - deltaT;
        // The lin* values undo the deltas again, so linX1/linY1 always equal x/y and linX2/linY2
        // equal x + w / y + h. The inner line of a double side therefore lies on the original
        // bounds.
        int linX1 = nrmX + deltaL;
        int linY1 = nrmY + deltaT;
        int linX2 = nrmX + nrmW - deltaR;
        int linY2 = nrmY + nrmH - deltaB;

        // The background is written before the lines so they paint on top of it; it grows by half
        // a line width in each direction.
        writeFilledRect(out, linX1, linY1, w + lineWidthAdd, h + lineWidthAdd, -1, backColor);

        int fgColor = elem.getForeColor();
        int shadowColor = fgColor;
        // Only a fore color other than -1 is converted. It keeps its red, green and blue and gets
        // alpha 128, which writeIntColorAttribute emits as opacity 128 / 255, about 0.502. For -1
        // the value is passed on unchanged.
        if (fgColor != -1) {
            Color rgb = RDC.toJavaColor(fgColor);
            Color color = new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), 128);
            shadowColor = RDC.toCcColor(color);
        }

        // Draw all four sides; a double line is drawn as an outer and an inner single line.
        // Top
        if (isTopRedux) {
            writeStyledLine(out, nrmX, nrmY, nrmX + nrmW, nrmY, 1, lineWidth, fgColor);
            writeStyledLine(out, linX1, linY1, linX2, linY1, 1, lineWidth, fgColor);
        } else {
            writeStyledLine(out, nrmX, nrmY, nrmX + nrmW, nrmY, topLine, lineWidth, fgColor);
        }
        // Left
        if (isLeftRedux) {
            writeStyledLine(out, nrmX, nrmY, nrmX, nrmY + nrmH, 1, lineWidth, fgColor);
            writeStyledLine(out, linX1, linY1, linX1, linY2, 1, lineWidth, fgColor);
        } else {
            writeStyledLine(out, nrmX, nrmY, nrmX, nrmY + nrmH, leftLine, lineWidth, fgColor);
        }
        // Bottom
        if (isBottomRedux) {
            writeStyledLine(out, nrmX, nrmY + nrmH, nrmX + nrmW, nrmY + nrmH, 1, lineWidth, fgColor);
            writeStyledLine(out, linX1, linY2, linX2, linY2, 1, lineWidth, fgColor);
        } else {
            writeStyledLine(out, nrmX, nrmY + nrmH, nrmX + nrmW, nrmY + nrmH, bottomLine, lineWidth, fgColor);
        }
        // Right
        if (isRightRedux) {
            writeStyledLine(out, nrmX + nrmW, nrmY, nrmX + nrmW, nrmY + nrmH, 1, lineWidth, fgColor);
            writeStyledLine(out, linX2, linY1, linX2, linY2, 1, lineWidth, fgColor);
        } else {
            writeStyledLine(out, nrmX + nrmW, nrmY, nrmX + nrmW, nrmY + nrmH, rightLine, lineWidth, fgColor);
        }

        // if the element has a drop shadow, write a rectangle as shadow
        if (elem.isDropShadow()) {
            // Clip region: the shadow area without the area of the element
            byte[] end = writeFramedRect(out, name, nrmX, nrmY, nrmW + lineWidthAdd, nrmH + lineWidthAdd, 0, 0);
            // Draw the shadow
            writeDropShadowGroup(out, nrmX, nrmY, nrmW, nrmH, shadowColor, 0, 0);
            // write the end element
            out.write(end);
        }
    }

    /**
     * Begins a transformation group and writes the transform attribute.
     *
     * @param out The destination output stream.
     * @param transform Affine transform to apply to the group.
     */
    public static void writeTransformGroup( ByteWriter out, AffineTransform transform )
    {
        // The caller closes this group with writeGroupEnd.
        out.write(GROUP_START);
        writeMatrixTransform(out, transform);
        out.write(TAG_CLOSE);
    }

    /**
     * Writes the closing {@code &lt;/g&gt;} of a group.
     *
     * @param out The destination output stream.
     */
    public static void writeGroupEnd( ByteWriter out )
    {
        out.write(GROUP_END);
    }


}
