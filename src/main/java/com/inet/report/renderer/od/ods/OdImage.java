/*
 * Represents an embedded picture as a drawing frame in the spreadsheet. The constructor hands the
 * image bytes to the document once and keeps the path the document returns. When the element is
 * written, the end step emits a draw:image element that points to that stored path. After that,
 * control passes to the frame superclass.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A image for OpenDocument.
 *
 */
class OdImage extends OdAbstractFrame {

    private final String imagePath;

    OdImage( OdsDocument odfFile, OdsGraphicStyle style, String name, byte[] image, Rectangle2D bounds,
             AffineTransform transformation, String elementGroup, int zOrder ) {

        super( odfFile, style, name, bounds, transformation, elementGroup, zOrder );

        // The bytes are registered once at construction, so writing this element again reuses the
        // same path instead of storing the image again.
        this.imagePath = odfFile.addImage( image );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeStartXml() throws ReportException {
        super.writeStartXml();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeEndXml() throws ReportException {

        OdsDocument odfFile = getDocument();

        // The image element is written before super.writeEndXml. Its output therefore precedes
        // anything the frame superclass writes in its end step.
        odfFile.writeStartElement( "draw:image" );
        odfFile.writeAttribute( "xlink:href", imagePath );
        odfFile.writeAttribute( "xlink:type", "simple" );
        odfFile.writeAttribute( "xlink:show", "embed" );
        odfFile.writeAttribute( "xlink:actuate", "onLoad" );

        odfFile.writeEndElement();

        super.writeEndXml();
    }


    /**
     * Returns the image path.
     *
     * @return the image path.
     */
    String getImagePath() {
        return imagePath;
    }
}
