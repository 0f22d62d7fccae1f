package com.inet.report.config.gui.swing;

import com.inet.lib.swing.InetTitlePanel;
import com.inet.lib.swing.LaF;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Shows a dialog where the user can enter or confirm the properties of a new
 * configuration.
 */
public class NewConfigurationDialog extends JDialog implements ActionListener, KeyListener
{
  private static final long serialVersionUID = 1L;

  private Window owner;

  private int scope;

  private JTextField nameField;

  private JTextField descriptionField;

  /**
   * Stays BUTTON_CANCEL unless OK passes validation, so closing the window any other way counts as
   * cancel.
   */
  private int result = BUTTON_CANCEL;

  private JComboBox scopeBox;

  private String defaultName;

  /** Return constant. Indicates that the user clicked the Cancel button. */
  public static final int BUTTON_CANCEL = 0;
  /** Return constant. Indicates that the user clicked the Ok button. */
  public static final int BUTTON_OK = 1;
  /**
   * The temporary scope 4 is offered only when this is true.
   */
  private boolean allowTemporary = false;

  /**
   * @param frame The frame which will be the owner of the underlying JDialog.
   * @param scope The scope that is initially selected.
   */
  public NewConfigurationDialog( Main frame, int scope, boolean isApplication )
  {
    this( frame, scope, null, isApplication );
  }

  /**
   * @param frame The frame which will be the owner of the underlying JDialog.
   * @param scope The scope that is initially selected.
   */
  public NewConfigurationDialog( JFrame frame, int scope, String configurationName, boolean isApplication )
  {
    super( frame );
    owner = frame;
    this.scope = scope;
    allowTemporary = isApplication;
    // Null falls back to "new", the base for numbered name suggestions.
    this.defaultName = configurationName == null ? "new" : configurationName;
    setTitle( Messages.getMsg( "config_naming.dialogtitle" ) );
    // Modal, so setVisible(true) in showDialog blocks until the dialog is hidden and the result is
    // set.
    setModal( true );
    buildLayout();
  }

  /**
   * @param dialog The dialog which will be the owner of the underlying JDialog.
   * @param scope The scope that is initially selected.
   */
  public NewConfigurationDialog( JDialog dialog, int scope, String configurationName, boolean isApplication )
  {
    super( dialog );
    owner = dialog;
    this.scope = scope;
    allowTemporary = isApplication;
    this.defaultName = configurationName == null ? "new" : configurationName;
    setTitle( Messages.getMsg( "config_naming.dialogtitle" ) );
    setModal( true );
    buildLayout();
  }

  /**
   * Shows the dialog and returns its result.
   * 
   * @return Either <code>BUTTON_CANCEL</code> or <code>BUTTON_OK</code>.
   */
  public int showDialog()
  {
    // pack comes first so that getWidth and getHeight are known when centering.
    positionDialog();
    setName( "confignaming" );
    setVisible( true );
    return result;
  }

  /**
   * Creates the content panel.
   */
  private void buildLayout()
  { 
    getContentPane().setLayout( new BorderLayout() );
    InetTitlePanel title = new InetTitlePanel();
    title.setTitle( Messages.getMsg( "config_naming.title" ) );
    title.setDescription( Messages.getMsg( "config_naming.subtitle" ) );
    title.setIcon( Main.getIcon( "ConfigName_32.png" ) );
    getContentPane().add( title, BorderLayout.NORTH );

    JPanel buttons = new JPanel();
    buttons.setBorder( LaF.getBorder( 1 ) );
    buttons.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
    JButton b = new JButton( Messages.getMsg( "global.ok" ) );
    b.setName( "ok" );
    b.addActionListener( this );
    b.addKeyListener( this );
    buttons.add( b );
    JButton cancelButton = new JButton( Messages.getMsg( "global.cancel" ) );
    cancelButton.setName( "cancel" );
    cancelButton.addActionListener( this );
    cancelButton.addKeyListener( this );
    buttons.add( cancelButton );
    getContentPane().add( buttons, BorderLayout.SOUTH );

    JPanel content = new JPanel( new GridBagLayout() );
    content.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

    content.add( new JLabel( Messages.getMsg( "global.name" ) ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                                         GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 10 ), 0, 0 ) );
    nameField = new JTextField( 20 );
    nameField.setName( "tfname" );
    nameField.addKeyListener( this );
    content.add( nameField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

    content.add( new JLabel( Messages.getMsg( "global.description" ) ), new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                                                GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
    descriptionField = new JTextField( 20 );
    descriptionField.setName( "tfdescription" );
    descriptionField.addKeyListener( this );
    content.add( descriptionField, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

    content.add( new JLabel( Messages.getMsg( "global.scope" ) ), new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                                         GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 10 ), 0, 0 ) );
    scopeBox = new JComboBox();
    scopeBox.setName( "cmbscope" );
    // Only writable scopes are listed: 1 for system, 2 for the current user, 4 for temporary.
    if( ConfigurationManager.isWriteable( 1 ) )
    {
      scopeBox.addItem( new NumberedName( Messages.getMsg( "config_select.system" ), 1 ) );
    }
    if( ConfigurationManager.isWriteable( 2 ) )
    {
      scopeBox.addItem( new NumberedName( Messages.getMsg( "config_select.user" ) + " ("
              + System.getProperty( "user.name" ) + ")", 2 ) );
    }
    if( allowTemporary && ConfigurationManager.isWriteable( 4 ) )
    {
      scopeBox.addItem( new NumberedName( Messages.getMsg( "config_select.temp" ), 4 ) );
    }
    
    scopeBox.addKeyListener( this );
    // When getByNumber finds no match, the first listed scope stays selected.
    NumberedName defaultScope = NumberedName.getByNumber( scope );
    if( defaultScope != null )
      scopeBox.setSelectedItem( defaultScope );
    content.add( scopeBox, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

    // Must run after scopeBox is filled and the initial scope selected, because suggestName reads
    // the selected scope.
    nameField.setText( suggestName() );

    getContentPane().add( content, BorderLayout.CENTER );
    // Enter triggers OK.
    getRootPane().setDefaultButton( b );
    addKeyListener( this );
  }

  /**
   * Suggests "Default" if it is free in the selected scope, else defaultName if free, else
   * defaultName plus a counter from 1. For example, with "Default" and "new" taken it tries
   * "new1", then "new2", and so on.
   */
  private String suggestName()
  {
    ConfigurationManager manager = ConfigurationManager.getInstance();
    Configuration[] configurations = manager.getAll( 1 );
    Configuration[] userConfigurations = manager.getAll( 2 );
    Configuration[] tempConfigurations = manager.getAll( 4 );
    String returnvalue = null;
    Configuration[] c = new Configuration[0];
    // Overwrites the scope field with the scope actually selected in the combo box.
    scope = ( (NumberedName)scopeBox.getSelectedItem() ).getNumber();
    switch( scope )
    {
      case 1:
        c = configurations;
        break;
      case 2:
        c = userConfigurations;
        break;
      case 4:
        c = tempConfigurations;
        break;
    }
    String checkName = "Default";
    if( containsConfiguration( c, checkName ) )
      checkName = defaultName;
    if( !containsConfiguration( c, checkName ) ) // still does not exist
    {
      // we have now that name
      returnvalue = checkName; // name is free
    }
    int counter = 0;
    if( returnvalue == null ) // name is used in the currently selected scope
    {
      checkName = defaultName;
      while( containsConfiguration( c, checkName ) )
        checkName = defaultName + ( ++counter );
      returnvalue = checkName;
    }
    return returnvalue;
  }

  /**
   * Exact, case-sensitive name comparison.
   */
  private boolean containsConfiguration( Configuration[] configurations, String name )
  {
    for( Configuration configuration : configurations )
    {
      if( configuration.getName().equals( name ) )
        return true;
    }
    return false;
  }

  /**
   * Positions the dialog centered with respect to the owner.
   */
  private void positionDialog()
  {
    pack();
    // Without an owner the dialog keeps its default location.
    if( owner != null )
      setLocation( ( owner.getLocation().x + owner.getWidth() / 2 - getWidth() / 2 ),
                  ( owner.getLocation().y + owner.getHeight() / 2 - getHeight() / 2 ) );
  }

  /**
   * @return The name of the new configuration the user entered.
   */
  public String getConfigurationName()
  {
    return nameField.getText();
  }

  /**
   * @return The description of the new configuration the user entered.
   */
  public String getConfigurationDescription()
  {
    return descriptionField.getText();
  }

  /**
   * @return The scope of the new configuration the user entered.
   */
  public int getScopeNumber()
  {
    return ( (NumberedName)scopeBox.getSelectedItem() ).getNumber();
  }

  /**
   * Fired when the user clicks on either the "Ok" or "Cancel" <code>JButton</code>s.
   * 
   * @param e The <code>ActionEvent</code> with which all necessary information about the
   *            event that took place is passed on from the EventListener.
   */
  public void actionPerformed( ActionEvent e )
  {
    if( e.getSource() instanceof JButton )
    {
      JButton button = (JButton)e.getSource();
      // Buttons are told apart by the component names set in buildLayout.
      if( button.getName().equals( "cancel" ) )
      {
        result = BUTTON_CANCEL;
        setVisible( false );
      }
      if( button.getName().equals( "ok" ) )
      {
        // Only an empty field is rejected here. The uniqueness check below compares the trimmed
        // name.
        if( nameField.getText().equals( "" ) )
          JOptionPane.showMessageDialog( this, Messages.getMsg( "config_naming.error.noname.msg" ),
                                         Messages.getMsg( "config_naming.error.noname.title" ), JOptionPane.ERROR_MESSAGE );
        else
        {
          if( ConfigurationSelectDialog.configurationNameIsUnique( nameField.getText().trim(), getScopeNumber() ) )
          {
            // name is ok
            result = BUTTON_OK;
            setVisible( false );
          }else
          {
            JOptionPane.showMessageDialog( owner, Messages.getMsg( "config_select.error.nameExists.msg" ),
                                           Messages.getMsg( "config_select.error.nameExists.title" ), JOptionPane.ERROR_MESSAGE );
          }
        }
      }
    }
  }

  public void keyPressed( KeyEvent e )
  {}

  public void keyReleased( KeyEvent e )
  {
    // Escape cancels from any field, button or the dialog itself, since each registers this
    // listener.
    if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
    {
      result = BUTTON_CANCEL;
      setVisible( false );
    }
  }

  public void keyTyped( KeyEvent e )
  {}
}
