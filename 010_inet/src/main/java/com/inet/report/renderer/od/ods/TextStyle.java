/*
 * Describes a character style for text spans and keeps its font settings in its own FontFormat.
 * Styles are named "T" plus an index. Writing a style emits the base style output followed by the
 * font properties. Two styles compare equal when all seven font settings match.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import javax.xml.stream.XMLStreamException;

class TextStyle extends OdsElement
{
  /**
   * The constructor fills this from plain values, so later changes to a FontFormat passed to the
   * copying constructor do not reach this style.
   */
  private final FontFormat font;

  TextStyle( OdsXmlWriter writer, String font, float fontSize, int color, boolean bold, boolean italic, boolean underline, boolean strike )
  {
    super( writer, "text" );
    this.font = new FontFormat( writer );
    this.font.setFontName( font );
    this.font.setFontSize( fontSize );
    this.font.setFontColor( color );
    this.font.setBold( bold );
    this.font.setItalic( italic );
    this.font.setUnderline( underline );
    this.font.setStrikethrough( strike );
  }

  TextStyle( OdsXmlWriter writer, FontFormat font )
  {
    this( writer, font.getFontName(), font.getFontSize(), font.getFontColor(), font.isBold(), font.isItalic(),
          font.isUnderline(), font.isStrikethrough() );
  }

  TextStyle( OdsXmlWriter writer )
  {
    this( writer, "Arial", 10, 0, false, false, false, false );
  }

  @Override
  void nameByIndex( int iStyleIndex )
  {
    // Index 4 gives the name "T4".
    setName( "T" + iStyleIndex );
  }

  @Override
  void writeStyle() throws XMLStreamException, ReportException
  {
    super.writeStyle();
    font.write();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + font.getFontColor();
    result = prime * result + ( ( font.getFontName() == null ) ? 0 : font.getFontName().hashCode() );
    // The size is truncated for hashing, so sizes 10.2 and 10.8 share a hash but still differ in
    // equals, which compares the float exactly.
    result = prime * result + ( int ) font.getFontSize();
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + ( font.isBold() ? 1231 : 1237 );
    result = prime * result + ( font.isItalic() ? 1231 : 1237 );
    result = prime * result + ( font.isStrikethrough() ? 1231 : 1237 );
    result = prime * result + ( font.isUnderline() ? 1231 : 1237 );
    return result;
  }

  /**
   * Checks the same seven font settings that hashCode mixes in, so equal styles always hash alike;
   * a null font name matches only another null name.
   */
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
    TextStyle other = ( TextStyle )obj;
    if( font.getFontColor() != other.font.getFontColor() )
    {
      return false;
    }
    if( font.getFontName() == null )
    {
      if( other.font.getFontName() != null )
      {
        return false;
      }
    }
    else if( !font.getFontName().equals( other.font.getFontName() ) )
    {
      return false;
    }
    if( font.getFontSize() != other.font.getFontSize() )
    {
      return false;
    }
    if( font.isBold() != other.font.isBold() )
    {
      return false;
    }
    if( font.isItalic() != other.font.isItalic() )
    {
      return false;
    }
    if( font.isStrikethrough() != other.font.isStrikethrough() )
    {
      return false;
    }
    if( font.isUnderline() != other.font.isUnderline() )
    {
      return false;
    }
    return true;
  }

}
