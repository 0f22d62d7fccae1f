package com.inet.report.svg;

import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.config.font.FontBytes;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.renderer.BorderStyles;
import com.inet.report.util.ArchiveWriter;
import com.inet.report.util.Base64;
import com.inet.report.util.HtmlEscaper;
import com.inet.report.util.MemoryStream;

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

public class SVGUtils {

    private static final byte[] fontWeightBold = BaseUtils.getBytes("bold");
    private static final byte[] strokeAttr = BaseUtils.getBytes(" stroke");
    private static final byte[] clipPathAttr = BaseUtils.getBytes(" clip-path=");
    private static final byte[] clipPathEnd = BaseUtils.getBytes("\n</clipPath>");
    private static final byte[] clipPathStart = BaseUtils.getBytes("\n<clipPath  clip-rule=\"evenodd\"");
    private static final byte[] selfClose = BaseUtils.getBytes("/>");
    private static final byte[] tagClose = BaseUtils.getBytes(">");
    private static final byte[] closeParen = BaseUtils.getBytes(")");
    private static final byte[] cmUnitSuffix = BaseUtils.getBytes("cm\"");
    private static final byte[] comma = BaseUtils.getBytes(",");
    private static final byte[] cubicCommand = BaseUtils.getBytes(" C");
    private static final byte[] cxAttr = BaseUtils.getBytes(" cx=\"");
    private static final byte[] cyAttr = BaseUtils.getBytes(" cy=\"");
    private static final int[] dashPatternLong = { 2 * 80, 80 };
    private static final int[] dashPatternShort = { 40, 40 };
    private static final byte[] textDecorationAttr = BaseUtils.getBytes(" text-decoration=\"");
    private static final byte[] defsEnd = BaseUtils.getBytes("\n</defs>");
    private static final byte[] defsStart = BaseUtils.getBytes("\n<defs>");
    private static final byte[] dropShadowFilter = BaseUtils
            .getBytes("\n<filter id=\"dropShadow\">\n<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"15\" result=\"shadow\" />\n</filter>");
    private static final byte[] dropShadowFilterRef = BaseUtils.getBytes(" filter=\"url(#dropShadow)\" ");
    private static final byte[] ellipseStart = BaseUtils.getBytes("\n<ellipse");
    private static final byte[] equalsSign = BaseUtils.getBytes("=");
    private static final byte[] fillAttr = BaseUtils.getBytes(" fill");
    private static final byte[] fontFamilyAttr = BaseUtils.getBytes(" font-family=\"");
    private static final byte[] fontSizeAttr = BaseUtils.getBytes(" font-size=\"");
    private static final byte[] fontStyleAttr = BaseUtils.getBytes(" font-style=\"");
    private static final byte[] fontWeightAttr = BaseUtils.getBytes(" font-weight=\"");
    private static final byte[] groupEnd = BaseUtils.getBytes("\n</g>");
    private static final byte[] groupStart = BaseUtils.getBytes("\n<g");
    private static final byte[] hashSign = BaseUtils.getBytes("#");
    private static final byte[] heightAttr = BaseUtils.getBytes(" height=\"");
    private static final byte[] idAttr = BaseUtils.getBytes(" id=\"");
    private static final byte[] imageDataHrefAttr = BaseUtils.getBytes(" xlink:href=\"data:image/png;base64,");
    private static final byte[] imageStart = BaseUtils.getBytes("\n<image");
    private static final byte[] italicValue = BaseUtils.getBytes("italic");
    private static final byte[] lineStart = BaseUtils.getBytes("\n<line");
    private static final byte[] lineThroughValue = BaseUtils.getBytes("line-through");
    private static final byte[] lineToCommand = BaseUtils.getBytes(" L");
    private static final byte[] lineRelCommand = BaseUtils.getBytes(" l");
    private static final byte[] strokeWidthAttr = BaseUtils.getBytes(" stroke-width=\"");
    private static final byte[] urlRefStart = BaseUtils.getBytes("\"url(#");
    private static final byte[] moveToCommand = BaseUtils.getBytes(" M");
    private static final byte[] noneValue = BaseUtils.getBytes("none");
    private static final byte[] opacityAttr = BaseUtils.getBytes(" opacity");
    private static final byte[] svgEnd = BaseUtils.getBytes("\n</svg>\n");
    private static final byte[] svgHeader = BaseUtils.getBytes(
            "<?xml version=\"1.0\"" + " encoding=\"utf-8\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\" "
                    + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"");
    private static final byte[] closePathCommand = BaseUtils.getBytes("z");
    private static final byte[] pathStart = BaseUtils.getBytes("\n<path d=\"");
    private static final byte[] preserveAspectAttr = BaseUtils.getBytes(" preserveAspectRatio=\"");
    private static final byte[] quadCommand = BaseUtils.getBytes(" Q");
    private static final byte[] quoteChar = BaseUtils.getBytes("\"");
    private static final byte[] rectStart = BaseUtils.getBytes("\n<rect");
    private static final byte[] rotateStart = BaseUtils.getBytes(" rotate(");
    private static final byte[] rxAttr = BaseUtils.getBytes(" rx=\"");
    private static final byte[] ryAttr = BaseUtils.getBytes(" ry=\"");
    private static final byte[] spaceChar = BaseUtils.getBytes(" ");
    private static final byte[] dashArrayAttr = BaseUtils.getBytes(" stroke-dasharray:");
    private static final byte[] styleAttr = BaseUtils.getBytes(" style=\"");
    private static final byte[] textEnd = BaseUtils.getBytes("</text>");
    private static final byte[] textStart = BaseUtils.getBytes("\n<text xml:space=\"preserve\"");
    private static final byte[] transformAttr = BaseUtils.getBytes(" transform=\"");
    private static final byte[] translateStart = BaseUtils.getBytes(" translate(");
    private static final byte[] transparencySuffix = BaseUtils.getBytes("-transparency");
    private static final byte[] tspanEnd = BaseUtils.getBytes("</tspan>");
    private static final byte[] tspanStart = BaseUtils.getBytes("<tspan");
    private static final byte[] underlineValue = BaseUtils.getBytes("underline");
    private static final byte[] widthAttr = BaseUtils.getBytes(" width=\"");
    private static final byte[] xAttr = BaseUtils.getBytes(" x=\"");
    private static final byte[] x1Attr = BaseUtils.getBytes(" x1=\"");
    private static final byte[] x2Attr = BaseUtils.getBytes(" x2=\"");
    private static final byte[] docTypeHeader = BaseUtils.getBytes(
            "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\"" + " "
                    + "\"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n");
    private static final byte[] yAttr = BaseUtils.getBytes(" y=\"");
    private static final byte[] y1Attr = BaseUtils.getBytes(" y1=\"");
    private static final byte[] y2Attr = BaseUtils.getBytes(" y2=\"");
    private static final byte[] anchorStart = BaseUtils.getBytes("<a xlink:href=\"");
    private static final byte[] anchorEnd = BaseUtils.getBytes("</a>");
    private static final byte[] squareValue = BaseUtils.getBytes("square");

    private static final Class resourceOwner = new SVGUtils().getClass();
    private static final String[] viewerIconFiles = { "back.gif", "back_disabled.gif", "doublecontinous.gif", "doublecontinous_disabled.gif", "doublepage.gif", "doublepage_disabled.gif",
                                                     "dropdown.png", "end.gif", "end_disabled.gif", "lock.gif", "next.gif", "next_disabled.gif", "print.gif", "singlepage.gif", "start.gif",
                                                     "start_disabled.gif", "unlock.gif", "zoomin.gif", "zoomout.gif" };

    /**
     * Lädt den SVGViewer aus den Ressourcen.
     *
     * @return den SVGViewer.
     * @throws IOException wenn der Viewer nicht geladen werden konnte.
     */
    public static byte[] getSvgViewer() throws IOException {
        InputStream inputStream = resourceOwner.getResourceAsStream("SVGViewer.htm");
        if (inputStream == null) {
            throw new RuntimeException("Resource SVGViewer.htm not found.");
        }
        try {
            return IOFunctions.readBytes(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * @param name The name of the icon.
     * @return The icon.
     * @throws IOException ex
     */
    public static byte[] getSvgIcons(String name) throws IOException {
        InputStream inputStream = resourceOwner.getResourceAsStream(name);
        if (inputStream == null) {
            throw new RuntimeException("Resource " + name + " not found.");
        }
        try {
            return IOFunctions.readBytes(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * @param port The port.
     * @param https true if https.
     * @param dynamicDir The dynamic dir.
     * @param refresh The refresh rate.
     * @return Package as zip.
     * @throws IOException ex
     */
    public static byte[] getSvgViewerPackage(int port, boolean https, String dynamicDir, int refresh) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        byte[] portPhraseBytes = "-1;//##LP##".getBytes();
        byte[] httpsPhraseBytes = "false;//##LH##".getBytes();
        byte[] prefixPhraseBytes = "\"client/svgviewer\";//##IP##".getBytes();
        byte[] refreshPhraseBytes = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes();

        byte[] svgviewer = getSvgViewer();
        svgviewer = replaceBytes(svgviewer, indexOfBytes(svgviewer, 0, svgviewer.length, portPhraseBytes), portPhraseBytes, String.valueOf(port).getBytes());
        svgviewer = replaceBytes(svgviewer, indexOfBytes(svgviewer, 0, svgviewer.length, httpsPhraseBytes), httpsPhraseBytes, String.valueOf(https).getBytes());
        svgviewer = replaceBytes(svgviewer, indexOfBytes(svgviewer, 0, svgviewer.length, prefixPhraseBytes), prefixPhraseBytes, ("\"" + escapeJsString(dynamicDir) + "\"").getBytes());
        svgviewer = replaceBytes(svgviewer, indexOfBytes(svgviewer, 0, svgviewer.length, refreshPhraseBytes), refreshPhraseBytes,
                                 (refresh > 0 ? ("<meta http-equiv=\"refresh\" content=\"60\">").replaceFirst("60", String.valueOf(refresh)) : (refresh == 0 ? "<meta http-equiv=\"refresh\" content=\"60\">" : "")).getBytes());

        ArchiveWriter.addEntry(bos, dynamicDir + ".htm", svgviewer);
        for (int j = 0; j < viewerIconFiles.length; j++) {
            ArchiveWriter.addEntry(bos, viewerIconFiles[j], getSvgIcons(viewerIconFiles[j]));
        }

        return bos.toByteArray();
    }

    /**
     * @param ip The value for the prefix placeholder; '#' is encoded as %23.
     * @param port The base path placed before "/client/svgviewer".
     * @param refresh The refresh rate.
     * @return The file content.
     * @throws IOException ex
     */
    public static byte[] getSvgViewer(String ip, String port, int refresh) throws IOException {
        byte[] ipPhraseBytes = "\"\";//##PR##".getBytes();
        byte[] portPhraseBytes = "\"client/svgviewer\";//##IP##".getBytes();
        byte[] refreshPhraseBytes = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes();

        byte[] svgviewer = getSvgViewer();
        String replaceIp = ip.replaceAll("#", "%23");
        svgviewer = replaceBytes(svgviewer, indexOfBytes(svgviewer, 0, svgviewer.length, portPhraseBytes), portPhraseBytes, ("\"" + escapeJsString(port + "/" + "client" + "/svgviewer") + "\"").getBytes());
        svgviewer = replaceBytes(svgviewer, indexOfBytes(svgviewer, 0, svgviewer.length, ipPhraseBytes), ipPhraseBytes, replaceIp.getBytes());
        svgviewer = replaceBytes(svgviewer, indexOfBytes(svgviewer, 0, svgviewer.length, refreshPhraseBytes), refreshPhraseBytes,
                                 (refresh > 0 ? ("<meta http-equiv=\"refresh\" content=\"60\">").replaceFirst("60", String.valueOf(refresh)) : (refresh == 0 ? "<meta http-equiv=\"refresh\" content=\"60\">" : "")).getBytes());

        return svgviewer;
    }

    /**
     * Escapes a value for use inside a double quoted JavaScript string literal within an HTML script block.
     *
     * @param value the value, may be null.
     * @return the escaped value.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int)c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * @param bytes References to the bytes to search.
     * @param start The first index to search.
     * @param end The last index to search.
     * @param searchBytes The sequence to search.
     * @return -1, or the first index of the first byte of needed.
     */
    private static int indexOfBytes(byte[] bytes, int start, int end, byte[] searchBytes) {
        int end2 = end - searchBytes.length;
        for (int i = start; i < end2; ++i) {
            if (bytes[i] != searchBytes[0]) {
                continue;
            }
            boolean found = true;
            for (int j = 1; j < searchBytes.length; ++j) {
                if (bytes[i + j] != searchBytes[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param bytes References the bytes to search.
     * @param index The index in bytes where find the oldBytes.
     * @param oldBytes The oldBytes.
     * @param newBytes The new Bytes.
     * @return The new bytes array with replaced bytes.
     */
    private static byte[] replaceBytes(byte[] bytes, int index, byte[] oldBytes, byte[] newBytes) {
        byte[] result = new byte[bytes.length - oldBytes.length + newBytes.length];
        for (int i = 0, d = 0; i < bytes.length; i++) {
            if (i < index) {
                result[d] = bytes[i];
                d++;
            }
            if (i == index) {
                for (int j = 0; j < newBytes.length; j++) {
                    result[d] = newBytes[j];
                    d++;
                }
            }
            if (i >= index + oldBytes.length) {
                result[d] = bytes[i];
                d++;
            }
        }

        return result;
    }

    /**
     * Begin a new group.
     *
     * @param stream the MemoryStream.
     * @param x the start point of the group
     * @param y the start point of the group
     * @return the trailing tags for this group
     */
    public static byte[] beginGrouping(MemoryStream stream, int x, int y) {
        stream.write(groupStart);
        if (x != 0 || y != 0) {
            writeTranslate(stream, x, y, 0);
        }
        stream.write(tagClose);
        return groupEnd;
    }

    /**
     * @param string The string.
     * @return Escaped string in UTF8 coded bytes.
     * @throws UnsupportedEncodingException ex
     */
    private static byte[] encodeUtf8(String string) throws UnsupportedEncodingException {
        return HtmlEscaper.escape(string).getBytes("UTF8");
    }

    /**
     * Errnet den CSS Font-Family Wert für den angegebenen Java Font-Family Wert.
     *
     * @param fontFamily the font family
     * @return the CSS font fmaily name
     */
    private static String toCssFontFamily(String fontFamily) {
        String family = "serif";
        String fontFamilyType = FontBytes.getFamily(fontFamily);
        if (fontFamilyType.equals("MONOSPACED")) {
            family = "monospace";
        } else if (fontFamilyType.equals("SANSSERIF")) {
            family = "sans-serif";
        } else if (fontFamilyType.equals("SERIF")) {
            family = "serif";
        }
        return family;
    }

    /**
     * Writes an attribute and its value followed by a closing quote to stream.
     *
     * @param stream the MemoryStream.
     * @param attr the attribute start including the opening quote.
     * @param value the value bytes to write.
     */
    private static void writeAttribute(MemoryStream stream, byte[] attr, byte[] value) {
        stream.write(attr);
        stream.write(value);
        stream.write(quoteChar);
    }

    /**
     * Writes all bytes to stream.
     */
    public static void writeBytes(MemoryStream stream, byte[][] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            stream.write(bytes[i]);
        }
    }

    /**
     * Erstellt den Clip-Bereich für ein Bild bzw. Chart.
     *
     * @param stream der MemoryStream auf dem das Bild gerendert werden soll.
     * @param objectId die ID des Reportobjektes, keine doppelten werden erlaubt.
     * @param url die Benutzeraktion des Bildes (optional)
     * @param x die x-Koordinate.
     * @param y die y-Koordinate.
     * @param w die Breite in Punkten.
     * @param h die Höhe in Punkten.
     * @return Byte Array mit Bytes, welche am Ende geschrieben werden müssen.
     */
    public static byte[][] writeClip(MemoryStream stream, String objectId, String url, int x, int y, int w, int h) {
        byte[][] bytes = writeClipPath(stream, objectId, url);
        stream.write(rectStart);
        writeXYWH(stream, x, y, w, h);
        stream.write(selfClose);
        writeBytes(stream, bytes);

        byte[][] result;
        if (url != null && url.length() > 0) {
            result = new byte[2][];
            result[1] = anchorEnd;
        } else {
            result = new byte[1][];
        }
        result[0] = groupEnd;
        return result;
    }

    /**
     * Stream wird gestartet, welche dann von der Grafik mittels clip-path="url(#<id>)" verwendet werden muss.
     *
     * @param stream der MemoryStream
     * @param objectId die ID des Reportobjektes
     * @return byte array dessen Bytes am Ende geschrieben werden müssen {@link #writeBytes(MemoryStream, byte[][])}
     */
    private static byte[][] writeClipStart(MemoryStream stream, String objectId) {
        return writeClipPath(stream, objectId, null);
    }

    /**
     * Erzeugt den Header und Trailer des Clip-Bereichs. Incomplete Html tags müssen am Ende geschrieben werden. Der Stream selbst muss vom Benutzer geschlossen werden, aber noch offene tags nicht.
     *
     * @param stream der Stream auf dem der Part geschrieben werden soll
     * @param objectId der Name des Objektes
     * @param anchor ein optionaler Link
     * @return Bytefolge welche nach dem tatsächlichen Einträgen geschrieben werden müssen
     */
    private static byte[][] writeClipPath(MemoryStream stream, String objectId, String anchor) {
        byte[] id = BaseUtils.getBytes(objectId);
        stream.write(defsStart);
        stream.write(clipPathStart);
        writeAttribute(stream, idAttr, id);
        stream.write(tagClose);

        boolean hasAnchor = anchor != null && anchor.length() > 0;
        byte[] anchorBytes = null;
        int size = 9;
        if (hasAnchor) {
            try {
                anchorBytes = encodeUtf8(anchor);
            } catch (UnsupportedEncodingException ue) {
                BaseUtils.error(ue);
            }
            size = 13;
        }

        byte[][] result = new byte[size][];
        //write stack in reverse order
        int index = 0;

        result[index++] = clipPathEnd;
        result[index++] = defsEnd;

        if (hasAnchor) {
            result[index++] = anchorStart;
            result[index++] = anchorBytes;
            result[index++] = quoteChar;
            result[index++] = tagClose;
        }
        result[index++] = groupStart;
        result[index++] = clipPathAttr;
        result[index++] = urlRefStart;
        result[index++] = id;
        result[index++] = closeParen;
        result[index++] = quoteChar;
        result[index++] = tagClose;
        return result;
    }

    /**
     * Writes a CCColor to stream.
     *
     * @param stream the MemoryStream.
     * @param name the attribute name (e.g. stroke or fill)
     * @param color the integer encoded CCColor.
     */
    private static void writeColorAttr(MemoryStream stream, byte[] name, int color) {
        stream.write(name);
        stream.write(equalsSign);
        stream.write(quoteChar);
        if (ColorUtils.getAlpha(color) == 0) {
            stream.write(noneValue);
        } else {
            stream.write(hashSign);
            // write the swapped color components
            stream.writeByteAsHexString(color & 0xff);
            stream.writeByteAsHexString((color >> 8) & 0xff);
            stream.writeByteAsHexString((color >> 16) & 0xff);

            int alpha = ColorUtils.getAlpha(color);
            if (alpha < 255) {
                stream.write(quoteChar);
                stream.write(name);
                stream.writeString("-opacity");
                stream.write(equalsSign);
                stream.write(quoteChar);
                stream.writeFloatAsString(alpha / 255f);
            }
        }
        stream.write(quoteChar);
    }

    /**
     * Writes a Color to stream.
     *
     * @param stream the MemoryStream.
     * @param name the attribute name (e.g. stroke or fill)
     * @param color the Color.
     */
    private static void writeJavaColorAttr(MemoryStream stream, byte[] name, Color color) {
        int cccolor = ColorUtils.toCcColor(color);
        writeColorAttr(stream, name, cccolor);
    }

    /**
     * Writes a point to stream.
     *
     * @param stream the MemoryStream.
     * @param x the point x-pos.
     * @param y the point y-pos.
     */
    private static void writePointFloat(MemoryStream stream, float x, float y) {
        stream.writeFloatAsString(x);
        stream.write(comma);
        stream.writeFloatAsString(y);
    }

    /**
     * Writes a point to stream.
     *
     * @param stream the MemoryStream.
     * @param x the point x-pos.
     * @param y the point y-pos.
     */
    private static void writePointInt(MemoryStream stream, int x, int y) {
        stream.writeIntAsString(x);
        stream.write(comma);
        stream.writeIntAsString(y);
    }

    /**
     * Writes a CCColor and borders to stream.
     *
     * @param stream the MemoryStream.
     * @param x the rect x-pos.
     * @param y the rect y-pos.
     * @param width the rect width.
     * @param height the rect height.
     * @param border the BorderProperties.
     * @param paintBorder flag if the border should be painted
     */
    public static void writeCompositeRect(MemoryStream stream, int x, int y, int width, int height, BorderProperties border, boolean paintBorder) {
        int color = border.getForeColor();
        int bBottom = border.getBottomLineStyle();
        int bTop = border.getTopLineStyle();
        int bRight = border.getRightLineStyle();
        writeBorderRect(stream, x, y, width, height, border.getLeftLineStyle(), bRight, bTop, bBottom, color,
                        border.getBackColor(), paintBorder);
    }

    /**
     * Draw a border.
     *
     * @param stream the MemoryStream.
     * @param x the start point of the rect
     * @param y the start point of the rect
     * @param w the width of the rect
     * @param h the height of the rect
     * @param bLeft line style (none,dash,dot,dash dot ...)
     * @param bRight line style
     * @param bTop line style
     * @param bBottom line style
     * @param bColor color for the border line
     * @param color color for the filled rect
     * @param paintBorder flag if the border should be painted
     */
    static void writeBorderRect(MemoryStream stream, int x, int y, int w, int h, int bLeft, int bRight, int bTop, int bBottom, int bColor, int color, boolean paintBorder) {
        int lineScale = 20;
        writeRect(stream, x, y, w, h, -1, color);
        writeLine(stream, x, y, x + w, y, bTop, lineScale, bColor);
        writeLine(stream, x, y + h, x + w, y + h, bBottom, lineScale, bColor);
        writeLine(stream, x, y, x, y + h, bLeft, lineScale, bColor);
        writeLine(stream, x + w, y, x + w, y + h, bRight, lineScale, bColor);
    }

    /**
     * Writes a cubic curve to stream.
     *
     * @param stream the MemoryStream.
     * @param args the x,y coordinates of the cubic curve.
     */
    private static void writeCubicCurve(MemoryStream stream, float[] args) {
        stream.write(cubicCommand);
        writePointFloat(stream, args[0], args[1]);
        stream.write(spaceChar);
        writePointFloat(stream, args[2], args[3]);
        stream.write(spaceChar);
        writePointFloat(stream, args[4], args[5]);
    }

    /**
     * Writes a shadow to stream.
     *
     * @param stream the MemoryStream
     * @param x the start point of the rect
     * @param y the start point of the rect
     * @param w the width of the rect
     * @param h the height of the rect
     * @param color the fill color of the shadow
     * @param rx the x radius of the corners
     * @param ry the y radius of the corners
     */
    public static void writeDropShadow(MemoryStream stream, int x, int y, int w, int h, int color, int rx, int ry) {
        stream.write(groupStart);
        stream.write(dropShadowFilterRef);
        stream.write(tagClose);

        int lineScale = 20;
        int lineWidth = 1;
        int fillColor = -1;
        x += 75;
        y += 75;
        writeRect(stream, x, y, w, h, lineScale, lineWidth, fillColor, color, rx, ry);
        stream.write(groupEnd);
    }

    /**
     * Writes the attributes of an ellipse to stream.
     *
     * @param stream the MemoryStream.
     * @param x the x pos of the left upper corner of the ellipse
     * @param y the y pos of the left upper corner of the ellipse
     * @param w the width of the ellipse
     * @param h the height of the ellipse
     */
    private static void writeEllipseAttrs(MemoryStream stream, int x, int y, int w, int h) {
        int rx = w / 2;
        int cx = x + rx;
        int ry = h / 2;
        int cy = y + ry;
        writeIntAttr(stream, cxAttr, cx);
        writeIntAttr(stream, cyAttr, cy);
        writeIntAttr(stream, rxAttr, rx);
        writeIntAttr(stream, ryAttr, ry);
        writeIntAttr(stream, strokeWidthAttr, 10);
    }

    /**
     * writes fill and stroke (color) attributes.
     *
     * @param stream of MemoryStream
     * @param fillColor see {@link #writeColorAttr(MemoryStream, byte[], int)}
     * @param strokeColor see {@link #writeColorAttr(MemoryStream, byte[], int)}
     */
    private static void writeFillAndStroke(MemoryStream stream, int fillColor, int strokeColor) {
        writeColorAttr(stream, fillAttr, fillColor);
        writeColorAttr(stream, strokeAttr, strokeColor);
    }

    /**
     * Write fill and strike paints. Supports java.awt.Color and java.awt.GradientPaint.
     *
     * @param stream The stream to write to.
     * @param fill paint for filling.
     * @param stroke paint for stroking.
     */
    private static void writePaintPair(MemoryStream stream, Paint fill, Paint stroke) {
        writePaintAttr(stream, fillAttr, fill);
        writePaintAttr(stream, strokeAttr, stroke);
    }

    /**
     * writes an java.awt.Image to stream.
     *
     * @param stream the MemoryStream.
     * @param image the byte array of the image.
     * @param hyperlink a optional hyperlink info as segue.
     * @param bounds a Rectangle2D.
     */
    public static void writeImage(MemoryStream stream, byte[] image, String hyperlink, Rectangle2D bounds) {
        writeImage(stream, image, hyperlink, (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());
    }

    /**
     * writes an java.awt.Image to stream.
     *
     * @param stream the MemoryStream.
     * @param image the byte array of the image.
     * @param hyperlink a optional hyperlink info as segue.
     * @param x the image x-pos.
     * @param y the image y-pos.
     * @param w the image width.
     * @param h the image height.
     */

    public static void writeImage(MemoryStream stream, byte[] image, String hyperlink, int x, int y, int w, int h) {
        byte[][] trailer = writeClip(stream, "image" + x + "," + y + "," + w + "x" + h, hyperlink, x, y, w, h);
        if (image != null && image.length > 0) {
            stream.write(imageStart);

            //stretch image to the given bounds
            writeAttribute(stream, preserveAspectAttr, noneValue);

            writeIntAttr(stream, xAttr, x);
            writeIntAttr(stream, yAttr, y);
            writeIntAttr(stream, widthAttr, w);
            writeIntAttr(stream, heightAttr, h);

            byte[] imageBytes = Base64.encodeBytesToBytes(image);
            writeAttribute(stream, imageDataHrefAttr, imageBytes);
            stream.write(selfClose);
        } else {
            // red cross
            writeRect(stream, x, y, w, h, 255, -1);
            writeLine(stream, x, y, x + w, y + h, 255);
            writeLine(stream, x, y + h, x + w, y, 255);
        }
        writeBytes(stream, trailer);
    }

    /**
     * Writes an attribute/value pair with integer value.
     *
     * @param stream the MemoryStream.
     * @param attr the attribute name
     * @param value the integer value.
     */
    private static void writeIntAttr(MemoryStream stream, byte[] attr, int value) {
        stream.write(attr);
        stream.writeIntAsString(value);
        stream.write(quoteChar);
    }

    /**
     * Writes a line to stream.
     *
     * @param stream the MemoryStream.
     * @param x1 the start point of the line
     * @param y1 the start point of the line
     * @param x2 the end point of the line
     * @param y2 the end point of the line
     * @param color the CCColor of the line
     */
    public static void writeLine(MemoryStream stream, int x1, int y1, int x2, int y2, int color) {
        int lineWidth = 20;
        int lineStyle = 1;
        writeLine(stream, x1, y1, x2, y2, lineStyle, lineWidth, color);
    }

    /**
     * Draws a line. Every line style (dot, dash...) and the doubly line are supported.
     *
     * @param stream the MemoryStream.
     * @param x1 the x index of the start point of the line
     * @param y1 the y index of the start point of the line
     * @param x2 the x index of the end point of the line
     * @param y2 the y index if the end point of the line
     * @param lineStyle the style for the line to draw
     * @param lineWidth width of line in 20ths of a point
     * @param lineColor color for line
     */
    public static void writeLine(MemoryStream stream, int x1, int y1, int x2, int y2, int lineStyle, int lineWidth, int lineColor) {
        writeLineStyled(stream, x1, y1, x2, y2, lineStyle, lineWidth, lineColor, true);
    }

    /**
     * Draws a line. Every line style (dot, dash...) and the doubly line are supported.
     *
     * @param stream the MemoryStream.
     * @param x1 the x index of the start point of the line
     * @param y1 the y index of the start point of the line
     * @param x2 the x index of the end point of the line
     * @param y2 the y index if the end point of the line
     * @param lineStyle the style for the line to draw
     * @param lineWidth width of the line
     * @param lineColor color for line
     * @param flat draw line flat
     */
    static void writeLineStyled(MemoryStream stream, int x1, int y1, int x2, int y2, int lineStyle, int lineWidth, int lineColor, boolean flat) {
        // Use at least a width of 1.
        if (lineWidth < 1) {
            lineWidth = 1;
        }
        if (lineStyle == 0) {
            // nothing to do
            return;
        }
        if (lineStyle == 2) {
            // double line: two solid lines beside each other
            if (x1 == x2) {
                writeLine(stream, x1 - lineWidth, y1, x2 - lineWidth, y2, 1, lineWidth, lineColor);
                writeLine(stream, x1 + lineWidth, y1, x2 + lineWidth, y2, 1, lineWidth, lineColor);
            } else {
                writeLine(stream, x1, y1 - lineWidth, x2, y2 - lineWidth, 1, lineWidth, lineColor);
                writeLine(stream, x1, y1 + lineWidth, x2, y2 + lineWidth, 1, lineWidth, lineColor);
            }
            return;
        }
        stream.write(lineStart);
        writeColorAttr(stream, strokeAttr, lineColor);
        writeLineCoords(stream, x1, y1, x2, y2);

        writeIntAttr(stream, strokeWidthAttr, lineWidth);
        writeDashStyle(stream, lineStyle);
        writeColorAttr(stream, fillAttr, -1);
        writeAttribute(stream, BaseUtils.getBytes(" stroke-linecap=\""), squareValue);

        stream.write(selfClose);
    }

    /**
     * Write line coordinates.
     *
     * @param stream the MemoryStream.
     * @param x1 the x index of the start point of the line
     * @param y1 the y index of the start point of the line
     * @param x2 the x index of the end point of the line
     * @param y2 the y index if the end point of the line
     */
    private static void writeLineCoords(MemoryStream stream, int x1, int y1, int x2, int y2) {
        writeIntAttr(stream, x1Attr, x1);
        writeIntAttr(stream, y1Attr, y1);
        writeIntAttr(stream, x2Attr, x2);
        writeIntAttr(stream, y2Attr, y2);
    }

    /**
     * Writes the dash style.
     *
     * @param stream the MemoryStream.
     * @param style line style
     */
    private static void writeDashStyle(MemoryStream stream, int style) {
        // Add the dash stroke if required.
        if (style == 3) {
            writeDashArray(stream, dashPatternLong[0], dashPatternLong[1]);
        } else if (style == 4) {
            writeDashArray(stream, dashPatternShort[0], dashPatternShort[1]);
        }
        // ELSE assume style is SOLID
    }

    /**
     * Writes the dash array, with 20/th dot size and step size.
     *
     * @param stream the MemoryStream.
     * @param dotSize size of the dot
     * @param stepSize step size
     */
    private static void writeDashArray(MemoryStream stream, int dotSize, int stepSize) {
        stream.write(styleAttr);
        stream.write(dashArrayAttr);
        writePointInt(stream, dotSize, stepSize);
        stream.write(quoteChar);
    }

    /**
     * @param stream the MemoryStream.
     * @param x the end point of the line
     * @param y the end point of the line
     */
    private static void writeLineToCommand(MemoryStream stream, float x, float y) {
        stream.write(lineToCommand);
        writePointFloat(stream, x, y);
    }

    /**
     * @param stream the MemoryStream.
     * @param x the new current point
     * @param y the new current point
     */
    private static void writeMoveToCommand(MemoryStream stream, float x, float y) {
        stream.write(moveToCommand);
        writePointFloat(stream, x, y);
    }

    /**
     * Writes the start of the text.
     *
     * @param stream the MemoryStream.
     * @param tx translate X
     * @param ty translate Y
     * @param rotate The rotate angle.
     * @param name The font name.
     * @param style The font style.
     * @param fontSize the font size
     * @param color The text color.
     * @return the bytes to write after the string written.
     */
    private static byte[][] writeTextStart(MemoryStream stream, int tx, int ty, int rotate, String name, int style, int fontSize, int color) {
        byte[][] result = null;
        stream.write(groupStart);
        writeTranslate(stream, tx, ty, rotate);
        stream.write(tagClose);
        stream.write(textStart);
        if (name != null) {
            stream.write(fontFamilyAttr);
            if (!name.equals("SansSerif")) {
                writeStringUtf8(stream, name);
                stream.write(comma);
            }
            writeStringUtf8(stream, toCssFontFamily(name));
            stream.write(quoteChar);
        }
        if (fontSize >= 0) {
            writeIntAttr(stream, fontSizeAttr, fontSize);
        }
        writeColorAttr(stream, fillAttr, color);
        boolean bold = false;
        boolean italics = false;
        boolean underline = false;
        boolean strikethrough = false;
        if ((style & 1) > 0) {
            bold = true;
        }
        if ((style & 2) > 0) {
            italics = true;
        }
        if ((style & 4) > 0) {
            underline = true;
        }
        if ((style & 8) > 0) {
            strikethrough = true;
        }

        if (underline) {
            writeAttribute(stream, textDecorationAttr, underlineValue);
        } else if (strikethrough) {
            writeAttribute(stream, textDecorationAttr, lineThroughValue);
        }
        if (bold) {
            writeAttribute(stream, fontWeightAttr, fontWeightBold);
        }
        if (italics) {
            writeAttribute(stream, fontStyleAttr, italicValue);
        }
        stream.write(tagClose);

        if (strikethrough && underline) {
            stream.write(tspanStart);
            writeAttribute(stream, textDecorationAttr, lineThroughValue);
            stream.write(tagClose);

            result = new byte[3][];
            result[0] = tspanEnd;
            result[1] = textEnd;
            result[2] = groupEnd;
        } else {
            result = new byte[2][];
            result[0] = textEnd;
            result[1] = groupEnd;
        }
        return result;
    }

    /**
     * Writes a oval to stream.
     *
     * @param stream the MemoryStream.
     * @param x the X-pos.
     * @param y the Y-pos.
     * @param w the width.
     * @param h the height.
     * @param stroke the line color.
     * @param fill the fill color or -1 for no fill.
     */
    public static void writeOval(MemoryStream stream, int x, int y, int w, int h, int stroke, int fill) {
        stream.write(ellipseStart);
        writeFillAndStroke(stream, fill, stroke);
        writeEllipseAttrs(stream, x, y, w, h);
        stream.write(selfClose);
    }

    /**
     * Starts a new page.
     *
     * @param out the output stream.
     * @param transformPage the page.
     * @param writeHeader flag whether the SVG document header should be written
     * @param pageWidth The width of the page in Points.
     * @param pageHeight The height of the page in Points
     * @param margins The maximum of right or left and top or bottom margins
     */
    public static void writePage(MemoryStream out, MemoryStream transformPage, boolean writeHeader, int pageWidth, int pageHeight, int margins) {
        if (writeHeader) {
            out.reset();
            transformPage.write(docTypeHeader);
            out.write(svgHeader);
            // true width in cm
            out.write(widthAttr);
            // 567 = Points per millimeter * 10
            out.writeFloatAsString(pageWidth / 567f);
            out.write(cmUnitSuffix);
            out.write(heightAttr);
            out.writeFloatAsString(pageHeight / 567f);
            out.write(cmUnitSuffix);
            String coords = " viewBox=\"0 0 " + pageWidth + " " + pageHeight + "\"";
            out.writeString(coords);
            out.write(tagClose);
            out.write(defsStart);
            out.write(dropShadowFilter);
            out.write(defsEnd);
        } else {
            transformPage.write(groupStart);
            transformPage.write(tagClose);
            transformPage.write(groupEnd);
        }

    }

    /**
     * writes the page footer.
     *
     * @param transformPage the page.
     */
    public static void writePageFooter(MemoryStream transformPage) {
        transformPage.write(svgEnd);
    }

    /**
     * writes paint attribute.
     *
     * @param stream the output stream
     * @param paintAttr The paint attribute name.
     * @param paint The paint/
     */
    private static void writePaintAttr(MemoryStream stream, byte[] paintAttr, Paint paint) {
        if (paint == null || paint instanceof Color) {
            writeJavaColorAttr(stream, paintAttr, (Color)paint);
        } else if (paint instanceof GradientPaint) {
            // only the first color of the gradient is written
            writeJavaColorAttr(stream, paintAttr, ((GradientPaint)paint).getColor1());
        } else if (paint instanceof TexturePaint) {
            throw new IllegalArgumentException("paint:" + paint.getClass().getName());
        } else {
            throw new IllegalArgumentException("paint:" + paint.getClass().getName());
        }
    }

    /**
     * Writes a java path to stream.
     *
     * @param stream the MemoryStream.
     * @param path some float coords.
     * @param fillPaint the paint if path should be filled or null.
     * @param strokePaint the paint if path should be stroked or null.
     */
    public static void writePath(MemoryStream stream, PathIterator path, Paint fillPaint, Paint strokePaint) {
        stream.write(pathStart);
        writePathSegments(stream, path);
        stream.write(quoteChar);
        writePaintPair(stream, fillPaint, strokePaint);

        stream.write(selfClose);
    }

    /**
     * @param stream the MemoryStream.
     * @param path the path to be rendered.
     */
    private static void writePathSegments(MemoryStream stream, PathIterator path) {
        float[] drawBuffer = new float[6];
        while (!path.isDone()) {
            int type = path.currentSegment(drawBuffer);
            path.next();
            switch (type) {
                case PathIterator.SEG_LINETO:
                    writeLineToCommand(stream, drawBuffer[0], drawBuffer[1]);
                    break;
                case PathIterator.SEG_MOVETO:
                    writeMoveToCommand(stream, drawBuffer[0], drawBuffer[1]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    writeCubicCurve(stream, drawBuffer);
                    break;
                case PathIterator.SEG_QUADTO:
                    writeQuadCurve(stream, drawBuffer);
                    break;
                case PathIterator.SEG_CLOSE:
                    stream.write(closePathCommand);
                    break;
            }
        }
    }

    /**
     * Writes a quad curve to stream.
     *
     * @param stream the MemoryStream.
     * @param args the x,y coordinates of the quad curve.
     */
    private static void writeQuadCurve(MemoryStream stream, float[] args) {
        stream.write(quadCommand);
        writePointFloat(stream, args[0], args[1]);
        stream.write(spaceChar);
        writePointFloat(stream, args[2], args[3]);
    }

    /**
     * Draws a rectangle to stream. No rounded corners are supported.
     *
     * @param stream the MemoryStream.
     * @param x the start point of the rect
     * @param y the start point of the rect
     * @param w the width of the rect
     * @param h the height of the rect
     * @param strokeColor the border to draw
     * @param fillColor the color for the filled rect
     */
    public static void writeRect(MemoryStream stream, int x, int y, int w, int h, int strokeColor, int fillColor) {
        int lineWidth = 20;
        int lineStyle = 1;
        writeRect(stream, x, y, w, h, lineWidth, lineStyle, strokeColor, fillColor, 0, 0);
    }

    /**
     * Draws a rectangle to stream, optionally with rounded corners.
     *
     * @param stream the MemoryStream.
     * @param x the start point of the rect
     * @param y the start point of the rect
     * @param w the width of the rect
     * @param h the height of the rect
     * @param borderWidth width of the border line
     * @param lineStyle type of line to use
     * @param strokeColor the border to draw
     * @param fillColor the color for the filled rect
     * @param rx the x radius of the corners
     * @param ry the y radius of the corners
     */
    public static void writeRect(MemoryStream stream, int x, int y, int w, int h, int borderWidth, int lineStyle, int strokeColor, int fillColor, int rx, int ry) {
        if (ColorUtils.getAlpha(strokeColor) == 0 && ColorUtils.getAlpha(fillColor) == 0) {
            return;
        }

        // Use at least a width of 1.
        if (borderWidth < 1) {
            borderWidth = 1;
        }

        stream.write(rectStart);
        writeIntAttr(stream, xAttr, x);
        writeIntAttr(stream, yAttr, y);
        writeIntAttr(stream, widthAttr, w);
        writeIntAttr(stream, heightAttr, h);
        writeIntAttr(stream, strokeWidthAttr, borderWidth);
        writeDashStyle(stream, lineStyle);
        writeFillAndStroke(stream, fillColor, strokeColor);
        if (rx > 0) {
            writeIntAttr(stream, rxAttr, rx);
        }
        if (ry > 0) {
            writeIntAttr(stream, ryAttr, ry);
        }
        stream.write(selfClose);
    }

    /**
     * adds x,y,w,h attributes to stream.
     *
     * @param stream the MemoryStream.
     * @param x the x value.
     * @param y the y value.
     * @param w the width value.
     * @param h the height value.
     */
    private static void writeXYWH(MemoryStream stream, int x, int y, int w, int h) {
        writeIntAttr(stream, xAttr, x);
        writeIntAttr(stream, yAttr, y);
        writeIntAttr(stream, widthAttr, w);
        writeIntAttr(stream, heightAttr, h);
    }

    /**
     * Writes a rotated text string to stream.
     *
     * @param stream a MemoryStream
     * @param str writes a string
     * @param x translate X
     * @param y translate Y
     * @param angle rotation degree
     * @param font Font to use for drawing
     * @param color color of the font
     */
    public static void writeRotateString(MemoryStream stream, String str, int x, int y, int angle, Font font, int color) {
        writeRotateString(stream, str, x, y, angle, font.getName(), font.getStyle(), font.getSize(), color);
    }

    /**
     * Writes a rotated text string to stream.
     *
     * @param stream a MemoryStream
     * @param str The string toi draw.
     * @param x translate X
     * @param y translate Y
     * @param angle rotation degree
     * @param textAttributes The text attributes to use.
     */
    public static void writeRotateString(MemoryStream stream, String str, int x, int y, int angle, TextAttributes textAttributes) {
        int color = textAttributes.getColor();
        ReportFont font = textAttributes.getFont();
        int fontSize = font.getSize();
        writeRotateString(stream, str, x, y, angle, font.getName(), textAttributes.getStyle(), fontSize, color);
    }

    /**
     * Writes a rotated text string to stream.
     *
     * @param stream a MemoryStream
     * @param str The string toi draw.
     * @param x translate X
     * @param y translate Y
     * @param angle rotation degree
     * @param fontName the name of the font
     * @param style the style of the font
     * @param fontSize the font size
     * @param color color of the font
     */
    public static void writeRotateString(MemoryStream stream, String str, int x, int y, int angle, String fontName, int style, int fontSize, int color) {
        byte[][] strings = writeTextStart(stream, x, y, angle, fontName, style, fontSize, color);
        writeStringUtf8(stream, str);
        writeBytes(stream, strings);
    }

    /**
     * writes a clip-path to stream. After the created clip the surrounding (shadow) of the object is painted.
     *
     * @param stream the MemoryStream.
     * @param objectId the id of the clip.
     * @param x the x of the rect
     * @param y the y of the rect
     * @param w the width of the rect
     * @param h the height of the rect
     * @param rx the x radius of the rounded rect
     * @param ry the y radius of the rounded rect
     * @return the end tags for the grouping
     */
    public static byte[] writeShadowClip(MemoryStream stream, String objectId, int x, int y, int w, int h, int rx, int ry) {
        byte[][] endTags = writeClipStart(stream, objectId);
        stream.write(pathStart);

        int down = 75;
        int up = 15;
        RectangularShape lower = new Rectangle2D.Float(x - up, y - up, w, h);
        RectangularShape upper = new Rectangle2D.Float(x + down, y + down, w, h);
        if (rx > 0 || ry > 0) {
            lower = new RoundRectangle2D.Float(x - up, y - up, w, h, rx, ry);
            upper = new RoundRectangle2D.Float(x + down, y + down, w, h, rx, ry);
        }
        Area areaBottom = new Area(upper);
        Area areaUp = new Area(lower);
        //get the area of the shadow (the part of the lower corner, above the clip area)
        areaBottom.subtract(areaUp);
        writePathSegments(stream, areaBottom.getPathIterator(null));

        stream.write(quoteChar);
        stream.write(selfClose);
        writeBytes(stream, endTags);
        return groupEnd;
    }

    /**
     * writes a string in utf8.
     *
     * @param stream the MemoryStream
     * @param str the string to write.
     */
    private static void writeStringUtf8(MemoryStream stream, String str) {

        try {
            stream.write(encodeUtf8(str));
        } catch (UnsupportedEncodingException e) {
            // never thrown
        }

    }

    /**
     * @param stream the MemoryStream.
     * @param x the X value
     * @param y the Y value
     * @param angle the rotation angle value
     */
    private static void writeTranslate(MemoryStream stream, int x, int y, int angle) {
        if (x != 0 || y != 0 || angle != 0) {
            stream.write(transformAttr);
            stream.write(translateStart);
            writePointInt(stream, x, y);
            stream.write(closeParen);
            if (angle != 0) {
                stream.write(rotateStart);
                //svg does clockwise so we need anticlockwise.
                stream.writeIntAsString(360 - angle);
                stream.write(closeParen);
            }
            stream.write(quoteChar);
        }
    }

    /**
     * @param stream the MemoryStream.
     * @param matrix A transform matrix in the form of an AffineTransform.
     */
    private static void writeTransformMatrix(MemoryStream stream, AffineTransform matrix) {
        if (!matrix.isIdentity()) {
            stream.write(transformAttr);
            stream.write("matrix(".getBytes());
            double[] values = new double[6];
            matrix.getMatrix(values);
            stream.writeDoubleAsString(values[0], 6);
            for (int i = 1; i < values.length; ++i) {
                double val = values[i];
                stream.write(comma);
                stream.writeDoubleAsString(val, 6);
            }
            stream.write(closeParen);
            stream.write(quoteChar);
        }
    }

    /**
     * Writes the border and shadow.
     *
     * @param stream the output stream
     * @param bp The border properties
     * @param left the x position of the content
     * @param top the y position of the content
     * @param right the width of the content
     * @param bottom the height of the content
     * @param lineWidth the width of the border lines
     * @param shadowId Shadow ID
     */
    public static void writeBorderAndShadow(MemoryStream stream, BorderProperties bp, int left, int top, int right, int bottom, int lineWidth, String shadowId) {
        int backColor = BorderStyles.getBackColor(bp);
        int bBottom = bp.getBottomLineStyle();
        int bTop = bp.getTopLineStyle();
        int bRight = bp.getRightLineStyle();
        int bLeft = bp.getLeftLineStyle();
        int halfLineWidth = (lineWidth / 2);
        int doubleLineWidth = (lineWidth * 2);

        int bcl = 0, bcr = 0, bct = 0, bcb = 0;
        if (bRight != 0) {
            bcr = halfLineWidth;
        }
        if (bTop != 0) {
            bct = halfLineWidth;
        }
        if (bLeft != 0) {
            bcl = halfLineWidth;
        }
        if (bBottom != 0) {
            bcb = halfLineWidth;
        }
        boolean bTopDouble = (bTop == 2);
        if (bTopDouble) {
            bct += doubleLineWidth;
        }
        boolean bRightDouble = (bRight == 2);
        if (bRightDouble) {
            bcr += doubleLineWidth;
        }
        boolean bLeftDouble = (bLeft == 2);
        if (bLeftDouble) {
            bcl += doubleLineWidth;
        }
        boolean bBottomDouble = (bBottom == 2);
        if (bBottomDouble) {
            bcb += doubleLineWidth;
        }

        int width = right + bcl + bcr;
        int height = bottom + bct + bcb;
        int boxX = left - bcl;
        int contentLeft = boxX + bcl;
        int boxY = top - bct;
        int contentTop = boxY + bct;
        int boxRight = boxX + width;
        int contentRight = boxRight - bcr;
        int boxBottom = boxY + height;
        int contentBottom = boxBottom - bcb;

        // writes composite (fill) rect without a line
        writeRect(stream, contentLeft, contentTop, right + halfLineWidth, bottom + halfLineWidth, -1, backColor);
        //composite object is filled now write the individual borders.
        int color = bp.getForeColor();
        int shadowColor = color;
        if (color != -1) {
            Color tmpCol = ColorUtils.toJavaColor(color);
            shadowColor = ColorUtils.toCcColor(new Color(tmpCol.getRed(), tmpCol.getGreen(), tmpCol.getBlue(), 128));
        }
        if (bTopDouble) {
            writeLine(stream, boxX, boxY, boxRight, boxY, 1, lineWidth, color);
            writeLine(stream, contentLeft, contentTop, contentRight, contentTop, 1, lineWidth, color);
        } else {
            writeLine(stream, boxX, boxY, boxRight, boxY, bTop, lineWidth, color);
        }

        if (bLeftDouble) {
            writeLine(stream, boxX, boxY, boxX, boxBottom, 1, lineWidth, color);
            writeLine(stream, contentLeft, contentTop, contentLeft, contentBottom, 1, lineWidth, color);
        } else {
            writeLine(stream, boxX, boxY, boxX, boxBottom, bLeft, lineWidth, color);
        }

        if (bBottomDouble) {
            writeLine(stream, boxX, boxBottom, boxRight, boxBottom, 1, lineWidth, color);
            writeLine(stream, contentLeft, contentBottom, contentRight, contentBottom, 1, lineWidth, color);
        } else {
            writeLine(stream, boxX, boxBottom, boxRight, boxBottom, bBottom, lineWidth, color);
        }

        if (bRightDouble) {
            writeLine(stream, boxRight, boxY, boxRight, boxBottom, 1, lineWidth, color);
            writeLine(stream, contentRight, contentTop, contentRight, contentBottom, 1, lineWidth, color);
        } else {
            writeLine(stream, boxRight, boxY, boxRight, boxBottom, bRight, lineWidth, color);
        }

        if (bp.isDropShadow()) {
            byte[] clipTrailer = writeShadowClip(stream, shadowId, boxX, boxY, width + halfLineWidth, height + halfLineWidth, 0, 0);
            writeDropShadow(stream, boxX, boxY, width, height, shadowColor, 0, 0);
            stream.write(clipTrailer);
        }
    }

    /**
     * Starts a new translation segment
     *
     * @param stream a MemoryStream
     * @param storedTransform The transformation.
     */
    public static void writeStartTransform(MemoryStream stream, AffineTransform storedTransform) {
        stream.write(groupStart);
        writeTransformMatrix(stream, storedTransform);
        stream.write(tagClose);
    }

    /**
     * End a transformation part
     *
     * @param stream a MemoryStream
     */
    public static void writeEndTransform(MemoryStream stream) {
        stream.write(groupEnd);
    }
    
    /**
	 * @param properties The SVG properties.
	 * @return Returns the auto-refresh in seconds.
	 */
    public static int getAutoRefresh(Properties properties) {
        int refresh = -1;
        String autoRefresh = properties.getProperty("autorefresh");
        if (autoRefresh != null) {
            try {
                refresh = Integer.parseInt(autoRefresh);
                refresh /= 1000;
            } catch (NumberFormatException ex) {
                refresh = -1;
            }
        }
        return refresh;
    }
}
