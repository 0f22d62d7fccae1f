/*
 * Static helpers for the viewer's Swing dialogs. They give buttons and toolbars a uniform
 * icon-only look and pick the prompt component class from a PromptData's multiple, range, type and
 * changeable flags. They also find the frame or dialog that owns a component, build modal dialogs,
 * and order dialog buttons into a fixed sequence. encrypt turns a password into a hex string
 * masked with a fresh random key. The only shared state is the HEX_DIGITS table used by toHex.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import com.inet.viewer.i18n.MessageBundle;
import com.inet.viewer.widgets.ActionListWidget;

/**
 *  Utility methods for buttons, toolbars, prompts and dialogs
 *
 */
public class DialogUtils extends ViewerUtils {

    /**
     * Create a default button with no text and the icon of the action
     */
    public static JButton createButton( Action action )
    {
        JButton button = new JButton( action );
        configureButton( button, action );
        return button;
    }

    /**
     * Create a toggle button with no text and the icon of the action
     */
    public static JToggleButton createToggleButton( Action action )
    {
        JToggleButton button = new JToggleButton( action );
        configureButton( button, action );
        return button;
    }

    /**
     * The button's name comes from the action's command key, and sortButtons compares names to
     * place the NextPrompt and PrevPrompt buttons. Clearing the text leaves only the action's
     * icon, and fixing minimum, preferred and maximum size at 26x26 keeps every toolbar button the
     * same size.
     */
    private static void configureButton( AbstractButton button, Action action )
    {
        button.setName( (String)action.getValue( Action.ACTION_COMMAND_KEY ) );
        button.setText( "" );
        button.setRolloverEnabled( true );
        button.setPreferredSize( new Dimension( 26, 26 ) );
        button.setMinimumSize( new Dimension( 26, 26 ) );
        button.setMaximumSize( new Dimension( 26, 26 ) );
    }

    static ActionListWidget createWidget( ArrayList actions, Action action )
    {
        return new ActionListWidget( actions, action );
    }

    static JToolBar createToolBar()
    {
        // The toolbar cannot be dragged off, shows rollover effects, and paints neither background
        // nor border, so it blends into its container.
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable( false );
        toolBar.setRollover( true );
        toolBar.setOpaque( false );
        toolBar.setBorderPainted( false );
        toolBar.setBorder( null );
        return toolBar;
    }
    
    /**
	 * Creates the prompt component fitting the prompt data
	 *
	 * @param dialog
	 *            the prompt dialog
	 * @param promptData
	 *            the prompt data
	 */
	public static PromptComponent createPrompt( JDialog dialog, PromptData promptData )
	{
		PromptComponent commp;
		// Multiple-value is tested first, so a prompt that is both multiple and range still gets a
		// MultiPromptPanel.
		if( promptData.isMultipleAllowed() )
		{
			commp = new MultiPromptPanel( dialog, promptData );
		}
		else
			if( promptData.isRange() )
			{
				// Only the remainder modulo 128 is compared, so types 9 and 137 take the same
				// branch; of those, only changeable prompts get a DateRangePrompt.
				int type = promptData.getType() % 128;
				if( type == 9 || type == 15 )
				{
					if( promptData.isChangeable() )
					{
						commp = new DateRangePrompt( dialog, promptData );
					}
					else
					{
						commp = new RangePromptPanel( dialog, promptData );
					}

				}
				else
				{
					commp = new RangePromptPanel( dialog, promptData );
				}
			}
			else
			{
				// A prompt that is neither multiple nor range gets a single-value panel from
				// createPromptPanel, always in non-compact form.
				commp = createPromptPanel( dialog, promptData, false );
			}
		return commp;
	}

	public static PromptPanel createPromptPanel( JDialog dialog, PromptData promptData, final boolean compact )
	{
		final PromptPanel commp;
		// This switch uses the raw type without the modulo 128, so a type such as 137 falls
		// through to the default PromptPanel.
		switch( promptData.getType() )
		{
			// The choice panel is the only branch that ignores the compact flag.
			case 8:
                commp = new ChoicePromptPanel( dialog, promptData );
                break;
			case 6:
			case 7:
				commp = new PromptPanel( dialog, promptData, compact );
				break;
			case 9:
				commp = new ListPromptPanel( dialog, promptData, compact );
				break;
			case 10:
			case 15:
				commp = new ListPromptPanel( dialog, promptData, compact );
				break;
			default:
				commp = new PromptPanel( dialog, promptData, compact );
		}
		return commp;
	}

	
    /**
     * returns the owner window or if there is none the JOptionPane.getRootFrame()
     */
    public static final Window getOwnerWindow( Component m_frame )
    {
        // The method recurses up the parent chain until it meets a Frame or Dialog; reaching a
        // null parent yields the shared root frame of JOptionPane.
        if( m_frame == null )
        {
            return JOptionPane.getRootFrame();
        }
        if( !( m_frame instanceof Frame ) && !( m_frame instanceof Dialog ) )
        {
            return getOwnerWindow( m_frame.getParent() );
        }
        return (Window)m_frame;
    }

    /**
     * creates a Dialog from a component and a string
     */
    public static JDialog createDialog( Component comp, String title )
    {
        final Window window = findWindow( comp );
        final JDialog dialog;
        if( window instanceof Frame )
        {
            dialog = new JDialog( (Frame)window, title, window != ViewerUtils.defaultOwner );
        }
        else
        {
            dialog = new JDialog( (Dialog)window, title, true );
        }
        // Forcing modality here makes every returned dialog modal, whatever flag the Frame
        // constructor received.
        dialog.setModal( true );
        return dialog;
    }

    /**
     * Finds the frame or dialog containing the given component. A parent that is not displayable yet is made
     * displayable. Without such a parent the default owner window is returned.
     */
    public static Window findWindow( Component comp )
    {
        Component parent = comp;
        while( parent != null )
        {
            if( parent instanceof Frame || parent instanceof Dialog )
            {
                if( !parent.isDisplayable() )
                {
                    // addNotify creates the native peer, so a window that is not yet displayable
                    // can still serve as a dialog owner.
                    parent.addNotify();
                }
                return (Window)parent;
            }
            parent = parent.getParent();
        }
        return ViewerUtils.getDefaultOwner();
    }

    public static void sortButtons( JButton[] buttons )
    {
        // sort array buttons
        Arrays.sort( buttons, new Comparator()
        {

            // These fields are evaluated once when the comparator is built for this sort call, not
            // once per comparison.
            private boolean isMac = System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" );

            // true if the OK button comes after the Cancel button
            private final boolean yesIsLast = isMac || UIManager.getBoolean( "OptionPane.isYesLast" );

            private final String okText = MessageBundle.getMsg( "ok" );

            private final String cancelText = MessageBundle.getMsg( "cancel" );

            private final String nextPromptName = "NextPrompt";

            private final String prevPromptName = "PrevPrompt";

            /**
             * Returns the sort position of the button or -1 for buttons without a fixed position.
             */
            private int rank( JButton b )
            {
                // Ranks run PrevPrompt 1, NextPrompt 2, then OK and Cancel at 3 and 4, swapped
                // when the platform puts Yes last. OK and Cancel are matched by their localized
                // text, and the prompt buttons by their component name.
                String text = b.getText();
                if( okText.equals( text ) )
                {
                    return yesIsLast ? 4 : 3;
                }
                if( cancelText.equals( text ) )
                {
                    return yesIsLast ? 3 : 4;
                }
                if( nextPromptName.equals( b.getName() ) )
                {
                    return 2;
                }
                if( prevPromptName.equals( b.getName() ) )
                {
                    return 1;
                }
                return -1;
            }

            /**
             * {@inheritDoc}
             */
            public int compare( Object o1, Object o2 )
            {
                int rank1 = rank( (JButton)o1 );
                int rank2 = rank( (JButton)o2 );
                // A button without a rank compares equal to any other button. Two ranked buttons
                // are ordered by their rank difference; for example, PrevPrompt against OK gives 1
                // - 3 = -2, so PrevPrompt comes first.
                if( rank1 == -1 || rank2 == -1 )
                {
                    return 0;
                }
                return rank1 - rank2;
            }
        } );
    }

    public static String encrypt( String password )
    {
        // A null password gives an empty string rather than an exception.
        if( password == null )
        {
            return "";
        }
        byte[] key = new byte[16];
        Random rnd = new SecureRandom();
        rnd.nextBytes( key );
        // Worked sizes: a 5-byte password gives (5+2+15) & 0x7FFFFFF0 = 16 bytes, 14 bytes also
        // gives 16, and 15 bytes gives 32. The two extra bytes hold the length.
        byte[] data = getBytesUTF8( password );
        //align the size to 16-byte boundaries for a later simple en-/decryption implementation.
        byte[] encdata = new byte[( ( data.length + 2 + 15 ) & 0x7FFFFFF0 )];
        // The random fill leaves the padding after the password bytes random, not zero.
        rnd.nextBytes( encdata );
        // The first two bytes store the low and the high byte of the password length, so only its
        // lower 16 bits are kept.
        for( int i = 0; i < 2; i++ )
        {
            encdata[i] = (byte)( data.length >> ( i * 8 ) );
        }
        System.arraycopy( data, 0, encdata, 2, data.length );
        // Each byte is XORed with key[i % 15] and with the previous byte's unmasked value. swap
        // holds the byte as it was before overwriting, so the chain runs on the plain bytes.
        byte swap = 0;
        for( int i = 0; i < encdata.length; i++ )
        {
            byte tmp = encdata[i];
            encdata[i] = (byte)( encdata[i] ^ swap ^ key[i % 15] );
            swap = tmp;
        }
        // Output is "00", then 32 hex digits for the key, then two per masked byte; a 16-byte
        // block gives 2 + 32 + 32 = 66 characters.
        return "00" + toHex( key ) + toHex( encdata );
    }

    private static String toHex( byte[] data )
    {
        StringBuffer result = new StringBuffer( data.length * 2 );
        for( int i = 0; i < data.length; i++ )
        {
            // Masking after the shift drops the sign extension of negative bytes, so the byte 0xAB
            // (-85) becomes "AB", high digit first.
            result.append( HEX_DIGITS[( data[i] >> 4 ) & 0xf] );
            result.append( HEX_DIGITS[data[i] & 0xf] );
        }
        return result.toString();
    }

    /**
     * Returns the UTF-8 bytes of the string, or the bytes in the platform encoding if UTF-8 is not supported.
     */
    public static byte[] getBytesUTF8( String string )
    {
        if( string == null )
        {
            return null;
        }
        try
        {
            // "UTF8" is an alias the Java charset lookup accepts for UTF-8.
            return string.getBytes( "UTF8" );
        }
        catch( UnsupportedEncodingException e )
        {
            return string.getBytes();
        }
    }

    private static final String[] HEX_DIGITS =
    { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };

}
