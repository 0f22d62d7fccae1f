package com.inet.viewer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Border that paints a dashed rectangle, shifted to the right by an indent.
 */
public class DashedBorder implements Border {
    private final int indent;

    /**
     * @param indent the left indent of the dashed rectangle
     */
    public DashedBorder( int indent ) {
        this.indent = indent;
    }

    @Override
    public boolean isBorderOpaque()
    {
        return true;
    }

    @Override
    public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
    {
        BasicGraphicsUtils.drawDashedRect( g, x + indent + 3, y, width - indent - 3, height );
    }

    @Override
    public java.awt.Insets getBorderInsets( Component c ) {
        return new Insets( 0, 0, 0, 0 );
    }

}
