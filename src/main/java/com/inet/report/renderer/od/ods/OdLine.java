/*
 * Writes a straight line shape as a draw:line element. The start step writes nothing. The end step
 * emits the style reference, the two end points converted from pixels to centimetre strings, and
 * the transformation, all in one element.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A line draw element for OpenDocument.
 *
 */
class OdLine extends OdAbstractDrawElement {

    private final Line2D line;

    OdLine( OdsDocument odfFile, OdsGraphicStyle style, Line2D line, Rectangle2D bounds,
            AffineTransform transformation ) {

        super( odfFile, style, bounds, transformation );

        this.line = line;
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

        odfFile.writeStartElement( "draw:line" );
        odfFile.writeAttribute( "draw:style-name", style.getName() );

        // The endpoints come from the stored Line2D, not from the bounds passed to the superclass.
        // The bounds only reach this output through the superclass, if at all.
        odfFile.writeAttribute( "svg:x1", OdHelper.getPixelSizeAsCmString( line.getX1() ) );
        odfFile.writeAttribute( "svg:y1", OdHelper.getPixelSizeAsCmString( line.getY1() ) );
        odfFile.writeAttribute( "svg:x2", OdHelper.getPixelSizeAsCmString( line.getX2() ) );
        odfFile.writeAttribute( "svg:y2", OdHelper.getPixelSizeAsCmString( line.getY2() ) );

        // The transformation is written while draw:line is still open, before writeEndElement, so
        // whatever it adds belongs to this line element.
        writeTransformation( odfFile );

        odfFile.writeEndElement();
    }


    /**
     * Returns the line.
     *
     * @return the line.
     */
    Line2D getLine() {
        return line;
    }
}
