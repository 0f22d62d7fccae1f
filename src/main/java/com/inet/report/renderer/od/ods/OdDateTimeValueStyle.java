/*
 * Builds one ODF date style holding both a date part and a time part, since ODF has no combined
 * date-time style. The constructor turns the date and time formats into lists of DateTimeField,
 * either from a custom format or from the locale's short, long or medium Java pattern parsed by
 * OdDateTimeParser. writeEndXml then writes those lists in the order the date-time format asks
 * for, with its separator between them. equals and hashCode cover both lists, the order and the
 * separator on top of the parent's fields.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DateTimeValueFormat;
import com.inet.report.renderer.doc.DateValueFormat;
import com.inet.report.renderer.doc.TimeValueFormat;
import com.inet.report.renderer.od.ods.OdDateTimeParser.DateTimeField;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Represents the ODS style for the date-time format.
 * In ODF there is no combined date-time format, therefore a new style will be created.
 * <pre>
 *  &lt;number:date-style style:name="N108"&gt;
 *    &lt;number:month number:style="long"/&gt;
 *    &lt;number:text&gt;/&lt;/number:text&gt;
 *    &lt;number:day/&gt;
 *    &lt;number:text&gt;/&lt;/number:text&gt;
 *    &lt;number:year/&gt;
 *    &lt;number:text&gt; &lt;/number:text&gt;
 *    &lt;number:hours number:style="long"/&gt;
 *    &lt;number:text&gt;:&lt;/number:text&gt;
 *    &lt;number:minutes number:style="long"/&gt;
 *    &lt;number:text&gt;:&lt;/number:text&gt;
 *    &lt;number:seconds number:style="long"/&gt;
 *    &lt;number:text&gt; &lt;/number:text&gt;
 *    &lt;number:am-pm/&gt;
 *    &lt;style:map style:condition="value()&lt;DATE'1900-03-01'" style:apply-style-name="N108"/&gt;
 *  &lt;/number:date-style&gt;
 * </pre>
 */
class OdDateTimeValueStyle extends OdAbstractDateValueStyle
{
  /**
   * Parsed date parts; stays null when the date format type is none of 0 to 3.
   */
  private List<DateTimeField> dateField;

  private List<DateTimeField> timeField;

  /**
   * 0 writes date then time, 1 time then date, 2 the date only, 3 the time only; any other value
   * writes neither part.
   */
  private int dateTimeOrder;

  private String dateTimeSeparator;

  /**
   * Create a new date-time value style instance.
   *
   * @param doc the document to write to
   * @param loc the locale of the format
   * @param dateTimeValueFormat the {@link DateTimeValueFormat}
   * @param dateValueFormat the {@link DateValueFormat}
   * @param timeValueFormat the {@link TimeValueFormat}
   */
  OdDateTimeValueStyle( OdsDocument doc, Locale loc, DateTimeValueFormat dateTimeValueFormat, DateValueFormat dateValueFormat,
                        TimeValueFormat timeValueFormat )
  {
    // All three format arguments are dereferenced without null checks, so each must be non-null.
    super( doc, "date", loc );
    this.dateTimeOrder = dateTimeValueFormat.getDateTimeOrder();
    this.dateTimeSeparator = dateTimeValueFormat.getDateTimeSeparator();

    // Type codes map as 2 custom, 1 short, 0 long, 3 medium; the cast to SimpleDateFormat throws
    // ClassCastException if the locale's DateFormat is some other subclass.
    int df = dateValueFormat.getDateFormatType();
    SimpleDateFormat javaFormat = null;
    switch( df )
    {
      case 2: // custom
        this.dateField = writeCustomDateFormat( dateValueFormat );
        break;
      case 1: // short
        javaFormat = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.SHORT, loc );
        this.dateField = OdDateTimeParser.parse( javaFormat );
        break;
      case 0: // long
        javaFormat = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.LONG, loc );
        this.dateField = OdDateTimeParser.parse( javaFormat );
        break;
      case 3: // medium
        javaFormat = (SimpleDateFormat)DateFormat.getDateInstance( DateFormat.MEDIUM, loc );
        this.dateField = OdDateTimeParser.parse( javaFormat );
        break;
      default:
        break;
    }
    // The time part uses the same codes; javaFormat is only a scratch variable, so its earlier
    // date value does not matter.
    int tf = timeValueFormat.getTimeFormatType();
    switch( tf )
    {
      case 2: // custom
        this.timeField = writeCustomTimeFormat( timeValueFormat );
        break;
      case 1: // short
        javaFormat = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.SHORT, loc );
        this.timeField = OdDateTimeParser.parse( javaFormat );
        break;
      case 0: // long
        javaFormat = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.LONG, loc );
        this.timeField = OdDateTimeParser.parse( javaFormat );
        break;
      case 3: // medium
        javaFormat = (SimpleDateFormat)DateFormat.getTimeInstance( DateFormat.MEDIUM, loc );
        this.timeField = OdDateTimeParser.parse( javaFormat );
        break;
      default:
        break;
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
    OdsDocument doc = getDocument();
    // Example: order 1 with separator " " writes the time fields, then the single space, then the
    // date fields; order 2 ignores both the separator and timeField.
    switch( dateTimeOrder )
    {
      case 0: // date first
        writeField( doc, dateField );
        writeSeparator( doc, dateTimeSeparator );
        writeField( doc, timeField );
        break;
      case 1: // time first
        writeField( doc, timeField );
        writeSeparator( doc, dateTimeSeparator );
        writeField( doc, dateField );
        break;
      case 2: // date only
        writeField( doc, dateField );
        break;
      case 3: // time only
        writeField( doc, timeField );
        break;
      default:
        break;
    }
    // The parent is called last so the parts written above come before whatever it writes to
    // finish the style.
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
    // The field lists hash by content through DateTimeField, so styles whose parsed parts, order
    // and separator match get the same contribution here.
    result = prime * result + ( ( dateField == null ) ? 0 : dateField.hashCode() );
    result = prime * result + dateTimeOrder;
    result = prime * result + ( ( dateTimeSeparator == null ) ? 0 : dateTimeSeparator.hashCode() );
    result = prime * result + ( ( timeField == null ) ? 0 : timeField.hashCode() );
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
    OdDateTimeValueStyle other = (OdDateTimeValueStyle)obj;
    // Lists are compared with List.equals, element by element via DateTimeField.equals, so
    // identical patterns parsed separately count as equal.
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
    if( dateTimeOrder != other.dateTimeOrder )
    {
      return false;
    }
    if( dateTimeSeparator == null )
    {
      if( other.dateTimeSeparator != null )
      {
        return false;
      }
    }
    else if( !dateTimeSeparator.equals( other.dateTimeSeparator ) )
    {
      return false;
    }
    if( timeField == null )
    {
      if( other.timeField != null )
      {
        return false;
      }
    }
    else if( !timeField.equals( other.timeField ) )
    {
      return false;
    }
    return true;
  }

}
