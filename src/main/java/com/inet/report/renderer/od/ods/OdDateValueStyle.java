package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.od.ods.OdDateTimeParser.DateTimeField;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Represents the ODS style for the date format.
 * The day-time format identifier y, Y, u or U (year) MUST not be combined with the format identifier 
 * W (week in the year) given in ISO 8601. The format identifier MUST be W only.
 * The format identifier MUST have the attribute value short, long or medium. The country selects the 
 * appropriate format according to the selected country.
 * <pre>
 *  &lt;number:date-style style:name="N108"&gt;
 *    &lt;number:month number:style="long"/&gt;
 *    &lt;number:text&gt;/&lt;/number:text&gt;
 *    &lt;number:day/&gt;
 *    &lt;number:text&gt;/&lt;/number:text&gt;
 *    &lt;number:year/&gt;
 *    &lt;style:map style:condition="value()&lt;DATE'1900-03-01'" style:apply-style-name="N108"/&gt;
 *  &lt;/number:date-style&gt;
 * </pre>
 */
class OdDateValueStyle extends OdAbstractDateValueStyle
{
  private List<DateTimeField> dateField;

  /**
   * Create a new date value style instance.
   *
   * @param doc the document to write to
   * @param loc the locale of the format
   * @param dateValueFormat the {@link DateValueFormat}
   */
  OdDateValueStyle( OdsDocument doc, Locale loc, DateValueFormat dateValueFormat )
  {
    super( doc, "date", loc );
    // A null format leaves dateField null, and so does a type code other than 0 to 3.
    if( dateValueFormat != null )
    {
      int format = dateValueFormat.getDateFormatType();
      // Type codes: 0 long, 1 short, 2 custom, 3 medium.
      if( format == 2 ) // custom
      {
        this.dateField = writeCustomDateFormat( dateValueFormat );
      }
      else if( format == 1 ) // short
      {
        // The built-in types take the locale's JDK pattern. The cast requires a SimpleDateFormat.
        SimpleDateFormat javaFormat = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, loc );
        this.dateField = OdDateTimeParser.parse( javaFormat );
      }
      else if( format == 0 ) // long
      {
        SimpleDateFormat javaFormat = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.LONG, loc );
        this.dateField = OdDateTimeParser.parse( javaFormat );
      }
      else if( format == 3 ) // medium
      {
        SimpleDateFormat javaFormat = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.MEDIUM, loc );
        this.dateField = OdDateTimeParser.parse( javaFormat );
      }
    }
  }

  @Override
  void writeStartXml() throws XMLStreamException, ReportException
  {
    super.writeStartXml();
  }

  @Override
  void writeEndXml() throws XMLStreamException, ReportException
  {
    // The fields are written before super.writeEndXml() so they stay inside the date-style
    // element.
    writeField( getDocument(), dateField );
    super.writeEndXml();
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
    // The hash uses the resolved field list, not the type code.
    result = prime * result + ( ( dateField == null ) ? 0 : dateField.hashCode() );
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
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    OdDateValueStyle other = (OdDateValueStyle)obj;
    if( dateField == null )
    {
      if( other.dateField != null )
      {
        return false;
      }
    }
    else if( !dateField.equals( other.dateField ) )
    {
      return false;
    }
    return true;
  }

}
