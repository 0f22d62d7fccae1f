package com.inet.report;

/**
 * This class provide definition and formatting for {@link TextInterpretationProperties}.
 *
 */
public class TextInterpretationFormatter extends FormulaEvaluator
{

  /**
   * Defaults for the text interpretation, stored under key 1061 with a default of 0.
   */
  private static final com.inet.report.list.PropertyMap interpretationDefaults = new com.inet.report.list.PropertyMap();

  static
  {
    // default value of the text interpretation
    interpretationDefaults.put( 1061, Integer.valueOf( 0 ) );
  }

  /**
   * Generate the xml tags for this elements text interpretation properties.
   *
   * @param properties the properties
   * @param sb the text buffer
   * @param depth the indent depth
   */
  public static void appendTextInterpretation( TextInterpretationProperties properties, StringBuffer sb, int depth )
  {
    int textInterpretation = properties.getTextInterpretation();
    // The value is written only when it differs from the default, which keeps the XML short.
    if( !interpretationDefaults.matchesInt( 1061, textInterpretation ) )
    {
      XmlWriter.appendValueElement( sb, depth, Element.TextAttribute2.TextInterpretation.name(), XmlWriter.intToString(textInterpretation) );
    }
    FormulaField textInterpretationFormula = properties.getTextInterpretationFormula();
    if( textInterpretationFormula != null )
    {
      // The formula is written independently of the fixed value, so both can appear.
      textInterpretationFormula.saveProperty( sb, depth, "text interpretation" );
    }
    String baseUrl = properties.getBaseUrl();
    if( baseUrl != null )
    {
      XmlWriter.appendValueElement( sb, depth, Element.TextAttribute2.BaseUrl.name(), baseUrl );
    }
    FormulaField baseUrlFormula = properties.getBaseUrlFormula();
    if( baseUrlFormula != null )
    {
      baseUrlFormula.saveProperty( sb, depth, "base url" );
    }
  }

  /**
   * Gets the base url for a text interpretation field element.
   *
   * @param field the field element
   * @return the evaluated base url
   */
  public static String describeTextInterpretation( FieldElement field )
  {
    // The formula, the fixed base url and the element's field are all handed to evaluateString
    // together.
    return evaluateString( field.getBaseUrlFormula(), field.getBaseUrl(), field.getField() );
  }

}
