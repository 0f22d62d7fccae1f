package com.inet.report.util;

import com.inet.report.DefaultValue;
import com.inet.report.FormulaRange;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Utility class with functions for prompt values.
 *
 */
public class PromptUtils
{

   /**
    * prevent instantiation 
    */
   private PromptUtils()
   {
   }

   /**
    * Create a prompt for parsing for an list of values.
    * 
    * @param values values to parse 
    * @param typ type of values 
    * @return an parsable prompt or an empty array
    */
   public static String[] defaultPromptValues( Object[] values, int typ )
   {
      if( values == null )
      {
         return new String[0];
      }
      String[] ret = new String[values.length];
      for( int i = 0; i < ret.length; i++ )
      {
         ret[i] = parsePrompt( values[i], typ, true );
      }
      return ret;
   }

   /**
    * Sets the default prompt values according to the data type
    *
    * @param val not used, the default value depends only on the data type.
    * @param typ the datatype which prompt is wanted.
    * @return default value as string for runtime parser.
    */
   public static String setDefaultPrompt( Object val, int typ )
   {

      // Types without a case keep the empty string, which is quoted as ''.
      Object recentVal = "";

      // typ % 128 removes the range flag 0x80; an array flag 0x100 remains, so array types fall
      // through to the empty default.
      switch( typ % 128 )
      {
         case 6 :
         case 7 :
            recentVal = new Double( 0d );
            break;
         case 8 : //boolean
            recentVal = Boolean.TRUE;
            break;
         case 9 : //date
            // Date, timestamp and time defaults use the current moment.
            recentVal = new Date( System.currentTimeMillis() );
            break;
         case 10 : //dateTime
            recentVal = new Timestamp( System.currentTimeMillis() );
            break;
         case 11 : //string
            recentVal = new String( "" );
            break;
         case 15 : //time
            recentVal = new Time( System.currentTimeMillis() );
            break;
      }
      return parsePrompt( recentVal, typ );
   }

   /**
    * parses the datatype to a string for the prompt.
    * 
    * @param prompt the recent datatype object.
    * @param typ the datatype specified by fields.
    * @return prompt as string.
    */
   public static String parsePrompt( Object prompt, int typ )
   {
      return parsePrompt( prompt, typ, false );
   }

   /**
    * parses the datatype to a string for the prompt.
    * 
    * @param prompt the recent datatype object.
    * @param typ the datatype specified by fields.
    * @param isArray for array like values the encoding might be different 
    * @return prompt as string.
    */
   public static String parsePrompt( Object prompt, int typ, boolean isArray )
   {

      if( prompt instanceof DefaultValue )
      {
         // Unwraps the value; the isArray flag is not passed on.
         return parsePrompt( ( (DefaultValue)prompt ).getValue(), typ );
      }

      if( prompt instanceof java.util.Date )
      {
         String retstr = "";

         // Because typ % 128 is at most 127, only 9, 10 and 15 can match, and the 265, 266 and 271
         // cases are never reached; any other type gives an empty string.
         switch( typ % 128 )
         {
            case 10 :
            case 266 :
               // Type 10 (dateTime, see setDefaultPrompt) is written as Time(...), and type 15
               // (time) as DateTime(...).
               SimpleDateFormat sdf = new SimpleDateFormat( "H, m, s" );
               retstr = "Time(" + sdf.format( prompt ) + ")";
               break;
            case 15 :
            case 271 :
               sdf = new SimpleDateFormat( "yyyy, MM, dd, H, m, s" );
               retstr = "DateTime(" + sdf.format( prompt ) + ")";
               break;
            case 9 :
            case 265 :
               sdf = new SimpleDateFormat( "yyyy, MM, dd" );
               retstr = "Date(" + sdf.format( prompt ) + ")";
               break;
         }
         return retstr;
      }

      // Each element is encoded with isArray set; for example, {"a","b"} becomes ['a','b'].
      if( prompt instanceof Object[] )
      {
         Object[] parr = (Object[])prompt;
         StringBuilder sb = new StringBuilder( "[" );
         for( int i = 0; i < parr.length; i++ )
         {
            Object promptPart = parr[i];
            if( i != 0 )
            {
               sb.append( "," );
            }
            sb.append( parsePrompt( promptPart, typ, true ) );
         }
         sb.append( "]" );
         return sb.toString();
      }

      if( prompt instanceof String )
      {
         // Single quotes are doubled so the value stays inside the quoted literal; for example,
         // it's becomes 'it''s'.
         String fcs = ( (String)prompt ).replace( "'", "''" );
         return '\'' + fcs + '\'';
      }

      if( prompt instanceof FormulaRange )
      {
         String consign;
         FormulaRange fcr = (FormulaRange)prompt;

         // A missing bound makes a one-sided range; the trailing underscore marks an excluded
         // limit, for example " upto_ 5" means below 5.
         if( fcr.getFrom() == null )
         {
            //Only to Functionaltity
            consign = " upto" + ( fcr.isHighLimitIncluded() ? " " : "_ " );
            return consign + parsePrompt( fcr.getTo(), typ % 128, isArray || fcr.getTo() instanceof String );
         }
         else if( fcr.getTo() == null )
         {
            //Only AfterFrom Functionaltity
            consign = " upfrom" + ( fcr.isLowLimitIncluded() ? " " : "_ " );
            return consign + parsePrompt( fcr.getFrom(), typ % 128, isArray || fcr.getFrom() instanceof String );
         }
         else
         {
            //both From and To exist
            consign = ( fcr.isLowLimitIncluded() ? " " : " _" ) + "to" + ( fcr.isHighLimitIncluded() ? " " : "_ " );
            return parsePrompt( fcr.getFrom(), typ % 128, isArray || fcr.getFrom() instanceof String ) +
                   consign + parsePrompt( fcr.getTo(), typ % 128, isArray || fcr.getTo() instanceof String );
         }
      }
      else if( prompt instanceof byte[] )
      {
         // Relies on a Base64 class in this package, which is not java.util.Base64.
         return Base64.encodeBytes( (byte[])prompt );
      }

      //Numbers(currenc, fixed, percent etc.)and boolean
      return String.valueOf( prompt );
   }

   /**
    * Creates the std-prompt values.
    *
    * @return default value as string for runtime parser.
    */
   public static String defaultPrompt( Object prompt, int typ )
   {
      // A null value gives the default prompt for the type.
      if( prompt != null )
      {
         return parsePrompt( prompt, typ );
      }
      else
      {
         return setDefaultPrompt( prompt, typ );
      }
   }

   /**
    * Is the datatype an array.
    *
    * @param typ the datatype.
    * @return true if the datatype is an array.
    */
   public static final boolean isArray( int typ )
   {
      // Negative types are never arrays or ranges, although their bit 0x100 or 0x80 may be set.
      if( typ < 0 )
      {
         return false;
      }
      if( ( typ & 0x100 ) > 0 )
      {
         return true;
      }
      return false;
   }

   /**
    * Is the datatype a range.
    *
    * @param typ the datatype.
    * @return true if the datatype is a range.
    */
   public static final boolean isRange( int typ )
   {
      if( typ < 0 )
      {
         return false;
      }
      if( ( typ & 0x80 ) > 0 )
      {
         return true;
      }
      return false;
   }
}
