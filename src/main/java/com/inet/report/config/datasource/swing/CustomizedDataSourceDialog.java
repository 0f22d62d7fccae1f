/*
 * Shows a modal Swing dialog for editing one data source configuration, with input fields
 * generated from the properties of a driver style sheet and one tab per property group. The static
 * execute method builds the dialog, blocks until it is closed, and returns the configuration only
 * if the OK path stored it. The generated components are kept per group and per property name in
 * driverPropertyFields, and setConfigurationData and getValueOfField later read them back. The
 * connection check and the catalog list both copy the current input into a temporary configuration
 * stored under a random name, use it, and then remove it again. Help text either comes from the
 * style sheet or is generated as an HTML table of all properties.
 */
package com.inet.report.config.datasource.swing;

import com.inet.classloader.LoaderUtils;
import com.inet.classloader.UpdateableClassLoader;
import com.inet.lib.list.StringList;
import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileFilter;

/**
 * Being a JDialog built with an owner and modal set to true, the dialog blocks its caller while
 * shown. It also serves as the single ActionListener for all four bottom buttons and tells them
 * apart by event source in actionPerformed.
 */
public class CustomizedDataSourceDialog extends JDialog implements ActionListener
{
  /** the CustomizedDataSourceDialog was closed with the OK-button and some data were changed */
  private boolean changed =false;

  /**
   * Supplies messages and icons for the default locale. It is created during field initialization
   * ahead of the buttons, so their captions below can already use it.
   */
  private DialogUtils dialogMsg = DialogUtils.getInstance(Locale.getDefault());

  /**
   * The buttons get localized captions at construction; initGui names them, places them and
   * registers this dialog as their listener.
   */
  private JButton btnOk = new JButton(dialogMsg.getMsg("ok")),
                  btnCancel = new JButton(dialogMsg.getMsg("cancel")),
                  btnHelp = new JButton(dialogMsg.getMsg("help")),
                  btnCheckConnection = new JButton(dialogMsg.getMsg("dsc.checkConnection"));

  /**
   * Holds the configuration name. save refuses an empty or duplicate name, and a changed name
   * replaces the stored configuration.
   */
  private JTextField txtConfigName;

  /**
   * Prefixes for the debug messages that getConnection writes when a class cannot be loaded or
   * instantiated, a driver cannot be registered, or a connection attempt fails.
   */
  private static final String NO_CLASS_MSG = "CustomizedDataSourceDialog#getConnection() - Can't find database class: ",
                              NO_CONN_MSG = "CustomizedDataSourceDialog#getConnection() - Can't establish the database connection: ",
                              NO_DRIVER_MSG = "CustomizedDataSourceDialog#getConnection() - Can't locate driver: ";

  /** the number of characters of each line in a tool tip */
  private int preferredToolTipLineLength = 100;

  /** the saved fields of the properties */
  private HashMap driverPropertyFields = new HashMap();

  /**
   * Passed unchanged to every DataSourceConfigurationManager call for the edited configuration;
   * the temporary test configurations use the fixed scope 4 instead.
   */
  private int preferenceScope;

  /**
   * Source of the title, description, property list and help text the dialog is built from.
   */
  private DriverStyleSheet driverStyleSheet;

  /**
   * When false, the title gets a read-only suffix and the OK button is disabled.
   */
  private boolean isWritable;

  /** the temporary data source configuration used for connection tests */
  private DataSourceConfiguration tempConfiguration;

  //---------------------------------------------------------------------------------
  //                   Attributes of the customized data source
  //---------------------------------------------------------------------------------
  /** the current, valid data source configuration */
  private DataSourceConfiguration currentConfiguration;

  /** the url of the driver connection */
  private String currentUrl;

  /**the current databaseClassName to access the driver connection*/
  private String currentDatabaseClassname;

  /**the current driverClassName to access database (if no driver was set, the databaseClass will be used)*/
  private String currentDriverClassname;

  /**the connection to access database (if no driver was set, the databaseClass will be used to establish the connection)*/
  private Connection currentConnection;

  // ------------ BEGIN constructors and init ----------------------------------
  private CustomizedDataSourceDialog( Frame owner, DataSourceConfiguration dataSourceConfiguration, int preferenceScope, DriverStyleSheet driverStyleSheet, boolean isWritable )
  {
    // Modal, so the setVisible call in execute does not return until dispose is called.
    super( owner, true );
    init(dataSourceConfiguration, preferenceScope, driverStyleSheet,  isWritable);
  }

  private CustomizedDataSourceDialog( Dialog owner, DataSourceConfiguration dataSourceConfiguration, int preferenceScope, DriverStyleSheet driverStyleSheet, boolean isWritable )
  {
    super( owner, true );
    init( dataSourceConfiguration, preferenceScope, driverStyleSheet, isWritable );
  }

  private void init( DataSourceConfiguration configuration, int preferenceScope, DriverStyleSheet driverStyleSheet, boolean isWritable )
  {
    // These fields are assigned before initGui runs because building the components reads
    // currentConfiguration, driverStyleSheet and isWritable.
    this.preferenceScope =  preferenceScope;
    currentConfiguration = configuration;
    this.driverStyleSheet = driverStyleSheet;
    this.isWritable = isWritable;

    // These three values are read once here and no input field edits them. They decide the initial
    // state of the check-connection button, and setConfigurationData writes them back into every
    // configuration it fills.
    currentUrl = currentConfiguration.getUrl();
    currentDatabaseClassname = currentConfiguration.getDatabaseClassname();
    currentDriverClassname = currentConfiguration.getDriverClassname();

    initGui();
  }

  /** opens the modal CustomizedDataSourceDialog dialog window.
  *
  * @param owner           the parent window needed the open the modal CustomizedDataSourceDialog
  * @param configuration   the data source configuration
  * @param preferenceScope the scope of the preference storage mechanism (namely System or User)
  * @param driverStyleSheet the data source style sheet
  * @param isWritable is set the customized data source is changeable
  *
  * @return the requested DataSourceConfiguration object, or null
  *
  * @see DataSourceConfigurationManager
  * @see DataSourceConfiguration
  * @see DriverStyleSheet
  */
  public static DataSourceConfiguration execute( Window owner, DataSourceConfiguration configuration, int preferenceScope, DriverStyleSheet driverStyleSheet, boolean isWritable )
  {
    CustomizedDataSourceDialog dlg = null;
    // Picks the constructor that matches the owner type. Any owner that is not a Dialog is cast to
    // Frame, so a null owner also takes the Frame branch.
    if( owner instanceof Dialog )
    {
      dlg = new CustomizedDataSourceDialog( (Dialog) owner, configuration, preferenceScope, driverStyleSheet, isWritable );
    }
    else
    {
      dlg = new CustomizedDataSourceDialog( (Frame) owner, configuration, preferenceScope, driverStyleSheet, isWritable );
    }
    // Returns only after the dialog has been disposed by OK, Cancel, Escape or the window close
    // button.
    dlg.setVisible( true );

    // Only a completed save sets changed, so Cancel, Escape and closing the window all give null.
    // After a rename, the returned object is the newly created configuration, not the one passed
    // in.
    if( dlg.changed )
    {
      return dlg.currentConfiguration;
    }
    else
    {
      return null;
    }
  }

/**
*Initializes the gui.
*/
  private void initGui()
  {
    // create the main gui
    Container contentPane = getContentPane();
    contentPane.setLayout( new BorderLayout() );
    // The title is the style sheet display name, with a localized read-only note added when the
    // configuration may not be changed.
    String title = driverStyleSheet.getDisplayName();
    if( !isWritable )
    {
      title +=" (" + dialogMsg.getMsg( "readonly" ) + ")";
    }
    setTitle( title );

    JPanel mainPanel = new JPanel( new BorderLayout() );
    JPanel northPanel = LaF.createNorthPanel( driverStyleSheet.getDisplayName(), driverStyleSheet.getDescription(), dialogMsg.getIcon( "defaultDriver.png"));
    mainPanel.add( northPanel, BorderLayout.NORTH );

    JPanel centerPanel = new JPanel( new BorderLayout() );
    centerPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

    JPanel panelConfigName = new JPanel( new BorderLayout() );
    panelConfigName.setBorder( BorderFactory.createEmptyBorder( 10, 0, 10, 0 ) );

    JLabel labelConfigName = new JLabel( dialogMsg.getMsg( "dsc.config_name" ) );
    labelConfigName.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 10 ) );
    txtConfigName = new JTextField();
    // The custom document is installed before setText, so the initial name is also inserted
    // through it.
    txtConfigName.setDocument( new DataSourceNameDocument( 80 ) );
    txtConfigName.setText( currentConfiguration.getConfigurationName() );
    txtConfigName.setName( "dsc.configname" );

    panelConfigName.add( labelConfigName, BorderLayout.WEST );
    panelConfigName.add( txtConfigName, BorderLayout.CENTER );

    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.setPreferredSize( new Dimension( 500, 260 ) );

    centerPanel.add( panelConfigName, BorderLayout.NORTH );
    centerPanel.add( tabbedPane, BorderLayout.CENTER );
    mainPanel.add( centerPanel, BorderLayout.CENTER );

    JPanel panelSouth = new JPanel();
    panelSouth.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
    panelSouth.setBorder( LaF.getBorder( 1 ) );
    btnCheckConnection.setName( "dsc.checkconnection" );
    btnOk.setName( "inet.lib.ok" );
    btnCancel.setName( "inet.lib.cancel" );
    btnHelp.setName( "inet.lib.help" );
    panelSouth.add( btnCheckConnection);
    panelSouth.add( btnOk );
    panelSouth.add( btnCancel );
    panelSouth.add( btnHelp );
    mainPanel.add( panelSouth, BorderLayout.SOUTH );

    // create the dynamic properties in separate tabs
    HashMap groupNameToPanel = new HashMap();
    // row is the grid row for the next label and field. It restarts at 0 whenever a new group
    // panel is created and advances once for each property that is not hidden.
    int row = 0;
    for( int i = 0; i < driverStyleSheet.getPropertyCount(); i++ )
    {
      DriverProperty property = driverStyleSheet.getDriverProperty( i );

      // properties of type 9 are not shown
      if( property.getType() == 9)
      {
        // Type 9 is skipped before any group lookup, so a group made only of such properties gets
        // no tab.
        continue;
      }

      String groupName = property.getGroup();
      // if property group does not already exist, create a new category page
      if( groupName != null && !groupNameToPanel.containsKey( groupName ) )
      {
        // Tabs appear in the order in which their group first occurs in the style sheet. Each
        // group gets its own GridBag panel and its own property map in driverPropertyFields.
        row = 0;
        String groupDisplayName = property.getGroupDisplayName();
        if( groupDisplayName == null || groupDisplayName.length() == 0 )
        {
          groupDisplayName = dialogMsg.getMsg( groupName );
        }
        JPanel panel = new JPanel(new GridBagLayout());
        // A filler in row getPropertyCount with vertical weight 1 takes all the spare height.
        // Every property row index is lower than that count, so the labels and fields stay packed
        // at the top of the tab.
        panel.add( new JPanel(), new GridBagConstraints( 0, driverStyleSheet.getPropertyCount(), 2, 1, 0, 1, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
                                                         new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        JScrollPane scrollPane = new JScrollPane( panel );
        scrollPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        scrollPane.getVerticalScrollBar().setUnitIncrement( 5 );
        // The tab title is HTML so that a 2pt blank line can be added below the group name.
        tabbedPane.add( getHtmlText(groupDisplayName + "<br><font style='font-size:2pt'>&nbsp;</font>"), scrollPane );
        // The panel is registered here so that later properties of the same group find it through
        // this map and add their rows to it.
        groupNameToPanel.put( groupName, panel );
        // separate fields
        driverPropertyFields.put( groupName, new HashMap() );
      }

      String propertyName = property.getName();
      String propertyDisplayName = property.getDisplayName();
      if( propertyDisplayName == null || propertyDisplayName.length() == 0 )
      {
        propertyDisplayName = dialogMsg.getMsg( propertyName );
      }
      JLabel label = new JLabel( getHtmlText( propertyDisplayName ) );
      // getHtmlText wraps tool tips at preferredToolTipLineLength characters; labels are only
      // enclosed in html tags, with no line breaks added.
      label.setToolTipText( getHtmlText( property.getHelp(), preferredToolTipLineLength ) );

      // create and add properties components
      Component propertyComponent = createComponent( property, this );
      // createComponent returns null only for type 9, which the loop has already skipped. This
      // check keeps a null out of the panel and out of driverPropertyFields.
      if(propertyComponent != null)
      {
        // For the "class" property the listener is attached only when the component is a plain
        // JTextField. If that property has a value choice, it becomes an InetTextField instead.
        if(property.getName().equals("class") && propertyComponent instanceof JTextField)
        {
          final JTextField txtDriverClassName = (JTextField)propertyComponent;
          txtDriverClassName.getDocument().addDocumentListener( new DocumentListener()
          {
            public void changedUpdate( DocumentEvent e )
            {
              checkContent();
            }
            public void insertUpdate( DocumentEvent e )
            {
              checkContent();
            }
            public void removeUpdate( DocumentEvent e )
            {
              checkContent();
            }

            private void checkContent()
            {
              // After each edit of the class field, the check-connection button is enabled while
              // the trimmed text is non-empty and disabled otherwise.
              btnCheckConnection.setEnabled( txtDriverClassName.getText().trim().length() > 0 );
            }
          } );
        }
        ( (JPanel) groupNameToPanel.get( groupName ) ).add( label, new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                                            new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        ( (JPanel) groupNameToPanel.get( groupName ) ).add( propertyComponent, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                                                                       new Insets( 5, 10, 5, 10 ), 0, 0 ) );

        // store field for later use
        ( (HashMap) driverPropertyFields.get( groupName ) ).put( propertyName, propertyComponent );
      }
      row++;
    }
    contentPane.add( mainPanel, BorderLayout.CENTER );

    // layout done, now hook up widget handlers and renderers
    btnOk.addActionListener( this );
    btnCancel.addActionListener( this );
    btnHelp.addActionListener( this );
    btnCheckConnection.addActionListener( this );

    // this is to close the window when the ESCAPE key is pressed
    KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
    // Escape is bound on the main panel for any focused descendant, so it closes the dialog from
    // whichever field has focus.
    mainPanel.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( escapeKeyStroke, "escape" );
    ActionMap actionMap = mainPanel.getActionMap();
    actionMap.put( "escape", new AbstractAction()
    {
      public void actionPerformed( ActionEvent e )
      {
        // Disposing without a save leaves changed false, so execute returns null, just as for
        // Cancel.
        dispose();
      }
    } );

    // initial Enable button
    boolean enableBtnCheckConnection = currentDriverClassname != null && currentDriverClassname.trim().length() > 0;
    // The button starts enabled when the driver class name is non-blank or, failing that, the
    // database class name is non-blank. With both null or blank it starts disabled.
    if( !enableBtnCheckConnection )
    {
      enableBtnCheckConnection = currentDatabaseClassname != null && currentDatabaseClassname.trim().length() > 0;
    }
    btnCheckConnection.setEnabled( enableBtnCheckConnection );
    // In read-only mode OK stays disabled, so only Cancel, Escape or closing the window end the
    // dialog, and execute then returns null.
    btnOk.setEnabled(isWritable);

    // Pressing Enter in the dialog triggers OK as the default button.
    getRootPane().setDefaultButton( btnOk );

    // Closing the window only disposes the dialog, which gives the same null result from execute
    // as Cancel.
    setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

    LaF.center( this );
  }

  /**
  * Formats the tool tip text of a data source configuration property using html tags.
  *
  * @param toolTipText     the text of the tool tip
  * @return formatted tool tip text
  */
  private String getHtmlText( String toolTipText )
  {
    // A line length of -1 means no wrapping; the text is only enclosed in html tags.
    return getHtmlText( toolTipText, -1 );
  }

  /**
  * Formats the tool tip text of a data source configuration property using html tags.
  *
  * @param toolTipText        the text of the tool tip
  * @param lineLength         the maximum length of a single line inside the tool tip text
  * @return formatted tool tip text
  */
  private String getHtmlText( String toolTipText, int lineLength )
  {
    // Wrapping happens only when a line length is given, the text is not null and it is longer
    // than lineLength. Shorter texts are returned as they are, inside html tags.
    if( lineLength != -1 && toolTipText != null )
    {
      // A null text is not wrapped. This happens when a property has no help text.
      int len = toolTipText.length();
      if( len > lineLength )
      {
        StringBuffer text = new StringBuffer( toolTipText ), result = new StringBuffer();
        // lastPos stays 0, so each piece is cut from the front of the remaining text. blankPos
        // starts at lineLength + 1, so the first break falls at the first blank at index
        // lineLength + 1 or later.
        int lastPos = 0, blankPos = lineLength + 1;

        while( len > lineLength )
        {
          // If no further blank exists, the whole rest of the text becomes the last piece.
          blankPos = text.indexOf( " ", blankPos );
          if( blankPos == -1 )
          {
            blankPos = len;
          }
          // Example for lineLength 100 and a 250 character text whose first blank after index 100
          // is at 105: len drops to 145, the first 105 characters plus a br tag go to the result,
          // and the remaining 145 characters, starting with that blank, stay in text for the next
          // round.
          len -= blankPos;
          result.append( text.substring( lastPos, blankPos ) );
          result.append( "<br>" );

          // Deleting the emitted piece keeps len equal to the length of text, which the loop
          // condition relies on.
          text.delete( lastPos, blankPos );
        }
        // The remainder, at most lineLength characters long, is appended without a trailing break.
        result.append( text );
        toolTipText = result.toString();
      }
    }
    return "<html>" + toolTipText + "</html>";
  }

  /** closes the dialog by confirming the changes
  */
  private void ok()
  {
    // When a check fails, save returns without setting changed, and the dialog stays open for
    // corrections.
    save();
    if( changed )
    {
      dispose();
    }
  }

 /**
  * Copies all data of the dialog to a empty configuration.
  *
  * @param configuration     a data source configuration
  */
  private void setConfigurationData( DataSourceConfiguration configuration )
  {
    // The URL and both class names come from the values read in init, not from the input fields.
    configuration.setUrl( currentUrl );
    configuration.setDriverClassname( currentDriverClassname  );
    configuration.setDatabaseClassname( currentDatabaseClassname  );

    // Records whether a password property was seen; if none was, the save-password flag is cleared
    // at the end.
    boolean hasPassword = false;
    // Walks every group and every stored field. The order of properties follows HashMap iteration
    // and is not defined.
    Object[] groupNames = driverPropertyFields.keySet().toArray();
    for( int i = 0; i < groupNames.length; i++ )
    {
      Object[] propertyNames = ( (HashMap) driverPropertyFields.get( groupNames[ i ] ) ).keySet().toArray();
      for( int j = 0; j < propertyNames.length; j++ )
      {
        Object field = ( (HashMap) driverPropertyFields.get( groupNames[ i ] ) ).get( propertyNames[ j ] );
        String attribut = propertyNames[ j ].toString();
        // Each component type gives its value in its own way: text fields and combo box items are
        // trimmed, while InetTextField values are taken as returned.
        if( field instanceof JTextField )
        {
          configuration.addProperty( attribut, ( (JTextField) field ).getText().trim() );
        }
        else if(field instanceof InetTextField)
        {
          configuration.addProperty( attribut, ((InetTextField)field).getValue() );
        }
        else if( field instanceof JComboBox )
        {
          // Boolean properties are stored as the selected string, true or false.
          configuration.addProperty( attribut, ( (JComboBox) field ).getSelectedItem().toString().trim() );
        }
        else if( field instanceof JPanel )
        {
          // The composite fields are the browse panels and the password panel. A JPasswordField is
          // a JTextField, so the password text is read here too, without trimming.
          JPanel panel = (JPanel) field;
          for( int k = 0; k < panel.getComponentCount(); k++ )
          {
            if( panel.getComponent( k ) instanceof JTextField )
            {
              configuration.addProperty( attribut, ( (JTextField) panel.getComponent( k ) ).getText() );
            }
            if( panel.getComponent( k ) instanceof JCheckBox )
            {
              // The save-password check box counts only when the property is named password; the
              // browse panels contain no check box.
              if( propertyNames[ j ].toString().equals( "password" ) )
              {
                hasPassword = true;
                configuration.setSavePassword( ( ( (JCheckBox) panel.getComponent( k ) ).isSelected() ) );
              }
            }
          }
        }
      }
    }
    // Example: for a style sheet without a password property, hasPassword stays false, so
    // setSavePassword(false) is applied whatever the configuration held before.
    if( !hasPassword )
    {
      configuration.setSavePassword( false );
    }
  }

 /**
  * Return the value of a values that's hold in the input field dialog. If such field is not
  * found the null is returned.
  */
  private String getValueOfField( String nameToFound )
  {
    // Uses the same group and field walk as setConfigurationData, but stops at the first field
    // whose property name matches.
    Object[] groupNames = driverPropertyFields.keySet().toArray();
    for( int i = 0; i < groupNames.length; i++ )
    {
      Object[] propertyNames = ( (HashMap) driverPropertyFields.get( groupNames[ i ] ) ).keySet().toArray();
      for( int j = 0; j < propertyNames.length; j++ )
      {
        Object field = ( (HashMap) driverPropertyFields.get( groupNames[ i ] ) ).get( propertyNames[ j ] );
        if( propertyNames[ j ].toString().equals( nameToFound ) )
        {
          if( field instanceof JTextField )
          {
             return   ( (JTextField) field ).getText().trim();
          }
          else if(field instanceof InetTextField)
          {
            return   ((InetTextField)field).getValue();
          }
          else if( field instanceof JComboBox )
          {
            return   ( (JComboBox) field ).getSelectedItem().toString().trim();
          }
          else if( field instanceof JPanel )
          {
            // For a composite panel, the first text field child supplies the untrimmed value. A
            // panel without one falls through, and the search goes on with the remaining fields.
            JPanel panel = (JPanel) field;
            for( int k = 0; k < panel.getComponentCount(); k++ )
            {
              if( panel.getComponent( k ) instanceof JTextField )
              {
                return   ( (JTextField) panel.getComponent( k ) ).getText();
              }
            }
          }
        }
      }
    }
    // null when no stored field has that name, for example because the style sheet hides the
    // property as type 9.
    return null;
  }

/**
* Process the data when the user clicked on the ok button
*/
  private void save()
  {
    // A blank name, a database class that is not a DataFactory, or a new name already in use each
    // show a message and return before anything is stored.
    String name = txtConfigName.getText().trim();
    if( name.length() == 0 )
    {
      dialogMsg.showInfo( CustomizedDataSourceDialog.this, "dsc.enterConfigName" );
      txtConfigName.requestFocus();
      return;
    }

    // The class named in the databaseClassName field, if that field exists and is non-blank, is
    // loaded by name and must be assignable to com.inet.report.database.DataFactory.
    String classname = getValueOfField( "databaseClassName" );
    if(classname != null && classname.trim().length() > 0)
    {
      try
      {
        Class clazz = LoaderUtils.classForName( classname );
        Class parent = LoaderUtils.classForName( "com.inet.report.database.DataFactory" );
        if(!parent.isAssignableFrom( clazz ))
        {
          dialogMsg.showInfo( CustomizedDataSourceDialog.this, "dsc.classIsNoDatabase" );
          return;
        }
      }
      catch( ClassNotFoundException ex )
      {
        // When the class cannot be found, the message names it and the save continues with the
        // checks below.
        dialogMsg.showInfo( CustomizedDataSourceDialog.this, "dsc.databaseClassNotFound", classname );
      }
    }

    // Compares against the stored name; an unchanged name saves in place.
    if( !name.equals( currentConfiguration.getConfigurationName() ) )//name changed
    {
      if( DataSourceConfigurationManager.exists( name, preferenceScope ) )
      {
        dialogMsg.showInfo( CustomizedDataSourceDialog.this, "dsc.configNameAlreadyExists" );
        txtConfigName.requestFocus();
        return;
      }
      else
      {
        // A rename deletes the old stored entry, if it had a name, and continues with a new empty
        // configuration created under the new name, which setConfigurationData then fills from the
        // dialog.
        String oldname = currentConfiguration.getConfigurationName();
        if( oldname != null && oldname.length() > 0 )
        {
          DataSourceConfigurationManager.removeDatasourceConfiguration( oldname, preferenceScope );
        }
        currentConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( name, preferenceScope );
      }
    }

    //ok
    setConfigurationData( currentConfiguration );
    // Stored in the dialog's preference scope. changed is set afterwards, so ok disposes the
    // dialog and execute returns this configuration.
    DataSourceConfigurationManager.saveDataSourceConfiguration( currentConfiguration, preferenceScope);
    changed = true;
  }

  /**
   * Instantiates the composite field elements of a register tab.
   *
   * @param property  the data source properties
   * @param owner     the dialog used as parent of the file chooser and as source of the catalogs
   * @return the created component
   */
  private Component createComponent( DriverProperty property, final CustomizedDataSourceDialog owner )
  {
    String propertyName = property.getName();
    final int type = property.getType();

    Component result = null;
    // The style sheet type decides the component; each component reads its start value from
    // currentConfiguration under the property name.
    switch( type )
    {
      // Hidden properties get no component; initGui also skips them before calling this method.
      case 9:
      return null;
      case 1:
      // With a value choice the field is made non-editable and offers the style sheet's values;
      // otherwise the field is plain free text.
      if( property.hasValueChoice() )
      {
        InetTextField choiceField = new InetTextField();
        choiceField.setValueChoice( property.getValueChoice() );
        choiceField.setValue( currentConfiguration.getProperty( propertyName ) );
        choiceField.setEditable( false );
        result = choiceField;
      }
      else
      {
        result = new JTextField( currentConfiguration.getProperty( propertyName ) );
      }
      break;
      // Boolean property: any stored value other than the exact string true, including null,
      // selects false.
      case 3:
      JComboBox comboBox = new JComboBox( new Object[]
      {
        "true", "false"
      } );
      if( "true".equals( currentConfiguration.getProperty( propertyName ) ) )
      {
        comboBox.setSelectedIndex( 0 );
      }
      else
      {
        comboBox.setSelectedIndex( 1 );
      }
      result = comboBox;
      break;
      // Types 4, 5 and 8 share a text field with a browse button; they differ only in the file
      // filter and the selection mode of the chooser.
      case 4:
      case 5:
      case 8:
      JPanel panel = new JPanel( new GridBagLayout() );
      final JTextField textField = new JTextField( currentConfiguration.getProperty( propertyName ) );
      JButton button = new JButton( dialogMsg.getIcon( "openFile.gif") );
      button.setMargin( new Insets( 0, 0, 0, 0 ) );
      button.addActionListener( new ActionListener()
      {
        /**
         * Performs the action of the button; shows a FileOpenDialog.
         *
         * @param event the assigned action from the buttonevent
         */
        public void actionPerformed( ActionEvent event )
        {
          JFileChooser fileChooser = new JFileChooser();
          // The chooser starts from the path already typed in the field.
          fileChooser.setSelectedFile( new File( textField.getText() ) );
          fileChooser.setMultiSelectionEnabled( false );
          // type 5: jar or zip file
          if( 5 == type )
          {
            fileChooser.setFileFilter( new FileFilter()
            {
              public boolean accept( File f )
              {
                if( f.isDirectory() )
                {
                  return true;
                }
                // For type 5, directories stay visible so the user can navigate, and files are
                // shown only when their names end in jar or zip.
                if( f.getName().endsWith( "jar" ) || f.getName().endsWith( "zip" ) )
                {
                  return true;
                }
                return false;
              }

              public String getDescription()
              {
                return dialogMsg.getMsg( "dsc.jar_zip" );
              }
            } );
          }
          // type 8: directory
          else if( 8 == type )
          {
            // Type 8 accepts only directories and opens in the directory typed in the field.
            fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
            fileChooser.setDialogTitle( dialogMsg.getMsg( "dsc.selectfolder" ) );
            fileChooser.setCurrentDirectory( new File( textField.getText() ) );
          }

          // The field changes only when the user approves the chooser, and then takes the absolute
          // path of the selection.
          if( JFileChooser.APPROVE_OPTION == fileChooser.showOpenDialog( owner ) )
          {
            textField.setText( fileChooser.getSelectedFile().getAbsolutePath() );
          }
        }
      } );

      panel.add( textField, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                    new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      panel.add( button, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                                 new Insets( 0, 0, 0, 0 ), 0, 0 ) );
      result = panel;
      break;
      case 6:
      final InetTextField fieldCatalog = new InetTextField();
      fieldCatalog.setValue( currentConfiguration.getProperty( propertyName ) );
      // the list of catalogs is loaded from the database each time the popup opens
      fieldCatalog.addPopupMenuListener( new PopupMenuListener()
      {
        // Guards against re-entry. Reopening the popup inside this handler fires
        // popupMenuWillBecomeVisible again, and the flag turns that nested call into a no-op.
        boolean willBecomeVisble;
        public void popupMenuCanceled( PopupMenuEvent e )
        {
        }
        public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
        {
        }
        public void popupMenuWillBecomeVisible( PopupMenuEvent e )
        {
          if( !willBecomeVisble )
          {
            JComboBox cmb = (JComboBox) e.getSource();
            Object selItem = cmb.getSelectedItem();
            // Each opening connects to the database through getCatalogs and swaps in a model with
            // the current catalog names. The previous selection is restored afterwards, because a
            // new DefaultComboBoxModel otherwise selects its first item.
            cmb.setModel( new DefaultComboBoxModel( owner.getCatalogs().toArray() ) );
            cmb.setSelectedItem( selItem );
            willBecomeVisble = true;
            try
            {
              cmb.getUI().setPopupVisible( cmb, true );
            }
            finally
            {
              // The flag is reset in finally, so a failure while showing the popup does not stop
              // later openings from reloading the list.
              willBecomeVisble = false;
            }
          }
        }
      } );
      result = fieldCatalog;
      break;
      case 7:
      // Password property: a password field above a check box that starts from the configuration's
      // save-password flag; setConfigurationData reads both back.
      panel = new JPanel( new BorderLayout() );
      JPasswordField passwordField = new JPasswordField( currentConfiguration.getProperty( propertyName ) );
      JCheckBox checkBox = new JCheckBox( dialogMsg.getMsg( "savingpassword" ) );
      checkBox.setSelected( currentConfiguration.isSavePassword() );
      panel.add( passwordField, BorderLayout.NORTH );
      panel.add( checkBox, BorderLayout.SOUTH );
      result = panel;
      break;
      // Any other type gets a plain text field.
      default:
      result = new JTextField( currentConfiguration.getProperty( propertyName ) );
    }

    return result;
  }

// ---------------------- BEGINN methods for the tests of the class ----------------------------------


 /**
  * Creates a temp data source configuration.
  *
  * @return the temp configuration
  */
  private DataSourceConfiguration createTempConfiguration()
  {
    // Only one temporary configuration is kept at a time; any leftover one is removed before a new
    // one replaces it.
    if( tempConfiguration != null )
    {
      removeTempConfiguration();
    }

    // The name joins the current time and a random int, both in hex. Scope 4 is used for every
    // temporary configuration and has to match the removal in removeTempConfiguration.
    tempConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration(
                                                  Long.toHexString(System.currentTimeMillis()) + Integer.toHexString((new Random()).nextInt()),
                                                  4);
   DataSourceConfiguration configuration = tempConfiguration;
    // store a test database configuration
    setConfigurationData( tempConfiguration);
    // The temporary configuration is filled from the dialog fields and stored like a real save
    // before the caller uses it.
    DataSourceConfigurationManager.saveDataSourceConfiguration( tempConfiguration, 4);
    return configuration;
  }

/**
  * Removes a temp data source configuration.
  */
  private void removeTempConfiguration()
  {
    // Requires tempConfiguration to be non-null. Clearing the field afterwards lets callers tell
    // whether a removal is still pending.
    DataSourceConfigurationManager.removeDatasourceConfiguration( tempConfiguration.getConfigurationName(), 4 );
    tempConfiguration = null;
  }

  /**
   * Checks whether the entered settings give a valid connection and shows the result.
   */
  private void validateDataSourceConfiguration()
  {
    // The temporary configuration carries the current input, so the check covers unsaved edits.
    createTempConfiguration();

    try
    {
      String pwd = tempConfiguration.getPassword();
      boolean hasPasswordField = false;
      // driverPropertyFields maps group names to maps of fields, so the password field is looked
      // up one level down, in each group's map.
      for(Object object: driverPropertyFields.keySet())
      {
          Object data = driverPropertyFields.get(object);
          if(data instanceof HashMap && ((HashMap)data).containsKey("password"))
          {
              hasPasswordField = true;
              break;
          }
      }
      // The user is asked for a password only when none was entered, saving it is off, a password
      // field exists and the configuration reports that one is needed.
      if((pwd == null || pwd.equals(""))
           && tempConfiguration.isSavePassword() == false && hasPasswordField
           && tempConfiguration.isNeedPassword())
      {
        // The prompt shows the name of the edited configuration, not the random temporary name.
        pwd = PasswordDialog.execute(this, currentConfiguration.getConfigurationName());
        if(pwd == null)
        {
          // Cancelling the prompt removes the temporary configuration here; the finally block then
          // sees null and skips a second removal.
          removeTempConfiguration();
          return;
        }
        tempConfiguration.setPassword(pwd);
      }

      // Any Throwable from validate is shown in an error dialog instead of the success message.
      tempConfiguration.validate();
      String msg = dialogMsg.getMsg("dsc.connectionValid");
      dialogMsg.showInfo(CustomizedDataSourceDialog.this, msg);
    }
    catch(Throwable ie)
    {
      dialogMsg.showError( CustomizedDataSourceDialog.this, ie);
    }
    finally
    {
      if(tempConfiguration != null)
      {
        removeTempConfiguration();
      }
    }
  }

  /** Returns a connection to a database using the class name. Problems are written to the debug output.
  *
  * @return the database connection
  */
  private static Connection getConnection( DataSourceConfiguration configuration )
  {
    // A non-empty driver library is added to the updateable class loader before any class is
    // loaded by name.
    String driverlibrary = configuration.getDriverLibrary();
    if( driverlibrary.length() != 0 )
    {
      UpdateableClassLoader ucl = (UpdateableClassLoader)LoaderUtils.getUpdateableClassLoader();
      ucl.addUrlOrPath( driverlibrary );
    }

    String driverClassname = configuration.getDriverClassname();

    // Without a driver class, the database class name is used and only checked: it must load and
    // instantiate. Each of the three possible failures is logged in debug mode and gives null.
    if( driverClassname == null || driverClassname.trim().length() == 0 )
    {
      driverClassname = configuration.getDatabaseClassname();
      try
      {
        // check if the databaseclass exists
        Class dbClass = LoaderUtils.classForName( driverClassname );
        dbClass.newInstance();
      }
      catch( InstantiationException ie )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( NO_CLASS_MSG + ie.toString() );
        }
        return null;
      }
      catch( IllegalAccessException ie )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( NO_CLASS_MSG + ie.toString() );
        }
        return null;
      }
      catch( ClassNotFoundException ie )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( NO_CLASS_MSG + ie.toString() );
        }
        return null;
      }
    }
    else
    {
      Driver driver = null;
      try
      {
        // The driver is instantiated by name and registered with DriverManager; a failure in
        // either step is logged in debug mode and gives null.
        driver = (Driver) LoaderUtils.classForName( driverClassname ).newInstance();
        DriverManager.registerDriver(driver);
      }
      catch( SQLException ie )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( NO_DRIVER_MSG + ie.toString() );
        }
        return null;
      }
      catch( IllegalAccessException ie )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( NO_DRIVER_MSG + ie.toString() );
        }
        return null;
      }
      catch( InstantiationException ie )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( NO_DRIVER_MSG + ie.toString() );
        }
        return null;
      }
      catch( ClassNotFoundException ie )
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( NO_DRIVER_MSG + ie.toString() );
        }
        return null;
      }

      Properties properties = configuration.getProperties();
      // The URL is adapted from the full property set, before the empty values are removed below.
      String url = DataSourceConfiguration.adaptUrl(configuration.getUrl(), properties);

      //remove empty properties from configuration
      String[] keys = properties.keySet().toArray(new String[properties.size()]);
      // The keys are copied into an array first so that entries can be removed during the loop.
      // Properties with an empty value are not passed to the driver.
      for(int i = 0; i < keys.length; i++)
      {
        String value = properties.getProperty(keys[i]);
        if(value == null || value.length() == 0)
        {
          properties.remove( keys[i]);
        }
      }

      if( driver != null )
      {
        try
        {
          // The connection comes from the driver object itself, not from DriverManager. A
          // SQLException here is logged in debug mode and gives null.
          return driver.connect( url, properties);
        }
        catch( SQLException ie )
        {
          if( BaseUtils.isDebug() )
          {
            BaseUtils.debug( NO_CONN_MSG + ie.toString() );
          }
          return null;
        }
      }

    }
    return null;
  }

  /** the temp list of catalogs related to the currentDatabaseClassname. If no catalogs exists an empty list will
  * be returned
  */
  private StringList getCatalogs()
  {
    // Catalogs are read through a temporary configuration, so the list reflects the current
    // unsaved input.
    createTempConfiguration();

    StringList catalogs = new StringList();
    try
    {
      // A null connection leaves the list empty.
      currentConnection =  getConnection(tempConfiguration);
      if(currentConnection != null)
      {
        // Each row of the catalog metadata contributes its first column, the catalog name.
        ResultSet rs = currentConnection.getMetaData().getCatalogs();
        while( rs.next() )
        {
          catalogs.addElement(rs.getString( 1 ));
        }
        // The connection is closed and the field cleared once all names are read; a SQLException
        // skips this and is only logged in debug mode.
        currentConnection.close();
        currentConnection = null;
      }
    }
    catch(SQLException e)
    {
      if( BaseUtils.isDebug() )
      {
        BaseUtils.debug(e.getMessage());
      }
    }
    finally
    {
      // The temporary configuration is removed in every case, including after an exception.
      removeTempConfiguration();
    }

    return catalogs;
  }

 /**
  * Creates the html help page for this driver.
  *
  * @return the html of the help page
  */
  private String createHelpPage()
  {
    // create html for help html page
    if( driverStyleSheet.getHelp().length() > 0 )
    {
      // A non-empty help text from the style sheet takes precedence over the generated page.
      return driverStyleSheet.getHelp();
    }
    else
    {
      // Builds a two-column table: for each group a heading and a title row, then one row per
      // property with its display name and help text.
      StringBuffer html = new StringBuffer();
      html.append("<html>\n  <head>\n" +
                  "    <style type=\"text/css\">\n" +
                  "      <!--\n" +
                  "        body { font-family: Arial, Verdana; }\n" +
                  "      -->\n" +
                  "    </style>\n" +
                  "  </head>\n" +
                  "  <body>\n" +
                  "    <table cellspacing=\"0\" cellpadding=\"4\">\n");
      // --- iterate through the properties
      int j;
      // currentTabGroup holds the group of the previous property. A new heading starts each time
      // the group changes between consecutive properties, so a group split by another one gets a
      // second heading.
      String currentTabGroup = null;
      for( j = 0; j < driverStyleSheet.getPropertyCount(); j++ )
      {
        DriverProperty property = driverStyleSheet.getDriverProperty( j );

        String propertyName = property.getName();
        String propertyDisplayName = property.getDisplayName();
        if( propertyDisplayName == null || propertyDisplayName.length() == 0 )
        {
          propertyDisplayName = dialogMsg.getMsg( propertyName );
        }

        // new tab?
        if( currentTabGroup != property.getGroup() )
        {
          // The blank spacer row goes only between groups, never before the first one.
          if( currentTabGroup != null )
          {
            // seperator between the groups
            html.append("      <tr><td colspan=\"2\">&nbsp;</td></tr>");
          }

          // yes, this tab is not the previous one
          currentTabGroup = property.getGroup();

          // Group and property names fall back to localized messages when the style sheet gives no
          // display name, just as in initGui.
          String displayTabGroup = property.getGroupDisplayName();
          if( displayTabGroup == null || displayTabGroup.length() == 0 )
          {
            displayTabGroup = dialogMsg.getMsg( currentTabGroup );
          }
          html.append("      <tr><td colspan=\"2\">").
               append("        <h3>").append(displayTabGroup).append("</h3>\n").
               append("      </td></tr>");

          // add title
          html.append("      <tr><td><b>").append(dialogMsg.getMsg("property_name")).append("</b></td>").
               append("        <td><b>").append(dialogMsg.getMsg("property_descr")).append("</b></td>").
               append("      </tr>");
        }

        // add property
        html.append("      <tr>").
             append("        <td valign=\"top\"><nobr>").append(propertyDisplayName).append("</nobr></td>").
             append("        <td valign=\"top\">").append(property.getHelp()).append("</td>").
             append("      </tr>");
      }

      html.append("    </table>").
           append("  </body>\n" +
                  "</html>\n");

      String helpstring = html.toString();
      // The generated page is handed to the style sheet with addHelp before it is returned.
      driverStyleSheet.addHelp( helpstring );
      return helpstring;

    }
  }
// --------------------- end methods for the tests of the class ---------------------------------------------

// ---------------------- begin handling action events -------------------------------------------------------

  /** handles the cancel, ok and help event of the dialog buttons.
  */
  public void actionPerformed( ActionEvent evt )
  {
    // The source object selects the action; initGui registered this dialog as the listener of all
    // four buttons.
    Object source = evt.getSource();
    if( source == btnCancel )
    {
      dispose();
    }
    else if( source == btnOk )
    {
      // ok closes the dialog only if save succeeded.
      ok();
    }
    else if( source == btnHelp )
    {
      // The help window is a separate modeless dialog owned by this one.
      JDialog dlg = new JDialog( this, dialogMsg.getMsg( "help" ) + " - " + driverStyleSheet.getDisplayName() );
      dlg.getContentPane().setLayout( new BorderLayout() );
      JScrollPane scrollPane = new JScrollPane();

      JEditorPane editorPane = new JEditorPane();
      editorPane.setContentType( "text/html" );
      editorPane.setFont( editorPane.getFont().deriveFont( Font.BOLD ) );
      // The HTML comes from createHelpPage. The caret is moved to 0 after setText so that the view
      // opens at the top.
      editorPane.setText( createHelpPage() );
      editorPane.setEditable( false );
      editorPane.setPreferredSize( new Dimension( 680, 600 ) );
      editorPane.setMinimumSize( new Dimension( 680, 600 ) );
      editorPane.setCaretPosition( 0 );

      scrollPane.setViewportView( editorPane );
      dlg.getContentPane().add( scrollPane, BorderLayout.CENTER );
      dlg.pack();
      dlg.setVisible( true );
    }
    else if( source == btnCheckConnection )
    {
      // Tests the current, unsaved input through a temporary configuration.
      validateDataSourceConfiguration();
    }
  }
// ---------------------- end handling action events -------------------------------------------
}
