package com.inet.report.renderer;

import com.inet.report.DrawState;
import com.inet.report.EngineUtils;
import com.inet.report.config.font.FontNameMapper;
import com.inet.report.config.font.FontUtil;
import com.inet.report.layout.DefaultBoldFont;
import com.inet.report.layout.DefaultBoldItalicFont;
import com.inet.report.layout.DefaultItalicFont;
import com.inet.report.layout.DefaultPlainFont;
import com.inet.report.layout.EmbeddedFont;
import com.inet.report.layout.FontCache;
import com.inet.report.layout.FontSpec;
import com.inet.report.layout.JavaFont;
import com.inet.report.layout.LayoutFont;
import com.inet.report.layout.ScaledFont;
import com.inet.report.layout.ScaledTrueTypeFont;
import com.inet.report.layout.SerifBoldFont;
import com.inet.report.layout.SerifBoldItalicFont;
import com.inet.report.layout.SerifItalicFont;
import com.inet.report.layout.SerifPlainFont;

import java.awt.Font;
import java.util.Hashtable;

/**
 * Factory for fonts.
 *
 */
public class TextLayoutFactory
{

  /**
   * A cache for text layouts.
   */
  private final FontCache layoutCache = new FontCache();

  private final FontCache embeddedLayoutCache = new FontCache();

  private FontCache typedLayoutCache = new FontCache();

  /**
   * Recall a TextLayout instance for the given font.
   *
   * @param pFName font name
   * @param pStyle font style
   * @param pSize font size
   * @return LayoutFont font instance
   */
  public final LayoutFont getTextLayout( String pFName, int pStyle, int pSize, boolean pStrict )
  {
    return createTextLayout( pFName, pStyle, pSize, pStrict, true );
  }

  /**
   * Create a TextLayout instance for the given font. A cached instance is returned if available.
   *
   * @param pFName
   *          font name
   * @param pStyle
   *          font style
   * @param pSize
   *          font size
   * @param pStrict
   *          true to skip the configured fonts
   * @param pNotIntern
   *          passed to a newly created font spec
   * @return a font instance.
   */
  public final LayoutFont createTextLayout( String pFName, int pStyle, int pSize, boolean pStrict, boolean pNotIntern )
  {
    if( pStrict || !EngineUtils.isFontPathEnabled() )
    {
      LayoutFont layout = layoutCache.find( pFName, pStyle, pSize );
      // found a matching layout?
      if( layout != null )
      {
        return layout;
      }

      layout = new FontSpec( createFont( pFName, pStyle, pSize ), pFName, pSize, pNotIntern );
      layoutCache.intern( layout );
      return layout;
    }

    LayoutFont layout = embeddedLayoutCache.find( pFName, pStyle, pSize );

    // found a matching layout?
    if( layout != null )
    {
      return layout;
    }

    com.inet.report.config.font.FontHandle handle = com.inet.report.config.font.FontUtil.findFontHandle( pFName, pStyle & (Font.BOLD | Font.ITALIC), null );
    if( handle != null )
    {
      com.inet.report.config.font.FontWrapper wrapper = new com.inet.report.config.font.FontWrapper( handle );
      layout = new ScaledFont( wrapper, pFName, pSize );
      embeddedLayoutCache.intern( layout );
      return layout;
    }
    layout = new FontSpec( createFont( pFName, pStyle, pSize ), pFName, pSize, pNotIntern );
    embeddedLayoutCache.intern( layout );
    return layout;
  }

  /**
   * Loads the font as <code>LayoutFont</code>.
   * The font will be interned with the given <code>cache</code>
   *
   * @param fontName the requested font name
   * @param fontStyle the font style
   * @param fontSize the font size in point
   * @param isStrict passed to the font lookup
   * @param intern the cache where the loaded fonts will be interned
   * @param fontWrapperCache already loaded fonts as wrapper
   * @return a ScaledFont with the given  <code>cache</code> or <code>null</code> if the font could not be loaded.
   */
  public final ScaledFont loadFontLayout(
      String fontName, int fontStyle, int fontSize, boolean isStrict, FontCache intern, Hashtable fontWrapperCache )
  {
    // only bold and italic
    int styleWithoutUnderlineStrikeout = fontStyle & 3;
    ScaledFont layout = (ScaledFont)intern.find( fontName, styleWithoutUnderlineStrikeout, fontSize );
    // found a matching layout?
    if( layout != null )
    {
      return layout;
    }

    String name = FontUtil.normalizeFontName( fontName, styleWithoutUnderlineStrikeout );
    com.inet.report.config.font.FontWrapper wrapper = (com.inet.report.config.font.FontWrapper)fontWrapperCache.get( name );
    if( wrapper == null )
    {
      wrapper = com.inet.report.config.font.FontUtil.getWrappedFont( fontName, styleWithoutUnderlineStrikeout, isStrict );
      if( wrapper != null )
      {
        fontWrapperCache.put( name, wrapper );
      }
    }

    if( wrapper != null )
    {
      if( wrapper.isEmbedded() )
      {
        layout = new ScaledTrueTypeFont( (com.inet.report.config.font.TrueTypeFontSubsetter)wrapper, fontName, fontSize );
      }
      else
      {
        layout = new ScaledFont( wrapper, fontName, fontSize );
      }
      intern.intern( layout );
      return layout;
    }
    return null;
  }

  /**
   * Create a Font instance for the given font.
   *
   * @param pFName font name
   * @param pStyle font style
   * @param pSize font size
   * @return AWT Font instance
   */
  public final Font createFont( String pFName, int pStyle, int pSize )
  {
    return FontNameMapper.createFontFor( pFName, pStyle, pSize );
  }

  /**
   * Recall a LayoutFont instance for the given font.
   *
   * @param type the layout type this layout should have, -1 to detect it
   * @param pFName font name
   * @param pStyle font style
   * @param pSize font size
   * @param lID id of the font
   * @return LayoutFont instance
   */
  public final LayoutFont createLayoutForType( int type, String pFName, int pStyle, int pSize, long lID )
  {
    LayoutFont layout = typedLayoutCache.findSized( pFName, pStyle, pSize, lID );
    if( layout == null )
    {
      if( type == -1 )
      {
        type = DrawState.getFontType( pFName, lID );
      }
      switch( type )
      {
        case 1:
          switch( pStyle )
          {
            case java.awt.Font.PLAIN:
              layout = new SerifPlainFont( pFName, pStyle, pSize );
              break;
            case java.awt.Font.BOLD:
              layout = new SerifBoldFont( pFName, pStyle, pSize );
              break;
            case java.awt.Font.ITALIC:
              layout = new SerifItalicFont( pFName, pStyle, pSize );
              break;
            case ( java.awt.Font.ITALIC | java.awt.Font.BOLD ):
              layout = new SerifBoldItalicFont( pFName, pStyle, pSize );
              break;
          }
          break;
        case 2:
          layout = new JavaFont( pFName, pStyle, pSize );
          break;
        case 3:
          layout = new EmbeddedFont( pFName, pStyle, pSize, lID );
          break;
        default:
          switch( pStyle )
          {
            case java.awt.Font.PLAIN:
              layout = new DefaultPlainFont( pFName, pStyle, pSize );
              break;
            case java.awt.Font.BOLD:
              layout = new DefaultBoldFont( pFName, pStyle, pSize );
              break;
            case java.awt.Font.ITALIC:
              layout = new DefaultItalicFont( pFName, pStyle, pSize );
              break;
            case ( java.awt.Font.ITALIC | java.awt.Font.BOLD ):
              layout = new DefaultBoldItalicFont( pFName, pStyle, pSize );
              break;
          }
          break;
      }
    }
    return layout;
  }
}
