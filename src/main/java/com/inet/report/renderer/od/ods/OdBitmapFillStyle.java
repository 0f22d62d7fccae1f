/*
 * Describes a texture fill as an ODF draw:fill-image element that points at an image stored in the
 * document. The image is registered with the document as soon as the style is built, and only the
 * path returned then is kept, so equality and hashing depend on that path alone and not on the
 * inherited name.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.awt.TexturePaint;

import javax.xml.stream.XMLStreamException;

/**
 * A bitmap fill-style.
 */
class OdBitmapFillStyle extends OdAbstractFillStyle {

    private final String imagePath;

    OdBitmapFillStyle(OdsDocument doc, TexturePaint paint) {
        super(doc);

        // addImage runs once per constructed style, whether or not the style is written later.
        imagePath = doc.addImage(paint.getImage());
    }

    @Override
    void generateName(int nNextKey) {
        // For example, key 3 gives Image_3.
        setName("Image_" + nNextKey); //$NON-NLS-1$
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        OdsDocument doc = getDocument();

        doc.writeStartElement("draw:fill-image"); //$NON-NLS-1$
        doc.writeAttribute("draw:name", getName()); //$NON-NLS-1$
        doc.writeAttribute("xlink:href", imagePath); //$NON-NLS-1$
        // The XLink attributes ask a reader to embed the image and load it together with the
        // document.
        doc.writeAttribute("xlink:type", "simple"); //$NON-NLS-1$
        doc.writeAttribute("xlink:show", "embed"); //$NON-NLS-1$
        doc.writeAttribute("xlink:actuate", "onLoad"); //$NON-NLS-1$
        doc.writeEndElement();
    }

    /**
     * Path to the image.
     *
     * @return the path
     */
    String getImagePath() {
        return imagePath;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((imagePath == null) ? 0 : imagePath.hashCode());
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
        OdBitmapFillStyle other = (OdBitmapFillStyle)obj;
        if (imagePath == null) {
            if (other.imagePath != null) {
                return false;
            }
        } else if (!imagePath.equals(other.imagePath)) {
            return false;
        }
        return true;
    }

}
