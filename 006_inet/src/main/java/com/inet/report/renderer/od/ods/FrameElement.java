/*
 * Writes an OpenDocument draw:frame element for a positioned shape, optionally wrapped in a draw:a
 * hyperlink. writeStart opens the optional link and then the frame. It adds the frame name,
 * graphic style, optional text style, position and size converted from twips to centimetres, and
 * any transform. Anything written between writeStart and writeEnd ends up inside the frame.
 * writeEnd closes the frame and, when a URL was given, the link.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Base class for all OpenOffice elements that are placed inside frames.
 * <p>
 * Frames have a bounds and a text style.
 * 
 */
abstract class FrameElement extends PositionedElement
{

    private final String name;

    private final String textStyleName;

    private final String url;

    FrameElement( XmlWriter writer, GraphicStyle style, String textStyleName, Rectangle2D shapeBounds, AffineTransform transform, String url, int chartId )
    {
        super( writer, style, shapeBounds, transform );
        // The name is derived only from the chart id, so frames built with the same id share a
        // name; id 3 gives "Frame 3".
        this.name = frameName( chartId );
        this.textStyleName = textStyleName;
        this.url = url;
    }

    /**
     * Write a frame start tag
     * 
     * @throws ReportException
     */
    @Override
    void writeStart() throws ReportException
    {
        XmlWriter xwriter = getWriter();
        // A non-null url makes writeStart open two elements, and writeEnd balances them by closing
        // two.
        if( url != null )
        {
            xwriter.writeStartElement( "draw:a" );
            xwriter.writeAttribute( "xlink:type", "simple" );
            xwriter.writeAttribute( "xlink:href", url );
        }
        xwriter.writeStartElement( "draw:frame" );
        xwriter.writeAttribute( "draw:name", name );
        xwriter.writeAttribute( "draw:style-name", getStyle().getName() );
        if( textStyleName != null )
        {
            xwriter.writeAttribute( "draw:text-style-name", textStyleName );
        }

        final Rectangle2D bounds = getBounds();

        xwriter.writeAttribute( "svg:x", OdfFormat.cmFromTwipsString( bounds.getX() ) );
        xwriter.writeAttribute( "svg:y", OdfFormat.cmFromTwipsString( bounds.getY() ) );
        xwriter.writeAttribute( "svg:width", OdfFormat.cmFromTwipsString( bounds.getWidth() ) );
        xwriter.writeAttribute( "svg:height", OdfFormat.cmFromTwipsString( bounds.getHeight() ) );

        // The transform attribute must be added here, while the frame start tag is still open.
        writeTransform( xwriter );
    }

    /**
     * Write the close frame tag
     * 
     * @throws ReportException
     */
    @Override
    void writeEnd() throws ReportException
    {
        XmlWriter xwriter = getWriter();
        // Closes the frame first, then the enclosing link, reversing the order in which writeStart
        // opened them.
        xwriter.writeEndElement();
        if( url != null )
        {
            xwriter.writeEndElement();
        }
    }

    String frameName( int id )
    {
        return "Frame " + id; //$NON-NLS-1$
    }
}
