package com.inet.viewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

/**
 * Label styled as a link. It is underlined while the pointer is over it, and a click sends an
 * ActionEvent with a null command to listeners added through addActionListener.
 */
class LinkLabel extends JLabel {

    private String linkText;

    /**
     * Create a link label.
     * 
     * @param message the link message
     */
    LinkLabel( String message ) {
        // The message goes into the HTML unchanged, so any markup in it is rendered.
        super( wrapHtml( message ) );
        this.linkText = message;
        setForeground( new Color( 0x41B7 ) );
        setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        addMouseListener( new MouseListener() {

            public void mouseReleased( MouseEvent e ) {
                // ignore
            }

            public void mousePressed( MouseEvent e ) {
                // ignore
            }

            public void mouseExited( MouseEvent e ) {
                setText( wrapHtml( linkText ) );
            }

            public void mouseEntered( MouseEvent e ) {
                setText( wrapHtmlUnderlined( linkText ) );
            }

            public void mouseClicked( MouseEvent e ) {
                fireActionPerformed( new ActionEvent( LinkLabel.this,
                                                      ActionEvent.ACTION_PERFORMED, null ) );
            }
        } );
    }

    private static String wrapHtml( String text ) {
        return "<html>" + text + "</html>";
    }

    private static String wrapHtmlUnderlined( String text ) {
        return "<html><u>" + text + "</u></html>";
    }

    /**
     * Adds a listener that is notified when the label is clicked.
     */
    public void addActionListener( ActionListener l ) {
        listenerList.add( ActionListener.class, l );
    }

    /**
     * Notifies all listeners that have registered interest for notification on
     * this event type.
     */
    protected void fireActionPerformed( ActionEvent event ) {
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying those
        // that are interested in this event
        for( int i = listeners.length - 2; i >= 0; i -= 2 ) {
            if( listeners[i] == ActionListener.class ) {
                ((ActionListener)listeners[i + 1]).actionPerformed( event );
            }
        }
    }
}
