package com.inet.html.views;

import com.inet.html.parser.converter.ColorValue;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Paints the box of an element: background, borders and the space of margins and paddings. The paint type selects
 * the part of an inline box a view shows: 0 the whole box, 1 the start with the left border, 2 a middle part with top
 * and bottom border only, 3 the end with the right border.
 */
public interface IBoxPainter {

    /**
     * Whether the box paints anything or takes any space.
     * @return true if there is a background, a border, a margin or a padding
     */
    public boolean isRelevant();

    /**
     * Paint the box.
     * @param g the graphics
     * @param r the outer bounds of the box including the margins
     * @param type the part of the box, see the class description
     * @param view the view the box is painted for
     */
    public void paint( Graphics g, Rectangle r, int type, BoxView view );

    /**
     * Paint the box.
     * @param g the graphics
     * @param x the left edge of the outer box
     * @param y the top edge of the outer box
     * @param width the outer width
     * @param height the outer height
     * @param type the part of the box, see the class description
     * @param view the view the box is painted for
     */
    public void paint( Graphics g, int x, int y, int width, int height, int type, BoxView view );

    /**
     * The space left of the content: margin, border and padding.
     * @return the width
     */
    public int getLeftBorderPadding();

    /**
     * The space right of the content: margin, border and padding.
     * @return the width
     */
    public int getRightBorderPadding();

    /**
     * The space above the content: margin, border and padding.
     * @return the height
     */
    public int getTopBorderPadding();

    /**
     * The space below the content: margin, border and padding.
     * @return the height
     */
    public int getBottomBorderPadding();

    /**
     * The width the box adds to the content.
     * @return left and right space
     */
    public int getTotalWidthGain();

    /**
     * The height the box adds to the content.
     * @return top and bottom space
     */
    public int getTotalHeightGain();

    /**
     * The margins.
     * @return a copy of the margins
     */
    public Insets getMargins();

    /**
     * The margins to change.
     * @return the margins of the box itself
     */
    public Insets setMargins();

    /**
     * The border widths.
     * @return a copy of the border widths
     */
    public Insets getBorderInsets();

    /**
     * The border widths to change, e.g. for collapsed table borders.
     * @return the border widths of the box itself
     */
    public Insets setBorderInsets();

    /**
     * The border styles of the sides to change, the constants of {@link com.inet.html.parser.converter.BorderStyleValue}.
     * @return the styles of the box itself
     */
    public Insets setBorderStyles();

    /**
     * The paddings.
     * @return a copy of the paddings
     */
    public Insets getPadding();

    /**
     * Replace the paddings.
     * @param padding the new paddings
     */
    public void setPadding( Insets padding );

    /**
     * The background color.
     * @return the color, never null
     */
    public ColorValue getBackgroundValue();
}
