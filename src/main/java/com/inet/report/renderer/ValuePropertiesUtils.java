/*
 * Resolves the display settings of a value element, such as currency symbol and position,
 * date-time order and separator, boolean output type, clipping and suppress-if-zero. Each eval
 * method passes three things to an evaluator inherited from PropertiesUtils: the property's
 * formula, its stored value and the element's field. getBooleanOutputText then turns a boolean
 * output format code and a value into text for a locale.
 */
package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.PropertiesUtils;
import com.inet.report.ValueProperties;
import com.inet.report.i18n.Msg;

import java.util.Locale;

public class ValuePropertiesUtils extends PropertiesUtils
{

  public static String evalCurrencySymbol( ValueProperties prop )
  {
    // The cast to Element means every prop passed to these methods must also be an Element,
    // otherwise a ClassCastException is thrown before any evaluation.
    return evalStringProperty( prop.getCurrencySymbolFormula(), prop.getCurrencySymbol(), ((Element)prop).getField() );
  }

  public static int evalCurrencyPosition( ValueProperties prop )
  {
    return evalIntegerProperty( prop.getCurrencyPositionFormula(), prop.getCurrencyPosition(), ((Element)prop).getField() );
  }

  public static int evalBooleanFormatType( ValueProperties prop )
  {
    return evalIntegerProperty( prop.getBooleanFormatOutputTypeFormula(), prop.getBooleanFormatOutputType(),
                                ((Element)prop).getField() );
  }

  public static boolean evalAllowFieldClipping( ValueProperties prop )
  {
    return evalBooleanProperty( prop.getAllowFieldClippingFormula(), prop.isAllowFieldClipping(), ((Element)prop).getField() );
  }

  public static boolean evalSuppressIfZero( ValueProperties prop )
  {
    return evalBooleanProperty( prop.getSuppressIfZeroFormula(), prop.getSuppressIfZero(), ((Element)prop).getField() );
  }

  public static int evalDateTimeOrder( ValueProperties prop )
  {
    return evalIntegerProperty( prop.getDateTimeOrderFormula(), prop.getDateTimeOrder(), ((Element)prop).getField() );
  }

  public static String evalDateTimeSeparator( ValueProperties prop )
  {
    return evalStringProperty( prop.getDateTimeSeparatorFormula(), prop.getDateTimeSeparator(), ((Element)prop).getField() );
  }

  public static int evalCurrencySymbolType( ValueProperties prop )
  {
    return evalIntegerProperty( prop.getCurrencySymbolTypeFormula(), prop.getCurrencySymbolType(), ((Element)prop).getField() );
  }


  /**
   * Returns the boolean output text for a given boolean value and format.
   * 
   * @param locale
   *            The locale to be used
   * @param format 
   *            The boolean output format type (0 to 4)
   * @param value
   *            The boolean value to output
   * @return The boolean output text
   * @throws IllegalArgumentException 
   *            Throws an {@link IllegalArgumentException} if the given format is unknown.
   */
  public static String getBooleanOutputText( Locale locale, int format, boolean value ) throws IllegalArgumentException
  {
    // Cases 0 to 3 each pick one of two message keys and localize it with Msg for the given
    // locale, so format 2 with value false returns Msg.getMsg( locale, "No" ).
    switch( format )
    {
      case 0:
        return value ? Msg.getMsg( locale, "True" ) : Msg.getMsg( locale, "False" );
      case 1:
        return value ? Msg.getMsg( locale, "T" ) : Msg.getMsg( locale, "F" );
      case 2:
        return value ? Msg.getMsg( locale, "Yes" ) : Msg.getMsg( locale, "No" );
      case 3:
        return value ? Msg.getMsg( locale, "Y" ) : Msg.getMsg( locale, "N" );
      case 4:
        // Format 4 ignores the locale and always yields the digits "1" or "0".
        return value ? "1" : "0";
      default:
        // Any code outside 0 to 4, including negative values, is rejected here rather than mapped
        // to a default text.
        throw new IllegalArgumentException( "Unknown boolean output format: " + format );
    }
  }

}
