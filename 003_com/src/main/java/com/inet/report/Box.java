/*
 * Represents a box report element that adds corner ellipse sizes, a drop-shadow flag and a
 * close-border-on-page-break flag to the line element it extends, and writes and reads them as
 * XML. writeElement emits the Element tag and delegates to the inherited writers. writeProperties2
 * then adds a BoxProperties block holding only values that differ from the entries in
 * defaultValues. On reading, parseElement hands shared child nodes to the superclass and routes
 * each BoxProperties value through applyAttribute, which maps the node name onto the BoxAttribute
 * enum.
 */
package com.inet.report;

import com.inet.report.list.PropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;

import java.io.PrintWriter;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class implements a box element.
 * 
 */
public class Box extends AbstractLineElement implements BoxProperties, HyperlinkProperties {

  private static final long serialVersionUID = -5531183650494000639L;

  // default values; properties that still have them are not written to the XML
  static final PropertyMap defaultValues;
  static
  {
    // Shared by all boxes; writeProperties2 looks up its keys here, so the back color, for
    // example, is compared against the -1 stored under 1073.
    defaultValues = new PropertyMap();
    defaultValues.put( 1070, new Integer( 1 ) );
    defaultValues.put( 1069, new Integer( 1 ) );
    defaultValues.put( 1071, new Integer( 1 ) );
    defaultValues.put( 1072, new Integer( 1 ) );
    defaultValues.put( 1073, new Integer( -1 ) );
  }

  Box( EngineContext context, Section section )
  {
    super( 38, context, section );
    // A back color of -1 equals the default stored under 1073, so a new box writes no
    // BackgroundColor element until the color is changed.
    setBackColor( -1 );
  }

  @Override
  String describeElement()
  {
    return "box";
  }

  // ******** Corner Ellipse *****************************************************

  public int getCornerEllipseHeight()
  {
    return cornerEllipseHeight;
  }

  public void setCornerEllipseHeight( int newValue )
  {
    // Zero is accepted and only negative sizes are rejected; when the exception is thrown the
    // field keeps its previous value.
    if( newValue < 0 )
      throw ArgumentErrors.illegalArgument( "newValue", newValue, null );
    cornerEllipseHeight = newValue;
  }

  public int getCornerEllipseWidth()
  {
    return cornerEllipseWidth;
  }

  public void setCornerEllipseWidth( int newValue )
  {
    // Same rule as the height: negative widths throw and leave the field unchanged.
    if( newValue < 0 )
      throw ArgumentErrors.illegalArgument( "newValue", newValue, null );
    cornerEllipseWidth = newValue;
  }

  // ******** Borders ***************************************************

  @Override
  public boolean isCloseBorderOnPageBreak()
  {
    return closeBorderOnPageBreakFlag();
  }

  @Override
  public void setCloseBorderOnPageBreak( boolean value )
  {
    closeBorderOnPageBreak = value;
  }

  private final void writeProperties2( PrintWriter writer, int spc )
  {
    // The opening and closing tags use the caller's indent, while the value elements go one level
    // deeper through the incremented spc.
    String sp = BaseUtils.getSpaces( spc );
    spc++;
    // Values are collected in a buffer first so they can be printed inside the BoxProperties tag
    // after it has been opened.
    StringBuffer sb = new StringBuffer();
    if( !Box.defaultValues.matchesBoolean( 1076, dropShadow ) )
    {
      XmlWriter.appendValueElement( sb, spc, BoxAttribute.DropShadow.name(),
          XmlWriter.booleanToString( dropShadow ) );
    }
    if( !Box.defaultValues.matchesInt( 1073, getBackColor() ) )
    {
      XmlWriter.appendValueElement( sb, spc, BoxAttribute.BackgroundColor.name(),
          XmlWriter.intToString( getBackColor() ) );
    }
    if( !Box.defaultValues.matchesBoolean( 1007, closeBorderOnPageBreak ) )
    {
      XmlWriter.appendValueElement( sb, spc, BoxAttribute.CloseBorderOnPageBreak.name(),
          XmlWriter.booleanToString( closeBorderOnPageBreak ) );
    }
    // Only the height is written under CornerEllipse, and applyAttribute later assigns that one
    // value to both height and width.
    if( !Box.defaultValues.matchesInt( 1103, cornerEllipseHeight ) )
    {
      XmlWriter.appendValueElement( sb, spc, BoxAttribute.CornerEllipse.name(),
          XmlWriter.intToString( cornerEllipseHeight ) );
    }

    if( hyperlink != null )
    {
      hyperlink.appendHyperlink( sb, spc, "background color" );
    }

    writer.print( sp + "<" + "BoxProperties" + ">\n" );
    writer.print( sb );
    // Inherited properties are nested two levels below the BoxProperties tag.
    writeProperties( writer, spc + 1 );
    writer.print( sp + "<" + "/" + "BoxProperties" + ">\n" );
  }

  @Override
  final void writeElement(PrintWriter writer, int spc )
  {
    String sp = BaseUtils.getSpaces( spc );
    spc++;
    String attributes = XmlWriter.attribute( "x2_position", XmlWriter.intToString( getX2() ) );
    attributes += XmlWriter.attribute( "y2_position", XmlWriter.intToString( getY2() ) );
    writer.print( sp + "<" + "Element" + XmlWriter.attribute( "type", getTypeAsString() ) + attributes
        + extraAttributes() + ">\n" );
    // Inside the Element tag the order is generic element properties, then common properties, then
    // the box block.
    writeElementProperties( writer, spc, Element.elementProperties );
    writeCommonProperties( writer, spc );
    writeProperties2( writer, spc );
    writer.print( sp + "<" + "/" + "Element" + ">\n" );
  }

  @Override
  public NodeParser parseElement( ReportElementType nodeType, String name, Attributes attributes,
                                  Map<String, Object> foreignNodeParser ) throws FatalParserException
  {
    if( nodeType != null )
    {
      // Child sections the superclass also understands are delegated. A formula node inside
      // BoxProperties is delegated too, while any other BoxProperties child falls through and is
      // read as a value.
      switch( nodeType )
      {
        case CommonProperties:
        case BorderProperties:
        case HyperlinkProperties:
        case LineProperties:
          // This elements are inside Box too, so simply let the parent class to handle them
          return super.parseElement( nodeType, name, attributes, foreignNodeParser );

        case BoxProperties:
          if( ReportElementType.fromName( name ).equals( ReportElementType.PropertyFormula ) )
            return super.parseElement( nodeType, name, attributes, foreignNodeParser );
          break;
        default:
          break;
      }

      // read in the value of a box property
      String value = attributes.getValue( "value" );
      // A node without a value attribute yields no child parser and changes nothing.
      if( value == null )
        return null;
      switch( nodeType )
      {
        case BoxProperties:
          try
          {
            // Parse failures such as a non-numeric color are swallowed, so the previous value
            // stays in place.
            applyAttribute( name, value );
          }
          catch( Exception ex )
          {
            // invalid values are ignored
          }
          break;
        default:
          break;
      }
    }
    return null;
  }

  public enum BoxAttribute
  {
    DefaultAttribute, BackgroundColor, DropShadow, CloseBorderOnPageBreak, CornerEllipse
  }

  private void applyAttribute( String name, String value )
  {
    // An unknown name keeps DefaultAttribute, which the switch ignores.
    BoxAttribute a = BoxAttribute.DefaultAttribute;
    try
    {
      a = BoxAttribute.valueOf( name );
    }
    catch( IllegalArgumentException ex )
    {
      // unknown attribute
    }
    switch( a )
    {
      case BackgroundColor:
        setBackColor( Integer.parseInt( value ) );
        break;
      case DropShadow:
        // Any text other than true, ignoring case, gives false, so a malformed flag turns the
        // setting off instead of failing.
        dropShadow = Boolean.valueOf( value ).booleanValue();
        break;
      case CloseBorderOnPageBreak:
        closeBorderOnPageBreak = Boolean.valueOf( value ).booleanValue();
        break;
      case CornerEllipse:
        // For example, CornerEllipse with value 20 sets both width and height to 20, while a
        // non-numeric value throws NumberFormatException up to parseElement.
        cornerEllipseHeight = cornerEllipseWidth = Integer.parseInt( value );
        break;
      default:
        break;
    }
  }

}
