package com.inet.lib.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class implements a title with a line expanding to the right.
 * 
 * 
 */
public class InetTitleLine extends JPanel {

    /**
     * The label showing the title text.
     */
    private JLabel textLabel;

    /**
     * The line panel, which paints the line at the right, after the text.
     */
    private JPanel linePanel= new JPanel() {

        @Override
        public final void paintComponent( Graphics g ) {
            super.paintComponent( g );
            // paint gradient, line, shadow
            g.setColor( InetLookAndFeel.ILNF_BUTTON_COLOR );
            // The bar is 4 pixels high and vertically centered, starting 5 pixels in; the white
            // line one row in gives a highlight and the black rectangle an outline.
            g.fillRect( 5, ( getHeight() / 2 ) - 2, getWidth() - 7, 4 );
            g.setColor( Color.WHITE );
            g.drawLine( 5, ( getHeight() / 2 ) - 1, getWidth() - 3, getHeight() / 2 - 1 );
            g.setColor( Color.BLACK );
            g.drawRect( 5, ( getHeight() / 2 ) - 2, getWidth() - 7, 4 );
        }
    };

    /**
     * Creates a line panel with the specified text.
     * 
     * @param text
     *            String the text to be used for the begin of the line
     */
    public InetTitleLine( String text ) {
        setLayout( new BorderLayout() );
        textLabel= new JLabel( text ) {

            @Override
            public final Dimension getPreferredSize() {
                Dimension dim= super.getPreferredSize();
                // Adds 5 pixels to the label width so the text does not touch the line.
                return new Dimension( dim.width + 5, dim.height );
            }
        };
        textLabel.setFont( textLabel.getFont().deriveFont( Font.BOLD ) );
        add( textLabel, BorderLayout.WEST );
        add( linePanel, BorderLayout.CENTER );
    }

    /**
     * Creates a line panel with the specified text.
     * 
     * @param text
     *            String the text to be used for the begin of the line
     * @param textmargin
     *            int an additional small margin applied to the text label
     */
    public InetTitleLine( String text, int textmargin ) {
        this( text );
        // The margin is set as a border, which replaces any border the label had before.
        textLabel.setBorder( BorderFactory.createEmptyBorder( 0, textmargin, 0, 0 ) );
    }

    /**
     * Change the text of this titleline.
     * 
     * @param str
     *            String the new text
     */
    public void setText( String str ) {
        textLabel.setText( str );
    }

    /**
     * Getter for the textlabel of this titleline for introspection.
     * 
     * @return JLabel the label to the left of the line
     */
    public JLabel getTextLabel() {
        return textLabel;
    }

}
