package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

import javax.xml.stream.XMLStreamException;

/**
 * Base for any node to be written in the document.
 */
abstract class OdsElement {

    /**
     * Set once in the constructor; subclasses reach it only through getWriter.
     */
    private XmlWriter writer;

    /**
     * Creates a new instance with the XML writer provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     */
    OdsElement(XmlWriter writer) {
        this.writer = writer;
    }

    /**
     * Writes the opening and ending tag of this element.
     * 
     * @throws ReportException When the data of the tag cannot be written to the XML stream due to a general error.
     */
    void write() throws ReportException {
        // Output always comes from writeStartTag followed by writeEndTag. Several subclasses leave
        // writeStartTag empty and emit their whole element in writeEndTag.
        writeStart();
        writeEnd();
    }

    /**
     * Writes the opening tag of this element.
     * 
     * @throws ReportException When the data of the tag cannot be written to the XML stream due to a general error.
     */
    void writeStart() throws ReportException {
        try {
            // Stream errors are rewrapped as ReportException with the original as cause, so
            // callers handle one checked exception type.
            writeStartTag();
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes the ending tag of this element.
     * 
     * @throws ReportException When the data of the tag cannot be written to the XML stream due to a general error.
     */
    void writeEnd() throws ReportException {
        try {
            writeEndTag();
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes the opening tag of this element.
     * 
     * @throws XMLStreamException When the data of the tag cannot be written to the XML stream due to a general error.
     * @throws ReportException If something went wrong while writing the tag.
     */
    abstract void writeStartTag() throws XMLStreamException, ReportException;

    /**
     * Writes the ending tag of this element.
     * 
     * @throws XMLStreamException When the data of the tag cannot be written to the XML stream due to a general error.
     * @throws ReportException If something went wrong while writing the tag.
     */
    abstract void writeEndTag() throws XMLStreamException, ReportException;

    /**
     * Returns the XML writer for handling the node to be added to the document under creation.
     * 
     * @return the XML writer for handling the node to be added to the document under creation
     */
    XmlWriter getWriter() {
        return writer;
    }
}
