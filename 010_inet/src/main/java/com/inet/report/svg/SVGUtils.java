package com.inet.report.svg;

import com.inet.font.FontUtils;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.renderer.BorderRenderUtils;
import com.inet.report.util.Base64;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.XmlEscaper;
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
 * Utilities for SVG creation.
 */
public class SVGUtils {
    /**
     * The font weight value 'bold' as bytes
     */
    private static final byte[] boldValue = BaseUtils.getBytes( "bold" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'stroke' as bytes
     */
    private static final byte[] strokeAttr = BaseUtils.getBytes( " stroke" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'clip-path' as bytes
     */
    private static final byte[] clipPathAttr = BaseUtils.getBytes( " clip-path=" ); // %% NON-NLS-1 %%
    /**
     * The end tag of a svg tag 'clipPath' as bytes
     */
    private static final byte[] clipPathEnd = BaseUtils.getBytes( "\n</clipPath>" ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'clipPath' as bytes
     */
    private static final byte[] clipPathStart = BaseUtils.getBytes( "\n<clipPath  clip-rule=\"evenodd\"" ); // %% NON-NLS-1 %%
    private static final byte[] selfClosingEnd = BaseUtils.getBytes( "/>" ); // %% NON-NLS-1 %%
    private static final byte[] tagEnd = BaseUtils.getBytes( ">" ); // %% NON-NLS-1 %%
    private static final byte[] closeParen = BaseUtils.getBytes( ")" ); // %% NON-NLS-1 %%
    private static final byte[] cmUnit = BaseUtils.getBytes( "cm\"" ); // %% NON-NLS-1 %%
    private static final byte[] comma = BaseUtils.getBytes( "," ); // %% NON-NLS-1 %%
    private static final byte[] curveCommand = BaseUtils.getBytes( " C" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'cx' as bytes
     */
    private static final byte[] cxAttr = BaseUtils.getBytes( " cx=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'cy' as bytes
     */
    private static final byte[] cyAttr = BaseUtils.getBytes( " cy=\"" ); // %% NON-NLS-1 %%
    private static final int[] longDashPattern = { 160, 80 };
    private static final int[] shortDashPattern = { 40, 40 };
    /**
     * The svg property name 'text-decoration' as bytes
     */
    private static final byte[] textDecorationAttr = BaseUtils.getBytes( " text-decoration=\"" ); // %% NON-NLS-1 %%
    /**
     * The end tag of a svg tag 'defs' as bytes
     */
    private static final byte[] defsEnd = BaseUtils.getBytes( "\n</defs>" ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'defs' as bytes
     */
    private static final byte[] defsStart = BaseUtils.getBytes( "\n<defs>" ); // %% NON-NLS-1 %%
    /**
     * Default drop shadow filter
     * @see #dropShadowFilterAttr
     */
    private static final byte[] dropShadowFilter = BaseUtils.getBytes( "\n<filter id=\"dropShadow\">\n" + //
            "<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"15\" result=\"shadow\" />\n" + //
            "</filter>" ); // %% NON-NLS-1 %%
    /**
     * Attributes to use dropShadowFilter
     */
    private static final byte[] dropShadowFilterAttr = BaseUtils.getBytes( " filter=\"url(#dropShadow)\" " ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'ellipse' as bytes
     */
    private static final byte[] ellipseStart = BaseUtils.getBytes( "\n<ellipse" ); // %% NON-NLS-1 %%

    private static final byte[] equalsSign = BaseUtils.getBytes( "=" ); // %% NON-NLS-1 %%

    /**
     * The svg property name 'fill' as bytes
     */
    private static final byte[] fillAttr = BaseUtils.getBytes( " fill" ); // %% NON-NLS-1 %%

    /**
     * The svg property name 'font-family' as bytes
     */
    private static final byte[] fontFamilyAttr = BaseUtils.getBytes( " font-family=\"" ); // %% NON-NLS-1 %%

    /**
     * The svg property name 'font-size' as bytes
     */
    private static final byte[] fontSizeAttr = BaseUtils.getBytes( " font-size=\"" ); // %% NON-NLS-1 %%

    /**
     * The svg property name 'font-style' as bytes
     */
    private static final byte[] fontStyleAttr = BaseUtils.getBytes( " font-style=\"" ); // %% NON-NLS-1 %%

    /**
     * The svg property name 'font-weight' as bytes
     */
    private static final byte[] fontWeightAttr = BaseUtils.getBytes( " font-weight=\"" ); // %% NON-NLS-1 %%

    /**
     * The end tag of a svg tag 'g' as bytes
     */
    private static final byte[] groupEnd = BaseUtils.getBytes( "\n</g>" ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'g' as bytes
     */
    private static final byte[] groupStart = BaseUtils.getBytes( "\n<g" ); // %% NON-NLS-1 %%
    private static final byte[] hashSign = BaseUtils.getBytes( "#" ); // %% NON-NLS-1 %%
    private static final byte[] heightAttr = BaseUtils.getBytes( " height=\"" ); // %% NON-NLS-1 %%
    private static final byte[] idAttr = BaseUtils.getBytes( " id=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'xlink:href' as bytes
     */
    private static final byte[] base64ImageHref = BaseUtils.getBytes( " xlink:href=\"data:image/png;base64," ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'image' as bytes
     */
    private static final byte[] imageStart = BaseUtils.getBytes( "\n<image" ); // %% NON-NLS-1 %%
    /**
     * The font style value 'italic' as bytes
     */
    private static final byte[] italicValue = BaseUtils.getBytes( "italic" ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'line' as bytes
     */
    private static final byte[] lineStart = BaseUtils.getBytes( "\n<line" ); // %% NON-NLS-1 %%
    /**
     * The text decoration value 'line-through' as bytes
     */
    private static final byte[] lineThroughValue = BaseUtils.getBytes( "line-through" ); // %% NON-NLS-1 %%

    /**
     * The svg path directive for an absolute lineTo.
     */
    private static final byte[] lineToCommand = BaseUtils.getBytes( " L" ); // %% NON-NLS-1 %%
    /**
     * The svg path directive for a relative lineTo.
     */
    private static final byte[] relLineToCommand = BaseUtils.getBytes( " l" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'stroke-width' as bytes
     */
    private static final byte[] strokeWidthAttr = BaseUtils.getBytes( " stroke-width=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property value start 'url(#' as bytes
     */
    private static final byte[] urlRefStart = BaseUtils.getBytes( "\"url(#" ); // %% NON-NLS-1 %%
    /**
     * The svg path directive for an absolute moveTo.
     */
    private static final byte[] moveToCommand = BaseUtils.getBytes( " M" ); // %% NON-NLS-1 %%
    private static final byte[] noneValue = BaseUtils.getBytes( "none" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'opacity' as bytes
     */
    private static final byte[] opacityAttr = BaseUtils.getBytes( " opacity" ); // %% NON-NLS-1 %%
    private static final byte[] svgEnd = BaseUtils.getBytes( "\n</svg>\n" ); // %% NON-NLS-1 %%
    private static final byte[] svgHeader = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + //
            "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"" ); // %% NON-NLS-1 %%
    /**
     * The svg directive 'close path' as bytes
     */
    private static final byte[] closePathCommand = BaseUtils.getBytes( "z" ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'path' as bytes
     */
    private static final byte[] pathStart = BaseUtils.getBytes( "\n<path d=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'preserveAspectRatio' as bytes
     */
    private static final byte[] preserveAspectAttr = BaseUtils.getBytes( " preserveAspectRatio=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg directive 'quad' as bytes
     */
    private static final byte[] quadCommand = BaseUtils.getBytes( " Q" ); // %% NON-NLS-1 %%
    private static final byte[] quoteChar = BaseUtils.getBytes( "\"" ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'rect' as bytes
     */
    private static final byte[] rectStart = BaseUtils.getBytes( "\n<rect" ); // %% NON-NLS-1 %%
    private static final byte[] rotateStart = BaseUtils.getBytes( " rotate(" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'rx' as bytes
     */
    private static final byte[] rxAttr = BaseUtils.getBytes( " rx=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'ry' as bytes
     */
    private static final byte[] ryAttr = BaseUtils.getBytes( " ry=\"" ); // %% NON-NLS-1 %%
    private static final byte[] space = BaseUtils.getBytes( " " ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'stroke-dasharray' as bytes
     */
    private static final byte[] strokeDasharrayAttr = BaseUtils.getBytes( " stroke-dasharray:" ); // %% NON-NLS-1 %%

    /**
     * The svg property name 'style' as bytes
     */
    private static final byte[] styleAttr = BaseUtils.getBytes( " style=\"" ); // %% NON-NLS-1 %%

    private static final byte[] textEnd = BaseUtils.getBytes( "</text>" ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'text' as bytes
     */
    private static final byte[] textStart = BaseUtils.getBytes( "\n<text xml:space=\"preserve\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'transform' as bytes
     */
    private static final byte[] transformAttr = BaseUtils.getBytes( " transform=\"" ); // %% NON-NLS-1 %%
    private static final byte[] translateStart = BaseUtils.getBytes( " translate(" ); // %% NON-NLS-1 %%

    private static final byte[] transparencySuffix = BaseUtils.getBytes( "-transparency" ); // %% NON-NLS-1 %%

    private static final byte[] tspanEnd = BaseUtils.getBytes( "</tspan>" ); // %% NON-NLS-1 %%
    /**
     * The start tag of a svg tag 'tspan' as bytes
     */
    private static final byte[] tspanStart = BaseUtils.getBytes( "<tspan" ); // %% NON-NLS-1 %%
    /**
     * The text decoration value 'underline' as bytes
     */
    private static final byte[] underlineValue = BaseUtils.getBytes( "underline" ); // %% NON-NLS-1 %%

    /**
     * The svg property name 'width' as bytes
     */
    private static final byte[] widthAttr = BaseUtils.getBytes( " width=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'x' as bytes
     */
    private static final byte[] xAttr = BaseUtils.getBytes( " x=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'x1' as bytes
     */
    private static final byte[] x1Attr = BaseUtils.getBytes( " x1=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'x2' as bytes
     */
    private static final byte[] x2Attr = BaseUtils.getBytes( " x2=\"" ); // %% NON-NLS-1 %%
    private static final byte[] doctypeHeader = BaseUtils.getBytes( //
            "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n" + //
                    "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'y' as bytes
     */
    private static final byte[] yAttr = BaseUtils.getBytes( " y=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'y1' as bytes
     */
    private static final byte[] y1Attr = BaseUtils.getBytes( " y1=\"" ); // %% NON-NLS-1 %%
    /**
     * The svg property name 'y2' as bytes
     */
    private static final byte[] y2Attr = BaseUtils.getBytes( " y2=\"" ); // %% NON-NLS-1 %%
    /**
     * The start of a hyperlink element with its 'xlink:href' property as bytes
     */
    private static final byte[] hyperlinkStart = BaseUtils.getBytes( "<a xlink:href=\"" ); // %% NON-NLS-1 %%
    private static final byte[] hyperlinkEnd = BaseUtils.getBytes( "</a>" ); // %% NON-NLS-1 %%
    /**
     * The svg property value 'square' as bytes
     */
    private static final byte[] squareValue = BaseUtils.getBytes( "square" ); // %% NON-NLS-1 %%
    private static final Class resourceOwnerClass = new SVGUtils().getClass();

    /**
     * Returns the content of SVGViewer.htm from the class path.
     *
     * @return the content of SVGViewer.htm
     * @throws IOException io failure.
     */
    public static byte[] getSvgViewer() throws IOException {
        InputStream is = resourceOwnerClass.getResourceAsStream( "SVGViewer.htm" ); // %%NON-NLS-1
        if( is == null ) {
            throw new RuntimeException( "Resource SVGViewer.htm not found." );
        }
        try {
            return IOFunctions.readBytes( is );
        } finally {
            is.close();
        }
    }

    /**
     * Gets the svg viewer page with replaced tags, packed as file data.
     *
     * @param lastPage The lastPage number
     * @param localhost Set to true if localhost false else.
     * @param exporterName The name of the export handler ( default svgviewer ).
     * @param autorefresh_time Amount of seconds to refresh automatically, 0 for the default, negative for none.
     * @return the packed svg viewer page.
     * @throws IOException There were some exception.
     */
    public static byte[] getSvgViewerPackage( int lastPage, boolean localhost, String exporterName, int autorefresh_time )
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] searchfor = "-1;//##LP##".getBytes(); //%%NON-NLS-1
        byte[] search4localhost = "false;//##LH##".getBytes(); // %% NON-NLS-1
        byte[] search4exporterName = "\"client/svgviewer\";//##IP##".getBytes(); // %% NON-NLS-1
        byte[] search4refresh = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes(); //%%NON-NLS-1
        byte[] svgViewer = SVGUtils.getSvgViewer();
        int pos = indexOfBytes( svgViewer, 0, svgViewer.length, searchfor );
        byte[] svgViewer2 = replaceBytes( svgViewer, pos, searchfor, String.valueOf( lastPage ).getBytes() );

        int pos2 = indexOfBytes( svgViewer2, 0, svgViewer2.length, search4localhost );
        svgViewer2 = replaceBytes( svgViewer2, pos2, search4localhost, String.valueOf( localhost ).getBytes() );

        // set exporter name
        int pos3 = indexOfBytes( svgViewer2, 0, svgViewer2.length, search4exporterName );
        svgViewer2 = replaceBytes( svgViewer2, pos3, search4exporterName, ( "\"" + exporterName + "\"" ).getBytes() );

        // set autorefresh
        int pos4 = indexOfBytes( svgViewer2, 0, svgViewer2.length, search4refresh );
        String sRefresh = autorefresh_time > 0
                                              ? "<meta http-equiv=\"refresh\" content=\"60\">".replaceFirst( "60",
                                                                                                             String.valueOf( autorefresh_time ) ) //$NON-NLS-1$
                                              : autorefresh_time == 0 ? "<meta http-equiv=\"refresh\" content=\"60\">" : ""; //%% NON-NLS-1
        svgViewer2 = replaceBytes( svgViewer2, pos4, search4refresh, sRefresh.getBytes() );

        RenderDataUtils.writeFileData( baos, exporterName + ".htm", svgViewer2 );
        return baos.toByteArray();
    }

    /**
     * Returns the content of SVGViewer.htm from the class path with replaced tags.
     *
     * @param prompts the prompts.
     * @param context The context of the web application.
     * @param autorefresh_time The time to refresh automatically in seconds, 0 for the default, negative for none.
     * @return the content of SVGViewer.htm
     * @throws IOException io failure.
     */
    public static byte[] getSvgViewer( String prompts, String context, int autorefresh_time ) throws IOException {
        byte[] search4prompts = "\"\";//##PR##".getBytes(); // the prompts to get a nice string here. It has to be a string in itself, so "text"
                                                             // is normal.
        byte[] search4exporterName = "\"client/svgviewer\";//##IP##".getBytes();
        byte[] search4refresh = "<meta http-equiv=\"refresh\" content=\"60\">".getBytes(); //%%NON-NLS-1
        byte[] svgViewer = SVGUtils.getSvgViewer();

        // set the URL of the export handler
        prompts = prompts.replaceAll( "#", "%23" );
        String exporterName = context + "/" + "client" + "/svgviewer";
        int pos3 = indexOfBytes( svgViewer, 0, svgViewer.length, search4exporterName );
        svgViewer = replaceBytes( svgViewer, pos3, search4exporterName, ( "\"" + exporterName + "\"" ).getBytes() );

        // set the prompts
        int pos4 = indexOfBytes( svgViewer, 0, svgViewer.length, search4prompts );
        svgViewer = replaceBytes( svgViewer, pos4, search4prompts, prompts.getBytes() );

        // set autorefresh
        int pos5 = indexOfBytes( svgViewer, 0, svgViewer.length, search4refresh );
        String refresh = autorefresh_time > 0
                                             ? "<meta http-equiv=\"refresh\" content=\"60\">".replaceFirst( "60",
                                                                                                            String.valueOf( autorefresh_time ) ) //$NON-NLS-1$
                                             : autorefresh_time == 0 ? "<meta http-equiv=\"refresh\" content=\"60\">" : ""; //%%NON-NLS-1
        svgViewer = replaceBytes( svgViewer, pos5, search4refresh, refresh.getBytes() );
        return svgViewer;
    }

    /**
     * Finds the index of 'needle' in the array 'haystack'.
     *
     * @param haystack the byte array to search in.
     * @param start the start position.
     * @param end the end position.
     * @param needle the byte array to search for.
     * @return the index of 'needle' in the array 'haystack', or -1 if not found.
     */
    private static int indexOfBytes( byte[] haystack, int start, int end, byte[] needle ) {
        int endpos = end - needle.length;
        looking: for( int i = start; i < endpos; i++ ) {
            if( haystack[i] == needle[0] ) {
                for( int c = 1; c < needle.length; c++ ) {
                    if( haystack[i + c] != needle[c] ) {
                        continue looking;
                    }
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces 'oldBytes' with 'newBytes' in 'bytes'.
     *
     * @param bytes bytes
     * @param startpos startpos
     * @param oldBytes oldBytes
     * @param newBytes newBytes
     * @return array with replaced elements
     */
    private static byte[] replaceBytes( byte[] bytes, int startpos, byte[] oldBytes, byte[] newBytes ) {
        byte[] newbytes = new byte[bytes.length - oldBytes.length + newBytes.length];
        int newpos = 0;
        for( int i = 0; i < bytes.length; i++ ) {
            if( i < startpos ) {
                newbytes[newpos] = bytes[i];
                newpos++;
            }
            if( i == startpos ) {
                for( int c = 0; c < newBytes.length; c++ ) {
                    newbytes[newpos] = newBytes[c];
                    newpos++;
                }
            }
            if( i >= startpos + oldBytes.length ) {
                newbytes[newpos] = bytes[i];
                newpos++;
            }
        }
        return newbytes;
    }

    /**
     * begins grouping.
     *
     * @param msos msos
     * @param deltaX deltaX
     * @param deltaY deltaY
     * @return the matching closing output
     */
    public static byte[] beginGrouping( MemoryStream msos, int deltaX, int deltaY ) {
        msos.write( groupStart );
        if( deltaX != 0 || deltaY != 0 ) {
            writeTransformTranslate( msos, deltaX, deltaY, 0 );
        }
        msos.write( tagEnd );
        return groupEnd;
    }

    /**
     * Gets the bytes of 'text' in utf8-encoding with xml-text converted.
     *
     * @param text The input text as string.
     * @return the utf-8 encoded byte[] representation of the the input text.
     * @throws UnsupportedEncodingException if utf-8 is not supported.
     */
    private static byte[] toUtf8Bytes( String text ) throws UnsupportedEncodingException {
        return XmlEscaper.escapeXml( text ).getBytes( "UTF8" );
    }

    private static String fontFamilyName( String ccFontName ) {
        String family = "serif"; // default for generic or unknown fonts
        String genericFamily = FontUtils.toGenericFamily( ccFontName );
        if( genericFamily.equals( "MONOSPACED" ) ) {
            family = "monospace";
        } else if( genericFamily.equals( "SANSSERIF" ) ) {
            family = "sans-serif";
        } else if( genericFamily.equals( "SERIF" ) ) {
            family = "serif";
        }
        return family;
    }

    /**
     * Writes an attribute with a raw value wrapped in quotes.
     *
     * @param msos the output stream
     * @param name the attribute name
     * @param value the attribute value bytes
     */
    private static void writeQuotedAttribute( MemoryStream msos, byte[] name, byte[] value ) {
        msos.write( name );
        msos.write( value );
        msos.write( quoteChar );
    }

    public static void writeBytes( MemoryStream msos, byte[][] bytesArray ) {
        for( int i = 0; i < bytesArray.length; i++ ) {
            msos.write( bytesArray[i] );
        }
    }

    /**
     * Writes clip.
     *
     * @param msos msos
     * @param clipPathId clipPathId
     * @param hyperlink hyperlink
     * @param nCurrentX nCurrentX
     * @param nCurrentY nCurrentY
     * @param nRenderWidth nRenderWidth
     * @param nRenderHeight nRenderHeight
     * @return A array of byte[]
     */
    public static byte[][] writeClip( MemoryStream msos, String clipPathId, String hyperlink, int nCurrentX, int nCurrentY,
            int nRenderWidth, int nRenderHeight ) {
        byte[][] clipClose = writeClipPathWithLink( msos, clipPathId, hyperlink );

        msos.write( rectStart );
        writeBoxCoords( msos, nCurrentX, nCurrentY, nRenderWidth, nRenderHeight ); // the clip box
        msos.write( selfClosingEnd );

        writeBytes( msos, clipClose );

        byte[][] groupClose = hyperlink != null && hyperlink.length() > 0 ? new byte[2][] : new byte[1][];
        groupClose[0] = groupEnd;
        if( hyperlink != null && hyperlink.length() > 0 ) {
            groupClose[1] = hyperlinkEnd;
        }
        return groupClose;
    }

    private static byte[][] writeClipPath( MemoryStream out, String clipPathId ) {
        return writeClipPathWithLink( out, clipPathId, null );
    }

    private static byte[][] writeClipPathWithLink( MemoryStream out, String clipPathId, String hyperlink ) {
        // The clipPathId is converted to bytes once here and then reused for each write within this method.
        byte[] clipPathName = BaseUtils.getBytes( clipPathId );

        out.write( defsStart );
        out.write( clipPathStart );
        writeQuotedAttribute( out, idAttr, clipPathName );
        out.write( tagEnd );

        byte[] hyperlinkBytes = null;
        boolean isConvertedHyperlink = ( hyperlink != null && hyperlink.length() > 0 );

        int closingTagCount = 9;
        int index = 0;

        if( isConvertedHyperlink ) {
            try {
                // Make sure the hyperlink is encoded now rather then every time we use this method
                hyperlinkBytes = toUtf8Bytes( hyperlink );
            } catch( UnsupportedEncodingException e1 ) {
                BaseUtils.error( e1 );
            }
            closingTagCount += 4;
        }

        byte[][] close = new byte[closingTagCount][];

        close[index++] = clipPathEnd;
        close[index++] = defsEnd;

        if( isConvertedHyperlink ) {
            close[index++] = hyperlinkStart;
            close[index++] = hyperlinkBytes;
            close[index++] = quoteChar;
            close[index++] = tagEnd;
        }

        close[index++] = groupStart;
        close[index++] = clipPathAttr;
        close[index++] = urlRefStart;
        close[index++] = clipPathName;
        close[index++] = closeParen;
        close[index++] = quoteChar;
        close[index++] = tagEnd;

        return close;
    }

    private static void writeColorAttribute( MemoryStream msos, byte[] attribute, int ccColor ) {
        msos.write( attribute );
        msos.write( equalsSign );
        msos.write( quoteChar );
        if( ColorUtils.getAlpha( ccColor ) == 0 ) {
            msos.write( noneValue );
        } else {
            msos.write( hashSign );
            msos.writeByteAsHexString( ccColor & 0xFF ); // write red
            msos.writeByteAsHexString( ( ccColor >> 8 ) & 0xFF ); // write green
            msos.writeByteAsHexString( ( ccColor >> 16 ) & 0xFF ); // write blue
            int alpha = ColorUtils.getAlpha( ccColor );
            if( alpha < 255 ) {
                msos.write( quoteChar );
                msos.write( attribute );
                msos.writeString( "-opacity" );
                msos.write( equalsSign );
                msos.write( quoteChar );
                msos.writeFloatAsString( alpha / 255f );
            }
        }
        msos.write( quoteChar );

    }

    /**
     * Writes a single color for attribute relevant fields.
     *
     * @param msos the output stream
     * @param attribute the attribute
     * @param ccColor the color
     */
    private static void writeAwtColorAttribute( MemoryStream msos, byte[] attribute, Color ccColor ) {
        writeColorAttribute( msos, attribute, ColorUtils.toCcColor( ccColor ) );
    }

    private static void writeFloatPair( MemoryStream msos, float v1, float v2 ) {
        msos.writeFloatAsString( v1 );
        msos.write( comma );
        msos.writeFloatAsString( v2 );
    }

    private static void writeIntPair( MemoryStream msos, int v1, int v2 ) {
        msos.writeIntAsString( v1 );
        msos.write( comma );
        msos.writeIntAsString( v2 );
    }

    /**
     * Renders a Composite Rectangle
     *
     * @param msos the output stream
     * @param drawX the draw absolute x position
     * @param drawY the draw absolute y position
     * @param drawWidth the draw absolute width
     * @param drawHeight the draw aboslute height
     * @param borderProperties border properties
     * @param displaying not used
     */
    public static void writeCompositeRect( MemoryStream msos, int drawX, int drawY, int drawWidth, int drawHeight,
            BorderProperties borderProperties, boolean displaying ) {
        int foreColor = borderProperties.getForeColor();
        int bottomStyle = borderProperties.getBottomLineStyle();
        int topStyle = borderProperties.getTopLineStyle();
        int rightStyle = borderProperties.getRightLineStyle();
        writeBorderBox( msos, drawX, drawY, drawWidth, drawHeight, borderProperties.getLeftLineStyle(), rightStyle, topStyle, bottomStyle,
                foreColor, borderProperties.getBackColor(), displaying );
    }

    static void writeBorderBox( MemoryStream msos, int nCurrentX, int nCurrentY, int nRenderWidth, int nRenderHeight,
            int leftStyle, int rightStyle, int topStyle, int bottomStyle, int borderColor, int fillColor, boolean displaying ) {
        int lineWidth = 20;
        SVGUtils.writeRect( msos, nCurrentX, nCurrentY, nRenderWidth, nRenderHeight, -1, fillColor );
        SVGUtils.writeLine( msos, nCurrentX, nCurrentY, nCurrentX + nRenderWidth, nCurrentY, topStyle, lineWidth, borderColor );
        SVGUtils.writeLine( msos, nCurrentX, nCurrentY + nRenderHeight, nCurrentX + nRenderWidth, nCurrentY + nRenderHeight,
                bottomStyle, lineWidth, borderColor );
        SVGUtils.writeLine( msos, nCurrentX, nCurrentY, nCurrentX, nCurrentY + nRenderHeight, leftStyle, lineWidth, borderColor );
        SVGUtils.writeLine( msos, nCurrentX + nRenderWidth, nCurrentY, nCurrentX + nRenderWidth, nCurrentY + nRenderHeight,
                rightStyle, lineWidth, borderColor );
    }

    /**
     * Appends an absolute cubic bezier curve with the control points curves[0,1] and curves[2,3] and the end point curves[4,5].
     *
     * @param mss the memory stream into which to write.
     * @param curves an array containing six values in the order x,y,x2,y2,x3,y3.
     */
    private static void writeCubicCurve( MemoryStream mss, float[] curves ) {
        mss.write( curveCommand );
        writeFloatPair( mss, curves[0], curves[1] );
        mss.write( space );
        writeFloatPair( mss, curves[2], curves[3] );
        mss.write( space );
        writeFloatPair( mss, curves[4], curves[5] );
    }

    /**
     * Writes a drop shadow out for the rect bounded my the bounds starting at current x, current y and with width and height as provided.
     * Includes written groupstart and groupend
     *
     * @param mss The memory stream.
     * @param nCurrentX The x position
     * @param nCurrentY The y position
     * @param nRenderWidth The rect width
     * @param nRenderHeight The rect height
     * @param rectColor The colour of the rectangle
     * @param ellipseWidth The ellipse width of the corners, only positive when rounded corners are required.
     * @param ellipseHeight The ellipse height of the corners, only positive when rounded corners are required.
     */
    public static void writeDropShadow( MemoryStream mss, int nCurrentX, int nCurrentY, int nRenderWidth, int nRenderHeight, int rectColor,
            int ellipseWidth, int ellipseHeight ) {
        mss.write( groupStart );
        mss.write( dropShadowFilterAttr );
        mss.write( tagEnd );
        int strokeColor = -1;
        int fillColor = rectColor;
        int dropShadowOffset = 75;
        nCurrentX += dropShadowOffset;
        nCurrentY += dropShadowOffset;
        SVGUtils.writeRect( mss, nCurrentX, nCurrentY, nRenderWidth, nRenderHeight, 20, 1, strokeColor, fillColor,
                ellipseWidth, ellipseHeight );
        mss.write( groupEnd );
    }

    private static void writeEllipseAttributes( MemoryStream msos, int nCurrentX, int nCurrentY, int nRenderWidth, int nRenderHeight ) {
        // radii and center points
        int rX = nRenderWidth / 2;
        int centerX = nCurrentX + rX;
        int rY = nRenderHeight / 2;
        int centerY = nCurrentY + rY;

        writeIntAttribute( msos, cxAttr, centerX );
        writeIntAttribute( msos, cyAttr, centerY );
        writeIntAttribute( msos, rxAttr, rX );
        writeIntAttribute( msos, ryAttr, rY );

        writeIntAttribute( msos, strokeWidthAttr, 10 );
    }

    /**
     * @param msos The stream
     * @param fillColor The fill colour
     * @param strokeColor The line colour
     */
    private static void writeFillAndStroke( MemoryStream msos, int fillColor, int strokeColor ) {
        SVGUtils.writeColorAttribute( msos, fillAttr, fillColor );
        SVGUtils.writeColorAttribute( msos, strokeAttr, strokeColor );
    }

    private static void writeFillAndStrokePaint( MemoryStream msos, Paint fillColor, Paint strokeColor ) {
        SVGUtils.writePaintAttribute( msos, fillAttr, fillColor );
        SVGUtils.writePaintAttribute( msos, strokeAttr, strokeColor );
    }

    /**
     * Writes an image to the stream at its bounding box.
     *
     * @param out the memory stream to which the image is to be written.
     * @param imageData An array of byte containing the PNG file data.
     * @param hyperlinkUrl An optional hyperlink for the image (may be null)
     * @param bounds The bounding box of this image.
     */
    public static void writeImage( MemoryStream out, byte[] imageData, String hyperlinkUrl, Rectangle2D bounds ) {
        SVGUtils.writeImage( out, imageData, hyperlinkUrl, (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(),
                (int)bounds.getHeight() );
    }

    /**
     *
     * @param out The output memory stream.
     * @param imageData The PNG data to write.
     * @param hyperLinkUrl An optional hyperLinkUrl (may be null )
     * @param ccCurrentX The X position to write the image
     * @param ccCurrentY The Y position to write the image
     * @param ccRenderWidth The width of the image
     * @param ccRenderHeight The height of the image
     */
    public static void writeImage( MemoryStream out, byte[] imageData, String hyperLinkUrl, int ccCurrentX, int ccCurrentY,
            int ccRenderWidth, int ccRenderHeight ) {

        // writes a clip for the image too
        byte[][] closer = SVGUtils.writeClip( out, "image" + ccCurrentX + "," + ccCurrentY + "," + ccRenderWidth + "x" + ccRenderHeight,
                hyperLinkUrl, ccCurrentX, ccCurrentY, ccRenderWidth, ccRenderHeight );
        if( imageData != null && imageData.length > 0 ) {
            out.write( imageStart );
            writeQuotedAttribute( out, preserveAspectAttr, noneValue );
            writeIntAttribute( out, xAttr, ccCurrentX );
            writeIntAttribute( out, yAttr, ccCurrentY );
            writeIntAttribute( out, widthAttr, ccRenderWidth );
            writeIntAttribute( out, heightAttr, ccRenderHeight );
            byte[] encodedImageData = Base64.encodeBytesToBytes( imageData );
            writeQuotedAttribute( out, base64ImageHref, encodedImageData );
            out.write( selfClosingEnd );
        } else {
            // placeholder: a crossed out rectangle
            writeRect( out, ccCurrentX, ccCurrentY, ccRenderWidth, ccRenderHeight, 255, -1 );
            writeLine( out, ccCurrentX, ccCurrentY, ccCurrentX + ccRenderWidth, ccCurrentY + ccRenderHeight, 255 );
            writeLine( out, ccCurrentX, ccCurrentY + ccRenderHeight, ccCurrentX + ccRenderWidth, ccCurrentY, 255 );
        }
        SVGUtils.writeBytes( out, closer );
    }

    /**
     * Writes an integer-valued attribute to the svg file. Does not throw an IOException.
     *
     * @param msos the output stream
     * @param attribute the attribute name bytes
     * @param value the integer value
     */
    private static void writeIntAttribute( MemoryStream msos, byte[] attribute, int value ) {
        msos.write( attribute );
        msos.writeIntAsString( value );
        msos.write( quoteChar );
    }

    /**
     * Writes a line.
     *
     * @param msos msos
     * @param x1 x1
     * @param y1 y1
     * @param x2 x2
     * @param y2 y2
     * @param lineColor lineColor
     */
    public static void writeLine( MemoryStream msos, int x1, int y1, int x2, int y2, int lineColor ) {
        writeLine( msos, x1, y1, x2, y2, 1, 20, lineColor );
    }

    /**
     * Writes a line.
     *
     * @param msos msos
     * @param x1 x1
     * @param y1 y1
     * @param x2 x2
     * @param y2 y2
     * @param style style
     * @param width width
     * @param lineColor lineColor
     */
    public static void writeLine( MemoryStream msos, int x1, int y1, int x2, int y2, int style, int width, int lineColor ) {
        writeStyledLine( msos, x1, y1, x2, y2, style, width, lineColor, true );
    }

    /**
     * Writes a line
     *
     * @param out the output stream
     * @param nCurrentX the left point
     * @param nCurrentY the top point
     * @param nCurrentX2 the second x point
     * @param nCurrentY2 the second y point
     * @param lineType the line style: 0 none, 2 double, 3 dashed, 4 dotted, else solid
     * @param lineWidth the line width, at least 1 is used
     * @param lineColor the line color
     * @param displaying not used
     */
    static void writeStyledLine( MemoryStream out, int nCurrentX, int nCurrentY, int nCurrentX2, int nCurrentY2, int lineType,
            int lineWidth, int lineColor, boolean displaying ) {
        if( lineWidth < 1 ) {
            lineWidth = 1;
        }
        switch( lineType ) {
        case 0: // no line
            return;
        case 2: // double line
            if( nCurrentX == nCurrentX2 ) { // vertical
                writeLine( out, nCurrentX - lineWidth, nCurrentY, nCurrentX2 - lineWidth, nCurrentY2, 1, lineWidth, lineColor );
                writeLine( out, nCurrentX + lineWidth, nCurrentY, nCurrentX2 + lineWidth, nCurrentY2, 1, lineWidth, lineColor );
            } else { // horizontal
                writeLine( out, nCurrentX, nCurrentY - lineWidth, nCurrentX2, nCurrentY2 - lineWidth, 1, lineWidth, lineColor );
                writeLine( out, nCurrentX, nCurrentY + lineWidth, nCurrentX2, nCurrentY2 + lineWidth, 1, lineWidth, lineColor );
            }
            break;
        default:
            out.write( SVGUtils.lineStart );
            SVGUtils.writeColorAttribute( out, strokeAttr, lineColor );
            writeLineCoords( out, nCurrentX, nCurrentY, nCurrentX2, nCurrentY2 );
            writeIntAttribute( out, strokeWidthAttr, lineWidth );
            writeDashStyle( out, lineType );
            SVGUtils.writeColorAttribute( out, fillAttr, -1 );
            writeQuotedAttribute( out, BaseUtils.getBytes( " stroke-linecap=\"" ), squareValue ); // %% NON-NLS-1 %%
            out.write( selfClosingEnd );
        }
    }

    private static void writeLineCoords( MemoryStream msos, int nCurrentX, int nCurrentY, int nCurrentX2, int nCurrentY2 ) {
        writeIntAttribute( msos, x1Attr, nCurrentX );
        writeIntAttribute( msos, y1Attr, nCurrentY );
        writeIntAttribute( msos, x2Attr, nCurrentX2 );
        writeIntAttribute( msos, y2Attr, nCurrentY2 );
    }

    private static void writeDashStyle( MemoryStream msos, int lineType ) {
        if( lineType == 3 ) { // dashed
            writeDashArray( msos, longDashPattern[0], longDashPattern[1] );
        } else if( lineType == 4 ) { // dotted
            writeDashArray( msos, shortDashPattern[0], shortDashPattern[1] );
        }
    }

    /**
     * Writes the given dash array as the stroke-dasharray style property.
     *
     * @param msos the output stream
     * @param dashOn the dash length
     * @param dashOff the gap length
     */
    private static void writeDashArray( MemoryStream msos, int dashOn, int dashOff ) {
        msos.write( styleAttr );
        msos.write( strokeDasharrayAttr );
        writeIntPair( msos, dashOn, dashOff );
        msos.write( quoteChar );
    }

    /**
     * Writes an absolute line to the given x,y coordinates from the current point. does not throw an IOException
     *
     * @param msos the memory stream onto which to write.
     * @param x the x value.
     * @param y the y value.
     */
    private static void writeLineToCommand( MemoryStream msos, float x, float y ) {
        msos.write( lineToCommand );
        writeFloatPair( msos, x, y );
    }

    /**
     * Writes an absolute move to the given x,y coordinates. does not throw an IOException
     *
     * @param msos the memory stream onto which to write.
     * @param x the x value.
     * @param y the y value.
     */
    private static void writeMoveToCommand( MemoryStream msos, float x, float y ) {
        msos.write( moveToCommand );
        writeFloatPair( msos, x, y );
    }

    /**
     * Opens a svg text element (opened transform group, opened text element, font parameters, fill, decorations, optional tspan for
     * strike+underline) and returns the byte[][] to close them in reverse order.
     *
     * @param msos the output stream
     * @param nCurrentX the text x position
     * @param nCurrentY the text y position
     * @param rotation the text rotation in degrees
     * @param fontName the font name
     * @param ccFontStyle the font style as full static bits (bold and/or italic, underlined and/or strike through).
     * @param units the font size
     * @param fontColor the string color
     * @return the array of byte[][] to close the elements written with this method
     */
    private static byte[][] writeTextOpen( MemoryStream msos, int nCurrentX, int nCurrentY, int rotation, String fontName, int ccFontStyle,
            int units, int fontColor ) {
        byte[][] closeEntries = null;
        msos.write( groupStart );
        writeTransformTranslate( msos, nCurrentX, nCurrentY, rotation );
        msos.write( tagEnd );

        msos.write( textStart );
        if( fontName != null ) {
            msos.write( fontFamilyAttr );
            if( !fontName.equals( "SansSerif" ) ) {
                writeUtf8Text( msos, fontName );
                msos.write( comma );
            }
            writeUtf8Text( msos, fontFamilyName( fontName ) );
            msos.write( quoteChar );
        }
        if( units >= 0 ) {
            writeIntAttribute( msos, fontSizeAttr, units );
        }

        SVGUtils.writeColorAttribute( msos, fillAttr, fontColor );

        boolean isBold = ( ccFontStyle & 1 ) > 0;
        boolean isItalic = ( ccFontStyle & 2 ) > 0;
        boolean isUnderlined = ( ccFontStyle & 4 ) > 0;
        boolean isStrikedthrough = ( ccFontStyle & 8 ) > 0;

        if( isUnderlined ) {
            writeQuotedAttribute( msos, textDecorationAttr, underlineValue );
        } else if( isStrikedthrough ) {
            writeQuotedAttribute( msos, textDecorationAttr, lineThroughValue );
        }
        if( isBold ) {
            writeQuotedAttribute( msos, fontWeightAttr, boldValue );
        }
        if( isItalic ) {
            writeQuotedAttribute( msos, fontStyleAttr, italicValue );
        }
        msos.write( tagEnd );

        if( isStrikedthrough && isUnderlined ) {
            // write an extra tspan with a strikethrough here
            msos.write( tspanStart );
            writeQuotedAttribute( msos, textDecorationAttr, lineThroughValue );
            msos.write( tagEnd );

            closeEntries = new byte[3][];
        } else {
            closeEntries = new byte[2][];
        }

        int i = 0;
        if( closeEntries.length > 2 ) {
            closeEntries[i++] = SVGUtils.tspanEnd;
        }
        closeEntries[i++] = SVGUtils.textEnd;
        closeEntries[i++] = SVGUtils.groupEnd;

        return closeEntries;
    }

    /**
     * Writes all attributes which define the oval to the stream.
     *
     * @param msos the output stream
     * @param nCurrentX the absolute x position
     * @param nCurrentY the absolute y position
     * @param nRenderWidth the over all width
     * @param nRenderHeight the over all height
     * @param strokeColor the line color
     * @param fillColor the fill color
     */
    public static void writeOval( MemoryStream msos, int nCurrentX, int nCurrentY, int nRenderWidth, int nRenderHeight, int strokeColor,
            int fillColor ) {
        msos.write( ellipseStart );
        writeFillAndStroke( msos, fillColor, strokeColor );
        writeEllipseAttributes( msos, nCurrentX, nCurrentY, nRenderWidth, nRenderHeight );
        msos.write( selfClosingEnd );
    }

    /**
     * Writes page start information to the output stream.
     *
     * @param msos pageOutputPart
     * @param reportOutputPart Reportout
     * @param mainPart whether the part is part of the main report; if false only an empty group is written to reportOutputPart.
     * @param pageWidth the page width
     * @param pageHeight the page height
     * @param pageNumber the page number, not used
     */
    public static void writePage( MemoryStream msos, MemoryStream reportOutputPart, boolean mainPart, int pageWidth, int pageHeight,
            int pageNumber ) {
        if( mainPart ) {
            msos.reset();
            reportOutputPart.write( SVGUtils.doctypeHeader );
            // write header
            msos.write( svgHeader );
            msos.write( widthAttr );
            int cm = 567;
            float cmWidth = pageWidth / (float)cm;
            msos.writeFloatAsString( cmWidth );
            msos.write( cmUnit );
            msos.write( heightAttr );
            float cmHeight = pageHeight / (float)cm;
            msos.writeFloatAsString( cmHeight );
            msos.write( cmUnit );
            msos.writeString( " viewBox=\"0 0 " + pageWidth + " " + pageHeight + "\"" ); // %% NON-NLS-1 %%
            msos.write( tagEnd );
            // write global defs
            msos.write( defsStart );
            msos.write( dropShadowFilter );
            msos.write( defsEnd );
        } else {
            reportOutputPart.write( groupStart );
            reportOutputPart.write( tagEnd );
            reportOutputPart.write( groupEnd );
        }
    }

    /**
     * Writes the svg page footer.
     *
     * @param msos the output stream.
     */
    public static void writePageFooter( MemoryStream msos ) {
        msos.write( svgEnd );
    }

    /**
     * Writes the color or the gradient color
     *
     * @param msos the memory stream.
     * @param bytesOfParameter the property name and other code bytes which should prepend the color value
     * @param paintColor the color to use
     */
    private static void writePaintAttribute( MemoryStream msos, byte[] bytesOfParameter, Paint paintColor ) {
        if( paintColor == null || paintColor instanceof java.awt.Color ) {
            SVGUtils.writeAwtColorAttribute( msos, bytesOfParameter, (Color)paintColor );
        } else if( paintColor instanceof java.awt.GradientPaint ) {
            // only the first color of a gradient is used
            SVGUtils.writeAwtColorAttribute( msos, bytesOfParameter, ( (GradientPaint)paintColor ).getColor1() );
        } else if( paintColor instanceof java.awt.TexturePaint ) {
            throw new IllegalArgumentException( "paint:" + paintColor.getClass().getName() ); // %% NON-NLS-1 --never translate
        } else {
            throw new IllegalArgumentException( "paint:" + paintColor.getClass().getName() ); // %% NON-NLS-1 %%
        }

    }

    /**
     * Writes a path node from the given path iterator.
     *
     * @param msos the output stream
     * @param thinLine The path segments
     * @param fillColor the fill colour as color or gradientpaint
     * @param strokeColor the stroke colour as color or gradientpaint
     */
    public static void writePath( MemoryStream msos, PathIterator thinLine, Paint fillColor, Paint strokeColor ) {
        msos.write( pathStart );
        writePathSegments( msos, thinLine );
        msos.write( quoteChar );
        writeFillAndStrokePaint( msos, fillColor, strokeColor );
        msos.write( selfClosingEnd );
    }

    private static void writePathSegments( MemoryStream msos, PathIterator thinLine ) {
        float[] pathPoints = new float[6];
        while( !thinLine.isDone() ) {
            int segType = thinLine.currentSegment( pathPoints );
            thinLine.next();
            switch( segType ) {
            case PathIterator.SEG_CLOSE:
                msos.write( closePathCommand );
                break;
            case PathIterator.SEG_CUBICTO:
                writeCubicCurve( msos, pathPoints );
                break;
            case PathIterator.SEG_LINETO:
                writeLineToCommand( msos, pathPoints[0], pathPoints[1] );
                break;
            case PathIterator.SEG_MOVETO:
                writeMoveToCommand( msos, pathPoints[0], pathPoints[1] );
                break;
            case PathIterator.SEG_QUADTO:
                writeQuadCommand( msos, pathPoints );
                break;
            }
        }
    }

    /**
     * writes a quad command to the given stream object.
     *
     * @param mss the memory stream onto which to write the command.
     * @param curves the control point values; the first four are used.
     */
    private static void writeQuadCommand( MemoryStream mss, float[] curves ) {
        mss.write( quadCommand );
        writeFloatPair( mss, curves[0], curves[1] );
        mss.write( space );
        writeFloatPair( mss, curves[2], curves[3] );
    }

    /**
     * Writes a rectangle.
     *
     * @param msos msos
     * @param nCurrentX nCurrentX
     * @param nCurrentY nCurrentY
     * @param nRenderWidth nRenderWidth
     * @param nRenderHeight nRenderHeight
     * @param strokeColor strokeColor
     * @param fillColor fillColor
     */
    public static void writeRect( MemoryStream msos, int nCurrentX, int nCurrentY, int nRenderWidth, int nRenderHeight, int strokeColor,
            int fillColor ) {
        writeRect( msos, nCurrentX, nCurrentY, nRenderWidth, nRenderHeight, 20, 1, strokeColor, fillColor, 0, 0 );
    }

    /**
     * Writes a rectangle. Nothing is written if both colors are fully transparent.
     *
     * @param msos msos
     * @param nCurrentX nCurrentX
     * @param nCurrentY nCurrentY
     * @param nRenderWidth nRenderWidth
     * @param nRenderHeight nRenderHeight
     * @param strokeWidth The stroke width
     * @param strokeStyle The line style; 3 for dashed and 4 for dotted
     * @param strokeColor strokeColor
     * @param fillColor fillColor
     * @param ellipseWidth The roundness of the corners along the x axis. Set to zero or less for none
     * @param ellipseHeight The roundness of the corners along the y axis. Set to zero or less for none
     */
    public static void writeRect( MemoryStream msos, int nCurrentX, int nCurrentY, int nRenderWidth, int nRenderHeight, int strokeWidth,
            int strokeStyle, int strokeColor, int fillColor, int ellipseWidth, int ellipseHeight ) {

        if( ColorUtils.getAlpha( strokeColor ) != 0 || ColorUtils.getAlpha( fillColor ) != 0 ) { // can't be transparent
            if( strokeWidth < 1 ) {
                strokeWidth = 1;
            }
            msos.write( rectStart );
            writeIntAttribute( msos, xAttr, nCurrentX );
            writeIntAttribute( msos, yAttr, nCurrentY );
            writeIntAttribute( msos, widthAttr, nRenderWidth );
            writeIntAttribute( msos, heightAttr, nRenderHeight );
            writeIntAttribute( msos, strokeWidthAttr, strokeWidth );
            writeDashStyle( msos, strokeStyle );
            writeFillAndStroke( msos, fillColor, strokeColor );
            if( ellipseWidth > 0 ) {
                writeIntAttribute( msos, rxAttr, ellipseWidth );
            }
            if( ellipseHeight > 0 ) {
                writeIntAttribute( msos, ryAttr, ellipseHeight );
            }
            msos.write( selfClosingEnd );
        }
    }

    private static void writeBoxCoords( MemoryStream msos, int nCurrentX, int nCurrentY, int nRenderWidth, int nRenderHeight ) {
        writeIntAttribute( msos, xAttr, nCurrentX );
        writeIntAttribute( msos, yAttr, nCurrentY );
        writeIntAttribute( msos, widthAttr, nRenderWidth );
        writeIntAttribute( msos, heightAttr, nRenderHeight );
    }

    /**
     * Draws a string.
     *
     * @param msos The memory stream.
     * @param text The text to write
     * @param nCurrentX top-left x position of the text
     * @param nCurrentY top-left y position of the text
     * @param rotation The rotation for the text in degree
     * @param font The font object providing the style
     * @param color The color to fill text outline or fill
     */
    public static void writeRotateString( MemoryStream msos, String text, int nCurrentX, int nCurrentY, int rotation, Font font, int color ) {
        writeRotateString( msos, text, nCurrentX, nCurrentY, rotation, font.getName(), font.getStyle(), font.getSize(), color );
    }

    /**
     * Draws a string.
     *
     * @param msos The memory stream.
     * @param text The text to write
     * @param nCurrentX top-left x position of the text
     * @param nCurrentY top-left y position of the text
     * @param rotation The rotation for the text in degree
     * @param styledFontKey The font object providing the style
     */
    public static void writeRotateString( MemoryStream msos, String text, int nCurrentX, int nCurrentY, int rotation,
            StyledFontKey styledFontKey ) {
        int fontColor = styledFontKey.getColor();
        LayoutFont font = styledFontKey.getFont();
        int units = font.getSizeTwips();
        writeRotateString( msos, text, nCurrentX, nCurrentY, rotation, font.getName(), styledFontKey.getStyle(), units, fontColor );
    }

    public static void writeRotateString( MemoryStream msos, String text, int nCurrentX, int nCurrentY, int rotation, String fontName,
            int ccFontStyle, int units, int fontColor ) {
        byte[][] closer = writeTextOpen( msos, nCurrentX, nCurrentY, rotation, fontName, ccFontStyle, units, fontColor );
        writeUtf8Text( msos, text );
        writeBytes( msos, closer );
    }

    /**
     * Writes a clip path covering the area of the drop shadow that lies outside the given box and opens a group that uses it.
     *
     * @param msos msos
     * @param clipPathId clipPathId
     * @param nCurrentX nCurrentX
     * @param nCurrentY nCurrentY
     * @param nRenderWidth nRenderWidth
     * @param nRenderHeight nRenderHeight
     * @param ellipseWidth ellipseWidth
     * @param ellipseHeight ellipseHeight
     * @return the bytes to close the opened group
     */
    public static byte[] writeShadowClip( MemoryStream msos, String clipPathId, int nCurrentX, int nCurrentY, int nRenderWidth,
            int nRenderHeight, int ellipseWidth, int ellipseHeight ) {
        byte[][] clipClose = SVGUtils.writeClipPath( msos, clipPathId );

        msos.write( pathStart );
        int cutSize = 15;
        int dropShadowOffset = 75;
        RectangularShape clipShape1, clipShape2;
        if( ellipseWidth <= 0 && ellipseHeight <= 0 ) {
            clipShape1 = new Rectangle2D.Float( nCurrentX - cutSize, nCurrentY - cutSize, nRenderWidth, nRenderHeight );
            clipShape2 = new Rectangle2D.Float( nCurrentX + dropShadowOffset, nCurrentY + dropShadowOffset, nRenderWidth, nRenderHeight );
        } else {
            clipShape1 = new RoundRectangle2D.Float( nCurrentX - cutSize, nCurrentY - cutSize, nRenderWidth, nRenderHeight, ellipseWidth,
                    ellipseHeight );
            clipShape2 = new RoundRectangle2D.Float( nCurrentX + dropShadowOffset, nCurrentY + dropShadowOffset, nRenderWidth, nRenderHeight,
                    ellipseWidth, ellipseHeight );
        }
        Area area = new Area( clipShape2 );
        area.subtract( new Area( clipShape1 ) );
        writePathSegments( msos, area.getPathIterator( null ) );
        msos.write( quoteChar );
        msos.write( selfClosingEnd );

        SVGUtils.writeBytes( msos, clipClose );
        return groupEnd;

    }

    /**
     * Writes utf-8 converted xml-encoded bytes to the stream.
     *
     * @param msos msos
     * @param text text
     */
    private static void writeUtf8Text( MemoryStream msos, String text ) {
        try {
            msos.write( toUtf8Bytes( text ) );
        } catch( UnsupportedEncodingException e ) {
            // won't happen
        }
    }

    private static void writeTransformTranslate( MemoryStream msos, int nCurrentX, int nCurrentY, int rotation ) {
        if( nCurrentX != 0 || nCurrentY != 0 || rotation != 0 ) {
            msos.write( transformAttr );
            msos.write( translateStart );
            writeIntPair( msos, nCurrentX, nCurrentY );
            msos.write( closeParen );
            if( rotation != 0 ) {
                msos.write( rotateStart );
                msos.writeIntAsString( 360 - rotation );
                msos.write( closeParen );
            }
            msos.write( quoteChar );
        }
    }

    /**
     * Writes a transform attribute with the given transformation as matrix. Nothing is written for the identity.
     *
     * @param msos the memory stream
     * @param at an AffineTransform object
     */
    private static void writeMatrixAttribute( MemoryStream msos, AffineTransform at ) {
        if( !at.isIdentity() ) {
            msos.write( transformAttr );
            msos.write( "matrix(".getBytes() );
            double[] matrix = new double[6];
            at.getMatrix( matrix );
            msos.writeDoubleAsString( matrix[0], 6 );
            for( int i = 1; i < matrix.length; i++ ) {
                double d = matrix[i];
                msos.write( comma );
                msos.writeDoubleAsString( d, 6 );
            }
            msos.write( closeParen );
            msos.write( quoteChar );
        }
    }

    /**
     * Writes a border box, filled rectangle and optional drop shadow to the given output stream.
     *
     * @param msos The output memory stream.
     * @param borderProperties The border box properties
     * @param nCurrentX The left box border x position
     * @param nCurrentY The top box border y position
     * @param nRenderWidth The horizontal inner size
     * @param nRenderHeight The vertical inner size
     * @param boxBorderWidth The width of the border lines
     * @param clipPathId The id of the clip path used for the drop shadow
     */
    public static void writeBorderAndShadow( MemoryStream msos, BorderProperties borderProperties, int nCurrentX, int nCurrentY,
            int nRenderWidth, int nRenderHeight, int boxBorderWidth, String clipPathId ) {
        // borders around (filled) rect
        int fillColor = BorderRenderUtils.getBackColor( borderProperties );
        int bottomStyle = borderProperties.getBottomLineStyle();
        int topStyle = borderProperties.getTopLineStyle();
        int rightStyle = borderProperties.getRightLineStyle();
        int leftStyle = borderProperties.getLeftLineStyle();
        int halfBorderWidth = boxBorderWidth / 2;
        int borderWidth = boxBorderWidth * 2;
        int rightExtent = 0;
        int topExtent = 0;
        int leftExtent = 0;
        int bottomExtent = 0;
        if( rightStyle != 0 ) {
            rightExtent = halfBorderWidth;
        }
        if( topStyle != 0 ) {
            topExtent = halfBorderWidth;
        }
        if( leftStyle != 0 ) {
            leftExtent = halfBorderWidth;
        }
        if( bottomStyle != 0 ) {
            bottomExtent = halfBorderWidth;
        }
        // enlarge the border area if it is a double border (style 2)
        boolean upLine = topStyle == 2;
        if( upLine ) {
            topExtent += borderWidth;
        }
        boolean rightLine = rightStyle == 2;
        if( rightLine ) {
            rightExtent += borderWidth;
        }
        boolean leftLine = leftStyle == 2;
        if( leftLine ) {
            leftExtent += borderWidth;
        }
        boolean bottomLine = bottomStyle == 2;
        if( bottomLine ) {
            bottomExtent += borderWidth;
        }
        int outerWidth = nRenderWidth + leftExtent + rightExtent;
        int outerHeight = nRenderHeight + topExtent + bottomExtent;
        int rectBox_tfX = nCurrentX - leftExtent;
        int innerLineXOffset = rectBox_tfX + leftExtent;
        int rectBox_tfY = nCurrentY - topExtent;
        int innerLineYOffset = rectBox_tfY + topExtent;

        int rightBorderXOffset = rectBox_tfX + outerWidth;
        int innerRightBorderLXOffset = rightBorderXOffset - rightExtent;
        int lowerBorderYOffset = rectBox_tfY + outerHeight;
        int innerBootomBordeLYOffset = lowerBorderYOffset - bottomExtent;

        writeRect( msos, innerLineXOffset, innerLineYOffset, nRenderWidth + halfBorderWidth, nRenderHeight + halfBorderWidth, -1,
                fillColor );

        int strokeColor = borderProperties.getForeColor();

        int shadowColor = strokeColor;
        if( strokeColor != -1 ) {
            Color fillCol = ColorUtils.toJavaColor( strokeColor );
            // make the drop shadow half transparent
            fillCol = new Color( fillCol.getRed(), fillCol.getGreen(), fillCol.getBlue(), 128 );
            shadowColor = ColorUtils.toCcColor( fillCol );
        }

        // top line, double with whitespace in between
        if( upLine ) {
            SVGUtils.writeLine( msos, rectBox_tfX, rectBox_tfY, rightBorderXOffset, rectBox_tfY, 1, boxBorderWidth, strokeColor );
            SVGUtils.writeLine( msos, innerLineXOffset, innerLineYOffset, innerRightBorderLXOffset, innerLineYOffset, 1, boxBorderWidth,
                    strokeColor );
        } else {
            SVGUtils.writeLine( msos, rectBox_tfX, rectBox_tfY, rightBorderXOffset, rectBox_tfY, topStyle, boxBorderWidth, strokeColor );
        }

        // left line, double with whitespace in between
        if( leftLine ) {
            SVGUtils.writeLine( msos, rectBox_tfX, rectBox_tfY, rectBox_tfX, lowerBorderYOffset, 1, boxBorderWidth, strokeColor );
            SVGUtils.writeLine( msos, innerLineXOffset, innerLineYOffset, innerLineXOffset, innerBootomBordeLYOffset, 1, boxBorderWidth,
                    strokeColor );
        } else {
            SVGUtils.writeLine( msos, rectBox_tfX, rectBox_tfY, rectBox_tfX, lowerBorderYOffset, leftStyle, boxBorderWidth, strokeColor );
        }
        // bottom line
        if( bottomLine ) {
            SVGUtils.writeLine( msos, rectBox_tfX, lowerBorderYOffset, rightBorderXOffset, lowerBorderYOffset, 1, boxBorderWidth,
                    strokeColor );
            SVGUtils.writeLine( msos, innerLineXOffset, innerBootomBordeLYOffset, innerRightBorderLXOffset, innerBootomBordeLYOffset, 1,
                    boxBorderWidth, strokeColor );
        } else {
            SVGUtils.writeLine( msos, rectBox_tfX, lowerBorderYOffset, rightBorderXOffset, lowerBorderYOffset, bottomStyle, boxBorderWidth,
                    strokeColor );
        }
        // right line
        if( rightLine ) {
            SVGUtils.writeLine( msos, rightBorderXOffset, rectBox_tfY, rightBorderXOffset, lowerBorderYOffset, 1, boxBorderWidth,
                    strokeColor );
            SVGUtils.writeLine( msos, innerRightBorderLXOffset, innerLineYOffset, innerRightBorderLXOffset, innerBootomBordeLYOffset, 1,
                    boxBorderWidth, strokeColor );
        } else {
            SVGUtils.writeLine( msos, rightBorderXOffset, rectBox_tfY, rightBorderXOffset, lowerBorderYOffset, rightStyle, boxBorderWidth,
                    strokeColor );
        }

        if( borderProperties.isDropShadow() ) {
            byte[] groupCloser = writeShadowClip( msos, clipPathId, rectBox_tfX, rectBox_tfY, outerWidth + halfBorderWidth,
                    outerHeight + halfBorderWidth, 0, 0 );
            SVGUtils.writeDropShadow( msos, rectBox_tfX, rectBox_tfY, outerWidth, outerHeight, shadowColor, 0, 0 );
            msos.write( groupCloser );
        }
    }

    /**
     * Writes a group start with attached transformation matrix.
     *
     * @param mos the output
     * @param transformMatrix the transformation matrix to apply
     */
    public static void writeStartTransform( MemoryStream mos, AffineTransform transformMatrix ) {
        mos.write( groupStart );
        writeMatrixAttribute( mos, transformMatrix );
        mos.write( tagEnd );
    }

    /**
     * Writes the group end tag
     *
     * @param mos the output
     */
    public static void writeEndTransform( MemoryStream mos ) {
        mos.write( groupEnd );
    }

    /**
     * Determines the Refresh time in seconds.
     *
     * @param props the properties with the optional "autorefresh" value in milliseconds.
     * @return -1 for no refresh. 0 for use default.
     */
    static public int getAutoRefresh( Properties props ) {
        int autorefresh_time = -1;
        String rt = props.getProperty( "autorefresh" ); // %%NON-NLS-1%%
        if( rt != null ) {
            try {
                autorefresh_time = Integer.parseInt( rt );
                autorefresh_time = autorefresh_time / 1000;
            } catch( NumberFormatException ne ) {
                // go for default
            }
        }
        return autorefresh_time;
    }

}
