/*
 * Builds and writes a table:table element. The constructor makes one TableColumn2 for each given
 * width. createRow then appends a SpreadsheetTable that shares those widths and gets the table
 * name and a running offset. writeStart emits the table start, every column and then every row,
 * and writeClose ends the element, so all rows have to be created before writeStart runs.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>table:table</code> sections contain a sequence of
 * <code>table:table-column</code> sections and an optional sequence of
 * <code>table:table-row</code> sections.
 */
class OdsTable extends StyledElement
{
    private final String tableName;

    private List<TableColumn2> columns = new ArrayList<TableColumn2>();

    private List<SpreadsheetTable> rows = new ArrayList<SpreadsheetTable>();

    private int[] columnWidths;

    /**
     * Sum of the rowHeights lengths of all rows created so far; it is handed to the next row.
     */
    private int columnOffset = 0;

    OdsTable( OdsXmlWriter writer, String tableName, TableStyle style, int[] columnWidths ) throws ReportException
    {
        super( writer, style );
        this.tableName = tableName;
        initColumns( columnWidths );
    }

    SpreadsheetTable createRow( int[] rowHeights )
    {
        if( columnWidths == null )
        {
            throw new IllegalArgumentException( "No columns given!" );
        }
        OdsXmlWriter writer = getWriter();
        // Each row gets the offset before its own heights are added, so creating rows with 3 and
        // then 2 heights passes 0 and then 3.
        SpreadsheetTable row = new SpreadsheetTable( writer, columnWidths, rowHeights, tableName, columnOffset );
        rows.add( row );
        columnOffset += rowHeights.length;
        return row;
    }

    private void initColumns( int[] columnWidths ) throws ReportException
    {
        this.columnWidths = columnWidths;
        OdsXmlWriter writer = getWriter();
        for( int i = 0; i < columnWidths.length; i++ )
        {
            TableColumn2 col = new TableColumn2( writer, columnWidths[i] );
            columns.add( col );
        }
    }

    @Override
    void writeStart() throws ReportException
    {
        OdsXmlWriter writer = getWriter();
        OdsElement style = getStyle();

        writer.writeStartElement( "table:table" );
        writer.writeAttribute( "table:name", tableName );
        writer.writeAttribute( "table:style-name", style.getName() );
        writer.writeAttribute( "table:print", "false" );
        for( TableColumn2 col : columns )
        {
            col.write();
        }
        for( SpreadsheetTable row : rows )
        {
            row.write();
        }
    }

    @Override
    void writeClose() throws ReportException
    {
        OdsXmlWriter writer = getWriter();
        writer.writeEndElement(); // table:table
    }

    int[] getColumnWidths()
    {
        return columnWidths;
    }
}
