/*
 * Holds the font settings of a cell's text and writes them as one style:text-properties element.
 * Nothing is opened in writeStart; the whole element is produced in closeElement. The font size is
 * written once for each of the western, asian and complex script variants, and italic and bold are
 * written the same way. equals and hashCode compare all seven settings, so two instances with the
 * same values compare equal and hash alike.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import javax.xml.stream.XMLStreamException;

class FontFormat extends WritableNode
{
  private String fontName;

  private float fontSize;

  private int fontColor;

  private boolean bold;

  private boolean italic;

  private boolean underline;

  private boolean strikethrough;

  FontFormat( OdsXmlWriter writer )
  {
    super( writer );
  }

  /**
   * @return the fontName
   */
  String getFontName()
  {
    return fontName;
  }

  /**
   * @param fontName the fontName to set
   */
  void setFontName( String fontName )
  {
    this.fontName = fontName;
  }

  /**
   * @return the fontSize
   */
  float getFontSize()
  {
    return fontSize;
  }

  /**
   * @param fontSize the fontSize to set
   */
  void setFontSize( float fontSize )
  {
    this.fontSize = fontSize;
  }

  /**
   * @return the fontColor
   */
  int getFontColor()
  {
    return fontColor;
  }

  /**
   * @param fontColor the fontColor to set
   */
  void setFontColor( int fontColor )
  {
    this.fontColor = fontColor;
  }

  /**
   * @return the bold
   */
  boolean isBold()
  {
    return bold;
  }

  /**
   * @param bold the bold to set
   */
  void setBold( boolean bold )
  {
    this.bold = bold;
  }

  /**
   * @return the italic
   */
  boolean isItalic()
  {
    return italic;
  }

  /**
   * @param italic the italic to set
   */
  void setItalic( boolean italic )
  {
    this.italic = italic;
  }

  /**
   * @return the underline
   */
  boolean isUnderline()
  {
    return underline;
  }

  /**
   * @param underline the underline to set
   */
  void setUnderline( boolean underline )
  {
    this.underline = underline;
  }

  /**
   * @return the strikethrough
   */
  boolean isStrikethrough()
  {
    return strikethrough;
  }

  /**
   * @param strikethrough the strikethrough to set
   */
  void setStrikethrough( boolean strikethrough )
  {
    this.strikethrough = strikethrough;
  }

  @Override
  void writeStart() throws XMLStreamException, ReportException
  {
    // nothing to open, the text properties are written in closeElement
  }

  @Override
  void closeElement() throws XMLStreamException, ReportException
  {
    OdsXmlWriter writer = getWriter();

    writer.writeStartElement( "style:text-properties" );
    writer.writeAttribute( "style:font-name", fontName );
    // The size is converted once, and the same string is reused for all three script variants.
    String s = ValueFormatter.toPoints( fontSize );
    writer.writeAttribute( "fo:font-size", s );
    writer.writeAttribute( "style:font-size-asian", s );
    writer.writeAttribute( "style:font-size-complex", s );
    // The color int is turned into a hex string by ValueFormatter.
    writer.writeAttribute( "fo:color", ValueFormatter.toHexColor( fontColor ) );
    // Each decoration adds attributes only when its flag is set; nothing is written for a false
    // flag.
    if( strikethrough )
      {
        writer.writeAttribute( "style:text-line-through-style", "solid" );
      }
    if( underline )
      {
        // An underline is written as a solid line of automatic width, colored like the font.
        writer.writeAttribute( "style:text-underline-style", "solid" );
        writer.writeAttribute( "style:text-underline-width", "auto" );
        writer.writeAttribute( "style:text-underline-color", "font-color" );
      }
    if( italic )
      {
        writer.writeAttribute( "fo:font-style", "italic" );
        writer.writeAttribute( "style:font-style-asian", "italic" );
        writer.writeAttribute( "style:font-style-complex", "italic" );
      }
    if( bold )
      {
        writer.writeAttribute( "fo:font-weight", "bold" );
        writer.writeAttribute( "style:font-weight-asian", "bold" );
        writer.writeAttribute( "style:font-weight-complex", "bold" );
      }
    writer.writeEndElement();
  }

  @Override
  public int hashCode()
  {
    // This uses the usual 31-multiplier scheme over the same seven fields that equals compares.
    final int prime = 31;
    int result = 1;
    result = prime * result + fontColor;
    result = prime * result + ( ( fontName == null ) ? 0 : fontName.hashCode() );
    // The size is truncated for hashing, so 10.2 and 10.8 both add 10. This is still consistent
    // with equals, because equal floats always truncate to the same int.
    result = prime * result + (int) fontSize;
    // Booleans contribute 1231 or 1237, the same values Boolean.hashCode uses.
    result = prime * result + ( bold ? 1231 : 1237 );
    result = prime * result + ( italic ? 1231 : 1237 );
    result = prime * result + ( strikethrough ? 1231 : 1237 );
    result = prime * result + ( underline ? 1231 : 1237 );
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
    // Because of the exact class check, an instance of a subclass never equals a FontFormat.
    if( getClass() != obj.getClass() )
      {
        return false;
      }
    FontFormat other = (FontFormat) obj;
    if( fontColor != other.fontColor )
      {
        return false;
      }
    if( fontName == null )
      {
        if( other.fontName != null )
          {
            return false;
          }
      }
    else if( !fontName.equals( other.fontName ) )
      {
        return false;
      }
    // Sizes are compared as exact float values, with no tolerance.
    if( fontSize != other.fontSize )
      {
        return false;
      }
    if( bold != other.bold )
      {
        return false;
      }
    if( italic != other.italic )
      {
        return false;
      }
    if( strikethrough != other.strikethrough )
      {
        return false;
      }
    if( underline != other.underline )
      {
        return false;
      }
    return true;
  }

}
