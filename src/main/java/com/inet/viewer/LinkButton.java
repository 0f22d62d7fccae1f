package com.inet.viewer;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.JButton;

/**
 * A button drawn as a link: underlined text in link colour without border and background, a hand cursor over it.
 * A click sends its action event like any button.
 */
class LinkButton extends JButton {

    /**
     * Creates the link.
     * @param text the text of the link
     */
    LinkButton( String text ) {
        super( "<html><u>" + text + "</u></html>" );
        setForeground( new Color( 0x41B7 ) );
        setBorderPainted( false );
        setContentAreaFilled( false );
        setFocusPainted( false );
        setMargin( new java.awt.Insets( 0, 0, 0, 0 ) );
        setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    }
}
