package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.stream.XMLStreamException;

/**
 * Text cell writer
 */
class TextParagraphs extends OdsRow {

    /**
     * Each inner collection is one paragraph of spans, kept in insertion order.
     */
    private final Collection<Collection<TextSpan>> paragraphs = new ArrayList<Collection<TextSpan>>();
    /**
     * Stays null until the first paragraph starts; addSpan starts one on demand.
     */
    private Collection<TextSpan> currentParagraph;
    private String url;

    /**
     * TextParagraphs constructor
     * @param writer the xml writer used
     * @param cellStyle The cell style.
     */
    TextParagraphs(XmlWriter writer, TableCellStyle cellStyle) {
        super(writer, cellStyle, null);
    }

    /**
     * start a new paragraph
     */
    void startParagraph() {
        currentParagraph = new ArrayList<TextSpan>();
        paragraphs.add(currentParagraph);
    }

    /**
     * adds a span to the list of paragraphs
     * @param text the text
     * @param textStyle the style
     */
    void addSpan(String text, TextStyle textStyle) {
        // A span added before any startParagraph call opens the first paragraph implicitly.
        if (currentParagraph == null) {
            startParagraph();
        }
        // The URL is read when the span is created, so setUrl only affects spans added after it.
        TextSpan span = new TextSpan(getWriter(), text, textStyle, url);
        currentParagraph.add(span);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void prepareElement() throws XMLStreamException, ReportException {
        super.prepareElement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeElement() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        // The cell is always typed as a string, even when no paragraph was added.
        writer.writeAttribute("office:value-type", "string"); //$NON-NLS-1$ //$NON-NLS-2$
        if (!paragraphs.isEmpty()) {
            for (Collection<TextSpan> spanList : paragraphs) {
                // Every paragraph becomes one text:p element, including empty ones, which give an
                // empty line.
                writer.writeStartElement("text:p"); //$NON-NLS-1$
                if (!spanList.isEmpty()) {
                    for (TextSpan span : spanList) {
                        span.write();
                    }
                }
                writer.writeEndElement();
            }
        }
        // The base element is written after the paragraphs, so its output follows them inside the
        // cell.
        super.writeElement();
    }

    /**
     * Sets the url that should be added to the items
     * @param url the url that should be added to the items
     */
    void setUrl(String url) {
        this.url = url;
    }
}
