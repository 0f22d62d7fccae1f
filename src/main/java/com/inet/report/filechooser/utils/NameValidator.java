package com.inet.report.filechooser.utils;

import com.inet.lib.core.OS;
import com.inet.report.filechooser.i18n.Msg;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listener to check the file path during typing, will show an error bubble if invalid chars are
 * entered.
 */
public class NameValidator implements DocumentListener
{

    /* Invalid characters for file names */
    private char[] INVALID_CHARS = new char[]{'<', '>', '?', '"', ':', '|', '\\', '/', '*'};

    /* lets allow the colon after drive letter on Windows. */
    private Map<Character, Integer> colonPositions = new HashMap<Character, Integer>();

    private final JTextField textField;

    private final boolean allowSeparator;

    /**
     * @param textField the text field to check
     * @param allowSeparator true, to allow the {@link File#separatorChar separator}, false if the
     *            separator is also invalid
     */
    public NameValidator( final JTextField textField, final boolean allowSeparator )
    {
        // A colon is accepted only at index 1, as in "C:\dir", and only on Windows.
        colonPositions.put( ':', 1 );

        this.textField = textField;
        this.allowSeparator = allowSeparator;
    }

    /**
     * Adds this validator as listener to the nested textfield document.
     */
    public void addListener()
    {
        textField.getDocument().addDocumentListener( this );
    }

    /**
     * Removes this validator as listener to the nested textfield document.
     */
    public void removeListener()
    {
        textField.getDocument().removeDocumentListener( this );
    }

    /**
     * Checks the given name for not allowed characters.
     * 
     * @param fileNameToCheck the file name to check
     * @return an error message if the check failes; null, if check was successful
     */
    public String checkFileName( String fileNameToCheck )
    {
        for( char ch : INVALID_CHARS )
        {
            // The search starts at -1 so that the first indexOf scans from position 0.
            int index = -1;
            for( ; ; )
            {
                // Every occurrence is checked, not just the first, so an accepted one cannot hide
                // a later bad one. For "C:a:b" the colon at 1 passes and the one at 3 is reported
                // as position 4.
                index = fileNameToCheck.indexOf( ch, index + 1 );
                if( index == -1 )
                {
                    break;
                }

                // Only File.separatorChar is exempt. On Windows '/' is still rejected, and
                // elsewhere '\\' is still rejected.
                if( allowSeparator && ch == File.separatorChar )
                {
                    // we allow separator characters
                    continue;
                }

                Character c = Character.valueOf( ch );
                if( OS.isWindows() && colonPositions.containsKey( c ) )
                {
                    // we allow the colon at the correct position
                    if( colonPositions.get( c ).intValue() == index )
                    {
                        continue;
                    }
                }

                // The message receives the character and a 1-based position.
                return Msg.getMsg( "filenamechecker.invalidchar", new Object[]{c, index + 1} );
            }
        }

        // This is checked only after all characters pass. Only the space character counts, not
        // other whitespace.
        if( fileNameToCheck.startsWith( " " ) || fileNameToCheck.endsWith( " " ) )
        {
            return Msg.getMsg( "filenamechecker.whitespace" );
        }

        // A null result means valid, and this includes the empty string.
        return null;
    }

    /**
     * Shows the message as a tooltip right away, or removes the tip when the message is null.
     */
    private void showErrorTip( String message )
    {
        // reset the ui to allow showing the tooltip
        ToolTipManager.sharedInstance().setEnabled( false );
        ToolTipManager.sharedInstance().setEnabled( true );

        if( message == null )
        {
            // clear the current tip
            textField.setToolTipText( null );
            return;
        }

        textField.setToolTipText( message );
        // "postTip" is the action Swing binds to Ctrl+F1 for tooltips. When it is not bound, the
        // same key press is dispatched instead.
        Action postTip = textField.getActionMap().get( "postTip" );
        if( postTip != null )
        {
            // really show the current tip
            postTip.actionPerformed( new ActionEvent( textField, ActionEvent.ACTION_PERFORMED, "" ) );
        }
        else
        {
            // really show the current tip
            textField.dispatchEvent( new KeyEvent( textField, KeyEvent.KEY_PRESSED, 0L, InputEvent.CTRL_MASK,
                    KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changedUpdate( DocumentEvent e )
    {
        // All three document callbacks revalidate the whole text, because any edit can add or
        // remove an offending character.
        String message = checkFileName( textField.getText() );
        showErrorTip( message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertUpdate( DocumentEvent e )
    {
        String message = checkFileName( textField.getText() );
        showErrorTip( message );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeUpdate( DocumentEvent e )
    {
        String message = checkFileName( textField.getText() );
        showErrorTip( message );
    }

}
