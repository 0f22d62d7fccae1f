package com.inet.report.renderer.crosstab;

import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.renderer.BorderRenderUtils;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a cell of a crosstab. This cell contains all the data to render its object :
 * <ul>
 * <li>value
 * <li>element
 * <li>and various adjustments
 * </ul>
 */
public class CrossTabCell2 extends CrossTabCell {

  private final Object value;

  private final Element element;
  private final int position;

  public CrossTabCell2( @Nullable Object value, @Nonnull Element element, int position ) {
    this.position = position;
    // A null element is rejected here, so every accessor that reads the element can rely on it;
    // value may be null.
    if ( element == null ) {
      throw new IllegalArgumentException( "Parameter 'element' is null." );
    }
    this.element = element;
    this.value = value;
  }

  /**
   * Creates the element of this cell and positions it.
   * 
   * @param x from left top corner moved to x
   * @param y from left top corner moved to y
   * @param availableWidth available width in twips, with appended insets
   * @param availableHeight available height in twips, with appended insets
   * @return the element at position x, y.
   * */

  public Element positionElement( int x, int y, int availableWidth, int availableHeight ) {
    Insets insets = getInsets();
    // getElement needs an axis with a model. It passes the stored element, the value and the
    // position through the model's createValueElement.
    Element element = getElement();
    element.setX( x );
    element.setY( y );
    // Insets are subtracted from the available size. For example, width 1500 with left 100 and
    // right 50 gives 1350.
    element.setWidth( availableWidth - insets.left - insets.right );
    element.setHeight( availableHeight - insets.top - insets.bottom );
    return element;
  }

  public Object getValue() {
    return value;
  }

  /**
   * These accessors read and write the stored element directly, without going through
   * createValueElement.
   */
  int getElementHeight() {
    return element.getHeight();
  }

  void setElementHeight( int height ) {
    element.setHeight( height );
  }

  int getElementWidth() {
    return element.getWidth();
  }

  Element getElement() {
    return getAxis().getModel().createValueElement( element, value, position );
  }

  public Rectangle getBounds() {
    return new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
  }

  public void setBounds( Rectangle rectangle ) {
    element.setX( rectangle.x );
    element.setY( rectangle.y );
    element.setWidth( rectangle.width );
    element.setHeight( rectangle.height );
  }

  int getBorderWidthLeft( BorderProperties borderProperties ) {
    return getAxis().getModel().getGroupValue( BorderRenderUtils.getTopBorderStyle( borderProperties ), false );
  }

  int getBorderWidthRight( BorderProperties borderProperties ) {
    return getAxis().getModel().getGroupValue( BorderRenderUtils.getLeftBorderStyle( borderProperties ), false );
  }

  int getBorderWidthTop( BorderProperties borderProperties ) {
    return getAxis().getModel().getGroupValue( BorderRenderUtils.getBottomBorderStyle( borderProperties ),
                                    BorderRenderUtils.hasDropShadow( borderProperties ) );
  }

  int getBorderWidthBottom( BorderProperties borderProperties ) {
    return getAxis().getModel().getGroupValue( BorderRenderUtils.getRightBorderStyle( borderProperties ),
                                    BorderRenderUtils.hasDropShadow( borderProperties ) );
  }
}
