package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an OpenDocument Spreadsheet table.<br>
 * A table can be divided logically in some sections. Each section can represent
 * some rows.
 */
class OdTable extends OdAbstractElement
{

  private final String tableName;

  private List<OdTableColumn> columns = new ArrayList<OdTableColumn>();

  private List<OdTableSection> sections = new ArrayList<OdTableSection>();

  private int[] columnWidths;

  private int rowOffset = 0;

  /**
   * Creates a new table.
   * 
   * @param document the document that contains the table
   * @param tableName the name of the table
   * @param style the style of the table
   * @param columnWidths the widths of the different columns
   * @throws ReportException if the columns could not be created
   */
  OdTable( OdsDocument document, String tableName, OdTableStyle style, int[] columnWidths ) throws ReportException
  {
    super( document, style );
    this.tableName = tableName;
    setColumns( columnWidths );
  }

  /**
   * Adds a new section to the table.
   * 
   * @param rowHeights the heights of the different rows in the section. Those
   *          heights are given in pixels
   * @return the new section object
   */
  OdTableSection addSection( int[] rowHeights )
  {
    // This check is reached only when columnWidths is null. setColumns would already have failed
    // on a null array while the constructor iterated over it.
    if ( columnWidths == null )
    {
      throw new IllegalArgumentException( "No columns given!" );
    }
    OdsDocument document = getDocument();
    // Each section receives the running row offset, so its rows continue the numbering where the
    // previous section stopped.
    OdTableSection section = new OdTableSection( document, columnWidths, rowHeights, tableName, rowOffset );
    // The section that is created here is put in sections, so writeStartXml writes its rows.
    sections.add( section );
    rowOffset += rowHeights.length;
    return section;
  }

  /**
   * Creates all the columns in the table.
   * 
   * @param columnWidths width of every column
   * @throws ReportException if a column could not be created
   */
  private void setColumns( int[] columnWidths ) throws ReportException
  {
    // The array is kept by reference, so later changes to it by the caller show up in
    // getColumnWidths and in new sections.
    this.columnWidths = columnWidths;
    OdsDocument document = getDocument();
    for ( int i = 0; i < columnWidths.length; i++ )
    {
      OdTableColumn column = new OdTableColumn( document, columnWidths[i] );
      columns.add( column );
    }
  }

  /*
   * (non-Javadoc)
   * @see com.inet.report.renderer.od.ods.OdAbstractElement#writeStartXml()
   */
  @SuppressWarnings( "null" )
  @Override
  void writeStartXml() throws ReportException
  {
    OdsDocument document = getDocument();
    OdAbstractStyle style = getStyle();
    document.writeStartElement( "table:table" );
    document.writeAttribute( "table:name", this.tableName );
    document.writeAttribute( "table:style-name", style.getName() );
    // Print is set to false for every table.
    document.writeAttribute( "table:print", "false" );

    // columns
    for ( OdTableColumn column : this.columns )
    {
      // Columns must be written before the rows; this method writes both in that order.
      column.write();
    }

    // rows
    for ( OdTableSection section : this.sections )
    {
      section.write();
    }

    // no end table tag
  }

  /*
   * (non-Javadoc)
   * @see com.inet.report.renderer.od.ods.OdAbstractElement#writeEndXml()
   */
  @Override
  void writeEndXml() throws ReportException
  {
    // end table
    OdsDocument document = getDocument();
    document.writeEndElement();
  }

  /**
   * @return the widths of the columns
   */
  int[] getColumnWidths()
  {
    return columnWidths;
  }

}
