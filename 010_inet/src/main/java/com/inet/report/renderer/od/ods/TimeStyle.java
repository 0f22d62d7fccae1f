/*
 * Builds the time number style for a locale and a time format setting. The constructor turns the
 * setting into a list of format parts, either built from custom settings or parsed from one of the
 * locale's standard time patterns. writeContent writes those parts before the base content.
 * Equality adds the part list to the base comparison.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.TimeFormatSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

class TimeStyle extends DateTimeStyleBase
{

  /**
   * Stays null when no settings are given or when the type is not 0 to 3.
   */
  private List<DateFormatParts.Part> formats;

  TimeStyle( OdsXmlWriter writer, Locale locale, TimeFormatSettings timeFormat )
  {
    super( writer, "time", locale ); //$NON-NLS-1$
    if( timeFormat != null )
    {
      int timeFormatType = timeFormat.getTimeFormatType();
      // Type 2 builds parts from the settings themselves; types 0, 3 and 1 parse the locale's
      // LONG, MEDIUM and SHORT time patterns.
      if( timeFormatType == 2 )
      {
        formats = buildTimeParts( timeFormat );
      }
      else if( timeFormatType == 0 )
      {
        formats = DateFormatParts.parse( ( SimpleDateFormat )DateFormat.getTimeInstance( DateFormat.LONG, locale ) );
      }
      else if( timeFormatType == 3 )
      {
        formats = DateFormatParts.parse( ( SimpleDateFormat )DateFormat.getTimeInstance( DateFormat.MEDIUM, locale ) );
      }
      else if( timeFormatType == 1 )
      {
        formats = DateFormatParts.parse( ( SimpleDateFormat )DateFormat.getTimeInstance( DateFormat.SHORT, locale ) );
      }
    }
  }

  @Override
  void writeStyle() throws XMLStreamException, ReportException
  {
    super.writeStyle();
  }

  @Override
  void writeContent() throws XMLStreamException, ReportException
  {
    writeParts( getWriter(), formats );
    super.writeContent();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ( ( formats == null ) ? 0 : formats.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    // The base comparison runs first; the part lists are compared afterwards, with null matching
    // only null.
    if( !super.equals( obj ) )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    TimeStyle other = ( TimeStyle )obj;
    if( formats == null )
    {
      if( other.formats != null )
      {
        return false;
      }
    }
    else if( !formats.equals( other.formats ) )
    {
      return false;
    }
    return true;
  }

}
