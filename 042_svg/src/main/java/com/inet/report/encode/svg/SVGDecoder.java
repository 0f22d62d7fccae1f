package com.inet.report.encode.svg;

import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.PictureProperties;
import com.inet.report.config.structure.model.client.Unit;
import com.inet.report.encode.Decoder2;
import com.inet.report.encode.ErrDecoder;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.TranscodingHints;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.Document;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGLength;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Decoder to handle SVG files.
 */
public class SVGDecoder extends Decoder2
{

    /**
     * Special {@link SVGAbstractTranscoder}, that paints directly on the supplied {@link Graphics2D} object
     */
    private static class SVGTranscoder extends SVGAbstractTranscoder
    {

        Graphics2D graphics;

        /**
         * @param graphics direct access to the output content
         */
        public SVGTranscoder( Graphics2D graphics )
        {
            this.graphics = graphics;
        }

        @Override
        protected void transcode( Document document, String uri, TranscoderOutput output ) throws TranscoderException
        {
            super.transcode( document, uri, output );

            graphics.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            // Paints the built graphics tree after super.transcode has created root; calling paint
            // earlier would find no tree.
            root.paint( graphics );
        }
    }

    private transient boolean parsed = false;

    private transient SVGDocument svgDocument;

    private transient int width, height;

    private transient String errorMessage;

    /**
     * {@inheritDoc}
     */
    public Point draw( Graphics2D g, PictureProperties prop, int width, int height )
    {
        parseDocument();
        int tWidth = getWidth();
        int tHeight = getHeight();
        Point2D.Double scale = getScaling( prop, tWidth, tHeight );
        int drawHeight = getUsedHeight( prop, (int)Math.ceil( tHeight * scale.y ), height );
        int drawWidth = getUsedWidth( prop, (int)Math.ceil( tWidth * scale.x ), width );
        String message = null;
        if( svgDocument != null && errorMessage == null )
        {
            try
            {
                // Uses truncated sizes for positioning while the used size above rounds up, so the
                // two can differ by one twip.
                Point startPoint = getDrawPosition( prop, (int)( tWidth * scale.x ), (int)( tHeight * scale.y ), width, height );
                SVGTranscoder transcoder = new SVGTranscoder( g );
                TranscodingHints transcodingHints = new TranscodingHints();
                transcodingHints.put( SVGTranscoder.KEY_WIDTH, (float)tWidth );
                transcodingHints.put( SVGTranscoder.KEY_HEIGHT, (float)tHeight );

                // Set the transcoding hints.
                transcodingHints.put( SVGTranscoder.KEY_DOM_IMPLEMENTATION, SVGDOMImplementation.getDOMImplementation() );
                transcodingHints.put( SVGTranscoder.KEY_DOCUMENT_ELEMENT_NAMESPACE_URI, "http://www.w3.org/2000/svg" );
                transcodingHints.put( SVGTranscoder.KEY_XML_PARSER_VALIDATING, Boolean.FALSE );
                // we set the document root element to "svg", so the root document will be handled and painted too
                transcodingHints.put( SVGTranscoder.KEY_DOCUMENT_ELEMENT, "svg" );
                transcoder.setTranscodingHints( transcodingHints );

                AffineTransform af = g.getTransform();
                // The translation is applied before scaling, so startPoint in twips is only
                // divided by 15 to get pixels.
                g.translate( startPoint.x / 15.0, startPoint.y / 15.0 );
                // Coordinates passed in are twips while the transcoder paints in pixels; dividing
                // by 15 converts, e.g. a 3000 twip width paints as 200 pixels at scale 1.
                g.scale( scale.x / 15.0, scale.y / 15.0 );
                try
                {
                    // The SVGDocument object is not multi threading safe. So we need sync something.
                    synchronized( svgDocument )
                    {
                        // A null output is passed because painting goes straight to the graphics
                        // object held by the transcoder.
                        transcoder.transcode( new TranscoderInput( svgDocument ), null );
                    }
                }
                finally
                {
                    // Restores the caller's transform even if transcoding throws, so later drawing
                    // on g is not shifted or scaled.
                    g.setTransform( af );
                }
            }
            catch( Throwable t )
            {
                BaseUtils.warning( t );
                message = StringFunctions.getUserFriendlyErrorMessage( t );
            }
        }
        else
        {
            message = errorMessage;
        }
        if( message != null )
        {
            // The error image is sized in pixels, so the twip sizes are divided by 15.
            g.drawImage( new ErrDecoder( message ).getImage( drawWidth / 15, drawHeight / 15 ), 0, 0, null );
        }
        // Returns the used size in twips, also when an error image was drawn.
        return new Point( drawWidth, drawHeight );
    }

    /**
     * Parses the SVG data once and determines its size in twips. On failure an error message is stored.
     */
    private synchronized void parseDocument()
    {
        // The parsed flag makes parsing happen once; a failed parse is not retried and keeps its
        // error message.
        if( parsed )
        {
            return;
        }
        try
        {
            // Create a loader
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory( XMLResourceDescriptor.getXMLParserClassName() ) {
                @Override
                public InputSource resolveEntity( String publicId, String systemId ) throws SAXException
                {
                    // only the bundled SVG DTDs are resolved, any other entity is replaced with empty content
                    InputSource source = super.resolveEntity( publicId, systemId );
                    // Returning empty content instead of null keeps the parser from fetching an
                    // unresolved external entity.
                    return source != null ? source : new InputSource( new StringReader( "" ) );
                }
            };
            // The URI is only a base for the document; the bytes come from buffer between offset
            // and offset plus length.
            svgDocument = (SVGDocument)factory.createDocument( "file://svg", new ByteArrayInputStream( buffer, offset, length ) );

            // Converts absolute units written in the file to twips; other units are treated as pixels.
            width = toTwips( svgDocument.getRootElement().getWidth().getBaseVal(), svgDocument.getRootElement().getAttribute( "viewBox" ), 2 );
            height = toTwips( svgDocument.getRootElement().getHeight().getBaseVal(), svgDocument.getRootElement().getAttribute( "viewBox" ), 3 );
        }
        catch( Throwable t )
        {
            // Any failure, including a root that is not an SVGDocument or lacks size attributes,
            // ends up as this message.
            errorMessage = "Invalid SVG" + ( t.getMessage() == null ? "" : ": " + t.getMessage() );
            BaseUtils.warning( t );
        }
        // Set after the catch so failed input is also marked as parsed.
        parsed = true;
    }

    /**
     * Converts a length with an absolute unit to twips; other units are treated as pixels.
     */
    private static int toTwips( SVGLength length, String viewBox, int index )
    {
        float value = length.getValueInSpecifiedUnits();
        switch( length.getUnitType() )
        {
            case SVGLength.SVG_LENGTHTYPE_IN:
                return Math.round( value * 1440 );
            case SVGLength.SVG_LENGTHTYPE_CM:
                return Math.round( value * 1440 / 2.54f );
            case SVGLength.SVG_LENGTHTYPE_MM:
                return Math.round( value * 1440 / 25.4f );
            case SVGLength.SVG_LENGTHTYPE_PT:
                return Math.round( value * 20 );
            case SVGLength.SVG_LENGTHTYPE_PC:
                return Math.round( value * 240 );
            case SVGLength.SVG_LENGTHTYPE_PERCENTAGE: // also a missing size: a share of the viewBox
                String[] box = viewBox.trim().split( "[\\s,]+" );
                if( box.length == 4 )
                {
                    return Unit.PIXEL.getTwips( Float.parseFloat( box[index] ) * value / 100 );
                }
                // no viewBox: fall through
            default:
                return Unit.PIXEL.getTwips( value );
        }
    }

    /**
     * Test if this decoder has already determined its size
     * 
     * @return <code>true</code>, if so.
     */
    public boolean isFinished()
    {
        // Parsing is done synchronously on demand, so the size is always available.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void reset()
    {
    }

    /**
     * @return the width
     */
    @Override
    public int getWidth()
    {
        parseDocument();
        // Without a parsed document a fallback of 2000 twips is used so an error image can still
        // be drawn.
        return svgDocument == null ? 2000 : width;
    }

    /**
     * @return the height
     */
    @Override
    public int getHeight()
    {
        parseDocument();
        return svgDocument == null ? 2000 : height;
    }
}
