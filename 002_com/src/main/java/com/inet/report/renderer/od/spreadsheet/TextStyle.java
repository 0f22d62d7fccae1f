package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdUtils;

import javax.xml.stream.XMLStreamException;

/**
 * Description of a text style, written as <code>style:text-properties</code>.
 */
class TextStyle extends StyleBase {

  /**
   * the font name
   */
  private String fontName;

  /**
   * the font size
   */
  private float fontSize;

  /**
   * the font color
   */
  private int fontColor;

  /**
   * bold text flag
   */
  private boolean bold;

  /**
   * italic text flag
   */
  private boolean italic;

  /**
   * underlined text flag
   */
  private boolean underline;

  /**
   * strikethrough text flag
   */
  private boolean strikethrough;

  /**
   * Constructor.
   * @param writer the XMLWriter
   */
  TextStyle( XmlWriter writer )
  {
    super( writer );
  }

  /**
   * Get the font name
   * @return String fontName
   */
  String getFontName()
  {
    return fontName;
  }

  /**
   * Set the font name
   * @param fontName String fontName to set
   */
  void setFontName( String fontName )
  {
    this.fontName = fontName;
  }

  /**
   * Get the font size
   * @return float fontSize
   */
  float getFontSize()
  {
    return fontSize;
  }

  /**
   * Set the font size
   * @param fontSize float fontSize to set
   */
  void setFontSize( float fontSize )
  {
    this.fontSize = fontSize;
  }

  /**
   * Get the font color
   * @return int fontColor
   */
  int getFontColor()
  {
    return fontColor;
  }

  /**
   * Set the font color
   * @param fontColor int fontColor to set
   */
  void setFontColor( int fontColor )
  {
    this.fontColor = fontColor;
  }

  /**
   * Get the bold flag
   * @return boolean bold
   */
  boolean isBold()
  {
    return bold;
  }

  /**
   * Set the bold flag
   * @param bold boolean bold to set
   */
  void setBold( boolean bold )
  {
    this.bold = bold;
  }

  /**
   * Get the italic flag
   * @return boolean italic
   */
  boolean isItalic()
  {
    return italic;
  }

  /**
   * set the italic flag
   * @param italic boolean italic to set
   */
  void setItalic( boolean italic )
  {
    this.italic = italic;
  }

  /**
   * Get the underline flag
   * @return boolean underline
   */
  boolean isUnderline()
  {
    return underline;
  }

  /**
   * set the underline flag
   * @param underline boolean underline to set
   */
  void setUnderline( boolean underline )
  {
    this.underline = underline;
  }

  /**
   * Get the strike through flag
   * @return boolean strikethrough
   */
  boolean isStrikethrough()
  {
    return strikethrough;
  }

  /**
   * set the strike through flag
   * @param strikethrough boolean strikethrough to set
   */
  void setStrikethrough( boolean strikethrough )
  {
    this.strikethrough = strikethrough;
  }

  /**
   * Nothing is written at the start.
   */
  @Override
  void writeOpen() throws XMLStreamException, ReportException
  {

  }

  /**
   * The method writes the text properties
   */
  @Override
  void writeBody() throws XMLStreamException, ReportException
  {
    XmlWriter writer = getWriter();
    // writeOpen() writes nothing, so this style's output is only the style:text-properties
    // element.
    writer.writeStartElement( "style:text-properties" );

    // font-name
    writer.writeAttribute( "style:font-name", fontName );

    // font-size
    String fontValue = OdUtils.formatSize( fontSize );
    // The same size is written for western, asian and complex scripts.
    writer.writeAttribute( "fo:font-size", fontValue );
    writer.writeAttribute( "style:font-size-asian", fontValue );
    writer.writeAttribute( "style:font-size-complex", fontValue );

    // font-color
    String color = OdUtils.toHexColor( fontColor );
    // The int colour is converted to its hex form for fo:color.
    writer.writeAttribute( "fo:color", color );

    // strike through
    if( strikethrough )
    {
      // Flags that are false write no attribute at all; only true flags add one.
      writer.writeAttribute( "style:text-line-through-style", "solid" );
    }
    // underlined
    if( underline )
    {
      // The underline is solid, auto width, and takes the font colour.
      writer.writeAttribute( "style:text-underline-style", "solid" );
      writer.writeAttribute( "style:text-underline-width", "auto" );
      writer.writeAttribute( "style:text-underline-color", "font-color" );
    }
    // italic
    if( italic )
    {
      writer.writeAttribute( "fo:font-style", "italic" );
      writer.writeAttribute( "style:font-style-asian", "italic" );
      writer.writeAttribute( "style:font-style-complex", "italic" );
    }
    // bold
    if( bold )
    {
      writer.writeAttribute( "fo:font-weight", "bold" );
      writer.writeAttribute( "style:font-weight-asian", "bold" );
      writer.writeAttribute( "style:font-weight-complex", "bold" );
    }
    // close styleElement
    writer.writeEndElement();
  }

  /**
   * Hash and equality cover all seven properties, so two styles with the same settings are equal.
   * fontSize is cut to int here: 10.2 and 10.8 share a hash but are not equal, which keeps the
   * contract.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + fontColor;
    result = prime * result + ( ( fontName == null ) ? 0 : fontName.hashCode() );
    result = prime * result + (int)fontSize;
    // 1231 and 1237 match Boolean.hashCode for true and false.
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
      return true;
    if( obj == null )
      return false;
    // Exact class match, so a subclass instance never equals a TextStyle.
    if( getClass() != obj.getClass() )
      return false;
    TextStyle other = (TextStyle)obj;
    if( fontColor != other.fontColor )
      return false;
    if( fontName == null )
    {
      if( other.fontName != null )
        return false;
    }
    else if( !fontName.equals( other.fontName ) )
      return false;
    // Exact float comparison, so 10.0f and 10.01f are different styles.
    if( fontSize != other.fontSize )
      return false;
    if( bold != other.bold )
      return false;
    if( italic != other.italic )
      return false;
    if( strikethrough != other.strikethrough )
      return false;
    if( underline != other.underline )
      return false;
    return true;
  }
}
