/*
 * Produces SVG markup as raw bytes appended to a MemoryStream, and fills the placeholders of an
 * HTML viewer template loaded from the classpath. Drawing methods write complete rect, line,
 * ellipse, path, image and text elements from prebuilt byte constants and int coordinates. The
 * begin* methods and writeRoundedBorder write an element's opening and return its closing bytes,
 * which the caller writes after the content, usually through writeAll, so nesting stays balanced.
 * writeSvgHeader starts a document and writeSvgFooter ends it; the dropShadow filter used by
 * writeShadowedRect is declared only in the header's trimDropShadow branch. The viewer-page
 * builders replace fixed marker strings byte-wise and set or drop a meta refresh tag from a
 * seconds value such as readAutoRefreshSeconds returns.
 */
package com.inet.report.svg;

import com.inet.font.FontUtils;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.renderer.BorderRenderer;
import com.inet.report.util.Base64Encoder;
import com.inet.report.util.HtmlEscaper;
import com.inet.report.util.ViewerResources;
import com.inet.shared.utils.MemoryStream;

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
 * Writes SVG elements into a {@link MemoryStream} and builds the SVG viewer page.
 */
public class SvgWriter {

    private static final byte[] boldValue = BaseUtils.getBytes( "bold" ); //$NON-NLS-1$

    /**
     * Has no equals sign so writeColorAttribute can add it itself and also build the companion
     * stroke-opacity name by appending opacitySuffix.
     */
    private static final byte[] strokeAttr = BaseUtils.getBytes( " stroke" ); //$NON-NLS-1$

    private static final byte[] clipPathAttr = BaseUtils.getBytes( " clip-path=" ); //$NON-NLS-1$

    private static final byte[] clipPathEnd = BaseUtils.getBytes( "\n</clipPath>" ); //$NON-NLS-1$

    /**
     * Even-odd filling decides which parts of a holed or self-overlapping clip outline count as
     * inside, such as the Area difference written by writeRoundedBorder.
     */
    private static final byte[] clipPathStart = BaseUtils.getBytes( "\n<clipPath  clip-rule=\"evenodd\"" ); //$NON-NLS-1$

    private static final byte[] selfCloseTag = BaseUtils.getBytes( "/>" ); //$NON-NLS-1$

    private static final byte[] tagClose = BaseUtils.getBytes( ">" ); //$NON-NLS-1$

    private static final byte[] closeParen = BaseUtils.getBytes( ")" ); //$NON-NLS-1$

    /**
     * Closes the width and height values written by writeSvgHeader, which carry a cm unit.
     */
    private static final byte[] cmUnitQuote = BaseUtils.getBytes( "cm\"" ); //$NON-NLS-1$

    private static final byte[] commaSeparator = BaseUtils.getBytes( "," ); //$NON-NLS-1$

    private static final byte[] cubicCmd = BaseUtils.getBytes( " C" ); //$NON-NLS-1$

    /**
     * Attribute prefixes like this one hold the leading space, name, equals sign and opening
     * quote, so writeIntAttribute and writeQuotedAttribute only add the value and the closing
     * quote.
     */
    private static final byte[] cxAttr = BaseUtils.getBytes( " cx=\"" ); //$NON-NLS-1$

    private static final byte[] cyAttr = BaseUtils.getBytes( " cy=\"" ); //$NON-NLS-1$

    private static final int[] dashLongPattern = {160, 80}; // long dash pattern

    private static final int[] dashShortPattern = {40, 40}; // short dash pattern

    private static final byte[] textDecorationAttr = BaseUtils.getBytes( " text-decoration=\"" ); //$NON-NLS-1$

    private static final byte[] defsEnd = BaseUtils.getBytes( "\n</defs>" ); //$NON-NLS-1$

    private static final byte[] defsStart = BaseUtils.getBytes( "\n<defs>" ); //$NON-NLS-1$

    /**
     * Declared inside defs by writeSvgHeader; it blurs the source graphic with standard deviation
     * 15 and is referenced by id through dropShadowFilterAttr.
     */
    private static final byte[] dropShadowFilterDef = BaseUtils.getBytes( //
                                                                          "\n<filter id=\"dropShadow\">\n" + // //$NON-NLS-1$
                                                                              "<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"15\" result=\"shadow\" />\n" + // //$NON-NLS-1$
                                                                              "</filter>" ); //$NON-NLS-1$

    private static final byte[] dropShadowFilterAttr = BaseUtils.getBytes( " filter=\"url(#dropShadow)\" " ); //$NON-NLS-1$

    private static final byte[] ellipseTagStart = BaseUtils.getBytes( "\n<ellipse" ); //$NON-NLS-1$

    private static final byte[] equalsSign = BaseUtils.getBytes( "=" ); //$NON-NLS-1$

    /**
     * Like strokeAttr, left without equals sign so writeColorAttribute can append it or
     * opacitySuffix.
     */
    private static final byte[] fillAttr = BaseUtils.getBytes( " fill" ); //$NON-NLS-1$

    private static final byte[] fontFamilyAttr = BaseUtils.getBytes( " font-family=\"" ); //$NON-NLS-1$

    private static final byte[] fontSizeAttr = BaseUtils.getBytes( " font-size=\"" ); //$NON-NLS-1$

    private static final byte[] fontStyleAttr = BaseUtils.getBytes( " font-style=\"" ); //$NON-NLS-1$

    private static final byte[] fontWeightAttr = BaseUtils.getBytes( " font-weight=\"" ); //$NON-NLS-1$

    private static final byte[] groupEnd = BaseUtils.getBytes( "\n</g>" ); //$NON-NLS-1$

    private static final byte[] groupStart = BaseUtils.getBytes( "\n<g" ); //$NON-NLS-1$

    private static final byte[] hashPrefix = BaseUtils.getBytes( "#" ); //$NON-NLS-1$

    private static final byte[] heightAttr = BaseUtils.getBytes( " height=\"" ); //$NON-NLS-1$

    private static final byte[] idAttr = BaseUtils.getBytes( " id=\"" ); //$NON-NLS-1$

    private static final byte[] imageDataHrefAttr = BaseUtils.getBytes( " xlink:href=\"data:image/png;base64," ); //$NON-NLS-1$

    private static final byte[] imageTagStart = BaseUtils.getBytes( "\n<image" ); //$NON-NLS-1$

    private static final byte[] italicValue = BaseUtils.getBytes( "italic" ); //$NON-NLS-1$

    private static final byte[] lineTagStart = BaseUtils.getBytes( "\n<line" ); //$NON-NLS-1$

    private static final byte[] lineThroughValue = BaseUtils.getBytes( "line-through" ); //$NON-NLS-1$

    private static final byte[] lineToCmd = BaseUtils.getBytes( " L" ); //$NON-NLS-1$

    private static final byte[] relLineToCmd = BaseUtils.getBytes( " l" ); //$NON-NLS-1$

    private static final byte[] strokeWidthAttr = BaseUtils.getBytes( " stroke-width=\"" ); //$NON-NLS-1$

    /**
     * Begins a quoted url(#id) reference; beginClipPath follows it with the id bytes, closeParen
     * and quoteChar.
     */
    private static final byte[] urlRefStart = BaseUtils.getBytes( "\"url(#" ); //$NON-NLS-1$

    private static final byte[] moveToCmd = BaseUtils.getBytes( " M" ); //$NON-NLS-1$

    private static final byte[] noneValue = BaseUtils.getBytes( "none" ); //$NON-NLS-1$

    private static final byte[] opacitySuffix = BaseUtils.getBytes( "-opacity" ); //$NON-NLS-1$

    private static final byte[] svgEnd = BaseUtils.getBytes( "\n</svg>\n" ); //$NON-NLS-1$

    /**
     * Left open after the version attribute so writeSvgHeader can append width, height and viewBox
     * before closing the tag.
     */
    private static final byte[] svgOpenTag = BaseUtils.getBytes( //
                                                                 "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + // //$NON-NLS-1$
                                                                     "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"" ); //$NON-NLS-1$

    private static final byte[] closePathCmd = BaseUtils.getBytes( "z" ); //$NON-NLS-1$

    private static final byte[] pathTagStart = BaseUtils.getBytes( "\n<path d=\"" ); //$NON-NLS-1$

    private static final byte[] preserveAspectAttr = BaseUtils.getBytes( " preserveAspectRatio=\"" ); //$NON-NLS-1$

    private static final byte[] quadToCmd = BaseUtils.getBytes( " Q" ); //$NON-NLS-1$

    private static final byte[] quoteChar = BaseUtils.getBytes( "\"" ); //$NON-NLS-1$

    private static final byte[] rectTagStart = BaseUtils.getBytes( "\n<rect" ); //$NON-NLS-1$   

    private static final byte[] rotateStart = BaseUtils.getBytes( " rotate(" ); //$NON-NLS-1$

    private static final byte[] rxAttr = BaseUtils.getBytes( " rx=\"" ); //$NON-NLS-1$

    private static final byte[] ryAttr = BaseUtils.getBytes( " ry=\"" ); //$NON-NLS-1$

    private static final byte[] spaceChar = BaseUtils.getBytes( " " ); //$NON-NLS-1$

    /**
     * Written right after styleAttr, so the dash pattern goes into an inline style; writeDashArray
     * closes the quote.
     */
    private static final byte[] strokeDashArrayAttr = BaseUtils.getBytes( " stroke-dasharray:" ); //$NON-NLS-1$

    private static final byte[] styleAttr = BaseUtils.getBytes( " style=\"" ); //$NON-NLS-1$

    private static final byte[] textEnd = BaseUtils.getBytes( "</text>" ); //$NON-NLS-1$

    /**
     * xml:space preserve keeps runs of spaces in the text content instead of collapsing them.
     */
    private static final byte[] textTagStart = BaseUtils.getBytes( "\n<text xml:space=\"preserve\"" ); //$NON-NLS-1$

    private static final byte[] transformAttr = BaseUtils.getBytes( " transform=\"" ); //$NON-NLS-1$

    private static final byte[] translateStart = BaseUtils.getBytes( " translate(" ); //$NON-NLS-1$

    private static final byte[] transparencySuffix = BaseUtils.getBytes( "-transparency" ); //$NON-NLS-1$

    private static final byte[] tspanEnd = BaseUtils.getBytes( "</tspan>" ); //$NON-NLS-1$

    private static final byte[] tspanStart = BaseUtils.getBytes( "<tspan" ); //$NON-NLS-1$

    private static final byte[] underlineValue = BaseUtils.getBytes( "underline" ); //$NON-NLS-1$

    private static final byte[] widthAttr = BaseUtils.getBytes( " width=\"" ); //$NON-NLS-1$

    private static final byte[] xAttr = BaseUtils.getBytes( " x=\"" ); //$NON-NLS-1$
    
    private static final byte[] x1Attr = BaseUtils.getBytes( " x1=\"" ); //$NON-NLS-1$

    private static final byte[] x2Attr = BaseUtils.getBytes( " x2=\"" ); //$NON-NLS-1$

    // @formatter:off
    private final static byte[] xmlDoctypeHeader = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n" + //$NON-NLS-1$
                                                                         "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n" ); //$NON-NLS-1$
    // @formatter:on

    private static final byte[] yAttr = BaseUtils.getBytes( " y=\"" ); //$NON-NLS-1$

    private static final byte[] y1Attr = BaseUtils.getBytes( " y1=\"" ); //$NON-NLS-1$

    private static final byte[] y2Attr = BaseUtils.getBytes( " y2=\"" ); //$NON-NLS-1$

    /**
     * Opened in beginClipPath before the clipped group and closed by linkEnd from
     * beginClippedRect, so the link wraps the whole clipped group.
     */
    private static final byte[] linkTagStart = BaseUtils.getBytes( "<a xlink:href=\"" ); //$NON-NLS-1$

    private static final byte[] linkEnd = BaseUtils.getBytes( "</a>" ); //$NON-NLS-1$

    private static final byte[] squareCapValue = BaseUtils.getBytes( "square" ); //$NON-NLS-1$

    /**
     * Class used to resolve SVGViewer.htm; the throwaway instance yields SvgWriter itself.
     */
    private static final Class<?> ownerClass = new SvgWriter().getClass();

    /**
     * Loads the SVG viewer HTML template.
     * 
     * @return The template for the report-site
     * @throws IOException
     */
    public static byte[] loadViewerTemplate() throws IOException {

        // Reads the whole template into memory; the finally block closes the stream on success and
        // on failure.
        InputStream stream = null;
        try {

            String filename = "SVGViewer.htm"; //$NON-NLS-1$
            // A name without a leading slash is looked up in SvgWriter's own package on the
            // classpath.
            stream = ownerClass.getResourceAsStream( filename );

            // A missing resource is reported as a RuntimeException, not as the declared
            // IOException.
            if (stream == null) {
                throw new RuntimeException( "Resource " + filename + " not found." ); //$NON-NLS-1$ //$NON-NLS-2$
            }

            byte[] returnData = IOFunctions.readBytes( stream );

            return returnData;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Replaced all placeholders in the HTML-Page with the correct Informations.
     * {@link SvgWriter#loadViewerTemplate()}
     * 
     * @param printLoaderPage - value for the loader-page placeholder.
     * @param useHoverButtons - to display the hover-menu use <code>true</code>.
     * @param reportName - for file-name
     * @param refreshTime - time for auto-refresh
     * @return The written entry of the SVG-Viewer page.
     * @throws IOException
     */
    public static byte[] buildViewerPage( int printLoaderPage, boolean useHoverButtons, String reportName, int refreshTime ) throws IOException {

        // Collects the finished page as an entry written by ViewerResources.writeEntry rather than
        // as the raw template bytes.
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Each placeholder is the exact byte text found in the template, including its trailing
        // comment marker, and is replaced as a whole by the value.
        byte[] loaderPlaceholder = "-1;//##LP##".getBytes(); //$NON-NLS-1$

        byte[] hoverPlaceholder = "false;//##LH##".getBytes(); //$NON-NLS-1$

        byte[] dataPlaceholder = "\"client/svgviewer\";//##IP##".getBytes(); //$NON-NLS-1$

        byte[] reloadPlaceholder = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes(); //$NON-NLS-1$

        byte[] viewerTemplate = SvgWriter.loadViewerTemplate();

        // Example: printLoaderPage 3 turns the loader placeholder text into the single byte of
        // "3".
        byte[] replacement = String.valueOf( printLoaderPage ).getBytes();
        // Every search restarts at 0 on the array returned by the previous replacement, because
        // replaceBytes returns a new array whose offsets have shifted.
        int placeHolderPos = SvgWriter.indexOfBytes( viewerTemplate, 0, viewerTemplate.length, loaderPlaceholder );
        viewerTemplate = replaceBytes( viewerTemplate, placeHolderPos, loaderPlaceholder, replacement );

        replacement = String.valueOf( useHoverButtons ).getBytes();
        placeHolderPos = SvgWriter.indexOfBytes( viewerTemplate, 0, viewerTemplate.length, hoverPlaceholder );
        viewerTemplate = replaceBytes( viewerTemplate, placeHolderPos, hoverPlaceholder, replacement );

        // The report name becomes a double-quoted JavaScript string escaped by escapeJsString.
        replacement = ( '"' + escapeJsString( reportName ) + '"' ).getBytes();
        placeHolderPos = SvgWriter.indexOfBytes( viewerTemplate, 0, viewerTemplate.length, dataPlaceholder );
        viewerTemplate = replaceBytes( viewerTemplate, placeHolderPos, dataPlaceholder, replacement );

        replacement = ( "<meta http-equiv=\"refresh\" content=\"60\">" ).getBytes(); //$NON-NLS-1$
        // refreshTime above 0 writes that many seconds into the meta tag (45 gives content="45"),
        // 0 keeps the template's 60, and a negative value removes the tag completely.
        if (refreshTime > 0) {
            // replaceFirst swaps the first "60", which in this literal occurs only as the content
            // value.
            replacement = ( "<meta http-equiv=\"refresh\" content=\"60\">" ).replaceFirst( "60", String.valueOf( refreshTime ) ).getBytes(); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (refreshTime == 0) {
            replacement = ( "<meta http-equiv=\"refresh\" content=\"60\">" ).getBytes(); //$NON-NLS-1$
        } else {
            replacement = ( "" ).getBytes(); //$NON-NLS-1$
        }
        placeHolderPos = SvgWriter.indexOfBytes( viewerTemplate, 0, viewerTemplate.length, reloadPlaceholder );
        viewerTemplate = replaceBytes( viewerTemplate, placeHolderPos, reloadPlaceholder, replacement );

        // The entry is named after the report with an .htm extension.
        ViewerResources.writeEntry( output, reportName + ".htm", viewerTemplate ); //$NON-NLS-1$

        return output.toByteArray();
    }

    /**
     * Replaced all placeholders in the HTML-Page with the correct Informations with targetfile(servlet).
     * {@link SvgWriter#loadViewerTemplate()}
     * 
     * @param targetFile - filename
     * @param servletPath - the path to servlet
     * @param refreshTime - time for auto-refresh
     * @return The byte-array representation of the SVG-Viewer page.
     * @throws IOException
     */
    public static byte[] buildServletViewerPage( String targetFile, String servletPath, int refreshTime ) throws IOException {
        // The target file replaces this whole placeholder, quoted empty string included, as raw
        // bytes, without the quoting and escaping applied to servletPath.
        byte[] dataPlaceholder = "\"\";//##PR##".getBytes(); //$NON-NLS-1$

        byte[] pathPlaceholder = "\"client/svgviewer\";//##IP##".getBytes(); //$NON-NLS-1$

        byte[] reloadPlaceholder = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes(); //$NON-NLS-1$

        byte[] viewerTemplate = SvgWriter.loadViewerTemplate();

        // Each '#' is percent-encoded as %23, e.g. report#1.rpt becomes report%231.rpt.
        targetFile = targetFile.replaceAll( "#", "%23" ); //$NON-NLS-1$ //$NON-NLS-2$

        // Builds a JavaScript string of servletPath plus /client/svgviewer; with servletPath /app
        // the value is "/app/client/svgviewer".
        byte[] replacement = ( '"' + escapeJsString( servletPath ) + '/' + "client" + '/' + "svgviewer" + '"' ).getBytes(); //$NON-NLS-1$ //$NON-NLS-2$
        int placeHolderPos = SvgWriter.indexOfBytes( viewerTemplate, 0, viewerTemplate.length, pathPlaceholder );
        viewerTemplate = replaceBytes( viewerTemplate, placeHolderPos, pathPlaceholder, replacement );

        replacement = targetFile.getBytes();
        placeHolderPos = SvgWriter.indexOfBytes( viewerTemplate, 0, viewerTemplate.length, dataPlaceholder );
        viewerTemplate = replaceBytes( viewerTemplate, placeHolderPos, dataPlaceholder, replacement );

        replacement = ( "<meta http-equiv=\"refresh\" content=\"60\">" ).getBytes(); //$NON-NLS-1$
        // Same refresh rule as buildViewerPage: positive seconds are written, 0 keeps the
        // template's 60, negative drops the tag.
        if (refreshTime > 0) {
            replacement = ( "<meta http-equiv=\"refresh\" content=\"60\">" ).replaceFirst( "60", String.valueOf( refreshTime ) ).getBytes(); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (refreshTime == 0) {
            replacement = ( "<meta http-equiv=\"refresh\" content=\"60\">" ).getBytes(); //$NON-NLS-1$
        } else {
            replacement = ( "" ).getBytes(); //$NON-NLS-1$
        }
        placeHolderPos = SvgWriter.indexOfBytes( viewerTemplate, 0, viewerTemplate.length, reloadPlaceholder );
        viewerTemplate = replaceBytes( viewerTemplate, placeHolderPos, reloadPlaceholder, replacement );

        // Returned as the bare page, not wrapped by ViewerResources.writeEntry.
        return viewerTemplate;
    }

    /**
     * Makes a value fit inside a double-quoted JavaScript string placed in HTML: control
     * characters below 0x20, both quote kinds, backslash, angle brackets, ampersand and the two
     * Unicode line and paragraph separators each become a backslash-u escape; e.g. '<' (hex 3c)
     * becomes backslash, u, 003c. A null value turns into the text null through String.valueOf.
     */
    private static String escapeJsString( String value ) {
        String text = String.valueOf( value );
        StringBuilder builder = new StringBuilder( text.length() );
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt( i );
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                // %04x pads to four lowercase hex digits, so a tab (9) becomes an escape ending in
                // 0009.
                builder.append( String.format( "\\u%04x", Integer.valueOf( c ) ) ); //$NON-NLS-1$
            } else {
                builder.append( c );
            }
        }
        return builder.toString();
    }

    /**
     * Byte search: each candidate start from offset up to, but not including, length minus
     * ref.length is checked against ref's first byte and then the remaining bytes; the first match
     * position is returned, or -1 when none matches.
     */
    private static int indexOfBytes( byte[] annotatedFieldData, int offset, int length, byte[] ref ) {
        int end = length - ref.length;
        for (int i = offset; i < end; i++) {
            if (annotatedFieldData[i] != ref[0]) {
                continue;
            }
            int j = 1;
            for (; j < ref.length; j++) {
                if (annotatedFieldData[i + j] != ref[j]) {
                    break;
                }
            }
            // j reaches ref.length only when the inner loop finished without a mismatching byte.
            if (j >= ref.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replace a byte-array.
     * 
     * @param input The full byte-array.
     * @param startPosition src-array position on where to start replacement.
     * @param oldBytes replaced bytes.
     * @param newBytes replaced with this content.
     * @return the new output-array without ovewriting input
     */
    private static byte[] replaceBytes( byte[] input, int startPosition, byte[] oldBytes, byte[] newBytes ) {

        // Output size is input minus the replaced span plus the new bytes; e.g. 10 input bytes,
        // start 3, 4 old and 2 new give 8 bytes: input 0..2, the 2 new bytes, then input 7..9.
        byte[] returnData = new byte[input.length - oldBytes.length + newBytes.length];

        int counterReturnData = 0;
        // Single pass: bytes before startPosition are copied, newBytes are inserted when i reaches
        // startPosition, bytes inside the old span are skipped and the rest is copied behind them;
        // input itself stays unchanged.
        for (int i = 0; i < input.length; i++) {

            if (i < startPosition) {
                returnData[counterReturnData] = input[i];
                counterReturnData++;
            }

            if (i == startPosition) {
                for (int j = 0; j < newBytes.length; j++) {
                    returnData[counterReturnData] = newBytes[j];
                    counterReturnData++;
                }
            }

            if (i >= startPosition + oldBytes.length) {
                returnData[counterReturnData] = input[i];
                counterReturnData++;
            }

        }

        return returnData;
    }

    /**
     * Opens a g element, translated when either offset is non-zero, and returns the closing bytes
     * that the caller must write after the group content.
     */
    public static byte[] beginGroup( MemoryStream postscript, int x_offset, int y_offset ) {

        postscript.write( groupStart );

        if (x_offset != 0 || y_offset != 0) {
            // With rotation 0, writeRotation emits only translate(x,y).
            writeRotation( postscript, x_offset, y_offset, 0 );
        }

        postscript.write( tagClose );
        return groupEnd;
    }

    /**
     * HTML-escapes the value with HtmlEscaper before UTF-8 encoding; text, font names and link
     * targets written by this class pass through here.
     */
    private static byte[] toUtf8Bytes( String value ) throws UnsupportedEncodingException {
        return HtmlEscaper.escapeHtml( value ).getBytes( "UTF8" ); //$NON-NLS-1$
    }

    /**
     * Maps FontUtils' font classification to an SVG generic family: MONOSPACED to monospace,
     * SANSSERIF to sans-serif, and SERIF or any other result to serif.
     */
    private static String mapFontFamily( String name ) {
        String family = "serif"; //$NON-NLS-1$
        String type = FontUtils.getFontMapping( name );

        if (type.equals( "MONOSPACED" )) { //$NON-NLS-1$
            family = "monospace"; //$NON-NLS-1$
        } else if (type.equals( "SANSSERIF" )) { //$NON-NLS-1$
            family = "sans-serif"; //$NON-NLS-1$
        } else if (type.equals( "SERIF" )) { //$NON-NLS-1$
            family = "serif"; //$NON-NLS-1$
        }
        return family;
    }

    /**
     * The prefix already holds the opening quote, so only value and closing quote follow.
     */
    private static void writeQuotedAttribute( MemoryStream output, byte[] attributeSpacePrefix, byte[] value ) {
        output.write( attributeSpacePrefix );
        output.write( value );
        output.write( quoteChar );
    }

    /**
     * Writes the arrays in index order; used to emit the closing sequences returned by the begin*
     * methods.
     */
    public static void writeAll( MemoryStream memoryStream, byte[][] directData ) {
        for (int i = 0; i < directData.length; i++) {
            memoryStream.write( directData[i] );
        }
    }

    /**
     * Begins a clip path with a rectangle and opens the clipped group.
     * 
     * @param memoryStream
     * @param tokenID to assign
     * @param link to the token if available else null
     * @param x_offset of the rectangle
     * @param y_offset of the rectangle
     * @param clippingWidth of the rectangle
     * @param clippingHeight of the rectangle
     * @return the closing tags of the clipped group.
     */
    public static byte[][] beginClippedRect( MemoryStream memoryStream, String tokenID, String link, int x_offset, int y_offset, int clippingWidth, int clippingHeight ) {

        // The clip shape is a rect written between the clipPath opening and the returned parts,
        // which close clipPath and defs and then open the link and the clipped group.
        byte[][] directData = SvgWriter.beginClipPath( memoryStream, tokenID, link );

        memoryStream.write( rectTagStart );
        SvgWriter.writeRectAttributes( memoryStream, x_offset, y_offset, clippingWidth, clippingHeight );
        memoryStream.write( selfCloseTag ); // Close rect element in clip path

        // From here on, content written to the stream lies inside the clipped group, and inside
        // the link when one was given.
        SvgWriter.writeAll( memoryStream, directData );

        byte[][] struct;
        // Closing order is the reverse of opening: the group end first, then the link end when a
        // link was opened, so writing them as returned keeps the nesting valid.
        if (link != null && link.length() > 0) {
            struct = new byte[2][];
            struct[1] = linkEnd;
        } else {
            struct = new byte[1][];
        }
        struct[0] = groupEnd;

        return struct;
    }

    // Clip path without a link
    private static byte[][] beginClipPathById( MemoryStream memoryStream, String tokenID ) {
        // Passing null takes the no-link branch, so nine parts are returned.
        return beginClipPath( memoryStream, tokenID, null );
    }

    private static byte[][] beginClipPath( MemoryStream memoryStream, String tokenID, String link ) {
        // defs and an open clipPath with the token as id are written at once; everything after
        // that is returned instead of written, so the caller can write the clip shape first.
        byte[] tokenIDBytes = BaseUtils.getBytes( tokenID );

        // Create clip path groups
        memoryStream.write( defsStart );
        memoryStream.write( clipPathStart );
        writeQuotedAttribute( memoryStream, idAttr, tokenIDBytes );
        memoryStream.write( tagClose );

        int structLength;
        byte[] linkTokenBytes = null;
        if (link != null && link.length() > 0) {
            try {
                linkTokenBytes = SvgWriter.toUtf8Bytes( link );
            } catch (UnsupportedEncodingException e) {
                BaseUtils.error( e );
            }
            // 13 is the 9 fixed parts plus 4 for link start tag, href value, quote and tag close;
            // without a link exactly 9 parts are filled.
            structLength = 13;
        } else {
            structLength = 9;
        }

        byte[][] struct = new byte[structLength][];
        int structCount = 0;
        struct[structCount++] = clipPathEnd; // Close clip path element in clip path

        // End clip path in defs element
        struct[structCount++] = defsEnd;

        // If this element is a link, write link start tag
        if (link != null && link.length() > 0) {
            struct[structCount++] = linkTagStart;
            struct[structCount++] = linkTokenBytes;
            struct[structCount++] = quoteChar;
            struct[structCount++] = tagClose;
        }

        // Start group for clipped element
        struct[structCount++] = groupStart;
        // Yields clip-path="url(#tokenID)", so the group refers to the clipPath id written above.
        struct[structCount++] = clipPathAttr;
        struct[structCount++] = urlRefStart;
        struct[structCount++] = tokenIDBytes;
        struct[structCount++] = closeParen;
        struct[structCount++] = quoteChar;
        struct[structCount++] = tagClose;
        return struct;
    }

    /**
     * Writes name="value" for a packed int color: zero alpha gives none; otherwise a hash and hex
     * digits built from the low byte, then bits 8 to 15, then bits 16 to 23.
     */
    private static void writeColorAttribute( MemoryStream output, byte[] attributeSpacePrefix, int color ) {
        output.write( attributeSpacePrefix );
        output.write( equalsSign );
        output.write( quoteChar );
        int alpha = ColorUtils.getAlpha( color );
        if (alpha == 0) {
            output.write( noneValue );
        } else {
            output.write( hashPrefix );
            output.writeByteAsHexString( color & 0xff );
            output.writeByteAsHexString( (color >> 8) & 0xff );
            output.writeByteAsHexString( (color >> 16) & 0xff );
            alpha = ColorUtils.getAlpha( color );
            // Partial alpha closes the color value and adds a second attribute named prefix plus
            // -opacity; e.g. alpha 128 with the fill prefix writes fill-opacity with 128/255,
            // about 0.502.
            if (alpha < 255) {
                output.write( quoteChar );
                output.write( attributeSpacePrefix );
                output.write( opacitySuffix );
                output.write( equalsSign );
                output.write( quoteChar );
                output.writeFloatAsString( alpha / 255f );
            }
        }
        // Closes whichever value came last: none, the hex color, or the opacity.
        output.write( quoteChar );
    }

    /**
     * Converts an AWT Color to the packed int form via ColorUtils.toCcColor and reuses the int
     * path.
     */
    private static void writeColorAttributeRgb( MemoryStream output, byte[] attributeSpacePrefix, Color color ) {
        writeColorAttribute( output, attributeSpacePrefix, ColorUtils.toCcColor( color ) );
    }

    /**
     * Writes x,y separated by a comma, the pair format used inside path commands.
     */
    private static void writePoint( MemoryStream output, float x, float y ) {
        output.writeFloatAsString( x );
        output.write( commaSeparator );
        output.writeFloatAsString( y );
    }

    private static void writeIntPoint( MemoryStream output, int x, int y ) {
        output.writeIntAsString( x );
        output.write( commaSeparator );
        output.writeIntAsString( y );
    }

    /**
     * Uses all six coordinates from PathIterator: two control points, then the end point.
     */
    private static void writeCubicTo( MemoryStream output, float[] coords ) {
        output.write( cubicCmd );
        writePoint( output, coords[0], coords[1] );
        output.write( spaceChar );
        writePoint( output, coords[2], coords[3] );
        output.write( spaceChar );
        writePoint( output, coords[4], coords[5] );
    }

    /**
     * Draws the rect inside a group using the dropShadow filter, shifted right and down by 20*3+15
     * = 75, with stroke width 20 and stroke color -1; in writeBorderLines it sits inside the clip
     * from writeRoundedBorder, which uses the same 75 offset.
     */
    public static void writeShadowedRect( MemoryStream memoryStream, int xOffset, int yOffset, int width, int height, int bcgrColor, int cornerRadiusX, int cornerRadiusY ) {
        final int strokeWidth = 20;
        final int foregroundColor = -1;
        final int strokeOffset = strokeWidth * 3 + 15;

        memoryStream.write( groupStart );
        memoryStream.write( dropShadowFilterAttr );
        memoryStream.write( tagClose );

        writeRectElement( memoryStream, strokeOffset + xOffset, strokeOffset + yOffset, width, height, strokeWidth, 1, foregroundColor, bcgrColor, cornerRadiusX, cornerRadiusY );

        memoryStream.write( groupEnd );
    }

    /**
     * Converts a bounding box into centre and radii by integer division; e.g. x 100 and width 301
     * give rx 150 and cx 250, dropping the odd unit. The stroke width is fixed at 10.
     */
    private static void writeEllipseGeometry( MemoryStream memoryStream, int xOffset, int yOffset, int width, int height ) {
        int rx = width / 2;
        int cx = xOffset + rx;
        int ry = height / 2;
        int cy = yOffset + ry;

        writeIntAttribute( memoryStream, cxAttr, cx );
        writeIntAttribute( memoryStream, cyAttr, cy );
        writeIntAttribute( memoryStream, rxAttr, rx );
        writeIntAttribute( memoryStream, ryAttr, ry );
        writeIntAttribute( memoryStream, strokeWidthAttr, 10 );
    }

    /**
     * Fill comes first, then stroke, each with its own opacity attribute when partly transparent.
     */
    private static void writeFillAndStroke( MemoryStream output, int fillColor, int strokeColor ) {
        writeColorAttribute( output, fillAttr, fillColor );
        writeColorAttribute( output, strokeAttr, strokeColor );
    }

    private static void writePaintFillAndStroke( MemoryStream output, Paint fillPaint, Paint strokePaint ) {
        writePaintAttribute( output, fillAttr, fillPaint );
        writePaintAttribute( output, strokeAttr, strokePaint );
    }

    /**
     * The casts truncate the rectangle's fractional coordinates toward zero.
     */
    public static void writeImageInRect( MemoryStream stream, byte[] imgData, String imageIndex, Rectangle2D br ) {
        writeImage( stream, imgData, imageIndex, (int)br.getX(), (int)br.getY(), (int)br.getWidth(), (int)br.getHeight() );
    }

    public static void writeImage( MemoryStream memoryStream, byte[] imgData, String imageToken, int xOffset, int yOffset, int imageWidth, int imageHeight ) {
        // The clip-path id comes from position and size, e.g. image100,200,300x400, while the
        // imageToken argument becomes the link target of the clipped group.
        String imageIndex = "image" + xOffset + "," + yOffset + "," + imageWidth + "x" + imageHeight; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        byte[][] directData = SvgWriter.beginClippedRect( memoryStream, imageIndex, imageToken, xOffset, yOffset, imageWidth, imageHeight );

        // Null or empty data falls through to a placeholder: the rect outline plus two diagonals
        // forming an X.
        if (imgData != null && imgData.length > 0) {
            // Write image as image tag with base64 encoded data
            memoryStream.write( imageTagStart );
            // preserveAspectRatio none stretches the picture to exactly the given width and
            // height.
            writeQuotedAttribute( memoryStream, preserveAspectAttr, noneValue );
            writeIntAttribute( memoryStream, xAttr, xOffset );
            writeIntAttribute( memoryStream, yAttr, yOffset );
            writeIntAttribute( memoryStream, widthAttr, imageWidth );
            writeIntAttribute( memoryStream, heightAttr, imageHeight );

            // The data URI declares image/png, so imgData is embedded as PNG bytes in base64.
            byte[] imageDataBytes = Base64Encoder.encode( imgData );
            writeQuotedAttribute( memoryStream, imageDataHrefAttr, imageDataBytes );
            memoryStream.write( selfCloseTag );
        } else {
            // No image data - draw an x with rect
            writeRect( memoryStream, xOffset, yOffset, imageWidth, imageHeight, 0xff, -1 );
            writeSolidLine( memoryStream, xOffset, yOffset, xOffset + imageWidth, yOffset + imageHeight, 0xff );
            writeSolidLine( memoryStream, xOffset, yOffset + imageHeight, xOffset + imageWidth, yOffset, 0xff );
        }

        // Closes the clipped group and the link, if one was opened.
        SvgWriter.writeAll( memoryStream, directData );
    }

    private static void writeIntAttribute( MemoryStream output, byte[] attributeSpacePrefix, int value ) {
        output.write( attributeSpacePrefix );
        output.writeIntAsString( value );
        output.write( quoteChar );
    }

    /**
     * Style 1 means one plain line without dash array, here with stroke width 20.
     */
    public static void writeSolidLine( MemoryStream memoryStream, int segment_start_x, int segment_start_y, int segment_end_x, int segment_end_y, int foregroundColor ) {
        writeStyledLine( memoryStream, segment_start_x, segment_start_y, segment_end_x, segment_end_y, 1, 20, foregroundColor );
    }

    /**
     * Stroke width 20, style 1 and square corners.
     */
    public static void writeRect( MemoryStream memoryStream, int xOffset, int yOffset, int width, int height, int foregroundColor, int bcgrColor ) {
        final int strokeWidth = 20;
        writeRectElement( memoryStream, xOffset, yOffset, width, height, strokeWidth, 1, foregroundColor, bcgrColor, 0, 0 );
    }

    /**
     * Delegates with deviceBorder set to true.
     */
    public static void writeStyledLine( MemoryStream memoryStream, int segment_start_x, int segment_start_y, int segment_end_x, int segment_end_y, int borderStyle, int strokeWidth, int foregroundColor ) {
        drawLineOrDoubleLine( memoryStream, segment_start_x, segment_start_y, segment_end_x, segment_end_y, borderStyle, strokeWidth, foregroundColor, true );
    }

    static void drawLineOrDoubleLine( MemoryStream memoryStream, int segment_start_x, int segment_start_y, int segment_end_x, int segment_end_y, int borderStyle, int borderWidth, int foregroundColor, boolean deviceBorder ) {
        // Widths below 1 are raised to 1, so the stroke-width is at least 1 and the double-line
        // offset is never 0.
        if (borderWidth < 1) {
            borderWidth = 1;
        }
        // style 0: no line, style 2: double line
        if (borderStyle != 0) {
            // A double line is two plain lines offset by borderWidth on each side; e.g. a vertical
            // line at x 100 with width 20 becomes lines at 80 and 120.
            if (borderStyle == 2) {
                // Only equal x coordinates count as vertical; any other segment, diagonals
                // included, is offset in y.
                if (segment_start_x == segment_end_x) {
                    // Vertical line
                    writeStyledLine( memoryStream, segment_start_x - borderWidth, segment_start_y, segment_end_x - borderWidth, segment_end_y, 1, borderWidth, foregroundColor );
                    writeStyledLine( memoryStream, segment_start_x + borderWidth, segment_start_y, segment_end_x + borderWidth, segment_end_y, 1, borderWidth, foregroundColor );
                } else {
                    // Horizontal line
                    writeStyledLine( memoryStream, segment_start_x, segment_start_y - borderWidth, segment_end_x, segment_end_y - borderWidth, 1, borderWidth, foregroundColor );
                    writeStyledLine( memoryStream, segment_start_x, segment_start_y + borderWidth, segment_end_x, segment_end_y + borderWidth, 1, borderWidth, foregroundColor );
                }

            } else {
                // Any other non-zero style is a single line element; styles 3 and 4 add a dash
                // array, the rest draw solid.
                memoryStream.write( lineTagStart );
                writeColorAttribute( memoryStream, strokeAttr, foregroundColor );
                writeLineEndpoints( memoryStream, segment_start_x, segment_start_y, segment_end_x, segment_end_y );
                writeIntAttribute( memoryStream, strokeWidthAttr, borderWidth );
                writeDashPattern( memoryStream, borderStyle );
                writeColorAttribute( memoryStream, fillAttr, -1 );

                // Square caps extend each end by half the stroke width, so lines meeting at a
                // corner overlap instead of leaving a notch.
                writeQuotedAttribute( memoryStream, BaseUtils.getBytes( " stroke-linecap=\"" ), squareCapValue ); //$NON-NLS-1$            
                memoryStream.write( selfCloseTag );
            }
        }
    }

    private static void writeLineEndpoints( MemoryStream output, int startX, int startY, int endX, int endY ) {
        writeIntAttribute( output, x1Attr, startX );
        writeIntAttribute( output, y1Attr, startY );
        writeIntAttribute( output, x2Attr, endX );
        writeIntAttribute( output, y2Attr, endY );
    }

    /**
     * Only styles 3 and 4 produce a dash array; every other style writes nothing here.
     */
    private static void writeDashPattern( MemoryStream output, int borderStyle ) {
        // style 3: long dashes, style 4: short dashes
        if (borderStyle == 3) {
            writeDashArray( output, dashLongPattern[0], dashLongPattern[1] );
        } else if (borderStyle == 4) {
            writeDashArray( output, dashShortPattern[0], dashShortPattern[1] );
        }
    }

    /**
     * Writes style=" stroke-dasharray:on,off", e.g. 160,80 for style 3.
     */
    private static void writeDashArray( MemoryStream output, int on, int off ) {
        output.write( styleAttr );
        output.write( strokeDashArrayAttr );
        writeIntPoint( output, on, off );
        output.write( quoteChar );
    }

    private static void writeMoveToCmd( MemoryStream output, float x, float y ) {
        output.write( moveToCmd );
        writePoint( output, x, y );
    }

    private static void writeLineToCmd( MemoryStream output, float x, float y ) {
        output.write( lineToCmd );
        writePoint( output, x, y );
    }

    /**
     * Uses four coordinates: one control point, then the end point.
     */
    private static void writeQuadToCmd( MemoryStream output, float[] coords ) {
        output.write( quadToCmd );
        writePoint( output, coords[0], coords[1] );
        output.write( spaceChar );
        writePoint( output, coords[2], coords[3] );
    }

    /**
     * Opens a positioned group and a text element and returns the closing tags in the order they
     * must be written after the text content.
     */
    private static byte[][] beginTextElement( MemoryStream output, int xOffset, int yOffset, int zOffset, String fontName, int styleFlags, int pitch, int fillColor ) {
        byte[][] eventuallyUnderlined = null;
        output.write( groupStart );
        // Unlike beginGroup, zOffset is passed on, so the text can be rotated about the translated
        // origin.
        writeRotation( output, xOffset, yOffset, zOffset );
        output.write( tagClose );
        output.write( textTagStart );
        if (fontName != null) {
            output.write( fontFamilyAttr );

            // For SansSerif only the generic family is written; other names come first with the
            // generic family as fallback, e.g. a name mapped to SANSSERIF as Arial gives
            // "Arial,sans-serif".
            if (!fontName.equals( "SansSerif" )) { //$NON-NLS-1$
                writeUtf8( output, fontName );
                output.write( commaSeparator );
            }

            // Generic font family as fallback
            writeUtf8( output, mapFontFamily( fontName ) );
            output.write( quoteChar );
        }
        // A negative pitch leaves font-size out.
        if (pitch >= 0) {
            writeIntAttribute( output, fontSizeAttr, pitch );
        }
        writeColorAttribute( output, fillAttr, fillColor );

        // Style bits: 1 bold, 2 italic, 4 underline, 8 strikethrough; bits 1 and 2 match
        // java.awt.Font.BOLD and ITALIC passed in by writeFontText.
        boolean hasBoldStyle = (styleFlags & 0x01) > 0;
        boolean hasItalicStyle = (styleFlags & 0x02) > 0;
        boolean hasUnderlineStyle = (styleFlags & 0x04) > 0;
        boolean hasStrikethroughStyle = (styleFlags & 0x08) > 0;

        // The text element carries one decoration value only; underline wins when both bits are
        // set.
        if (hasUnderlineStyle) {
            writeQuotedAttribute( output, textDecorationAttr, underlineValue );
        } else if (hasStrikethroughStyle) {
            writeQuotedAttribute( output, textDecorationAttr, lineThroughValue );
        }

        // Output other font attributes
        if (hasBoldStyle) {
            writeQuotedAttribute( output, fontWeightAttr, boldValue );
        }
        if (hasItalicStyle) {
            writeQuotedAttribute( output, fontStyleAttr, italicValue );
        }

        // Close text tag
        output.write( tagClose );

        // With both bits set (flags 12) the underline stays on the text and a nested tspan adds
        // line-through, so three closing tags are needed.
        if (hasStrikethroughStyle && hasUnderlineStyle) {
            // Combined underline and strikethrough - write a tspan to add the
            // second line
            output.write( tspanStart );

            writeQuotedAttribute( output, textDecorationAttr, lineThroughValue );

            output.write( tagClose );

            // 3 end tags for text elements (text decorations)
            eventuallyUnderlined = new byte[3][];
            eventuallyUnderlined[0] = tspanEnd;
            eventuallyUnderlined[1] = textEnd;
            eventuallyUnderlined[2] = groupEnd;
        } else {
            // Underline or strike through, or no decoration
            // Two end tags for text elements
            eventuallyUnderlined = new byte[2][];
            eventuallyUnderlined[0] = textEnd;
            eventuallyUnderlined[1] = groupEnd;
        }

        return eventuallyUnderlined;
    }

    /**
     * Fill takes bcgrColor and stroke foregroundColor, the same pairing as writeRectElement.
     */
    public static void writeEllipse( MemoryStream memoryStream, int xOffset, int yOffset, int width, int height, int foregroundColor, int bcgrColor ) {
        memoryStream.write( ellipseTagStart );
        writeFillAndStroke( memoryStream, bcgrColor, foregroundColor );
        writeEllipseGeometry( memoryStream, xOffset, yOffset, width, height );
        memoryStream.write( selfCloseTag ); // Close ellipse tag
    }

    public static void writeSvgHeader( MemoryStream memoryStream, MemoryStream metaFile, boolean trimDropShadow, int maxX, int maxY, int maxZ ) {
        // With trimDropShadow, anything already in memoryStream is discarded, the XML declaration
        // and DOCTYPE go to metaFile and the svg document starts in memoryStream; otherwise only
        // an empty group goes to metaFile and memoryStream is left as is.
        if (trimDropShadow) {
            memoryStream.reset();
            metaFile.write( xmlDoctypeHeader );
            memoryStream.write( svgOpenTag );
            memoryStream.write( widthAttr );
            // Size is written as the coordinate extent divided by 567 with a cm unit, e.g. maxX
            // 11340 gives 20.0cm, while the viewBox keeps the raw extent so drawing coordinates
            // need no scaling.
            memoryStream.writeFloatAsString( maxX / 567f );
            memoryStream.write( cmUnitQuote );
            memoryStream.write( heightAttr );
            memoryStream.writeFloatAsString( maxY / 567f );
            memoryStream.write( cmUnitQuote );
            // viewBox="0 0 250 200"
            memoryStream.writeString( " viewBox=\"0 0 " + maxX + " " + maxY + "\"" );
            memoryStream.write( tagClose );

            // Declares the dropShadow filter in defs; writeShadowedRect only refers to it by id.
            memoryStream.write( defsStart );
            memoryStream.write( dropShadowFilterDef );
            memoryStream.write( defsEnd );
        } else {
            metaFile.write( groupStart ); // Write empty group
            metaFile.write( tagClose );
            metaFile.write( groupEnd );
        }
    }

    /**
     * Closes the svg element opened by writeSvgHeader, so it must be the last write.
     */
    public static void writeSvgFooter( MemoryStream memoryStream ) {
        memoryStream.write( svgEnd );
    }

    private static void writePaintAttribute( MemoryStream output, byte[] attributeSpacePrefix, Paint paint ) {
        // null takes the Color branch and is passed on as is; a GradientPaint contributes only its
        // first color, and any other Paint type, TexturePaint included, raises
        // IllegalArgumentException.
        if (paint == null || paint instanceof Color) {
            writeColorAttributeRgb( output, attributeSpacePrefix, (Color)paint );
        } else if (paint instanceof GradientPaint) {
            GradientPaint grad = (GradientPaint)paint;
            // Gradients are written with their first color only
            writeColorAttributeRgb( output, attributeSpacePrefix, grad.getColor1() );
        } else if (paint instanceof TexturePaint) {
            throw new IllegalArgumentException( "paint:" + paint.getClass().getName() ); //$NON-NLS-1$

        } else {
            throw new IllegalArgumentException( "paint:" + paint.getClass().getName() ); //$NON-NLS-1$
        }
    }

    public static void writePath( MemoryStream output, PathIterator pathIterator, Paint fillPaint, Paint strokePaint ) {

        // Turns the iterator's segments into the d attribute and then adds fill and stroke from
        // the two paints; the iterator is consumed.
        output.write( pathTagStart );

        writePathSegments( output, pathIterator );

        output.write( quoteChar );
        writePaintFillAndStroke( output, fillPaint, strokePaint );
        output.write( selfCloseTag ); // Close path tag
    }

    private static void writePathSegments( MemoryStream output, PathIterator pathIterator ) {
        float[] coords = new float[6];
        // currentSegment fills coords before next() advances; coords is reused, so only the slots
        // that belong to each segment type are read.
        while (!pathIterator.isDone()) {
            int segType = pathIterator.currentSegment( coords );
            pathIterator.next();
            switch (segType) {
                // SEG_CLOSE uses no coordinates and becomes z.
                case PathIterator.SEG_CLOSE:
                    output.write( closePathCmd );
                    break;

                case PathIterator.SEG_CUBICTO:
                    writeCubicTo( output, coords );
                    break;

                case PathIterator.SEG_LINETO:
                    writeLineToCmd( output, coords[0], coords[1] );
                    break;

                case PathIterator.SEG_MOVETO:
                    writeMoveToCmd( output, coords[0], coords[1] );
                    break;

                case PathIterator.SEG_QUADTO:
                    writeQuadToCmd( output, coords );
                    break;
            }
        }
    }

    public static void writeRectElement( MemoryStream memoryStream, int xOffset, int yOffset, int width, int height, int strokeWidth, int borderStyle, int foregroundColor, int bcgrColor, int cornerRadiusX, int cornerRadiusY ) {
        // Skip the rect if both colors are invisible
        if (ColorUtils.getAlpha( foregroundColor ) != 0 || ColorUtils.getAlpha( bcgrColor ) != 0) {

            // Widths below 1 are raised to 1, as for lines.
            if (strokeWidth < 1) {
                strokeWidth = 1;
            }
            memoryStream.write( rectTagStart );

            writeIntAttribute( memoryStream, xAttr, xOffset );
            writeIntAttribute( memoryStream, yAttr, yOffset );
            writeIntAttribute( memoryStream, widthAttr, width );
            writeIntAttribute( memoryStream, heightAttr, height );
            writeIntAttribute( memoryStream, strokeWidthAttr, strokeWidth );
            // A dash pattern is added only for styles 3 and 4, as for lines.
            writeDashPattern( memoryStream, borderStyle );
            writeFillAndStroke( memoryStream, bcgrColor, foregroundColor );
            // Radii are written only when positive, so 0 keeps square corners.
            if (cornerRadiusX > 0) {
                writeIntAttribute( memoryStream, rxAttr, cornerRadiusX );
            }
            if (cornerRadiusY > 0) {
                writeIntAttribute( memoryStream, ryAttr, cornerRadiusY );
            }
            memoryStream.write( selfCloseTag ); // Close rect tag
        }
    }

    private static void writeRectAttributes( MemoryStream output, int xOffset, int yOffset, int width, int height ) {
        writeIntAttribute( output, xAttr, xOffset );
        writeIntAttribute( output, yAttr, yOffset );
        writeIntAttribute( output, widthAttr, width );
        writeIntAttribute( output, heightAttr, height );
    }

    public static void writeFontText( MemoryStream memoryStream, String value, int xOffset, int yOffset, int zOffset, Font charAttrib, int pBcgrColor ) {
        // Takes name, style bits and size from the AWT Font and passes Font.getSize() unchanged as
        // pitch.
        String pFontName = charAttrib.getName();
        int pStyle = charAttrib.getStyle();
        int pPitch = charAttrib.getSize();
        writeText( memoryStream, value, xOffset, yOffset, zOffset, pFontName, pStyle, pPitch, pBcgrColor );
    }

    public static void writeTextWithContext( MemoryStream memoryStream, String text, int xOffset, int yOffset, int zOffset, FontContext charAttrib ) {

        // Uses the context color as fill and the layout size in twips as pitch, whereas
        // writeFontText passes Font.getSize() unchanged.
        int pBcgrColor = charAttrib.getColor();
        FontLayout spiFLComplete = charAttrib.getFontLayout();
        int pPitch = spiFLComplete.getSizeTwips();
        String pFontName = spiFLComplete.getName();
        writeText( memoryStream, text, xOffset, yOffset, zOffset, pFontName, charAttrib.getCcStyle(), pPitch, pBcgrColor );
    }

    public static void writeText( MemoryStream memoryStream, String value, int xOffset, int yOffset, int zOffset, String fontName, int styleFlags, int pitch, int fillColor ) {
        byte[][] directData = SvgWriter.beginTextElement( memoryStream, xOffset, yOffset, zOffset, fontName, styleFlags, pitch, fillColor );
        // NUL characters are removed before writing, since XML 1.0 cannot contain them; writeUtf8
        // then escapes the rest.
        value = value.replaceAll( "\0", "" ); //$NON-NLS-1$ //$NON-NLS-2$
        writeUtf8( memoryStream, value );

        SvgWriter.writeAll( memoryStream, directData );
    }

    public static byte[] writeRoundedBorder( MemoryStream memoryStream, String tokenID, int x_offset, int y_offset, int width, int height, int strokeWidthX, int strokeWidthY ) {
        // Writes a clip path shaped like the shadow's area outside the element and opens the
        // clipped group; the returned group end must be written after the shadow content.
        byte[][] directData = SvgWriter.beginClipPathById( memoryStream, tokenID );

        memoryStream.write( pathTagStart );

        // Clip path of the shadow area: the shifted shape minus the original shape
        RectangularShape outer;
        RectangularShape inner;
        // outer is the element moved up-left by 15, inner the shadow moved down-right by 75 as in
        // writeShadowedRect; with x and y 0 and size 1000, inner spans 75..1075 and outer -15..985
        // on both axes, leaving an L-shaped band 90 wide along the right and bottom.
        int delta = 15;
        final int delta2es = 75;
        // With both values at most 0 plain rectangles are used; otherwise strokeWidthX and
        // strokeWidthY serve as the corner arc width and height.
        if (strokeWidthX <= 0 && strokeWidthY <= 0) {
            outer = new Rectangle2D.Float( x_offset - delta, y_offset - delta, width, height );
            inner = new Rectangle2D.Float( x_offset + delta2es, y_offset + delta2es, width, height );
        } else {
            outer = new RoundRectangle2D.Float( x_offset - delta, y_offset - delta, width, height, strokeWidthX, strokeWidthY );
            inner = new RoundRectangle2D.Float( x_offset + delta2es, y_offset + delta2es, width, height, strokeWidthX, strokeWidthY );
        }

        final Area shapeOut = new Area( inner );
        shapeOut.subtract( new Area( outer ) );

        // A null transform passes the Area's outline coordinates unchanged.
        SvgWriter.writePathSegments( memoryStream, shapeOut.getPathIterator( null ) );

        memoryStream.write( quoteChar );
        memoryStream.write( selfCloseTag ); // Close path tag

        // Writes the clipPath and defs closings, then opens the group clipped by tokenID; no link
        // is involved.
        SvgWriter.writeAll( memoryStream, directData );
        return SvgWriter.groupEnd;
    }

    private static void writeUtf8( MemoryStream memoryStream, String textValue ) {
        try {
            // An encoding failure is swallowed, and the text is then left out.
            memoryStream.write( toUtf8Bytes( textValue ) );
        } catch (final UnsupportedEncodingException ignoredException) {
            // Ignore
        }
    }

    private static void writeRotation( MemoryStream memoryStream, int x_offset, int y_offset, int zOffset ) {
        // Writes nothing when all three values are 0; otherwise translate(x,y), and for non-zero
        // zOffset also rotate(360 - zOffset), e.g. zOffset 90 gives rotate(270).
        if ((x_offset != 0) || (y_offset != 0) || (zOffset != 0)) {
            memoryStream.write( transformAttr );
            memoryStream.write( translateStart );
            writeIntPoint( memoryStream, x_offset, y_offset );
            memoryStream.write( closeParen );
            if (zOffset != 0) {
                memoryStream.write( rotateStart );
                memoryStream.writeIntAsString( 360 - zOffset );
                memoryStream.write( closeParen );
            }
            memoryStream.write( quoteChar );
        }
    }

    private static void writeTransformMatrix( MemoryStream memoryStream, AffineTransform transform ) {
        // The identity is skipped, so no transform attribute appears for it.
        if (!transform.isIdentity()) {
            memoryStream.write( transformAttr );
            memoryStream.write( "matrix(".getBytes() ); //$NON-NLS-1$
            // @formatter:off
            //                a c e
            // T=(a,b,c,d,e,f) b d f
            //                0 0 1
            // @formatter:on
            double[] ts = new double[6];
            // getMatrix fills m00, m10, m01, m11, m02, m12, the same order as SVG
            // matrix(a,b,c,d,e,f); a translation by (10,20) becomes matrix(1,0,0,1,10,20) with six
            // decimals per value.
            transform.getMatrix( ts );
            // Write with 6 decimal places
            memoryStream.writeDoubleAsString( ts[0], 6 );
            for (int i = 1; i < ts.length; i++) {
                double t = ts[i];
                memoryStream.write( commaSeparator );
                memoryStream.writeDoubleAsString( t, 6 );
            }
            memoryStream.write( closeParen );
            memoryStream.write( quoteChar ); // Close attribute
        }
    }

    public static void writeBorderLines( MemoryStream memoryStream, BorderProperties border, int screenLeft, int screenTop, int screenWidth, int screenHeight, int maxZOrder, String nameElementIdnt ) {

        // Draws a background rect, four edges that are each plain, dashed or double, and an
        // optional clipped drop shadow; maxZOrder serves as the line width and nameElementIdnt as
        // the shadow clip id.
        int backColor = BorderRenderer.getBackColor( border );
        int bottomLineStyle = border.getBottomLineStyle();
        int topLineStyle = border.getTopLineStyle();
        int rightLineStyle = border.getRightLineStyle();
        int leftLineStyle = border.getLeftLineStyle();

        int lineWidth = maxZOrder;
        int lineWidthDouble = lineWidth * 2;

        // Each side with a line grows the box by half the line width and double sides by two more
        // line widths; e.g. lineWidth 20 with a double left line gives leftExtra 10 + 40 = 50.
        int centerWidth = lineWidth / 2;
        int rightExtra = 0;
        int topExtra = 0;
        int leftExtra = 0;
        int bottomExtra = 0;

        // style 0: no line
        if (rightLineStyle != 0) {
            rightExtra = centerWidth;
        }
        if (topLineStyle != 0) {
            topExtra = centerWidth;
        }
        if (leftLineStyle != 0) {
            leftExtra = centerWidth;
        }
        if (bottomLineStyle != 0) {
            bottomExtra = centerWidth;
        }

        // style 2: double line
        boolean leftDouble = leftLineStyle == 2;
        if (leftDouble) {
            leftExtra += lineWidthDouble;
        }

        boolean topDouble = topLineStyle == 2;
        if (topDouble) {
            topExtra += lineWidthDouble;
        }

        boolean rightDouble = rightLineStyle == 2;
        if (rightDouble) {
            rightExtra += lineWidthDouble;
        }

        boolean bottomDouble = bottomLineStyle == 2;
        if (bottomDouble) {
            bottomExtra += lineWidthDouble;
        }

        int width = screenWidth + leftExtra + rightExtra;
        int height = screenHeight + topExtra + bottomExtra;

        // left, top, right and bottom are the outer line positions and the DoubleLine values
        // return to the original box edges; e.g. screenLeft 1000 with leftExtra 50 gives left 950
        // and leftDoubleLine 1000.
        int left = screenLeft - leftExtra;
        int leftDoubleLine = left + leftExtra;
        int top = screenTop - topExtra;
        int topDoubleLine = top + topExtra;
        int right = left + width;
        int rightDoubleLine = right - rightExtra;
        int bottom = top + height;
        int bottomDoubleLine = bottom - bottomExtra;

        // Draw background under borders
        writeRect( memoryStream, leftDoubleLine, topDoubleLine, screenWidth + centerWidth, screenHeight + centerWidth, -1, backColor );

        // Used as alpha 128 for the shadow color, roughly half transparent.
        final int bszHeight = 128;
        // Half transparent color for the drop shadow
        int alphaColor = border.getForeColor();
        // A forecolor of -1 is kept as is instead of receiving alpha 128.
        if (alphaColor != -1) {
            Color foregroundRgbColor = ColorUtils.toJavaColor( alphaColor );
            alphaColor = ColorUtils.toCcColor( new Color( foregroundRgbColor.getRed(), foregroundRgbColor.getGreen(), foregroundRgbColor.getBlue(), bszHeight ) );
        }

        // Draw top line
        int outerTop = topDouble ? 1 : topLineStyle;
        if (topDouble) {
            writeStyledLine( memoryStream, left, top, right, top, 1, lineWidth, border.getForeColor() );
            writeStyledLine( memoryStream, leftDoubleLine, topDoubleLine, rightDoubleLine, topDoubleLine, 1, lineWidth, border.getForeColor() );
        } else {
            writeStyledLine( memoryStream, left, top, right, top, outerTop, lineWidth, border.getForeColor() );
        }

        // Draw left line
        int outerLeft = leftDouble ? 1 : leftLineStyle;
        if (leftDouble) {
            writeStyledLine( memoryStream, left, top, left, bottom, 1, lineWidth, border.getForeColor() );
            writeStyledLine( memoryStream, leftDoubleLine, topDoubleLine, leftDoubleLine, bottomDoubleLine, 1, lineWidth, border.getForeColor() );
        } else {
            writeStyledLine( memoryStream, left, top, left, bottom, outerLeft, lineWidth, border.getForeColor() );
        }

        // Draw bottom line
        int outerBottom = bottomDouble ? 1 : bottomLineStyle;
        if (bottomDouble) {
            writeStyledLine( memoryStream, left, bottom, right, bottom, 1, lineWidth, border.getForeColor() );
            writeStyledLine( memoryStream, leftDoubleLine, bottomDoubleLine, rightDoubleLine, bottomDoubleLine, 1, lineWidth, border.getForeColor() );
        } else {
            writeStyledLine( memoryStream, left, bottom, right, bottom, outerBottom, lineWidth, border.getForeColor() );
        }

        // Draw right line
        int outerRight = rightDouble ? 1 : rightLineStyle;
        if (rightDouble) {
            writeStyledLine( memoryStream, right, top, right, bottom, 1, lineWidth, border.getForeColor() );
            writeStyledLine( memoryStream, rightDoubleLine, topDoubleLine, rightDoubleLine, bottomDoubleLine, 1, lineWidth, border.getForeColor() );
        } else {
            writeStyledLine( memoryStream, right, top, right, bottom, outerRight, lineWidth, border.getForeColor() );
        }

        // The shadow is clipped to the area outside the border box, the clip sized by width and
        // height plus half a line width and named nameElementIdnt.
        if (border.isDropShadow()) {
            final int clippingWidth = width + centerWidth;
            final int clippingHeight = height + centerWidth;
            // no rounded corners
            final int noRounding = 0;

            byte[] closingTags = SvgWriter.writeRoundedBorder( memoryStream, nameElementIdnt, left, top, clippingWidth, clippingHeight, noRounding, noRounding );

            writeShadowedRect( memoryStream, left, top, width, height, alphaColor, noRounding, noRounding );

            // Closes the clipped group opened by writeRoundedBorder.
            memoryStream.write( closingTags );
        }
    }

    public static void writeTransformGroup( MemoryStream memoryStream, AffineTransform transform ) {
        // Opens a group carrying the transform matrix; close it with writeGroupEnd.
        memoryStream.write( groupStart ); // Write transformation group start
        writeTransformMatrix( memoryStream, transform );
        memoryStream.write( tagClose );
    }

    public static void writeGroupEnd( MemoryStream memoryStream ) {
        memoryStream.write( groupEnd );
    }

    public static int readAutoRefreshSeconds( Properties prop ) {
        // Reads autorefresh in milliseconds and returns whole seconds by integer division: 30000
        // gives 30, 500 gives 0, and a missing or non-numeric value gives -1, which the page
        // builders turn into no refresh tag, while 0 keeps their 60 second default.
        int interval = -1;
        String autoRefreshText = prop.getProperty( "autorefresh" ); //$NON-NLS-1$
        if (autoRefreshText != null) {
            try {
                interval = Integer.parseInt( autoRefreshText );
                interval /= 1000;
            } catch (NumberFormatException e) {
                // prop is not a number;
            }
        }
        return interval;
    }
}
