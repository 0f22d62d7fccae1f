package com.inet.report.svg;

import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.config.font.FontUtils;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.util.Base64;
import com.inet.report.util.MemoryStream;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.XMLWriter;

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
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * This class contains common methods to write SVG files.
 */
public class SVGUtils {

    private static final byte[] BOLD = BaseUtils.getBytes("bold");
    private static final byte[] BORDER = BaseUtils.getBytes(" stroke");
    private static final byte[] CLIP_PATH = BaseUtils.getBytes(" clip-path=");
    private static final byte[] CLIP_PATH_END = BaseUtils.getBytes("\n</clipPath>");
    private static final byte[] CLIP_PATH_START_OPEN = BaseUtils.getBytes("\n<clipPath  clip-rule=\"evenodd\"");
    private static final byte[] CLOSE_EMPTY_TAG = BaseUtils.getBytes("/>");
    private static final byte[] CLOSE_TAG = BaseUtils.getBytes(">");
    private static final byte[] CLOSING_PAREN = BaseUtils.getBytes(")");
    private static final byte[] CM = BaseUtils.getBytes("cm\"");
    private static final byte[] COMMA = BaseUtils.getBytes(",");
    private static final byte[] CUBIC_TO_ABSOLUTE = BaseUtils.getBytes(" C");
    private static final byte[] CX = BaseUtils.getBytes(" cx=\"");
    private static final byte[] CY = BaseUtils.getBytes(" cy=\"");
    private static final int[] DASHARRAY_DASHED = new int[] { 160, 80 };
    private static final int[] DASHARRAY_DOTTED = new int[] { 40, 40 };
    private static final byte[] DECORATION = BaseUtils.getBytes(" text-decoration=\"");
    private static final byte[] DEFS_END = BaseUtils.getBytes("\n</defs>");
    private static final byte[] DEFS_START = BaseUtils.getBytes("\n<defs>");
    private static final byte[] DROP_SHADOW_DEF = BaseUtils
            .getBytes("\n<filter id=\"dropShadow\">\n<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"15\" result=\"shadow\" />\n</filter>");
    private static final byte[] DROP_SHADOW_FILTER = BaseUtils.getBytes(" filter=\"url(#dropShadow)\" ");
    private static final byte[] ELLIPSE_START_OPEN = BaseUtils.getBytes("\n<ellipse");
    private static final byte[] EQUALS = BaseUtils.getBytes("=");
    private static final byte[] FILL = BaseUtils.getBytes(" fill");
    private static final byte[] FONT_NAME = BaseUtils.getBytes(" font-family=\"");
    private static final byte[] FONT_SIZE = BaseUtils.getBytes(" font-size=\"");
    private static final byte[] FONT_STYLE = BaseUtils.getBytes(" font-style=\"");
    private static final byte[] FONT_WEIGHT = BaseUtils.getBytes(" font-weight=\"");
    private static final byte[] G_END = BaseUtils.getBytes("\n</g>");
    private static final byte[] G_START_OPEN = BaseUtils.getBytes("\n<g");
    private static final byte[] HASH = BaseUtils.getBytes("#");
    private static final byte[] HEIGHT = BaseUtils.getBytes(" height=\"");
    private static final byte[] ID = BaseUtils.getBytes(" id=\"");
    private static final byte[] IMAGE_DATA = BaseUtils.getBytes(" xlink:href=\"data:image/png;base64,");
    private static final byte[] IMAGE_START_OPEN = BaseUtils.getBytes("\n<image");
    private static final byte[] ITALIC = BaseUtils.getBytes("italic");
    private static final byte[] LINE_START_OPEN = BaseUtils.getBytes("\n<line");
    private static final byte[] LINE_THROUGH = BaseUtils.getBytes("line-through");
    private static final byte[] LINE_TO_ABSOLUTE = BaseUtils.getBytes(" L");
    private static final byte[] LINE_TO_RELATIVE = BaseUtils.getBytes(" l");
    private static final byte[] LINE_WIDTH = BaseUtils.getBytes(" stroke-width=\"");
    private static final int LINE_WIDTH_DEFAULT_TWIPS = 20; // TWIPS = 1/20
    // points (1pt = 1/72"
    private static final byte[] LOCAL_URI = BaseUtils.getBytes("\"url(#");
    private static final byte[] MOVE_TO_ABSOLUTE = BaseUtils.getBytes(" M");
    private static final byte[] NONE = BaseUtils.getBytes("none");
    private static final byte[] PAGE_FOOTER = BaseUtils.getBytes("\n</svg>\n");
    private static final byte[] PAGE_HEADER = BaseUtils
            .getBytes("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<svg xmlns=\"http://www.w3.org/2000/svg\" "
                    + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"");
    private static final byte[] PATH_CLOSE_LAST_SEGMENT = BaseUtils.getBytes("z");
    private static final byte[] PATH_START_OPEN = BaseUtils.getBytes("\n<path d=\"");
    private static final byte[] PRESERVE_ASPECT_RATIO = BaseUtils.getBytes(" preserveAspectRatio=\"");
    private static final byte[] QUAD_TO_ABSOLUTE = BaseUtils.getBytes(" Q");
    private static final byte[] QUOTE = BaseUtils.getBytes("\"");
    private static final byte[] RECT_START_OPEN = BaseUtils.getBytes("\n<rect");
    private static final byte[] ROTATE = BaseUtils.getBytes(" rotate(");
    private static final byte[] RX = BaseUtils.getBytes(" rx=\"");
    private static final byte[] RY = BaseUtils.getBytes(" ry=\"");
    private static final byte[] SPACE = BaseUtils.getBytes(" ");
    private static final byte[] STROKE_DASH_ARRAY = BaseUtils.getBytes(" stroke-dasharray:");
    private static final byte[] STYLE = BaseUtils.getBytes(" style=\"");
    private static final byte[] TEXT_END = BaseUtils.getBytes("</text>");
    private static final byte[] TEXT_START_OPEN = BaseUtils.getBytes("\n<text xml:space=\"preserve\"");
    private static final byte[] TRANSFORM = BaseUtils.getBytes(" transform=\"");
    private static final byte[] TRANSLATE = BaseUtils.getBytes(" translate(");
    private static final byte[] TRANSPARENCY = BaseUtils.getBytes("-transparency");
    private static final byte[] TSPAN_END = BaseUtils.getBytes("</tspan>");
    private static final byte[] TSPAN_START_OPEN = BaseUtils.getBytes("<tspan");
    private static final float TWIPS_TO_CENTIMETER_FACTOR = 567.0f;
    private static final byte[] UNDERLINE = BaseUtils.getBytes("underline");
    private static final byte[] WIDTH = BaseUtils.getBytes(" width=\"");
    private static final byte[] X = BaseUtils.getBytes(" x=\"");
    private static final byte[] X1 = BaseUtils.getBytes(" x1=\"");
    private static final byte[] X2 = BaseUtils.getBytes(" x2=\"");
    private static final byte[] XML_HEADER = BaseUtils
            .getBytes("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n"
                    + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n");
    private static final byte[] Y = BaseUtils.getBytes(" y=\"");
    private static final byte[] Y1 = BaseUtils.getBytes(" y1=\"");
    private static final byte[] Y2 = BaseUtils.getBytes(" y2=\"");
    private static final byte[] LINK_START_OPEN = BaseUtils.getBytes("<a xlink:href=\""); // Without
    // the
    // \n!
    private static final byte[] LINK_END = BaseUtils.getBytes("</a>");
    private static final byte[] STROKE_CAP_STYLE_SQUARE = BaseUtils.getBytes("square");

    private final static String ENCODING_UTF8 = "UTF8";
    private final static Class THIS_CLASS = new SVGUtils().getClass();
    private final static String[] SVGICONS = { "back.gif", "back_disabled.gif", "doublecontinous.gif",
            "doublecontinous_disabled.gif", "doublepage.gif", "doublepage_disabled.gif", "dropdown.png", "end.gif",
            "end_disabled.gif", "lock.gif", "next.gif", "next_disabled.gif", "print.gif", "singlepage.gif",
            "start.gif", "start_disabled.gif", "unlock.gif", "zoomin.gif", "zoomout.gif" };
    private final static String AUTO_REFRESH = "<meta http-equiv=\"refresh\" content=\"60\">";
    private final static String KEY_AUTO_REFRESH = "autorefresh";

    /**
     * Reads the svg viewer
     * 
     * @return svg viewer
     * @throws IOException if an I/O occurrs
     */
    public static byte[] getSvgViewer() throws IOException {
        InputStream in = THIS_CLASS.getResourceAsStream("SVGViewer.htm");
        if (in == null) {
            throw new RuntimeException("Resource SVGViewer.htm not found.");
        }
        try {
            return IOFunctions.readBytes(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads svg icons
     * 
     * @param name name of icon
     * @return icons as byte arraay
     * @throws IOException if an i/o error occures
     */
    public static byte[] getSvgIcons(String name) throws IOException {
        InputStream in = THIS_CLASS.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("Resource " + name + " not found.");
        }
        try {
            return IOFunctions.readBytes(in);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the svg viewer
     * 
     * @param port the port used for the live viewer
     * @param hasLires if the report has live pages
     * @param uuid the report uuid
     * @param autoRefresh overwrites the default auto refresh value
     * @return svg viewer
     * @throws IOException if an I/O occurrs
     */
    public static byte[] getSvgViewerPackage(int port, boolean hasLires, String uuid, int autoRefresh)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] KEY_LP = "-1;//##LP##".getBytes();
        byte[] KEY_LH = "false;//##LH##".getBytes();
        byte[] KEY_IP = "\"client/svgviewer\";//##IP##".getBytes();
        byte[] KEY_AR = AUTO_REFRESH.getBytes();

        byte[] svgviewer = getSvgViewer();
        int iStart = indexOf(svgviewer, 0, svgviewer.length, KEY_LP);
        byte[] replaced = replaceBytes(svgviewer, iStart, KEY_LP, String.valueOf(port).getBytes());
        iStart = indexOf(replaced, 0, replaced.length, KEY_LH);
        replaced = replaceBytes(replaced, iStart, KEY_LH, String.valueOf(hasLires).getBytes());
        iStart = indexOf(replaced, 0, replaced.length, KEY_IP);
        replaced = replaceBytes(replaced, iStart, KEY_IP, ("\"" + escapeJavaScript(uuid) + "\"").getBytes());
        iStart = indexOf(replaced, 0, replaced.length, KEY_AR);
        String replace;
        if (autoRefresh > 0) {
            replace = AUTO_REFRESH.replaceFirst("60", String.valueOf(autoRefresh));
        } else if (autoRefresh == 0) { // keeps the default
            replace = AUTO_REFRESH;
        } else {
            replace = "";
        }
        replaced = replaceBytes(replaced, iStart, KEY_AR, replace.getBytes());
        RenderDataUtils.writeFileData(out, uuid + ".htm", replaced);

        for (int i = 0; i < SVGICONS.length; i++) {
            RenderDataUtils.writeFileData(out, SVGICONS[i], getSvgIcons(SVGICONS[i]));
        }
        return out.toByteArray();
    }

    /**
     * Reads the svg viewer
     * 
     * @param uuid the report uuid
     * @param ip the ip
     * @param autoRefresh overwrites the default auto refresh value
     * @return svg viewer
     * @throws IOException if an I/O occurrs
     */
    public static byte[] getSvgViewer(String uuid, String ip, int autoRefresh) throws IOException {

        byte[] KEY_PR = "\"\";//##PR##".getBytes();
        byte[] KEY_IP = "\"client/svgviewer\";//##IP##".getBytes();
        byte[] KEY_AR = AUTO_REFRESH.getBytes();

        byte[] svgviewer = getSvgViewer();
        uuid = uuid.replaceAll("#", "%23");
        int iStart = indexOf(svgviewer, 0, svgviewer.length, KEY_IP);
        byte[] replaced = replaceBytes(svgviewer, iStart, KEY_IP,
                ("\"" + escapeJavaScript(ip) + "/" + "client" + "/svgviewer" + "\"").getBytes());
        iStart = indexOf(replaced, 0, replaced.length, KEY_PR);
        replaced = replaceBytes(replaced, iStart, KEY_PR, uuid.getBytes());
        iStart = indexOf(replaced, 0, replaced.length, KEY_AR);
        String replace;
        if (autoRefresh > 0) {
            replace = AUTO_REFRESH.replaceFirst("60", String.valueOf(autoRefresh));
        } else if (autoRefresh == 0) { // keeps the default
            replace = AUTO_REFRESH;
        } else {
            replace = "";
        }
        replaced = replaceBytes(replaced, iStart, KEY_AR, replace.getBytes());

        return replaced;
    }

    /**
     * Escapes a value for use inside a JavaScript string literal within an HTML page.
     */
    private static String escapeJavaScript(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == 0x2028
                    || c == 0x2029) {
                sb.append(String.format("\\u%04x", Integer.valueOf(c)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Transforms an Integer to a little endian byte array.
     */
    private static byte[] intToByteArray(int value) {
        byte[] b = new byte[4];
        b[3] = (byte) (value >> 24);
        b[2] = (byte) (value >> 16);
        b[1] = (byte) (value >> 8);
        b[0] = (byte) value;
        return b;
    }

    /**
     * Finds the index of the first occurrence of the given byte-array in an other byte-array
     * 
     * @return index or <tt>-1</tt> if not found
     */
    private static int indexOf(byte[] source, int start, int end, byte[] toFind) {
        end = end - toFind.length;
        for (int i = start; i < end; i++) {
            if (source[i] != toFind[0]) {
                continue;
            }
            boolean match = true; // true: great, we've found the requested
            // byte-array
            for (int j = 1; j < toFind.length; j++) {
                if (source[i + j] != toFind[j]) {
                    match = false; // nope, this ain't it
                    break;
                }
            }
            if (match) {
                return i; // early out, we found it
            }
        }
        return -1; // not found
    }

    /**
     * Replaces the old bytes with the new bytes
     * 
     * @param source the bytes to search in
     * @param start the index of the old bytes in source
     * @param oldBytes to replace
     * @param newBytes the replacement
     * @return result with replaced bytes
     */
    private static byte[] replaceBytes(byte[] source, int start, byte[] oldBytes, byte[] newBytes) {
        int resultSize = source.length - oldBytes.length + newBytes.length;
        byte[] result = new byte[resultSize];
        int j = 0;
        for (int i = 0; i < source.length; i++) {
            if (i < start) {
                result[j] = source[i];
                j++;
            }
            if (i == start) {
                for (int x = 0; x < newBytes.length; x++) {
                    result[j] = newBytes[x];
                    j++;
                }
            }
            if (i >= start + oldBytes.length) {
                result[j] = source[i];
                j++;
            }
        }
        return result;
    }

    /**
     * This method starts a grouping and returns a reference of the byte array that should be written if the
     * grouping is done. This reference is needed, because this method can be called to merge different object into one
     * group by starting the more than one grouping.
     * 
     * @param out the stream to write the start of the group
     * @param x the x coordinate of the translation for the group's contents
     * @param y the y coordinate of the translation for the group's contents
     * @return a reference on the ByteArray that closes the grouping.
     */
    public static byte[] beginGrouping(MemoryStream out, int x, int y) {
        out.write(G_START_OPEN);
        if ((x != 0) || (y != 0)) {
            writeTransformToGrouping(out, x, y, 0);
        }
        out.write(CLOSE_TAG);
        return G_END;
    }

    /**
     * Translate string into SVG String in UTF-8 bytes.
     * 
     * @param text to translate
     * @return UTF-8 bytes
     * @throws UnsupportedEncodingException if UTF-8 is not supported
     */
    private static byte[] encodeXML(String text) throws UnsupportedEncodingException {
        return XMLWriter.encodeXML(text).getBytes(ENCODING_UTF8);
    }

    /**
     * A "kind of " mapping of the font name to an SVG font name (i.e.: serif, monospace etc.)
     */
    private static String getSVGFontFamily(String fontName) {
        String result = "serif";
        String ccFontFamily = FontUtils.getFontMapping(fontName);
        if (ccFontFamily.equals("MONOSPACED")) {
            result = "monospace";
        } else if (ccFontFamily.equals("SANSSERIF")) {
            result = "sans-serif";
        } else if (ccFontFamily.equals("SERIF")) {
            result = "serif";
        }
        return result;
    }

    /**
     * Writes a simple key, value entry to out.
     * 
     * @param out the stream to write into
     * @param key a byte Array containing the name
     * @param value b a byte Array containing the attribute
     */
    private static void writeAttribute(MemoryStream out, byte[] key, byte[] value) {
        out.write(key);
        out.write(value);
        out.write(QUOTE);
    }

    /**
     * Writes all bytes contained in bytes to stream.
     * 
     * @param out the stream to write into
     * @param bytes array of byte sequences that will be written into the stream
     */
    public static void writeBytes(MemoryStream out, byte[][] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            out.write(bytes[i]);
        }
    }

    /**
     * Writes a rectangular clip path into the stream and opens a group that is clipped by it.
     * 
     * @param out the stream, to write into
     * @param intern the id of the clip path
     * @param link an optional hyperlink for the clipped group
     * @param left the x coordinate of the upper left corner in twips.
     * @param top the y coordinate of the upper left corner in twips.
     * @param width the with of the rectangle in twips.
     * @param height the height of the rectangle in twips.
     * @return byte array of endings
     */
    public static byte[][] writeClip(MemoryStream out, String intern, String link, int left, int top, int width,
            int height) {
        byte[][] close = writeClipPathDefStart(out, intern, link);
        out.write(RECT_START_OPEN);
        writeRectCoordinates(out, left, top, width, height);
        out.write(CLOSE_EMPTY_TAG);

        writeBytes(out, close);
        // Close Link
        byte[][] end;
        if (link != null && link.length() > 0) {
            end = new byte[2][];
            end[1] = LINK_END;
        } else {
            end = new byte[1][];
        }
        end[0] = G_END;
        return end;
    }

    private static byte[][] writeClipPathDefStart(MemoryStream out, String intern) {
        return writeClipPathDefStart(out, intern, null);
    }

    private static byte[][] writeClipPathDefStart(MemoryStream out, String intern, String link) {
        byte[] internBytes = BaseUtils.getBytes(intern);
        // Clip Path
        out.write(DEFS_START);
        out.write(CLIP_PATH_START_OPEN);
        writeAttribute(out, ID, internBytes);
        out.write(CLOSE_TAG);
        // Close intermediate results.
        byte[] linkBytes = null;
        boolean isLinked = link != null && link.length() > 0;
        int closeLength = 9;
        if (isLinked) {
            try {
                linkBytes = encodeXML(link);
            } catch (UnsupportedEncodingException e) {
                BaseUtils.error(e);
            }
            closeLength = 13;
        }
        byte[][] close = new byte[closeLength][];
        int index = 0;
        close[index++] = CLIP_PATH_END;
        close[index++] = DEFS_END;
        if (isLinked) { // Hyperlink for the clip path.
            close[index++] = LINK_START_OPEN;
            close[index++] = linkBytes;
            close[index++] = QUOTE;
            close[index++] = CLOSE_TAG;
        }
        close[index++] = G_START_OPEN;
        close[index++] = CLIP_PATH;
        close[index++] = LOCAL_URI;
        close[index++] = internBytes;
        close[index++] = CLOSING_PAREN;
        close[index++] = QUOTE;
        close[index++] = CLOSE_TAG;
        return close;
    }

    /**
     * Writes the color as the value of the given entity name.
     * 
     * @param out the stream, to write into.
     * @param key the name of the entity
     * @param color the value for this entity
     */
    private static void writeColorAttribute(MemoryStream out, byte[] key, int color) {
        out.write(key);
        out.write(EQUALS);
        out.write(QUOTE);
        if (ColorUtils.getAlpha(color) == 0) {
            out.write(NONE);
        } else {
            out.write(HASH);
            out.writeByteAsHexString(color & 0xFF);
            out.writeByteAsHexString((color >> 8) & 0xFF);
            out.writeByteAsHexString((color >> 16) & 0xFF);
            int alpha = ColorUtils.getAlpha(color);
            if (alpha < 255) {
                out.write(QUOTE);
                out.write(key);
                out.writeString("-opacity");
                out.write(EQUALS);
                out.write(QUOTE);
                out.writeFloatAsString(alpha / 255.0f);
            }
        }
        out.write(QUOTE);
    }

    private static void writeColorAttribute(MemoryStream out, byte[] key, Color color) {
        writeColorAttribute(out, key, ColorUtils.toCcColor(color));
    }

    /**
     * Writes two floats to stream separated by a comma.
     * 
     * @param out the stream, to write into.
     * @param left first float in list
     * @param top second float in list
     */
    private static void writeCommaSeparatedFloats(MemoryStream out, float left, float top) {
        out.writeFloatAsString(left);
        out.write(COMMA);
        out.writeFloatAsString(top);
    }

    /**
     * Writes two integers to stream separated by a comma.
     * 
     * @param out the stream, to write into.
     * @param left first int in list
     * @param top second int in list
     */
    private static void writeCommaSeparatedInts(MemoryStream out, int left, int top) {
        out.writeIntAsString(left);
        out.write(COMMA);
        out.writeIntAsString(top);
    }

    /**
     * Writes a rectangle with a background and four separately styled border lines into the stream.
     * 
     * @param out the stream, to write into
     * @param left the x coordinate of the upper left corner in twips.
     * @param top the y coordinate of the upper left corner in twips.
     * @param width the with of the rectangle in twips.
     * @param height the height of the rectangle in twips.
     * @param props not <code>null</code> reference to the border properties.
     * @param asBitmap not used
     */
    public static void writeCompositeRect(MemoryStream out, int left, int top, int width, int height,
            BorderProperties props, boolean asBitmap) {
        int foreColor = props.getForeColor();
        int bottom = props.getBottomLineStyle();
        int top2 = props.getTopLineStyle();
        int right = props.getRightLineStyle();
        int left2 = props.getLeftLineStyle();
        int backColor = props.getBackColor();
        writeCompositeRect(out, left, top, width, height, left2, right, top2, bottom, foreColor, backColor, asBitmap);
    }

    /**
     * Writes a rectangle with a background and four separately styled border lines into the stream.
     * 
     * @param out the stream, to write into
     * @param left the x coordinate of the upper left corner in twips.
     * @param top the y coordinate of the upper left corner in twips.
     * @param width the with of the rectangle in twips.
     * @param height the height of the rectangle in twips.
     * @param left2 the style of the left line
     * @param right the style of the right line
     * @param top2 the style of the top line
     * @param bottom the style of the bottom line
     * @param foreColor the color of the lines
     * @param backColor the color of the background
     * @param asBitmap not used
     */
    static void writeCompositeRect(MemoryStream out, int left, int top, int width, int height, int left2, int right,
            int top2, int bottom, int foreColor, int backColor, boolean asBitmap) {
        int lineWidth = LINE_WIDTH_DEFAULT_TWIPS;

        writeRect(out, left, top, width, height, -1, backColor);
        writeLine(out, left, top, left + width, top, top2, lineWidth, foreColor);
        writeLine(out, left, top + height, left + width, top + height, bottom, lineWidth, foreColor);
        writeLine(out, left, top, left, top + height, left2, lineWidth, foreColor);
        writeLine(out, left + width, top, left + width, top + height, right, lineWidth, foreColor);
    }

    /**
     * Writes an absolute cubic curve segment with its three coordinate pairs.
     */
    private static void writeCubicToAbsolute(MemoryStream out, float[] coordinates) {
        out.write(CUBIC_TO_ABSOLUTE);
        writeCommaSeparatedFloats(out, coordinates[0], coordinates[1]);
        out.write(SPACE);
        writeCommaSeparatedFloats(out, coordinates[2], coordinates[3]);
        out.write(SPACE);
        writeCommaSeparatedFloats(out, coordinates[4], coordinates[5]);
    }

    /**
     * Writes a blurred rectangle as drop shadow.
     * 
     * @param out the stream, to write into
     * @param left the x coordinate of the shadowed box
     * @param top the y coordinate of the shadowed box
     * @param width the width of the shadowed box
     * @param height the height of the shadowed box
     * @param shadowColor the color of the shadow
     * @param arcWidth the hor size of the rect arcs
     * @param arcHeight the ver size of the rect arcs
     */
    public static void writeDropShadow(MemoryStream out, int left, int top, int width, int height, int shadowColor,
            int arcWidth, int arcHeight) {
        out.write(G_START_OPEN);
        out.write(DROP_SHADOW_FILTER);
        out.write(CLOSE_TAG);
        // Move the shadow, so it does not get clipped at the top/left by the clip path
        final int SHIFT_SIZE = 75;
        left += SHIFT_SIZE;
        top += SHIFT_SIZE;
        writeRect(out, left, top, width, height, 20, 1, -1, shadowColor, arcWidth, arcHeight);
        out.write(G_END);
    }

    /**
     * Writes the center coordinates in cx and cy entities. The radii are written into the entities rx and ry.
     * 
     * @param out the stream, to write into
     * @param left the smallest x coordinate of the ellipse
     * @param top the smallest y coordinate of the ellipse
     * @param width the width of the ellipse
     * @param height the height of the ellipse
     */
    private static void writeEllipseCoordinates(MemoryStream out, int left, int top, int width, int height) {
        int rx = width / 2;
        int cx = left + rx;
        int ry = height / 2;
        int cy = top + ry;
        writeIntAttribute(out, CX, cx);
        writeIntAttribute(out, CY, cy);
        writeIntAttribute(out, RX, rx);
        writeIntAttribute(out, RY, ry);
        writeIntAttribute(out, LINE_WIDTH, 10);
    }

    /**
     * Writes the fill and the stroke color attributes.
     * 
     * @param out the stream, to write into
     * @param fillColor the color for the painting
     * @param borderColor the color of the stroke
     */
    private static void writeFillAndBorderColor(MemoryStream out, int fillColor, int borderColor) {
        writeColorAttribute(out, FILL, fillColor);
        writeColorAttribute(out, BORDER, borderColor);
    }

    /**
     * Writes the paint for the interior and the border of a graphical object to the stream.
     * 
     * @param out the stream, to write into
     * @param interior will be painted on the interior
     * @param border will be used to stroke
     */
    private static void writeFillAndBorderPaint(MemoryStream out, Paint interior, Paint border) {
        writePaintAttribute(out, FILL, interior);
        writePaintAttribute(out, BORDER, border);
    }

    /**
     * Write the given image data into the stream
     * 
     * @param out the stream, to write into.
     * @param data the PNG image data
     * @param name an optional hyperlink
     * @param scaledBounds where the image will be placed
     */
    public static void writeImage(MemoryStream out, byte[] data, String name, Rectangle2D scaledBounds) {
        writeImage(out, data, name, (int) scaledBounds.getX(), (int) scaledBounds.getY(),
                (int) scaledBounds.getWidth(), (int) scaledBounds.getHeight());
    }

    /**
     * Write the given image data into the stream. Without data a crossed out rectangle is written.
     * 
     * @param out the stream, to write into.
     * @param data the PNG image data
     * @param name an optional hyperlink
     */
    public static void writeImage(MemoryStream out, byte[] data, String name, int x, int y, int width, int height) {
        // Clip the image to its bounds.
        byte[][] endings = writeClip(out, "image" + x + "," + y + "," + width + "x" + height, name, x, y, width, height);

        if (data == null || data.length <= 0) {
            writeRect(out, x, y, width, height, 255, -1);
            writeLine(out, x, y, x + width, y + height, 255);
            writeLine(out, x, y + height, x + width, y, 255);
        } else {
            out.write(IMAGE_START_OPEN);
            writeAttribute(out, PRESERVE_ASPECT_RATIO, NONE);
            writeIntAttribute(out, X, x);
            writeIntAttribute(out, Y, y);
            writeIntAttribute(out, WIDTH, width);
            writeIntAttribute(out, HEIGHT, height);
            byte[] encoded = Base64.encodeBytesToBytes(data);
            writeAttribute(out, IMAGE_DATA, encoded);
            out.write(CLOSE_EMPTY_TAG);
        }
        writeBytes(out, endings);
    }

    /**
     * Writes the value into the entity named by key.
     * 
     * @param out the stream, to write into.
     * @param key a byte representaion of the entity name
     * @param value the value for the entity
     */
    private static void writeIntAttribute(MemoryStream out, byte[] key, int value) {
        out.write(key);
        out.writeIntAsString(value);
        out.write(QUOTE);
    }

    /**
     * Writes a simple single line with the default width into the stream using 2 points given in TWIPS.
     * 
     * @param out the stream, to write into
     * @param x1 the x coordinate of the first point in twips
     * @param y1 the y coordinate of the first point in twips
     * @param x2 the x coordinate of the second point in twips
     * @param y2 the y coordinate of the second point in twips
     * @param lineColor the color for the stroke
     */
    public static void writeLine(MemoryStream out, int x1, int y1, int x2, int y2, int lineColor) {
        writeLine(out, x1, y1, x2, y2, 1, LINE_WIDTH_DEFAULT_TWIPS, lineColor);
    }

    /**
     * Writes a line into the stream using 2 points.
     * 
     * @param out the stream, to write into
     * @param x1 the x coordinate of the first point
     * @param y1 the y coordinate of the first point
     * @param x2 the x coordinate of the second point
     * @param y2 the y coordinate of the second point
     * @param lineStyle the style of the line
     * @param lineWidth the width of the line
     * @param lineColor the color of the line
     */
    public static void writeLine(MemoryStream out, int x1, int y1, int x2, int y2, int lineStyle, int lineWidth,
            int lineColor) {
        writeLine(out, x1, y1, x2, y2, lineStyle, lineWidth, lineColor, true);
    }

    /**
     * Writes a line into the stream using 2 points. A double line is written as two single lines.
     * 
     * @param out the stream, to write into
     * @param x1 the x coordinate of the first point
     * @param y1 the y coordinate of the first point
     * @param x2 the x coordinate of the second point
     * @param y2 the y coordinate of the second point
     * @param lineStyle the style of the line
     * @param lineWidth the width of the line
     * @param lineColor the color of the line
     * @param asBitmap not used
     */
    static void writeLine(MemoryStream out, int x1, int y1, int x2, int y2, int lineStyle, int lineWidth,
            int lineColor, boolean asBitmap) {
        if (lineWidth < 1) {
            lineWidth = 1;
        }
        // style none
        if (lineStyle == 0) {
            return;
        }
        // style double
        if (lineStyle == 2) {
            if (x1 == x2) {
                // vertical
                writeLine(out, x1 - lineWidth, y1, x2 - lineWidth, y2, 1, lineWidth,
                        lineColor);
                writeLine(out, x1 + lineWidth, y1, x2 + lineWidth, y2, 1, lineWidth,
                        lineColor);
            } else {
                // horizontal
                writeLine(out, x1, y1 - lineWidth, x2, y2 - lineWidth, 1, lineWidth,
                        lineColor);
                writeLine(out, x1, y1 + lineWidth, x2, y2 + lineWidth, 1, lineWidth,
                        lineColor);
            }
        } else {
            out.write(LINE_START_OPEN);
            writeColorAttribute(out, BORDER, lineColor);
            writeLineCoordinates(out, x1, y1, x2, y2);
            writeIntAttribute(out, LINE_WIDTH, lineWidth);
            writeLineStyle(out, lineStyle);
            writeColorAttribute(out, FILL, -1); // No filling
            writeAttribute(out, BaseUtils.getBytes(" stroke-linecap=\""), STROKE_CAP_STYLE_SQUARE); // square line caps
            out.write(CLOSE_EMPTY_TAG);
        }
    }

    /**
     * Writes left and right coordinates of the contained line.
     * 
     * @param out the stream, to write into
     * @param left the x coordinate of the first point
     * @param top the y coordinate of the first point
     * @param right the x coordinate of the second point
     * @param bottom the y coordinate of the second point
     */
    private static void writeLineCoordinates(MemoryStream out, int left, int top, int right, int bottom) {
        writeIntAttribute(out, X1, left);
        writeIntAttribute(out, Y1, top);
        writeIntAttribute(out, X2, right);
        writeIntAttribute(out, Y2, bottom);
    }

    /**
     * Switch on the different line style values and write them to the stream. Other styles write nothing.
     * 
     * @param out the stream, to write into
     * @param style the new style in the stream
     */
    private static void writeLineStyle(MemoryStream out, int style) {
        if (style == 3) {
            // border style 'DASHED', 8 points
            writeLineStyle(out, DASHARRAY_DASHED[0], DASHARRAY_DASHED[1]);
        } else if (style == 4) {
            // border style 'DOTTED', 2 points
            writeLineStyle(out, DASHARRAY_DOTTED[0], DASHARRAY_DOTTED[1]);
        }
    }

    /**
     * Writes style without closing tag. The style contains the dasharray.
     * 
     * @param out the stream, to write into
     * @param scLength the length of a section outgoing from the line start.
     * @param spGap the length of the gap between 2 sections.
     */
    private static void writeLineStyle(MemoryStream out, int scLength, int spGap) {
        out.write(STYLE);
        out.write(STROKE_DASH_ARRAY);
        writeCommaSeparatedInts(out, scLength, spGap);
        out.write(QUOTE);
    }

    private static void writeLineToAbsolute(MemoryStream out, float x2, float y2) {
        out.write(LINE_TO_ABSOLUTE);
        writeCommaSeparatedFloats(out, x2, y2);
    }

    /**
     * Writes a relative line segment.
     * 
     * @param out the stream, to write into.
     * @param left the x offset of the next end point.
     * @param top the y offset of the next end point.
     */
    private static void writeLineToRelative(MemoryStream out, int left, int top) {
        out.write(LINE_TO_RELATIVE);
        writeCommaSeparatedInts(out, left, top);
    }

    /**
     * Writes an absolute move segment.
     * 
     * @param out the stream, to write into.
     * @param left the x coordinate of the new start point.
     * @param top the y coordinate of the new start point.
     */
    private static void writeMoveToAbsolute(MemoryStream out, float left, float top) {
        out.write(MOVE_TO_ABSOLUTE);
        writeCommaSeparatedFloats(out, left, top);
    }

    /**
     * Writes an absolute move segment.
     * 
     * @param out the stream, to write into
     * @param left the x coordinate of the new start point in twips.
     * @param top the y coordinate of the new start point in twips.
     */
    private static void writeMoveToAbsolute(MemoryStream out, int left, int top) {
        out.write(MOVE_TO_ABSOLUTE);
        writeCommaSeparatedInts(out, left, top);
    }

    private static byte[][] writeOpenText(MemoryStream out, int left, int top, int rotation, String fontName,
            int fontStyle, int fontSize, int color) {
        byte[][] ret = null;
        out.write(G_START_OPEN);
        writeTransformToGrouping(out, left, top, rotation);
        out.write(CLOSE_TAG);

        // Open the text
        out.write(TEXT_START_OPEN);

        // Write the font family. For SansSerif only the generic SVG family is written,
        // all other fonts are written by name followed by the generic family.
        if (fontName != null) {
            out.write(FONT_NAME);

            if (fontName.equals("SansSerif")) {
                // only the generic family is needed
            } else {
                writeString(out, fontName);
                out.write(COMMA);
            }

            writeString(out, getSVGFontFamily(fontName));
            out.write(QUOTE);
        }
        if (fontSize >= 0) {
            writeIntAttribute(out, FONT_SIZE, fontSize);
        }
        writeColorAttribute(out, FILL, color);

        // Style flags: 1 bold, 2 italic, 4 underline, 8 strikethrough
        boolean bold = (fontStyle & 1) > 0;
        boolean italic = (fontStyle & 2) > 0;
        boolean underline = (fontStyle & 4) > 0;
        boolean strikethrough = (fontStyle & 8) > 0;

        // Check for the font decorations.
        if (underline) {
            writeAttribute(out, DECORATION, UNDERLINE);
        } else if (strikethrough) {
            writeAttribute(out, DECORATION, LINE_THROUGH);
        }
        if (bold) {
            writeAttribute(out, FONT_WEIGHT, BOLD);
        }
        if (italic) {
            writeAttribute(out, FONT_STYLE, ITALIC);
        }
        out.write(CLOSE_TAG);

        if (strikethrough && underline) {
            out.write(TSPAN_START_OPEN);
            writeAttribute(out, DECORATION, LINE_THROUGH);
            out.write(CLOSE_TAG);
            ret = new byte[3][];
            ret[0] = TSPAN_END;
            ret[1] = TEXT_END;
            ret[2] = G_END;
        } else {
            ret = new byte[2][];
            ret[0] = TEXT_END;
            ret[1] = G_END;
        }
        return ret;
    }

    /**
     * Writes an ellipse into the stream.
     * 
     * @param out the stream, to write into
     * @param x the smallest x coordinate of the ellipse
     * @param y the smallest y coordinate of the ellipse
     * @param width the width of the ellipse
     * @param height the height of the ellipse
     * @param borderColor the color of the stroke
     * @param fillColor the color for the painting
     */
    public static void writeOval(MemoryStream out, int x, int y, int width, int height, int borderColor, int fillColor) {
        out.write(ELLIPSE_START_OPEN);
        writeFillAndBorderColor(out, fillColor, borderColor);
        writeEllipseCoordinates(out, x, y, width, height);
        out.write(CLOSE_EMPTY_TAG);
    }

    /**
     * @param out the stream, to write into
     * @param tmpOut the TemporaryStream, to write into
     * @param beginningOfPage true, if new page begins.
     */
    public static void writePage(MemoryStream out, MemoryStream tmpOut, boolean beginningOfPage, int width, int height,
            int pageNo) {
        if (beginningOfPage) {
            out.reset();
            tmpOut.write(XML_HEADER);
            out.write(PAGE_HEADER);
            out.write(WIDTH);
            out.writeFloatAsString(width / TWIPS_TO_CENTIMETER_FACTOR);
            out.write(CM);
            out.write(HEIGHT);
            out.writeFloatAsString(height / TWIPS_TO_CENTIMETER_FACTOR);
            out.write(CM);
            out.writeString(" viewBox=\"0 0 " + width + " " + height + "\"");
            out.write(CLOSE_TAG);
            out.write(DEFS_START);
            out.write(DROP_SHADOW_DEF);
            out.write(DEFS_END);
        } else {
            tmpOut.write(G_START_OPEN);
            tmpOut.write(CLOSE_TAG);
            tmpOut.write(G_END);
        }
    }

    /**
     * Write the SVG footer.
     * 
     * @param out the stream, to write into
     */
    public static void writePageFooter(MemoryStream out) {
        out.write(PAGE_FOOTER);
    }

    /**
     * If the paint resembles a color, than it is drawn in this color. If it resembles a GradientPaint, the first color
     * is used to write out. Any other type throws an IllegalArgumentException.
     */
    private static void writePaintAttribute(MemoryStream out, byte[] key, Paint paint) {
        if (paint == null || paint instanceof Color) {
            writeColorAttribute(out, key, (Color) paint);
        } else if (paint instanceof GradientPaint) {
            GradientPaint gradient = (GradientPaint) paint;
            writeColorAttribute(out, key, gradient.getColor1());
        } else if (paint instanceof TexturePaint) {
            TexturePaint textur = (TexturePaint) paint;
            throw new IllegalArgumentException("paint:" + textur.getClass().getName());
        } else {
            throw new IllegalArgumentException("paint:" + paint.getClass().getName());
        }
    }

    /**
     * Writes the converted path in 'd' entity.
     * 
     * @param out the stream, to write into
     * @param path the path to write into the stream
     * @param interior the paint of the shape interior
     * @param border the paint of the shape border
     */
    public static void writePath(MemoryStream out, PathIterator path, Paint interior, Paint border) {
        out.write(PATH_START_OPEN);
        writePathCoordinates(out, path);
        out.write(QUOTE);
        writeFillAndBorderPaint(out, interior, border);
        out.write(CLOSE_EMPTY_TAG);
    }

    private static void writePathCoordinates(MemoryStream out, PathIterator path) {
        float[] coordinates = new float[6];
        while (!path.isDone()) {
            int type = path.currentSegment(coordinates);
            path.next();
            switch (type) {
                case PathIterator.SEG_CLOSE:
                    out.write(PATH_CLOSE_LAST_SEGMENT);
                    break;
                case PathIterator.SEG_CUBICTO:
                    writeCubicToAbsolute(out, coordinates);
                    break;
                case PathIterator.SEG_LINETO:
                    writeLineToAbsolute(out, coordinates[0], coordinates[1]);
                    break;
                case PathIterator.SEG_MOVETO:
                    writeMoveToAbsolute(out, coordinates[0], coordinates[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    writeQuadToAbsolute(out, coordinates);
                    break;
                default:
                    // do nothing
            }
        }
    }

    private static void writeQuadToAbsolute(MemoryStream out, float[] coordinates) {
        out.write(QUAD_TO_ABSOLUTE);
        writeCommaSeparatedFloats(out, coordinates[0], coordinates[1]);
        out.write(SPACE);
        writeCommaSeparatedFloats(out, coordinates[2], coordinates[3]);
    }

    /**
     * Writes a simple rectangle with the default line width into the stream.
     * 
     * @param out the stream, to write into
     * @param left the x coordinate of the upper left corner in twips.
     * @param top the y coordinate of the upper left corner in twips.
     * @param width the with of the rectangle in twips.
     * @param height the height of the rectangle in twips.
     * @param lineColor the color of the stroke
     * @param fillColor the color for the painting
     */
    public static void writeRect(MemoryStream out, int left, int top, int width, int height, int lineColor,
            int fillColor) {
        writeRect(out, left, top, width, height, LINE_WIDTH_DEFAULT_TWIPS, 1, lineColor, fillColor, 0, 0);
    }

    /**
     * Writes a rectangle into the stream if its stroke or its filling is visible.
     * 
     * @param out the stream, to write into
     * @param left the x coordinate of the upper left corner in twips.
     * @param top the y coordinate of the upper left corner in twips.
     * @param width the with of the rectangle in twips.
     * @param height the height of the rectangle in twips.
     * @param lineWidth the width of the stroke
     * @param lineStyle the style of the stroke
     * @param lineColor the color of the stroke
     * @param fillColor the color for the painting
     * @param arcWidth the hor size of the rect arcs
     * @param arcHeight the ver size of the rect arcs
     */
    public static void writeRect(MemoryStream out, int left, int top, int width, int height, int lineWidth,
            int lineStyle, int lineColor, int fillColor, int arcWidth, int arcHeight) {
        // Write a rectangle only if it is visible.
        if (ColorUtils.getAlpha(lineColor) != 0 || ColorUtils.getAlpha(fillColor) != 0) {

            if (lineWidth < 1) {
                lineWidth = 1;
            }

            out.write(RECT_START_OPEN);

            writeIntAttribute(out, X, left);
            writeIntAttribute(out, Y, top);
            writeIntAttribute(out, WIDTH, width);
            writeIntAttribute(out, HEIGHT, height);
            writeIntAttribute(out, LINE_WIDTH, lineWidth);
            writeLineStyle(out, lineStyle);
            writeFillAndBorderColor(out, fillColor, lineColor);
            if (arcWidth > 0) {
                writeIntAttribute(out, RX, arcWidth);
            }
            if (arcHeight > 0) {
                writeIntAttribute(out, RY, arcHeight);
            }
            out.write(CLOSE_EMPTY_TAG);
        }
    }

    /**
     * Writes left, top, width and height coordinates to the stream.
     * 
     * @param out the stream, to write into
     * @param left the x coordinate of the upper left corner.
     * @param top the y coordinate of the upper left corner.
     * @param width the width of the rectangle.
     * @param height the height of the rectangle.
     */
    private static void writeRectCoordinates(MemoryStream out, int left, int top, int width, int height) {
        writeIntAttribute(out, X, left);
        writeIntAttribute(out, Y, top);
        writeIntAttribute(out, WIDTH, width);
        writeIntAttribute(out, HEIGHT, height);
    }

    /**
     * Writes a simple String into the stream at the left top point.
     * 
     * @param out the stream, to write into
     * @param text the text to write into the stream
     * @param left the x-coordinate for the lower left point of the text in twips.
     * @param top the y-coordinate for the lower left point of the text in twips.
     * @param rotation the rotation angle in degrees
     * @param font the font of the text
     * @param color the color of the filling
     */
    public static void writeRotateString(MemoryStream out, String text, int left, int top, int rotation, Font font,
            int color) {
        writeRotateString(out, text, left, top, rotation, font.getName(), font.getStyle(), font.getSize(), color);
    }

    /**
     * Writes a simple String into the stream at the left top point.
     * 
     * @param out the stream, to write into
     * @param text the text to write into the stream
     * @param left the x-coordinate for the lower left point of the text in twips.
     * @param top the y-coordinate for the lower left point of the text in twips.
     * @param rotation the rotation angle in degrees
     * @param font the font context with font, style and color
     */
    public static void writeRotateString(MemoryStream out, String text, int left, int top, int rotation,
            FontContext font) {
        int color = font.getColor();
        FontLayout layout = font.getFontLayout();
        int sizeTwips = layout.getSizeTwips();
        writeRotateString(out, text, left, top, rotation, layout.getName(), font.getCcStyle(), sizeTwips, color);
    }

    /**
     * Writes a simple String into the stream at the left top point with all the given parameters.
     * 
     * @param out the stream, to write into
     * @param text the text to write into the stream
     * @param left the x-coordinate for the lower left point of the text in twips.
     * @param top the y-coordinate for the lower left point of the text in twips.
     * @param rotation the rotation angle in degrees
     * @param fontName the name of the font
     * @param fontStyle the style of the font
     * @param fontSize the size of the font
     * @param color the color for the filling
     */
    public static void writeRotateString(MemoryStream out, String text, int left, int top, int rotation,
            String fontName, int fontStyle, int fontSize, int color) {
        byte[][] endings = writeOpenText(out, left, top, rotation, fontName, fontStyle, fontSize, color);
        writeString(out, text);
        writeBytes(out, endings);

    }

    /**
     * Write the requested drop shadow by clipping out the inner part and drawing a transparent color below
     * 
     * @param out the stream, to write into
     * @param intern the id of the clip path
     * @param left the x coordinate of the shadowed box
     * @param top the y coordinate of the shadowed box
     * @param width the width of the shadowed box
     * @param height the height of the shadowed box
     * @param arcWidth the hor size of the rect arcs
     * @param arcHeight the ver size of the rect arcs
     * @return the bytes that close the clipped group
     */
    public static byte[] writeShadowClip(MemoryStream out, String intern, int left, int top, int width, int height,
            int arcWidth, int arcHeight) {
        byte[][] endings = writeClipPathDefStart(out, intern);
        out.write(PATH_START_OPEN);
        RectangularShape boxInner;
        RectangularShape boxOuter;
        int dOffset = 15;
        final int SHIFT_SIZE = 75;
        if (arcWidth <= 0 && arcHeight <= 0) {
            boxInner = new Rectangle2D.Float(left - dOffset, top - dOffset, width, height);
            boxOuter = new Rectangle2D.Float(left + SHIFT_SIZE, top + SHIFT_SIZE, width, height);
        } else {
            boxInner = new RoundRectangle2D.Float(left - dOffset, top - dOffset, width, height, arcWidth, arcHeight);
            boxOuter = new RoundRectangle2D.Float(left + SHIFT_SIZE, top + SHIFT_SIZE, width, height, arcWidth,
                    arcHeight);
        }
        Area shadowClip = new Area(boxOuter);
        shadowClip.subtract(new Area(boxInner));
        PathIterator path = shadowClip.getPathIterator(null);
        writePathCoordinates(out, path);
        out.write(QUOTE);
        out.write(CLOSE_EMPTY_TAG);
        writeBytes(out, endings);
        return G_END;
    }

    /**
     * Writes the XML encoded text to the stream.
     */
    private static void writeString(MemoryStream out, String text) {
        try {
            out.write(encodeXML(text));
        } catch (UnsupportedEncodingException e) {
            // utf-8 is given always
        }
    }

    /**
     * Writes the transform of the grouping to the stream. If left, top and rotation are zero, the stream is not
     * affected.
     * 
     * @param out the stream, to write into
     * @param left the x coordinate of the translation for the group's contents
     * @param top the y coordinate of the translation for the group's contents
     * @param rotation the rotation angle in degrees
     */
    private static void writeTransformToGrouping(MemoryStream out, int left, int top, int rotation) {
        if ((left != 0) || (top != 0) || (rotation != 0)) {
            out.write(TRANSFORM);
            out.write(TRANSLATE);
            writeCommaSeparatedInts(out, left, top);
            out.write(CLOSING_PAREN);
            if (rotation != 0) {
                out.write(ROTATE);
                out.writeIntAsString(360 - rotation);
                out.write(CLOSING_PAREN);
            }
            out.write(QUOTE);
        }
    }

    /**
     * Writes the transform of the grouping to the stream. If transform is identity nothing is done.
     * 
     * @param out the stream, to write into
     * @param transform the transformation that is applied
     */
    private static void writeTransformToGrouping(MemoryStream out, AffineTransform transform) {
        if (!transform.isIdentity()) {
            out.write(TRANSFORM);
            out.write("matrix(".getBytes());
            double[] matrix = new double[6];
            transform.getMatrix(matrix);
            out.writeDoubleAsString(matrix[0], 6);
            for (int i = 1; i < matrix.length; i++) {
                double v = matrix[i];
                out.write(COMMA);
                out.writeDoubleAsString(v, 6);
            }
            out.write(CLOSING_PAREN);
            out.write(QUOTE);
        }
    }

    public static void writeBorderAndShadow(MemoryStream out, BorderProperties props, final int left, final int top,
            final int width, final int height, int borderWidth, String internalID) {
        // Background
        int backColor = BorderPropertiesUtils.evalBackColor(props);
        // Line Style
        int bottom = props.getBottomLineStyle();
        int top2 = props.getTopLineStyle();
        int right = props.getRightLineStyle();
        int left2 = props.getLeftLineStyle();

        int halfBorderWidth = borderWidth / 2;
        int doubleBorderWidth = borderWidth * 2;

        int rightAdditionalWidth = 0;
        int topAdditionalWidth = 0;
        int leftAdditionalWidth = 0;
        int bottomAdditionalWidth = 0;
        if (right != 0) {
            rightAdditionalWidth = halfBorderWidth;
        }
        if (top2 != 0) {
            topAdditionalWidth = halfBorderWidth;
        }
        if (left2 != 0) {
            leftAdditionalWidth = halfBorderWidth;
        }
        if (bottom != 0) {
            bottomAdditionalWidth = halfBorderWidth;
        }
        // style double
        boolean doubleTop = top2 == 2;
        if (doubleTop) {
            topAdditionalWidth += doubleBorderWidth;
        }
        boolean doubleRight = right == 2;
        if (doubleRight) {
            rightAdditionalWidth += doubleBorderWidth;
        }
        boolean doubleLeft = left2 == 2;
        if (doubleLeft) {
            leftAdditionalWidth += doubleBorderWidth;
        }
        boolean doubleBottom = bottom == 2;
        if (doubleBottom) {
            bottomAdditionalWidth += doubleBorderWidth;
        }
        int width3 = width + leftAdditionalWidth + rightAdditionalWidth;
        int height3 = height + topAdditionalWidth + bottomAdditionalWidth;
        int left3 = left - leftAdditionalWidth;
        int innerLeft = left3 + leftAdditionalWidth;
        int top3 = top - topAdditionalWidth;
        int innerTop = top3 + topAdditionalWidth;
        int right2 = left3 + width3;
        int right23 = right2 - rightAdditionalWidth;
        int bottom2 = top3 + height3;
        int bottom3 = bottom2 - bottomAdditionalWidth;

        // Background
        writeRect(out, innerLeft, innerTop, width + halfBorderWidth, height + halfBorderWidth, -1, backColor);
        // Border
        int foreColor = props.getForeColor();
        int paleForeColor = foreColor;
        if (foreColor != -1) {
            // half transparent color for the shadow
            Color foreColor2 = ColorUtils.toJavaColor(foreColor);
            Color b = new Color(foreColor2.getRed(), foreColor2.getGreen(), foreColor2.getBlue(), 128);
            paleForeColor = ColorUtils.toCcColor(b);
        }

        if (doubleTop) {
            writeLine(out, left3, top3, right2, top3, 1, borderWidth, foreColor);
            writeLine(out, innerLeft, innerTop, right23, innerTop, 1, borderWidth, foreColor);
        } else {
            writeLine(out, left3, top3, right2, top3, top2, borderWidth, foreColor);
        }
        if (doubleLeft) {
            writeLine(out, left3, top3, left3, bottom2, 1, borderWidth, foreColor);
            writeLine(out, innerLeft, innerTop, innerLeft, bottom3, 1, borderWidth, foreColor);
        } else {
            writeLine(out, left3, top3, left3, bottom2, left2, borderWidth, foreColor);
        }
        if (doubleBottom) {
            // bottom line
            writeLine(out, left3, bottom2, right2, bottom2, 1, borderWidth, foreColor);
            // bottom-inner line
            writeLine(out, innerLeft, bottom3, right23, bottom3, 1, borderWidth, foreColor);
        } else {
            writeLine(out, left3, bottom2, right2, bottom2, bottom, borderWidth, foreColor);
        }

        if (doubleRight) {
            // right line
            writeLine(out, right2, top3, right2, bottom2, 1, borderWidth, foreColor);
            // right-inner line
            writeLine(out, right23, innerTop, right23, bottom3, 1, borderWidth, foreColor);
        } else {
            writeLine(out, right2, top3, right2, bottom2, right, borderWidth, foreColor);
        }
        if (props.isDropShadow()) {
            byte[] endings = writeShadowClip(out, internalID, left3, top3, width3 + halfBorderWidth,
                    height3 + halfBorderWidth, 0, 0);
            writeDropShadow(out, left3, top3, width3, height3, paleForeColor, 0, 0);
            out.write(endings);
        }
    }

    /**
     * Write the given transform as a group
     * 
     * @param out the stream, to write into
     * @param backAffineTransform the transformation of the group
     */
    public static void writeStartTransform(MemoryStream out, AffineTransform backAffineTransform) {
        out.write(G_START_OPEN);
        writeTransformToGrouping(out, backAffineTransform);
        out.write(CLOSE_TAG);
    }

    public static void writeEndTransform(MemoryStream out) {
        out.write(G_END);
    }

    public static int getAutoRefresh(Properties innerProperties) {
        int autoRefresh = -1;
        String arStr = innerProperties.getProperty(KEY_AUTO_REFRESH);
        if (arStr != null) {
            try {
                autoRefresh = Integer.parseInt(arStr);
                autoRefresh = autoRefresh / 1000; // seconds instead milliseconds
            } catch (NumberFormatException e) {
                // use default
            }
        }
        return autoRefresh;
    }
}
