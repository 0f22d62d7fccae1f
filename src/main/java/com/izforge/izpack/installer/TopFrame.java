package com.izforge.izpack.installer;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The head of the help window: its title; the help window puts the navigation bar of the shown tab at its left side.
 */
public class TopFrame extends JPanel
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the head.
     * @param title the title of the window
     */
    public TopFrame( String title )
    {
        super( new BorderLayout() );
        setBorder( BorderFactory.createEmptyBorder( 5, 10, 5, 10 ) );
        JLabel label = new JLabel( title );
        label.setFont( label.getFont().deriveFont( Font.BOLD, label.getFont().getSize2D() + 2 ) );
        add( label, BorderLayout.CENTER );
    }
}
