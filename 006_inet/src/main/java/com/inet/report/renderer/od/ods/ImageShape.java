package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Writes an image shape
 */
class ImageShape extends FrameElement {

    private final String imageHref;

    /**
     * Constructor
     *
     * @param writer         see {@link PositionedElement}
     * @param graphicsStyle  see {@link PositionedElement}
     * @param textID         see {@link FrameElement}
     * @param imageData      the image byte stream
     * @param paintRect      see {@link PositionedElement}
     * @param rotation       the rotation
     * @param accessibleText see {@link FrameElement}
     * @param modelElement   see {@link FrameElement}
     */
    ImageShape(XmlWriter writer, GraphicStyle graphicsStyle, String textID, byte[] imageData, Rectangle2D paintRect,
               AffineTransform rotation, String accessibleText, int modelElement) {
        super(writer, graphicsStyle, textID, paintRect, rotation, accessibleText, modelElement);
        // The image bytes are stored once, when the shape is built, not when it is written. The
        // returned href is what draw:image refers to.
        imageHref = writer.storeImageData(imageData);
    }

    /** {@inheritDoc} */
    @Override
    void writeDeclaration() throws ReportException {
        super.writeDeclaration();

    }

    /** {@inheritDoc} */
    @Override
    void writeElement() throws ReportException {
        XmlWriter writer = getWriter();
        // draw:image is written and closed before super.writeElement, so it comes before anything
        // the frame adds.
        writer.writeStartElement("draw:image");
        writer.writeAttribute("xlink:href", imageHref);
        writer.writeAttribute("xlink:type", "simple");
        // By XLink semantics, embed and onLoad ask for the image to be shown in place and loaded
        // together with the document.
        writer.writeAttribute("xlink:show", "embed");
        writer.writeAttribute("xlink:actuate", "onLoad");
        writer.writeEndElement();
        super.writeElement();
    }

}
