package com.inet.viewer;

import com.inet.viewer.i18n.MessageLookup;
import com.inet.viewer.widgets.DropDownToolBar;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.UnsupportedEncodingException;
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

public class SwingViewerUtils extends ViewerUtils
{

  /**
   * Length of the key in bytes
   */
  public static final int KEY_LENGTH = 16;

  private static final String HEX_DIGITS[] = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$ //$NON-NLS-16$

  /**
   * Prefix for a encrypted String with the {@link #encrypt(String) encrypt} method using
   * a XOR encryption
   */
  public static final String ENCRYPT_XOR = "00"; //$NON-NLS-1$

  /**
   * create a swing tool bar button from an action
   * 
   * @param action
   * @return the JButton instance
   */
  public static JButton createToolBarButton( Action action )
  {
    JButton button = new JButton( action );
    styleToolBarButton( button, action );
    return button;
  }

  /**
   * create a {@link JToggleButton}
   * 
   * @param action the Action
   * @return the JToggleButton button
   */
  public static JToggleButton createToggleButton( Action action )
  {
    JToggleButton button = new JToggleButton( action );
    styleToolBarButton( button, action );
    return button;
  }

  private static void styleToolBarButton( AbstractButton button, Action action )
  {
    button.setName( (String)action.getValue( Action.ACTION_COMMAND_KEY ) );
    button.setText( "" ); //$NON-NLS-1$
    button.setRolloverEnabled( true );
    button.setPreferredSize( new Dimension( 26, 26 ) );
    button.setMinimumSize( new Dimension( 26, 26 ) );
    button.setMaximumSize( new Dimension( 26, 26 ) );
  }

  /* package */static DropDownToolBar createActionWidget( ArrayList group, Action activeAction )
  {
    return new DropDownToolBar( group, activeAction );
  }

  /* package */static JToolBar createToolBar()
  {
    final JToolBar result = new JToolBar();
    result.setFloatable( false );
    result.setRollover( true );
    result.setOpaque( false );
    result.setBorderPainted( false );
    result.setBorder( null );
    return result;
  }

  /**
   * Create a Prompt Panel for specified PromptData
   * @param parent Parent JDialog = gui context
   * @param data PromptData provided by the script
   * @return The new Panel for the PromptData
   */
  public static PromptComponent createPromptPanel( JDialog parent, PromptData data )
  {
    if( data.isMultipleAllowed() )
    {
      return new ListValuesPanel( parent, data );
    }
    else if( data.isRange() )
    {
      int type = data.getType() % 128;
      if( ( type == 9 || type == 15 ) && data.isChangeable() )
      {
        return new DateRangePrompt( parent, data );
      }
      else
      {
        return new RangePromptPanel( parent, data );
      }
    }
    return createSinglePromptPanel( parent, data, false );
  }

  /**
   * Creates the required GUI for single input fields
   * @param parent Parent JDialog = gui context
   * @param data PromptData provided by the script
   * @param asCellRender requests a simpler GUI for a standard table cell renderer
   * @return the specialized PromptPanel for the PromptData
   */
  public static PromptPanel createSinglePromptPanel( JDialog parent, PromptData data, boolean asCellRender )
  {
    switch( data.getType() )
    {
      case 6:
      case 7:
        return new PromptPanel( parent, data, asCellRender );
      case 8:
        return new BooleanPromptPanel( parent, data );
      case 9:
        return new CalendarPromptPanel( parent, data, asCellRender );
      case 10:
      case 15:
        return new CalendarPromptPanel( parent, data, asCellRender );
      default:
        return new PromptPanel( parent, data, asCellRender );
    }
  }

  /**
   * Returns the first Frame or Dialog object in the parents chain.
   * 
   * @param component the component
   * @return Returns the first Frame or Dialog object in the parents chain, or the root frame.
   */
  public static final Window getParentWindow( Component component )
  {
    if( component == null )
    {
      return JOptionPane.getRootFrame();
    }
    if( component instanceof Frame || component instanceof Dialog )
    {
      return (Window)component;
    }
    return getParentWindow( component.getParent() );
  }

  /**
   * Create a JDialog for the given Component parent with the given title. If parent is null
   * the main viewer frame is used as parent.
   * 
   * @param parent the component
   * @param title the title of the dialog
   * @return the new jdialog
   */
  public static JDialog createJDialog( Component parent, String title )
  {
    JDialog dialog;
    Window window = getWindow( parent );
    if( window instanceof Frame )
    {
      dialog = new JDialog( (Frame)window, title, window != frame );
    }
    else
    {
      dialog = new JDialog( (Dialog)window, title, true );
    }
    dialog.setModal( true );
    return dialog;
  }

  /**
   * Get the window of this component
   * 
   * @param parent the component
   * @return the window
   */
  public static Window getWindow( Component parent )
  {
    Component component = parent;
    while( component != null )
    {
      if( component instanceof Frame || component instanceof Dialog )
      {
        if( !component.isDisplayable() )
        {
          component.addNotify();
        }
        return (Window)component;
      }
      component = component.getParent();
    }

    Window result = getOrCreateFrame();

    return result;
  }

  public static void sortButtons( JButton[] buttons )
  {
    Arrays.sort( buttons, new Comparator()
    {
      private boolean macOs = System.getProperty( "os.name", "" ).toLowerCase().startsWith( "mac" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

      private final boolean yesIsLast = macOs || UIManager.getBoolean( "OptionPane.isYesLast" ); //$NON-NLS-1$

      private final String okText = MessageLookup.getMessage( "ok" ); //$NON-NLS-1$

      private final String cancelText = MessageLookup.getMessage( "cancel" ); //$NON-NLS-1$

      private final String nextPromptKey = "NextPrompt"; //$NON-NLS-1$

      private final String prevPromptKey = "PrevPrompt"; //$NON-NLS-1$

      private int rank( JButton button )
      {
        String text = button.getText();
        if( okText.equals( text ) )
        {
          return yesIsLast ? 4 : 3;
        }
        if( cancelText.equals( text ) )
        {
          return yesIsLast ? 3 : 4;
        }
        if( nextPromptKey.equals( button.getName() ) )
        {
          return 2;
        }
        if( prevPromptKey.equals( button.getName() ) )
        {
          return 1;
        }
        return -1;
      }

      @Override
      public int compare( Object o1, Object o2 )
      {
        int r1 = rank( (JButton)o1 );
        int r2 = rank( (JButton)o2 );
        if( r1 != -1 && r2 != -1 )
        {
          return r1 - r2;
        }
        return 0;
      }
    } );
  }

  /**
   * Encrypts the given plaintext into a encrypted string. The encrypted string starts with <code>00</code>,
   * followed by the random key and the encrypted plain text. All bytes are encoded as hex.
   * <p>
   * This is only a simple, but fast, encryption.
   * </p>
   * 
   * @param plaintext the text to encrypt
   * @return the encrypted text
   */
  public static String encrypt( String plaintext )
  {
    if( plaintext == null )
    {
      return "";
    }
    // create key
    byte[] key = new byte[KEY_LENGTH];
    Random random = new Random();
    random.nextBytes( key );
    byte[] data = getBytesUTF8( plaintext );
    byte previous = 0;
    // length prefix plus data, rounded up to a multiple of the key length
    byte[] keyData = new byte[data.length + 2 + KEY_LENGTH - 1 & 0x7fffffff - KEY_LENGTH + 1];
    //create some junk data
    random.nextBytes( keyData );
    //now copy the original data ...
    //with byte length in the first two bytes
    for( int i = 0; i < 2; i++ )
    {
      keyData[i] = (byte)( data.length >> i * 8 );
    }
    System.arraycopy( data, 0, keyData, 2, data.length );
    //... and encrypt the data
    for( int i = 0; i < keyData.length; i++ )
    {
      byte cur = keyData[i];
      keyData[i] = (byte)( keyData[i] ^ previous ^ key[i % 15] );
      previous = cur;
    }
    StringBuilder sb = new StringBuilder();
    sb.append( ENCRYPT_XOR ); //xor-version
    sb.append( toHex( key ) ); //the key as hex
    sb.append( toHex( keyData ) ); //followed by the data as hex

    return sb.toString();
  }

  private static String toHex( byte[] data )
  {
    StringBuffer sb = new StringBuffer( data.length * 2 );
    for( int i = 0; i < data.length; i++ )
    {
      sb.append( HEX_DIGITS[(data[i] >> 4) & 0x0f] );
      sb.append( HEX_DIGITS[data[i] & 0x0f] );
    }
    return sb.toString();
  }

  /**
   * Converts the given value into a byte array by using the UTF8 encoding.
   * 
   * @param value the string to convert
   * @return null or a byte array. If a {@link UnsupportedEncodingException} occure,
   *         the string was coded in the system locale
   */
  public static byte[] getBytesUTF8( String value )
  {
    if( value == null )
    {
      return null;
    }
    byte[] data;
    try
    {
      data = value.getBytes( "UTF8" );
    }
    catch( UnsupportedEncodingException e )
    {
      data = value.getBytes();
    }
    return data;
  }

}
