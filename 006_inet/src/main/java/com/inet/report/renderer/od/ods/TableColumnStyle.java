package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

/**
 * Style element for table columns.
 */
class TableColumnStyle extends StyledElement {

  /**
   * Creates the style element for a table column.
   * 
   * @param writer the xml-writer
   * @param index the column index
   */
  TableColumnStyle( XmlWriter writer, int index ) {
    // The style comes from the writer's per-column registry for this index.
    super( writer, writer.getColumnStyle( index ) );
  }

  @Override
  void writeStart() throws ReportException {
  }

  @Override
  void writeEnd() throws ReportException {
    XmlWriter xmlWriter = getWriter();

    NamedStyle style = getStyle();
    xmlWriter.writeStartElement( "table:table-column" );
    xmlWriter.writeAttribute( "table:style-name", style.getName() );
    // Every column points its cells at the style named "default".
    xmlWriter.writeAttribute( "table:default-cell-style-name", "default" );
    xmlWriter.writeEndElement();
  }
}
