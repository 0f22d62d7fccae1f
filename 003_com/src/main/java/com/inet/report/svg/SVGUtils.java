package com.inet.report.svg;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.RDC;
import com.inet.report.config.font.FontNameMapper;
import com.inet.report.layout.FontStyleKey;
import com.inet.report.layout.LayoutFont;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.util.Base64Util;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.XmlEscape;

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

/**
 * A class which has static utility methods to write graphic elements like lines,
 * rectangles, characters, ellipse, polygon, etc. into the export stream.
 */
public class SVGUtils
{
    private static final byte[] closeParen;

    private static final byte[] comma;

    private static final byte[] cxAttr;

    private static final byte[] cyAttr;

    private static final byte[] defsEnd;

    private static final byte[] defsStart;

    private static final byte[] dropShadowFilterDef;

    private static final byte[] ellipseStart;

    private static final byte[] equalsSign;

    private static final byte[] fillAttr;

    private static final byte[] fontFamilyAttr;

    private static final byte[] fontSizeAttr;

    private static final byte[] fontStyleAttr;

    private static final byte[] fontStyleItalicValue;

    private static final byte[] fontWeightAttr;

    private static final byte[] fontWeightBoldValue;

    private static final byte[] groupEnd;

    private static final byte[] groupStart;

    private static final byte[] heightAttr;

    private static final byte[] closePathCmd;

    private static final byte[] idAttr;

    private static final byte[] imageDataAttr;

    private static final byte[] imageStart;

    private static final byte[] lineStart;

    private static final byte[] lineThroughValue;

    private static final byte[] lineToCmd;

    private static final byte[] moveToCmd;

    private static final byte[] quadCurveCmd;

    private static final byte[] dashArrayAttr;

    // dash on / off lengths for line style 3
    private static final int[] dashPatternDash = { 160, 80 };

    // dash on / off lengths for line style 4
    private static final int[] dashPatternDot = { 40, 40 };

    private static final byte[] noneValue;

    private static final byte[] opacityAttr;

    private static final byte[] pathStart;

    private static final byte[] preserveAspectAttr;

    private static final byte[] rectStart;

    private static final byte[] rotateStart;

    private static final byte[] rxAttr;

    private static final byte[] ryAttr;

    private static final byte[] space;

    private static final byte[] strokeAttrPrefix;

    private static final byte[] strokeWidthAttr;

    private static final int LINE_WIDTH_DEFAULT_TWIPS = 20;

    private static final byte[] urlRefStart;

    private static final byte[] styleAttr;

    private static final byte[] textEnd;

    private static final byte[] textStart;

    private static final byte[] transformAttr;

    private static final byte[] translateStart;

    private static final float TWIPS_TO_CENTIMETER_FACTOR = 567f;

    private static final byte[] underlineValue;

    private static final byte[] widthAttr;

    private static final byte[] xAttr;

    private static final byte[] x1Attr;

    private static final byte[] x2Attr;

    private static final byte[] yAttr;

    private static final byte[] y1Attr;

    private static final byte[] y2Attr;

    private static final byte[] dropShadowFilterAttr;

    private static final byte[] transparencySuffix;

    private static final byte[] textDecorationAttr;

    private static final byte[] clipPathEnd;

    private static final byte[] svgStart;

    private static final byte[] svgEnd;

    private static final byte[] xmlHeader;

    private static final byte[] unitCmQuote;

    private static final byte[] clipPathAttr;

    private static final byte[] linkStart;

    private static final byte[] linkEnd;

    private static final byte[] tagClose;

    private static final byte[] selfCloseTag;

    private static final byte[] tspanStart;

    private static final byte[] tspanEnd;

    private static final byte[] quote;

    private static final byte[] squareValue;

    private static final byte[] relLineToCmd;

    private static final byte[] curveToPrefix;

    private static final byte[] hashSign;

    private static final byte[] clipPathStart;

    private static final String ENCODING_UTF8;

    private static final Class resourceLoaderClass;

    private static final String[] viewerIconNames = { "back.gif", "back_disabled.gif", "doublecontinous.gif", "doublecontinous_disabled.gif", "doublepage.gif",
        "doublepage_disabled.gif", "dropdown.png", "end.gif", "end_disabled.gif", "lock.gif", "next.gif", "next_disabled.gif", "print.gif", "singlepage.gif",
        "start.gif", "start_disabled.gif", "unlock.gif", "zoomin.gif", "zoomout.gif" };

    private static final String AUTO_REFRESH = "<meta http-equiv=\"refresh\" content=\"60\">";

    private static final String KEY_AUTO_REFRESH = "autorefresh";

    static
    {
        dropShadowFilterAttr = BaseUtils.getBytes( " filter=\"url(#dropShadow)\" " );
        transparencySuffix = BaseUtils.getBytes( "-opacity" );
        textDecorationAttr = BaseUtils.getBytes( " text-decoration=\"" );
        defsEnd = BaseUtils.getBytes( "\n</defs>" );
        defsStart = BaseUtils.getBytes( "\n<defs>" );
        dropShadowFilterDef = BaseUtils.getBytes( "\n<filter id=\"dropShadow\">\n"
            + "<feGaussianBlur in=\"SourceGraphic\" stdDeviation=\"15\" result=\"shadow\" />\n" + "</filter>" );
        xAttr = BaseUtils.getBytes( " x=\"" );
        yAttr = BaseUtils.getBytes( " y=\"" );
        widthAttr = BaseUtils.getBytes( " width=\"" );
        heightAttr = BaseUtils.getBytes( " height=\"" );
        strokeAttrPrefix = BaseUtils.getBytes( " stroke" );
        fillAttr = BaseUtils.getBytes( " fill" );
        strokeWidthAttr = BaseUtils.getBytes( " stroke-width=\"" );
        cxAttr = BaseUtils.getBytes( " cx=\"" );
        cyAttr = BaseUtils.getBytes( " cy=\"" );
        rxAttr = BaseUtils.getBytes( " rx=\"" );
        ryAttr = BaseUtils.getBytes( " ry=\"" );
        ellipseStart = BaseUtils.getBytes( "\n<ellipse" );
        rectStart = BaseUtils.getBytes( "\n<rect" );
        x1Attr = BaseUtils.getBytes( " x1=\"" );
        y1Attr = BaseUtils.getBytes( " y1=\"" );
        x2Attr = BaseUtils.getBytes( " x2=\"" );
        y2Attr = BaseUtils.getBytes( " y2=\"" );
        lineStart = BaseUtils.getBytes( "\n<line" );
        space = BaseUtils.getBytes( " " );
        comma = BaseUtils.getBytes( "," );
        curveToPrefix = BaseUtils.getBytes( " C" );
        lineToCmd = BaseUtils.getBytes( " L" );
        relLineToCmd = BaseUtils.getBytes( " l" );
        closePathCmd = BaseUtils.getBytes( "z" );
        moveToCmd = BaseUtils.getBytes( " M" );
        quadCurveCmd = BaseUtils.getBytes( " Q" );
        pathStart = BaseUtils.getBytes( "\n<path d=\"" );
        rotateStart = BaseUtils.getBytes( " rotate(" );
        translateStart = BaseUtils.getBytes( " translate(" );
        transformAttr = BaseUtils.getBytes( " transform=\"" );
        imageStart = BaseUtils.getBytes( "\n<image" );
        textStart = BaseUtils.getBytes( "\n<text xml:space=\"preserve\"" );
        fontFamilyAttr = BaseUtils.getBytes( " font-family=\"" );
        fontSizeAttr = BaseUtils.getBytes( " font-size=\"" );
        fontStyleAttr = BaseUtils.getBytes( " font-style=\"" );
        fontWeightAttr = BaseUtils.getBytes( " font-weight=\"" );
        textEnd = BaseUtils.getBytes( "</text>" );
        imageDataAttr = BaseUtils.getBytes( " xlink:href=\"data:image/png;base64," );
        noneValue = BaseUtils.getBytes( "none" );
        underlineValue = BaseUtils.getBytes( "underline" );
        fontWeightBoldValue = BaseUtils.getBytes( "bold" );
        fontStyleItalicValue = BaseUtils.getBytes( "italic" );
        lineThroughValue = BaseUtils.getBytes( "line-through" );
        preserveAspectAttr = BaseUtils.getBytes( " preserveAspectRatio=\"" );
        opacityAttr = BaseUtils.getBytes( " opacity" );
        idAttr = BaseUtils.getBytes( " id=\"" );
        styleAttr = BaseUtils.getBytes( " style=\"" );
        dashArrayAttr = BaseUtils.getBytes( " stroke-dasharray:" );
        urlRefStart = BaseUtils.getBytes( "\"url(#" );
        closeParen = BaseUtils.getBytes( ")" );
        groupStart = BaseUtils.getBytes( "\n<g" );
        groupEnd = BaseUtils.getBytes( "\n</g>" );
        clipPathStart = BaseUtils.getBytes( "\n<clipPath  clip-rule=\"evenodd\"" );
        clipPathEnd = BaseUtils.getBytes( "\n</clipPath>" );
        clipPathAttr = BaseUtils.getBytes( " clip-path=" );
        svgStart = BaseUtils.getBytes( "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"" );
        svgEnd = BaseUtils.getBytes( "\n</svg>\n" );
        xmlHeader = BaseUtils.getBytes( "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>\n"
            + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" \"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n" );
        unitCmQuote = BaseUtils.getBytes( "cm\"" );
        linkStart = BaseUtils.getBytes( "<a xlink:href=\"" );
        linkEnd = BaseUtils.getBytes( "</a>" );
        tagClose = BaseUtils.getBytes( ">" );
        selfCloseTag = BaseUtils.getBytes( "/>" );
        tspanStart = BaseUtils.getBytes( "<tspan" );
        tspanEnd = BaseUtils.getBytes( "</tspan>" );
        quote = BaseUtils.getBytes( "\"" );
        equalsSign = BaseUtils.getBytes( "=" );
        squareValue = BaseUtils.getBytes( "square" );
        hashSign = BaseUtils.getBytes( "#" );
    }

    static
    {
        resourceLoaderClass = new SVGUtils().getClass();
        ENCODING_UTF8 = "UTF8";
    }

    /**
     * multifile export, the SVGViewer.htm page
     * 
     * @return the svg viewer html page
     * @throws IOException
     *             if reading fails
     */
    public static byte[] getSvgViewer() throws IOException
    {
        final InputStream is = resourceLoaderClass.getResourceAsStream( "SVGViewer.htm" );
        if( is == null )
        {
            throw new RuntimeException( "Resource SVGViewer.htm not found." );
        }
        try
        {
            return IOFunctions.readBytes(is);
        }
        finally
        {
            is.close();
        }
    }
    
    /**
     * multifile export, icons for the SVGViewer.htm
     * 
     * @param iconName
     *            name of the icon
     * @return bytes of the icon
     * @throws IOException
     *             if reading fails
     */
    public static byte[] getSvgIcons(String iconName) throws IOException
    {
        final InputStream is = resourceLoaderClass.getResourceAsStream(iconName);
        if (is == null)
        {
            throw new RuntimeException("Resource " + iconName + " not found.");
        }
        try
        {
            return IOFunctions.readBytes(is);
        }
        finally
        {
            is.close();
        }
    }
    
    /**
     * multifile export, return the svg viewer page together with its icons
     * 
     * @param linkPort
     *            value inserted for the port placeholder of the viewer page
     * @param isLocal
     *            value inserted for the local placeholder of the viewer page
     * @param fileName
     *            multifile export, the package name
     * @param refreshDelay
     *            delay in seconds for the refresh, 0 for the default delay, negative to disable the refresh
     * @return bytes of the svg viewer and its icons, written with writeSingleFileForMultiFileExport
     * @throws IOException
     *             if reading fails
     */
    public static byte[] getSvgViewerPackage(int linkPort, boolean isLocal, String fileName, int refreshDelay) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // prepare replacement patterns
        byte[] replacePort = "-1;//##LP##".getBytes();
        byte[] replaceLocal = "false;//##LH##".getBytes();
        byte[] replaceClient = "\"client/svgviewer\";//##IP##".getBytes();
        byte[] replaceRefresh = AUTO_REFRESH.getBytes();

        // prepare content
        byte[] content = getSvgViewer();

        // make replacements before writing
        int replaceIndex;

        // replace port
        replaceIndex = SVGUtils.indexOfBytes(content, 0, content.length, replacePort);
        content = SVGUtils.replaceBytesAt(content, replaceIndex, replacePort, String.valueOf(linkPort).getBytes());

        // replace islocal
        replaceIndex = SVGUtils.indexOfBytes(content, 0, content.length, replaceLocal);
        content = SVGUtils.replaceBytesAt(content, replaceIndex, replaceLocal, String.valueOf(isLocal).getBytes());

        // replace client
        replaceIndex = SVGUtils.indexOfBytes(content, 0, content.length, replaceClient);
        content = SVGUtils.replaceBytesAt(content, replaceIndex, replaceClient, ("\"" + fileName + "\"").getBytes());
        
        // replace refresh
        replaceIndex = SVGUtils.indexOfBytes(content, 0, content.length, replaceRefresh);
        content = SVGUtils.replaceBytesAt(content, replaceIndex, replaceRefresh, (refreshDelay > 0 ? AUTO_REFRESH.replaceFirst("60", String.valueOf(refreshDelay)) : (refreshDelay == 0 ? AUTO_REFRESH : "")).getBytes());

        // write html
        writeSingleFileForMultiFileExport(outputStream, fileName + ".htm", content);

        // write icons
        for( int i = 0; i < viewerIconNames.length; i++ )
        {
            writeSingleFileForMultiFileExport(outputStream, viewerIconNames[i], getSvgIcons(viewerIconNames[i]));
        }

        return outputStream.toByteArray();
    }

    /**
     * returns a bytes array containing a viewer for Multi-SVG files
     * 
     * @param pageKey
     *            the page key
     * @param servletName
     *            servlet name
     * @param refreshDelay
     *            refresh delay in seconds, 0 for the default delay, negative to disable the refresh
     * @return bytes array containing a viewer for Multi-SVG files
     * @throws IOException
     *             if html viewer can not be loaded
     */
    public static byte[] getSvgViewer( String pageKey, String servletName, int refreshDelay ) throws IOException
    {// get replacement patterns
        byte[] replacePath = "\"\";//##PR##".getBytes();
        byte[] replaceClient = "\"client/svgviewer\";//##IP##".getBytes();
        byte[] replaceRefresh = AUTO_REFRESH.getBytes();
        // prepare content
        byte[] content = getSvgViewer();
        // prepare data
        String pageKeyNoHash = pageKey.replaceAll( "#", "%23" );
        // replace url
        int replaceIndex = SVGUtils.indexOfBytes( content, 0, content.length, replaceClient );
        content = SVGUtils.replaceBytesAt( content, replaceIndex, replaceClient,
            ("\"" + servletName + "/" + "client" + "/svgviewer" + "\"").getBytes() );
        // replace path
        replaceIndex = SVGUtils.indexOfBytes( content, 0, content.length, replacePath );
        content = SVGUtils.replaceBytesAt( content, replaceIndex, replacePath, pageKeyNoHash.getBytes() );
        // replace refresh
        replaceIndex = SVGUtils.indexOfBytes( content, 0, content.length, replaceRefresh );
        content = SVGUtils.replaceBytesAt( content, replaceIndex, replaceRefresh,
            (refreshDelay > 0 ? AUTO_REFRESH.replaceFirst( "60", String.valueOf( refreshDelay ) ) : (refreshDelay == 0 ? AUTO_REFRESH : "")).getBytes() );
        return content;
    }

    /**
     * write a file to the multifile svg archive stream: the name length, the name, the content length
     * and the content, with the lengths as little endian integers
     * 
     * @param outputStream
     *            outputStream
     * @param name
     *            name of the file
     * @param content
     *            bytes of the file
     * @throws IOException
     *             if writing fails
     */
    public static void writeSingleFileForMultiFileExport( OutputStream outputStream, String name, byte[] content ) throws IOException
    {
        byte[] nameBytes = name.getBytes();
        outputStream.write( toLittleEndianBytes( nameBytes.length ) );
        outputStream.write( nameBytes );
        outputStream.write( toLittleEndianBytes( content.length ) );
        outputStream.write( content );
    }

    /**
     * internally translated to LittleEndianBytes, integer
     * 
     * @param i
     *            input data
     * @return bytes
     */
    private static byte[] toLittleEndianBytes( int i )
    {
        byte[] bytes = new byte[4];
        bytes[3] = (byte)(i >> 24);
        bytes[2] = (byte)(i >> 16);
        bytes[1] = (byte)(i >> 8);
        bytes[0] = (byte)i;
        return bytes;
    }

    /**
     * helper method to find index of byte pattern in byte array
     * 
     * @param byteContent
     *            content to operate on
     * @param byteContentStart
     *            start index of content, inclusive
     * @param byteContentEnd
     *            end index of content, exclusive
     * @param searchPattern
     *            the pattern to search for
     * @return the byte position to replace if founds, -1 is not found
     */
    private static int indexOfBytes( byte[] byteContent, int byteContentStart, int byteContentEnd, byte[] searchPattern )
    {
        byteContentEnd = byteContentEnd - searchPattern.length;
        for( int i = byteContentStart; i < byteContentEnd; i++ )
        {
            boolean match = true;
            if( byteContent[i] == searchPattern[0] )
            {
                for( int j = 1; j < searchPattern.length; j++ )
                {
                    if( byteContent[i + j] != searchPattern[j] )
                    {
                        match = false;
                        break;
                    }
                }
            }
            else
            {
                match = false;
            }
            if( match )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * helper method to replace bytes at a certain byte index
     * 
     * @param byteContent
     *            content to operate on
     * @param position
     *            byte index, before replacement at that index is made
     * @param replace
     *            the bytes to replace
     * @param replacement
     *            replacement bytes
     * @return byte array
     */
    private static byte[] replaceBytesAt( byte[] byteContent, int position, byte[] replace, byte[] replacement )
    {
        byte[] newByteContent = new byte[byteContent.length - replace.length + replacement.length];
        int posNew = 0;
        for( int posContent = 0; posContent < byteContent.length; posContent++ )
        {
            if( posContent < position )
            {
                newByteContent[posNew] = byteContent[posContent]; // write content
                posNew++;
            }
            if( posContent == position )
            {
                for( int posReplacement = 0; posReplacement < replacement.length; posReplacement++ )
                {
                    newByteContent[posNew] = replacement[posReplacement]; // write replacement
                    posNew++;
                }
            }
            if( posContent >= position + replace.length )
            {
                newByteContent[posNew] = byteContent[posContent]; // write content
                posNew++;
            }
        }
        return newByteContent;
    }

    /**
     * Writes the start of a group which is translated by the given offset if it is not zero.
     * 
     * @param writer
     *            where data is written
     * @param nX
     *            horizontal offset (may be negative)
     * @param nY
     *            vertical offset (may be negative)
     * @return group end tag
     */
    public static byte[] beginGrouping( BinaryWriter writer, int nX, int nY )
    {
        writer.write( groupStart );

        if (nX != 0 || nY != 0) {
            writeRotateTranslate(writer, nX, nY, 0);
        }
        
        writer.write( tagClose );

        // end
        return groupEnd;
    }

    
    /**
     * Returns a byte string given a String, with characters in the UTF8 set. This function calls
     * XmlEscape.escapeXml before converting to UTF8 to ensure that the resulting text does not
     * use characters classified as invalid XML.
     * @param s the string to encode as UTF8
     * @return the escaped string as UTF8 bytes
     * @throws UnsupportedEncodingException if UTF8 is not supported
     */
    private static byte[] toUtf8Bytes( String s )
        throws UnsupportedEncodingException
    {
        s = XmlEscape.escapeXml( s );
        return s.getBytes( ENCODING_UTF8 );
    }
    
    /**
     * Returns a generic CSS font given the input family name.
     *
     * @param family the family to convert
     * @return a generic CSS font substitution
     */
    private static String toCssFontFamily( String family )
    {
        String cssFontFamily = "serif";
        String genericFamily = FontNameMapper.getGenericFamily( family );

        if( genericFamily.equals( "MONOSPACED" ) )
        {
            cssFontFamily = "monospace";
        }
        else if( genericFamily.equals( "SANSSERIF" ) )
        {
            cssFontFamily = "sans-serif";
        }
        else if( genericFamily.equals( "SERIF" ) )
        {
            cssFontFamily = "serif";
        }

        return cssFontFamily;
    }

    /**
     * Writes a byte string representing a SVG attribute assignment to a given BinaryWriter object.
     * Note that if the attribute value contains characters which are special to XML then they will
     * not be escaped, and so the attribute value may be invalid for use as an XML attribute value.
     * This function may also cause output to be written in the middle of an existing output block.
     * @param writer the destination to write the attribute to
     * @param name the name of the attribute, such as "id"
     * @param value the value to assign to the value of the attribute
     */
    private static void writeNamedValue( BinaryWriter writer, byte[] name, byte[] value )
    {
        writer.write( name );
        writer.write( value );
        writer.write( quote );
    }

    /**
     * Writes multiple byte arrays (represented as a bi-dimensional byte array) to a BinaryWriter.
     * This function can be used to feed back into other SVG functions taking the return value
     * of another SVG function.
     * @param w the BinaryWriter object to write to
     * @param byteChunks the byte arrays to write in order
     */
    public static void writeBytes( BinaryWriter w, byte[][] byteChunks )
    {
        for( int i = 0; i < byteChunks.length; i++ )
        {
            w.write( byteChunks[i] );
        }
    }

    /**
     * Writes a SVG clip rectangle to the BinaryWriter. If you are writing an element that is
     * to be displayed within a clipping area, write your element within the returned clipping area.
     * Currently optimizing clipped areas by removing a completely clipped element is not supported.
     * @param writer the BinaryWriter object to write the clip rect to
     * @param name a unique name to be assigned to the clip rect
     * @param href the link to be assigned to elements that have their hotspot contained
     * in this clip rect
     * @param gx left edge of the clip rectangle
     * @param gy top edge of the clip rectangle
     * @param gx2 width of the clip rectangle
     * @param gy2 height of the clip rectangle
     * @return A bi-dimensional array of bytes representing the tags to be written after the
     * element to be clipped, "</g>" and, if a link was given, "</a>"
     */
    public static byte[][] writeClip( BinaryWriter writer, String name, String href, int gx, int gy, int gx2, int gy2 )
    {
        byte[][] clipEndTag = beginClipPath( writer, name, href );

        writer.write( rectStart );
        writeRectGeometry( writer, gx, gy, gx2, gy2 );
        writer.write( selfCloseTag );

        // close the clip path and open the clipped group
        writeBytes( writer, clipEndTag );

        // end
        if( href == null || href.length() <= 0 )
        {
            byte[][] endTag = new byte[1][];
            endTag[0] = groupEnd;
            return endTag;
        }
        else
        {
            byte[][] endTag = new byte[2][];
            endTag[0] = groupEnd;
            endTag[1] = linkEnd;
            return endTag;
        }

    }

    /*
     * Writes the beginning of a clip path with the given id to the BinaryWriter.
     * @param w
     * @param clipId
     * @return the byte arrays that close the clip path and open the clipped group
     */
    private static byte[][] beginClipWithId( BinaryWriter w, String clipId )
    {
        return beginClipPath( w, clipId, null );
    }

    /*
     * Writes the beginning of a clip path with the given name to the BinaryWriter. If an href is
     * supplied, the clipped group is wrapped in a link.
     * @param w
     * @param clipName
     * @param href
     * @return the byte arrays that close the clip path and open the clipped group
     */
    private static byte[][] beginClipPath( BinaryWriter w, String clipName, String href )
    {
        byte[] id = BaseUtils.getBytes( clipName );
        byte[] url = null;
        w.write( defsStart );
        w.write( clipPathStart );
        writeNamedValue( w, idAttr, id );
        w.write( tagClose );

        // write out the end of the tag
        // if the href is specified then a link must be added
        int elemNum = 9;
        boolean isLink = href != null && href.length() > 0;
        if( isLink )
        {
            try
            {
                url = toUtf8Bytes( href );
            }
            catch( UnsupportedEncodingException uee )
            {
                BaseUtils.error( uee );
            }

            elemNum = 13;
        }

        byte[][] endTag = new byte[elemNum][];
        int count = 0;
        endTag[count++] = clipPathEnd;
        endTag[count++] = defsEnd;
        if( isLink )
        {
            endTag[count++] = linkStart;
            endTag[count++] = url;
            endTag[count++] = quote;
            endTag[count++] = tagClose;
        }
        endTag[count++] = groupStart;
        endTag[count++] = clipPathAttr;
        endTag[count++] = urlRefStart;
        endTag[count++] = id;
        endTag[count++] = closeParen;
        endTag[count++] = quote;
        endTag[count++] = tagClose;

        return endTag;
    }

    /**
     * Writes an ArgbAttribute to the output stream.
     * @param writer the BinaryWriter object to write the attribute to
     * @param nameOfAttribute a string naming the attribute to set
     * @param attributeValue the value to set the attribute to
     */
    private static void writeArgbAttribute( BinaryWriter writer, byte[] nameOfAttribute, int attributeValue )
    {
        writer.write( nameOfAttribute );
        writer.write( equalsSign );
        writer.write( quote );

        if( ColorUtil.getAlpha( attributeValue ) == 0x00 )
        {
            writer.write( noneValue );
        }
        else
        {
            writer.write( hashSign );

            writer.writeHexByte( (attributeValue & 0xFF) );
            writer.writeHexByte( (attributeValue >> 0x08) & 0xFF );
            writer.writeHexByte( (attributeValue >> 0x10) & 0xFF );

            // get the alpha value for this attribute
            int alpha = ColorUtil.getAlpha( attributeValue );

            // if not 255 need to be specified
            if( alpha < 255 )
            {
                // add the opacity tag
                writer.write( quote );
                writer.write( nameOfAttribute );
                writer.write( transparencySuffix );
                writer.write( equalsSign );
                writer.write( quote );

                // alpha is 0 -> 255 (byte)
                float factor = 255;

                writer.writeFloat( alpha / factor );
            }
        }

        writer.write( quote );
    }

    /**
     * Writes the SVG attribute name and value for a Color object.
     * If the Color object is partly transparent, then an additional "-opacity" attribute
     * with the opacity is written.
     * @param w the BinaryWriter object to write the attribute to
     * @param nameOfAttribute the name of the SVG attribute, such as "Fill" or "Stroke"
     * @param color the Color object to write out
     */
    private static void writeColorAttribute( BinaryWriter w, byte[] nameOfAttribute, Color color )
    {
        w.write( nameOfAttribute );
        w.write( equalsSign );
        w.write( quote );

        if( color == null || color.getAlpha() == 0x0 )
        {
            w.write( noneValue );
        }
        else
        {
            w.write( hashSign );
            int rgb = color.getRGB();
            w.writeHexByte( (rgb >> 0x10) & 0xff );
            w.writeHexByte( (rgb >> 0x08) & 0xff );
            w.writeHexByte( (rgb & 0xff) );

            int alpha = color.getAlpha();
            if( alpha < 255 )
            {
                w.write( quote );
                w.write( nameOfAttribute );

                // add "-opacity=
                w.write( transparencySuffix );
                w.write( equalsSign );
                w.write( quote );

                float factor = 255;

                w.writeFloat( alpha / factor );
            }
        }

        w.write( quote );
    }

    /**
     * Writes a (float, float) token pair in SVG syntax to the BinaryWriter (for example "150.93,151.1")
     * @param writer the BinaryWriter object to write the float tokens to
     * @param value1 the first float value
     * @param value2 the second float value
     */
    private static void writeCoordinatePair( BinaryWriter writer, float value1, float value2 )
    {
        writer.writeFloat( value1 );
        writer.write( comma );
        writer.writeFloat( value2 );
    }

    /**
     * Writes a (int, int) token pair in SVG syntax to the BinaryWriter (for example "150,151")
     * @param w the BinaryWriter object to write the integer tokens to
     * @param value1 the first int value
     * @param value2 the second int value
     */
    private static void writeIntPair( BinaryWriter w, int value1, int value2 )
    {
        w.writeInt( value1 );
        w.write( comma );
        w.writeInt( value2 );
    }

    /**
     * Writes a rectangle with the specified bounds to the writer. If the specified BorderProperties
     * object has a transparent BackColor, the rectangle is made transparent.
     * @param w the BinaryWriter object to write the rectangle to
     * @param gx left edge
     * @param gy top edge
     * @param gx2 width
     * @param gy2 height
     * @param borderProperties the modes of rendering to use for drawing the rectangle's border, such as top line style,
     * back color, and so on
     * @param drawShadow currently not used
     */
    public static void writeCompositeRect( BinaryWriter w, int gx, int gy, int gx2, int gy2, BorderProperties borderProperties, boolean drawShadow )
    {
        final int foreColorValue = borderProperties.getForeColor();
        final int bottomForeColorValue = borderProperties.getBottomLineStyle();
        final int topForeColorValue = borderProperties.getTopLineStyle();
        final int rightForeColorValue = borderProperties.getRightLineStyle();
        final int leftForeColorValue = borderProperties.getLeftLineStyle();

        writeBorderBox( w, gx, gy, gx2, gy2, leftForeColorValue, rightForeColorValue, topForeColorValue, bottomForeColorValue, foreColorValue,
            borderProperties.getBackColor(), drawShadow );
    }

    /**
     * Writes a rectangle with the specified bounds and line style information to the writer. If
     * backColorValue is a transparent colour, the rectangle is made transparent.
     * @param writer the BinaryWriter object to write the rectangle to
     * @param x horizontal location for drawing the rectangle
     * @param y vertical location for drawing the rectangle
     * @param wd width of rectangle
     * @param ht height of rectangle
     * @param leftForeColorValue the line style of the left edge
     * @param rightForeColorValue the line style of the right edge
     * @param topForeColorValue the line style of the top edge
     * @param bottomForeColorValue the line style of the bottom edge
     * @param foreColorValue the foreground color value of the box
     * @param backColorValue the background color value of the box
     * @param drawShadow currently not used
     */
    static void writeBorderBox( BinaryWriter writer, int x, int y, int wd, int ht, int leftForeColorValue, int rightForeColorValue, int topForeColorValue,
        int bottomForeColorValue, int foreColorValue, int backColorValue, boolean drawShadow )
    {
        int lineWidth = LINE_WIDTH_DEFAULT_TWIPS;
        // draw background
        writeRect( writer, x, y, wd, ht, -1, backColorValue );
        // draw lines
        writeLine( writer, x, y, x + wd, y, topForeColorValue, lineWidth, foreColorValue );
        writeLine( writer, x, y + ht, x + wd, y + ht, bottomForeColorValue, lineWidth, foreColorValue );
        writeLine( writer, x, y, x, y + ht, leftForeColorValue, lineWidth, foreColorValue );
        writeLine( writer, x + wd, y, x + wd, y + ht, rightForeColorValue, lineWidth, foreColorValue );

    }

    /**
     * Writes the SVG representation of a cubic curve to the BinaryWriter
     * @param out the BinaryWriter object to write the cubic curve to
     * @param cubicPointArray a float array containing the (x, y) coordinates of the cubic curve,
     * in the order (x1, y1, x2, y2, x3, y3)
     */
    private static void writeCubicCurveTo( BinaryWriter out, float[] cubicPointArray )
    {
        out.write( curveToPrefix );

        writeCoordinatePair( out, cubicPointArray[0], cubicPointArray[1] );

        out.write( space );

        writeCoordinatePair( out, cubicPointArray[2], cubicPointArray[3] );

        out.write( space );

        writeCoordinatePair( out, cubicPointArray[4], cubicPointArray[5] );
    }

    /**
     * Writes a blurred "drop shadow" rectangle, offset from the given bounds.
     * @param w the BinaryWriter object to write the shadow to
     * @param nX left edge of the shadowed rectangle
     * @param nY top edge of the shadowed rectangle
     * @param lWd width of the shadow rectangle
     * @param lHt height of the shadow rectangle
     * @param nFore fill color value of the shadow rectangle
     * @param nShadowDist the x corner radius of the shadow rectangle; 0 for no corner radius
     * @param nShadowHt the y corner radius of the shadow rectangle; 0 for no corner radius
     */
    public static void writeDropShadow( BinaryWriter w, int nX, int nY, int lWd, int lHt, int nFore, int nShadowDist, int nShadowHt )
    {
        // static final fill color
        final int fillColorValue = -1;

        // static final border wideness
        final int borderWideness = 20;

        // static final dash value... solid line
        final int dashValue = 1;

        // static final shadow distance
        final int DEFAULT_SHADOW_DIS = 75;

        w.write( groupStart );
        w.write( dropShadowFilterAttr );
        w.write( tagClose );

        writeRect( w, nX + DEFAULT_SHADOW_DIS, nY + DEFAULT_SHADOW_DIS, lWd, lHt, borderWideness, dashValue, fillColorValue, nFore, nShadowDist, nShadowHt );
        w.write( groupEnd );
    }

    /**
     * Writes the geometry attributes of a rectangle to the BinaryWriter
     * @param writer the BinaryWriter object to write the geometry to
     * @param x horizontal location for drawing the rectangle
     * @param y vertical location for drawing the rectangle
     * @param wd width of rectangle
     * @param ht height of rectangle
     */
    private static void writeRectGeometry( BinaryWriter writer, int x, int y, int wd, int ht )
    {
        // write rect
        writeIntAttribute( writer, xAttr, x );
        writeIntAttribute( writer, yAttr, y );
        writeIntAttribute( writer, widthAttr, wd );
        writeIntAttribute( writer, heightAttr, ht );
    }

    /**
     * Writes the geometry attributes of an ellipse to the writer
     * @param w the BinaryWriter object to write the ellipse to
     * @param gx left edge
     * @param gy top edge
     * @param gx2 width
     * @param gy2 height
     */
    private static void writeEllipseGeometry( BinaryWriter w, int gx, int gy, int gx2, int gy2 )
    {
        // calculate center and radius
        int rx = gx2 / 2;
        int cx = gx + rx;
        int ry = gy2 / 2;
        int cy = gy + ry;

        writeIntAttribute( w, cxAttr, cx );
        writeIntAttribute( w, cyAttr, cy );

        writeIntAttribute( w, rxAttr, rx );
        writeIntAttribute( w, ryAttr, ry );

        // set the stroke width (which is always the same)
        final int defaultStrokeWidth = 10;

        writeIntAttribute( w, strokeWidthAttr, defaultStrokeWidth );
    }

    /**
     * Writes the fill and stroke attributes of a SVG element
     * @param w the BinaryWriter object to write the attributes out to
     * @param fcolor the colour to use in the FillAttribute
     * @param scolor the colour to use in the StrokeAttribute
     */
    private static void writeFillAndStroke( BinaryWriter w, int fcolor, int scolor )
    {
        writeArgbAttribute( w, fillAttr, fcolor );
        writeArgbAttribute( w, strokeAttrPrefix, scolor );
    }

    /**
     * Writes the fill and stroke attribues from the specified Paint objects out to the BinaryWriter
     * @param w the BinaryWriter object to write the attributes to
     * @param fillPaint the value to write out in the FillAttribute
     * @param strokePaint the value to write out in the StrokeAttribute
     */
    private static void writeFillAndStrokePaint( BinaryWriter w, Paint fillPaint, Paint strokePaint )
    {
        writePaintAttribute( w, fillAttr, fillPaint );
        writePaintAttribute( w, strokeAttrPrefix, strokePaint );
    }
    
    /**
     * Writes an embedded base64 image into the specified BinaryWriter object. If the image is null or
     * has a length of zero bytes, then a replacement rectangle and X is drawn.
     * @param writer the BinaryWriter object to write the image to
     * @param image a byte array containing a suitably encoded representation of an image
     * @param href the hotspot href to assign to this image
     * @param bounds a Rectangle2D object describing the location and size of the image on the page
     */
    public static void writeImage( BinaryWriter writer, byte[] image, String href, Rectangle2D bounds )
    {
        // any image provided may be null
        final double x = bounds.getX();
        final double y = bounds.getY();
        final double wd = bounds.getWidth();
        final double ht = bounds.getHeight();

        int intX = (int)x;
        int intY = (int)y;
        int intWidth = (int)wd;
        int intHeight = (int)ht;

        writeImage( writer, image, href, intX, intY, intWidth, intHeight );
    }

    /**
     * Writes an embedded base64 image into the specified BinaryWriter object at the specified 
     * location on the page. If the image is null or has a length of zero bytes, then a 
     * replacement rectangle and X is drawn.
     * @param w the BinaryWriter object to write the image to
     * @param image a byte array containing a suitably encoded representation of an image
     * @param href the hotspot href to assign to this image
     * @param x horizontal location for drawing the image
     * @param y vertical location for drawing the image
     * @param wd width of the image
     * @param ht height of the image
     */
    public static void writeImage( BinaryWriter w, byte[] image, String href, int x, int y, int wd, int ht )
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "image" ).append( x ).append( "," ).append( y ).append( "," ).append( wd ).append( "x" ).append( ht );

        // write out clip rect
        byte[][] clipRectEnd = writeClip( w, sb.toString(), href, x, y, wd, ht );

        // write image if there is an image
        if( image != null && image.length > 0 )
        {
            w.write( imageStart );
            writeNamedValue( w, preserveAspectAttr, noneValue );
            writeIntAttribute( w, xAttr, x );
            writeIntAttribute( w, yAttr, y );
            writeIntAttribute( w, widthAttr, wd );
            writeIntAttribute( w, heightAttr, ht );

            // embed the image as base64 data
            byte[] encodedStream = Base64Util.encodeBytesToBytes( image );
            writeNamedValue( w, imageDataAttr, encodedStream );

            w.write( selfCloseTag );
        }
        else
        {
            // no image so write something in its place
            writeRect( w, x, y, wd, ht, 255, -1 );

            // write out a line from top-left to bottom-right
            writeLine( w, x, y, x + wd, y + ht, 255 );
            // write out a line from bottom-left to top-right
            writeLine( w, x, y + ht, x + wd, y, 255 );
        }

        // stop image support
        writeBytes( w, clipRectEnd );

    }

    /**
     * Writes an int-valued SVG attribute and value to the BinaryWriter
     * @param writer the BinaryWriter object to write to
     * @param nameOfAttribute a string identifying the attribute to set, such as "x" or "width"
     * @param attributeValue the value of the attribute as an int
     */
    private static void writeIntAttribute( BinaryWriter writer, byte[] nameOfAttribute, int attributeValue )
    {
        writer.write( nameOfAttribute );

        writer.writeInt( attributeValue );
        writer.write( quote );
    }

    /**
     * Writes a solid "line" with the default line width.
     * @param w the BinaryWriter object to write the line to
     * @param x1 horizontal start location for drawing the line
     * @param y1 vertical start location for drawing the line
     * @param x2 horizontal end location for drawing the line
     * @param y2 vertical end location for drawing the line
     * @param color the color value of the line
     */
    public static void writeLine( BinaryWriter w, int x1, int y1, int x2, int y2, int color )
    {
        // width of lines
        final int lineWidth = LINE_WIDTH_DEFAULT_TWIPS;

        // solid line
        final int dashType = 1;

        writeLine( w, x1, y1, x2, y2, dashType, lineWidth, color );
    }

    /**
     * Writes a "line" with the specified style tag and line width. This version specifies
     * the dash style of the line (solid, double, etc.) and the width (in twips) of the line.
     * @param w the BinaryWriter object to write the line to
     * @param x1 horizontal start location for drawing the line
     * @param y1 vertical start location for drawing the line
     * @param x2 horizontal end location for drawing the line
     * @param y2 vertical end location for drawing the line
     * @param dashType the line style of the line
     * @param lineWidth width (in twips) of the line
     * @param color the color value of the line
     */
    public static void writeLine( BinaryWriter w, int x1, int y1, int x2, int y2, int dashType, int lineWidth, int color )
    {
        writeStyledLine( w, x1, y1, x2, y2, dashType, lineWidth, color, true );
    }

    /**
     * A helper method for writing line objects with dash styles: 0 draws nothing, 2 draws a double line,
     * 3 and 4 draw dashed lines, other values a solid line.
     * @param w the BinaryWriter object to write the line to
     * @param x1 horizontal start location for drawing the line
     * @param y1 vertical start location for drawing the line
     * @param x2 horizontal end location for drawing the line
     * @param y2 vertical end location for drawing the line
     * @param dashType the line style value
     * @param lineWidthTWIPs the width (in twips) of the line
     * @param color the colour of the line
     * @param dropLine currently not used
     */
    static void writeStyledLine( BinaryWriter w, int x1, int y1, int x2, int y2, int dashType, int lineWidthTWIPs, int color, boolean dropLine )
    {

        if( lineWidthTWIPs < 1 )
        {
            lineWidthTWIPs = 1;
        }

        if( dashType == 0 )
        {
            return;
        }
        else if( dashType == 2 )
        {
            // place a line at (x-w, y-w) - (x2-w, y2-w) and
            // at (x+w,y+w) - (x2+w, y2+w)
            if( x1 == x2 )
            {
                writeLine( w, x1 - lineWidthTWIPs, y1, x2 - lineWidthTWIPs, y2, 1, lineWidthTWIPs, color );

                writeLine( w, x1 + lineWidthTWIPs, y1, x2 + lineWidthTWIPs, y2, 1, lineWidthTWIPs, color );

            }
            else
            {
                writeLine( w, x1, y1 - lineWidthTWIPs, x2, y2 - lineWidthTWIPs, 1, lineWidthTWIPs, color );

                writeLine( w, x1, y1 + lineWidthTWIPs, x2, y2 + lineWidthTWIPs, 1, lineWidthTWIPs, color );
            }

        }
        else
        {
            w.write( lineStart );

            writeArgbAttribute( w, strokeAttrPrefix, color );

            writeLineCoordinates( w, x1, y1, x2, y2 );

            writeIntAttribute( w, strokeWidthAttr, lineWidthTWIPs );

            // write dashed info
            writeDashPattern( w, dashType );

            writeArgbAttribute( w, fillAttr, 0xffffffff );

            // create an end cap
            // stroke-linecap="square"
            writeNamedValue( w, BaseUtils.getBytes( " stroke-linecap=\"" ), squareValue );

            // end line tag
            w.write( selfCloseTag );

        }
    }

    /**
     * Writes (x1,y1), (x2, y2) pairs in SVG syntax to the BinaryWriter
     * @param w the BinaryWriter object to write the coordinates to
     * @param x1 x coordinate one
     * @param y1 y coordinate one
     * @param x2 x coordinate two
     * @param y2 y coordinate two
     */
    private static void writeLineCoordinates( BinaryWriter w, int x1, int y1, int x2, int y2 )
    {
        writeIntAttribute( w, x1Attr, x1 );
        writeIntAttribute( w, y1Attr, y1 );
        writeIntAttribute( w, x2Attr, x2 );
        writeIntAttribute( w, y2Attr, y2 );
    }

    /**
     * Writes the dash type for a line to the BinaryWriter
     * @param w the BinaryWriter object to write the dash pattern to
     * @param dashType the line style value; 3 and 4 are dashed
     */
    private static void writeDashPattern( BinaryWriter w, int dashType )
    {
        // write dashed info
        if( dashType == 3 )
        {
            writeDashArray( w, dashPatternDash[0], dashPatternDash[1] );
        }
        else if( dashType == 4 )
        {
            writeDashArray( w, dashPatternDot[0], dashPatternDot[1] );
        }

    }

    /**
     * Writes a dash array style to the BinaryWriter
     * @param w the BinaryWriter object to write the dash array pattern to
     * @param fDashOn length of first dash
     * @param fDashOff length of second dash
     */
    private static void writeDashArray( BinaryWriter w, int fDashOn, int fDashOff )
    {
        w.write( styleAttr );
        w.write( dashArrayAttr );

        // print on and off lengths
        writeIntPair( w, fDashOn, fDashOff );

        w.write( quote );
    }

    /**
     * Writes additional points to a SVG in-progress polygon
     * @param w the BinaryWriter object to write the point to
     * @param x x coordinate of the point as a float
     * @param y y coordinate of the point as a float
     * @see #writePath
     */
    private static void writeLineTo( BinaryWriter w, float x, float y )
    {

        // line to
        w.write( lineToCmd );

        // write point
        writeCoordinatePair( w, x, y );
    }

    /**
     * Writes additional points to a SVG in-progress polygon
     * @param w the BinaryWriter object to write the point to
     * @param x x coordinate of the point as an int
     * @param y y coordinate of the point as an int
     * @see #writePath
     */
    private static void writeRelativeLineTo( BinaryWriter w, int x, int y )
    {

        // line to
        w.write( relLineToCmd );

        // write point
        writeIntPair( w, x, y );
    }

    /**
     * Writes the beginning of a new polygon to the SVG
     * @param w the BinaryWriter object to write the point to
     * @param x x coordinate of the point as a float
     * @param y y coordinate of the point as a float
     * @see #writePath
     */
    private static void writeMoveTo( BinaryWriter w, float x, float y )
    {
        // move to 
        w.write( moveToCmd );

        // write origin of polygon
        writeCoordinatePair( w, x, y );
    }

    /**
     * Writes the beginning of a new polygon to the SVG
     * @param w the BinaryWriter object to write the point to
     * @param x x coordinate of the point as an int
     * @param y y coordinate of the point as an int
     * @see #writePath
     */
    private static void writeAbsoluteMoveTo( BinaryWriter w, int x, int y )
    {
        // move to 
        w.write( moveToCmd );

        // write origin of polygon
        writeIntPair( w, x, y );

    }

    /**
     * Writes the beginning and formatting information of a SVG text block. Color, underline, bold,
     * italic and strikethrough formatting are supported, along with translation and rotation.
     * Write the returned tags after the text to terminate the tspans and text blocks.
     * @param w the BinaryWriter object to write the text block to
     * @param gx the left edge of the text block
     * @param gy the top edge of the text block
     * @param nRot the rotation of the text
     * @param szFont the font used for the text
     * @param nAttr the formatting attributes of the font bold, italic, strikethrough, etc.
     * @param lHeight the height of the text (or negative value to omit the font size)
     * @param lFore the colour of the text
     * @return a 2D byte array with the end tags to write after the text
     */
    private static byte[][] beginTextElement( BinaryWriter w, int gx, int gy, int nRot, String szFont, int nAttr, int lHeight, int lFore )
    {

        byte[][] endTags = (byte[][])null;

        // constants
        final boolean printBold = (nAttr & 1) > 0;
        final boolean printItalic = (nAttr & 2) > 0;
        final boolean printUnderline = (nAttr & 4) > 0;
        final boolean printStrikeThrough = (nAttr & 8) > 0;

        w.write( groupStart );
        writeRotateTranslate( w, gx, gy, nRot );
        w.write( tagClose );
        w.write( textStart );

        // write out the font
        if( szFont != null )
        {
            w.write( fontFamilyAttr );

            if( szFont.equals( "SansSerif" ) == false )
            {
                writeUtf8String( w, szFont );
                w.write( comma );
            }

            writeUtf8String( w, toCssFontFamily( szFont ) );

            w.write( quote );
        }
        if( lHeight >= 0 )
        {
            writeIntAttribute( w, fontSizeAttr, lHeight );
        }
        writeArgbAttribute( w, fillAttr, lFore );

        if( printUnderline )
        {
            writeNamedValue( w, textDecorationAttr, underlineValue );
        }
        else if( printStrikeThrough )
        {
            writeNamedValue( w, textDecorationAttr, lineThroughValue );
        }

        if( printBold )
        {
            writeNamedValue( w, fontWeightAttr, fontWeightBoldValue );
        }

        if( printItalic )
        {
            writeNamedValue( w, fontStyleAttr, fontStyleItalicValue );
        }

        w.write( tagClose );

        if( printStrikeThrough && printUnderline )
        {
            // both decorations: the line-through goes on a nested tspan

            w.write( tspanStart );
            writeNamedValue( w, textDecorationAttr, lineThroughValue );
            w.write( tagClose );

            endTags = new byte[3][];
            endTags[0] = tspanEnd;
            endTags[1] = textEnd;
            endTags[2] = groupEnd;
        }
        else
        {
            endTags = new byte[2][];
            endTags[0] = textEnd;
            endTags[1] = groupEnd;
        }
        return endTags;
    }

    /**
     * Write an oval (ellipse) to the BinaryWriter at the specified location.
     * @param w the BinaryWriter object to write to
     * @param x left-most boundary of the oval
     * @param y top-most boundary of the oval
     * @param wd width of the oval. This value added to x should give the right-most boundary.
     * @param ht height of the oval. This value added to y should give the bottom-most boundary.
     * @param strokeValue the stroke colour of the oval
     * @param fillValue the fill colour of the oval
     */
    public static void writeOval( BinaryWriter w, int x, int y, int wd, int ht, int strokeValue, int fillValue )
    {
        w.write( ellipseStart );
        writeFillAndStroke( w, fillValue, strokeValue );
        // geometry
        writeEllipseGeometry( w, x, y, wd, ht );

        w.write( selfCloseTag );
    }

    /**
     * 
     * @param pageWriter use pageWrite until the footer of the svg page has been written
     * @param writer use writer to add instructions to the current svg page
     * @param newPage whether a new page is started - if true, the pageWriter is reset and gets the start of the svg element,
     * and the xml header is written to the writer; otherwise an empty group is written to the writer
     * @param paperWidth the width of the upcoming page in twips
     * @param paperHeight the height of the upcoming page in twips
     * @param pageNumber the page number of the upcomming page
     */
    public static void writePage( BinaryWriter pageWriter, BinaryWriter writer, boolean newPage, int paperWidth, int paperHeight, int pageNumber )
    {
        if( newPage )
        {// write page

            //write the header
            pageWriter.reset();
            writer.write( xmlHeader );
            pageWriter.write( svgStart );

            // page size in centimeters
            pageWriter.write( widthAttr );
            pageWriter.writeFloat( paperWidth / TWIPS_TO_CENTIMETER_FACTOR );
            pageWriter.write( unitCmQuote );

            pageWriter.write( heightAttr );
            pageWriter.writeFloat( paperHeight / TWIPS_TO_CENTIMETER_FACTOR );
            pageWriter.write( unitCmQuote );
            pageWriter.writeString( " viewBox=\"0 0 " + paperWidth + " " + paperHeight + "\"" );

            pageWriter.write( tagClose );

            pageWriter.write( defsStart );
            pageWriter.write( dropShadowFilterDef );
            pageWriter.write( defsEnd );
        }
        else
        {
            // write and empty group, just to make sure it gets something to write
            writer.write( groupStart );
            writer.write( tagClose );
            writer.write( groupEnd );
        }
    }

    /**
     * Writes any required tail elements after the body of a SVG page has been created
     * @param w the BinaryWriter object to write the tail elements to
     */
    public static void writePageFooter( BinaryWriter w )
    {
        w.write( svgEnd );
    }

    /**
     * Writes the SVG attribute name and value of a Paint object to a BinaryWriter object.
     * This version is only as capable as writeColorAttribute(), but it allows you to replace
     * a Color object with a GradientPaint object, which is written as its first colour.
     * A TexturePaint writes nothing.
     * @param w the BinaryWriter object to write the attribute to
     * @param nameOfAttribute the name of the attribute to set, such as "Fill" or "Stroke"
     * @param p a Paint object to set the attribute to
     */
    private static void writePaintAttribute( BinaryWriter w, byte[] nameOfAttribute, Paint p )
    {
        if( p == null || p instanceof Color )
        {
            writeColorAttribute( w, nameOfAttribute, (Color)p );
        }
        else if( p instanceof GradientPaint )
        {
            GradientPaint dp = (GradientPaint)p;
            writeColorAttribute( w, nameOfAttribute, dp.getColor1() );
        }
        else if( p instanceof TexturePaint )
        {
            // not supported
        }
    }

    /**
     * Writes a SVG polypath to the BinaryWriter, given a PathIterator state machine
     * @param w the BinaryWriter object to write to
     * @param pi a PathIterator providing the geometry to fill the path
     * @param fillPaint the fill of the path
     * @param strokePaint the stroke of the path
     */
    public static void writePath( BinaryWriter w, PathIterator pi, Paint fillPaint, Paint strokePaint )
    {
        w.write( pathStart );

        // write segments
        writePathSegments( w, pi );

        w.write( quote );
        // fill and style
        writeFillAndStrokePaint( w, fillPaint, strokePaint );

        // end polypath
        w.write( selfCloseTag );

    }

    /**
     * Writes the segments of an area out to the BinaryWriter object.
     * @param w the BinaryWriter object to write the path segments out to
     * @param it the state machine representing the area to be drawn
     */
    private static void writePathSegments( BinaryWriter w, PathIterator it )
    {
        float[] fetches = new float[6];

        while( !it.isDone() )
        {
            int type = it.currentSegment( fetches );
            it.next();

            switch( type )
            {
                case PathIterator.SEG_MOVETO :
                {
                    writeMoveTo( w, fetches[0], fetches[1] );
                }
                    break;
                case PathIterator.SEG_LINETO :
                {
                    writeLineTo( w, fetches[0], fetches[1] );
                }
                    break;
                case PathIterator.SEG_QUADTO :
                {
                    writeQuadCurveTo( w, fetches );
                }
                    break;
                case PathIterator.SEG_CUBICTO :
                {
                    writeCubicCurveTo( w, fetches );
                }
                    break;
                case PathIterator.SEG_CLOSE :
                {
                    w.write( closePathCmd );
                }
                    break;
            }
        }
    }

    /**
     * Writes the SVG quadratic curve out to the BinaryWriter
     * @param out the BinaryWriter object to write the quadratic curve to
     * @param quadPointArray a float array containing the (x, y) coordinates of the quadratic curve,
     * in the order (x1, y1, x2, y2)
     */
    private static void writeQuadCurveTo( BinaryWriter out, float[] quadPointArray )
    {
        // quadratic curve to
        out.write( quadCurveCmd );

        // write point
        writeCoordinatePair( out, quadPointArray[0], quadPointArray[1] );

        out.write( space );

        writeCoordinatePair( out, quadPointArray[2], quadPointArray[3] );

    }

    /**
     * Writes a rectangle with the specified coordinates to the specified BinaryWriter
     * @param pWriter the BinaryWriter object to write the rectangle to
     * @param x left-most location for drawing the rectangle in twips
     * @param y top-most location for drawing the rectangle in twips
     * @param wd width of the rectangle
     * @param ht height of the rectangle
     * @param strokeValue the stroke colour of the rectangle
     * @param backColorValue the fill colour of the rectangle
     */
    public static void writeRect( BinaryWriter pWriter, int x, int y, int wd, int ht, int strokeValue, int backColorValue )
    {
        // width of lines
        final int lineWidth = LINE_WIDTH_DEFAULT_TWIPS;

        // solid line
        final int dashType = 1;

        // zero for curved edges on rect (provides sharp edges)
        final int rx = 0;
        final int ry = 0;

        writeRect( pWriter, x, y, wd, ht, lineWidth, dashType, strokeValue, backColorValue, rx, ry );
    }

    /**
     * Writes a rectangle with a dash type, stroke width, line color, and fill color to SVG.
     * Nothing is written if both colours are fully transparent.
     * @param w the BinaryWriter object to write the rectangle to
     * @param gX the left edge of the rectangle in twips
     * @param gY the top edge of the rectangle in twips
     * @param gWidth the width of the rectangle in twips
     * @param gHeight the height of the rectangle in twips
     * @param lineWideness the stroke width of the rectangle
     * @param dashType the line style of the edges
     * @param colorStrokeValue the stroke colour of the rectangle
     * @param colorFillValue the fill colour of the rectangle
     * @param rx the x coordinate of the corner radius of the rectangle; use 0 for no corner radius
     * @param ry the y coordinate of the corner radius of the rectangle; use 0 for no corner radius
     */
    public static void writeRect( BinaryWriter w, int gX, int gY, int gWidth, int gHeight, int lineWideness, int dashType, int colorStrokeValue, int colorFillValue,
        int rx, int ry )
    {

        if( ColorUtil.getAlpha( colorStrokeValue ) == 0 && ColorUtil.getAlpha( colorFillValue ) == 0 )
        {
            return;
        }

        if( lineWideness < 1 )
        {
            lineWideness = 1;
        }

        w.write( rectStart );
        // geometry
        writeIntAttribute( w, xAttr, gX );
        writeIntAttribute( w, yAttr, gY );
        writeIntAttribute( w, widthAttr, gWidth );
        writeIntAttribute( w, heightAttr, gHeight );

        // line wideness
        writeIntAttribute( w, strokeWidthAttr, lineWideness );

        // write dashed info
        writeDashPattern( w, dashType );

        // colors
        writeFillAndStroke( w, colorFillValue, colorStrokeValue );

        // curved edges
        if( rx > 0 )
        {
            writeIntAttribute( w, rxAttr, rx );
        }

        if( ry > 0 )
        {
            writeIntAttribute( w, ryAttr, ry );
        }

        // end rect
        w.write( selfCloseTag );
    }

    /**
     * Writes out a rotated text object using the specified values.
     * @param w the BinaryWriter object to write the text block to
     * @param szText the text to print
     * @param x the left edge of the text block
     * @param y the top edge of the text block
     * @param nRot the rotation of the text
     * @param font the font to be used for the text
     * @param lFore the color to be used for printing the text
     */
    public static void writeRotateString( BinaryWriter w, String szText, int x, int y, int nRot, Font font, int lFore )
    {
        // 1 bold
        // 2 italic
        // 4 underline
        // 8 strikethrough

        writeRotateString( w, szText, x, y, nRot, font.getName(), font.getStyle(), font.getSize(), lFore );
    }

    /**
     * Writes out a rotated text object using the specified values.
     * @param w the BinaryWriter object to write the text block to
     * @param szText the text to print
     * @param x the left edge of the text block
     * @param y the top edge of the text block
     * @param nRot the rotation of the text
     * @param srcKey a FontStyleKey instance specifying a font style key to use for write text
     */
    public static void writeRotateString( BinaryWriter w, String szText, int x, int y, int nRot, FontStyleKey srcKey )
    {

        int attr = srcKey.getColor();

        // get the font style object
        LayoutFont font = srcKey.getFont();
        int fname = font.getSize();
        String fontName = font.getName();
        int style = srcKey.getStyle();

        writeRotateString( w, szText, x, y, nRot, fontName, style, fname, attr );
    }

    /**
     * Writes out a rotated text object using the specified values.
     * @param w the BinaryWriter object to write the text block to
     * @param szText the text to print
     * @param gx the left edge of the text block
     * @param gy the top edge of the text block
     * @param nRot the rotation of the text
     * @param szFont the font name
     * @param style the font style details
     * @param lHeight the font size, or a negative value to omit it
     * @param lFore the color to be used for printing the text
     */
    public static void writeRotateString( BinaryWriter w, String szText, int gx, int gy, int nRot, String szFont, int style, int lHeight, int lFore )
    {

        // setup source information

        byte[][] endTags = beginTextElement( w, gx, gy, nRot, szFont, style, lHeight, lFore );

        writeUtf8String( w, szText );

        // stop 
        writeBytes( w, endTags );
    }

    /**
     * Write out a clip path for the purpose of creating a drop shadow. The result will be a clipping area that clips regions which would otherwise
     * be inside the actual object as it appears, but which would be outside the displaced offset which we want to highlight as a drop shadow.
     * After the clip path the clipped group is opened.
     * @param w the BinaryWriter object to write the clip path to
     * @param name the name to assign to the clip path
     * @param nX the left edge of the object
     * @param nY the top edge of the object
     * @param gWidth the width of the object, in twips
     * @param gHeight the height of the object, in twips
     * @param rx the x coordinate of the corner radius of the rectangle; use 0 for no corner radius
     * @param ry the y coordinate of the corner radius of the rectangle; use 0 for no corner radius
     * @return the group end tag to write after the shadow
     */
    public static byte[] writeShadowClip( BinaryWriter w, String name, int nX, int nY, int gWidth, int gHeight, int rx, int ry )
    {
        byte[][] clipEndTag = beginClipWithId( w, name );

        w.write( pathStart );

        // static final offset of clip from "real" location of object
        final int DEFAULT_CLIP_DIS = 15;

        // static final shadow distance
        final int DEFAULT_SHADOW_DIS = 75;

        // for expanding inset for clip region
        final int OFFSET = DEFAULT_CLIP_DIS;

        RectangularShape outerShape = null;
        RectangularShape clipShape = null;

        if( (rx > 0) || (ry > 0) )
        {
            clipShape = new RoundRectangle2D.Float( nX - OFFSET, nY - OFFSET, gWidth, gHeight, rx, ry );

            outerShape = new RoundRectangle2D.Float( nX + DEFAULT_SHADOW_DIS, nY + DEFAULT_SHADOW_DIS, gWidth, gHeight, rx, ry );

        }
        else
        {
            clipShape = new Rectangle2D.Float( nX - OFFSET, nY - OFFSET, gWidth, gHeight );

            outerShape = new Rectangle2D.Float( nX + DEFAULT_SHADOW_DIS, nY + DEFAULT_SHADOW_DIS, gWidth, gHeight );
        }

        Area clipArea = new Area( outerShape );
        clipArea.subtract( new Area( clipShape ) );

        // write segment
        PathIterator clipIterator = clipArea.getPathIterator( null );

        writePathSegments( w, clipIterator );

        w.write( quote );

        // end path
        w.write( selfCloseTag );

        // stop 
        writeBytes( w, clipEndTag );

        return groupEnd;

    }

    /**
     * Writes a string XML-escaped and UTF8 encoded to the BinaryWriter. Nothing is written if UTF8 is not supported.
     * @param w the BinaryWriter object to write to
     * @param s the string to write
     */
    private static void writeUtf8String( BinaryWriter w, String s )
    {
        try
        {
            w.write( toUtf8Bytes( s ) );
        }
        catch( UnsupportedEncodingException uee )
        {
            // nothing is written
        }
    }

    /**
     * Writes a transform attribute with a translation and an optional rotation, if any of the values is not zero.
     * @param w the BinaryWriter object to write to
     * @param x horizontal translation
     * @param y vertical translation
     * @param rotation the rotation in degrees, written as 360 minus this value
     */
    private static void writeRotateTranslate( BinaryWriter w, int x, int y, int rotation )
    {
        if( x != 0 || y != 0 || rotation != 0 )
        {
            w.write( transformAttr );
            w.write( translateStart );
            writeIntPair( w, x, y );
            w.write( closeParen );
            if( rotation != 0 )
            {
                w.write( rotateStart );
                w.writeInt( 360 - rotation );
                w.write( closeParen );
            }
            w.write( quote );
        }
    }

    /**
     * Writes a transform attribute with the matrix of the given transform, unless it is the identity.
     * @param w the BinaryWriter object to write to
     * @param transform the transform to write
     */
    private static void writeTransform( BinaryWriter w, AffineTransform transform )
    {
        if( !transform.isIdentity() )
        {
            w.write( transformAttr );
            w.write( "matrix(".getBytes() );
            double[] matrix = new double[6];
            transform.getMatrix( matrix );
            w.writeDouble( matrix[0], 6 );
            for( int i = 1; i < matrix.length; i++ )
            {
                double value = matrix[i];
                w.write( comma );
                w.writeDouble( value, 6 );
            }
            w.write( closeParen );
            w.write( quote );
        }
    }

    /**
     * Writes the background, the borders and, if requested by the element, the drop shadow of an element.
     * @param w the BinaryWriter object to write to
     * @param element the element whose borders are written
     * @param x the left edge of the element
     * @param y the top edge of the element
     * @param width the width of the element
     * @param height the height of the element
     * @param lineWidth the width of the border lines
     * @param clipName the name of the clip path for the drop shadow
     */
    public static void writeBorderAndShadow( BinaryWriter w, Element element, int x, int y, int width, int height, int lineWidth, String clipName )
    {
        int backColor = BorderUtil.getBackColor( element );
        int bottomLineStyle = element.getBottomLineStyle();
        int topLineStyle = element.getTopLineStyle();
        int rightLineStyle = element.getRightLineStyle();
        int leftLineStyle = element.getLeftLineStyle();
        int halfLineWidth = lineWidth / 2;
        int doubleLineWidth = lineWidth * 2;
        int rightInset = 0;
        int topInset = 0;
        int leftInset = 0;
        int bottomInset = 0;
        if( rightLineStyle != 0 )
        {
            rightInset = halfLineWidth;
        }
        if( topLineStyle != 0 )
        {
            topInset = halfLineWidth;
        }
        if( leftLineStyle != 0 )
        {
            leftInset = halfLineWidth;
        }
        if( bottomLineStyle != 0 )
        {
            bottomInset = halfLineWidth;
        }

        // double lines need more room
        boolean topDouble = topLineStyle == 2;
        if( topDouble )
        {
            topInset += doubleLineWidth;
        }
        boolean rightDouble = rightLineStyle == 2;
        if( rightDouble )
        {
            rightInset += doubleLineWidth;
        }
        boolean leftDouble = leftLineStyle == 2;
        if( leftDouble )
        {
            leftInset += doubleLineWidth;
        }
        boolean bottomDouble = bottomLineStyle == 2;
        if( bottomDouble )
        {
            bottomInset += doubleLineWidth;
        }

        int outerWidth = width + leftInset + rightInset;
        int outerHeight = height + topInset + bottomInset;
        int outerLeft = x - leftInset;
        int innerLeft = outerLeft + leftInset;
        int outerTop = y - topInset;
        int innerTop = outerTop + topInset;
        int outerRight = outerLeft + outerWidth;
        int innerRight = outerRight - rightInset;
        int outerBottom = outerTop + outerHeight;
        int innerBottom = outerBottom - bottomInset;

        // draw background
        writeRect( w, innerLeft, innerTop, width + halfLineWidth, height + halfLineWidth, -1, backColor );

        int foreColor = element.getForeColor();
        int shadowColor = foreColor;
        if( foreColor != -1 )
        {
            // half transparent fore color for the shadow
            Color color = RDC.toJavaColor( foreColor );
            shadowColor = RDC.toCcColor( new Color( color.getRed(), color.getGreen(), color.getBlue(), 128 ) );
        }

        if( topDouble )
        {
            writeLine( w, outerLeft, outerTop, outerRight, outerTop, 1, lineWidth, foreColor );
            writeLine( w, innerLeft, innerTop, innerRight, innerTop, 1, lineWidth, foreColor );
        }
        else
        {
            writeLine( w, outerLeft, outerTop, outerRight, outerTop, topLineStyle, lineWidth, foreColor );
        }
        if( leftDouble )
        {
            writeLine( w, outerLeft, outerTop, outerLeft, outerBottom, 1, lineWidth, foreColor );
            writeLine( w, innerLeft, innerTop, innerLeft, innerBottom, 1, lineWidth, foreColor );
        }
        else
        {
            writeLine( w, outerLeft, outerTop, outerLeft, outerBottom, leftLineStyle, lineWidth, foreColor );
        }
        if( bottomDouble )
        {
            writeLine( w, outerLeft, outerBottom, outerRight, outerBottom, 1, lineWidth, foreColor );
            writeLine( w, innerLeft, innerBottom, innerRight, innerBottom, 1, lineWidth, foreColor );
        }
        else
        {
            writeLine( w, outerLeft, outerBottom, outerRight, outerBottom, bottomLineStyle, lineWidth, foreColor );
        }
        if( rightDouble )
        {
            writeLine( w, outerRight, outerTop, outerRight, outerBottom, 1, lineWidth, foreColor );
            writeLine( w, innerRight, innerTop, innerRight, innerBottom, 1, lineWidth, foreColor );
        }
        else
        {
            writeLine( w, outerRight, outerTop, outerRight, outerBottom, rightLineStyle, lineWidth, foreColor );
        }

        if( element.isDropShadow() )
        {
            byte[] shadowEnd = writeShadowClip( w, clipName, outerLeft, outerTop, outerWidth + halfLineWidth, outerHeight + halfLineWidth, 0, 0 );
            writeDropShadow( w, outerLeft, outerTop, outerWidth, outerHeight, shadowColor, 0, 0 );
            w.write( shadowEnd );
        }
    }

    /**
     * Writes the start of a group with the given transform.
     * @param w the BinaryWriter object to write to
     * @param transform the transform of the group
     */
    public static void writeStartTransform( BinaryWriter w, AffineTransform transform )
    {
        w.write( groupStart );
        writeTransform( w, transform );
        w.write( tagClose );
    }

    /**
     * Writes the end of a group started with writeStartTransform.
     * @param w the BinaryWriter object to write to
     */
    public static void writeEndTransform( BinaryWriter w )
    {
        w.write( groupEnd );
    }

    /**
     * Returns the auto refresh delay in seconds from the given properties.
     * @param properties the properties with the auto refresh value in milliseconds
     * @return the delay in seconds, or -1 if not set or not a number
     */
    public static int getAutoRefresh( Properties properties )
    {
        int refresh = -1;
        String property = properties.getProperty( KEY_AUTO_REFRESH );
        if( property != null )
        {
            try
            {
                refresh = Integer.parseInt( property );
                refresh /= 1000;
            }
            catch( NumberFormatException e )
            {
                // keep the default
            }
        }
        return refresh;
    }
}
