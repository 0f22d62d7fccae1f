/*
 * Builds the installer's last page and runs the cleanup that ends the install. panelActivate loads
 * the INSTALL_PATH, PORT and SELECTED variables into filteredVariables. initPanelGUI then shows
 * either a list of post-install start options grouped by Designer, Server and Documentation, or a
 * failure view that marks the packs that did not install. panelDeactivate writes the readme, runs
 * the options the user ticked, and in a finally block copies the debug log into the install
 * directory and deletes setup_tmp. The text-UI path in getTextUiGroup does the same cleanup
 * itself. Each option is a Runnable field that starts a platform script or application from the
 * install directory, polls the server port, opens a document, or writes the designer auto-update
 * preference.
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
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

public class CCFinishPanel extends AbstractPanel
{
   /**
    * Filled per platform by the static block below and used only as the placeholder argument of
    * the option labels in createOptions; the start methods build their own command arrays.
    */
   static String SERVER_STARTER;

   static String CONFIG_STARTER;

   static String DESIGNER_STARTER;

   /**
    * Passed with unregisterDesigner as the two actions of the auto-update start option, so the
    * outcome of that option decides whether the preference is written as true or false.
    */
   private Runnable registerDesigner = new Runnable()
   {
      public void run()
      {
         setUpdateDesignerValue( true );
      }
   };

   private Runnable unregisterDesigner = new Runnable()
   {
      public void run()
      {
         setUpdateDesignerValue( false );
      }
   };

   /**
    * Starts the standalone server only if nothing answers on PORT yet, and otherwise tells the
    * user it is already running. In both cases it then polls the port and opens the start page
    * once it answers.
    */
   private Runnable startServer = new Runnable()
   {
      public void run()
      {
         try
         {
            // Built from the PORT variable: a PORT of 9000 gives a localhost HTTP URL on port 9000
            // with an empty path.
            URL url = new URL( "HTTP", "localhost", Integer.parseInt( idata.getVariable( "PORT" ) ), "" );

            if( !testURL( url ) )
               startListener();
            else
               emitNotification( null,
                  parent.langpack.getString( "FinishPanel.standaloneIsRunning.msg" ) );

            // Wait until server is ready
            int count = 0;
            boolean sucStart = true;
            // Each failed probe sleeps 500 ms while count is 0 through 20, so after 21 sleeps
            // (about 10.5 s, plus up to 500 ms connect timeout per probe) count reaches 21 and the
            // wait gives up with sucStart false.
            while( !testURL( url ) )
            {
               if( count <= 20 )
               {
                  try
                  {
                     Thread.sleep( 500 );
                     count++;
                  }
                  catch( InterruptedException ex )
                  {
                     // just continue
                  }
               }
               else
               {
                  sucStart = false;
                  break;
               }
            }

            // If the port never answered, the method returns without opening anything and without
            // telling the user.
            if( sucStart )
               openDocument( url ); // Open start document
         }
         catch( MalformedURLException ex )
         {
            ex.printStackTrace();
         }
         catch( IOException ex )
         {
            ex.printStackTrace();
         }
      }
   };

   /**
    * This wrapper and startDesigner below turn the IOException from the start methods, including
    * the one thrown on an unsupported OS, into a printed stack trace so it does not escape run().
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
            e1.printStackTrace();
         }
      }
   };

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
            e1.printStackTrace();
         }
      }
   };

   /**
    * Set by createReadme and read by openReadme; it stays null, or keeps its earlier value, if the
    * readme factory throws.
    */
   private File readmeFile = null;

   /**
    * Opens the generated readme through openDocument; when createReadme failed or the file is
    * gone, it only writes a debug log line.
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
               Thread.sleep( 500 );
            }
            catch( MalformedURLException ex )
            {
               ex.printStackTrace();
            }
            catch( InterruptedException ex )
            {
               ex.printStackTrace();
            }
         }
         else
         {
            Debug.log( "readme file was not generated!!!" );
         }
      }
   };

   private static final long serialVersionUID = 3891324564274584122L;

   /**
    * Filled in panelActivate and read later by createOptions, panelDeactivate and getTextUiGroup.
    */
   private FilteredVariables filteredVariables;

   /**
    * Created only for a successful install, so panelDeactivate checks it for null before running
    * the chosen options.
    */
   private StartOptionsListPanel pnlStartOptions;

   /**
    * These two fields and packByName hold only the most recent lookup made while createFailPanel
    * sorts the failure keys.
    */
   private Pack packByID;

   private Pack packByName;

   /**
    * Hosts that report both Mac and Linux skip the Mac branch and get the shell-script names.
    */
   static
   {
      if( OsVersion.IS_WINDOWS )
      {
         DESIGNER_STARTER = "startDesigner.bat";
         SERVER_STARTER = "startListener.bat";
         CONFIG_STARTER = "ConfigurationManager.exe";
      }
      else if( OsVersion.IS_MAC && !OsVersion.IS_LINUX )
      {
         DESIGNER_STARTER = "\"i-net Designer.app\"";
         SERVER_STARTER = "\"Start i-net Crystal-Clear Server.app\"";
         CONFIG_STARTER = "\"Configuration Manager.app\"";
      }
      else
      {
         DESIGNER_STARTER = "startDesigner.sh";
         SERVER_STARTER = "startListener.sh";
         CONFIG_STARTER = "startConfigurationManager.sh";
      }
   }

   public CCFinishPanel( InstallerFrame parent, InstallData idata )
   {
      // Starts with the success icon; panelActivate switches to the abort icon when the install
      // failed.
      super( parent, idata, parent.langpack.getString( "CCFinishPanel.heading" ), null, null,
            "com/inet/setup/images/Success48.png" );
   }

   @Override
   public Map<String, String> getRequiredVariables()
   {
      // Names the three variables this panel reads, each paired with an empty string, and passes
      // them to readFilteredVariables in panelActivate.
      final HashMap<String, String> requiredVariables = new HashMap<String, String>();
      requiredVariables.put( "INSTALL_PATH", "" );
      requiredVariables.put( "PORT", "" );
      requiredVariables.put( "SELECTED", "" );
      return requiredVariables;
   }

   @Override
   public void panelActivate()
   {
      idata.getStatHandler().notifyPanelActivation( this );

      // Assigned before the superclass activation runs, so the values exist for anything reached
      // from there and for the later deactivation.
      filteredVariables = readFilteredVariables( getRequiredVariables() );

      super.panelActivate();
      if( idata.installSuccess )
      {
         setPanelIcon( "com/inet/setup/images/Success48.png" );
      }
      else
         setPanelIcon( "com/inet/setup/images/Abort48.png" );
   }

   @Override
   public void panelDeactivate()
   {
      try
      {
         // The readme must exist before the options run, because the open-readme option reads
         // readmeFile.
         createReadme();
         if( pnlStartOptions != null )
            pnlStartOptions.runChosenOptions();
         super.panelDeactivate();
      }
      finally
      {
         // Runs even if an option or the superclass throws, so the log is always closed and copied
         // and the temporary directory always goes.
         closeAndCopyLogFile( filteredVariables.getVariable( "INSTALL_PATH" ) );
         deleteTmp( idata.getInstallPath() + File.separator + "setup_tmp/" );
      }
   }

   private void createReadme()
   {
      try
      {
         // Catches Throwable so a readme failure can never stop deactivation or the text-UI
         // cleanup.
         ReadmeFactory remf = new ReadmeFactory( idata );
         readmeFile = remf.createResultingReadme();
      }
      catch( Throwable t )
      {
         t.printStackTrace();
         Debug.log( "exception while creating readme: " + t.getMessage() );
      }
   }

   @Override
   public JPanel initPanelGUI()
   {
      JPanel localPanel = new JPanel();
      localPanel.setLayout( new GridBagLayout() );

      // Only a true flag is overwritten, so a failure recorded earlier stays false even if the
      // unpacker reports success.
      if( idata.installSuccess )
         idata.installSuccess = parent.getUnpacker().getResult();
      // Both navigation buttons are locked and Quit becomes Done, so this page can only be left by
      // finishing.
      parent.lockNextButton();
      parent.lockPrevButton();
      parent.setQuitButtonText( parent.langpack.getString( "FinishPanel.done" ) );
      parent.setQuitButtonIcon( "done" );

      if( idata.installSuccess )
      {
         // Builds the option groups from the selected packs and lays them out beneath the success
         // message.
         pnlStartOptions = new StartOptionsListPanel( parent.langpack, createOptions( parent.langpack, idata ) );
         localPanel.add( LabelFactory.create( parent.langpack.getString( "FinishPanel.success" ),
            parent.icons.getImageIcon( "information" ), SwingConstants.LEADING ), new GridBagConstraints( 0, 0, 1, 1, 1, 1,
                  GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, GUIUtils.INSETS_TOP, 0, 0 ) );
         localPanel.add( pnlStartOptions, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
               GridBagConstraints.HORIZONTAL, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );
      }
      else
      {
         localPanel.add( createFailPanel(), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER,
               GridBagConstraints.BOTH, GUIUtils.TITLED_INSETS_MIDDLE, 0, 0 ) );
      }
      return localPanel;
   }

   /**
    * Builds the failure view: a bold heading, a striped scrollable row for each selected pack plus
    * one for each failure that matches no pack, and a contact line with a clickable mail link.
    */
   private JPanel createFailPanel()
   {
      final JPanel pnlFail = new JPanel( new GridBagLayout() );
      pnlFail.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

      JLabel lblFailHeading = new JLabel( parent.langpack.getString( "FinishPanel.fail" ), SwingConstants.LEADING );
      lblFailHeading.setFont( new Font( lblFailHeading.getFont().getName(), Font.BOLD, lblFailHeading.getFont()
            .getSize() ) );
      JLabel lblFailText = new JLabel( parent.langpack.getString( "FinishPanel.componentlist" ),
            SwingConstants.LEADING );
      JHyperLink lblHyperlink = new JHyperLink( parent.langpack.getString( "FinishPanel.s2" ) );

      lblHyperlink.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent e )
         {
            // The mailto URL is opened in a different way on each platform; on any other OS a
            // click does nothing.
            URL url = null;
            try
            {
               url = new URL( "mailto:support@vendor.example" );
            }
            catch( MalformedURLException e1 )
            {
               e1.printStackTrace();
            }
            if( OsVersion.IS_WINDOWS )
            {
               try
               {
                  // Hands the mailto URL to the Windows shell's URL handler and ignores any error.
                  Runtime.getRuntime().exec( "rundll32 url.dll,FileProtocolHandler mailto:support@vendor.example" );
               }
               catch( Exception ex )
               {
               }
            }
            else if( OsVersion.IS_LINUX )
            {
               String[] browserprocesses = {"thunderbird " + url.toString(), //$NON-NLS-1$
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

               // Tries each command in turn and stops at the first one that exits with code 0. A
               // missing program throws and is skipped, so the next command is tried.
               for( int p = 0; p < browserprocesses.length; p++ )
               {
                  try
                  {
                     Process process = Runtime.getRuntime().exec( browserprocesses[ p ] );
                     int exitCode = process.waitFor();
                     if( exitCode == 0 )
                     {
                        return;
                     }
                  }
                  catch( Exception ex )
                  {
                  }
               }
            }
            else if( OsVersion.IS_MAC )
            {
               try
               {
                  // Tries the open command first and falls back to the Apple FileManager class,
                  // looked up by reflection, only when open exits non-zero.
                  Process process = Runtime.getRuntime().exec( "open " + url.toString() );
                  int exitCode = process.waitFor();
                  if( exitCode != 0 )
                  {
                     Class<?> fileMgr = Class.forName( "com.apple.eio.FileManager" );
                     Method openURL = fileMgr.getDeclaredMethod( "openURL", String.class );
                     openURL.invoke( null, url.toString() );
                  }
               }
               catch( Exception ex )
               {
               }
            }
         }
      } );
      /*
       * Package list area
       */
      JPanel pnlPackList = new JPanel();
      pnlPackList.setLayout( new BoxLayout( pnlPackList, BoxLayout.Y_AXIS ) );

      List<Pack> listSelectedPacks = idata.selectedPacks;
      // Keys of this map may be Pack objects or strings naming a pack by id or by name. Each key
      // is sorted either into packError, as a Pack, or into nonPackError, to be shown as its own
      // row.
      Map<Object, Exception> notSuccessfullInstalledPacks = idata.getNotSuccessfullInstalledPacks();
      Set<Object> keySet = notSuccessfullInstalledPacks.keySet();
      int i = 0;
      List<Pack> packError = new ArrayList<Pack>();
      List<Object> nonPackError = new ArrayList<Object>();
      for( Object object : keySet )
      {
         if( object instanceof Pack )
         {
            packError.add( (Pack)object );
         }
         else if( object instanceof String )
         {
            String str = (String)object;
            // Resolves by id first, then by name; a string that matches neither is listed as a
            // separate error row.
            packByID = getPackByID( str );

            if( packByID != null )
            {
               packError.add( packByID );
            }
            else
            {
               packByName = getPackByName( str );
               if( packByName != null )
                  packError.add( packByName );
               else
                  nonPackError.add( str );
            }
         }
         else
            nonPackError.add( object );
      }

      // Every selected pack gets a row, failed or not, so the user sees the full list with the
      // failed packs highlighted.
      for( Pack currentPack : listSelectedPacks )
      {
         i++;
         JPanel p = new JPanel();
         p.setLayout( new BoxLayout( p, BoxLayout.X_AXIS ) );
         p.setOpaque( true );
         // i is incremented before use, so the first row (i = 1) gets DARKER and the second
         // BRIGTHER. The non-pack loop below keeps counting, so the striping carries on across
         // both lists.
         p.setBackground( i % 2 == 0 ? GUIUtils.BRIGTHER : GUIUtils.DARKER );
         p.setBorder( BorderFactory.createEmptyBorder( 2, 5, 2, 5 ) );

         JLabel lbl = LabelFactory.create( parent.langpack.getString( currentPack.id ), SwingConstants.LEADING );
         if( packError.contains( currentPack ) )
         {
            lbl.setFont( new Font( lblFailHeading.getFont().getName(), Font.BOLD, lblFailHeading.getFont().getSize() ) );
            lbl.setForeground( Color.RED );
            // Tries all three key forms the map may use, first the Pack itself, then its id, then
            // its name, matching the sorting done above.
            Exception exception = notSuccessfullInstalledPacks.get( currentPack );
            if( exception == null )
            {
               exception = notSuccessfullInstalledPacks.get( currentPack.id );
               if( exception == null )
               {
                  exception = notSuccessfullInstalledPacks.get( currentPack.name );
               }
            }
            // A tooltip is added only when the exception has both a message and a cause. The text
            // is HTML with the message in the first paragraph and the cause's string in the
            // second.
            if( exception != null && exception.getMessage() != null && exception.getCause() != null )
            {
               StringBuilder b = new StringBuilder();
               b.append( "<html><p>" );
               b.append( exception.getMessage() != null ? exception.getMessage() + "</p><p>" : "" );
               b.append( exception.getCause() != null ? exception.getCause() : "" ).append( "</p></html>" );
               // These settings change the shared ToolTipManager, so every tooltip in the
               // application appears after 10 ms and stays until the mouse leaves.
               ToolTipManager.sharedInstance().setInitialDelay( 10 );
               ToolTipManager.sharedInstance().setDismissDelay( Integer.MAX_VALUE );
               p.setToolTipText( b.toString() );
            }
         }
         p.add( lbl );

         p.add( Box.createHorizontalGlue() );

         pnlPackList.add( p );
      }

      // Rows for failure keys that match no pack use the key's toString as the label. These rows
      // always get the bold red style, and they get a tooltip whenever an exception is recorded.
      for( Object object : nonPackError )
      {
         i++;
         JPanel p = new JPanel();
         p.setLayout( new BoxLayout( p, BoxLayout.X_AXIS ) );
         p.setOpaque( true );
         p.setBackground( i % 2 == 0 ? GUIUtils.BRIGTHER : GUIUtils.DARKER );
         p.setBorder( BorderFactory.createEmptyBorder( 2, 5, 2, 5 ) );

         JLabel lbl = LabelFactory.create( object.toString(), SwingConstants.LEADING );
         lbl.setFont( new Font( lblFailHeading.getFont().getName(), Font.BOLD, lblFailHeading.getFont().getSize() ) );
         lbl.setForeground( Color.RED );
         Exception exception = notSuccessfullInstalledPacks.get( object );
         if( exception != null )
         {
            StringBuilder b = new StringBuilder();
            b.append( "<html><p>" );
            b.append( exception.getMessage() != null ? exception.getMessage() + "</p><p>" : "" );
            b.append( exception.getCause() != null ? exception.getCause() : "" ).append( "</p></html>" );
            ToolTipManager.sharedInstance().setInitialDelay( 10 );
            ToolTipManager.sharedInstance().setDismissDelay( Integer.MAX_VALUE );
            p.setToolTipText( b.toString() );
         }
         p.add( lbl );

         p.add( Box.createHorizontalGlue() );

         pnlPackList.add( p );
      }

      JScrollPane scrollPackList = new JScrollPane( pnlPackList );
      scrollPackList.getVerticalScrollBar().setUnitIncrement( 10 );
      scrollPackList.getVerticalScrollBar().setUnitIncrement( 10 );

      // The first row holds the text, the link and a filler panel with horizontal weight 1 that
      // pushes both to the left; the second row spans all three columns.
      final JPanel pnlContactUs = new JPanel( new GridBagLayout() );
      pnlContactUs.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );
      pnlContactUs.add( LabelFactory.create( parent.langpack.getString( "FinishPanel.s1" ) + " " ),
         new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
               GUIUtils.INSETS_NULL, 0, 0 ) );
      pnlContactUs.add( lblHyperlink, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
         GridBagConstraints.NONE, GUIUtils.INSETS_NULL, 0, 0 ) );
      pnlContactUs.add( new JPanel(), new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.BOTH, GUIUtils.INSETS_NULL, 0, 0 ) );
      pnlContactUs.add( LabelFactory.create( parent.langpack.getString( "FinishPanel.s3" ) ), new GridBagConstraints( 0,
         1, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, GUIUtils.INSETS_NULL, 0, 0 ) );

      pnlFail.add( lblFailHeading, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_TOP_HALF, 0, 0 ) );
      pnlFail.add( lblFailText, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_MIDDLE_HALF, 0, 0 ) );
      // Only the scrolled pack list has vertical weight, so it takes all the spare height of the
      // failure view.
      pnlFail.add( scrollPackList, new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER,
         GridBagConstraints.BOTH, GUIUtils.COMPONENT_INSETS_MIDDLE, 0, 0 ) );
      pnlFail.add( pnlContactUs, new GridBagConstraints( 0, 3, 1, 1, 1, 0, GridBagConstraints.WEST,
         GridBagConstraints.HORIZONTAL, GUIUtils.COMPONENT_INSETS_BOTTOM, 0, 0 ) );
      return pnlFail;
   }

   /**
    * Reads the three selection rules and returns the option lists keyed by group. Designer options
    * appear only if the designer pack is selected, server options only if the server pack is, and
    * documentation always.
    */
   protected Map<StartOption.OptionGroup, List<StartOption>> createOptions( final LocaleDatabase langpack,
         InstallData idata )
   {
      boolean condDesigner = idata.getRules().isConditionTrue( "izpack.selected.CCDesigner" );
      boolean condServer = idata.getRules().isConditionTrue( "izpack.selected.CCServer" );
      boolean condService = idata.getRules().isConditionTrue( "izpack.selected.CCService" )
            || idata.getRules().isConditionTrue( "izpack.selected.CCDaemon" );

      // Stays true when SELECTED contains CREATE. Otherwise it comes from the stored
      // welcome_update preference, which defaults to true; a SecurityException also leaves it
      // true.
      boolean initiallySelectDesignerAutoUpdate = true;
      try
      {
         final String selectedConfigImport = filteredVariables.getVariable( "SELECTED" );
         if( selectedConfigImport == null || !selectedConfigImport.contains( "CREATE" ) )
         {
            Preferences pref = PreferencesUtils.userRoot();
            pref = pref.node( "com/inet/designer/prefs" );
            initiallySelectDesignerAutoUpdate = Boolean.valueOf( pref.get( "welcome_update", "true" ) );
         }
      }
      catch( final SecurityException se )
      {
      }

      // Copied into a final local so the anonymous list initializer below can read it.
      final boolean selectAutoUpdate = initiallySelectDesignerAutoUpdate;

      final List<StartOption> desOptions = new ArrayList<StartOption>()
      {
         {
            add( new StartOption( StartOption.OptionGroup.Designer, langpack.getString( "FinishPanel.runNow",
               new String[] { DESIGNER_STARTER } ), langpack.getString( "FinishPanel.startDesigner.tip" ), startDesigner,
               null, false ) );
            add( new StartOption( StartOption.OptionGroup.Designer,
               langpack.getString( "FinishPanel.autoupdateDesignerStartPage" ), langpack
                     .getString( "FinishPanel.autoupdateDesignerStartPage.tip" ), registerDesigner, unregisterDesigner,
               selectAutoUpdate ) );
         }
      };
      final List<StartOption> docOptions = new ArrayList<StartOption>()
      {
         {
            add( new StartOption( StartOption.OptionGroup.Documentation, langpack.getString( "FinishPanel.openDoc" ),
               langpack.getString( "FinishPanel.openDoc.tip" ), openReadme, null, false ) );
         }
      };
      // The two-line comment inside this block says the config manager is always created, while
      // the server start option is offered only when neither the service nor the daemon pack is
      // selected.
      final List<StartOption> serOptions = new ArrayList<StartOption>()
      {
         {
            // Always create config manager
            if( !condService )
            {
               String port = filteredVariables.getVariable( "PORT" );
               // The tooltip shows the port the server will be probed on, taken from the PORT
               // variable.
               add( new StartOption( StartOption.OptionGroup.Server, langpack.getString( "FinishPanel.startStandalone",
                  new String[] { SERVER_STARTER } ), langpack.getString( "FinishPanel.startStandalone.tip",
                  new String[] { port } ), startServer, null, false ) );
            }
            add( new StartOption( StartOption.OptionGroup.Server, langpack.getString( "FinishPanel.startConfig",
               new String[] { CONFIG_STARTER } ), langpack.getString( "FinishPanel.startConfig.tip" ), startCM, null,
               false ) );
         }
      };

      // TreeMap orders the groups by the natural order of OptionGroup, not by insertion order, so
      // the display order is fixed whichever groups are present.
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
    * Removes children depth-first so each directory is empty when its own delete is called. A
    * false from any nested call stops the walk and is passed up; otherwise true is returned.
    */
   public static boolean deleteDir( File dir )
   {
      if( dir.isDirectory() )
      {
         String[] children = dir.list();
         for( int i = 0; i < children.length; i++ )
         {
            boolean success = deleteDir( new File( dir, children[ i ] ) );
            if( !success )
            {
               return false;
            }
         }

         // The directory is now empty so delete it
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
    * Does nothing when the directory is missing or not writable. Any exception is shown to the
    * user as an installer error and logged.
    */
   private void deleteTmp( String delete_dir )
   {
      try
      {
         File dir = new File( delete_dir );
         if( !dir.exists() || !dir.canWrite() )
            return;
         deleteDir( dir );
      }
      catch( Exception e )
      {
         emitError( parent.langpack.getString( "installer.error" ), e.getMessage() );
         Debug.error( e );
      }
   }

   /**
    * Text-mode counterpart of panelDeactivate: it writes the readme, copies the log, removes
    * setup_tmp, writes the uninstaller and shuts down the housekeeper without exiting, and it
    * returns null so no text group is shown.
    */
   @Override
   public Group getTextUiGroup()
   {
      createReadme();
      closeAndCopyLogFile( filteredVariables.getVariable( "INSTALL_PATH" ) );

      String tmp = this.idata.getInstallPath() + File.separator + "setup_tmp";

      if( new File( tmp ).exists() )
         deleteTmp( tmp );

      // make sure that the uninstaller is written
      parent.writeUninstallData();

      Housekeeper.getInstance().shutDownWithoutExit();
      return null;
   }

   /**
    * Each launch runs with the install directory as its working directory, so the relative script
    * and application names resolve there. Unlike the other two start methods, the Windows branch
    * here runs the batch file through cmd /c without start.
    */
   protected void startDesigner() throws IOException
   {
      if( OsVersion.IS_WINDOWS )
      {
         String[] commands = {"cmd", "/c", "startDesigner.bat"}; //$NON-NLS-1$ //$NON-NLS-2$
         Runtime.getRuntime().exec( commands, null, new File( idata.getInstallPath() ) );
      }
      else if( OsVersion.IS_MAC )
      {
         String[] executeFile = {"open", "i-net Designer.app"}; //$NON-NLS-1$ //$NON-NLS-2$
         Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) );
      }
      else if( OsVersion.IS_LINUX )
      {
         String executeFile = "/bin/sh startDesigner.sh";
         Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) );
      }
      else
      {
         throw new IOException( "not supported operation system" );
      }
   }

   /**
    * Same platform dispatch as startDesigner, but Windows uses start and the Linux branch also
    * requires the host not to report Mac.
    */
   protected void startListener() throws IOException
   {
      if( OsVersion.IS_WINDOWS )
      {
         String[] commands = {"cmd", "/c", "start", "startListener.bat"};
         Runtime.getRuntime().exec( commands, null, new File( idata.getInstallPath() ) );
      }
      else if( OsVersion.IS_MAC )
      {
         String[] executeFile = {"open", "Start i-net Crystal-Clear Server.app"}; //$NON-NLS-1$ //$NON-NLS-2$
         Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) );
      }
      else if( OsVersion.IS_LINUX && !OsVersion.IS_MAC )
      {
         String executeFile = "/bin/sh startListener.sh";
         Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) );
      }
      else
      {
         throw new IOException( "not supported operation system" );
      }
   }

   /**
    * Follows the same pattern as startListener, launching the configuration manager executable,
    * app bundle or shell script.
    */
   protected void startConfigManager() throws IOException
   {
      if( OsVersion.IS_WINDOWS )
      {
         String[] commands = {"cmd", "/c", "start", "ConfigurationManager.exe"};
         Runtime.getRuntime().exec( commands, null, new File( idata.getInstallPath() ) );
      }
      else if( OsVersion.IS_MAC )
      {
         String[] executeFile = {"open", "Configuration Manager.app"}; //$NON-NLS-1$ //$NON-NLS-2$
         Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) );
      }
      else if( OsVersion.IS_LINUX && !OsVersion.IS_MAC )
      {
         String executeFile = "/bin/sh startConfigurationManager.sh";
         Runtime.getRuntime().exec( executeFile, null, new File( idata.getInstallPath() ) );
      }
      else
      {
         throw new IOException( "not supported operation system" );
      }
   }

   /**
    * Hands the URL to Hyperactive, which both the server start page and the readme go through.
    */
   protected void openDocument( URL url )
   {
      Hyperactive h = new Hyperactive();
      h.showDocument( url );
   }

   /**
    * Treats a completed connect within 500 ms as reachable; no request is read, and any exception,
    * including a refused connection or timeout, counts as unreachable.
    */
   protected boolean testURL( URL url )
   {
      try
      {
         final URLConnection conn = url.openConnection();
         conn.setConnectTimeout( 500 );
         conn.connect();
         return true;
      }
      catch( Exception e )
      {
         return false;
      }
   }

   /**
    * Moves to the parent of the user root when one exists and syncs it, then writes welcome_update
    * under the relative node path and flushes at once. A failed first sync is ignored; a failed
    * second one is only printed.
    */
   private void setUpdateDesignerValue( boolean value )
   {
      String valueToSet = String.valueOf( value );
      Preferences pref = PreferencesUtils.userRoot();
      if( pref.parent() != null )
         pref = pref.parent();
      try
      {
         pref.flush();
         pref.sync();
      }
      catch( BackingStoreException ex )
      {
      }
      pref = pref.node( "com/inet/designer/prefs" );
      pref.put( "welcome_update", valueToSet );
      // Set value immediately.
      try
      {
         pref.flush();
         pref.sync();
      }
      catch( BackingStoreException ex )
      {
         ex.printStackTrace();
      }
   }

   private void closeAndCopyLogFile( String installPath )
   {
      // The debug log writer is closed first so its contents are written out before the file is
      // copied.
      PrintWriter logfile = Debug.getLogFile();
      if( logfile != null )
         logfile.close();
      // The copy keeps the log file's name and is placed directly in the given install path, then
      // it is registered with the uninstall data so the uninstaller removes it too.
      String absolutePath = new File( installPath, Debug.getLogFilePosition().getName() ).getAbsolutePath();
      Utils.copyfile( Debug.getLogFilePosition().getAbsolutePath(), absolutePath );
      // add the logfile to catalog
      UninstallData.getInstance().addFile( absolutePath, true );
   }
}
