package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.renderer.html.HtmlSection;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for styles.
 *
 */
public class SectionStyleCache extends StyleCacheBase
{
  private final HashMap<HtmlSection, String> styleNames;

  /**
   * Creates a new instance.
   */
  public SectionStyleCache()
  {
    styleNames = new HashMap<>();
  }

  /**
   * Returns the name of a section style.
   *
   * @param elem the HTML section for which the name is configured.
   * @return the name of the section style.
   */
  public String getSectionStyleName( HtmlSection elem )
  {
    // A name cached on the element wins, so an element is named only once even after a reset.
    String styleName = elem.getStyleName();
    if( styleName == null )
    {
      styleName = styleNames.get( elem );
      if( styleName == null )
      {
        styleName = StylePrefix.MAIN_SECTION_STYLE_PREFIX.withIndex( styleNames.size() + getIdOffset() );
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
    advanceIdOffset( styleNames.size() );
    styleNames.clear();
  }

  /**
   * Write all section styles as CSS.
   *
   * @param buffer The MemoryStream to write to.
   */
  public void write( MemoryStream buffer )
  {
    // position: relative is part of the common section style class
    buffer.write( '.' );
    // The shared ".section" rule is always written, even when there are no entries.
    buffer.writeASCII( "section" );
    buffer.write( '{' );
    HtmlDocumentWriter.writeNewLine( buffer );
    buffer.writeASCII( "position:relative;" );
    HtmlDocumentWriter.writeNewLine( buffer );
    buffer.write( '}' );

    for( Map.Entry<HtmlSection, String> entry : styleNames.entrySet() )
    {
      HtmlSection section = entry.getKey();
      // Each rule is tied to the "section" class, so an element needs both class names for it to
      // apply.
      HtmlStyleWriter.writeCssRule( "section", entry.getValue(), buffer );
      HtmlStyleWriter.writeSectionStyle( section, buffer );
      buffer.write( '}' );
    }
  }

}
