package com.inet.report.renderer.html;

/**
 * Holds all information which is needed to compare two css elements (divs).
 *
 */
public class HtmlSizedElement
{
  /**
   * Horizontal start point.
   */
  private int x;
  /**
   * Horizontal width.
   */
  private int width;
  /**
   * Vertical height.
   */
  private int height;
  /**
   * Top margin.
   */
  private int marginTop;
  /**
   * Right margin.
   */
  private int marginRight;
  /**
   * Bottom margin.
   */
  private int marginBottom;
  /**
   * Left margin.
   */
  private int marginLeft;
  /**
   * unique index.
   */
  private int index;
  /**
   * true if width and height is an actual size, not an upper bound.
   */
  private boolean visible;
  /**
   * Hash to speed up comparison
   */
  private int hash;
  /**
   * Style definition.
   * @see #getStyle()
   */
  private String style;

  /**
   * Create new instance.
   *
   * @param x        horizontal start point
   * @param width    horizontal width
   * @param height   vertical height
   * @param index    unique index
   * @param top      top margin
   * @param right    right margin
   * @param bottom   bottom margin
   * @param left     left margin
   * @param visible  true if width and height is an actual size, not an upper bound
   */
  public HtmlSizedElement( int x, int width, int height, int index, int top, int right, int bottom, int left, boolean visible )
  {
    // The margins arrive in CSS order (top, right, bottom, left), after index, so callers must
    // pass them in that order.
    this.x = x;
    this.width = width;
    this.height = height;
    this.index = index;
    marginTop = top;
    marginRight = right;
    marginBottom = bottom;
    marginLeft = left;
    this.visible = visible;
  }

  /**
   * Checks if all values are identical or not.
   * 
   * @param other   other object
   * @return true if both are equal
   */
  @Override
  public boolean equals( Object other )
  {
    if( other == this )
    {
      return true;
    }
    if( !( other instanceof HtmlSizedElement ) )
    {
      return false;
    }
    HtmlSizedElement cmp = (HtmlSizedElement)other;
    // Compares everything except style. hashCode uses only x, width and height, so equal objects
    // still get equal hashes.
    return x == cmp.x && width == cmp.width && height == cmp.height && index == cmp.index && marginTop == cmp.marginTop && marginRight == cmp.marginRight && marginBottom == cmp.marginBottom && marginLeft == cmp.marginLeft && visible == cmp.visible;
  }

  /**
   * Generates a hash code. But the index is ignored.
   * 
   * @return hash code
   */
  @Override
  public int hashCode()
  {
    // A zero hash means "not yet computed". If the formula yields 0, it is recomputed on each
    // call, with the same result. This caching works because no setter changes the hashed fields.
    if( hash == 0 )
    {
      // Example: x=2, width=3, height=4 gives (31*2+3)*31+4+1 = 2020. Large values wrap around
      // silently in int arithmetic.
      hash = ( ( ( ( 31 * x ) + width ) * 31 + height ) + 1 );
    }
    return hash;
  }

  /**
   * Horizontal start point
   * 
   * @return horizontal start point
   */
  public int getX()
  {
    return x;
  }

  /**
   * Horizontal width
   * 
   * @return horizontal width
   */
  public int getWidth()
  {
    return width;
  }

  /**
   * Vertical height
   * 
   * @return vertical height
   */
  public int getHeight()
  {
    return height;
  }

  /**
   * unique index
   * 
   * @return unique index
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * top margin
   * 
   * @return top margin
   */
  public int getMarginTop()
  {
    return marginTop;
  }

  /**
   * right margin
   * 
   * @return right margin
   */
  public int getMarginRight()
  {
    return marginRight;
  }

  /**
   * bottom margin
   * 
   * @return bottom margin
   */
  public int getMarginBottom()
  {
    return marginBottom;
  }

  /**
   * left margin
   * 
   * @return left margin
   */
  public int getMarginLeft()
  {
    return marginLeft;
  }

  /**
   * Style definition
   *
   * @return Style definition
   */
  public String getStyle()
  {
    return style;
  }

  /**
   * Set style definition. e.g "top:200px"
   *
   * @param style style
   */
  public void setStyle( String style )
  {
    this.style = style;
  }

  /**
   * true if width and height is an actual size, not an upper bound.
   *
   * @return true if width and height is an actual size, not an upper bound.
   */
  public boolean isVisible()
  {
    return visible;
  }
}
