/*
 * Type-ahead search for a JSortedTable. Each printable key press is added to a buffer, the first
 * row whose first-column value starts with the buffer (ignoring case) is selected, and a
 * one-second timer is restarted. When the timer fires with no further key press, the buffer is
 * emptied.
 */
package com.inet.report.filechooser.view;

import com.inet.lib.swing.JSortedTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Timer;

/**
 * Selects the first table row that starts with the typed characters. The typed characters are
 * reset one second after the last key press.
 */
public class TableKeyListener implements ActionListener, KeyListener
{

    /**
     * Calls actionPerformed on this listener 1000 ms after the last restart.
     */
    private Timer timer = new Timer( 1000, this );

    private StringBuffer typedBuffer = new StringBuffer();

    private final JSortedTable table;

    public TableKeyListener( JSortedTable table )
    {
        this.table = table;
    }

    @Override
    public void keyTyped( KeyEvent e )
    {
    }

    @Override
    public void keyPressed( KeyEvent e )
    {
        char c = e.getKeyChar();

        Character.UnicodeBlock block = Character.UnicodeBlock.of( c );
        // Skips control keys, keys with no character, and characters in no Unicode block or in the
        // SPECIALS block, so keys like arrows or Enter neither extend the buffer nor restart the
        // timer.
        if( !Character.isISOControl( c ) && c != KeyEvent.CHAR_UNDEFINED && block != null
                && block != Character.UnicodeBlock.SPECIALS )
        {
            typedBuffer.append( c );
            selectMatchingRow();
            timer.restart();
        }
    }

    private void selectMatchingRow()
    {
        String typed = typedBuffer.toString().toLowerCase();
        int rowCount = table.getRowCount();
        // Stops at the first match. Typing "b" then "r" within a second searches for "br", so
        // "Bravo" matches but "Beta" no longer does.
        for( int i = 0; i < rowCount; i++ )
        {
            Object value = table.getModel().getValueAt( i, 0 );
            if( value != null )
            {
                String string = value.toString().toLowerCase();
                if( string.startsWith( typed ) )
                {
                    // The selection is set at the index that getModelRow returns for the matching
                    // position i.
                    int mrow = table.getModelRow( i );
                    table.setRowSelectionInterval( mrow, mrow );
                    break;
                }
            }
        }
    }

    @Override
    public void keyReleased( KeyEvent e )
    {
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // A Swing Timer repeats by default, so it is stopped here until the next accepted key
        // restarts it.
        timer.stop();
        typedBuffer = new StringBuffer();
    }
}
