package com.inet.report.renderer;

import com.inet.report.BaseUtils;

import java.util.ArrayList;
import java.util.List;

public class MissingFontTracker {

  private transient List<String> missingFonts = new ArrayList<>();

  /**
   * Logs the missing fonts to debug.
   */
  public void logMissingFonts() {
    if( missingFonts.size() == 0 ) {
      return;
    }
    if( BaseUtils.isDebug() ) {
      BaseUtils.debug( "Following fonts are not embedded, see \"Font Path\"" );
      for( String fontname : missingFonts ) {
        BaseUtils.debug( "  - " + fontname );
      }
      BaseUtils.debug( "" );
    }
  }

  /**
   * Adds a new missing font. Only if the fontname was not already marked as missed the name would
   * be added.
   *
   * @param fontname the name of the missing font
   */
  public void addMissingFont( String fontname ) {
    if( !missingFonts.contains( fontname ) ) {
      missingFonts.add( fontname );
    }
  }

}
