package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.doc.ExtendedAdornment;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for cell adornments.
 *
 */
public class CellAdornmentStyleCache extends StyleCacheBase
{

  private final HashMap<ExtendedAdornment, String> styleNames;

  /**
   * Creates a new instance.
   */
  public CellAdornmentStyleCache()
  {
    styleNames = new HashMap<>();
  }

  /**
   * Returns the name of a cell line style.
   *
   * @param adornment the adornment
   * @return the name of a line style.
   */
  public String getCellAdornmentStyleName( ExtendedAdornment adornment )
  {
    if( adornment == null )
    {
      return "";
    }
    String styleName = styleNames.get( adornment );
    if( styleName == null )
    {
      // Same naming as the line adornment cache, but with its own prefix and counter, so "cas0"
      // and "as0" can both exist.
      styleName = StylePrefix.CELL_ADORNMENT_STYLE_PREFIX.withIndex( styleNames.size() + getIdOffset() );
      styleNames.put( adornment, styleName );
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
   * Write all cell styles as CSS.
   *
   * @param buffer The MemoryStream to write to.
   */
  public void write( MemoryStream buffer )
  {
    // The HashMap gives no fixed order here, so the rules may come out in any order; only the
    // names themselves are stable.
    for( Map.Entry<ExtendedAdornment, String> entry : styleNames.entrySet() )
    {
      ExtendedAdornment cellAdornment = entry.getKey();
      if( cellAdornment != null )
      {
        HtmlStyleWriter.writeCssRule( null, entry.getValue(), buffer );
        HtmlStyleWriter.writeCellStyle( cellAdornment, buffer );
        buffer.write( '}' );
      }
    }
  }

}
