package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for metrics of line boxes.
 *
 */
public class GlyphPropStyleCache extends StyleCacheBase
{
  private static class GlyphKey
  {

    private final int width;
    private final int height;
    private final int depth;

    public GlyphKey( int width, int height, int depth )
    {
      this.width = width;
      this.height = height;
      this.depth = depth;
    }

    @Override
    public int hashCode()
    {
      // Equal width, height and depth always give equal hashes, which keeps the key consistent
      // with equals below.
      final int prime = 31;
      int result = 0;
      result = prime * result + height;
      result = prime * result + width;
      result = prime * result + depth;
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
      if( getClass() != obj.getClass() )
      {
        return false;
      }
      GlyphKey other = (GlyphKey)obj;
      if( height != other.height )
      {
        return false;
      }
      if( width != other.width )
      {
        return false;
      }
      if( depth != other.depth )
      {
        return false;
      }
      return true;
    }
  }

  private HashMap<GlyphKey, String> styleNames = new HashMap<>();

  /**
   * Returns the name of a line style.
   *
   * @param width the width of the box
   * @param height the ascent
   * @param depth the depth
   * @return the name of a line style.
   */
  public String getGlyphPropStyleName( int width, int height, int depth )
  {
    // A new key is built on every call, and lookup depends only on the three values, not on which
    // key object is passed.
    GlyphKey key = new GlyphKey( width, height, depth );
    String styleName = styleNames.get( key );
    if( styleName == null )
    {
      // For example, with offset 5 and two stored keys, a new box size gets "bl7".
      styleName = StylePrefix.GLYPH_PROP_PREFIX.withIndex( styleNames.size() + getIdOffset() );
      styleNames.put( key, styleName );
    }
    return styleName;
  }

  /**
   * Resets the internal data
   */
  @Override
  public void reset()
  {
    // The field is never assigned null in the code shown, so this check always passes.
    if( styleNames != null )
    {
      advanceIdOffset( styleNames.size() );
      styleNames.clear();
    }
  }

  /**
   * Write all glyph property styles as CSS.
   *
   * @param buffer The MemoryStream to write to.
   */
  public void write( MemoryStream buffer )
  {
    for( Map.Entry<GlyphKey, String> entry : styleNames.entrySet() )
    {
      HtmlStyleWriter.writeCssRule( null, entry.getValue(), buffer );
      GlyphKey key = entry.getKey();
      // The key's fields are read directly, because the nested class is private to this cache.
      HtmlStyleWriter.writeInlineBlockBox( key.width, key.height, key.depth, buffer );
      buffer.write( '}' );
    }
  }

}
