package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to write table rows.
 */
class OdTableRow extends OdAbstractElement {
    private List<OdTableValue> cells = new ArrayList<>();

    /**
     * These are the number of row groups to open and to close after this row is written.
     */
    private int startGroupCount;

    private int endGroupCount;

    /**
     * Creates a new table row.
     *
     * @param document OpenDocument to which this row belongs.
     * @param height   the height of the row in twips.
     */
    OdTableRow( OdsDocument document, int height, int startGroupCount, int endGroupCount ) {
        super( document, document.createRowStyle( height ) );
        this.startGroupCount = startGroupCount;
        this.endGroupCount = endGroupCount;
    }

    @Override
    void writeStartXml() throws ReportException {
        // the whole row including its cells is written in writeEndXml
    }

    @Override
    void writeEndXml() throws ReportException {
        OdsDocument doc = getDocument();
        OdAbstractStyle rowStyle = getStyle();
        doc.writeStartElement( "table:table-row" );
        doc.writeAttribute( "table:style-name", rowStyle.getName() );

        for( OdTableValue cell : cells ) {
            cell.write();
        }

        doc.writeEndElement(); // table:table-row

        // Group ends close the groups that earlier rows opened, before the group starts of this row,
        // so a row that ends one group and starts the next keeps both right. Group starts are left
        // open here on purpose and are closed by later rows' end counts, so the counts across all
        // rows must balance. Both counters count down to zero, so a second write emits no group
        // elements.
        while( endGroupCount > 0 ) {
            doc.writeEndElement(); // table:table-row-group
            endGroupCount--;
        }
        while( startGroupCount > 0 ) {
            doc.writeStartElement( "table:table-row-group" );
            doc.writeAttribute( "table:display", "true" );
            startGroupCount--;
        }
    }

    /**
     * Adds a new cell to this row.
     *
     * @param cell the cell to add.
     */
    void addCell( OdTableValue cell ) {
        cells.add( cell );
    }
}
