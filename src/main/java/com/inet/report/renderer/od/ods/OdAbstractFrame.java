package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Base class of frames.<br>
 * <br>
 * A frame is written as a draw:frame, optionally wrapped in a link.
 */
abstract class OdAbstractFrame extends OdAbstractDrawElement {

    private final String name;

    private final String paragraphStyleName;

    private final String url;

    /**
     * Constructor.
     *
     * @param document           The document.
     * @param parentStyle        The graphic style.
     * @param paragraphStyleName The style of the inner paragraph.
     * @param bounds             The bounds.
     * @param trans              The transformation.
     * @param urlString          The URL or null.
     * @param shapeId            The id of the shape.
     */
    OdAbstractFrame( OdsDocument document, OdsGraphicStyle parentStyle, String paragraphStyleName, Rectangle2D bounds,
                     AffineTransform trans, String urlString, int shapeId ) {
        super( document, parentStyle, bounds, trans );
        this.name = generateName( shapeId );
        this.paragraphStyleName = paragraphStyleName;
        this.url = urlString;
    }

    @Override
    void writeStartXml() throws ReportException {
        OdsDocument document = getDocument();
        // With a URL the frame is wrapped in a draw:a link, so the end XML must close two elements
        // instead of one.
        if( url != null ) {
            document.writeStartElement( "draw:a" );
            document.writeAttribute( "xlink:type", "simple" );
            document.writeAttribute( "xlink:href", url );
        }

        document.writeStartElement( "draw:frame" );
        document.writeAttribute( "draw:name", name );
        // The style must be non-null here, since its name is read unconditionally.
        document.writeAttribute( "draw:style-name", getStyle().getName() );
        if( paragraphStyleName != null ) {
            document.writeAttribute( "draw:text-style-name", paragraphStyleName );
        }
        Rectangle2D bounds = getBounds();
        // Pixel bounds are converted to centimetre strings for the svg position and size
        // attributes.
        document.writeAttribute( "svg:x", OdHelper.getPixelSizeAsCmString( bounds.getX() ) );
        document.writeAttribute( "svg:y", OdHelper.getPixelSizeAsCmString( bounds.getY() ) );
        document.writeAttribute( "svg:width", OdHelper.getPixelSizeAsCmString( bounds.getWidth() ) );
        document.writeAttribute( "svg:height", OdHelper.getPixelSizeAsCmString( bounds.getHeight() ) );
        writeTransformation( document );
    }

    @Override
    void writeEndXml() throws ReportException {
        OdsDocument document = getDocument();
        // Closes draw:frame first, then the enclosing link if one was opened, matching the nesting
        // of the start XML.
        document.writeEndElement();
        if( url != null ) {
            document.writeEndElement();
        }
    }

    /**
     * Generates a name for the frame.
     *
     * @param shapeId The id of the frame.
     * @return The name.
     */
    String generateName( int shapeId ) {
        // For example, shape id 7 gives the name "Frame 7"; it is built in the constructor, so
        // overriding this affects the name before subclass fields are set.
        return "Frame " + shapeId;
    }

    /**
     * Gets the name of the frame.
     *
     * @return The name.
     */
    String getName() {
        return name;
    }

    /**
     * Gets the url.
     *
     * @return The url or null.
     */
    String getUrl() {
        return url;
    }

}
