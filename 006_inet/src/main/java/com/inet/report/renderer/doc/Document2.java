/*
 * Splits a text chunk into runs that each use one font, so characters can be drawn with an
 * embedded or fallback font, and passes each run to a caller-supplied RunDrawer. drawWithFallback
 * builds one map from integer key to layout font: first from the layout caches of an embedded
 * TrueType base font, then from the fallback font for each code point it has a glyph for. It then
 * walks the text and starts a new run whenever the font changes. drawRun measures each run, calls
 * the drawer and advances the pen along the rotation, leaving the new position in currentX and
 * currentY, which drawWithFallback reads back before the next run.
 */
package com.inet.report.renderer.doc;

import com.inet.font.cache.FontCacheProvider;
import com.inet.font.cache.FontLayoutCache;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.font.layout.TrueTypeLayoutFont;
import com.inet.font.truetype.EmbeddedFontSet.LayoutCache;
import com.inet.font.truetype.FontFallback;
import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.report.layout.TextChunk;
import com.inet.shared.bidi.BidiString;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Draws text split into runs of embedded or fallback fonts.
 */
public class Document2
{
  /**
   * Callback that does the actual drawing; drawWithFallback calls it once for the whole chunk or
   * once per font run.
   */
  public interface RunDrawer
  {
    /**
     * Draw a text run.
     */
    void draw( @Nonnull TextChunk text, int x, int y, int alignmentY );
  };

  /**
   * Degrees set by setRotation; drawRun moves the pen only for 0, 90, 180 or 270, so any other
   * value starts every run at the same point.
   */
  private int rotation;

  private final boolean fallbackEnabled;

  /**
   * Pen position left by the latest drawRun; drawWithFallback copies it into its own x and y
   * before drawing the next run.
   */
  private int currentX;

  private int currentY;

  /**
   * Passed to the font cache to pick the fallback layout; the local variable of the same name in
   * drawWithFallback shadows it.
   */
  private FontFallback fallbackFont;

  public Document2( boolean fallbackEnabled, FontFallback fallbackFont )
  {
    this.fallbackEnabled = fallbackEnabled;
    this.fallbackFont = fallbackFont;
  }

  public void setRotation( int rotation )
  {
    this.rotation = rotation;
  }

  /**
   * Draws text.
   *
   * @param text the text to draw
   * @param x x position
   * @param y y position
   * @param alignmentY alignment
   * @param drawer inner drawer see {@link RunDrawer#draw(TextChunk, int, int, int)}
   */
  public void drawWithFallback( @Nonnull TextChunk text, int x, int y, int alignmentY, RunDrawer drawer )
  {
    // With fallback off, the chunk goes to the drawer unchanged, with no font lookup and no
    // splitting.
    if( !fallbackEnabled )
    {
      drawer.draw( text, x, y, alignmentY );
      return;
    }
    TextStyle font = text.getFont();
    AbstractFontLayout baseFont = text.getFontMetrics().resolve();
    Map<Integer, TrueTypeLayoutFont> fallbacks = null;
    String s = text.getText();

    FontCacheProvider cacheInstance = FontCacheProvider.getInstance();
    FontLayoutCache cache = cacheInstance.getFontCache();

    // transfer used fonts from embedded printer font
    if( baseFont instanceof TrueTypeLayoutFont && ( (TrueTypeLayoutFont)baseFont ).isEmbedded() )
    {
      // Each layout is stored under its cache's map key, and the later loop looks up every
      // character by code point in this same map.
      Map<Integer, LayoutCache> caches = ( (TrueTypeFontBuilder)( (TrueTypeLayoutFont)baseFont ).getFont() ).getLayoutCaches();
      if( caches != null )
      {
        fallbacks = new HashMap<>();
        for( Integer embeddedStyle : caches.keySet() )
        {
          LayoutCache fontCache = caches.get( embeddedStyle );
          // Prefer a layout in the base font's style, then fall back to the plain one.
          TrueTypeLayoutFont fo = fontCache.getLayout( baseFont.getStyle() );
          if( fo == null )
          {
            fo = fontCache.getLayout( Font.PLAIN );
          }
          if( fo != null )
          {
            // Resize to the base font's size and write the result back to the cache, so later
            // calls find the resized layout.
            if( fo.getSize() != baseFont.getSize() )
            {
              fo = fo.withSize( baseFont.getSize() );
              fontCache.setLayout( fo, fo.getStyle() );
            }
            fallbacks.put( embeddedStyle, fo );
          }
        }
      }
    }

    // add the fallback font for all characters it can display
    TrueTypeLayoutFont fallbackFont = cache.getFallbackFont( baseFont.getSize(), baseFont.getStyle(), this.fallbackFont );
    if( fallbackFont != null )
    {
      // Scans by code point; after a supplementary code point the extra increment skips its low
      // surrogate. Entries added here overwrite embedded entries that have the same key.
      for( int i = 0; i < s.length(); i++ )
      {
        int codePoint = s.codePointAt( i );
        if( Character.isSupplementaryCodePoint( codePoint ) )
        {
          i++;
        }
        if( fallbackFont.getFont().hasGlyph( codePoint ) )
        {
          if( fallbacks == null )
          {
            fallbacks = new HashMap<>();
          }
          // Fallback entries are keyed by code point and replace any earlier entry with the same
          // key.
          fallbacks.put( codePoint, fallbackFont );
        }
      }
    }

    // do the work if any font is embedded or to fallback
    if( fallbacks != null )
    {
      StringBuilder sb = new StringBuilder();
      AbstractFontLayout currentFont = baseFont;
      // Right-to-left text is reordered first, so runs are cut from the reordered string rather
      // than from logical order.
      if( BidiString.hasRightToLeftChars( s ) )
      {
        s = BidiString.getOrderedString( s, null, true );
      }
      for( int i = 0; i < s.length(); i++ )
      {
        char c1 = s.charAt( i );
        AbstractFontLayout charFont;
        char c2 = 0;
        int codePoint;
        // A high surrogate followed by another char is joined into one code point; a lone high
        // surrogate in the last position is looked up by itself.
        if( i < s.length() - 1 && Character.isHighSurrogate( c1 ) )
        {
          i++;
          c2 = s.charAt( i );
          codePoint = Character.toCodePoint( c1, c2 );
        }
        else
        {
          codePoint = c1;
        }
        charFont = fallbacks.get( codePoint );
        // A new run starts when the font changes: a mapped character switches to its font, while
        // an unmapped one stays in a base-font run but ends a fallback run and returns to the base
        // font. Example: "aXb" with only X mapped gives runs "a", "X", "b".
        if( !currentFont.equals( charFont ) && ( charFont != null || !currentFont.equals( baseFont ) ) )
        {
          // The buffer is empty only before the first character, so no empty run is ever drawn.
          if( sb.length() != 0 )
          {
            drawRun( x, y, alignmentY, drawer, font, sb.toString(), currentFont );
            x = currentX;
            y = currentY;
            sb.setLength( 0 );
          }
          currentFont = charFont != null ? charFont : baseFont;
          sb.append( c1 );
          if( c2 != 0 )
          {
            sb.append( c2 );
          }

        }
        else
        {
          sb.append( c1 );
          if( c2 != 0 )
          {
            sb.append( c2 );
          }
        }
      }
      // Flush the last pending run.
      if( sb.length() != 0 )
      {
        drawRun( x, y, alignmentY, drawer, font, sb.toString(), currentFont );
        x = currentX;
        y = currentY;
      }
      // Return so the chunk isn't drawn a second time by the standard path below.
      return;
    }

    // standard way
    drawer.draw( text, x, y, alignmentY );
  }

  /**
   * Draws one run as a new chunk in the run's layout font, keeping the original color and style,
   * with the width measured by that font. Example: with rotation 90, y 100 and width 40, currentY
   * ends at 60.
   */
  private void drawRun( int x, int y, int alignmentY, RunDrawer drawer, TextStyle baseFont, String s, AbstractFontLayout layoutFont )
  {
    TextChunk d2 = new TextChunk( s, new TextStyle( layoutFont, baseFont.getColor(), baseFont.getStyle() ) );
    int w = layoutFont.stringWidth( s );
    d2.setWidth( w );
    drawer.draw( d2, x, y, alignmentY );

    // update position
    if( rotation == 0 )
    {
      x += w;
    }
    else if( rotation == 90 )
    {
      y -= w;
    }
    else if( rotation == 180 )
    {
      x -= w;
    }
    else if( rotation == 270 )
    {
      y += w;
    }
    currentX = x;
    currentY = y;
  }
}
