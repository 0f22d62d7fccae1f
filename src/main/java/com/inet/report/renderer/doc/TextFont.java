/*
 * Wraps a font layout so it can be referred to by a per-session index, and forwards every metric
 * and conversion call to the real layout. wrap registers each new layout in a session-local cache
 * and gives it the next list index. resolve returns the held delegate; when that is null, as after
 * deserialization of the transient field, it looks the layout up by index. resolve therefore needs
 * the current session's cache to hold that layout at that index.
 */
package com.inet.report.renderer.doc;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.thread.SessionLocal;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lazy font.
 */
public class TextFont extends AbstractFontLayout
{
  /**
   * One cache per session, created by the first wrap call in that session.
   */
  private static final SessionLocal<FontCache> sessionCache = new SessionLocal<>();

  private transient AbstractFontLayout delegate;

  /**
   * Position in the session's font list; the list is only appended to, so an index stays valid for
   * the session.
   */
  private int index;

  private TextFont( AbstractFontLayout delegate, int index )
  {
    super( delegate.getName(), delegate.getStyle(), delegate.getSize() );
    this.delegate = delegate;
    this.index = index;
  }

  /**
   * Wrap a layout font into a TextFont.
   *
   * @param font the layout font as delegate
   * @return same or new TextFont
   */
  public static TextFont wrap( AbstractFontLayout font )
  {
    FontCache cache = sessionCache.get();
    if( cache == null )
    {
      sessionCache.set( cache = new FontCache() );
    }

    // Wrapping the same layout twice returns the same wrapper.
    TextFont lazyFont = cache.fontWrappers.get( font );
    if( lazyFont != null )
    {
      return lazyFont;
    }

    int index = cache.fonts.size();
    cache.fonts.add( font );
    lazyFont = new TextFont( font, index );
    cache.fontWrappers.put( font, lazyFont );
    // Also registered under itself, so wrapping an existing TextFont returns that TextFont rather
    // than a wrapper of a wrapper.
    cache.fontWrappers.put( lazyFont, lazyFont );

    return lazyFont;
  }

  /**
   * Get the delegate font.
   */
  @Override
  public AbstractFontLayout resolve()
  {
    if( delegate == null )
    {
      delegate = sessionCache.get().fonts.get( index );
    }
    return delegate;
  }

  @Override
  public int textWidth( String value )
  {
    return resolve().textWidth( value );
  }

  @Override
  public int charWidth( int c )
  {
    return resolve().charWidth( c );
  }

  @Override
  public int getAscent()
  {
    return resolve().getAscent();
  }

  @Override
  public int getDescent()
  {
    return resolve().getDescent();
  }

  @Override
  public int getLeading()
  {
    return resolve().getLeading();
  }

  @Override
  public int stringWidth( String value )
  {
    return resolve().stringWidth( value );
  }

  @Override
  public int getItalicSkew()
  {
    return resolve().getItalicSkew();
  }

  @Override
  public boolean equals( Object obj )
  {
    if( obj == this )
    {
      return true;
    }
    if( obj instanceof AbstractFontLayout )
    {
      // Compares resolved layouts, so a wrapper equals its own delegate and any wrapper of an
      // equal layout.
      return resolve().equals( ( (AbstractFontLayout)obj ).resolve() );
    }
    return false;
  }

  @Override
  public Font toAwtFont()
  {
    return resolve().toAwtFont();
  }

  @Override
  public boolean isSymbolic()
  {
    return resolve().isSymbolic();
  }

  @Override
  public void setLeadingPercent( int percent )
  {
    resolve().setLeadingPercent( percent );
  }

  @Override
  public int getLeadingPercent()
  {
    return resolve().getLeadingPercent();
  }

  @Override
  public boolean canDisplay( char ch )
  {
    return resolve().canDisplay( ch );
  }

  @Override
  public String toString()
  {
    return resolve().toString();
  }

  private static class FontCache
  {
    private Map<AbstractFontLayout, TextFont> fontWrappers = new HashMap<>();

    private List<AbstractFontLayout> fonts = new ArrayList<>();
  }
}
