package com.inet.html.views;

import com.inet.html.css.StyleResolver;
import com.inet.html.finder.AttributeFinder;

import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;

/**
 * An inline view without own size and layout that only provides the position style of its element.
 */
public class InlineView extends BoxView
{

  /**
   * The element for this view.
   */
  private final Element element;

  /**
   * Create a new base view.
   *
   * @param elem The element for this view.
   */
  public InlineView( Element elem )
  {
    // A null element is passed on and the element is kept locally, so only the position lookup
    // below uses it.
    super( null );
    element = elem;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Rectangle performLayout( boolean force )
  {
    // No rectangle is returned because the view has no own size; preferred span and offsets are
    // also 0.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void performLayoutVAlign( int firstLineComponent )
  {
    // no layout needed
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void performLayoutWidth()
  {
    // no layout needed
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public float getPreferredSpan( int axis )
  {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Shape modelToView( int pos, Shape a, Position.Bias b ) throws BadLocationException
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int viewToModel( float x, float y, Shape a, Position.Bias[] bias )
  {
    return 0;
  }

  /**
   * @return false. InlineView is never a block element.
   */
  @Override
  public boolean isBlock()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInFlow()
  {
    // The view stays in the normal flow even without a size, so its position style still applies
    // to the line.
    return true;
  }

  /**
   * Returns the position style of this element.
   *
   * @return the position, 0 if none is set
   */
  @Override
  public int getPosition()
  {
    com.inet.html.parser.converter.Position attributeValue = StyleResolver.getAttributeValue(element,
        AttributeFinder.POSITION);
    // Without a position attribute the view reports 0, which stands for no position style.
    if (attributeValue == null) {
      return 0;
    } else {
      return attributeValue.getPosition();
    }
  }
}
