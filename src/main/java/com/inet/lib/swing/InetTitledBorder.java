package com.inet.lib.swing;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.border.TitledBorder;

/**
 * This is an inset titled border, an expansion of the default one. This will
 * make only a small change to the insets: The left and right insets are
 * enlarged by two.
 * 
 * 
 */
public class InetTitledBorder extends TitledBorder {

    /**
     * Constructor.
     * 
     * @param title
     *            String the title to use for this titled border
     */
    public InetTitledBorder( String title ) {
        super( title );
    }

    /**
     * Overwrites the default implementation to return the new insets, which are
     * different than the default ones in InternetLaF.
     * 
     * @param c
     *            Component the component to which this border is set
     * @return Insets the new insets of the border
     */
    @Override
    public Insets getBorderInsets( Component c ) {
        Insets insets= super.getBorderInsets( c );
        // The insets object from super is changed in place; two extra pixels are added on each
        // side of the text.
        insets.left+= 2;
        insets.right+= 2;
        return insets;
    }

    /**
     * Overwrites the default implementation to return the new insets, which are
     * different than the default ones in InternetLaF.
     * 
     * @param c
     *            Component the component to which this border is set
     * @param insets
     *            Insets the new insets of the border, which are filled into
     *            those
     * @return Insets the new insets of the border, which are the same insets
     *         filled with the new values
     */
    @Override
    public Insets getBorderInsets( Component c, Insets insets ) {
        // The insets object passed in is filled and returned, so callers that reuse it see the two
        // added pixels.
        insets= super.getBorderInsets( c, insets );
        insets.left+= 2;
        insets.right+= 2;
        return insets;
    }

}
