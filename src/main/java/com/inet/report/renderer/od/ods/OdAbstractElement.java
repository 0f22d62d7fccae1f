package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

/**
 * Base class of drawable elements.<br>
 * <br>
 * This class structures all elements with the style.
 */
abstract class OdAbstractElement extends OdAbstractXmlEntry {

    /**
     * The style.
     */
    private OdAbstractStyle style;

    /**
     * Creates the base structure of all drawable elements.
     *
     * @param document The document of the element.
     * @param style    The style XML entry.
     */
    OdAbstractElement( OdsDocument document, OdAbstractStyle style ) {
        super( document );
        setStyle( style );
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        // Closes the element opened in the start XML; subclasses that open more than one element
        // must override this.
        getDocument().writeEndElement();
    }

    /**
     * Returns the style assigned to this element.
     *
     * @return The style.
     */
    OdAbstractStyle getStyle() {
        return style;
    }

    /**
     * Set the style of this element.
     *
     * @param style The style.
     */
    void setStyle( OdAbstractStyle style ) {
        // The style may be replaced after construction, and the latest one set is what gets
        // written.
        this.style = style;
    }
}
