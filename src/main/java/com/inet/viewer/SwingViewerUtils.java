package com.inet.viewer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import com.inet.viewer.widgets.DropDownToolBar;

/**
 * Helpers of the Swing viewer: the buttons and bars of its tool bar, UTF-8 bytes and the weak encryption of passwords
 * that are passed in report URLs.
 */
public class SwingViewerUtils {

    /**
     * Prefix of a text encrypted with {@link #encrypt(String)}: the XOR encryption.
     */
    public static final String ENCRYPT_XOR = "00";

    /**
     * Length of the random key of the encryption in bytes.
     */
    public static final int    KEY_LENGTH  = 16;

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static final Random RANDOM = new SecureRandom();

    private SwingViewerUtils() {
    }

    /**
     * Encrypt a text weakly, so that it is not readable in a URL. The result is the prefix {@link #ENCRYPT_XOR}, the
     * random key and the encrypted data, all bytes as hex. The data are the length of the UTF-8 bytes of the text in 2
     * bytes (low byte first), the UTF-8 bytes and random padding up to a multiple of the key length; each byte is
     * XORed with the previous plain byte and a key byte. This is no security, only obfuscation.
     *
     * @param plaintext the text, can be null
     * @return the encrypted text, empty for null
     */
    public static String encrypt( String plaintext ) {
        if( plaintext == null ) {
            return "";
        }
        byte[] key = new byte[KEY_LENGTH];
        RANDOM.nextBytes( key );
        byte[] data = getBytesUTF8( plaintext );
        int length = ( data.length + 2 + KEY_LENGTH - 1 ) / KEY_LENGTH * KEY_LENGTH;
        byte[] keyData = new byte[length];
        RANDOM.nextBytes( keyData );
        keyData[0] = (byte)data.length;
        keyData[1] = (byte)( data.length >> 8 );
        System.arraycopy( data, 0, keyData, 2, data.length );
        byte previous = 0;
        for( int i = 0; i < keyData.length; i++ ) {
            byte cur = keyData[i];
            keyData[i] = (byte)( cur ^ previous ^ key[i % ( KEY_LENGTH - 1 )] );
            previous = cur;
        }
        StringBuilder sb = new StringBuilder( ENCRYPT_XOR.length() + 2 * ( key.length + keyData.length ) );
        sb.append( ENCRYPT_XOR );
        appendHex( sb, key );
        appendHex( sb, keyData );
        return sb.toString();
    }

    private static void appendHex( StringBuilder sb, byte[] data ) {
        for( byte b : data ) {
            sb.append( HEX_DIGITS[( b >> 4 ) & 0x0f] );
            sb.append( HEX_DIGITS[b & 0x0f] );
        }
    }

    /**
     * Convert a text to its UTF-8 bytes.
     *
     * @param value the text, can be null
     * @return the bytes or null
     */
    public static byte[] getBytesUTF8( String value ) {
        return value == null ? null : value.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Returns the frame or dialog that holds the given component, the owner of a dialog shown over it.
     *
     * @param component the component, can be null
     * @return the frame or dialog of the component, the shared root frame if there is none
     */
    public static Window getParentWindow( Component component ) {
        return PromptFactory.getOwnerWindow( component );
    }

    /**
     * Creates a button of the tool bar that shows only the icon of its action.
     *
     * @param action the action
     * @return the button
     */
    public static JButton createToolBarButton( Action action ) {
        JButton button = new JButton( action );
        styleToolBarButton( button, action );
        return button;
    }

    /**
     * Creates a toggle button of the tool bar that shows only the icon of its action.
     *
     * @param action the action
     * @return the toggle button
     */
    public static JToggleButton createToggleButton( Action action ) {
        JToggleButton button = new JToggleButton( action );
        styleToolBarButton( button, action );
        return button;
    }

    /**
     * Gives a tool bar button its name from the action command, no text and the square size of the tool bar.
     */
    private static void styleToolBarButton( AbstractButton button, Action action ) {
        button.setName( (String)action.getValue( Action.ACTION_COMMAND_KEY ) );
        button.setText( "" );
        button.setRolloverEnabled( true );
        Dimension size = new Dimension( 26, 26 );
        button.setPreferredSize( size );
        button.setMinimumSize( size );
        button.setMaximumSize( size );
    }

    /**
     * Creates a drop-down button that offers a group of actions, e.g. the mouse modes.
     *
     * @param group the actions
     * @param activeAction the action shown on the button
     * @return the drop-down button
     */
    static DropDownToolBar createActionWidget( ArrayList group, Action activeAction ) {
        return new DropDownToolBar( group, activeAction );
    }

    /**
     * Creates a part of the tool bar: not floatable, with rollover buttons and without border.
     *
     * @return the tool bar
     */
    static JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable( false );
        toolBar.setRollover( true );
        toolBar.setOpaque( false );
        toolBar.setBorderPainted( false );
        toolBar.setBorder( null );
        return toolBar;
    }
}
