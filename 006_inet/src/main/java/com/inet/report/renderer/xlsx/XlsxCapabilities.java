/*
 * Tells the report engine what the XLSX renderer can do. It does not draw text itself, paginate or
 * support transparency, but it clips, rotates, and draws images and lines. It uses the render mode
 * that resets group indentation. Fonts are looked up in the shared font provider under the
 * XLSX-mapped family name.
 */
package com.inet.report.renderer.xlsx;

import com.inet.font.cache.FontCache;
import com.inet.font.cache.FontProvider;
import com.inet.report.renderer.doc.DefaultRendererCapabilities;
import com.inet.report.renderer.doc.DocCapabilities.RenderMode;
import com.inet.report.renderer.doc.TextFont;

/**
 * Capabilities of the XLSX renderer.
 */
class XlsxCapabilities extends DefaultRendererCapabilities
{

  /**
   * The font provider
   */
  private final FontProvider fontCache = FontCache.getInstance().getFontProvider();

  /**
   * Check if the instance of Xls can draw Text
   * Returns: Whether it is able to draw text
   */
  @Override
  public boolean canDrawText()
  {
    return false;
  }

  @Override
  public boolean canClip()
  {
    return true;
  }

  @Override
  public boolean canRotate()
  {
    return true;
  }

  @Override
  public boolean canDrawImages()
  {
    return true;
  }

  @Override
  public boolean canDrawLines()
  {
    return true;
  }

  @Override
  public boolean isPaginated()
  {
    return false;
  }

  @Override
  public boolean supportsTransparency()
  {
    return false;
  }

  @Override
  public RenderMode getRenderMode()
  {
    return RenderMode.ResetGroupIndentation;
  }

  @Override
  public TextFont getFont( String name, int style, int size, String string )
  {
    String translated = XlsxFont.mapFontName( name );
    // The font name is first mapped by XlsxFont.mapFontName, and the provider is asked for that
    // mapped family in the requested style and size.
    return TextFont.wrap( fontCache.getFont( translated, style, size, false ) );
  }

  @Override
  public int getScaledSize( int size, boolean horizontal )
  {
    // Returns 0 for every size and direction.
    return 0;
  }
}
