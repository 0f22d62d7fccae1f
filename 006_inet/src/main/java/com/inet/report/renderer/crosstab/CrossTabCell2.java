package com.inet.report.renderer.crosstab;

import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.renderer.BorderLines;

import java.awt.Insets;
import java.awt.Rectangle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A grid cell that displays a report element within a {@link CrossTab}.
 */
public class CrossTabCell2 extends CrossTabCell
{
    /**
     * The value represented by this cell.
     */
    private final Object value;

    /**
     * The element to display content.
     */
    private final Element element;

    /**
     * The location index of the element.
     */
    private final int index;

    /**
     * Creates a new grid cell for a cross tab.
     *
     * @param value
     *            the cross tab value represented by this cell
     * @param element
     *            the report template element which is the basis for this cell
     * @param location
     *            the location index of the element
     */
    public CrossTabCell2( @Nullable Object value, @Nonnull Element element, int location )
    {
        this.index = location;
        // The check throws IllegalArgumentException despite the @Nonnull annotation. The value, in
        // contrast, may be null.
        if( element == null )
        {
            throw new IllegalArgumentException( "Parameter 'element' is null." );
        }
        this.element = element;
        this.value = value;
    }

    /**
     * Computes the location of the rendering area.
     *
     * @param x
     *            cell x position without padding
     * @param y
     *            cell y position without padding
     * @param width
     *            cell width without padding
     * @param height
     *            cell height without padding
     * @return the element with modified location and size
     */
    public Element layoutElement( int x, int y, int width, int height )
    {
        Insets insets = getInsets();
        // This positions the element that getElement obtains from the renderer, not the template
        // element field.
        Element element = getElement();
        element.setX( x );
        element.setY( y );
        // Insets shrink the element inside the cell, e.g. width 100 with left 4 and right 6 gives
        // an element width of 90.
        element.setWidth( width - insets.left - insets.right );
        element.setHeight( height - insets.top - insets.bottom );
        return element;
    }

    /**
     * Returns the value represented by this cell.
     *
     * @return the cell value, may be null
     */
    public Object getValue()
    {
        return this.value;
    }

    /**
     * Returns the report element height.
     *
     * @return the element height
     */
    int getElementHeight()
    {
        // These size accessors, getBounds and setBounds all work on the template element field,
        // not on the element that getElement requests from the renderer.
        return element.getHeight();
    }

    /**
     * Sets the report element height.
     *
     * @param height
     *            the element height to set
     */
    void setElementHeight( int height )
    {
        element.setHeight( height );
    }

    /**
     * Returns the report element width.
     *
     * @return the element width
     */
    int getElementWidth()
    {
        return element.getWidth();
    }

    /**
     * Returns an element for the paint process.
     *
     * @return the element to display
     */
    Element getElement()
    {
        // Each call goes to the grid's renderer with the template element, value and location
        // index.
        return getGrid().getRenderer().createElement( this.element, value, this.index );
    }

    /**
     * Returns the bounds of the element.
     *
     * @return the bounding box of the element
     */
    public Rectangle getBounds()
    {
        return new Rectangle( element.getX(), element.getY(), element.getWidth(), element.getHeight() );
    }

    /**
     * Sets the bounds of the element.
     *
     * @param rect
     *            the bounding box to set
     */
    public void setBounds( Rectangle rect )
    {
        element.setX( rect.x );
        element.setY( rect.y );
        element.setWidth( rect.width );
        element.setHeight( rect.height );
    }

    /**
     * Returns the display width of the left cell border.
     *
     * @param border
     *            the border cell
     * @return the width computed by the renderer
     */
    int getLeftBorderWidth( BorderProperties border )
    {
        return getGrid().getRenderer().computeBorderWidth( BorderLines.leftLine( border ), false );
    }

    /**
     * Returns the display width of the top cell border.
     *
     * @param border
     *            the border cell
     * @return the width computed by the renderer
     */
    int getTopBorderWidth( BorderProperties border )
    {
        return getGrid().getRenderer().computeBorderWidth( BorderLines.topLine( border ), false );
    }

    /**
     * Returns the display width of the right cell border.
     *
     * @param border
     *            the border cell
     * @return the width computed by the renderer
     */
    int getRightBorderWidth( BorderProperties border )
    {
        // Only the right and bottom widths consider whether the border is collapsed. Left and top
        // always pass false.
        return getGrid().getRenderer()
                        .computeBorderWidth( BorderLines.rightLine( border ), BorderLines.isCollapsed( border ) );
    }

    /**
     * Returns the display width of the bottom cell border.
     *
     * @param border
     *            the border cell
     * @return the width computed by the renderer
     */
    int getBottomBorderWidth( BorderProperties border )
    {
        return getGrid().getRenderer()
                        .computeBorderWidth( BorderLines.bottomLine( border ), BorderLines.isCollapsed( border ) );
    }
}
