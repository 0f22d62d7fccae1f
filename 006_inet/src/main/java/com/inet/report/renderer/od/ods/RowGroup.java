package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.util.ArrayList;
import java.util.List;

/**
 * One table row that holds its cells as OdsRow children, and after writing itself opens or closes
 * the given number of row groups.
 */
class RowGroup extends StyledElement
{
  private List<OdsRow> rows = new ArrayList<>();
  private int groupOpenCount;
  private int groupCloseCount;

  RowGroup( XmlWriter writer, int style, int groupOpenCount, int groupCloseCount )
  {
    super( writer, writer.getStyleByIndex( style ) );
    this.groupOpenCount = groupOpenCount;
    this.groupCloseCount = groupCloseCount;
  }

  @Override
  void writeStart() throws ReportException
  {

  }

  /**
   * All output is written here, in writeEnd, so every row added before this call is included.
   */
  @Override
  void writeEnd() throws ReportException
  {
    XmlWriter writer = getWriter();
    NamedStyle style2 = getStyle();
    writer.startElement( "table:table-row" );
    {
      writer.writeAttribute( "table:style-name", style2.getName() );
      for( OdsRow row : rows )
      {
        row.write();
      }
    }
    writer.endElement();

    // Closes first end groups that earlier rows opened; open groups are then started after this row,
    // so the groups begin at the next row, and one row can both close and open groups.
    while( groupCloseCount > 0 )
    {
      writer.endElement();
      groupCloseCount--;
    }
    while( groupOpenCount > 0 )
    {
      writer.startElement( "table:table-row-group" );
      writer.writeAttribute( "table:display", "true" );
      groupOpenCount--;
    }
  }

  void addRow( OdsRow row )
  {
    rows.add( row );
  }
}
