/*
 * Builds the installer's last page and runs the finish work. After a successful unpack,
 * initPanelGUI shows a StartOptionsListPanel built by createOptions, whose options carry the
 * Runnable fields that start the designer, the standalone server, the configuration manager or the
 * readme; after a failure it shows a list of packs with the failed ones marked. itemStateChanged
 * ties the server and config-manager checkboxes together. panelActivate fills filteredVariables,
 * which createOptions, panelDeactivate and getTextUiGroup read, so it must run before them.
 * panelDeactivate stores install variables in user preferences, writes the readme, runs the
 * checked options, copies the log into the install directory and deletes the temporary setup
 * folder; getTextUiGroup does the file part of this for the text installer.
 */
package com.inet.setup.panels;

import com.inet.lib.util.PreferencesUtils;
import com.inet.setup.GUIUtils;
import com.inet.setup.panels.util.Hyperactive;
import com.inet.setup.panels.util.JHyperLink;
import com.inet.setup.panels.widget.ReadmeFactory;
import com.inet.setup.panels.widget.StartOption;
import com.inet.setup.panels.widget.StartOptionsListPanel;
import com.inet.textui.Group;
import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.Pack;
import com.izforge.izpack.PackHandler;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.UninstallData;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.Housekeeper;
import com.izforge.izpack.util.OsVersion;
import com.izforge.izpack.util.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

/**
 * This class is used to show the final panel after the installation was
 * finished.
 * 
 */
public class CCFinishPanel
    extends AbstractPanel
    implements ItemListener
{

  /**
   * Script or bundle name shown in the start-server option text; initPanelGUI also finds the
   * listener checkbox by rebuilding that same text from this field, so both label builds must stay
   * identical.
   */
  static String SERVER_STARTER;

  /**
   * Name shown in the designer run option text; startDesigner launches its own literal names, not
   * this field.
   */
  static String DESIGNER_STARTER;

  /**
   * Picks the per-OS names once at class load; the macOS names contain spaces and carry
   * surrounding quotes.
   */
  static
  {
    if( OsVersion.IS_WINDOWS )
    {
      DESIGNER_STARTER = "startDesigner.bat";
      SERVER_STARTER = "startListener.bat";
    }
    else if( OsVersion.IS_MAC && !OsVersion.IS_LINUX )
    {
      DESIGNER_STARTER = "\"i-net Designer.app\"";
      SERVER_STARTER = "\"Start i-net Clear Reports Server.app\"";
    }
    else
    {
      DESIGNER_STARTER = "startDesigner.sh";
      SERVER_STARTER = "startListener.sh";
    }
  }

  /**
   * Attached to the auto-update start option; writes true into the designer's welcome_update
   * preference when run.
   */
  private Runnable registerDesigner = new Runnable()
  {
    public void run()
    {
      setUpdateDesignerValue( true );
    }
  };

  /**
   * Counterpart of registerDesigner that writes false to the same preference.
   */
  private Runnable unregisterDesigner = new Runnable()
  {
    public void run()
    {
      setUpdateDesignerValue( false );
    }
  };

  /**
   * Starts the standalone server unless something already answers on localhost at
   * SERVICE_INSTALL_PORT, then waits for it and opens that address.
   */
  private Runnable startServer = new Runnable()
  {
    public void run()
    {
      try
      {
        URL url = new URL( "HTTP", "localhost",
                           Integer.parseInt( idata.getVariable( "SERVICE_INSTALL_PORT" ) ),
                           "" );
        // A connection that is already accepted means a server is running, so the user gets a
        // notice instead of a second launch.
        if( !testURL( url ) )
        {
          startListener();
        }
        else
        {
          emitNotification( null, //$NON-NLS-1$
                            parent.langpack.getString( "FinishPanel.standaloneIsRunning.msg" ) ); //$NON-NLS-1$
        }

        // Polls every 500 ms. count rises once per completed sleep, so after 21 sleeps (about 10.5
        // s) the next failed test finds count above 20 and gives up without opening anything. An
        // interrupted sleep skips the increment and retries.
        int count = 0;
        boolean sucStart = true;
        while( !testURL( url ) )
        {
          if( count > 20 )
          {
            sucStart = false;
            break;
          }
          try
          {
            Thread.sleep( 500 );
            count++;
          }
          catch( InterruptedException ex )
          {
            continue;
          }
        }
        // The address also opens when the server was already running, because the poll then
        // succeeds at once.
        if( sucStart )
        {
          openDocument( url );
        }
      }
      catch( MalformedURLException ex )
      {
        emitError( "ERROR", ex.toString() ); //$NON-NLS-1$
        Debug.error( ex, getClass() );
      }
      catch( IOException ex )
      {
        emitError( "ERROR", ex.toString() ); //$NON-NLS-1$
        Debug.error( ex, getClass() );
      }
    }
  };

  /**
   * Opens the configuration manager page; an IOException here is only logged, not shown to the
   * user.
   */
  private Runnable startCM = new Runnable()
  {
    public void run()
    {
      try
      {
        startConfigManager();
      }
      catch( IOException e1 )
      {
        Debug.error( e1, getClass() );
      }

    }
  };

  /**
   * Launches the designer; an IOException is both shown to the user and logged.
   */
  private Runnable startDesigner = new Runnable()
  {
    public void run()
    {
      try
      {
        startDesigner();
      }
      catch( IOException e1 )
      {
        emitError( "ERROR", e1.toString() ); //$NON-NLS-1$
        Debug.error( e1, getClass() );
      }
    }
  };

  /**
   * The generated readme file.
   * 
   */
  private File readmeFile = null;

  /**
   * Depends on createReadme having run; panelDeactivate calls it before running the chosen
   * options, so the file exists by then.
   */
  private Runnable openReadme = new Runnable()
  {
    public void run()
    {
      if( readmeFile != null && readmeFile.exists() )
      {
        try
        {
          openDocument( readmeFile.toURI().toURL() );
          // Short pause after handing over the file; an interruption is reported the same way as a
          // bad URL.
          Thread.sleep( 500 );
        }
        catch( MalformedURLException ex )
        {
          emitError( "ERROR", ex.toString() ); //$NON-NLS-1$
          Debug.error( ex, getClass() );
        }
        catch( InterruptedException ex )
        {
          emitError( "ERROR", ex.toString() ); //$NON-NLS-1$
          Debug.error( ex, getClass() );
        }
      }
      else
      {
        Debug.log( "readme file was not generated!", getClass() );
      }
    }
  };

  private static final long serialVersionUID = 3891324564274584122L;

  /**
   * Snapshot of the required install variables, filled in panelActivate.
   */
  private FilteredVariables filteredVariables;

  /**
   * Created only after a successful install; it stays null otherwise, which panelDeactivate checks
   * before running options.
   */
  private StartOptionsListPanel pnlStartOptions;

  /**
   * Scratch fields for the string-key lookups in createFailPanel.
   */
  private Pack packByID;

  private Pack packByName;

  /**
   * Checkboxes located by label in initPanelGUI; either stays null if its option was not created.
   */
  private JCheckBox startConfigManager;

  private JCheckBox startListener;

  /**
   * The constructor.
   * 
   * @param parent The parent.
   * @param idata The installation data.
   */
  public CCFinishPanel( InstallerFrame parent, InstallData idata )
  {
    // Starts with the success icon; panelActivate switches to the abort icon when installSuccess
    // is false.
    super( parent, idata, parent.langpack.getString( "CCFinishPanel.heading" ), null, null, //$NON-NLS-1$
           "com/inet/setup/images/Success48.png" ); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.izforge.izpack.installer.IzPanel#getRequiredVariables()
   */
  public Map<String, String> getRequiredVariables()
  {
    // INSTALL_PATH is the log copy target, SERVICE_INSTALL_PORT feeds the server option tooltip,
    // and SELECTED decides whether createOptions reads the existing designer preference.
    Map<String, String> requiredVariables = super.getRequiredVariables();
    requiredVariables.put( "INSTALL_PATH", null );
    requiredVariables.put( "SERVICE_INSTALL_PORT", null );
    requiredVariables.put( "SELECTED", null );
    requiredVariables.put( "INSTALLDATE", null ); // set the installation date in the registry
    requiredVariables.put( "INSTALLPATH", null ); // set the installation path in the registry
    requiredVariables.put( "INSTALLVERSION", null ); // set the uninstall version in the registry
    return requiredVariables;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.inet.setup.panels.AbstractPanel#panelActivate()
   */
  public void panelActivate()
  {
    idata.getStatHandler().notifyPanelActivation( this );
    // Filled before the parent activation; createOptions and the finish steps take paths and ports
    // from this snapshot.
    filteredVariables = readFilteredVariables( getRequiredVariables() );
    super.panelActivate();
    // initPanelGUI can lower installSuccess from the unpacker result, which decides this icon.
    if( idata.installSuccess )
    {
      setPanelIcon( "com/inet/setup/images/Success48.png" );
    }
    else
    {
      setPanelIcon( "com/inet/setup/images/Abort48.png" );
    }
  }

  @Override
  public void panelDeactivate()
  {
    // A preferences failure is logged and does not stop the rest of the finish work.
    try
    {
      createRegistryEntries();
    }
    catch( BackingStoreException e )
    {
      Debug.error( e );
    }
    // The finally block copies the log and removes setup_tmp even if an option or the parent
    // deactivation throws.
    try
    {
      // Must come before runChosenOptions so that openReadme finds the file.
      createReadme();
      // Run the options.
      if( pnlStartOptions != null )
      {
        pnlStartOptions.runChosenOptions();
      }
      super.panelDeactivate();
    }
    finally
    {
      // The log is copied before the tmp folder is deleted.
      closeAndCopyLogFile( filteredVariables.getVariable( "INSTALL_PATH" ) );
      deleteTmp( idata.getInstallPath() + File.separator + "setup_tmp/" );
    }
  }

  /**
   * Saves the install variables to the user preferences.
   */
  private void createRegistryEntries() throws BackingStoreException
  {
    // Names to skip, stored in lowercase because each variable name is lowercased before the
    // lookup.
    ArrayList<String> ignore = new ArrayList<String>();
    ignore.add( ( "UNINSTALL_NAME" ).toLowerCase() );
    ignore.add( ( "modify.izpack.install" ).toLowerCase() );
    ignore.add( ( "ShowCreateDirectoryMessage" ).toLowerCase() );
    ignore.add( ( "DesktopShortcutCheckboxEnabled" ).toLowerCase() );
    ignore.add( ( "FILE_SEPARATOR" ).toLowerCase() );
    ignore.add( ( "APP_VER" ).toLowerCase() );
    ignore.add( ( "APP_URL" ).toLowerCase() );
    ignore.add( ( "APP_NAME" ).toLowerCase() );
    ignore.add( ( "CLASS_PATH" ).toLowerCase() );

    Preferences pref = Preferences.userRoot();
    // One child node per install, named by the INSTALLDATE value, so installs with different dates
    // keep separate records.
    pref = pref.node( "crinstallpreferences" ).node( filteredVariables.getVariable( "INSTALLDATE" ) );
    // flush writes pending changes to the backing store and sync reloads the node from it before
    // new keys are added.
    pref.flush();
    pref.sync();
    // Keys are stored in lowercase; the loop below overwrites these three if idata holds a
    // variable with the same name in any case.
    pref.put( ( "INSTALLDATE" ).toLowerCase(), filteredVariables.getVariable( "INSTALLDATE" ) );
    pref.put( ( "INSTALLPATH" ).toLowerCase(), filteredVariables.getVariable( "INSTALLPATH" ) );
    pref.put( ( "INSTALLVERSION" ).toLowerCase(), filteredVariables.getVariable( "INSTALLVERSION" ) );

    Properties variables = idata.getVariables();
    Set<Object> keySet = variables.keySet();
    for( Object object : keySet )
    {
      String string = object.toString();
      // Skips listed names and every name starting with "system" in any case; for example
      // "App_Ver" becomes "app_ver", which is listed, so it is skipped.
      if( !ignore.contains( string.toLowerCase() ) && !string.toLowerCase().startsWith( "system" ) )
      {
        String property = variables.getProperty( string );
        pref.put( string.toLowerCase(), property );
      }
    }
    // Persists the new keys; a BackingStoreException propagates to panelDeactivate, which logs it.
    pref.flush();
    pref.sync();
  }

  /**
   * This method creates the README file for this installation.
   */
  private void createReadme()
  {
    // Catches Throwable so a readme failure cannot block the finish; readmeFile then keeps its
    // previous value, null on the first call, and openReadme only logs.
    try
    {
      ReadmeFactory remf = new ReadmeFactory( idata );
      readmeFile = remf.createResultingReadme();
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      Debug.log( "exception while creating readme: " + t.getMessage(), getClass() );
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.inet.setup.panels.AbstractPanel#initPanelGUI()
   */
  public JPanel initPanelGUI()
  {
    // Initialize the top level container
    JPanel localPanel = new JPanel();
    localPanel.setLayout( new GridBagLayout() );
    // installSuccess can only drop here: the unpacker result replaces it only while it is still
    // true.
    if( idata.installSuccess )
    {
      // Ask the unpacker if the install finishes properly.
      idata.installSuccess = parent.getUnpacker().getResult();
    }
    // Lock the next and previous buttons.
    parent.lockNextButton();
    // Locking both buttons stops navigation forward or back into earlier panels.
    parent.lockPrevButton();
    // re-set the button-texts
    parent.setQuitButtonText( parent.langpack.getString( "FinishPanel.done" ) ); //$NON-NLS-1$
    parent.setQuitButtonIcon( "done" ); //$NON-NLS-1$
    if( idata.installSuccess )
    {
      // create the options
      pnlStartOptions = new StartOptionsListPanel( parent.langpack, createOptions( parent.langpack, idata ) );
      // Show the panel
      localPanel.add( LabelFactory.create( parent.langpack.getString( "FinishPanel.success" ), //$NON-NLS-1$
                                                                parent.icons.getImageIcon( "information" ), JLabel.LEADING ), //$NON-NLS-1$
                      new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
                                              GUIUtils.INSETS_TOP, 0, 0 ) ); //$NON-NLS-1$
      // Row 1 sits under the success label; both rows share vertical weight.
      localPanel.add( pnlStartOptions, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                               GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE,
                                                               0, 0 ) );

      // Finds the server and config-manager checkboxes by comparing each label, ignoring case,
      // with the same localized strings that createOptions used.
      Map<JCheckBox, StartOption> checkboxes = pnlStartOptions.getCheckboxes();
      Set<JCheckBox> keys = checkboxes.keySet();
      for( JCheckBox jCheckBox : keys )
      {
        if( checkboxes.get( jCheckBox ).getText().equalsIgnoreCase( parent.langpack.getString( "FinishPanel.startStandalone",
                                                                                              new String[] { SERVER_STARTER } ) ) )
        {
          startListener = jCheckBox;
          if( startListener != null )
          {
            startListener.addItemListener( this );
          }
        }
        if( checkboxes.get( jCheckBox ).getText().equalsIgnoreCase( parent.langpack.getString( "FinishPanel.startConfig" ) ) )
        {
          startConfigManager = jCheckBox;
          if( startConfigManager != null )
          {
            startConfigManager.addItemListener( this );
          }
        }
      }
      // The config manager depends on the standalone server. Its checkbox is enabled only while
      // the listener is checked, unless the listener option is missing or either checkbox is
      // hidden, in which case it stays enabled.
      if( startConfigManager != null )
      {
        if( startListener == null || !startListener.isVisible() || !startConfigManager.isVisible() )
        {
          startConfigManager.setEnabled( true );
        }
        else
        {
          startConfigManager.setEnabled( startListener.isSelected() );
        }
      }
    }
    else
    {
      // On failure the pack list panel fills the whole area.
      localPanel.add( createFailPanel(), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                                 GridBagConstraints.BOTH,
                                                                 GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );
    }
    // Return the container.
    return localPanel;
  }

  /**
   * creates the fail panel
   * 
   * @return the fail panel
   */
  private JPanel createFailPanel()
  {
    // Marks the failure in the log ahead of the per-pack errors logged below.
    Debug.log( "===============================================" );
    Debug.log( "==================SETUP ERROR==================" );
    Debug.log( "===============================================" );

    //container for fail information
    JPanel pnlFail = new JPanel( new GridBagLayout() );
    pnlFail.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

    //heading
    JLabel lblFailHeading = new JLabel( parent.langpack.getString( "FinishPanel.fail" ), JLabel.LEADING ); //$NON-NLS-1$
    lblFailHeading.setFont( new Font( lblFailHeading.getFont().getName(), Font.BOLD, lblFailHeading.getFont().getSize() ) );

    //text
    JLabel lblFailText = new JLabel( parent.langpack.getString( "FinishPanel.componentlist" ), JLabel.LEADING ); //$NON-NLS-1$

    //hyperlink
    JHyperLink lblHyperlink = new JHyperLink( parent.langpack.getString( "FinishPanel.s2" ) ); //$NON-NLS-1$
    // Opens the support mail link with a per-OS launcher; every exception is swallowed.
    lblHyperlink.addActionListener( new ActionListener()
    {

      public void actionPerformed( ActionEvent e )
      {

        URL url = null;
        try
        {
          url = new URL( "mailto:support@vendor.example" ); //$NON-NLS-1$
        }
        catch( MalformedURLException e1 )
        {
          e1.printStackTrace();
        }

        // On Windows the fixed mailto address goes to the URL protocol handler through rundll32.
        if( OsVersion.IS_WINDOWS )
        {
          try
          {
            Runtime.getRuntime().exec( "rundll32 url.dll,FileProtocolHandler mailto:support@vendor.example" ); //$NON-NLS-1$

          }
          catch( Exception exception )
          {
            // nothing
          }
        }

        else if( OsVersion.IS_LINUX )
        {
          Process process;
          int exitCode;
          String[] browserprocesses = { "thunderbird " + url.toString(), //$NON-NLS-1$
              "evolution " + url.toString(), //$NON-NLS-1$
              "gnome-open " + url.toString(), //$NON-NLS-1$
              "kfmclient exec " + url.toString(), //$NON-NLS-1$
              "sensible-browser " + url.toString(), //$NON-NLS-1$
              "x-www-browser " + url.toString(), //$NON-NLS-1$
              "netscape -remote openURL(" + url.toString() + ")", //$NON-NLS-1$ //$NON-NLS-2$
              "netscape " + url.toString(), //$NON-NLS-1$
              "firefox " + url.toString(), //$NON-NLS-1$
              "opera " + url.toString(), //$NON-NLS-1$
              "konqueror " + url.toString(), //$NON-NLS-1$
              "epiphany " + url.toString(), //$NON-NLS-1$
              "mozilla " + url.toString() }; //$NON-NLS-1$

          // Tries each command in order and returns at the first one that exits with code 0; a
          // missing program throws and the next one is tried. waitFor blocks until each attempt
          // ends.
          for( int p = 0; p < browserprocesses.length; p++ )
          {
            try
            {
              process = Runtime.getRuntime().exec( browserprocesses[p] );
              exitCode = process.waitFor();
              if( exitCode == 0 )
              {
                return;
              }
            }
            catch( Exception exception )
            {
              //ignore
            }
          }
        }
        else if( OsVersion.IS_MAC )
        {
          try
          {
            Process process = Runtime.getRuntime().exec( "open " + url.toString() ); //$NON-NLS-1$
            int exitCode = process.waitFor();
            // If open exits non-zero, falls back to FileManager.openURL, looked up by reflection;
            // any failure ends silently.
            if( exitCode != 0 )
            {
              Class<?> fileMgr = Class.forName( "com.apple.eio.FileManager" ); //$NON-NLS-1$
              Method openURL = fileMgr.getDeclaredMethod( "openURL", new Class[] { String.class } ); //$NON-NLS-1$
              openURL.invoke( null, url.toString() );
            }
          }
          catch( Exception exception )
          {
            //ignore
          }
        }
      }
    } );

    //packages
    JPanel pnlPackList = new JPanel();
    pnlPackList.setLayout( new BoxLayout( pnlPackList, BoxLayout.Y_AXIS ) );

    // Keys can be Pack objects, pack id or name strings, or other objects; each value is the
    // exception recorded for that key.
    Map<Object, Exception> notSuccessfullInstalledPacks = idata.getNotSuccessfullInstalledPacks();

    //sort packages
    Set<Object> keySet = notSuccessfullInstalledPacks.keySet();
    int counter = 0;

    List<Pack> packError = new ArrayList<Pack>();
    List<Object> nonPackError = new ArrayList<Object>();
    // Sorts keys into pack errors and other errors. A string is resolved first as a pack id, then
    // as a pack name, and only unresolved strings count as other errors.
    for( Object object : keySet )
    {
      // easy way
      if( object instanceof Pack )
      {
        packError.add( (Pack)object );
      }
      // a string is in the failed list not a pack
      else if( object instanceof String )
      {
        // bad way to find out
        //TODO improvement the failed list in the install data
        String packID = (String)object;
        packByID = PackHandler.getPack( packID );
        if( packByID != null )
        {
          packError.add( packByID );
        }
        else
        {
          packByName = PackHandler.getPackByName( packID );
          if( packByName != null )
          {
            packError.add( packByName );
          }
          else
          {
            nonPackError.add( packID );
          }
        }
      }
      // neither a pack nor a string is in the failed list
      else
      {
        nonPackError.add( object );
      }
    }

    // Every selected pack gets a row; those found in packError are drawn bold and red.
    List<Pack> selectedPacks = PackHandler.getSelectedPacks();
    for( Pack currentPack : selectedPacks )
    {
      //draw the packages
      counter++;
      JPanel p = new JPanel();
      p.setLayout( new BoxLayout( p, BoxLayout.X_AXIS ) );
      p.setOpaque( true );
      // counter keeps rising across both loops, so colours alternate without a break: counter 1 is
      // darker, 2 brighter, 3 darker again.
      p.setBackground( ( counter % 2 == 0 ) ? GUIUtils.BRIGTHER : GUIUtils.DARKER );
      p.setBorder( BorderFactory.createEmptyBorder( 2, 5, 2, 5 ) );
      // The pack id is the language-pack key for the row text.
      JLabel lbl = LabelFactory.create( parent.langpack.getString( currentPack.id ), JLabel.LEADING ); //$NON-NLS-1$
      if( packError.contains( currentPack ) )
      {
        lbl.setFont( new Font( lblFailHeading.getFont().getName(), Font.BOLD, lblFailHeading.getFont().getSize() ) );
        lbl.setForeground( Color.RED );
        // The exception may be stored under the Pack, its id or its name, matching the three key
        // forms resolved above.
        Exception exception = notSuccessfullInstalledPacks.get( currentPack );
        Debug.log( "ERROR IN: " + currentPack.id );
        if( exception == null )
        {
          exception = notSuccessfullInstalledPacks.get( currentPack.id );
          if( exception == null )
          {
            exception = notSuccessfullInstalledPacks.get( currentPack.name );
          }
        }

        if( exception != null )
        {
          // A pack row gets a tooltip only when the exception has both a message and a cause.
          if( exception.getMessage() != null && exception.getCause() != null )
          {
            Debug.log( exception );
            StringBuilder b = new StringBuilder();
            b.append( "<html><p>" ); //$NON-NLS-1$
            b.append( exception.getMessage() != null ? exception.getMessage() + "</p><p>" : "" ); //$NON-NLS-1$ //$NON-NLS-2$
            b.append( exception.getCause() != null ? exception.getCause() : "" ).append( "</p></html>" ); //$NON-NLS-1$ //$NON-NLS-2$
            // These delays are set on the shared ToolTipManager, so they apply to every tooltip in
            // the installer: shown after 10 ms and kept up for Integer.MAX_VALUE ms.
            ToolTipManager.sharedInstance().setInitialDelay( 10 );
            ToolTipManager.sharedInstance().setDismissDelay( Integer.MAX_VALUE );
            p.setToolTipText( b.toString() );
          }
        }
      }
      p.add( lbl );
      p.add( Box.createHorizontalGlue() );
      pnlPackList.add( p );
    }
    // Errors not tied to a pack follow the pack rows, labelled by toString and always drawn as
    // failures.
    for( Object object : nonPackError )
    {
      //draw the packages
      counter++;
      JPanel p = new JPanel();
      p.setLayout( new BoxLayout( p, BoxLayout.X_AXIS ) );
      p.setOpaque( true );
      p.setBackground( ( counter % 2 == 0 ) ? GUIUtils.BRIGTHER : GUIUtils.DARKER );
      p.setBorder( BorderFactory.createEmptyBorder( 2, 5, 2, 5 ) );
      JLabel lbl = LabelFactory.create( object.toString(), JLabel.LEADING ); //$NON-NLS-1$
      lbl.setFont( new Font( lblFailHeading.getFont().getName(), Font.BOLD, lblFailHeading.getFont().getSize() ) );
      lbl.setForeground( Color.RED );
      Exception exception = notSuccessfullInstalledPacks.get( object );
      Debug.log( "ERROR IN: " + object );
      // Here a tooltip is added whenever an exception exists; with no message and no cause it
      // holds only an empty paragraph.
      if( exception != null )
      {
        Debug.log( exception );
        StringBuilder b = new StringBuilder();
        b.append( "<html><p>" ); //$NON-NLS-1$
        b.append( exception.getMessage() != null ? exception.getMessage() + "</p><p>" : "" ); //$NON-NLS-1$ //$NON-NLS-2$
        b.append( exception.getCause() != null ? exception.getCause() : "" ).append( "</p></html>" ); //$NON-NLS-1$ //$NON-NLS-2$
        ToolTipManager.sharedInstance().setInitialDelay( 10 );
        ToolTipManager.sharedInstance().setDismissDelay( Integer.MAX_VALUE );
        p.setToolTipText( b.toString() );
      }
      p.add( lbl );
      p.add( Box.createHorizontalGlue() );
      pnlPackList.add( p );
    }

    // JScrollPane for the panel.
    JScrollPane scrollPackList = new JScrollPane( pnlPackList );
    // Ten pixels per scroll unit makes wheel and arrow scrolling move further per step.
    scrollPackList.getVerticalScrollBar().setUnitIncrement( 10 );
    scrollPackList.getVerticalScrollBar().setUnitIncrement( 10 );

    // contact us panel 
    JPanel pnlContactUs = new JPanel( new GridBagLayout() );
    pnlContactUs.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

    // Row 0 holds the lead text, the mail hyperlink and a filler panel that takes the spare width;
    // row 1 spans all three columns.
    pnlContactUs.add( LabelFactory.create( parent.langpack.getString( "FinishPanel.s1" ) + " " ), //$NON-NLS-1$
                      new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, GUIUtils.INSETS_NULL, 0, 0 ) );
    pnlContactUs.add( lblHyperlink, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                            GridBagConstraints.NONE, GUIUtils.INSETS_NULL, 0, 0 ) );
    pnlContactUs.add( new JPanel(), new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                            GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0 ) );
    pnlContactUs.add( LabelFactory.create( parent.langpack.getString( "FinishPanel.s3" ) ), //$NON-NLS-1$
                      new GridBagConstraints( 0, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                              GridBagConstraints.NONE, GUIUtils.INSETS_NULL, 0, 0 ) );

    // add components to fail panel 
    pnlFail.add( lblFailHeading, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL,
                                                         GUIUtils.COMPONENT_INSETS_TOP_HALF, 0, 0 ) );
    // Heading, text, list and contact rows stack in column 0; only the list row has vertical
    // weight, so it takes any extra height.
    pnlFail.add( lblFailText, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                      GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
    pnlFail.add( scrollPackList, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                                         GridBagConstraints.BOTH, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );
    pnlFail.add( pnlContactUs, new GridBagConstraints( 0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                       GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_BOTTOM, 0, 0 ) );
    return ( pnlFail );
  }

  /**
   * Creates all options.
   * @param langpack the Installer's language package.
   * @param idataLocal install data
   * @return all options.
   */
  protected Map<StartOption.OptionGroup, List<StartOption>> createOptions( final LocaleDatabase langpack,
                                                                           InstallData idataLocal )
  {
    // Each condition reports whether that component was selected; service and daemon both count as
    // a service install.
    boolean condDesigner = idataLocal.getRules().isConditionTrue( "izpack.selected.CCDesigner" );
    boolean condServer = idataLocal.getRules().isConditionTrue( "izpack.selected.CCServer" );
    boolean condService = idataLocal.getRules().isConditionTrue( "izpack.selected.CCService" )
                          || idataLocal.getRules().isConditionTrue( "izpack.selected.CCDaemon" );

    // Defaults to checked; an existing designer preference overrides it unless SELECTED contains
    // "CREATE". A SecurityException keeps the default.
    boolean initiallySelectDesignerAutoUpdate = true;
    try
    {
      String selectedConfigImport = filteredVariables.getVariable( "SELECTED" );
      if( selectedConfigImport == null || !selectedConfigImport.contains( "CREATE" ) )
      {
        Preferences pref = PreferencesUtils.userRoot();
        pref = pref.node( "com/inet/designer/prefs" );
        // A missing key yields "true"; Boolean.valueOf gives false for any text other than "true"
        // in any case.
        String s = pref.get( "welcome_update", "true" );
        if( s != null )
        {
          initiallySelectDesignerAutoUpdate = Boolean.valueOf( s );
        }
      }
    }
    catch( SecurityException e )
    {
      // not allowed to read the preference store.
    }
    // Copied into a final local because the anonymous list initializer below can capture only
    // final locals.
    final boolean selectAutoUpdate = initiallySelectDesignerAutoUpdate;
    // Each anonymous ArrayList subclass fills itself in an instance initializer.
    final List<StartOption> desOptions = new ArrayList<StartOption>()
    {
      {
        add( new StartOption( StartOption.OptionGroup.Designer, langpack.getString( "FinishPanel.runNow", new String[] { DESIGNER_STARTER } ), //$NON-NLS-1$
                              langpack.getString( "FinishPanel.startDesigner.tip" ), startDesigner, null, false ) );
        // The only option given a second runnable, unregisterDesigner, and a computed last
        // argument; the other options pass null and false.
        add( new StartOption( StartOption.OptionGroup.Designer, langpack.getString( "FinishPanel.autoupdateDesignerStartPage" ), //$NON-NLS-1$
                              langpack.getString( "FinishPanel.autoupdateDesignerStartPage.tip" ), registerDesigner, unregisterDesigner, selectAutoUpdate ) ); //$NON-NLS-1$
      }
    };

    final List<StartOption> docOptions = new ArrayList<StartOption>()
    {
      {
        add( new StartOption( StartOption.OptionGroup.Documentation, langpack.getString( "FinishPanel.openDoc" ), //$NON-NLS-1$
                              langpack.getString( "FinishPanel.openDoc.tip" ), openReadme, null, false ) ); //$NON-NLS-1$
      }
    };

    final List<StartOption> serOptions = new ArrayList<StartOption>()
    {
      {
        // The standalone start option is left out when a service or daemon was selected; the
        // config-manager option is always added to the server list.
        if( !condService )
        {
          String port = filteredVariables.getVariable( "SERVICE_INSTALL_PORT" );
          add( new StartOption( StartOption.OptionGroup.Server, langpack.getString( "FinishPanel.startStandalone",
                                                                                   new String[] { SERVER_STARTER } ), //$NON-NLS-1$
                                langpack.getString( "FinishPanel.startStandalone.tip", new String[] { port } ), startServer, null, false ) ); //$NON-NLS-1$
        }
        add( new StartOption( StartOption.OptionGroup.Server, langpack.getString( "FinishPanel.startConfig" ), //$NON-NLS-1$
                              langpack.getString( "FinishPanel.startConfig.tip" ), startCM, null, false ) ); //$NON-NLS-1$
      }
    };

    // The TreeMap orders groups by OptionGroup's natural order; Designer and Server appear only
    // when their component was selected, while Documentation is always present.
    @SuppressWarnings("serial")
    Map<StartOption.OptionGroup, List<StartOption>> options = new TreeMap<StartOption.OptionGroup, List<StartOption>>()
    {
      {
        if( condDesigner )
        {
          put( StartOption.OptionGroup.Designer, desOptions );
        }
        if( condServer )
        {
          put( StartOption.OptionGroup.Server, serOptions );
        }
        put( StartOption.OptionGroup.Documentation, docOptions );
      }
    };
    return options;
  }

  /**
   * deletes a directory - includes all sub-dirs
   * @param dir the directory to delete
   * @return true if the directory, child-dir and all of their files could be deleted
   */
  public static boolean deleteDir( File dir )
  {
    // Recurses depth first, so a directory's entries are handled before the directory itself; a
    // plain file's path is logged before deletion.
    if( dir.isDirectory() )
    {
      String[] children = dir.list();
      for( int i = 0; i < children.length; i++ )
      {
        boolean success = deleteDir( new File( dir, children[i] ) );
        if( !success )
        {
          return false;
        }
      }
      dir.delete();
    }
    else
    {
      Debug.log( dir.getAbsolutePath() );
      dir.delete();
    }
    return true;
  }

  /**
   * Deletes the setup-tmp-directory. All temporary files saved here will be deleted.
   */
  private void deleteTmp( String delete_dir )
  {
    try
    {
      File dir = new File( delete_dir );
      // Only an existing, writable folder is removed; any exception is shown as an installer error
      // and logged.
      if( dir.exists() && dir.canWrite() )
      {
        deleteDir( dir );
      }
    }
    catch( Exception e )
    {
      emitError( parent.langpack.getString( "installer.error" ), e.getMessage() ); //$NON-NLS-1$
      Debug.error( e, getClass() );
    }
  }

  /**
   * Text-installer finish: writes the readme, copies the log, removes setup_tmp, writes the
   * uninstall data, shuts down through Housekeeper without System.exit and returns null. Unlike
   * panelDeactivate it neither stores preference entries nor runs start options.
   */
  public Group getTextUiGroup()
  {
    // create the readme file 
    createReadme();
    closeAndCopyLogFile( filteredVariables.getVariable( "INSTALL_PATH" ) ); //$NON-NLS-1$
    String tmp = idata.getInstallPath() + File.separator + "setup_tmp"; //$NON-NLS-1$
    if( new File( tmp ).exists() )
    {
      deleteTmp( tmp );
    }
    // write the uninstall data now
    parent.writeUninstallData();
    // shut down without system#exit()
    Housekeeper.getInstance().shutDownWithoutExit();
    return null;
  }

  /**
   * Waits briefly until the process produces output.
   */
  private void watchProcess( Process exec )
    throws IOException
  {
    // Polls at most 10 times, 50 ms apart, about half a second, and stops as soon as the process
    // has written any output. Output that arrives after 120 ms ends the loop on the fourth poll.
    // An interrupt skips the decrement.
    int killCounter = 10; // timeout
    BufferedInputStream input = new BufferedInputStream( exec.getInputStream() );
    while( true )
    {
      try
      {
        if( killCounter <= 0 )
        {
          break;
        }
        else if( input.available() > 0 )
        {
          break;
        }
        killCounter--;
        Thread.sleep( 50 );
      }
      catch( InterruptedException e )
      {
        emitError( "ERROR", e.toString() ); //$NON-NLS-1$
      }
    }
    // Closing the stdout stream does not stop the started process.
    input.close();
  }

  /**
   * starts the designer
   * @throws IOException
   */
  protected void startDesigner()
    throws IOException
  {
    // Each launch runs in the install directory; an unsupported OS is logged as an error without
    // throwing.
    if( OsVersion.IS_WINDOWS )
    {
      // On windows we execute the designer startup file
      String[] commands = { "cmd", "/c", "startDesigner.bat" }; //$NON-NLS-1$ //$NON-NLS-2$
      watchProcess( Runtime.getRuntime().exec( commands, null, new File( idata.getInstallPath() ) ) );
    }
    else if( OsVersion.IS_MAC )
    {
      // On mac we open the application bundle
      String[] executeFile = { "open", "i-net Designer.app" }; //$NON-NLS-1$ //$NON-NLS-2$
      watchProcess( Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) ) );
    }
    else if( OsVersion.IS_LINUX )
    {
      String executeFile = "/bin/sh startDesigner.sh"; //$NON-NLS-1$
      watchProcess( Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) ) );
    }
    else
    {
      Debug.error( new IOException( "not supported operation system" ), getClass() ); //$NON-NLS-1$
    }
  }

  /**
   * listener service or process
   * @throws IOException
   */
  protected void startListener()
    throws IOException
  {
    if( OsVersion.IS_WINDOWS )
    {
      // On windows we start the listener startup file
      String[] commands = { "cmd", "/c", "start", "startListener.bat" }; //$NON-NLS-1$ //$NON-NLS-2$
      watchProcess( Runtime.getRuntime().exec( commands, null, new File( idata.getInstallPath() ) ) );
    }
    else if( OsVersion.IS_MAC )
    {
      // On mac we open the application bundle
      String[] executeFile = { "open", "Start i-net Clear Reports Server.app" }; //$NON-NLS-1$ //$NON-NLS-2$
      watchProcess( Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) ) );
    }
    else if( OsVersion.IS_LINUX && !OsVersion.IS_MAC )
    {
      String executeFile = "/bin/sh startListener.sh"; //$NON-NLS-1$
      watchProcess( Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) ) );
    }
    else
    {
      Debug.error( new IOException( "not supported operation system" ), getClass() ); //$NON-NLS-1$
    }
  }

  protected void startConfigManager()
    throws IOException
  {
    // Default port, used when no condition matches or the chosen variable is unset.
    String port = "9000"; //$NON-NLS-1$
    // Conditions are checked in this order, and the first true one picks the port variable.
    if( idata.getRules().isConditionTrue( "CCApache" ) || idata.getRules().isConditionTrue( "CCApacheLinux" )
        || idata.getRules().isConditionTrue( "CCApacheMac" ) )
    {
      port = idata.getVariable( "APACHEPHP_INSTALL_PORT" ); //$NON-NLS-1$
    }
    else if( idata.getRules().isConditionTrue( "CCGeneric" ) )
    {
      port = idata.getVariable( "GENERIC_INSTALL_PORT" ); //$NON-NLS-1$
    }
    else if( idata.getRules().isConditionTrue( "CCGlassfish" ) )
    {
      port = idata.getVariable( "GLASSFISH_INSTALL_PORT" ); //$NON-NLS-1$
    }
    else if( idata.getRules().isConditionTrue( "CCJBoss" ) )
    {
      port = idata.getVariable( "JBOSS_INSTALL_PORT" ); //$NON-NLS-1$
    }
    else if( idata.getRules().isConditionTrue( "CCJetty" ) )
    {
      port = idata.getVariable( "JETTY_INSTALL_PORT" ); //$NON-NLS-1$
    }
    else if( idata.getRules().isConditionTrue( "CCOracle" ) )
    {
      port = idata.getVariable( "ORACLE_INSTALL_PORT" ); //$NON-NLS-1$
    }
    else if( idata.getRules().isConditionTrue( "CCService" ) || idata.getRules().isConditionTrue( "CCDaemon" ) )
    {
      port = idata.getVariable( "SERVICE_INSTALL_PORT" ); //$NON-NLS-1$
    }
    else if( idata.getRules().isConditionTrue( "CCTomcat" ) )
    {
      port = idata.getVariable( "TOMCAT_INSTALL_PORT" ); //$NON-NLS-1$
    }
    else if( idata.getRules().isConditionTrue( "CCWeblgic" ) )
    {
      port = idata.getVariable( "WEBLOGIC_INSTALL_PORT" ); //$NON-NLS-1$
    }
    else if( idata.getRules().isConditionTrue( "CCWebsphere" ) )
    {
      port = idata.getVariable( "WEBSPHERE_INSTALL_PORT" ); //$NON-NLS-1$
    }
    if( port == null )
    {
      port = "9000"; //$NON-NLS-1$
    }
    openDocument( new URL( "http://localhost:" + port + "/remote/configmanager" ) ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Open the given URL.
   */
  protected void openDocument( URL url )
  {
    // A new Hyperactive is created for each call.
    Hyperactive h = new Hyperactive();
    h.showDocument( url );
  }

  /**
   * tests if the given URL responds.
   * 
   * @param url The URL to test.
   * @return <code>true</code> if the URL responds, <code>false</code> otherwise.
   */
  protected boolean testURL( URL url )
  {
    try
    {
      // Only a connection within 500 ms is needed; no HTTP status is read, and any exception, such
      // as a refused connection or a timeout, counts as not responding.
      URLConnection conn = url.openConnection();
      conn.setConnectTimeout( 500 );
      conn.connect();
    }
    catch( Exception e )
    {
      return false;
    }
    return true;
  }

  /**
   * Sets the designer's "welcome_update" preference.
   * 
   * @param value the value to store.
   */
  private void setUpdateDesignerValue( boolean value )
  {
    // Writes under the parent of the PreferencesUtils root when it has one, while createOptions
    // reads the same relative node from the root itself.
    String valueToSet = String.valueOf( value );
    Preferences pref = PreferencesUtils.userRoot();
    if( pref.parent() != null )
    {
      pref = pref.parent();
    }
    try
    {
      // A failure of this first flush and sync is ignored; only a failure after the write is
      // logged.
      pref.flush();
      pref.sync();
    }
    catch( BackingStoreException ex )
    {
      //ignor
    }
    pref = pref.node( "com/inet/designer/prefs" ); //$NON-NLS-1$
    pref.put( "welcome_update", valueToSet ); //$NON-NLS-1$
    try
    {
      pref.flush();
      pref.sync();
    }
    catch( BackingStoreException ex )
    {
      Debug.error( ex, getClass() );
    }
  }

  /**
   * Copy the log file in the specified installation directory.
   * 
   * @param installPath the path of the installation directory.
   */
  private void closeAndCopyLogFile( String installPath )
  {
    // The log writer is closed first so that its content is written out before the copy.
    PrintWriter logfile = Debug.getLogFile();
    if( logfile != null )
    {
      logfile.close();
    }
    File installationFolder = new File( installPath );
    // The copy keeps the log's file name and goes into the given install folder.
    String string = new File( installationFolder, Debug.getLogFilePosition().getName() ).getAbsolutePath();
    Utils.copyfile( Debug.getLogFilePosition().getAbsolutePath(), string );
    //add the Log file to the Uninstall Data for an uninstallation
    UninstallData.getInstance().addFile( string, true );
  }

  @Override
  public void itemStateChanged( ItemEvent e )
  {
    // Unchecking the server also unchecks and disables the config manager; that setSelected call
    // fires a DESELECTED event for the config manager, which matches no branch.
    if( e.getSource().equals( startListener ) && e.getStateChange() == ItemEvent.DESELECTED )
    {
      if( startConfigManager != null )
      {
        startConfigManager.setSelected( false );
        startConfigManager.setEnabled( false );
      }
    }
    else if( e.getSource().equals( startListener ) && e.getStateChange() == ItemEvent.SELECTED )
    {
      // Re-enabled but not re-checked.
      if( startConfigManager != null )
      {
        startConfigManager.setEnabled( true );
      }
    }
    else if( e.getSource().equals( startConfigManager ) && e.getStateChange() == ItemEvent.SELECTED
             && startListener != null )
    {
      // Checking the config manager forces the server on; that fires a SELECTED event for the
      // listener, which in turn re-enables the config manager.
      startListener.setSelected( true );
    }
  }
}
