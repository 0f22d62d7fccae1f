/*
 * Splits a SimpleDateFormat pattern into runs of letters and literal text, and gives each run an
 * ident that says which date or time part it is and how long it is written. parse makes two
 * passes. The first groups equal consecutive pattern letters, and quoted or non-letter characters,
 * into DateTimeField objects tagged with a DateFormat field constant or SEPARATOR. The second
 * replaces each DateFormat constant with one of the length-aware constants declared here and drops
 * fields it has no mapping for, keeping pattern order.
 */
package com.inet.report.renderer.od.ods;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for parsing java date/time format string for ODF.
 */
class OdDateTimeParser
{

  /**
   * The idents start at 1001, so they stay apart from the DateFormat field constants that the
   * first pass of parse stores in the same ident slot; the second switch in parse uses both kinds
   * as case labels, which Java only allows when they differ.
   */
  static final int HOURS = 1001; //h

  static final int HOURS_LONG = 1002; //hh

  static final int MINUTES = 1003; //m

  static final int MINUTES_LONG = 1004; //mm

  static final int SECONDS = 1005; //s

  static final int SECONDS_LONG = 1006; //ss

  static final int AM_PM = 1007; //a

  static final int DAY = 1008; //d

  static final int DAY_LONG = 1009; //dd

  static final int DAY_OF_WEEK = 1010; //E

  static final int DAY_OF_WEEK_LONG = 1011; //EEEE

  static final int MONTH = 1012; //M

  static final int MONTH_LONG = 1013; //MM

  static final int MONTH_TEXT = 1014; //MMM

  static final int MONTH_TEXT_LONG = 1015; //MMMMM

  static final int YEAR = 1016; //y -> yy

  static final int YEAR_LONG = 1017; //yyy

  static final int ERA = 1018; //G

  static final int ERA_LONG = 1019; //GGGG

  static final int SEPARATOR = 1020;

  /**
   * One run of the pattern: ident first holds a DateFormat constant or SEPARATOR and is later
   * replaced by parse, while buffer collects the raw pattern characters of the run, quote
   * characters included.
   */
  static class DateTimeField
  {
    private int ident;

    private StringBuilder buffer = new StringBuilder();

    DateTimeField( int ident, String text )
    {
      this.ident = ident;
      if( text != null )
      {
        buffer.append( text );
      }
    }

    DateTimeField( int ident )
    {
      this( ident, null );
    }

    int getIdent()
    {
      return ident;
    }

    void setIdent( int ident )
    {
      this.ident = ident;
    }

    String getText()
    {
      if( this.buffer != null )
      {
        return buffer.toString();
      }
      return null;
    }

    int getSize()
    {
      return this.buffer.length();
    }

    void append( char c )
    {
      buffer.append( c );
    }

    /**
     * Hash and equality use the buffer text and the ident, so fields parsed from equal patterns
     * compare equal and lists of them can be compared by value.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ( ( buffer == null ) ? 0 : buffer.toString().hashCode() );
      result = prime * result + ident;
      return result;
    }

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
      DateTimeField other = (DateTimeField)obj;
      if( this.buffer == null )
      {
        if( other.buffer != null )
        {
          return false;
        }
      }
      else if( other.buffer == null )
      {
        if( this.buffer != null )
        {
          return false;
        }
      }
      else if( !this.buffer.toString().equals( other.buffer.toString() ) )
      {
        return false;
      }
      if( this.ident != other.ident )
      {
        return false;
      }
      return true;
    }

  }

  /**
   * Returns -1 for any character that is not a listed pattern letter, and parse then treats that
   * character as literal text.
   */
  private static int getFieldIdent( char c )
  {
    switch( c )
    {
      case 'G':
        return DateFormat.ERA_FIELD;
      case 'y':
        return DateFormat.YEAR_FIELD;
      case 'M':
        return DateFormat.MONTH_FIELD;
      case 'w':
        return DateFormat.WEEK_OF_YEAR_FIELD;
      case 'W':
        return DateFormat.WEEK_OF_MONTH_FIELD;
      case 'D':
        return DateFormat.DAY_OF_YEAR_FIELD;
      case 'd':
        return DateFormat.DATE_FIELD;
      case 'F':
        return DateFormat.DAY_OF_WEEK_IN_MONTH_FIELD;
      case 'E':
        return DateFormat.DAY_OF_WEEK_FIELD;
      case 'a':
        return DateFormat.AM_PM_FIELD;
      case 'H':
        return DateFormat.HOUR_OF_DAY0_FIELD;
      case 'k':
        return DateFormat.HOUR_OF_DAY1_FIELD;
      case 'K':
        return DateFormat.HOUR1_FIELD;
      case 'h':
        return DateFormat.HOUR0_FIELD;
      case 'm':
        return DateFormat.MINUTE_FIELD;
      case 's':
        return DateFormat.SECOND_FIELD;
      case 'S':
        return DateFormat.MILLISECOND_FIELD;
      case 'z':
        return DateFormat.TIMEZONE_FIELD;
    }
    return -1;
  }

  static List<DateTimeField> parse( SimpleDateFormat format )
  {

    String patternTxt = format.toPattern();
    char last = 0;

    List<DateTimeField> list = new ArrayList<DateTimeField>();
    DateTimeField currentField = null;
    boolean isText = false;

    for( int i = 0; i < patternTxt.length(); i++ )
    {
      char c = patternTxt.charAt( i );
      // A new run begins whenever the character changes outside quoted text, while inside quotes
      // every character, letters included, stays in one run. Example: "d 'de' MMMM" yields "d", "
      // ", "'de'", " ", "MMMM", because the opening quote differs from the space and the space
      // after the closing quote differs from the quote.
      if( last != 0 && c != last && !isText )
      {
        list.add( currentField );
        currentField = null;
      }
      // The quote is toggled before it is appended, so both quote characters land in the separator
      // text; a doubled quote "''" toggles twice and stays one run.
      if( c == '\'' )
      {
        if( isText )
        {
          isText = false;
        }
        else
        {
          isText = true;
        }
      }
      int ident = getFieldIdent( c );
      if( isText || ident < 0 )
      {
        if( currentField == null )
        {
          currentField = new DateTimeField( SEPARATOR );
        }
        currentField.append( c );
      }
      else
      {
        if( currentField == null )
        {
          currentField = new DateTimeField( ident );
        }
        currentField.append( c );
      }
      last = c;
    }
    // Flushes the final run, which the loop only pushes once a later character differs.
    list.add( currentField );

    List<DateTimeField> retList = new ArrayList<DateTimeField>();
    for( DateTimeField field : list )
    {
      int ident = field.getIdent();
      int size = field.getSize();
      // Run length picks the ident. Example: "MM" (size 2) becomes MONTH_LONG and "MMM" becomes
      // MONTH_TEXT, while "yy" stays YEAR and "yyyy" becomes YEAR_LONG; SEPARATOR runs pass
      // through unchanged.
      switch( ident )
      {

        case SEPARATOR:
          break;

        case DateFormat.YEAR_FIELD:
          if( size > 2 )
          {
            field.setIdent( YEAR_LONG );
          }
          else
          {
            field.setIdent( YEAR );
          }
          break;

        case DateFormat.DATE_FIELD:
          if( size > 1 )
          {
            field.setIdent( DAY_LONG );
          }
          else
          {
            field.setIdent( DAY );
          }
          break;

        case DateFormat.MONTH_FIELD:
          if( size > 3 )
          {
            field.setIdent( MONTH_TEXT_LONG );
          }
          else if( size == 3 )
          {
            field.setIdent( MONTH_TEXT );
          }
          else if( size == 2 )
          {
            field.setIdent( MONTH_LONG );
          }
          else if( size == 1 )
          {
            field.setIdent( MONTH );
          }
          break;

        case DateFormat.ERA_FIELD:
          if( size >= 4 )
          {
            field.setIdent( ERA_LONG );
          }
          else
          {
            field.setIdent( ERA );
          }
          break;

        // E to EEE give DAY_OF_WEEK; EEEE or longer gives DAY_OF_WEEK_LONG.
        case DateFormat.DAY_OF_WEEK_FIELD:
          if( size > 3 )
          {
            field.setIdent( DAY_OF_WEEK_LONG );
          }
          else
          {
            field.setIdent( DAY_OF_WEEK );
          }
          break;

        // Runs of 'H' and of 'h' both end up as HOURS or HOURS_LONG, so the 24-hour and 12-hour
        // letters are not told apart here.
        case DateFormat.HOUR_OF_DAY0_FIELD:
        case DateFormat.HOUR0_FIELD:
          if( size > 1 )
          {
            field.setIdent( HOURS_LONG );
          }
          else
          {
            field.setIdent( HOURS );
          }
          break;

        case DateFormat.MINUTE_FIELD:
          if( size > 1 )
          {
            field.setIdent( MINUTES_LONG );
          }
          else
          {
            field.setIdent( MINUTES );
          }
          break;

        case DateFormat.SECOND_FIELD:
          if( size > 1 )
          {
            field.setIdent( SECONDS_LONG );
          }
          else
          {
            field.setIdent( SECONDS );
          }
          break;

        case DateFormat.AM_PM_FIELD:
          field.setIdent( AM_PM );
          break;

        // Letters such as 'S', 'z', 'k', 'K', 'w' or 'D' have no case, so continue leaves their
        // runs out of the returned list, while the literal text around them is kept.
        default:
          continue;
      }
      retList.add( field );
    }
    return retList;
  }

}
