package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache for styles.
 *
 */
public class AdornmentStyleCache extends StyleCacheBase
{

  /**
   * A LinkedHashMap writes rules in the order the names were first handed out.
   */
  private LinkedHashMap<Adornment, String> styleNames = new LinkedHashMap<>();

  /**
   * Returns the name of a line style.
   *
   * @param adornment the adornment
   * @return the name of a line style.
   */
  public String getAdornmentStyleName( Adornment adornment )
  {
    if( adornment == null )
    {
      // A null adornment gets the empty name and is never stored, so no rule is written for it.
      return "";
    }
    String styleName = styleNames.get( adornment );
    if( styleName == null )
    {
      // Index = current map size + offset, so within one cycle indices run 0, 1, 2 and so on,
      // continuing after the last reset.
      styleName = StylePrefix.ADORNMENT_STYLE_PREFIX.withIndex( styleNames.size() + getIdOffset() );
      styleNames.put( adornment, styleName );
    }
    return styleName;
  }

  /**
   * Resets the internal data
   *
   */
  @Override
  public void reset()
  {
    advanceIdOffset( styleNames.size() );
    styleNames.clear();
  }

  /**
   * Write all styles as CSS.
   *
   * @param buffer The MemoryStream to write to.
   */
  public void write( MemoryStream buffer )
  {
    for( Map.Entry<Adornment, String> entry : styleNames.entrySet() )
    {
      Adornment adornment = entry.getKey();
      if( adornment != null )
      {
        HtmlStyleWriter.writeCssRule( null, entry.getValue(), buffer );
        HtmlStyleWriter.writeBorderedBoxStyle( adornment, buffer );
        buffer.write( '}' );
      }
    }
  }

}
