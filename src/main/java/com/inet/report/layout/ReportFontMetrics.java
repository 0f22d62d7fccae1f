/*
 * Adapts a ReportFont, which measures in twips, to the AWT FontMetrics API in pixels by dividing
 * by 15 and rounding up. The superclass is built from the report font's AWT font, so inherited
 * methods that are not overridden use that font. The getStringBounds and getLineMetrics variants
 * copy their input into a char array and call the char-array form. Line metrics wrap the AWT ones
 * in ScaledLineMetrics, which takes ascent, descent, leading and height from this class and
 * baseline, underline and strikethrough data from AWT.
 */
package com.inet.report.layout;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.CharacterIterator;

/**
 * This class is the wrapper for {@link java.awt.FontMetrics} which uses a {@link ReportFont} font and delegates to its
 * methods.
 */
public class ReportFontMetrics extends FontMetrics
{
  private final ReportFont font;

  /**
   * Creates a new instance
   *
   * @param font the font to be measured
   */
  public ReportFontMetrics( ReportFont font )
  {
    super( font.createFont() );
    this.font = font;
  }

  /**
   * @return an AWT font created from the delegated report font.
   */
  @Override
  public Font getFont()
  {
    return font.createFont();
  }

  /*
   * (non-Javadoc)
   * @see java.awt.FontMetrics#getLeading()
   */
  @Override
  public int getLeading()
  {
    // Rounds up, e.g. a leading of 40 twips is 2.67 px and gives 3.
    return (int)Math.ceil( font.getLeading() / 15f );
  }

  /*
   * (non-Javadoc)
   * @see java.awt.FontMetrics#getAscent()
   */
  @Override
  public int getAscent()
  {
    return (int)Math.ceil( font.getAscent() / 15f );
  }

  /*
   * (non-Javadoc)
   * @see java.awt.FontMetrics#getDescent()
   */
  @Override
  public int getDescent()
  {
    return (int)Math.ceil( font.getDescent() / 15f );
  }

  /*
   * (non-Javadoc)
   * @see java.awt.FontMetrics#getHeight()
   */
  @Override
  public int getHeight()
  {
    // Sums in twips before rounding, e.g. ascent 200, descent 50 and leading 40 give 290/15 =
    // 19.33, so 20, while rounding each part gives 14+4+3 = 21.
    return (int)Math.ceil( ( font.getDescent() + font.getAscent() + font.getLeading() ) / 15d );
  }

  /*
   * (non-Javadoc)
   * @see java.awt.FontMetrics#stringWidth(java.lang.String)
   */
  @Override
  public int stringWidth( String str )
  {
    // The whole string is measured in twips and rounded once, so the result can be smaller than
    // the sum of the charWidth values.
    return (int)Math.ceil( font.stringWidth( str ) / 15f );
  }

  /*
   * (non-Javadoc)
   * @see java.awt.FontMetrics#charWidth(char)
   */
  @Override
  public int charWidth( char c )
  {
    return (int)Math.ceil( font.charWidth( c ) / 15f );
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.FontMetrics#hasUniformLineMetrics()
   */
  @Override
  public boolean hasUniformLineMetrics()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.FontMetrics#getStringBounds(char[], int, int, java.awt.Graphics)
   */
  @Override
  public Rectangle2D getStringBounds( char[] chars, int beginIndex, int limit, Graphics context )
  {
    // The third argument is a length, limit minus beginIndex; the box starts at minus ascent
    // relative to the baseline and includes the leading.
    int width = charsWidth( chars, beginIndex, limit - beginIndex );
    return new Rectangle2D.Float( 0, -getAscent(), width, getAscent() + getDescent() + getLeading() );
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.FontMetrics#getStringBounds(java.text.CharacterIterator, int, int, java.awt.Graphics)
   */
  @Override
  public Rectangle2D getStringBounds( CharacterIterator ci, int beginIndex, int limit, Graphics context )
  {
    int start = ci.getBeginIndex();
    int end = ci.getEndIndex();
    // Rejects ranges outside the iterator's bounds or with a negative length before any copying.
    if( beginIndex < start )
    {
      throw new IndexOutOfBoundsException( "beginIndex: " + beginIndex );
    }
    if( limit > end )
    {
      throw new IndexOutOfBoundsException( "limit: " + limit );
    }
    if( beginIndex > limit )
    {
      throw new IndexOutOfBoundsException( "range length: " + ( limit - beginIndex ) );
    }
    char[] chars = new char[limit - beginIndex];
    // Copies the range out of the iterator and leaves it positioned after the range.
    ci.setIndex( beginIndex );
    for( int i = 0; i < chars.length; i++ )
    {
      chars[i] = ci.current();
      ci.next();
    }
    return getStringBounds( chars, 0, chars.length, context );
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.FontMetrics#getStringBounds(java.lang.String, java.awt.Graphics)
   */
  @Override
  public Rectangle2D getStringBounds( String str, Graphics context )
  {
    char[] chars = str.toCharArray();
    return getStringBounds( chars, 0, chars.length, context );
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.FontMetrics#getStringBounds(java.lang.String, int, int, java.awt.Graphics)
   */
  @Override
  public Rectangle2D getStringBounds( String str, int beginIndex, int limit, Graphics context )
  {
    // The whole string is copied, so beginIndex and limit keep their meaning as indexes into it.
    char[] chars = str.toCharArray();
    return getStringBounds( chars, beginIndex, limit, context );
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.FontMetrics#getLineMetrics(char[], int, int, java.awt.Graphics)
   */
  @Override
  public LineMetrics getLineMetrics( char[] chars, int beginIndex, int limit, Graphics context )
  {
    // The AWT line metrics supply the layout data; the wrapper replaces only the vertical sizes.
    return new ScaledLineMetrics( super.getLineMetrics( chars, beginIndex, limit, context ) );
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.FontMetrics#getLineMetrics(java.text.CharacterIterator, int, int, java.awt.Graphics)
   */
  @Override
  public LineMetrics getLineMetrics( CharacterIterator ci, int beginIndex, int limit, Graphics context )
  {
    int start = ci.getBeginIndex();
    int end = ci.getEndIndex();
    if( beginIndex < start )
    {
      throw new IndexOutOfBoundsException( "beginIndex: " + beginIndex );
    }
    if( limit > end )
    {
      throw new IndexOutOfBoundsException( "limit: " + limit );
    }
    if( beginIndex > limit )
    {
      throw new IndexOutOfBoundsException( "range length: " + ( limit - beginIndex ) );
    }
    char[] chars = new char[limit - beginIndex];
    ci.setIndex( beginIndex );
    for( int i = 0; i < chars.length; i++ )
    {
      chars[i] = ci.current();
      ci.next();
    }
    return getLineMetrics( chars, 0, chars.length, context );
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.FontMetrics#getLineMetrics(java.lang.String, java.awt.Graphics)
   */
  @Override
  public LineMetrics getLineMetrics( String str, Graphics context )
  {
    char[] chars = str.toCharArray();
    return getLineMetrics( chars, 0, chars.length, context );
  }

  /**
   * {@inheritDoc}
   *
   * @see java.awt.FontMetrics#getLineMetrics(java.lang.String, int, int, java.awt.Graphics)
   */
  @Override
  public LineMetrics getLineMetrics( String str, int beginIndex, int limit, Graphics context )
  {
    char[] chars = str.toCharArray();
    return getLineMetrics( chars, beginIndex, limit, context );
  }

  /**
   * Inner class, so its sizes come from the enclosing metrics as whole pixels returned as floats.
   */
  private class ScaledLineMetrics extends LineMetrics
  {
    private LineMetrics delegate;

    public ScaledLineMetrics( LineMetrics delegate )
    {
      this.delegate = delegate;
    }

    @Override
    public int getNumChars()
    {
      return delegate.getNumChars();
    }

    @Override
    public float getAscent()
    {
      return ReportFontMetrics.this.getAscent();
    }

    @Override
    public float getDescent()
    {
      return ReportFontMetrics.this.getDescent();
    }

    @Override
    public float getLeading()
    {
      return ReportFontMetrics.this.getLeading();
    }

    @Override
    public float getHeight()
    {
      return ReportFontMetrics.this.getHeight();
    }

    @Override
    public int getBaselineIndex()
    {
      // Baseline, strikethrough and underline data come unchanged from the AWT font's metrics.
      return delegate.getBaselineIndex();
    }

    @Override
    public float[] getBaselineOffsets()
    {
      return delegate.getBaselineOffsets();
    }

    @Override
    public float getStrikethroughOffset()
    {
      return delegate.getStrikethroughOffset();
    }

    @Override
    public float getStrikethroughThickness()
    {
      return delegate.getStrikethroughThickness();
    }

    @Override
    public float getUnderlineOffset()
    {
      return delegate.getUnderlineOffset();
    }

    @Override
    public float getUnderlineThickness()
    {
      return delegate.getUnderlineThickness();
    }
  }

}
