/*
 * Writes an axis-aligned rectangle as a draw:rect element. Position and size come from the
 * rectangle stored as the frame by the rectangular shape superclass, converted from pixels to cm.
 * The start step writes nothing, and all output happens in the end step.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * A rectangle draw element for OpenDocument.
 *
 */
class OdRectangle extends OdRectangularShape {

    OdRectangle( OdsDocument odfFile, OdsGraphicStyle style, Rectangle2D rectangle, Rectangle2D bounds,
                 AffineTransform transformation ) {

        super( odfFile, style, rectangle, bounds, transformation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeStartXml() throws ReportException {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeEndXml() throws ReportException {

        OdsDocument odfFile = getDocument();
        OdAbstractStyle style = getStyle();

        odfFile.writeStartElement( "draw:rect" );
        odfFile.writeAttribute( "draw:style-name", style.getName() );

        // The coordinates come from the frame rectangle given to the constructor, not from the
        // separate bounds argument.
        RectangularShape rectangle = getFrame();

        odfFile.writeAttribute( "svg:x", OdHelper.getPixelSizeAsCmString( rectangle.getX() ) );
        odfFile.writeAttribute( "svg:y", OdHelper.getPixelSizeAsCmString( rectangle.getY() ) );
        odfFile.writeAttribute( "svg:width", OdHelper.getPixelSizeAsCmString( rectangle.getWidth() ) );
        odfFile.writeAttribute( "svg:height", OdHelper.getPixelSizeAsCmString( rectangle.getHeight() ) );

        // The transformation is written while draw:rect is still open, before writeEndElement, so
        // it applies to this rectangle element.
        writeTransformation( odfFile );

        odfFile.writeEndElement();
    }
}
