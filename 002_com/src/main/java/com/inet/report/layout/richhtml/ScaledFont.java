package com.inet.report.layout.richhtml;

import com.inet.report.layout.ReportFont;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * A font that measures strings with a report font.
 *
 */
class ScaledFont extends Font
{

  /**
   * The AWT side carries family, style and size, while string widths come from this report font.
   */
  final ReportFont reportFont;

  final RichHtmlFontFactory owner;

  /**
   * @param i the factory that created this font
   * @param map the font attributes
   * @param reportFont the report font used for measuring
   */
  ScaledFont( RichHtmlFontFactory i, Map<TextAttribute, ?> map, ReportFont reportFont )
  {
    super( map );
    owner = i;
    this.reportFont = reportFont;
  }

  /* (non-Javadoc)
   * @see java.awt.Font#getStringBounds(char[], int, int, java.awt.font.FontRenderContext)
   */
  @Override
  public Rectangle2D getStringBounds( char[] chars, int beginIndex, int limit, FontRenderContext frc )
  {
    String str = new String( chars, beginIndex, limit - beginIndex );
    // Twips to pixels, rounded: 1500 twips gives 100.
    int w = Math.round( reportFont.stringWidth( str ) / 15.0F );
    int h = reportFont.getAscent() + reportFont.getDescent();
    return new Rectangle( w, h );
  }

  @Override
  public boolean canDisplay( char c )
  {
    return reportFont.canDisplay( c );
  }

  @Override
  public boolean equals( Object obj )
  {
    // only equal to fonts of the same class and size
    return super.equals( obj ) && ( obj.getClass() == getClass() && ( (Font)obj ).getSize2D() == this.getSize2D() );
  }

  @Override
  public int hashCode()
  {
    // differs from the hash of the plain AWT font
    return super.hashCode() + 1;
  }
}
