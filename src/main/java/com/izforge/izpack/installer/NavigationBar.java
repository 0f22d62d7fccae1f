package com.izforge.izpack.installer;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The buttons of a help tab that go back and forward in the pages the tab has shown and close the tab. The buttons send
 * the action commands "previous", "next" and "close" to the listener of the tab.
 */
public class NavigationBar extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final JButton     previous;

    private final JButton     next;

    /**
     * Creates the buttons.
     * @param listener receives the actions of the buttons
     */
    public NavigationBar( ActionListener listener )
    {
        super( new FlowLayout( FlowLayout.LEFT, 2, 2 ) );
        setOpaque( false );
        previous = addButton( "\u25C0", "previous", listener );
        next = addButton( "\u25B6", "next", listener );
        addButton( "\u2715", "close", listener );
    }

    /**
     * Adds a button.
     * @param text the symbol on the button
     * @param command the action command of the button
     * @param listener receives the action
     * @return the button
     */
    private JButton addButton( String text, String command, ActionListener listener )
    {
        JButton button = new JButton( text );
        button.setName( command );
        button.setActionCommand( command );
        button.addActionListener( listener );
        add( button );
        return button;
    }

    /**
     * Enables the buttons that have a page to go to.
     * @param hasPrevious whether there is a page before the shown one
     * @param hasNext whether there is a page after the shown one
     */
    public void updateNavigationBar( boolean hasPrevious, boolean hasNext )
    {
        previous.setEnabled( hasPrevious );
        next.setEnabled( hasNext );
    }
}
