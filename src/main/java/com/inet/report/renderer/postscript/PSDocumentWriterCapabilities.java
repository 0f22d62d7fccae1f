/*
 * Describes what the PostScript writer supports: it has no group tree and uses glyph ids as
 * character codes. Font layouts are looked up as TrueType layouts first, with a fallback to the
 * general font cache. The installed-font map and the soft layout map are shared by the text chunk
 * splitter and the font lookup.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.ReportException;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.SoftFontLayoutMap;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.doc.AbstractWriterCapabilities;
import com.inet.report.renderer.doc.TextChunkSplitter;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * {@link com.inet.report.renderer.doc.WriterCapabilities} for postscript apis.
 */
public class PSDocumentWriterCapabilities extends AbstractWriterCapabilities {

  /**
   * The same map instances are passed to every splitter and every TrueType lookup, so all of them
   * work on one shared state.
   */
  private Map installedFonts = new HashMap();
  private SoftFontLayoutMap fontLayouts = new SoftFontLayoutMap();

  @Override
  public boolean isSupportsGroupTree() {
    return false;
  }

  @Override
  @Nonnull
  public TextChunkSplitter createTextChunkSplitter() {
    return new TextChunkSplitter( true, fontLayouts, installedFonts );
  }

  @Override
  public boolean useGlyphIdAsCharCode() {
    return true;
  }

  @Override
  public FontLayout getFontLayout( String fontName, int style, int size, String encoding ) throws ReportException {
    FontLayout ttFontLayout = null;

    ttFontLayout = FontCacheLocator.get().getFontCache()
        .getTTFontLayout( fontName, style, size, fontLayouts, installedFonts );
    // If no TrueType layout exists for this name, style and size, the general font cache layout is
    // used instead.
    if( ttFontLayout == null ) {
      ttFontLayout = FontCacheLocator.get().getFontCache().getFontLayout( fontName, style, size, false, true );
    }

    return ttFontLayout;
  }

}
