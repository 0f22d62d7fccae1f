package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;

import javax.xml.stream.XMLStreamException;

/**
 * Abstract Xml entry.
 * <p>
 * Provide base functions needed by any xml entry.
 */
abstract class OdAbstractXmlEntry {

    private OdsDocument document;

    OdAbstractXmlEntry(OdsDocument doc) {
        this.document = doc;
    }

    /**
     * writeStart and writeEnd are split so that a container can write its children between its
     * opening and closing tags.
     */
    void write() throws ReportException {
        writeStart();
        writeEnd();
    }

    void writeStart() throws ReportException {
        try {
            writeStartXml();
        } catch (XMLStreamException e) {
            // Stream failures are wrapped in ReportException, so callers handle only one checked
            // exception type.
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    void writeEnd() throws ReportException {
        try {
            writeEndXml();
        } catch (XMLStreamException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Writes the starting-part of the object. This is usually an opening tag.
     *
     * @throws XMLStreamException an exception
     * @throws ReportException an exception
     */
    abstract void writeStartXml() throws XMLStreamException, ReportException;

    /**
     * Writes the ending-part of the object. This is usually a closing tag or a short ending tag.
     *
     * @throws XMLStreamException an exception
     * @throws ReportException an exception
     */
    abstract void writeEndXml() throws XMLStreamException, ReportException;

    /**
     * The associated <tt>doc</tt>.
     *
     * @return the doc
     */
    OdsDocument getDocument() {
        return document;
    }

    /**
     * Sets the associated <tt>doc</tt>.
     *
     * @param doc the doc
     */
    void setDocument(OdsDocument doc) {
        this.document = doc;
    }

}
