package com.inet.lib.swing.control;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The title bar at the top of a window or dialog: a bold title, a description below it and an icon on the right side.
 */
public class TitleBar extends JPanel {

    private final JLabel title = new JLabel();

    private final JLabel description = new JLabel();

    private final JLabel icon = new JLabel();

    /**
     * Create an empty title bar.
     */
    public TitleBar() {
        super( new BorderLayout( 10, 2 ) );
        Color background = UIManager.getColor( "TextField.background" );
        setBackground( background != null ? background : Color.WHITE );
        setBorder( BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( 0, 0, 1, 0, Color.GRAY ),
                                                       BorderFactory.createEmptyBorder( 8, 10, 8, 10 ) ) );
        title.setFont( title.getFont().deriveFont( Font.BOLD, title.getFont().getSize2D() + 2 ) );
        description.setFont( description.getFont().deriveFont( Font.PLAIN ) );
        JPanel texts = new JPanel( new BorderLayout( 0, 4 ) );
        texts.setOpaque( false );
        texts.add( title, BorderLayout.NORTH );
        texts.add( description, BorderLayout.CENTER );
        add( texts, BorderLayout.CENTER );
        add( icon, BorderLayout.EAST );
    }

    /**
     * @param text the title, shown bold
     */
    public void setTitle( String text ) {
        title.setText( text );
    }

    /**
     * @param text the description below the title
     */
    public void setDescription( String text ) {
        description.setText( text );
    }

    /**
     * @param image the icon on the right side or null for none
     */
    public void setIcon( Icon image ) {
        icon.setIcon( image );
    }
}
