/*
 * A string cell whose content is a list of paragraphs, each a list of styled text runs. addText
 * appends runs to the current paragraph, starting one if none exists, and addParagraph begins a
 * new one; writeEndXml marks the cell as a string value and writes each paragraph as a text:p of
 * its runs before the superclass closes the cell.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

/**
 * Text value of a cell
 */
class OdTextTableValue extends OdTableValue {

    private final Collection<Collection<OdTextValue>> paragraphs = new ArrayList<Collection<OdTextValue>>();

    private Collection<OdTextValue> currentParagraph;

    private String url;

    OdTextTableValue(final OdsDocument odsDocument, final OdTableCellStyle cellStyle) {
        super(odsDocument, cellStyle, null);
    }

    void addParagraph() {
        currentParagraph = new ArrayList<OdTextValue>();
        paragraphs.add(currentParagraph);
    }

    /**
     * The URL in effect at this call is fixed into the run, so setUrl affects only text added
     * afterwards.
     */
    void addText(final String text, final OdTextStyle textStyle) {
        if (currentParagraph == null) {
            addParagraph();
        }
        final OdsDocument document = getDocument();
        OdTextValue textValue = new OdTextValue(document, text, textStyle, url);
        currentParagraph.add(textValue);
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        super.writeStartXml();
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        final OdsDocument doc = getDocument();
        // Must come before any paragraph, while the cell's start tag is still open.
        doc.writeAttribute("office:value-type", "string");
        if (!paragraphs.isEmpty()) {
            for (Collection<OdTextValue> paragraph : paragraphs) {
                doc.writeStartElement("text:p");
                // An empty paragraph still produces an empty text:p.
                if (!paragraph.isEmpty()) {
                    for (OdTextValue textValue : paragraph) {
                        textValue.write();
                    }
                }
                doc.writeEndElement();
            }
        }
        super.writeEndXml();
    }

    /**
     * Set a url for the hyperlink
     *
     * @param url
     *            the url
     */
    void setUrl(final String url) {
        this.url = url;
    }

    /**
     * Get the url for the hyperlink
     *
     * @return the url
     */
    String getUrl() {
        return url;
    }
}
