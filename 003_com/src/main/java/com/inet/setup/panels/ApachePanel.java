/*
 * Lets the user pick the Apache httpd.conf that the installer will change, and a virtual directory
 * name, then stores both in installer variables and in the summary. When the panel activates, the
 * variables are loaded into filteredVariables; initPanelGUI then builds one of three layouts from
 * them: a remote-install notice, a Windows text field with a file chooser, or a Unix candidate
 * list with locate search and a chooser, plus a headless text-only form. Every path writes the
 * chosen file into the shared selectedConf field. isValidated checks that file and scans it for an
 * existing alias, and only then calls panelFinish to write APACHE_CONF_PATH and VIRTUAL_DIRECTORY
 * back.
 */
package com.inet.setup.panels;

import com.inet.setup.GUIUtils;
import com.izforge.izpack.gui.ButtonFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.OsVersion;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Panel to select the httpd.conf file.
 */
public class ApachePanel extends AbstractPanel implements ActionListener, ListSelectionListener
{

  private static final long serialVersionUID = 1L;

  private JList listTable;

  private JButton btnSearch;

  private JTextField txtSelectedHttpd;

  private JButton btnBrowse;

  private JPanel pnlSelectHTTPD;

  /**
   * Loaded in panelActivate. initPanelGUI, isValidated and panelFinish all dereference it, so it
   * must be set before any of them runs.
   */
  private FilteredVariables filteredVariables;

  private JButton btnBrowseLinux;

  /**
   * Candidate locations probed once, when the Unix list is built. Only the entries that exist on
   * disk are shown.
   */
  private String[] possiblePaths = new String[]
  {"/etc/httpd.conf", "/etc/apache2/httpd.conf", "/opt/lampp/etc/httpd.conf"};

  /**
   * The path that is validated and saved. It is written by valueChanged, both browse handlers and
   * isValidated, and read by panelFinish. An empty value makes validation fail for a local
   * install.
   */
  private String selectedConf = "";

  private JPanel pnlVirtualDir;

  private JLabel lblVirtualDir;

  private JTextField txtVirtualDir;

  /**
   * Result codes of checkApache. ALIAS_OK means no line of the file matched.
   */
  private static final int ALIAS_OK = -1;

  /**
   * An exact-case match was found. For this and CONTAINS_ALIAS, isValidated asks the user whether
   * to go on.
   */
  private static final int CONTAINS_CC = 1;

  /**
   * A match that differs only in letter case. For this and WARN_ALIAS, isValidated only shows a
   * notice and continues.
   */
  private static final int WARN_CC = 2;

  private static final int CONTAINS_ALIAS = 3;

  private static final int WARN_ALIAS = 4;

  /**
   * The constructor.
   * 
   * @param parent The parent.
   * @param idata The installation data.
   */
  public ApachePanel(InstallerFrame parent, InstallData idata)
  {
    // Passes the localized heading and the panel icon path to the base panel.
    super(parent, idata, parent.langpack.getString("ApachePanel.heading"), null, null,
          "com/inet/setup/images/Database48.png");
  }

  @Override
  public Map<String, String> getRequiredVariables()
  {
    // Each key has an empty default and is handed to readFilteredVariables in panelActivate.
    HashMap<String, String> requiredVariables = new HashMap<String, String>();
    requiredVariables.put( "APACHE_CONF_PATH", "" );
    requiredVariables.put( "APACHEPHP_SERVLET", "" );
    requiredVariables.put( "SERVLET_REMOTE_INSTALL", "" );
    requiredVariables.put( "VIRTUAL_DIRECTORY", "" );
    requiredVariables.put( "SERVLET_CONTEXT_NAME", "" );
    return requiredVariables;
  }

  @Override
  public void panelActivate()
  {
    idata.getStatHandler().notifyPanelActivation( this );
    // Loaded before the base activation so the GUI-building and validation code find the current
    // variable values.
    filteredVariables = readFilteredVariables( getRequiredVariables() );
    super.panelActivate();
  }

  public void panelFinish()
  {
    // For a remote install the configured path is kept unchanged, because this panel offers no
    // file selection there.
    if( !"true".equalsIgnoreCase( filteredVariables.getVariable( "SERVLET_REMOTE_INSTALL" ) ) )
    {
      filteredVariables.setVariable( "APACHE_CONF_PATH", selectedConf );
    }
    putToSummary( parent.langpack.getString( "ApachePanel.file_open_title" ),
                  filteredVariables.getVariable( "APACHE_CONF_PATH" ), 1 );

    // txtVirtualDir is null in the remote layout, so VIRTUAL_DIRECTORY is then left as it was
    // read.
    if( txtVirtualDir != null )
    {
      filteredVariables.setVariable( "VIRTUAL_DIRECTORY", txtVirtualDir.getText() );
      putToSummary( parent.langpack.getString( "WindowsServicePanel.VirtualDir" ),
                    txtVirtualDir.getText(), 2 );
    }
  }

  /**
   * Validate the selected file and virtual directory value
   * 
   * @return true if the file field is valid ( exist and can be accessed )
   */
  @Override
  public boolean isValidated()
  {
    // In headless mode the text field is the only source of the path. It is built by
    // createHTTPDHeadless on both OSes, but not for a remote install.
    if( GraphicsEnvironment.isHeadless() && txtSelectedHttpd != null )
    {
      // The headless form has no list or chooser, so the text field, prefilled from
      // APACHE_CONF_PATH, is the only input.
      selectedConf = txtSelectedHttpd.getText();
    }
    else if( txtSelectedHttpd != null )
    {

      // In practice selectedConf takes the field text whenever the two differ ignoring case. If
      // they differ only in case, the earlier value is kept. On Unix with a GUI the field is null,
      // so the list selection stays in selectedConf.
      if( ( selectedConf.length() == 0 && txtSelectedHttpd.getText().length() > 0 )
          || !selectedConf.equalsIgnoreCase( txtSelectedHttpd.getText() ) )
      {
        selectedConf = txtSelectedHttpd.getText();
      }
    }
    // No local checks for a remote installation
    if( !"true".equalsIgnoreCase( filteredVariables.getVariable( "SERVLET_REMOTE_INSTALL" ) ) )
    {
      // The checks run in order: non-empty, exists, writable, virtual directory set, alias scan.
      // Each failure shows an error, moves focus back and returns false without saving anything.
      if( selectedConf.length() == 0 )
      {
        emitError( parent.langpack.getString( "ApachePanel.emptyFieldsTitle" ),
                   parent.langpack.getString( "ApachePanel.emptyFields" ) );
        if( txtSelectedHttpd != null )
        {
          txtSelectedHttpd.requestFocus();
        }
        return false;
      }
      if( !new File( selectedConf ).exists() )
      {
        emitError( parent.langpack.getString( "ApachePanel.file_open_title" ),
                   parent.langpack.getString( "ApachePanel.notExistFields" ) );
        if( txtSelectedHttpd != null )
        {
          txtSelectedHttpd.requestFocus();
        }
        return false;
      }
      // The file must be writable because the installer later edits it, not just reads it.
      if( !new File( selectedConf ).canWrite() )
      {
        emitError( parent.langpack.getString( "ApachePanel.file_open_title" ),
                   parent.langpack.getString( "ApachePanel.cantWriteFields" ) );
        if( txtSelectedHttpd != null )
        {
          txtSelectedHttpd.requestFocus();
        }
        return false;
      }
      // virtualDir must be non-empty before checkApache runs. An empty name would make the
      // contains test match every marker line.
      String virtualDir = txtVirtualDir.getText();
      if( txtVirtualDir != null && virtualDir.length() == 0 )
      {
        emitError( parent.langpack.getString( "ApachePanel.noVirtualDir.title" ),
                   parent.langpack.getString( "ApachePanel.noVirtualDir.msg" ) );
        txtVirtualDir.requestFocus();
        return false;
      }

      // For example, with virtualDir "reports", a line "Alias /Reports/ ..." yields WARN_ALIAS,
      // while "Alias /reports/ ..." yields CONTAINS_ALIAS.
      int check = checkApache( selectedConf, virtualDir );
      if( check != ALIAS_OK )
      {
        // Stays 47 for the two WARN cases, so after the notice validation continues. For the
        // CONTAINS cases it becomes the answer returned by askQuestion.
        int askQuestion = 47;
        switch(check)
        {
          case CONTAINS_CC :
            askQuestion = askQuestion( parent.langpack.getString( "ApachePanel.containsCC.title" ), parent.langpack.getString( "ApachePanel.containsCC.msg",
                                                                                                                              new String[]{selectedConf, virtualDir} ),
                                       37, 49 );
            break;
          case CONTAINS_ALIAS :
            askQuestion = askQuestion( parent.langpack.getString( "ApachePanel.containsAlias.title" ), parent.langpack.getString( "ApachePanel.containsAlias.msg",
                                                                                                                                  new String[]{selectedConf,
                                                                                                                                  virtualDir} ),
                                       37, 49 );
            break;
          case WARN_CC :
            emitNotification( parent.langpack.getString( "ApachePanel.warnCC.title" ), parent.langpack.getString( "ApachePanel.warnCC.msg",
                                                                                                                  new String[]{selectedConf, virtualDir} ) );
            break;
          case WARN_ALIAS :
            emitNotification( parent.langpack.getString( "ApachePanel.warnAlias.title" ), parent.langpack.getString( "ApachePanel.warnAlias.msg",
                                                                                                                    new String[]{selectedConf, virtualDir} ) );
            break;
        }
        // Any answer other than 47 keeps the user on this panel with focus on the virtual
        // directory field.
        if( askQuestion != 47 )
        {
          txtVirtualDir.requestFocus();
          return false;
        }
      }
    }
    // Values are written to the variables and the summary only after all checks pass, or straight
    // away for a remote install.
    panelFinish();
    return super.isValidated();
  }

  /**
   * Reads the file line by line and returns the code for the first line that matches. Within each
   * line the exact-case tests run before the case-insensitive ones, so an exact match is never
   * reported as a WARN. A marker line counts when it contains the name anywhere. An Alias line
   * counts only when it starts with "Alias /name/".
   */
  private int checkApache( String fileName, String virtualDirectory )
  {
    try
    {
      FileReader reader = new FileReader( fileName );
      BufferedReader r = new BufferedReader( reader );
      String line = r.readLine();
      // Line counter, used only in the debug log output.
      int i = 1;
      while( line != null )
      {
        // For example, the marker "### i-net-Crystal-Clear reports" with virtualDirectory
        // "reports" returns CONTAINS_CC at once.
        if( line.startsWith( "### i-net-Crystal-Clear" ) && line.contains( virtualDirectory ) )
        {
          Debug.log( "CC " + i + " " + line );
          return CONTAINS_CC;
        }
        else if( line.startsWith( "Alias /" + virtualDirectory + "/" ) )
        {
          Debug.log( "Alias " + i + " " + line );
          return CONTAINS_ALIAS;
        }
        else if( line.startsWith( "### i-net-Crystal-Clear" )
                 && line.toLowerCase().contains( virtualDirectory.toLowerCase() ) )
        {
          Debug.log( "cc " + i + " " + line );
          return WARN_CC;
        }
        else if( line.toLowerCase().startsWith( "alias /" + virtualDirectory.toLowerCase() + "/" ) )
        {
          Debug.log( "alias " + i + " " + line );
          return WARN_ALIAS;
        }
        line = r.readLine();
        i++;
      }
      return ALIAS_OK;
    }
    catch( Exception e )
    {
      // treat the file as OK if it can't be read
      Debug.error( e );
      return ALIAS_OK;
    }
  }

  @Override
  public JPanel initPanelGUI()
  {
    JPanel localPanel = new JPanel();
    localPanel.setLayout( new GridBagLayout() );

    // The remote layout creates neither text field, so txtSelectedHttpd and txtVirtualDir stay
    // null and isValidated skips the local checks.
    if( "true".equalsIgnoreCase( filteredVariables.getVariable( "SERVLET_REMOTE_INSTALL" ) ) )
    {
      String introText = parent.langpack.getString( "ApachePanel.infoRemote" );
      localPanel.add( new JLabel( getMultilineLabel( introText ) ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0,
                                                                                            GridBagConstraints.NORTH,
                                                                                            GridBagConstraints.HORIZONTAL,
                                                                                            GUIUtils.INSETS_TOP, 0, 0 ) );
      // An empty filler in row 2 with weighty 1.0 takes up the spare height, so the content stays
      // at the top.
      localPanel.add( new JPanel(), new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                                                            GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0 ) );

      return localPanel;
    }
    // Each builder falls back to createHTTPDHeadless when no display is available, so the headless
    // form is used on every OS.
    if( !OsVersion.IS_WINDOWS )
    {
      pnlSelectHTTPD = createHTTPDUnix( parent.langpack.getString( "ApachePanel.intro" ),
                                        parent.langpack.getString( "ApachePanel.info" ) );
    }
    else
    {
      pnlSelectHTTPD = createHTTPDWindows( parent.langpack.getString( "ApachePanel.introWindows" ),
                                           parent.langpack.getString( "ApachePanel.infoWindows" ) );
    }
    pnlVirtualDir = new JPanel();
    pnlVirtualDir.setLayout( new GridBagLayout() );
    pnlVirtualDir.setBorder( BorderFactory.createTitledBorder( parent.langpack.getString( "WindowsServicePanel.VirtualDir" ) ) );
    lblVirtualDir = new JLabel( parent.langpack.getString( "WindowsServicePanel.VirtualDir" ) + ":" );
    // Prefilled from SERVLET_CONTEXT_NAME, so the context name is the default alias that
    // isValidated checks.
    txtVirtualDir = new JTextField( filteredVariables.getVariable( "SERVLET_CONTEXT_NAME" ) );
    lblVirtualDir.setLabelFor( txtVirtualDir );
    txtVirtualDir.setName( "ApachePanel_txtVirtualDir" );
    pnlVirtualDir.add( lblVirtualDir, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                              GridBagConstraints.NONE, GUIUtils.COMPONENT_INSETS_MIDDLE,
                                                              0, 0 ) );
    pnlVirtualDir.add( txtVirtualDir, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                              GridBagConstraints.HORIZONTAL,
                                                              GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );

    localPanel.add( pnlSelectHTTPD, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                                                            GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_TOP, 0,
                                                            0 ) );
    localPanel.add( pnlVirtualDir, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                                                           GridBagConstraints.HORIZONTAL,
                                                           GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );
    localPanel.add( new JPanel(), new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                                                          GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0 ) );

    // Runs only when both buttons have been created.
    if( btnBrowse != null && btnSearch != null )
    {
      recalcWidthForComponent( btnBrowse, btnSearch );
    }

    return localPanel;
  }

  /**
   * A minimal form for headless runs: a label and a text field prefilled with APACHE_CONF_PATH, in
   * the JPanel default layout. It sets txtSelectedHttpd, which isValidated then reads.
   */
  private JPanel createHTTPDHeadless()
  {
    JPanel pnl = new JPanel();
    txtSelectedHttpd = new JTextField( filteredVariables.getVariable( "APACHE_CONF_PATH" ) );
    JLabel lblhttpd = new JLabel( parent.langpack.getString( "ApachePanel.httpdSelectionText" ) );
    lblhttpd.setLabelFor( txtSelectedHttpd );
    pnl.add( lblhttpd );
    pnl.add( txtSelectedHttpd );
    return pnl;
  }

  /**
   * This panel allows to search the httpd.conf file
   * 
   * @return a panel with the httpd.conf search
   */
  private JPanel createHTTPDUnix( String introText, String infoText )
  {
    if( GraphicsEnvironment.isHeadless() )
    {
      return createHTTPDHeadless();
    }
    JPanel pnl = new JPanel();
    pnl.setLayout( new GridBagLayout() );
    pnl.setBorder( BorderFactory.createTitledBorder( parent.langpack.getString( "ApachePanel.httpdSearch" ) ) );
    // The selection listener is registered before the list is filled, so selecting a row in the
    // loop below already sets selectedConf through valueChanged.
    listTable = new JList( new DefaultListModel() );
    listTable.setName( "ApachePanel_listTable" );
    listTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    listTable.addListSelectionListener( this );
    listTable.setMinimumSize( new Dimension( 100, 100 ) );
    JScrollPane scrollPane = new JScrollPane( listTable );
    scrollPane.setMinimumSize( new Dimension( 100, 100 ) );
    for( int i = 0; i < possiblePaths.length; i++ )
    {
      try
      {
        // The exists check is wrapped so that an error from one candidate does not stop the
        // probing of the others.
        if( new File( possiblePaths[i] ).exists() )
        {
          ( (DefaultListModel)listTable.getModel() ).addElement( possiblePaths[i] );
        }
      }
      catch( Throwable thr )
      {
        thr.printStackTrace();
      }
      finally
      {
        // Runs after each candidate once the list is non-empty. The net effect is that the first
        // path found stays selected and becomes selectedConf. For example, if only
        // /etc/apache2/httpd.conf exists, it is row 0 and is selected.
        if( listTable.getModel().getSize() > 0 )
          listTable.setSelectedIndex( 0 );
      }
    }

    btnSearch = new JButton( parent.langpack.getString( "ApachePanel.automatic_search_button" ) );
    btnSearch.setName( "ApachePanel_btnSearch" );
    btnSearch.addActionListener( this );
    btnBrowseLinux = ButtonFactory.createButton( parent.langpack.getString( "ApachePanel.browse" ),
                                                 parent.icons.getImageIcon( "open" ), idata.buttonsHColor );
    btnBrowseLinux.setName( "ApachePanel_btnBrowseLinux" );
    btnBrowseLinux.addActionListener( this );
    pnl.add( new JLabel( getMultilineLabel( introText ) ), new GridBagConstraints( 0, 0, 2, 1, 1.0, 0.0,
                                                                                   GridBagConstraints.NORTH,
                                                                                   GridBagConstraints.HORIZONTAL,
                                                                                   GUIUtils.COMPONENT_INSETS_MIDDLE, 0,
                                                                                   0 ) );
    // The list spans rows 1 and 2 so that the browse and search buttons stack beside it in column
    // 1.
    pnl.add( scrollPane, new GridBagConstraints( 0, 1, 1, 2, 1.0, 1.0, GridBagConstraints.NORTHEAST,
                                                 GridBagConstraints.BOTH, GUIUtils.removeGap(
                                                                                              GUIUtils.COMPONENT_INSETS_MIDDLE_HALF,
                                                                                              3, 10 ), 0, 0 ) );
    pnl.add( btnBrowseLinux, new GridBagConstraints( 1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                                                     GridBagConstraints.HORIZONTAL,
                                                     GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
    pnl.add( btnSearch, new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
                                                GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF,
                                                0, 0 ) );
    pnl.add( new JLabel( getMultilineLabel( infoText ) ), new GridBagConstraints( 0, 3, 2, 1, 1.0, 0.0,
                                                                                  GridBagConstraints.NORTH,
                                                                                  GridBagConstraints.HORIZONTAL,
                                                                                  GUIUtils.COMPONENT_INSETS_BOTTOM, 0,
                                                                                  0 ) );
    return pnl;
  }

  /**
   * This panel allows to select the httpd.conf file
   * 
   * @return a panel with the httpd.conf selector
   */
  private JPanel createHTTPDWindows( String introText, String infoText )
  {
    if( GraphicsEnvironment.isHeadless() )
    {
      return createHTTPDHeadless();
    }
    JPanel pnl = new JPanel();
    pnl.setLayout( new GridBagLayout() );
    pnl.setBorder( BorderFactory.createTitledBorder( parent.langpack.getString( "ApachePanel.httpdSelection" ) ) );
    // Prefilled from APACHE_CONF_PATH. isValidated copies the edited text into selectedConf, so
    // typing a path works without the chooser.
    txtSelectedHttpd = new JTextField( filteredVariables.getVariable( "APACHE_CONF_PATH" ) );
    txtSelectedHttpd.setName( "ApachePanel_txtSelectedHttpd" );
    btnBrowse = ButtonFactory.createButton( parent.langpack.getString( "ApachePanel.browse" ),
                                            parent.icons.getImageIcon( "open" ), idata.buttonsHColor );
    btnBrowse.setName( "ApachePanel_btnBrowse" );
    btnBrowse.addActionListener( this );

    pnl.add( new JLabel( getMultilineLabel( introText ) ), new GridBagConstraints( 0, 0, 2, 1, 1.0, 0.0,
                                                                                   GridBagConstraints.NORTH,
                                                                                   GridBagConstraints.HORIZONTAL,
                                                                                   GUIUtils.COMPONENT_INSETS_MIDDLE, 0,
                                                                                   0 ) );
    pnl.add( txtSelectedHttpd, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                       GridBagConstraints.HORIZONTAL, GUIUtils.removeGap(
                                                                                                          GUIUtils.COMPONENT_INSETS_MIDDLE_HALF,
                                                                                                          3, 10 ), 0,
                                                                                                            0 ) );
    pnl.add( btnBrowse, new GridBagConstraints( 1, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST,
                                                GridBagConstraints.HORIZONTAL, GUIUtils.removeGap(
                                                                                                   GUIUtils.COMPONENT_INSETS_MIDDLE_HALF,
                                                                                                   1, 10 ), 0, 0 ) );

    pnl.add( new JLabel( getMultilineLabel( infoText ) ), new GridBagConstraints( 0, 2, 2, 1, 1.0, 0.0,
                                                                                  GridBagConstraints.NORTH,
                                                                                  GridBagConstraints.HORIZONTAL,
                                                                                  GUIUtils.COMPONENT_INSETS_BOTTOM, 0,
                                                                                  0 ) );

    return pnl;
  }

  /**
   * Handles the search and browse buttons for the httpd.conf file
   * 
   * @param e The ActionEvent.
   */
  public void actionPerformed( ActionEvent e )
  {
    if( e.getSource() == btnSearch )
    {
      try
      {
        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        // Relies on an external locate command. Its standard output is read byte by byte until end
        // of stream, and each byte is decoded on its own with the platform charset.
        Process p = Runtime.getRuntime().exec( "locate -q -r httpd.conf$" );
        BufferedInputStream input = new BufferedInputStream( p.getInputStream() );
        byte[] in = new byte[1];
        String read = "";
        while( input.read( in ) > -1 )
        {
          read += new String( in );
        }
        // The output is split on newlines. Only paths ending in httpd.conf that are not yet listed
        // are added. Search results are not selected, so selectedConf changes only when the user
        // picks a row.
        StringTokenizer token = new StringTokenizer( read, "\n" );
        while( token.hasMoreTokens() )
        {
          String file = token.nextToken();
          if( file.endsWith( "httpd.conf" ) && listTable != null )
          {

            DefaultListModel defaultListModel = (DefaultListModel)listTable.getModel();
            if( !defaultListModel.contains( file ) )
            {
              defaultListModel.addElement( file );
            }
          }
        }
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
        // The cursor is reset before the error dialog, so the dialog does not show a wait cursor.
        // It is reset again below on both paths.
        setCursor( Cursor.getDefaultCursor() );
        emitError( parent.langpack.getString( "installer.error" ), ex.getMessage() );
      }
      setCursor( Cursor.getDefaultCursor() );
    }
    else if( e.getSource() == btnBrowse )
    {
      JFileChooser fc = new JFileChooser();
      fc.setLocale( Locale.getDefault() );
      fc.updateUI();
      fc.setMultiSelectionEnabled( false );
      fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
      fc.addChoosableFileFilter( new HttpdFilter() );
      // The chooser starts in the folder of the path already typed. A bare name without a parent
      // folder leaves the chooser at its default folder.
      File selected = new File( txtSelectedHttpd.getText() );
      if( selected.getParent() != null )
      {
        fc.setCurrentDirectory( selected.getParentFile() );
        fc.setSelectedFile( selected );
      }
      fc.setVisible( true );
      if( fc.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
      {
        File f = fc.getSelectedFile();
        if( f != null )
        {
          // Both the field and selectedConf are updated, so the check at the start of isValidated
          // finds them equal.
          txtSelectedHttpd.setText( f.getAbsolutePath() );
          selectedConf = f.getAbsolutePath();
        }
      }
    }
    else if( e.getSource() == btnBrowseLinux )
    {
      if( listTable != null )
      {
        JFileChooser fc = new JFileChooser();
        fc.setLocale( Locale.getDefault() );
        fc.updateUI();
        fc.setMultiSelectionEnabled( false );
        fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
        fc.addChoosableFileFilter( new HttpdFilter() );
        // Uses the selected list row as the start point. With no selection the empty path has no
        // parent, and the chooser opens at its default folder.
        File selected = new File( listTable.getSelectedIndex() == -1 ? "" : (String)listTable.getSelectedValue() );
        if( selected.getParent() != null )
        {
          fc.setCurrentDirectory( selected.getParentFile() );
          fc.setSelectedFile( selected );
        }
        fc.setVisible( true );
        if( fc.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
        {
          File f = fc.getSelectedFile();
          if( f != null && listTable != null )
          {
            // A chosen file is added only once, so picking the same path twice does not create
            // duplicate rows.
            DefaultListModel defaultListModel = (DefaultListModel)listTable.getModel();
            if( !defaultListModel.contains( f.getAbsolutePath() ) )
            {
              defaultListModel.addElement( f.getAbsolutePath() );
            }
            selectedConf = f.getAbsolutePath();
            // Select the chosen path itself, so valueChanged keeps selectedConf on it; the list
            // scrolls to show the entry.
            listTable.setSelectedValue( f.getAbsolutePath(), true );
          }
        }
      }
    }
  }

  /**
   * Called when an item from the httpd.conf path list is selected
   * 
   * @param e The list selection event.
   */
  public void valueChanged( ListSelectionEvent e )
  {
    // A null value, as when the selection is cleared, keeps the last path in selectedConf. The
    // value is trimmed so that stray whitespace from the list does not break the File checks.
    if( listTable.getSelectedValue() != null )
    {
      selectedConf = listTable.getSelectedValue().toString().trim();
    }
  }

  /**
   * A class to filter file names for httpd.conf.
   */
  private class HttpdFilter extends FileFilter
  {

    /**
     * Accept function of the filter. Should be called by JFileChooser
     * 
     * @param f The file to accept or decline
     */
    @Override
    public boolean accept( File f )
    {
      // Directories are always accepted so the user can move through folders. Files pass only when
      // named httpd.conf, ignoring case, so "HTTPD.CONF" is also shown.
      if( !f.isDirectory() && !f.getName().equalsIgnoreCase( "httpd.conf" ) )
      {
        return false;
      }
      return true;
    }

    /**
     * Description of the filter
     * 
     * @return Description
     * 
     */
    @Override
    public String getDescription()
    {
      // Text shown in the chooser's file type box.
      return "httpd.conf";
    }
  }
}
