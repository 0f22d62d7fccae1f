package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BooleanValueFormat;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Represents the ODS style for boolean format.
 * <pre>
 * &lt;number:boolean-style style:name="N101"&gt;
 *  &lt;number:boolean/&gt;
 * &lt;/number:boolean-style&gt;
 * </pre>
 */
class OdBooleanValueStyle extends OdAbstractValueStyle
{

  private final BooleanValueFormat format;

  /**
   * Create a new instance of boolean value style.
   *
   * @param doc the document to write to
   * @param format the {@link BooleanValueFormat}
   * @param loc the locale of the format
   */
  OdBooleanValueStyle( OdsDocument doc, Locale loc, BooleanValueFormat format )
  {
    super( doc, "boolean", loc );
    this.format = format;
  }

  @Override
  void writeStartXml() throws XMLStreamException, ReportException
  {
    super.writeStartXml();
  }

  @Override
  void writeEndXml() throws XMLStreamException, ReportException
  {
    // Written before super.writeEndXml() so the number:boolean child lands inside the
    // number:boolean-style element shown above.
    getDocument().writeEmptyElement( "number:boolean" );
    super.writeEndXml();
  }

  BooleanValueFormat getFormat()
  {
    return format;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    // The format takes part in the hash, so styles that differ only in their BooleanValueFormat
    // get separate entries. A null format hashes as 0, which matches equals treating two null
    // formats as equal.
    result = prime * result + ( ( format == null ) ? 0 : format.hashCode() );
    return result;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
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
    // Requires the exact same class rather than instanceof, so an instance of a subclass is never
    // equal to this one.
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    OdBooleanValueStyle other = (OdBooleanValueStyle)obj;
    if( format == null )
    {
      if( other.format != null )
      {
        return false;
      }
    }
    else if( !format.equals( other.format ) )
    {
      return false;
    }
    return true;
  }

}
