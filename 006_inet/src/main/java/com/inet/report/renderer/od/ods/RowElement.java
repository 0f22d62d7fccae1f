/*
 * Defines the style for one spreadsheet row. It is a NamedStyle of family table-row whose only
 * extra property is its height. The height is written as style:row-height and is part of equality,
 * so rows with different heights map to separate styles.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import javax.xml.stream.XMLStreamException;

class RowElement extends NamedStyle
{
  private final int height;

  RowElement( XmlWriter writer, int height )
  {
    super( writer, "table-row" );
    this.height = height;
  }

  @Override
  void setDecimals( int count )
  {
    // The count becomes the style name; for example, count 7 yields "ro7".
    setName( "ro" + count );
  }

  @Override
  void writeStart() throws XMLStreamException, ReportException
  {
    super.writeStart();
    XmlWriter writer = getWriter();
    writer.startElement( "style:table-row-properties" );
    {
      writer.writeAttribute( "style:row-height", OdfFormat.twipsToCmString( height ) );

    }
    writer.endElement();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    // The height is folded into the inherited hash, keeping it consistent with equals, which also
    // compares height.
    return prime * result + height;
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
    RowElement other = (RowElement)obj;
    if( height != other.height )
    {
      return false;
    }
    return true;
  }

}
