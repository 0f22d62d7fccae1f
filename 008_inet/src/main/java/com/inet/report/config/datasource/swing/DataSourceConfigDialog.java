/*
 * Presents a modal Swing dialog that turns the property entries of a DataSourceProvider into
 * tabbed input rows and saves what the user enters into a DataSourceConfiguration. buildLayout
 * creates one tab per entry group and, through createComponent, one input per entry, registering
 * each input in fieldGroups under its group and entry key. On OK, saveConfiguration validates the
 * name and database class, handles a rename, copies the inputs back with applyValues and stores
 * the result through DataSourceConfigurationManager. The check button and the catalog combo box
 * both build a short-lived temporary configuration from the current inputs, use it and remove it
 * again. The help button shows HTML built from the entry labels and descriptions, which is cached
 * in the provider after the first build.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.list.StringList;
import com.inet.lib.swing.LaF;
import com.inet.report.BaseUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DataSourceProvider;
import com.inet.report.config.datasource.widget.PropertyEntry;
import com.inet.report.util.UpdateableClassLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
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

/**
 * Dialog for setting a custom datasource and its parameters.
 *
 * @see com.inet.report.config.datasource.DataSourceConfiguration
 */
public class DataSourceConfigDialog extends JDialog implements ActionListener

{

  /**
   * True if the configuration was saved.
   */
  private boolean saved = false;

  /**
   * The ok button.
   */
  private JButton okButton = new JButton( Resources.getMsg( "ok" ) );

  /**
   * The cancel button.
   */
  private JButton cancelButton = new JButton( Resources.getMsg( "cancel" ) );

  /**
   * The help button
   */
  private JButton helpButton = new JButton( Resources.getMsg( "help" ) );

  /**
   * The check button.
   */
  private JButton checkButton = new JButton( Resources.getMsg( "dsc.checkConnection" ) );

  /**
   * The name of the configuration.
   */
  private JTextField configNameField;

  /**
   * Define the max width of the tooltiptext.
   */
  private int tooltipWidth = 100;

  /**
   * Contains the input components by their group.
   */
  private HashMap fieldGroups = new HashMap();

  /**
   * Passed to the manager for every exists, remove, create and save call on the edited
   * configuration; temporary configurations use the fixed type 4 instead.
   */
  private int configType;

  /**
   * Source of the entries, title, description and help text; buildHelpHtml also writes generated
   * help text back into it.
   */
  private final DataSourceProvider provider;

  /**
   * Non-null only while a temporary configuration is registered with the manager;
   * removeTempConfiguration deletes it there and resets this field to null.
   */
  private DataSourceConfiguration tempConfiguration;


  /**
   * Starts as the configuration passed in, is replaced by a newly created one when the user
   * renames it, and is what showDialog returns after a successful save.
   */
  private DataSourceConfiguration configuration;

  /**
   * Only the constructor assigns this and the two class names below; applyValues copies all three
   * unchanged into both saved and temporary configurations.
   */
  private String url;

  private String databaseClassname;

  private String driverClassname;

  /**
   * Holds the connection opened by loadCatalogs while it reads catalog names; it is closed and set
   * back to null once they have been read.
   */
  private Connection connection;

  /**
   * 
   * Shows the modal dialog for the given DataSourceConfiguration.
   *
   * @param parent the parent frame
   * @param configuration the configuration for which the dialog should be show
   * @param configType the type of the configuration
   * @param provider the provider used to get the meta data informationen
   * @return the DataSourceConfiguration after a ok was pressed, null for a aborted dialog
   */
  public static DataSourceConfiguration showDialog( Frame parent,
                                                    DataSourceConfiguration configuration,
                                                    int configType,
                                                    final DataSourceProvider provider )
  {
    // The constructor builds the complete layout, and because the dialog is modal, setVisible
    // blocks here until the dialog is disposed.
    DataSourceConfigDialog dialog = new DataSourceConfigDialog( parent, configuration, configType, provider );
    dialog.setVisible( true );
    // saved becomes true only at the end of a successful saveConfiguration; cancel, ESC and the
    // window close box all leave it false, so the caller gets null.
    if( dialog.saved ) {
      return dialog.configuration;
    } else {
      return null;
    }
  }

  /**
   * Constructs the dialog.
   *
   * @param parent the parent frame.
   * @param configuration the configuration.
   * @param configType the type of the configuration
   * @param provider the provider used to get the meta data informationen
   */
  private DataSourceConfigDialog( Frame parent,
                                  DataSourceConfiguration configuration,
                                  int configType,
                                  final DataSourceProvider provider )
  {
    // Modal, so showDialog waits for the user to finish before reading the result.
    super( parent, true );
    this.configType = configType;
    this.configuration = configuration;
    this.provider = provider;
    // The configuration must be non-null, since it is dereferenced right away.
    this.url = this.configuration.getUrl();
    this.databaseClassname = this.configuration.getDatabaseClassname();
    this.driverClassname = this.configuration.getDriverClassname();
    // Must run last, because createComponent reads the initial values from configuration and the
    // entries from provider.
    buildLayout();
  }

  /**
   * Build the layout of the dialog.
   */
  private void buildLayout()
  {

    Container contentPane = getContentPane();
    contentPane.setLayout( new BorderLayout() );
    // The provider title is used both for the window title and for the header panel below.
    setTitle( provider.getTitle() );

    JPanel p = new JPanel( new BorderLayout() );
    p.add( LaF.createNorthPanel( provider.getTitle(), provider.getDescription(), Resources
        .getImageIcon( "defaultDriver.png" ) ), BorderLayout.NORTH );

    JPanel p2 = new JPanel( new BorderLayout() );
    p2.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );

    JPanel top;

    top = new JPanel( new BorderLayout() );
    top.setBorder( BorderFactory.createEmptyBorder( 10, 0, 10, 0 ) );
    JLabel label = new JLabel( Resources.getMsg( "dsc.config_name" ) );
    label.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 10 ) );
    configNameField = new JTextField();
    // The document is replaced before setText so the initial name passes through the same document
    // that will limit user input.
    configNameField.setDocument( new LimitedDocument( 80 ) );
    configNameField.setText( configuration.getConfigurationName() );
    configNameField.setName( "dsc.configname" );
    top.add( label, BorderLayout.WEST );
    top.add( configNameField, BorderLayout.CENTER );

    JTabbedPane tabs;

    tabs = new JTabbedPane();
    // Fixes the preferred size of the tab area, so the dialog size does not depend on how many
    // entries a group has.
    tabs.setPreferredSize( new Dimension( 500, 260 ) );

    JPanel line;

    p2.add( top, BorderLayout.NORTH );
    p2.add( tabs, BorderLayout.CENTER );

    p.add( p2, BorderLayout.CENTER );

    line = new JPanel();
    line.setLayout( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
    // The button row gets its border from LaF and right-aligned spacing of 10 pixels.
    line.setBorder( LaF.getBorder( 1 ) );
    checkButton.setName( "dsc.checkconnection" );
    okButton.setName( "inet.lib.ok" );
    cancelButton.setName( "inet.lib.cancel" );
    helpButton.setName( "inet.lib.help" );
    line.add( checkButton );
    line.add( okButton );
    line.add( cancelButton );
    line.add( helpButton );

    p.add( line, BorderLayout.SOUTH );

    // create the HashMap of the groups
    HashMap groups = new HashMap();
    // Row index inside the current group's grid. It restarts at 0 when a new group appears and
    // grows only for entries that get a component. It always stays below provider.getEntryCount(),
    // the row used by each group's filler panel, so the filler sits under every row and its
    // vertical weight of 1 pushes the rows to the top.
    int y = 0;

    // get the elements
    for( int i = 0; i < provider.getEntryCount(); i++ ) {

      // Entries are read by index in provider order, and that order decides both the tab order and
      // the row order inside each tab.
      PropertyEntry e = provider.getEntry( i );

      String group = e.getGroup();

      // A new tab is made only the first time a non-null group name is seen; later entries of that
      // group reuse the panel stored in groups.
      if( group != null && !groups.containsKey( group ) ) {
        // if another group is there, we start with 0 again
        y = 0;

        // get Title of the new group
        String title = e.getGroupTitle();

        // if the provider has no title, use the resource for the group
        if( title == null || title.length() == 0 ) {
          // The group name doubles as a resource key when the provider gives no title.
          title = Resources.getMsg( group );
        }

        // sets the panel with the gridbaglayout
        JPanel p1 = new JPanel( new GridBagLayout() );

        // add a panel below all rows to fill up the remaining space
        p1.add( new JPanel(),
                new GridBagConstraints( 0, provider.getEntryCount(), 2, 1, 0.0, 1, GridBagConstraints.SOUTH,
                                        GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );

        // wrap the panel in the scrollpane
        JScrollPane scrollPane = new JScrollPane( p1 );
        scrollPane.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        // Scrolling by arrow or wheel moves 5 pixels per step inside the tab.
        scrollPane.getVerticalScrollBar().setUnitIncrement( 5 );

        // add a new tab
        tabs.add( toHtml( title + "<br>" + "<font style='font-size:2pt'>&nbsp;</font>" ), scrollPane );

        // sets the group in the groups HashMap
        groups.put( group, p1 );
        // Each group gets its own key-to-component map; applyValues and findValue read the user's
        // input back by walking these maps.
        fieldGroups.put( group, new HashMap() );

      }

      // get the name
      String id = e.getKey();
      // As with group titles, an empty label falls back to a resource message keyed by the entry
      // key.
      String name = e.getLabel();
      if( name == null || name.length() == 0 ) {
        name = Resources.getMsg( id );
      }

      // The label is rendered as HTML, so markup in a label or resource text is interpreted.
      JLabel tmpLabel = new JLabel( toHtml( name ) );
      // set the wrapped tooltiptext
      tmpLabel.setToolTipText( wrapHtml( e.getDescription(), tooltipWidth ) );

      // create the input component, null if the entry has none
      Component comp = createComponent( e, this );

      // Entries without a component, such as type 9, get neither a label row nor a place in
      // fieldGroups, so applyValues never writes a value for them.
      if( comp != null ) {
        // The entry with key "class" must produce a plain JTextField, which happens for type 1
        // without a value map or an unlisted type; any other component would fail this cast. Its
        // text decides whether the check button is usable.
        if( e.getKey().equals( "class" ) ) {
          final JTextField classField = (JTextField) comp;
          classField.getDocument().addDocumentListener( new DocumentListener()
          {
            public void changedUpdate( DocumentEvent e )
            {
              updateEnabled();
            }

            public void insertUpdate( DocumentEvent e )
            {
              updateEnabled();
            }

            public void removeUpdate( DocumentEvent e )
            {
              updateEnabled();
            }

            private void updateEnabled()
            {
              // Whitespace-only text trims to length 0, so a field holding "  " disables the check
              // button.
              checkButton.setEnabled( classField.getText().trim().length() > 0 );
            }
          } );
        }
        // add to the gridtablelayout
        ((JPanel) groups.get( group ))
          .add( tmpLabel, new GridBagConstraints( 0, y, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.HORIZONTAL,
                                                  new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        ((JPanel) groups.get( group ))
          .add( comp,
                new GridBagConstraints( 1, y, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.NORTHWEST,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets( 5, 10, 5, 10 ), 0, 0 ) );

        // remember the component by its id within the group
        ((HashMap) fieldGroups.get( group )).put( id, comp );

        // Advanced only when a row was actually added, so skipped entries leave no gaps.
        y++;
      }
    }

    contentPane.add( p, BorderLayout.CENTER );

    okButton.addActionListener( this );
    cancelButton.addActionListener( this );
    helpButton.addActionListener( this );
    checkButton.addActionListener( this );

    // close dialog on ESC
    KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
    // ESC works while focus is anywhere inside the main panel and disposes without saving, so
    // showDialog returns null.
    p.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( keyStroke, "escape" );
    p.getActionMap().put( "escape", new AbstractAction()
    {
      public void actionPerformed( ActionEvent e )
      {
        dispose();
      }
    } );

    // The initial state comes from the stored driver class name; once the "class" field is edited,
    // its listener takes over.
    checkButton.setEnabled( this.driverClassname != null && this.driverClassname.trim().length() > 0 );

    // Pressing Enter triggers OK, which saves and closes unless validation fails.
    getRootPane().setDefaultButton( okButton );

    // Closing the window disposes it without saving, the same as cancel.
    setDefaultCloseOperation( DISPOSE_ON_CLOSE );

    LaF.center( this );
  }

  /**
   * Wraps text into html.
   *
   * @param text the text to html
   *
   * @see #wrapHtml(String text,int width)
   *
   * @return The html text
   */
  private String toHtml( String text )
  {
    // A width of -1 turns off line breaking, so the text is only enclosed in html tags.
    return wrapHtml( text, -1 );
  }

  /**
   * Wraps text into html, and also wrap the text in more than one line.
   *
   * @param text wrap the text into html
   * @param maxlength the maximum number of characters
   *
   * @return the whole String in of html and wrapped.
   */
  private String wrapHtml( String text, int maxlength )
  {

    // Breaks only at spaces: the search starts just after maxlength and then continues from the
    // previous cut position, which is not reset. Example with maxlength 100 and 250 characters: a
    // space at 105 cuts the first 105 characters, leaving 145; a space found at or after 120 cuts
    // the next piece, and the last 25 characters are appended after the loop.
    if( maxlength != -1 ) {
      // get the length
      int length = text.length();

      if( length > maxlength ) {
        // build a new stringbuffer and cut out the remaining
        StringBuffer stringBuffer = new StringBuffer( text );
        StringBuffer stringBufferSeparated = new StringBuffer();

        int begin = 0;

        // start searching behind the maximum length
        int lastNewLine = maxlength + 1;

        // length always equals the buffer's remaining size, because the same number of characters
        // is subtracted here and deleted from the buffer below.
        while( length > maxlength ) {

          // find the next whitespace from the current position
          lastNewLine = stringBuffer.indexOf( " ", lastNewLine );

          // the whitespace weren't found, we can't cut in the middle
          // so we set the lastwhitespace on the end
          if( lastNewLine == -1 ) {
            // Without another space the whole remainder becomes one piece, length drops to 0 and
            // the loop ends, leaving nothing more to append.
            lastNewLine = length;
          }

          length = length - lastNewLine;
          stringBufferSeparated.append( stringBuffer.substring( begin,
                                                                lastNewLine ) );
          stringBufferSeparated.append( "<br>" );
          // The cut stops before the space, so each following piece begins with that space.
          stringBuffer.delete( begin, lastNewLine );
        }

        stringBufferSeparated.append( stringBuffer );
        text = stringBufferSeparated.toString();
      }
    }

    // Every label, tab title and tooltip passes through here, so Swing renders them as HTML.
    StringBuffer html = new StringBuffer();
    html.append( "<html>" );
    html.append( text );
    html.append( "</html>" );
    return html.toString();
  }

  //#################################################
  // Listenermethods
  //#################################################

  private void onOk()
  {
    // saveConfiguration returns early on a validation error and leaves saved false, which keeps
    // the dialog open for correction.
    saveConfiguration();
    if( saved ) {
      dispose();
    }
  }

  /**
   * Copies the dialog state into conf: the three stored URL and class name values first, then one
   * property per registered component, keyed by its entry key. saveConfiguration uses it on the
   * configuration being saved, createTempConfiguration on each temporary one.
   */
  private void applyValues( DataSourceConfiguration conf )
  {
    conf.setUrl( url );
    conf.setDriverClassname( driverClassname );
    conf.setDatabaseClassname( databaseClassname );
    // Records whether a password panel with its checkbox was seen; if not, saving the password is
    // switched off below.
    boolean password = false;
    // The values
    Object[] objGroups = fieldGroups.keySet().toArray();
    for( int i = 0; i < objGroups.length; i++ ) {
      Object[] objId = ((HashMap) fieldGroups.get( objGroups[i] )).keySet().toArray();
      for( int j = 0; j < objId.length; j++ ) {
        Object objValue = ((HashMap) fieldGroups.get( objGroups[i] )).get( objId[j] );
        String id = objId[j].toString();

        // get the values for the different components
        if( objValue instanceof JTextField ) {
          // Plain text inputs are stored trimmed.
          conf.addProperty( id, ((JTextField) objValue).getText().trim() );
        } else if( objValue instanceof MappedComboBox ) {
          // Tested before the JComboBox branch, so a mapped combo box stores its selected key
          // rather than the text shown to the user.
          conf.addProperty( id, ((MappedComboBox) objValue).getSelectedKey() );
        } else if( objValue instanceof JComboBox ) {
          conf.addProperty( id, ((JComboBox) objValue).getSelectedItem().toString().trim() );
        } else if( objValue instanceof JPanel ) {
          // Both the chooser panels and the password panel land here; a JPasswordField is a
          // JTextField, so password text is read by the same check and, like chooser paths, is
          // stored untrimmed.
          JPanel panel = (JPanel) objValue;
          for( int k = 0; k < panel.getComponentCount(); k++ ) {
            if( panel.getComponent( k ) instanceof JTextField ) {
              conf.addProperty( id, ((JTextField) panel.getComponent( k )).getText() );
            }
            // The checkbox only counts inside the panel of the entry keyed "password"; a checkbox
            // elsewhere is ignored.
            if( panel.getComponent( k ) instanceof JCheckBox && id.equals( "password" ) ) {
              conf.setSavePassword( ((JCheckBox) panel.getComponent( k )).isSelected() );
              password = true;
            }
          }
        }
      }
    }
    if( !password ) {
      conf.setSavePassword( false );
    }
  }

  /**
   * Uses the same lookup as applyValues but returns the value of the first component whose entry
   * key equals id. Text fields are trimmed, panel text is returned from the first text field
   * untrimmed, and null comes back when no component has that key.
   */
  private String findValue( String id )
  {

    // The values
    Object[] objGroups = fieldGroups.keySet().toArray();
    for( int i = 0; i < objGroups.length; i++ ) {
      Object[] tmp = ((HashMap) fieldGroups.get( objGroups[i] )).keySet().toArray();
      for( int j = 0; j < tmp.length; j++ ) {
        Object objValue = ((HashMap) fieldGroups.get( objGroups[i] )).get( tmp[j] );
        if( tmp[j].toString().equals( id ) ) {

          // get the values for the different components
          if( objValue instanceof JTextField ) {
            return ((JTextField) objValue).getText().trim();
          } else if( objValue instanceof MappedComboBox ) {
            return ((MappedComboBox) objValue).getSelectedKey();
          } else if( objValue instanceof JComboBox ) {
            return ((JComboBox) objValue).getSelectedItem().toString().trim();
          } else if( objValue instanceof JPanel ) {
            JPanel panel = (JPanel) objValue;
            for( int k = 0; k < panel.getComponentCount(); k++ ) {
              if( panel.getComponent( k ) instanceof JTextField ) {
                return ((JTextField) panel.getComponent( k )).getText();
              }
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Save Configuration
   */
  private void saveConfiguration()
  {
    // checks if everything is fine with the entries

    // The configname can't be empty
    String configname = configNameField.getText().trim();
    // A blank name after trimming is rejected, focus returns to the name field and nothing is
    // saved.
    if( configname.length() == 0 ) {
      Resources.showMessage( this, "dsc.enterConfigName" );
      configNameField.requestFocus();
      return;
    }

    // a given database class must extend com.inet.report.Database
    String classname = findValue( "databaseClassName" );
    // Skipped when there is no "databaseClassName" entry or it is blank, so the database class is
    // optional.
    if( classname != null && classname.trim().length() > 0 ) {
      try {
        Class clazz = BaseUtils.forName( classname );
        // Accepts the class itself or any subclass or implementation of com.inet.report.Database;
        // any other loaded class stops the save with a message.
        if( !BaseUtils.forName( "com.inet.report.Database" ).isAssignableFrom( clazz ) ) {

          Resources.showMessage( this, "dsc.classIsNoDatabase" );
          return;

        }
      } catch( ClassNotFoundException e ) {
        // a class that can't be loaded here is accepted as entered
      }

    }

    // can't rename the datasource to one which already exists
    if( !configname.equals( configuration.getConfigurationName() ) ) {
      // Only runs when the name changed. Example: renaming "A" to "B" while "B" already exists for
      // this type is refused, and the old "A" is left untouched.
      if( DataSourceConfigurationManager.exists( configname, configType ) ) {
        Resources.showMessage( this, "dsc.configNameAlreadyExists" );
        configNameField.requestFocus();
        return;
      }

      // If the data source has been renamed. Then we have to remove
      // the old one
      String oldConfigName = configuration.getConfigurationName();
      // A configuration with no previous name, as when it is being created, has nothing to remove.
      if( oldConfigName != null && oldConfigName.length() > 0 ) {
        DataSourceConfigurationManager.removeDatasourceConfiguration(
          oldConfigName, configType );
      }

      // The new object starts empty under the new name; applyValues then fills it from the dialog,
      // so only what the dialog holds carries over from the old configuration.
      configuration = DataSourceConfigurationManager.createDataSourceConfiguration(
        configname, configType );
    }

    // apply the new values that the user have choosen
    applyValues( configuration );
    // set the new values(if not exist then create it)
    DataSourceConfigurationManager.saveDataSourceConfiguration(
      configuration, configType );

    // Reached only after every check has passed and the save call has returned normally.
    saved = true;
  }

  /**
   * Creates the different Components.
   *
   * @param e
   *          The entry for which the component is created
   * @param dialog
   *          The dialog used as parent for the file chooser and to load the catalogs
   *
   * @return The resultng Component for the provider, null if the entry has no component
   */
  private Component createComponent( final PropertyEntry e, final DataSourceConfigDialog dialog )
  {
    // Maps the entry type to an input component whose initial value is the configuration's
    // property for the entry key. The returned component must match what applyValues and findValue
    // expect: a text field, combo box, or panel holding a text field.
    final String key = e.getKey();
    final int type = e.getType();

    switch( type ) {
      // String Values
      case 1: {

        // With a value map, the user must pick one of its keys instead of typing a free value.
        if( e.hasValueMap() ) {
          MappedComboBox mb = new MappedComboBox();
          mb.setValueMap( e.getValueMap() );
          mb.setSelectedKey( configuration.getProperty( key ) );
          mb.setEditable( false );
          return mb;
        } else {
          return new JTextField( configuration.getProperty( key ) );
        }
      }
      // boolean values
      case 3: {
        // Any stored value other than exactly "true", including null or "TRUE", selects "false".
        String[] boolStrings = new String[]{
          "true",
          "false"
        };
        JComboBox bool = new JComboBox<String>( boolStrings );
        if( "true".equals( configuration.getProperty( key ) ) ) {
          bool.setSelectedIndex( 0 );
        } else {
          bool.setSelectedIndex( 1 );
        }
        return bool;
      }
      // file, classpath and folder values with a chooser button
      case 4:
      case 5:
      case 8: {

        JPanel tmp = new JPanel( new GridBagLayout() );
        // The path field stays editable, so the chooser button is only a shortcut for filling it.
        final JTextField field = new JTextField( configuration.getProperty( key ) );
        JButton button = new JButton( Resources.getImageIcon( "openFile.gif" ) );
        button.setMargin( new Insets( 0, 0, 0, 0 ) );

        button.addActionListener( new ActionListener()
        {
          public void actionPerformed( final ActionEvent e )
          {

            JFileChooser fdlg = new JFileChooser();
            fdlg.setSelectedFile( new File( field.getText() ) );
            fdlg.setMultiSelectionEnabled( false );

            // Type 5 restricts the chooser to jar files, type 8 to directories, and type 4 allows
            // any file.
            if( 5 == type ) {
              fdlg.setFileFilter( new JarFileFilter( this ) );
            } else if( 8 == type ) {
              fdlg.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
              fdlg.setDialogTitle( Resources.getMsg( "dsc.selectfolder" ) );
              fdlg.setCurrentDirectory( new File( field.getText() ) );
            }

            // The path is replaced only when the user approves a selection; cancelling leaves the
            // typed text as it is.
            if( JFileChooser.APPROVE_OPTION == fdlg.showOpenDialog( dialog ) ) {
              field.setText( fdlg.getSelectedFile().getAbsolutePath() );
            }
          }
        } );

        // The text field takes all extra width (weight 1.0) while the button stays at its natural
        // size.
        tmp.add( field, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets( 0, 0, 0, 0 ), 0,
                                                0 ) );
        tmp.add( button, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.CENTER,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets( 0, 0, 0, 0 ), 0,
                                                 0 ) );
        return tmp;

      }
      // list of catalogs, loaded when the popup opens
      case 6: {
        // Starts with only the stored key selected; the real list is fetched from the database
        // each time the popup is about to open.
        MappedComboBox temp = new MappedComboBox();
        String selection = configuration.getProperty( key );
        temp.setSelectedKey( selection );
        temp.addPopupMenuListener( new PopupMenuListener()
        {
          // Guards against re-entry: reopening the popup below fires this listener again, and busy
          // makes that nested call skip a second catalog load.
          boolean busy;

          public void popupMenuCanceled( PopupMenuEvent e )
          {
          }

          public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
          {
          }

          public void popupMenuWillBecomeVisible( PopupMenuEvent e )
          {
            if( !busy ) {
              // get the comboBox
              JComboBox comboBox = (JComboBox) e.getSource();
              // loadCatalogs opens a connection from the current inputs, so the list reflects
              // unsaved edits; on failure it returns an empty list and the popup opens empty.
              comboBox.setModel( new DefaultComboBoxModel( dialog.loadCatalogs()
                .toArray() ) );
              busy = true;
              try {
                // The model is swapped while the popup is opening, so it is shown again to size
                // and fill it with the new items.
                comboBox.getUI().setPopupVisible( comboBox, true );
              } finally {
                busy = false;
              }
            }
          }
        } );
        return temp;
      }
      // password with the option to save it
      case 7: {
        // The password field sits above the save-password checkbox; applyValues reads the field as
        // the password property and the checkbox as the save-password flag.
        JPanel temp = new JPanel( new BorderLayout() );
        JPasswordField pass = new JPasswordField( configuration.getProperty( key ) );
        JCheckBox checkbox = new JCheckBox( Resources.getMsg( "savingpassword" ) );
        checkbox.setSelected( configuration.isSavePassword() );
        temp.add( pass, BorderLayout.NORTH );
        temp.add( checkbox, BorderLayout.SOUTH );
        return temp;
      }

      // No component
      case 9:
        // No component means no row and no stored value for this entry.
        return null;

      default:
        // All other type codes, such as 2, fall back to a plain text field.
        return new JTextField( configuration.getProperty( key ) );

    }

  }

  //#################################################
  // Verschiedene
  //#################################################

  /**
   * Creates a temp configuration.
   *
   * @return The temp configuration
   */
  private DataSourceConfiguration createTempConfiguration()
  {
    // Keeps at most one temporary configuration registered, removing the previous one first.
    if( tempConfiguration != null ) {
      removeTempConfiguration();
    }

    // type 4 is used for temporary configurations
    tempConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration(
      Long.toHexString( System.currentTimeMillis() )
        + Integer.toHexString( new Random().nextInt() ),
      4 );

    // Fills the temporary configuration with the current inputs and saves it, so it matches what
    // the user sees now, including unsaved edits.
    applyValues( tempConfiguration );
    DataSourceConfigurationManager.saveDataSourceConfiguration(
      tempConfiguration,
      4 );
    return tempConfiguration;
  }

  /**
   * Removes the temp configuration.
   */
  private void removeTempConfiguration()
  {
    // Requires tempConfiguration to be non-null; callers check this or have just created it.
    DataSourceConfigurationManager.removeDatasourceConfiguration(
      tempConfiguration.getConfigurationName(),
      4 );

    tempConfiguration = null;
  }

  /**
   * Creates a temp configuration, and try to authenticate against the system.
   */
  private void testConnection()
  {
    // createTempConfiguration already sets the field; assigning it again has the same effect.
    tempConfiguration = createTempConfiguration();
    try {
      String password = tempConfiguration.getPassword();

      boolean getPasswordPanel = false;
      // Every value in fieldGroups is a per-group map, so this finds out whether any group has a
      // component for the "password" entry.
      for( Object obj : fieldGroups.keySet() ) {
        Object test = fieldGroups.get( obj );
        if( test instanceof HashMap && ((HashMap) test).containsKey( "password" ) ) {

          getPasswordPanel = true;
          break;
        }
      }

      // Asks for a password only when none is stored, saving it is switched off, and the form has
      // a password entry, so a deliberately unsaved password is still available for the test.
      if( ((password == null || password.equals( "" ))) && !tempConfiguration.isSavePassword() && getPasswordPanel ) {
        String pass = PasswordDialog.execute( Resources.getFrame( this ),
                                              configuration.getConfigurationName() );
        // Cancelling the prompt removes the temporary configuration at once; since that resets the
        // field to null, the finally block does not remove it a second time.
        if( pass == null ) {
          removeTempConfiguration();
          return;
        }
        tempConfiguration.setPassword( pass );

      }

      // A null result means the connection worked; any other value is the failure text shown after
      // the invalid-connection message.
      String s = tempConfiguration.checkConnection();
      String message;
      if( s == null ) {
        message = Resources.getMsg( "dsc.connectionValid" );
      } else {
        message = Resources.getMsg( "dsc.connectionInvalid" ) + " " + s;
      }
      Resources.showMessage( this, message );
    } catch( Throwable exc ) {
      Resources.showError( this, exc );
    } finally {
      // The temporary configuration is removed on every path, so test runs leave no configurations
      // behind.
      if( tempConfiguration != null ) {
        removeTempConfiguration();
      }
    }
  }

  /**
   * Opens a JDBC connection for a configuration: it adds the driver library to the class loader,
   * creates and registers the driver, then connects with the configuration properties. Every
   * failure returns null after optional debug output, as does a configuration without a driver
   * class name.
   */
  private static Connection openConnection( DataSourceConfiguration configuration )
  {
    // Load driver library
    String driverLibrary = configuration.getDriverLibrary();
    // The class loader returned by BaseUtils must be an UpdateableClassLoader for this cast to
    // succeed.
    if( driverLibrary.length() != 0 ) {
      ((UpdateableClassLoader) BaseUtils.getClassLoader()).addUrlOrPath( driverLibrary );
    }

    // Load driver class
    String driverClassname = configuration.getDriverClassname();
    Driver driver = null;
    // Without a driver class name the database class branch below is used instead.
    if( driverClassname != null && driverClassname.trim().length() != 0 ) {
      try {
        // Register the driver with the DriverManager
        Class<?> driverClass = BaseUtils.forName( driverClassname );
        driver = (Driver) driverClass.newInstance();
        // Registering the driver also makes it available to DriverManager, besides the direct
        // connect call below.
        DriverManager.registerDriver( driver );
      } catch( java.sql.SQLException e ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't locate driver: "
            + e.toString() );
        }
        return null;
      } catch( IllegalAccessException e ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't locate driver: "
            + e.toString() );
        }
        return null;
      } catch( InstantiationException e ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't locate driver: "
            + e.toString() );
        }
        return null;
      } catch( ClassNotFoundException e ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't locate driver: "
            + e.toString() );
        }
        return null;
      }

      // Create and open connection
      Properties p = configuration.getProperties();
      // The URL is derived before empty values are dropped, so adaptUrl still sees every property.
      String url = DataSourceConfiguration.adaptUrl( configuration.getUrl(), p );
      // The keys are copied into an array first, because removing entries while iterating the live
      // key set would fail.
      String[] strs = p.keySet().toArray( new String[p.size()] );
      for( int i = 0; i < strs.length; i++ ) {
        String value = p.getProperty( strs[i] );
        // Empty values are not passed on, so a blank "user" entry, for example, is simply left out
        // of the connect properties.
        if( value == null || value.length() == 0 ) {
          p.remove( strs[i] );
        }
      }
      if( driver != null ) {
        try {
          // By JDBC convention a driver returns null for a URL it does not accept, and that null
          // goes back to the caller.
          return driver.connect( url, p );
        } catch( SQLException e ) {
          if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't establish the database connection: "
              + e.toString() );
          }
          return null;
        }
      }
    } else {
      // The database class is only instantiated to prove it can be loaded; the instance is
      // discarded and the method still returns null.
      String s = configuration.getDatabaseClassname();
      try {
        (BaseUtils.forName( s )).newInstance();
      } catch( InstantiationException e ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't find database class: "
            + e.toString() );
        }
        return null;
      } catch( IllegalAccessException e ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't find database class: "
            + e.toString() );
        }
        return null;
      } catch( ClassNotFoundException e ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( "CustomizedDataSourceDialog#getConnection() - Can't find database class: "
            + e.toString() );
        }
        return null;
      }
    }
    return null;
  }

  /**
   * Uses the current inputs to list database catalogs for the catalog combo box.
   * createTempConfiguration also sets the field, so the removal in finally deletes the
   * configuration created here. Without a connection or on an SQL error the returned list is
   * empty.
   */
  private StringList loadCatalogs()
  {
    DataSourceConfiguration tempConfiguration = createTempConfiguration();
    tempConfiguration.getConfigurationName();
    StringList temp = new StringList();
    try {
      connection = openConnection( tempConfiguration );

      if( connection != null ) {
        DatabaseMetaData meta = connection.getMetaData();
        ResultSet resultSet = meta.getCatalogs();
        while( resultSet.next() ) {
          // The first column of getCatalogs holds the catalog name.
          temp.addElement( resultSet.getString( 1 ) );
        }
        connection.close();
        connection = null;
      }
    } catch( SQLException err ) {
      if( BaseUtils.isDebug() ) {
        BaseUtils.debug( err.getMessage() );
      }
    } finally {
      // The temporary configuration is removed whether or not reading the catalogs succeeded.
      removeTempConfiguration();
    }
    return temp;
  }

  private String buildHelpHtml()
  {
    // A non-empty help text from the provider wins; after the first build that is the cached text
    // written at the end.
    if( this.provider.getHelpText().length() > 0 ) {
      return this.provider.getHelpText();
    }

    StringBuffer code = new StringBuffer();
    code.append( "<html>\n" );
    code.append( "  <head>\n" );
    code.append( "    <style type=\"text/css\">\n" )
        .append( "      <!--\n" )
        .append( "        body { font-family: Arial, Verdana; }\n" )
        .append( "      -->\n" )
        .append( "    </style>\n" );
    code.append( "  </head>\n" );
    code.append( "  <body>\n" );
    code.append( "    <table cellspacing=\"0\" cellpadding=\"4\">\n" );

    String currentGroup = null;
    for( int j = 0; j < provider.getEntryCount(); j++ ) {

      PropertyEntry entry = provider.getEntry( j );

      String id = entry.getKey();
      String label = entry.getLabel();

      if( label == null || label.length() == 0 ) {
        label = Resources.getMsg( id );
      }

      // Compares group references; whenever an entry's group differs from the previous one, a new
      // section with heading and column titles starts, preceded by a spacer row unless it is the
      // first section.
      if( currentGroup != entry.getGroup() ) {
        if( currentGroup != null ) {
          code.append( "      <tr><td colspan=\"2\">&nbsp</td></tr>" );
        }
        currentGroup = entry.getGroup();
        String heading = entry.getGroupTitle();
        if( heading == null || heading.length() == 0 ) {
          // Same fallback as the tab titles: the group name is used as a resource key.
          heading = Resources.getMsg( currentGroup );
        }
        code.append( "      <tr><td colspan=\"2\">" )
            .append( "        <h3>" ).append( heading ).append( "</h3>\n" )
            .append( "      </td></tr>" );
        code.append( "      <tr><td><b>" ).append( Resources.getMsg( "property_name" ) ).append( "</b></td>" )
            .append( "        <td><b>" ).append( Resources.getMsg( "property_descr" ) ).append( "</b></td>" )
            .append( "      </tr>" );
      }

      // Labels and descriptions are inserted as they are, so any markup in them is rendered by the
      // help view.
      code.append( "      <tr>" )
          .append( "        <td valign=\"top\"><nobr>" ).append( label ).append( "</nobr></td>" )
          .append( "        <td valign=\"top\">" ).append( entry.getDescription() ).append( "</td>" )
          .append( "      </tr>" );
    }
    code.append( "    </table>" );
    code.append( "  </body>\n" );
    code.append( "</html>\n" );

    String s = code.toString();
    // Caching the text in the provider means later help requests skip rebuilding it.
    provider.setHelpText( s );
    return s;
  }

  /**
   * Single listener for the four buttons, dispatched by comparing the event source.
   */
  public void actionPerformed( ActionEvent e )
  {
    Object src = e.getSource();
    if( src == cancelButton ) {
      dispose();
    } else if( src == okButton ) {
      onOk();
    } else if( src == helpButton ) {
      // A JDialog created with only an owner and a title is not modal, so the configuration dialog
      // stays usable while the help is open.
      JDialog helpDialog = new JDialog( this, Resources.getMsg( "help" ) + " - " + provider.getTitle() );
      helpDialog.getContentPane().setLayout( new BorderLayout() );
      JScrollPane scroll = new JScrollPane();
      JEditorPane editor = new JEditorPane();
      editor.setContentType( "text/html" );
      editor.setFont( editor.getFont().deriveFont( Font.BOLD ) );
      editor.setText( buildHelpHtml() );
      editor.setEditable( false );
      editor.setPreferredSize( new Dimension( 680, 600 ) );
      editor.setMinimumSize( new Dimension( 680, 600 ) );
      // Moving the caret to the start makes the scroll pane show the top of the help text.
      editor.setCaretPosition( 0 );
      scroll.setViewportView( editor );
      helpDialog.getContentPane().add( scroll, BorderLayout.CENTER );
      helpDialog.pack();
      helpDialog.setVisible( true );
    } else if( src == checkButton ) {
      // Runs the connection test on the event thread, so the dialog does not respond until the
      // check finishes.
      testConnection();
    }

  }

}
