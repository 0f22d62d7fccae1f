package com.inet.report.renderer.html.cssstyles;

import com.inet.report.renderer.html.HtmlParagraph.ParagraphProperties;
import com.inet.report.renderer.html.HtmlStyleWriter;
import com.inet.report.renderer.html.ParagraphFormat;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache for styles.
 *
 */
public class ParagraphStyleCache extends StyleCacheBase
{

  private final List<ParagraphFormat> styleEntries;

  /**
   * Creates a new instance.
   */
  public ParagraphStyleCache()
  {
    styleEntries = new ArrayList<>();
  }

  /**
   * Returns the name of a paragraph style.
   *
   * @param paragraphFormat the paragraph properties
   * @return the name of a paragraph style.
   */
  public String getParagraphStyleName( ParagraphProperties paragraphFormat )
  {
    // The absolute line spacing is kept in a variable named align; it is passed to the strategy
    // and the matcher as the absolute spacing.
    int align = paragraphFormat.getLineSpacingAbsolute();
    double lineSpace = paragraphFormat.getLineSpacingRelative();
    int lineSpacingStrategy = ParagraphFormat.getLineSpacingStrategy( align, lineSpace );
    int indent = paragraphFormat.getIndent();
    int firstIndent = paragraphFormat.getFirstIndent();
    int tabs = paragraphFormat.getTabs();
    int safetySpace = paragraphFormat.getSafetySpace();

    // walk the list of styles backwards
    int numStyles = styleEntries.size();

    String styleName = null;
    // Searching from the end finds recently added formats first; the search is linear, so each
    // call costs time in proportion to the number of cached formats.
    for( int i = numStyles - 1; i >= 0; i-- )
    {
      ParagraphFormat currentFormat = styleEntries.get( i );
      if( currentFormat.matches( lineSpacingStrategy, indent, firstIndent, tabs, align, lineSpace, safetySpace ) )
      {
        styleName = currentFormat.getStyleName();
        break;
      }
    }

    if( styleName == null )
    {
      // create a style entry for this format and then return the name
      styleName = StylePrefix.PARAGRAPH_STYLE_PREFIX.withIndex( numStyles + getIdOffset() );
      ParagraphFormat newFormat = new ParagraphFormat( styleName, lineSpacingStrategy, indent, firstIndent, tabs, align, lineSpace,
          safetySpace );
      styleEntries.add( newFormat );
    }

    // add the no-wrap style class
    if( paragraphFormat.isNoWrap() )
    {
      // The no-wrap class is added to the returned string only; the stored name stays without "
      // nw", so wrapped and unwrapped paragraphs share one format entry.
      styleName += " nw";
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
    advanceIdOffset( styleEntries.size() );
    styleEntries.clear();
  }

  /**
   * Write all paragraph styles as CSS.
   *
   * @param buffer The MemoryStream to write to.
   */
  public void write( MemoryStream buffer )
  {
    for( ParagraphFormat paraStyle : styleEntries )
    {
      HtmlStyleWriter.writeCssRule( null, paraStyle.getStyleName(), buffer );
      HtmlStyleWriter.writeParagraphStyle( paraStyle, buffer );
      buffer.write( '}' );
    }
    // Write the no-wrap style class
    HtmlStyleWriter.writeCssRule( null, "nw", buffer );
    HtmlStyleWriter.writeNoWrapStyle( buffer );
  }

}
