package com.inet.lib.util;

import java.awt.Color;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicBorders;

import com.inet.lib.swing.InetLookAndFeel;

/**
 * Helper functions for Swing borders.
 */
public class SwingFunctions {

    /** A border line at the top. */
    public static final int BORDER_TOP    = 0;

    /** A border line at the bottom. */
    public static final int BORDER_BOTTOM = 1;

    /** A border line at the left. */
    public static final int BORDER_LEFT   = 2;

    /** A border line at the right. */
    public static final int BORDER_RIGHT  = 3;

    private SwingFunctions() {
    }

    /**
     * Create the border of a tool button that is shown when the mouse rolls over it.
     *
     * @return the rollover border
     */
    public static final Border createRolloverBorder() {
        UIDefaults def = UIManager.getLookAndFeelDefaults();
        return new CompoundBorder( new BasicBorders.RolloverButtonBorder( def.getColor( "controlShadow" ), def.getColor( "controlDkShadow" ),
                                                                          def.getColor( "controlHighlight" ), def.getColor( "controlLtHighlight" ) ),
                                   new EmptyBorder( 1, 1, 1, 1 ) );
    }

    /**
     * Create a side border that separates a dialog part from the content area.
     *
     * @param side one of BORDER_TOP, BORDER_BOTTOM, BORDER_LEFT, BORDER_RIGHT
     * @return the border
     */
    public static final Border createSideBorder( int side ) {
        return createSideBorder( side, null );
    }

    /**
     * Create a side border that separates a dialog part from the content area: an engraved line of a dark and a
     * bright line at the given side.
     *
     * @param side one of BORDER_TOP, BORDER_BOTTOM, BORDER_LEFT, BORDER_RIGHT
     * @param insets additional empty space inside the border, can be null
     * @return the border
     */
    public static Border createSideBorder( int side, Insets insets ) {
        int top = side == BORDER_TOP ? 1 : 0;
        int bottom = side == BORDER_BOTTOM ? 1 : 0;
        int left = side == BORDER_LEFT ? 1 : 0;
        int right = side == BORDER_RIGHT ? 1 : 0;
        Color dark = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.darker();
        Color bright = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.brighter();
        Color outer = side == BORDER_TOP || side == BORDER_LEFT ? dark : bright;
        Color inner = outer == dark ? bright : dark;
        Border b = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( top, left, bottom, right, outer ),
                                                       BorderFactory.createMatteBorder( top, left, bottom, right, inner ) );
        if( insets != null ) {
            b = BorderFactory.createCompoundBorder( b, BorderFactory.createEmptyBorder( insets.top, insets.left, insets.bottom, insets.right ) );
        }
        return b;
    }
}
