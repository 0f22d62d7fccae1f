/*
 * Shows the latest "STATUS" message as label text with an icon chosen by message type, and keeps
 * at least an 18 px height. When the message names a control, the label shows a hand cursor and
 * stores the message. A click then fires "SELECTED" with that control, followed by one property
 * change per entry of the message.
 */
package com.inet.lib.swing.control;

import com.inet.lib.core.LibBase;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * The status bar
 */
public class StatusBar extends JLabel implements ControlBar {

    /**
     * Client property key that holds the current message while that message names a control, and
     * is null otherwise.
     */
    private static final String KEY_SELECT_CONTROL = "SELECT_CONTROL";

    /**
     * Blank 16x16 placeholder that reserves the icon's space when no status icon is shown.
     */
    private static final Icon emptyIcon = new Icon() {

        @Override
        public final int getIconHeight() {
            return 16;
        }

        @Override
        public final int getIconWidth() {
            return 16;
        }

        @Override
        public final void paintIcon( Component c, Graphics g, int x, int y ) {
        }
    };

    private static final Icon warningIcon = LibBase.getInstance().getIcon( "warning_14.png" );
    private static final Icon errorIcon = LibBase.getInstance().getIcon( "error_14.png" );
    private static final Icon infoIcon = LibBase.getInstance().getIcon( "info_14.png" );

    /**
     * Creates the status bar
     */
    public StatusBar() {
        // A single space instead of an empty text keeps a line of text height while no message is
        // shown.
        super( " ", emptyIcon, LEFT );

        setName( "com.inet.lib.statusbar" );

        this.addMouseListener( new MouseAdapter() {
            @Override
            public final void mouseClicked( MouseEvent e ) {
                // Without a stored message a click does nothing. With one, "SELECTED" is fired
                // first, and then each entry's key is used as a property name with the entry's
                // value as the new value.
                Message message = (Message)getClientProperty( KEY_SELECT_CONTROL );
                if( message != null ) {
                    firePropertyChange( "SELECTED", null, message.getControl() );
                    for( Map.Entry entry : message.entrySet() ) {
                        firePropertyChange( (String)entry.getKey(), null, entry.getValue() );
                    }
                }
            }
        } );
        this.setBorder( new EmptyBorder( 0, 5, 0, 0 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension min = super.getPreferredSize();
        // Only the height is raised; for example a natural height of 14 becomes 18.
        return new Dimension( min.width, Math.max( 18, min.height ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt ) {
        if( evt.getPropertyName().equals( "STATUS" ) ) {
            Message message = (Message)evt.getNewValue();
            // A message that names a control makes the label clickable; any other message clears
            // the stored message, so a later click does nothing.
            if( message.getControl() != null ) {
                putClientProperty( KEY_SELECT_CONTROL, message );
                setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            } else {
                putClientProperty( KEY_SELECT_CONTROL, null );
                setCursor( Cursor.getDefaultCursor() );
            }
            setText( message.getMessage() );
            // message types: 2 warning, 1 error, 0 info
            if( message.getType() == 2 ) {
                setIcon( warningIcon );
            } else if( message.getType() == 1 ) {
                setIcon( errorIcon );
            } else if( message.getType() == 0 ) {
                setIcon( infoIcon );
            } else {
                // Any type other than 0, 1 or 2 shows the blank placeholder, so the text keeps its
                // position.
                setIcon( emptyIcon );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBarProperties( Properties props ) {
    }

}
