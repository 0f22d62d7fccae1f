package com.inet.html.views;

import com.inet.html.parser.converter.ColorValue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * The box of a view without any box: paints nothing and takes no space.
 */
public class BlankBoxPainter implements IBoxPainter {

    private static final ColorValue TRANSPARENT = new ColorValue( new Color( 0, 0, 0, 0 ) );

    @Override
    public boolean isRelevant() {
        return false;
    }

    @Override
    public void paint( Graphics g, Rectangle r, int type, BoxView view ) {
        // nothing to paint
    }

    @Override
    public void paint( Graphics g, int x, int y, int width, int height, int type, BoxView view ) {
        // nothing to paint
    }

    @Override
    public int getLeftBorderPadding() {
        return 0;
    }

    @Override
    public int getRightBorderPadding() {
        return 0;
    }

    @Override
    public int getTopBorderPadding() {
        return 0;
    }

    @Override
    public int getBottomBorderPadding() {
        return 0;
    }

    @Override
    public int getTotalWidthGain() {
        return 0;
    }

    @Override
    public int getTotalHeightGain() {
        return 0;
    }

    /**
     * The blank box is shared, so every call returns new empty insets that changes do not reach.
     */
    @Override
    public Insets getMargins() {
        return new Insets( 0, 0, 0, 0 );
    }

    @Override
    public Insets setMargins() {
        return new Insets( 0, 0, 0, 0 );
    }

    @Override
    public Insets getBorderInsets() {
        return new Insets( 0, 0, 0, 0 );
    }

    @Override
    public Insets setBorderInsets() {
        return new Insets( 0, 0, 0, 0 );
    }

    @Override
    public Insets setBorderStyles() {
        return new Insets( 0, 0, 0, 0 );
    }

    @Override
    public Insets getPadding() {
        return new Insets( 0, 0, 0, 0 );
    }

    @Override
    public void setPadding( Insets padding ) {
        // the blank box has no padding
    }

    @Override
    public ColorValue getBackgroundValue() {
        return TRANSPARENT;
    }
}
