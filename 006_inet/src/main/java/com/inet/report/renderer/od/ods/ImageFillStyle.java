package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.awt.TexturePaint;

import javax.xml.stream.XMLStreamException;

/**
 * The fill definition for an image within a graphic.
 */
class ImageFillStyle extends FillNode {

    private final String imageHref;

    /**
     * Creates a new instance with the paint provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param fillPaint the paint to be used for filling the area.
     */
    ImageFillStyle(XmlWriter writer, TexturePaint fillPaint) {
        super(writer);
        // The image is handed to the writer once, at construction. Only the returned href is kept
        // and written.
        this.imageHref = writer.storeBufferedImage(fillPaint.getImage());
    }

    @Override
    void setDecimals(int decimals) {
        // Example: 3 gives "Image_3".
        setName("Image_" + decimals);
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        // do nothing
    }

    /**
     * All output happens here, because writeStartTag is empty.
     */
    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        writer.writeStartElement("draw:fill-image");
        writer.writeAttribute("draw:name", getName());
        writer.writeAttribute("xlink:href", imageHref);
        writer.writeAttribute("xlink:type", "simple");
        writer.writeAttribute("xlink:show", "embed");
        writer.writeAttribute("xlink:actuate", "onLoad");
        writer.writeEndElement();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the href decides equality and the name is ignored, so fills of the same stored
        // image compare equal whatever their names.
        result = prime * result + (imageHref == null ? 0 : imageHref.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImageFillStyle other = (ImageFillStyle)obj;
        if (imageHref == null) {
            if (other.imageHref != null) {
                return false;
            }
        } else if (!imageHref.equals(other.imageHref)) {
            return false;
        }
        return true;
    }

}
