package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import javax.xml.stream.XMLStreamException;

/**
 * The empty table:table-cell node for covered cells.
 */
class CoveredCellNode extends OdsRow {

    private final int columnCount;

    /**
     * Creates a new instance with the XML writer provided.
     * 
     * @param writer the XML writer for handling the generation of the XML document.
     * @param columnCount the amount of columns.
     */
    CoveredCellNode(XmlWriter writer, int columnCount) {
        // No style and no text, since a covered cell is a placeholder under a spanning neighbour.
        super(writer, null, null);
        this.columnCount = columnCount;
        setCovered(true);
    }

    @Override
    void writeStartTag() throws XMLStreamException, ReportException {
        // Nothing to do
    }

    @Override
    void writeEndTag() throws XMLStreamException, ReportException {
        XmlWriter writer = getWriter();
        // table:covered-table-cell
        writer.writeStartElement("table:covered-table-cell");
        // A count of 1 or less omits the attribute, which leaves a single cell. A count of 3
        // writes the value "3".
        if (columnCount > 1) {
            writer.writeAttribute("table:number-columns-repeated", OdfFormat.intString(columnCount));
        }
        // frames
        for (DrawFrame child : getDrawGroups()) {
            // Frames are written inside the covered cell, before it is closed.
            child.write();
        }
        // end table:covered-table-cell
        writer.writeEndElement();
    }

}
