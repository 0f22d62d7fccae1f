package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * An ellipse shape
 */
class EllipseShape extends ShapeElement {

    /**
     * A new ellipse
     *
     * @param writer          base class parameter
     * @param graphicsStyle   base class parameter
     * @param ellipse         the ellipse
     * @param paintRect       position of the container
     * @param rotation        the rotation
     */
    EllipseShape(XmlWriter writer, GraphicStyle graphicsStyle, Ellipse2D ellipse, Rectangle2D paintRect,
                 AffineTransform rotation) {
        // Only the bounding frame of the ellipse is kept, and the ellipse is written from that
        // rectangle's position and size.
        super(writer, graphicsStyle, ellipse.getFrame(), paintRect, rotation);
    }

    /** {@inheritDoc} */
    @Override
    void writeDeclaration() throws ReportException {
    }

    /** {@inheritDoc} */
    @Override
    void writeElement() throws ReportException {
        XmlWriter writer = getWriter();
        NamedStyle graphicStyle = getGraphicStyle();
        writer.writeStartElement("draw:ellipse");
        writer.writeAttribute("draw:style-name", graphicStyle.getName());
        RectangularShape rectangle = getShape();
        // Geometry is in twips (1/20 pt) and is written as centimetre strings; for example, 1440
        // twips is one inch, or 2.54 cm.
        writer.writeAttribute("svg:x", OdfFormat.cmFromTwipsString(rectangle.getX()));
        writer.writeAttribute("svg:y", OdfFormat.cmFromTwipsString(rectangle.getY()));
        writer.writeAttribute("svg:width", OdfFormat.cmFromTwipsString(rectangle.getWidth()));
        writer.writeAttribute("svg:height", OdfFormat.cmFromTwipsString(rectangle.getHeight()));
        // Called while draw:ellipse is still open, so whatever it writes belongs to this element.
        writeTransform(writer);
        writer.writeEndElement();
    }
}
