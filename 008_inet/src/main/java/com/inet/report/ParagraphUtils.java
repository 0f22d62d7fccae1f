/*
 * Validates, resolves, describes and sets the five paragraph settings of an element: first-line
 * indent, left and right indent, and absolute and relative line spacing. The check methods throw
 * for negative values, except for the marker values Integer.MIN_VALUE and -Double.MAX_VALUE. The
 * resolve methods combine each constant with its optional formula through resolve. describe and
 * describeWithNames list the constants that differ from their defaults and then every formula, and
 * setAttribute parses a string value by its ParagraphProps key.
 */
package com.inet.report;

public final class ParagraphUtils extends FormulaFieldBase
{
  /**
   * The first-line indent accepts negative values, unlike the two other indents.
   */
  static void checkFirstLine( ReportContext2 context, int param )
  {
    // every value is allowed
  }

  static void checkLeftIndent( ReportContext2 context, int param )
  {
    if( param < 0 )
    {
      throw ArgumentExceptions.negativeParamException( context.getEngine(), "leftIndent", param );
    }
  }

  static void checkRightIndent( ReportContext2 context, int param )
  {
    if( param < 0 )
    {
      throw ArgumentExceptions.negativeParamException( context.getEngine(), "rightIndent", param );
    }
  }

  static void checkLineSpacingAbsolute( ReportContext2 context, int param )
  {
    // Integer.MIN_VALUE is the one negative value let through, the same set setAttribute accepts.
    if( (param < 0) && (param != Integer.MIN_VALUE) )
    {
      throw ArgumentExceptions.negativeParamException( context.getEngine(), "lineSpacingAbsolute", param );
    }
  }

  static void checkLineSpacingRelative( ReportContext2 context, double param )
  {
    // A negative value is rejected unless it lies within 0.001 of -Double.MAX_VALUE; the error
    // passes the value as text to invalidArgumentException rather than using the
    // negative-parameter message.
    if( (param < 0) && (Math.abs( param - -Double.MAX_VALUE ) > 0.001) )
    {
      throw ArgumentExceptions.invalidArgumentException( context.getEngine(), Double.toString( param ),
                                                         "lineSpacingRelative" );
    }
  }

  /**
   * returns the used indentFirstLine
   * 
   * @param context the describing context
   * @param props the paragraph properties
   * @return the used indentFirstLine
   */
  public static int resolveFirstLineIndent( ReportContext2 context, ParagraphProperties props )
  {
    // props must also be an Element, because its field is passed on; any other implementation
    // makes the cast throw ClassCastException, and the same holds for every resolve method here.
    return resolve( context, props.getFirstLineIndentFormula(), props.getFirstLineIndent(), ((Element)props).getField() );
  }

  /**
   * returns the used leftIndent
   * 
   * @param context the describing context
   * @param props the paragraph properties
   * @return the used leftIndent
   */
  public static int resolveLeftIndent( ReportContext2 context, ParagraphProperties props )
  {
    return resolve( context, props.getLeftIndentFormula(), props.getLeftIndent(), ((Element)props).getField() );
  }

  /**
   * returns the used rightIndent
   * 
   * @param context the describing context
   * @param props the paragraph properties
   * @return the used rightIndent
   */
  public static int resolveRightIndent( ReportContext2 context, ParagraphProperties props )
  {
    return resolve( context, props.getRightIndentFormula(), props.getRightIndent(), ((Element)props).getField() );
  }

  /**
   * returns the used lineSpacingAbsolute
   * 
   * @param context the describing context
   * @param props the paragraph properties
   * @return the used lineSpacingAbsolute
   */
  public static int resolveLineSpacingAbsolute( ReportContext2 context, ParagraphProperties props )
  {
    return resolve( context, props.getLineSpacingAbsoluteFormula(), props.getLineSpacingAbsolute(), ((Element)props) //
        .getField() );
  }

  /**
   * returns the used lineSpacingRelative
   * 
   * @param context the describing context
   * @param props the paragraph properties
   * @return the used lineSpacingRelative
   */
  public static double resolveLineSpacingRelative( ReportContext2 context, ParagraphProperties props )
  {
    // Resolved the same way as the integer settings, but as a double.
    return resolve( context, props.getLineSpacingRelativeFormula(), props.getLineSpacingRelative(), ((Element)props)
        .getField() );
  }

  /**
   * Describe the properties into a buffer
   * 
   * @param props properties to describe
   * @param buffer buffer
   * @param spaces identation
   */
  public static void describe( ParagraphProperties props, StringBuffer buffer, int spaces )
  {
    // Each constant is written only if it differs from the default registered under its property
    // id, and the labels are readable text.
    if( !Element.defaultValues.isDefault( 1062, props.getFirstLineIndent() ) )
    {
      DescriptionUtils.appendLine( buffer, spaces, "indent first line", DescriptionUtils.toText( props.getFirstLineIndent() ) );
    }
    if( !Element.defaultValues.isDefault( 1063, props.getLeftIndent() ) )
    {
      DescriptionUtils.appendLine( buffer, spaces, "left indent", DescriptionUtils.toText( props.getLeftIndent() ) );
    }
    if( !Element.defaultValues.isDefault( 1064, props.getRightIndent() ) )
    {
      DescriptionUtils.appendLine( buffer, spaces, "right indent", DescriptionUtils.toText( props.getRightIndent() ) );
    }
    if( !Element.defaultValues.isDefault( 121212, props.getLineSpacingRelative() ) )
    {
      // The relative spacing is written only while the absolute spacing holds Integer.MIN_VALUE.
      if( props.getLineSpacingAbsolute() == Integer.MIN_VALUE )
      {
        DescriptionUtils.appendLine( buffer, spaces, "line spacing relative", DescriptionUtils.toText( props.getLineSpacingRelative() ) );
      }
    }
    if( !Element.defaultValues.isDefault( 121213, props.getLineSpacingAbsolute() ) )
    {
      // The absolute spacing is written only when the relative one lies within 0.01 of
      // -Double.MAX_VALUE, a wider tolerance than the 0.001 used by checkLineSpacingRelative.
      if( Math.abs( props.getLineSpacingRelative() - -Double.MAX_VALUE ) < 0.01 )
      {
        DescriptionUtils.appendLine( buffer, spaces, "line spacing absolute", DescriptionUtils.toText( props.getLineSpacingAbsolute() ) );
      }
    }
    // Formulas follow all constants and are described whatever the constant's value.
    if( props.getFirstLineIndentFormula() != null )
    {
      props.getFirstLineIndentFormula().describe( buffer, spaces, "indent first line" );
    }
    if( props.getLeftIndentFormula() != null )
    {
      props.getLeftIndentFormula().describe( buffer, spaces, "left indent" );
    }
    if( props.getRightIndentFormula() != null )
    {
      props.getRightIndentFormula().describe( buffer, spaces, "right indent" );
    }
    if( props.getLineSpacingAbsoluteFormula() != null )
    {
      props.getLineSpacingAbsoluteFormula().describe( buffer, spaces, "line spacing absolute" );
    }
    if( props.getLineSpacingRelativeFormula() != null )
    {
      props.getLineSpacingRelativeFormula().describe( buffer, spaces, "line spacing relative" );
    }
  }

  /**
   * Describe the properties into a buffer using the property names
   * 
   * @param props properties to describe
   * @param buffer buffer
   * @param spaces indentation
   */
  public static void describeWithNames( ParagraphProperties props, StringBuffer buffer, int spaces )
  {
    // Same checks and order as describe, but the constants are labelled with ParagraphProps names,
    // so renaming an enum constant changes this output as well as the keys setAttribute accepts.
    if( !Element.defaultValues.isDefault( 1062, props.getFirstLineIndent() ) )
    {
      DescriptionUtils.appendNamedLine( buffer, spaces, ParagraphProps.IndentFirstLine.name(), DescriptionUtils.toText( props.getFirstLineIndent() ) );
    }
    if( !Element.defaultValues.isDefault( 1063, props.getLeftIndent() ) )
    {
      DescriptionUtils.appendNamedLine( buffer, spaces, ParagraphProps.LeftIndent.name(), DescriptionUtils.toText( props.getLeftIndent() ) );
    }
    if( !Element.defaultValues.isDefault( 1064, props.getRightIndent() ) )
    {
      DescriptionUtils.appendNamedLine( buffer, spaces, ParagraphProps.RightIndent.name(), DescriptionUtils.toText( props.getRightIndent() ) );
    }
    if( !Element.defaultValues.isDefault( 121212, props.getLineSpacingRelative() ) )
    {
      if( props.getLineSpacingAbsolute() == Integer.MIN_VALUE )
      {
        DescriptionUtils.appendNamedLine( buffer, spaces, ParagraphProps.LineSpacingRelative.name(),
                                       DescriptionUtils.toText( props.getLineSpacingRelative() ) );
      }
    }
    if( !Element.defaultValues.isDefault( 121213, props.getLineSpacingAbsolute() ) )
    {
      if( Math.abs( props.getLineSpacingRelative() - -Double.MAX_VALUE ) < 0.01 )
      {
        DescriptionUtils.appendNamedLine( buffer, spaces, ParagraphProps.LineSpacingAbsolute.name(),
                                       DescriptionUtils.toText( props.getLineSpacingAbsolute() ) );
      }
    }
    if( props.getFirstLineIndentFormula() != null )
    {
      // Formulas keep the readable labels even here.
      props.getFirstLineIndentFormula().describeWithName( buffer, spaces, "indent first line" );
    }
    if( props.getLeftIndentFormula() != null )
    {
      props.getLeftIndentFormula().describeWithName( buffer, spaces, "left indent" );
    }
    if( props.getRightIndentFormula() != null )
    {
      props.getRightIndentFormula().describeWithName( buffer, spaces, "right indent" );
    }
    if( props.getLineSpacingAbsoluteFormula() != null )
    {
      props.getLineSpacingAbsoluteFormula().describeWithName( buffer, spaces, "line spacing absolute" );
    }
    if( props.getLineSpacingRelativeFormula() != null )
    {
      props.getLineSpacingRelativeFormula().describeWithName( buffer, spaces, "line spacing relative" );
    }
  }

  /**
   * The enum used for the setAttribute methode.
   */
  public enum ParagraphProps
  {
    /**
     * setAttribute maps keys to these constants by exact name through valueOf; DefaultAttribute is
     * also the fallback for any other key.
     */
    DefaultAttribute, IndentFirstLine, LeftIndent, RightIndent, LineSpacingRelative, LineSpacingAbsolute
  }

  /**
   * Set the attribute with the given key to the given element
   * 
   * @param props that what should changed
   * @param key the name of the attribute name
   * @param value the value of the attribute
   */
  public static void setAttribute( ParagraphProperties props, String key, String value )
  {
    // A null value leaves props unchanged for every key.
    if( value == null )
    {
      return;
    }
    ParagraphProps keyEnum = ParagraphProps.DefaultAttribute;
    try
    {
      // An unknown key makes valueOf throw IllegalArgumentException, which is caught so
      // DefaultAttribute stays.
      keyEnum = ParagraphProps.valueOf( key );
    }
    catch( IllegalArgumentException iae )
    {
      // do nothing, defaultAttribute stays
    }

    switch( keyEnum )
    {
      case IndentFirstLine :
        // Any int is accepted here, while a non-numeric value throws NumberFormatException out of
        // this method, as it does for every numeric key.
        props.setFirstLineIndent( Integer.parseInt( value ) );
        break;

      case LeftIndent :
        int left = Integer.parseInt( value );
        // A negative indent is ignored silently instead of being rejected as the check methods do,
        // so -5 leaves the old value in place.
        if( left >= 0 )
        {
          props.setLeftIndent( left );
        }
        break;

      case RightIndent :
        int right = Integer.parseInt( value );
        if( right >= 0 )
        {
          props.setRightIndent( right );
        }
        break;

      case LineSpacingAbsolute :
        int absSpacing = Integer.parseInt( value );
        // Accepts zero and above plus Integer.MIN_VALUE, matching checkLineSpacingAbsolute.
        if( (absSpacing >= 0) || (absSpacing == Integer.MIN_VALUE) )
        {
          props.setLineSpacingAbsolute( absSpacing );
        }
        break;

      case LineSpacingRelative :
        double relSpacing = Double.parseDouble( value );
        // !(relSpacing < 0) admits zero, positive values and NaN, and among negatives only exactly
        // -Double.MAX_VALUE passes, with no tolerance; for example 1.5 is set and -2 is ignored.
        if( !(relSpacing < 0) || (relSpacing == -Double.MAX_VALUE) )
        {
          props.setLineSpacingRelative( Double.parseDouble( value ) );
        }
        break;

      case DefaultAttribute :
        // Other keys, including the literal DefaultAttribute, go to the element's own
        // setAttribute, and props that are not an Element ignore them.
        if( props instanceof Element )
        {
          ( (Element)props ).setAttribute( key, value );
        }
        break;
    }
  }
}
