package com.inet.report.renderer.html.cssstyles;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache for styles.
 *
 */
public class FontContextStyleCache extends StyleCacheBase
{

  private final LinkedHashMap<TextStyle, String> styleNames;

  /**
   * Creates a new instance.
   */
  public FontContextStyleCache()
  {
    styleNames = new LinkedHashMap<>();
  }

  /**
   * Returns the name of a font context style.
   *
   * @param fontContext the font context
   * @return the name of a font context style.
   */
  public String getFontContextStyleName( TextStyle fontContext )
  {
    // A null font context is treated as a valid key and gets its own name, because a HashMap
    // accepts a null key.
    String styleName = styleNames.get( fontContext );
    if( styleName == null )
    {
      styleName = StylePrefix.FONT_CONTEXT_STYLE_PREFIX.withIndex( styleNames.size() + getIdOffset() );
      styleNames.put( fontContext, styleName );
    }
    return styleName;
  }

  /*
   * (non-Javadoc)
   * @see com.inet.report.renderer.html.cssstyles.StyleCacheBase#reset()
   */
  @Override
  public void reset()
  {
    advanceIdOffset( styleNames.size() );
    styleNames.clear();
  }

  /**
   * Write all font context styles as CSS.
   *
   * @param buffer The MemoryStream to write to.
   */
  public void write( MemoryStream buffer )
  {
    // The rules come out in first-use order, matching the order the names were given.
    for( Map.Entry<TextStyle, String> entry : styleNames.entrySet() )
    {
      HtmlStyleWriter.writeCssRule( null, entry.getValue(), buffer );
      HtmlStyleWriter.writeFontStyle( entry.getKey(), buffer );
      buffer.write( '}' );
    }
  }

}
