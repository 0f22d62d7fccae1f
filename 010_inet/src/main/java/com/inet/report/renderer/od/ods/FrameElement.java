/*
 * Writes a positioned draw:frame element with a generated name, a graphic style, an optional text
 * style, and its bounds in centimetres. When a URL is present, the frame is wrapped in a draw:a
 * hyperlink. openElement and closeElement must be called as a pair: open writes the link start
 * tag, if any, and then the frame start tag with its attributes, and close ends them in reverse
 * order. Subclasses write the frame's content between those two calls.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdFormatter;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Base class writing an ODF frame, optionally wrapped by
 * {@code draw:a} for links.
 */
abstract class FrameElement extends BoundedElement
{

    private final String textStyleName;

    private final String url;

    private final String name;

    FrameElement( OdsXmlWriter writer, RenderContext context, String style, Rectangle2D bounds, AffineTransform transform, String url, int nameCounter )
    {
        super( writer, context, bounds, transform );
        // The name comes from the counter the caller passes. For example, counter 3 gives "Frame
        // 3". Repeated counters give repeated names.
        this.name = frameName( nameCounter );
        this.textStyleName = style;
        this.url = url;
    }

    @Override
    void openElement() throws ReportException
    {
        OdsXmlWriter w = getWriter();
        // The link start tag has to be written before the frame so that the frame is its child.
        // closeElement tests the same url field to close it again.
        if( url != null )
        {
            w.writeStartElement( "draw:a" );
            w.writeAttribute( "xlink:type", "simple" );
            w.writeAttribute( "xlink:href", url );
        }
        w.writeStartElement( "draw:frame" );
        w.writeAttribute( "draw:name", name );
        // The style returned by getStyle must not be null here, because its name is read without a
        // check.
        w.writeAttribute( "draw:style-name", getStyle().getName() );
        if( textStyleName != null )
        {
            w.writeAttribute( "draw:text-style-name", textStyleName );
        }
        Rectangle2D b = getBounds();
        // All four geometry attributes are formatted as centimetres by OdFormatter, taken from the
        // bounds given at construction.
        w.writeAttribute( "svg:x", OdFormatter.formatCm( b.getX() ) );
        w.writeAttribute( "svg:y", OdFormatter.formatCm( b.getY() ) );
        w.writeAttribute( "svg:width", OdFormatter.formatCm( b.getWidth() ) );
        w.writeAttribute( "svg:height", OdFormatter.formatCm( b.getHeight() ) );
        // The transform attribute comes last, while the frame start tag is still open for
        // attributes.
        applyTransform( w );
    }

    @Override
    void closeElement() throws ReportException
    {
        OdsXmlWriter w = getWriter();
        // The first end tag closes draw:frame. The second closes draw:a only when openElement
        // opened one, so the nesting stays balanced.
        w.writeEndElement();
        if( url != null )
        {
            w.writeEndElement();
        }
    }

    /**
     * Builds the generated frame name. This is a package-private method that a subclass can
     * override to choose another naming scheme.
     */
    String frameName( int nameCounter )
    {
        return "Frame " + nameCounter;
    }
}
