package com.inet.report;

import com.inet.report.parser.NodeParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Utility class for text properties.
 */
public final class TextPropertyUtils extends FormulaEvaluator
{

  /**
   * Defines attributes for text properties
   */
  public static enum TextPropertyAttribute
  {
    /**
     * default, e.g. in case enum can not converted from string
     */
    DefaultAttribute,

    /**
     * Glyph Orientation
     */
    GlyphOrientation,

    /**
     * Text Rotation
     */
    TextRotation,
  }

  /**
   * check constants
   * 
   * @param glyphOrientation the value to test
   * @throws IllegalArgumentException if the value in invalid
   */
  static void checkGlyphOrientation( int glyphOrientation ) throws IllegalArgumentException
  {
    // The accepted values 0 to 4 are the ones parseGlyphOrientation and writeTextProperties map to
    // names.
    switch( glyphOrientation )
    {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        break; // these are OK
      default:
        throw ErrorFactory.invalidPropertyException( "GlyphOrientation", glyphOrientation, null );
    }
  }

  /**
   * Check the text rotation.
   *
   * @param rotation the value to test
   * @throws IllegalArgumentException if the value in invalid
   */
  static void checkTextRotation( int rotation ) throws IllegalArgumentException
  {
    // Only right angles are accepted, so 45 throws.
    switch( rotation )
    {
      case 0:
      case 90:
      case 180:
      case 270:
        break; // these are OK
      default:
        throw ErrorFactory.invalidPropertyException( "TextRotation", rotation, null );
    }
  }

  /**
   * Returns the glyph orientation
   * 
   * @param textProperties the text properties
   * @return default = 0, right = 1, left = 2, down=3, up=4
   */
  public static int glyphOrientationOf( TextProperties textProperties )
  {
    int glyphOrientation;
    glyphOrientation = evaluateInt( textProperties.getGlyphOrientationFormula(), textProperties.getGlyphOrientation(), ((Element)textProperties).getField() );
    return glyphOrientation;
  }

  /**
   * Returns the text rotation.
   * 
   * @param textProperties the text properties
   * @return the text rotation in degree
   */
  public static int textRotationOf( TextProperties textProperties )
  {
    return evaluateInt( textProperties.getTextRotationFormula(), textProperties.getTextRotation(), ((Element)textProperties).getField() );
  }

  /**
   * Applies an attribute value to the text properties.
   * 
   * @param model the text properties
   * @param attId the attribute id, 1009 for the text rotation or 1110 for the glyph orientation
   * @param value value
   */
  static void applyAttribute( TextProperties model, int attId, String value )
  {
    // Any other attribute id is ignored. A non-numeric rotation throws NumberFormatException from
    // parseInt.
    switch( attId )
    {
      case 1009:
        model.setTextRotation( Integer.parseInt( value ) );
        break;
      case 1110:
        model.setGlyphOrientation( parseGlyphOrientation( value ) );
        break;
    }
  }

  /**
   * Write out the text properties.
   *
   * @param prop the text properties
   * @param writer writer
   * @param depth the indent depth
   */
  static void writeTextProperties( TextProperties prop, PrintWriter writer, int depth )
  {
    String indent = BaseUtils.getSpaces( depth );
    int numChildrenTabs = depth + 1;
    StringBuffer buff = new StringBuffer();
    // The default 0 is not written. An out-of-range value is written as "unknown", which
    // parseGlyphOrientation reads back as 0.
    if( prop.getGlyphOrientation() != 0 )
    {
      String value;
      switch( prop.getGlyphOrientation() )
      {
        case 1:
          value = "right";
          break;
        case 2:
          value = "left";
          break;
        case 4:
          value = "up";
          break;
        case 3:
          value = "down";
          break;
        default:
          value = "unknown";
          break;
      }
      XmlWriter.appendValueElement( buff, numChildrenTabs, TextPropertyAttribute.GlyphOrientation.name(), value );
    }
    if( prop.getTextRotation() != 0 )
    {
      XmlWriter.appendValueElement( buff, numChildrenTabs, TextPropertyAttribute.TextRotation.name(), Integer.toString( prop.getTextRotation() ) );
    }
    if( prop.getGlyphOrientationFormula() != null )
    {
      FormulaField ff = prop.getGlyphOrientationFormula();
      ff.saveProperty( buff, numChildrenTabs, "glyph orientation" );
    }
    if( prop.getTextRotationFormula() != null )
    {
      FormulaField ff = prop.getTextRotationFormula();
      ff.saveProperty( buff, numChildrenTabs, "text rotation" );
    }
    // The wrapper element is written only when it has children, so an all-default setting produces
    // no output.
    if( buff.length() > 0 )
    {
      writer.print( indent + "<" + "TextProperties" + ">\n" );
      writer.print( buff.toString() );
      writer.print( indent + "<" + '/' + "TextProperties" + ">\n" );
    }
  }

  /**
   * Parse the attribute and set the value in the text properties.
   * 
   * @param prop properties
   * @param attrName The name of the attribute
   * @param attributes The list of attributes
   * @return always <code>null</code>, there are no nested tags
   */
  static NodeParser parseAttribute( TextProperties prop, String attrName, Attributes attributes )
  {
    NodeParser parser = null;

    String value = attributes.getValue( "value" );
    // Without a "value" attribute nothing is changed.
    if( value == null )
    {
      return parser;
    }
    // Names that are not enum constants fall back to DefaultAttribute and are ignored.
    TextPropertyAttribute tag = TextPropertyAttribute.DefaultAttribute;
    try
    {
      tag = TextPropertyAttribute.valueOf( attrName );
    }
    catch( IllegalArgumentException e )
    {
      // ignore
    }
    switch( tag )
    {
      case GlyphOrientation:
        prop.setGlyphOrientation( parseGlyphOrientation( value ) );
        break;
      case TextRotation:
        prop.setTextRotation( Integer.parseInt( value ) );
        break;
    }
    return parser;
  }

  /**
   * @param value the value 
   * @return the correct value
   */
  private static int parseGlyphOrientation( String value )
  {
    // Names match ignoring case; an unknown name gives the default 0.
    int glyphOrientation;
    if( "right".equalsIgnoreCase( value ) )
    {
      glyphOrientation = 1;
    }
    else if( "left".equalsIgnoreCase( value ) )
    {
      glyphOrientation = 2;
    }
    else if( "down".equalsIgnoreCase( value ) )
    {
      glyphOrientation = 3;
    }
    else if( "up".equalsIgnoreCase( value ) )
    {
      glyphOrientation = 4;
    }
    else
    {
      glyphOrientation = 0;
    }
    return glyphOrientation;
  }
}
