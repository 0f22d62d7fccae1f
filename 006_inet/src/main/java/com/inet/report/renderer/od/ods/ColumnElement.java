/*
 * Defines the style for one spreadsheet column. It is a NamedStyle of family table-column whose
 * only extra property is its width. The width is written as style:column-width and is part of
 * equality, so columns with different widths stay separate styles.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import javax.xml.stream.XMLStreamException;

class ColumnElement extends NamedStyle
{
  private final int width;

  ColumnElement( XmlWriter writer, int width )
  {
    super( writer, "table-column" );
    this.width = width;
  }

  @Override
  void setDecimals( int count )
  {
    // The count becomes the style name; for example, count 3 yields "co3".
    setName( "co" + count );
  }

  @Override
  void writeStart() throws XMLStreamException, ReportException
  {
    super.writeStart();
    XmlWriter writer = getWriter();
    writer.startElement( "style:table-column-properties" );
    {
      writer.writeAttribute( "style:column-width", OdfFormat.twipsToCmString( width ) );

    }
    writer.endElement();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    // The width is folded into the inherited hash, keeping it consistent with equals, which also
    // compares width.
    return prime * result + width;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( !super.equals( obj ) )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    ColumnElement other = (ColumnElement)obj;
    if( width != other.width )
    {
      return false;
    }
    return true;
  }

}
