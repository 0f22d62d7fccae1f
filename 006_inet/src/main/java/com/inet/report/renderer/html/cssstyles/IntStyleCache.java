package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for height styles.
 *
 */
public class IntStyleCache extends StyleCacheBase
{

  /**
   * No getter is shown here, so the map stays empty unless something else fills it, and write then
   * emits only a newline.
   */
  private final HashMap<Integer, String> styleNames;

  /**
   * Creates a new instance.
   */
  public IntStyleCache()
  {
    styleNames = new HashMap<>();
  }

  /**
   * Resets the internal data
   */
  @Override
  public void reset()
  {
    advanceIdOffset( styleNames.size() );
    styleNames.clear();
  }

  /**
   * Write all height styles as CSS.
   *
   * @param buffer The MemoryStream to write to.
   */
  public void write( MemoryStream buffer )
  {
    HtmlDocumentWriter.writeNewLine( buffer );
    for( Map.Entry<Integer, String> entry : styleNames.entrySet() )
    {
      Integer height = entry.getKey();
      HtmlStyleWriter.writeCssRule( null, entry.getValue(), buffer );
      // Each cached integer is written as a height rule for its class.
      HtmlStyleWriter.writeHeight( height.intValue(), buffer, true );
      buffer.write( '}' );
    }
  }
}
