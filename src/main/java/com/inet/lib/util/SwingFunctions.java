package com.inet.lib.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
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

    /**
     * Sorts the buttons of a dialog into the platform order by their names "inet.lib.ok", "inet.lib.cancel" and
     * "inet.lib.help": on Mac help, cancel, OK; elsewhere OK, cancel, help (cancel before OK if the look and feel wants
     * the yes button last). Buttons with other names keep their places relative to their neighbours.
     *
     * @param buttons the buttons to sort, sorted in place
     */
    public static final void sortButtons( JButton... buttons ) {
        boolean mac = System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" );
        boolean yesLast = mac || UIManager.getBoolean( "OptionPane.isYesLast" );
        final int okRank, cancelRank, helpRank;
        if( mac ) {
            helpRank = 1;
            okRank = yesLast ? 3 : 2;
            cancelRank = yesLast ? 2 : 3;
        } else {
            okRank = yesLast ? 2 : 1;
            cancelRank = yesLast ? 1 : 2;
            helpRank = 3;
        }
        Comparator<JButton> comparator = new Comparator<JButton>() {
            @Override
            public int compare( JButton b1, JButton b2 ) {
                int r1 = rank( b1.getName() );
                int r2 = rank( b2.getName() );
                return r1 != -1 && r2 != -1 ? r1 - r2 : 0;
            }

            private int rank( String name ) {
                if( "inet.lib.ok".equals( name ) ) {
                    return okRank;
                } else if( "inet.lib.cancel".equals( name ) ) {
                    return cancelRank;
                } else if( "inet.lib.help".equals( name ) ) {
                    return helpRank;
                }
                return -1;
            }
        };
        Arrays.sort( buttons, comparator );
    }

    /**
     * Sets the minimum, preferred and maximum size of a component to the same size, so that a layout manager can
     * neither grow nor shrink it.
     *
     * @param jc the component
     * @param w the width
     * @param h the height
     */
    public static final void setFixedSize( JComponent jc, int w, int h ) {
        Dimension size = new Dimension( w, h );
        jc.setMaximumSize( size );
        jc.setMinimumSize( size );
        jc.setPreferredSize( size );
    }
}
