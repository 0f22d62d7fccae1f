package com.inet.remote.gui.echo2;

import echopointng.LabelEx;

import java.util.Set;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.app.text.TextComponent;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;

/**
 * A modal pop-up dialog window to ask the user to enter some information as
 * Text.
 * 
 */
public class InputDialog
{
  /** Cancel the dialog **/
  public static final int RESULT_CANCEL = 0;

  /** User has entered some value **/
  public static final int RESULT_OK = 1;

  private int result = RESULT_CANCEL;

  private int permissions = 0;

  private String value = null;

  private final boolean permissionsEnabled;

  private CheckBox visibleBox;

  private CheckBox writeBox;

  private CheckBox executeBox;
  
  private boolean patternsForbidden = false;
  
  private MessageBundle messages;

  /**
   * Create a modal pop-up dialog window to ask the user to enter some
   * information.
   * 
   * @param title
   *          of the dialog
   * @param message
   *          please provide a message
   * @param initialValue
   *          to be shown in the text input-field
   * @param permissions
   *          the permission bitmask
   * @param knownUsers
   *          known user names
   * @param listener
   *          the {@link WindowPaneListener}
   */
  public InputDialog( String title, String message, String initialValue, int permissions, Set<String> knownUsers, WindowPaneListener listener )
  {
    // The permissions bitmask is applied only after the main constructor has created the
    // checkboxes.
    this( title, message, initialValue, true, false, knownUsers, listener);
    applyPermissions( permissions );
  }
  
  /**
   * Create a modal pop-up dialog window to ask the user to enter some
   * information.
   * 
   * @param title
   *          of the dialog
   * @param message
   *          please provide a message
   * @param initialValue
   *          to be shown in the text input-field
   * @param permissions
   *          the permission bitmask
   * @param multiline
   *          true, generates a multiline input field.
   * @param listener
   *          the {@link WindowPaneListener}
   */
  public InputDialog( String title, String message, String initialValue, int permissions, boolean multiline, WindowPaneListener listener )
  {
    this( title, message, initialValue, true, multiline, null, listener);
    applyPermissions( permissions );
  }

  /**
   * Create a modal pop-up dialog window to ask the user to enter some
   * information.
   * 
   * @param title
   *          of the dialog
   * @param message
   *          please provide a message
   * @param initialValue
   *          to be shown in the text input-field
   * @param multiline
   *          true, generates a multiline input field.
   * @param listener
   *          the {@link WindowPaneListener}
   */
  public InputDialog( String title, String message, String initialValue, boolean multiline, WindowPaneListener listener )
  {
    this( title, message, initialValue, false, multiline, null, listener);
  }

  /**
   * The window height is computed from the options: 200 base, or 300 when multiline, plus 80 for
   * permission checkboxes, plus 30 for the known-user list on single-line input. A multiline
   * dialog with permissions is 380 high.
   */
  public InputDialog( String title, String message, String initialValue, boolean permissionsEnabled,boolean multiline, Set<String> knownUsers, WindowPaneListener listener )
  {
    this.permissionsEnabled = permissionsEnabled;
    result = RESULT_CANCEL;
    final MessageBundle uiMessages = new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );
    // The height also depends on knownUsers, which only takes effect when input is single-line, as
    // in the later select field check.
    final WindowPane window = new WindowPane( title, new Extent( 450 ), new Extent( (multiline ? 300 : 200) + (permissionsEnabled ? 80 : 0) + ((knownUsers!=null && knownUsers.size()>0) && !multiline? 30 : 0) ) );
    window.setModal( true );
    window.setResizable( true );
    window.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
    window.setInsets( new Insets( 10 ) );

    Grid subgrid = new Grid( 1 );
    subgrid.setInsets( new Insets( 5 ) );
    subgrid.setWidth( new Extent( 100, Extent.PERCENT ) );
    subgrid.setHeight( new Extent( 100, Extent.PERCENT ) );

    LabelEx msgLabel = new LabelEx( message );
    msgLabel.setIntepretNewlines( true );
    subgrid.add( msgLabel );

    final TextComponent input;
    if( multiline )
    {
      input = new TextArea();
      input.setHeight( new Extent( 150, Extent.PX ) );
    }
    else
    {
      input = new TextField();
    }
    if( initialValue != null )
    {
      input.setText( initialValue );
    }
    input.setWidth( new Extent( 100, Extent.PERCENT ) );
    // A fixed render id means two open input dialogs would share the same client id.
    input.setRenderId( "inputDialogTxtField" );
    // The known-user select is offered only for single-line input; picking an entry copies it into
    // the text field.
    if(knownUsers!=null && knownUsers.size()>0 && !multiline){
      SelectField sf = new SelectField();
      sf.setWidth( new Extent( 100, Extent.PERCENT ) );
      sf.setModel( new DefaultListModel(knownUsers.toArray( new String[knownUsers.size()] )) );
      sf.addActionListener( new ActionListener()
      {
        
        @Override
        public void actionPerformed( ActionEvent e )
        {
          input.setText( ((SelectField)e.getSource()).getSelectedItem().toString() );
          ApplicationInstance ai = ApplicationInstance.getActive();
          // Adds the window to the content again before moving focus back to the input.
          ai.getDefaultWindow().getContent().add( window );
          ai.setFocusedComponent( input );
        }
      } );
      
      Grid aux = new Grid();
      aux.setWidth( new Extent( 100, Extent.PERCENT ) );
      aux.setColumnWidth( 0, new Extent(10, Extent.PERCENT) );
      LabelEx lAux = new LabelEx( uiMessages.getMsg( "Permission.knownUsers" ) );
      GridLayoutData gLy = new GridLayoutData();
      gLy.setInsets( new Insets( 0,0,5,0 ) );
      lAux .setLayoutData( gLy );
      aux.add( lAux  );
      aux.add( sf );
      subgrid.add( aux );
    }
    subgrid.add( input );
    
    // Permission labels and the pattern error come from a different bundle than the button labels.
    messages = new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.report.config.i18n.LanguageResources" );
    
    // permission view
    if ( permissionsEnabled )
    {
      visibleBox = new CheckBox( messages.getMsg( "Permission.visible" ) );
      subgrid.add( visibleBox );
      writeBox = new CheckBox( messages.getMsg( "Permission.write" ) );
      subgrid.add( writeBox );
      executeBox = new CheckBox( messages.getMsg( "Permission.execute" ) );
      subgrid.add( executeBox );
      // Starts all checkboxes cleared; public constructors that accept a mask apply it afterwards.
      applyPermissions( permissions );
    }

    Row rowButtons = new Row();
    rowButtons.setAlignment( Alignment.ALIGN_CENTER );
    rowButtons.setCellSpacing( new Extent( 5 ) );
    subgrid.add( rowButtons );

    if( listener != null )
    {
      window.addWindowPaneListener( listener );
    }

    Button okButton = new Button( uiMessages.getMsg( "gui.label.ok" ) );
    ActionListener okListener = new ActionListener()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e )
      {
        String message = null;
        String valueNew = input.getText();
        // A lone "*" is still allowed when patterns are forbidden; any other value with "*" is
        // rejected.
        if( patternsForbidden && valueNew.indexOf( "*" ) >= 0 &&  !valueNew.equals( "*" ))
        {
          new MessageDialog( uiMessages.getMsg( "gui.label.error" ), messages.getMsg("Permission.nopatternallowed"), 2  );
        }
        else
        {
          result = RESULT_OK;
          // Blank or whitespace-only input keeps the previous value instead of storing it.
          if ( valueNew.trim().length() > 0 )
          {
            value = valueNew;
          }
          // The mask is rebuilt from the checkboxes: visible 4, write 2, execute 1. Visible plus
          // execute gives 5.
          permissions = 0;
          if ( permissionsEnabled )
          {
            if ( visibleBox.isSelected() )
            {
              permissions += 4;
            }
            if ( writeBox.isSelected() )
            {
              permissions += 2;
            }
            if ( executeBox.isSelected() )
            {
              permissions += 1;
            }
          }
          window.userClose();
        }
      }
    };
    // Enter in a single-line field acts like OK through the same listener.
    input.addActionListener( okListener );
    okButton.addActionListener( okListener );

    Button cancelButton = new Button( uiMessages.getMsg( "gui.label.cancel" ) );
    cancelButton.addActionListener( new ActionListener()
    {
      private static final long serialVersionUID = 1L;

      public void actionPerformed( ActionEvent e )
      {
        result = RESULT_CANCEL;
        // Cancel clears both value and permissions, so callers get null and 0.
        value = null;
        permissions = 0;
        window.userClose();
      }
    } );

    ContainerContext containerContext = ((ContainerContext)ApplicationInstance.getActive().getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME ));
    ClientProperties clientProperties = containerContext.getClientProperties();
    String navigatorPlatform = clientProperties.getString( "navigatorPlatform" );
    // Windows clients get OK before Cancel, others Cancel before OK. This throws if the client
    // reports no navigatorPlatform.
    boolean isWindows = navigatorPlatform.toLowerCase().startsWith( "win" );

    if( isWindows )
    {
      rowButtons.add( okButton );
      rowButtons.add( cancelButton );
    }
    else
    {
      rowButtons.add( cancelButton );
      rowButtons.add( okButton );
    }

    // add dialog to default window
    window.add( subgrid );
    ApplicationInstance ai = ApplicationInstance.getActive();
    ai.getDefaultWindow().getContent().add( window );
    ai.setFocusedComponent( input );
    window.setVisible( true );
  }

  /**
   * Get the result of the dialog. The result is whether the dialog was
   * cancelled or OK was pressed.
   * 
   * @return {@link #RESULT_CANCEL} or {@link #RESULT_OK}
   */
  public int getResult()
  {
    return result;
  }

  /**
   * Get the value of the dialog's textfield.
   * 
   * @return the value, if {@link #getResult()} returns {@link #RESULT_OK}. Or
   *         <code>null</code> if {@link #getResult()} returns
   *         {@link #RESULT_CANCEL}.
   */
  public String getValue()
  {
    return value;
  }

  /**
   * Stores the mask even when checkboxes are off, so getPermissions returns it unless OK or Cancel
   * overwrites it.
   */
  private void applyPermissions( int permissions )
  {
    this.permissions = permissions;
    if ( permissionsEnabled )
    {
      visibleBox.setSelected( (permissions & 4) == 4 );
      writeBox.setSelected( (permissions & 2) == 2 );
      executeBox.setSelected( (permissions & 1) == 1 );
    }
  }

  /**
   * Returns the permission bitmask (4 = visible, 2 = write, 1 = execute).
   * 
   * @return permissions
   */
  public int getPermissions()
  {
    return permissions;
  }
  
  /**
   * Prevents the dialog to allow the use of jokers.
   * 
   * @param patternsForbidden boolean
   */
  public void setPatternsForbidden(boolean patternsForbidden)
  {
    this.patternsForbidden = patternsForbidden;
  }

}
