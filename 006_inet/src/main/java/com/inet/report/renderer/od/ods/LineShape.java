package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Represents a line shape
 */
class LineShape extends PositionedElement {

    /**
     * Unlike the ellipse, the line keeps its two endpoints. The base class gets only the container
     * rectangle.
     */
    private final Line2D line;

    /**
     * Constructor
     *
     * @param writer        base class parameter
     * @param graphicsStyle base class parameter
     * @param line          the geometry
     * @param paintRect     position of the container
     * @param rotation      the rotation
     */
    LineShape(XmlWriter writer, GraphicStyle graphicsStyle, Line2D line, Rectangle2D paintRect,
              AffineTransform rotation) {
        super(writer, graphicsStyle, paintRect, rotation);
        this.line = line;
    }

    /** {@inheritDoc} */
    @Override
    void writeDeclaration() throws ReportException {
    }

    /** {@inheritDoc} */
    @Override
    void writeElement() throws ReportException {
        XmlWriter writer = getWriter();

        NamedStyle style = getGraphicStyle();

        writer.writeStartElement("draw:line");
        writer.writeAttribute("draw:style-name", style.getName());

        // The endpoints are in twips and written as centimetres: a line from (0,0) to (1440,0) is
        // one inch, or 2.54 cm, long.
        writer.writeAttribute("svg:x1", OdfFormat.cmFromTwipsString(line.getX1()));
        writer.writeAttribute("svg:y1", OdfFormat.cmFromTwipsString(line.getY1()));
        writer.writeAttribute("svg:x2", OdfFormat.cmFromTwipsString(line.getX2()));
        writer.writeAttribute("svg:y2", OdfFormat.cmFromTwipsString(line.getY2()));

        // Called while draw:line is still open, so whatever it writes belongs to the line element.
        writeTransform(writer);

        writer.writeEndElement();
    }
}
