/*
 * Gives positioned elements CSS class names and writes their rules. getPositionStyleName first
 * returns any name already stored on the element. Otherwise it looks the element up in the map, or
 * makes a new name from the "po" prefix plus the map size plus the id offset, and stores that name
 * back on the element. reset raises the offset before clearing, so numbering goes on. For example,
 * after three entries and a reset, the next name is po3.
 */
package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlLocatable;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache for styles.
 *
 */
public class PositionStyleCache extends StyleCacheBase
{

  private final HashMap<HtmlLocatable, String> styleNames;

  /**
   * Creates a new instance.
   */
  public PositionStyleCache()
  {
    super();
    styleNames = new HashMap<>();
  }

  /**
   * Returns the name of a position style.
   *
   *
   * @param elem the locatable element
   * @return the name of the position style.
   */
  public String getPositionStyleName( HtmlLocatable elem )
  {
    String styleName = elem.getStyleName();
    if( styleName == null )
    {
      styleName = styleNames.get( elem );
      if( styleName == null )
      {
        // Numbering carries on from the offset. With an offset of 3 and two entries, the new name
        // is po5.
        styleName = StylePrefix.POSITION_STYLE_PREFIX_NEW.withIndex( styleNames.size() + getIdOffset() );
        styleNames.put( elem, styleName );
      }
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
    // The size must be read before clear() empties the map. In the reverse order the offset would
    // not grow, and old names would be handed out again.
    advanceIdOffset( styleNames.size() );
    styleNames.clear();
  }

  /**
   * Write all position styles as CSS.
   *
   *
   * @param buffer The MemoryStream to write to.
   */
  public void write( MemoryStream buffer )
  {
    Set<Map.Entry<HtmlLocatable, String>> entrySet = styleNames.entrySet();
    // An empty cache writes nothing, not even the shared loc rule.
    if( entrySet.size() == 0 )
    {
      return;
    }

    HtmlDocumentWriter.writeNewLine( buffer );
    buffer.write( '.' );
    buffer.writeASCII( "loc" );
    buffer.write( '{' );
    HtmlDocumentWriter.writeNewLine( buffer );
    buffer.writeASCII( "position:relative;" );
    HtmlDocumentWriter.writeNewLine( buffer );
    buffer.writeASCII( "float:left;" );
    HtmlDocumentWriter.writeNewLine( buffer );
    buffer.writeASCII( "width:0px;" );
    HtmlDocumentWriter.writeNewLine( buffer );
    buffer.writeASCII( "overflow:visible;" );
    HtmlDocumentWriter.writeNewLine( buffer );
    buffer.writeASCII( "max-width:0;" );
    HtmlDocumentWriter.writeNewLine( buffer );
    buffer.write( '}' );
    for( Map.Entry<HtmlLocatable, String> entry : entrySet )
    {
      HtmlLocatable locatable = entry.getKey();
      // Each entry's rule gets "loc" together with its own name. The shared loc rule written above
      // comes before all of them.
      HtmlStyleWriter.writeCssRule( "loc", entry.getValue(), buffer );
      HtmlStyleWriter.writePositionStyle( locatable, buffer );
      buffer.write( '}' );
    }
  }
}
