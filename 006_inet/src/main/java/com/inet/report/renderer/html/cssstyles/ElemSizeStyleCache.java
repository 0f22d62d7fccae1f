package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlSizedElement;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for styles.
 *
 */
public class ElemSizeStyleCache extends StyleCacheBase
{

  private final HashMap<HtmlSizedElement, String> styleNames;

  /**
   * Creates a new instance.
   */
  public ElemSizeStyleCache()
  {
    styleNames = new HashMap<>();
  }

  /**
   * Returns the name of a size style.
   *
   *
   * @param elem the sized element
   * @return the name of the size style.
   */
  public String getElemSizeStyleName( HtmlSizedElement elem )
  {
    // A name already set on the element is returned without looking at the map, so the element
    // keeps its name across resets.
    String styleName = elem.getStyleName();
    if( styleName == null )
    {
      styleName = styleNames.get( elem );
      if( styleName == null )
      {
        styleName = StylePrefix.ELEM_SIZE_STYLE_PREFIX.withIndex( styleNames.size() + getIdOffset() );
        // Equal elements, as defined by their equals and hashCode, share one size class.
        styleNames.put( elem, styleName );
      }
      // Storing the name on the element lets later calls skip the map lookup.
      elem.setStyleName( styleName );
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
   * Write all size styles as CSS.
   *
   *
   * @param buffer The MemoryStream to write to.
   */
  public void write( MemoryStream buffer )
  {
    // Only entries still in the map are written, so elements named before the last reset get no
    // rule from this call.
    HtmlDocumentWriter.writeNewLine( buffer );
    for( Map.Entry<HtmlSizedElement, String> entry : styleNames.entrySet() )
    {
      HtmlSizedElement elemSize = entry.getKey();
      HtmlStyleWriter.writeCssRule( null, entry.getValue(), buffer );
      HtmlStyleWriter.writeSizeStyle( elemSize, buffer );
      buffer.write( '}' );
    }
  }

}
