package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a table row in an ODS spreadsheet which may open and close row groups after it.
 */
class RowGroup extends StyledElement {

    /**
     * Cells are buffered and written only when the row is closed.
     */
    private List<CellSpan> cells = new ArrayList<>();
    private int groupsToOpen;
    private int groupsToClose;

    /**
     * Creates a new row group with a reference to an {@link OdsXmlWriter} instance and number of groups to open and
     * close.
     * 
     * @param writer A reference to the OdsXmlWriter instance
     * @param num The number of the row group
     * @param open Number of row groups to open
     * @param close Number of row groups to close
     */
    RowGroup( OdsXmlWriter writer, int num, int open, int close ) {
        // The style name comes from the writer's nameFor for the given row number, not from the
        // class.
        super( writer, writer.nameFor( num ) );
        this.groupsToOpen = open;
        this.groupsToClose = close;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.od.ods.OdsElement#writeElement()
     */
    @Override
    void writeElement() throws ReportException {
        // Do nothing
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.renderer.od.ods.OdsElement#closeElement()
     */
    @Override
    void closeElement() throws ReportException {
        OdsXmlWriter writer = getWriter();
        OdsElement style = getStyle();

        // The row is written completely on close, because the group elements must follow the
        // finished row.
        writer.writeStartElement( "table:table-row" );
        writer.writeAttribute( "table:style-name", style.getName() );
        for( CellSpan cell : cells ) {
            cell.write();
        }
        writer.writeEndElement();

        // Closes the given number of open row groups; each end element closes the innermost open
        // one. Both counters end at zero, so a second close writes no group elements.
        while( groupsToClose > 0 ) {
            writer.writeEndElement();
            groupsToClose--;
        }

        // Opens the given number of nested row groups after this row; they stay open for the
        // following rows.
        while( groupsToOpen > 0 ) {
            writer.writeStartElement( "table:table-row-group" );
            writer.writeAttribute( "table:display", "true" );
            groupsToOpen--;
        }
    }

    void addCell( CellSpan cell ) {
        cells.add( cell );
    }
}
