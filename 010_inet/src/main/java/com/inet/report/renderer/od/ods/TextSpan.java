/*
 * Writes one run of text as a text:span that carries its style name. When a URL is set, the text
 * is wrapped in a text:a link inside the span. Equality and hash code depend on the text alone.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

class TextSpan extends StyledElement
{

  private final String value;

  private final String url;

  TextSpan( OdsXmlWriter writer, String value, TextStyle style, String url )
  {
    super( writer, style );
    this.value = value;
    this.url = url;
  }

  /**
   * Emits nothing here; the style is referred to only by name in writeContent.
   */
  @Override
  void writeStyle() throws XMLStreamException, ReportException
  {
  }

  @Override
  void writeContent() throws XMLStreamException, ReportException
  {
    OdsXmlWriter writer = getWriter();
    OdsElement style = getStyle();
    writer.writeStartElement( "text:span" ); //$NON-NLS-1$
    if( style != null )
    {
      writer.writeAttribute( "text:style-name", style.getName() ); //$NON-NLS-1$
    }
    // The link goes inside the span, giving span, then a, then the text; the two end elements
    // below close them in reverse order.
    if( url != null )
    {
      writer.writeStartElement( "text:a" ); //$NON-NLS-1$
      writer.writeAttribute( "xlink:href", url );
    }
    writer.writeCharacters( value );
    if( url != null )
    {
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( value == null ) ? 0 : value.hashCode() );
    return result;
  }

  /**
   * Style and URL are ignored, so two spans with the text "Total" but different styles or links
   * compare equal.
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    TextSpan other = ( TextSpan )obj;
    if( value == null )
    {
      if( other.value != null )
      {
        return false;
      }
    }
    else if( !value.equals( other.value ) )
    {
      return false;
    }
    return true;
  }
}
