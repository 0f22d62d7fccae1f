package com.inet.report.renderer;

import com.inet.report.BaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Warnings during the rendering. This State is only for information and has no influence
 * to the rendering.
 */
public class FontState
{

  /**
   * Duplicates are filtered on add, so each font name appears at most once and in first-seen
   * order.
   */
  private transient List<String> fontsNotEmbedded = new ArrayList<String>();

  /**
   * Write all fonts not found to debug output;
   */
  public void writeFontsNotFound()
  {
    // With nothing collected, the debug header is skipped so no empty list is printed.
    if( fontsNotEmbedded.size() == 0 )
    {
      return;
    }
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "Following fonts are not embedded, see \"Font Path\"" );
      for( String fontName : fontsNotEmbedded )
      {
        BaseUtils.debug( "  - " + fontName );
      }
      BaseUtils.debug( "" );
    }
  }

  /**
   * Add a font to a list with fonts which are not embedded
   * 
   * @param fontName 
   *            name of the font not found
   */
  public void addFontNotFound( String fontName )
  {
    if( !fontsNotEmbedded.contains( fontName ) )
    {
      fontsNotEmbedded.add( fontName );
    }
  }

}
