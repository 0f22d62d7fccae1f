/*
 * Turns lines typed into a Swing text area into a blocking InputStream. Pressing Enter in
 * keyPressed captures the current line plus a newline and wakes any thread waiting in read. That
 * thread then hands out the line's characters one per call and ends each line with -1.
 */
package com.inet.config.recovery;

import com.inet.logging.LogManager;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.InputStream;

import javax.swing.JTextArea;

/**
 * An InputStream that reads the lines entered in a text area
 */
public class TextAreaInputStream extends InputStream implements KeyListener
{

    private JTextArea textArea;

    private String pendingText = null;

    private int readPosition = 0;

    /**
     * Create a new InputStream
     *
     * @param textArea the text area
     */
    public TextAreaInputStream( JTextArea textArea )
    {
        this.textArea = textArea;
        this.textArea.addKeyListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read()
    {
        // Once a line is fully consumed, one call returns -1 and clears it, so the next read
        // blocks until Enter; for "ab" the calls yield 'a', 'b', '\n', then -1.
        if( pendingText != null && readPosition == pendingText.length() )
        {
            pendingText = null;
            return -1;
        }
        while( pendingText == null || readPosition >= pendingText.length() )
        {
            try
            {
                synchronized( this )
                {
                    wait();
                }
            }
            catch( InterruptedException e )
            {
                // An interrupt is only logged, and the loop keeps waiting for input.
                LogManager.getConfigLogger().error( e );
            }

        }
        return pendingText.charAt(readPosition++);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyTyped( KeyEvent e )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyPressed( KeyEvent e )
    {
        if( e.getKeyCode() == KeyEvent.VK_ENTER )
        {
            int caretPos = textArea.getCaret().getMark();
            String text = textArea.getText();
            // The line runs from just after the last newline before the caret mark up to the mark:
            // with text "x\nhello" and mark 7, start is 2 and the line is "hello"; with mark 0 it
            // is empty.
            int start = text.lastIndexOf( '\n', caretPos - 1 ) + 1;
            int end = caretPos;
            pendingText = text.substring( start, end ) + '\n';
            readPosition = 0;
            synchronized( this )
            {
                notifyAll();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyReleased( KeyEvent e )
    {
    }

}
