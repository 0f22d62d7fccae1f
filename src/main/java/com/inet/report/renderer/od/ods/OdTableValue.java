/*
 * Models one spreadsheet cell and writes it as a table:table-cell element in two phases:
 * writeStartXml opens the element with its style name and any span, and writeEndXml adds the
 * visible paragraph, the draw groups and an optional annotation before closing it. Subclasses add
 * their value-type attributes in writeEndXml before calling this one, because attributes are only
 * accepted while the start tag is still open, that is, before the first child element is written.
 * Each instance raises the document's cell count once, at construction.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Element of type table value
 */
class OdTableValue extends OdAbstractElement {

    /**
     * Zero until set, as is numberRowsSpanned; values of 0 or 1 mean no span attributes are
     * written.
     */
    private int numberColumnsSpanned;

    private int numberRowsSpanned;

    private boolean cellCovered = false;

    private List<OdDrawGroup> drawGroups = new ArrayList<OdDrawGroup>();

    /**
     * Text written as the cell's visible text:p paragraph; null writes no paragraph.
     */
    private final String display;

    private OdAbstractValueStyle valueStyle;

    private OdTextProperties textProperties;

    private String annotation;

    OdTableValue(final OdsDocument doc, final OdAbstractStyle style, final String display) {
        super(doc, style);
        // Runs for every cell, subclasses included, since both constructors end here.
        doc.incrementCellCount();
        this.display = display;
    }

    OdTableValue(final OdsDocument doc, final OdAbstractStyle style) {
        this(doc, style, null);
    }

    @Override
    void writeStartXml() throws XMLStreamException, ReportException {
        final OdsDocument doc = getDocument();
        final OdAbstractStyle style = getStyle();
        doc.writeStartElement("table:table-cell");
        doc.writeAttribute("table:style-name", style.getName());
        // Both span attributes are written together as soon as either exceeds 1; e.g. columns 3
        // and rows 1 yields number-columns-spanned 3 and number-rows-spanned 1.
        if (numberColumnsSpanned > 1 || numberRowsSpanned > 1) {
            doc.writeAttribute("table:number-columns-spanned", OdHelper.getValue(numberColumnsSpanned));
            doc.writeAttribute("table:number-rows-spanned", OdHelper.getValue(numberRowsSpanned));
        }
    }

    @Override
    void writeEndXml() throws XMLStreamException, ReportException {
        OdsDocument doc = getDocument();
        if (display != null) {
            doc.writeStartElement("text:p");
            doc.writeCharacters(getDisplay());
            doc.writeEndElement();
        }
        for (OdDrawGroup dg : drawGroups) {
            dg.write();
        }
        // Empty annotations are skipped as well as null ones, so no empty office:annotation
        // element is produced.
        if (annotation != null && !annotation.isEmpty()) {
            writeAnnoation(doc);
        }
        // Closes the table:table-cell opened in writeStartXml.
        doc.writeEndElement();
    }

    private void writeAnnoation(OdsDocument doc) throws ReportException {
        if (annotation == null) {
            return;
        }

        doc.writeStartElement("office:annotation");
        // office:display false marks the annotation as hidden by default.
        doc.writeAttribute("office:display", "false");
        doc.writeAttribute("draw:style-name", "an_gr1");
        doc.writeAttribute("draw:text-style-name", "an_p1");

        doc.writeStartElement("text:p");
        doc.writeAttribute("text:style-name", "P1");
        doc.writeCharacters(annotation);
        doc.writeEndElement();

        doc.writeEndElement();
    }

    int getNumberColumnsSpanned() {
        return numberColumnsSpanned;
    }

    void setNumberColumnsSpanned(final int numberColumnsSpanned) {
        this.numberColumnsSpanned = numberColumnsSpanned;
    }

    int getNumberRowsSpanned() {
        return numberRowsSpanned;
    }

    void setNumberRowsSpanned(final int numberRowsSpanned) {
        this.numberRowsSpanned = numberRowsSpanned;
    }

    boolean isCellCovered() {
        return cellCovered;
    }

    void setCellCovered(final boolean cellCovered) {
        this.cellCovered = cellCovered;
    }

    /**
     * Returns the live list, so callers can add draw groups directly; a replacement set through
     * setDrawGroups must not be null, as writeEndXml iterates it.
     */
    List<OdDrawGroup> getDrawGroups() {
        return drawGroups;
    }

    void setDrawGroups(final List<OdDrawGroup> drawGroups) {
        this.drawGroups = drawGroups;
    }

    String getDisplay() {
        return display;
    }

    void setValueStyle(OdAbstractValueStyle valueStyle) {
        this.valueStyle = valueStyle;
    }

    OdAbstractValueStyle getValueStyle() {
        return valueStyle;
    }

    void setTextProperties(OdTextProperties textProperties) {
        this.textProperties = textProperties;
    }

    OdTextProperties getTextProperties() {
        return textProperties;
    }

    String getAnnotation() {
        return annotation;
    }

    void setAnnotation(String annotation) {
        // Tells the document to write its annotation styles on every call, even with a null or
        // empty text that writeEndXml will skip.
        getDocument().writeAnnotationStyle(true);
        this.annotation = annotation;
    }
}
