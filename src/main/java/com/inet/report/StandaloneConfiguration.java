/*
 * Runs a recovery tool that either opens a local configuration web application behind a small
 * Swing window or carries out command line imports, exports and listings of configurations and
 * data sources. main walks the arguments in order, runs each import, export or list request at
 * once, and creates an instance only when there are no arguments or when
 * -clearreports.preferredconfig or -client.ip was given. The constructor sets the static
 * standalone flag, installs temporary properties with guest permissions through createProperties,
 * and starts a Listener. Without a client IP it binds the Listener to the loopback address and
 * shows the URL in the GUI built by showGUI; with a client IP it prints a host-name URL instead.
 * The static fields are written during argument parsing and construction and read back through the
 * public getters.
 */
package com.inet.report;

import com.inet.classloader.LoaderUtils;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.TextAreaInputStream;
import com.inet.config.recovery.TextAreaOutputStream;
import com.inet.lib.swing.WindowIcon;
import com.inet.lib.swing.control.TitleBar;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.inet.report.config.gui.swing.ConfigurationImporter;
import com.inet.config.ConfigKey;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionHolder;
import com.inet.report.permissions.SystemPermissionParser;
import com.inet.report.permissions.SystemPermissions;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.util.BaseLocator;
import com.inet.viewer.SwingViewerContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Standalone configuration and recovery tool. Starts a separate listener that gives access to the remote configuration
 * manager, and offers command line import/export of configurations and data sources.
 */
public class StandaloneConfiguration
{

    /**
     * Set to true at the start of the constructor and never reset, so it stays false for runs that
     * only import, export, list or show help.
     */
    private static boolean standaloneConfig = false;

    /**
     * Name of the configuration given after -clearreports.preferredconfig; stays null when that
     * flag is missing or has no value after it.
     */
    private static String preferredConfiguration;

    /**
     * Address given after -client.ip. When non-null it selects server mode in the constructor and
     * becomes the IP filter of the remote interface in createProperties.
     */
    private static String clientIP;

    /**
     * Listener that serves the configuration web application; it is created only after
     * createProperties has installed the temporary properties.
     */
    private Listener listener;

    /**
     * Holds the placeholder text "Starting configuration ..." until the Listener reports its port,
     * then the real URL. The mouse handlers check for an "http" prefix to tell these two states
     * apart.
     */
    private String url;

    /**
     * Label that shows url in the GUI; showGUI creates it, and it is null in server mode.
     */
    private JLabel urlLabel;

    /**
     * Clipboard action offered in the label's popup menu; showGUI creates it disabled and the
     * constructor enables it once url holds a real address.
     */
    private Action copyAction;

    /**
     * Create a new standalone configuration manager
     * 
     * @throws Throwable if anything fails
     */
    private StandaloneConfiguration() throws Throwable
    {
        // Set before anything else, so code reached during the rest of construction already sees
        // standalone mode through isStandaloneConfiguration.
        standaloneConfig = true;
        // No client IP means local GUI mode; otherwise the server runs headless and accepts the
        // one remote client set in the IP filter.
        if( clientIP == null )
        {
            // Shown by the label until the Listener is up; because it does not start with "http",
            // clicking or hovering does nothing yet.
            url = "Starting configuration ...";
            try
            {
                try
                {
                    // Must run first because it creates urlLabel and copyAction, which are used a
                    // few lines below; without it those fields would be null.
                    showGUI();
                }
                catch( HeadlessException e )
                {
                    System.out.println();
                    System.out.println( "You are using i-net Clear Reports - Standalone Configuration in an" );
                    System.out.println( "environment that does not support a keyboard, display, or mouse." );
                    System.out.println( "Use the command line parameter '-help' to see the help for more details." );
                    // Exits with status 1 because GUI mode cannot work without a display; the user
                    // is pointed to -help instead.
                    System.exit( 1 );
                }
                // Temporary properties must be in place before the Listener starts, so the
                // permissions and the remote interface setting apply to it.
                createProperties( false );
                // Binds to the loopback address, so only the local machine can reach the web
                // application in GUI mode.
                ListenerSettings listenerSettings = new ListenerSettings( true, true, "127.0.0.1" );
                listener = new Listener( listenerSettings );
                url = "http://127.0.0.1:" + listener.getPort() + "/public/configmanager/";
                // The copy action is enabled only now, so the placeholder text can never be
                // copied.
                copyAction.setEnabled( true );
                urlLabel.setText( "<html>" + url + "</html>" );
                // open browser
                new SwingViewerContext( null ).showUrl( url, null );
            }
            catch( Throwable e )
            {
                // Shows the error to the user and then rethrows it, so main still ends with the
                // exception rather than leaving a half-started tool.
                JOptionPane.showMessageDialog( urlLabel, e.toString(), "Error", JOptionPane.ERROR_MESSAGE );
                throw e;
            }
        }
        else
        {
            // server mode to access the config manager from another pc
            createProperties( true );
            // Unlike the GUI branch, no fixed address is passed here; remote access depends on the
            // IP filter that createProperties set from clientIP.
            ListenerSettings listenerSettings = new ListenerSettings( true, true, null );
            listener = new Listener( listenerSettings );
            System.out.println();
            System.out.println( "Connect the configuration manager using:" );
            // Uses the local host name rather than the loopback address so that the remote client
            // can reach the server; the port is the one the Listener picked.
            System.out.println( "http://" + InetAddress.getLocalHost().getHostName() + ":" + listener.getPort()
                + "/public/configmanager/" );
            System.out.println( "from the client " + clientIP );
        }
    }

    /**
     * Start new standalone configuration manager
     * 
     * @param args list of args
     * @throws Throwable if anything fails
     */
    public static void main( String[] args ) throws Throwable
    {
        // With no arguments at all, the tool starts in GUI mode.
        boolean openUrl = true;
        if( args.length >= 1 )
        {
            // Any argument turns off the start; only -clearreports.preferredconfig and -client.ip
            // turn it back on, so a pure import or export run ends after the loop.
            openUrl = false;
            for( int i = 0; i < args.length; i++ )
            {
                // Expects two operands after the flag. For example, "-importConfig User/myConfig
                // a.properties" gives newName "User/myConfig" and file "a.properties".
                if( args[i].equalsIgnoreCase( "-importConfig" ) || args[i].equalsIgnoreCase( "-forceImportConfig" ) )
                {
                    String newName = null;
                    String file = null;
                    // True only when both operands exist: with three arguments and i = 0, 3 >= 3
                    // holds. With fewer, both stay null and importConfiguration prints its usage
                    // text.
                    if( args.length >= i + 3 )
                    {
                        newName = args[i + 1];
                        file = args[i + 2];
                    }
                    // i is not moved past the operands, so the loop visits them next; they match
                    // no flag and, since i is not 0, are passed over silently.
                    importConfiguration( newName, file, args[i].equalsIgnoreCase( "-forceImportConfig" ) );
                    continue;
                }
                // Same operand rule as for configurations, but the first operand is a scope name
                // rather than scope/name.
                if( args[i].equalsIgnoreCase( "-importDatasource" )
                    || args[i].equalsIgnoreCase( "-forceImportDatasource" ) )
                {
                    String scope = null;
                    String file = null;
                    if( args.length >= i + 3 )
                    {
                        scope = args[i + 1];
                        file = args[i + 2];
                    }
                    importDatasource( scope, file, args[i].equalsIgnoreCase( "-forceImportDatasource" ) );
                    continue;
                }
                // Needs no operands and may be combined with other flags in one run.
                if( args[i].equalsIgnoreCase( "-listConfigurations" ) )
                {
                    listConfigurations();
                    continue;
                }


                // Export errors, including IOException from creating the file, are reduced to
                // their message so that the remaining arguments are still processed.
                if( args[i].equalsIgnoreCase( "-exportConfig" ) )
                {
                    String scope = null;
                    String file = null;
                    if( args.length >= i + 3 )
                    {
                        scope = args[i + 1];
                        file = args[i + 2];
                    }
                    try
                    {
                        exportConfiguration( scope, file );
                    }
                    catch( Exception ex )
                    {
                        System.err.println( ex.getMessage() );
                    }
                    continue;
                }

                // Compared case-sensitively, unlike the import and export flags above. The value
                // is consumed by i++; if it is missing, the field stays null but the tool still
                // starts.
                if( args[i].equals( "-clearreports.preferredconfig" ) )
                {
                    i++;
                    if( i < args.length )
                    {
                        preferredConfiguration = args[i];
                    }
                    openUrl = true;
                    continue;
                }
                // Same consume-the-next-value pattern; setting clientIP switches the later
                // constructor to server mode.
                if( args[i].equals( "-client.ip" ) )
                {
                    i++;
                    if( i < args.length )
                    {
                        clientIP = args[i];
                    }
                    openUrl = true;
                    continue;
                }

                // Help prints its sections and returns from main, so later arguments are ignored
                // and the tool is not started.
                if( args[i].equals( "-help" ) || args[i].equals( "--help" ) )
                {
                    // With no console attached, for example when launched by double click, the
                    // text is shown in a window whose text area takes over standard output, error
                    // and input.
                    if( System.console() == null )
                    {
                        JFrame frame = createFrame();
                        Container contentPane = frame.getContentPane();
                        JTextArea textArea = new JTextArea();
                        Font font = new Font( "Monospaced", 0, 12 );
                        textArea.setFont( font );
                        FontMetrics fontMetrics = textArea.getFontMetrics( font );
                        JScrollPane scrollPane = new JScrollPane( textArea );
                        // Sizes the scroll pane to about 100 monospaced columns by 30 lines,
                        // matching the width of the printed tables.
                        scrollPane.setPreferredSize( new Dimension( fontMetrics.stringWidth( " " ) * 100,
                                                                    fontMetrics.getHeight() * 30 ) );
                        contentPane.add( scrollPane, BorderLayout.CENTER );
                        frame.pack();
                        frame.setLocationRelativeTo( null );
                        frame.setVisible( true );

                        // From here on, the output of every following println goes into the text
                        // area.
                        TextAreaOutputStream taos = new TextAreaOutputStream( textArea, 200 );
                        PrintStream p = new PrintStream( taos );
                        System.setOut( p );
                        System.setErr( p );
                        // Input is read from the text area, so the read below waits for ENTER
                        // typed into the window instead of a console.
                        System.setIn( new TextAreaInputStream( textArea ) );
                    }
                    System.out.println( "" );
                    System.out.println( "System Properties" );
                    System.out.println( "-----------------" );
                    System.out.println( "The following system properties are available to control the behavior of" );
                    System.out.println( "i-net Clear Reports and i-net Designer:" );
                    System.out.println( "" );
                    System.out.println( "Parameter Name                   | Description                            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Dclearreports.config            | Location of the configuration to use   " );
                    System.out.println( "                                 |                                        " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Dclearreports.configfile        | Location of a crystalclear.properties  " );
                    System.out.println( "                                 | file that will be imported into        " );
                    System.out.println( "                                 | temporary configuration                " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-DCC:xxxx=yyyy                   | Command line arguments to set property " );
                    System.out.println( "                                 | values of the Report Server            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Ddebug                          | Enable/Disable the debug options       " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Ddebug.maxpages                 | Maximum number of report pages         " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Duser.country                   | Country of the used locale             " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-Duser.language                  | Language of the used locale            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-open <report>                   | open a report files at the start of    " );
                    System.out.println( "                                 | i-net Designer" );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "" );
                    System.out.println( "Press ENTER for the next section..." );
                    // Blocks until one byte arrives; pressing ENTER shows the second section.
                    System.in.read();


                    System.out.println( "Command Line Parameters" );
                    System.out.println( "-----------------------" );
                    System.out.println( "With the following command line parameters you can use the Configuration  " );
                    System.out.println( "Manager without GUI to import an i-net Clear Reports configuration or a   " );
                    System.out.println( "Data Source configuration.                                                " );
                    System.out.println( "" );
                    System.out.println( "Parameter Name                   | Description                            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-listconfigurations              | Lists the existing configurations      " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-importConfig <name> < file>      | Imports properties file if specified   " );
                    System.out.println( "                                 | configuration does not exist" );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-forceImportConfig <name> < file> | Imports properties file and replace    " );
                    System.out.println( "                                 | existing configuration                 " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-exportConfig <name> < file>      | Exports the specified configuration in " );
                    System.out.println( "                                 | a properties files                     " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-importDatasource <scope> < file> | Imports data source from XML as export-" );
                    System.out.println( "                                 | -ed by the data source manager. If a   " );
                    System.out.println( "                                 | data source under the same name already" );
                    System.out.println( "                                 | exists, an additional one will be creat" );
                    System.out.println( "                                 | ed with a unique name.                 " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-forceImportDatasource           | Imports data source from XML as        " );
                    System.out.println( " <scope> < file>                  | exported by the data source manager.   " );
                    System.out.println( "                                 | If a data source under the same name   " );
                    System.out.println( "                                 | already exists, it will be replaced.   " );
                    System.out.println( "" );
                    System.out.println( "" );
                    System.out.println( "With the following command line parameter you can set the active          " );
                    System.out.println( "configuration for \"Standalone Configuration & Recovery\" mode.           " );
                    System.out.println( "" );
                    System.out.println( "Parameter Name                   | Description                            " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-clearreports.preferredconfig    | Select the active configuration        " );
                    System.out.println( "--------------------------------------------------------------------------" );
                    System.out.println( "-client.ip <ip-address>          | The IP address (IPv4 or IPv6) of the   " );
                    System.out.println( "                                 | client that will be able to connect to " );
                    System.out.println( "                                 | the standalone configuration.          " );
                    System.out.println( "                                 | When setting this parameter, the       " );
                    System.out.println( "                                 | server is started in headless mode.    " );
                    System.out.println( "                                 | The default value is 127.0.0.1.        " );
                    System.out.println( "sample:" );
                    System.out.println( "java -jar ClearReports.jar -clearreports.preferredconfig User/Default -client.ip <ip-address>" );
                    // Ends main directly; the window and its JFrame.EXIT_ON_CLOSE setting keep
                    // control of the process.
                    return;
                }

                // Only an unknown first argument is reported. Unknown words in later positions,
                // such as the operands of import flags, are passed over without a message.
                if( i == 0 )
                {
                    System.out.println( "Invalid argument: " + args[i] + ", open the help with -help" );
                }
            }
        }
        // The instance is not kept; the Listener and the Swing frame keep the program running.
        if( openUrl )
        {
            new StandaloneConfiguration();
        }
    }

    /**
     * Builds an in-memory property set that gives the guest user access to the configuration and
     * data source modules, enables the remote interface, and applies it through
     * ConfigurationManager.setTemporaryProperties. It then makes sure the plugins needed for the
     * web application can be found. server adds a temporary log file.
     */
    private static void createProperties( boolean server ) throws Exception
    {
        Properties prop = new Properties();
        // Grants the guest user both modules, so the web application can be used without logging
        // in; guest login is activated below.
        SystemPermissions systemPermissions = new SystemPermissions();
        systemPermissions.setPermission( new PermissionHolder( "guest", PermissionHolder.TYPE.USER ),
                                         Permission.MODULE_CONFIGURATIONMANAGER, Boolean.TRUE );
        systemPermissions.setPermission( new PermissionHolder( "guest", PermissionHolder.TYPE.USER ),
                                         Permission.MODULE_DATASOURCE, Boolean.TRUE );
        // The permission object is stored as the serialized text that SystemPermissionParser
        // produces, under the system permissions key.
        prop.setProperty( ConfigKey.SYSTEMPERMISSIONS.getKey(),
                          SystemPermissionParser.writePermissions( systemPermissions, null ) );
        prop.setProperty( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "true" );

        // An empty report permissions document, with permission checks still enabled.
        prop.setProperty( ConfigKey.PERMISSION.getKey(),
                                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reportpermissions/>" );
        prop.setProperty( ConfigKey.PERMISSION_ENABLED.getKey(), "true" );

        prop.setProperty( ConfigKey.REMOTEINTERFACE_ENABLED.getKey(), "true" );
        prop.setProperty( ConfigKey.PERMISSION_GUEST_ACTIVATED.getKey(), "true" );
        // Non-null only in server mode, where it limits remote interface access to that one client
        // address.
        if( clientIP != null )
        {
            prop.setProperty( ConfigKey.REMOTE_INTERFACE_IPFILTER.getKey(), clientIP );
        }
        prop.setProperty( ConfigKey.LOG_LEVELS.getKey(), "{'Reporting':4,'Config':4}" );

        // Only server mode writes a log file; its path is printed, since there is no window to
        // report to.
        if( server )
        {
            try
            {
                File createTempFile = File.createTempFile( "cr-standalone-config-", ".log" );
                System.out.println( "Logging to: " + createTempFile );
                prop.setProperty( ConfigKey.LOG_FILE.getKey(), createTempFile.toString() );
            }
            catch( IOException e )
            {
                // A failure to create the log file is printed and ignored; the properties are
                // still applied without a log file.
                e.printStackTrace();
            }
        }

        // Installs the properties for this run as temporary properties of the ConfigurationManager
        // singleton.
        ConfigurationManager.getInstance().setTemporaryProperties( prop );
        // make the remotegui available
        ResourceFile baseDir = BaseLocator.getBaseDirectory();
        // Without a base directory, the plugin check is skipped entirely.
        if( baseDir != null )
        {
            ResourceFile pluginsDir = baseDir.createChild( "plugins" );
            boolean pluginsAvailable = true;
            // The non-short-circuit &= calls exists() for all three archives; a single missing one
            // sends control to the recovery directory fallback.
            pluginsAvailable &= pluginsDir.createChild( "remotegui.zip" ).exists();
            pluginsAvailable &= pluginsDir.createChild( "gwtruntime.zip" ).exists();
            pluginsAvailable &= pluginsDir.createChild( "configuration.zip" ).exists();
            if( !pluginsAvailable )
            {
                // try with recovery dir
                ResourceFile recoveryDir = baseDir.createChild( "recovery" );
                // The fallback is used only if the recovery folder exists and holds at least
                // remotegui.zip; otherwise nothing further is set up.
                if( recoveryDir.isDirectory() && recoveryDir.createChild( "remotegui.zip" ).exists() )
                {
                    ServerPluginDescription description = ServerPluginDescription.create( new ReportingServerPlugin(),
                                                                                          LoaderUtils.getUpdateableClassLoader() );
                    ServerPluginManager instance = ServerPluginManager.getInstance();
                    // The plugin directory must be set before init so that the manager loads
                    // plugins from the recovery folder rather than the default one.
                    instance.setPluginDir( recoveryDir );
                    instance.init( 14, description );
                }
            }
        }
    }

    /**
     * Create a new frame
     * 
     * @return a new created frame
     */
    private static JFrame createFrame()
    {
        // Shared by the help window and the main GUI, so both carry the same title and icon.
        JFrame frame = new JFrame( "Standalone Configuration & Recovery" );
        // Closing either window ends the whole process, including a running Listener.
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        WindowIcon.setApplicationIcon( frame, StandaloneConfiguration.class.getResource( "Config-Manager.ico" ) );
        return frame;
    }

    /**
     * Show the GUI
     * 
     * @throws HeadlessException if the environment does not support a keyboard, display, or mouse
     */
    private void showGUI() throws HeadlessException
    {
        // The native look and feel is optional; on failure the default Swing look is kept.
        try
        {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception e )
        {
            // ignore
        }
        JFrame frame = createFrame();
        Container contentPane = frame.getContentPane();

        TitleBar titleBar = new TitleBar();
        titleBar.setTitle( "Recovery and Configuration for your i-net Clear Reports Server" );
        titleBar.setDescription( "Allows localhost only access to a configuration tool via a separate web application." );
        titleBar.setIcon( ConfigurationImporter.getIcon( "Config_32.png" ) );
        contentPane.add( titleBar, BorderLayout.NORTH );

        JLabel label = new JLabel( "<html><center>" + "<p>This tool is mainly designed "
            + "for configuration recovery purposes.<p>All features from the remote configuration manager are available."
            + "<p style='padding-top: 5px;'><span style='color: #aa0000; font-size: 80%;'>"
            + "Attention: the access is localhost only and does not provide any reporting functionality.</span>" );

        // action for URL copying
        copyAction = new AbstractAction( "Copy URL to clipboard" )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Reads url when the action runs, so it copies whatever address the constructor
                // set last; the action stays disabled until then.
                StringSelection stringSelection = new StringSelection( url );
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents( stringSelection, stringSelection );
            }
        };
        // Kept disabled while url still holds placeholder text; the constructor enables it after
        // the Listener starts.
        copyAction.setEnabled( false );
        JPopupMenu menu = new JPopupMenu();
        menu.add( copyAction );

        // Starts with the placeholder text; the constructor replaces it with the real URL.
        urlLabel = new JLabel( "<html>" + url + "</html>" );
        urlLabel.setFont( new Font( Font.DIALOG, Font.PLAIN, 20 ) );
        urlLabel.setForeground( new Color( 0x41B7 ) );
        urlLabel.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
        // Right-clicking the label opens the menu holding the copy action.
        urlLabel.setComponentPopupMenu( menu );
        urlLabel.addMouseListener( new MouseListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseReleased( MouseEvent e )
            {
                // Not needed.
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void mousePressed( MouseEvent e )
            {
                // Not needed.
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseExited( MouseEvent e )
            {
                // Restores the label without underline; it always uses the current url.
                urlLabel.setText( "<html>" + url + "</html>" );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseEntered( MouseEvent e )
            {
                // The hover underline appears only once url holds a real address, not while the
                // placeholder is shown.
                if( url.startsWith( "http" ) )
                {
                    urlLabel.setText( "<html><u>" + url + "</u></html>" );
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void mouseClicked( MouseEvent e )
            {
                try
                {
                    // Opens the browser only for a left click and only once url is a real address;
                    // other buttons are left to the popup menu.
                    if( e.getButton() == MouseEvent.BUTTON1 && url.startsWith( "http" ) )
                    {
                        new SwingViewerContext( null ).showUrl( url, null );
                    }
                }
                catch( MalformedURLException e1 )
                {
                    // A malformed address is only printed; the window stays open.
                    e1.printStackTrace();
                }
            }
        } );
        JPanel panel = new JPanel();
        panel.setLayout( new GridBagLayout() );
        // The text goes in row 0 with 20 pixels of space below it, and the URL label goes in row
        // 1; both are centered and not stretched.
        panel.add( label, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                  GridBagConstraints.NONE, new Insets( 0, 0, 20, 0 ), 0, 0 ) );
        panel.add( urlLabel, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        Dimension dim = panel.getPreferredSize();
        // Keeps the center panel at least 200 pixels high even when the texts need less.
        dim.height = Math.max( 200, dim.height );
        panel.setPreferredSize( dim );
        contentPane.add( panel, BorderLayout.CENTER );

        JPanel pa = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );
        // Overrides fireActionPerformed so that any activation, by click or by the default-button
        // key, exits with status 0 without going through action listeners.
        JButton shutdown = new JButton( "Shutdown" )
        {
            @Override
            protected void fireActionPerformed( ActionEvent event )
            {
                System.exit( 0 );
            }

        };
        // Making Shutdown the default button means that pressing Enter in the window ends the
        // program.
        frame.getRootPane().setDefaultButton( shutdown );
        pa.add( shutdown );
        contentPane.add( pa, BorderLayout.SOUTH );

        // Packing happens after all parts are added, so the window takes their preferred sizes,
        // including the 200 pixel minimum above.
        frame.pack();
        frame.setLocationRelativeTo( null );
        frame.setVisible( true );
    }

    /**
     * Check if we are running as standalone configuration
     * 
     * @return true if we do
     */
    public static boolean isStandaloneConfiguration()
    {
        // True once the constructor has run in either mode; false for pure command line runs.
        return standaloneConfig;
    }

    /**
     * Returns the configuration that was selected on the command line
     * 
     * @return the preferred configuration or null if there is none
     */
    @Nullable
    public static String getPreferredConfiguration()
    {
        // Null unless -clearreports.preferredconfig was followed by a value.
        return preferredConfiguration;
    }

    /**
     * @param configItem Scope/Name of the new configuration
     * @param importFile The file from which the configuration should be imported
     * @param forceImport set to true if we should replace an existing configuration
     */
    private static void importConfiguration( String configItem, String importFile, boolean forceImport )
    {
        // Validates the arguments in order: name given, file given, slash present, scope known and
        // writeable, name not empty, no clash unless forced, and file readable. Each failure
        // prints a message and returns before anything is changed.
        if( forceImport )
        {
            System.out.println( "Forced import of configuration requested (will overwrite old configuration if necessary)." );
        }
        else
        {
            System.out.println( "Import of configuration requested." );
        }
        // check parameters
        if( configItem == null )
        {
            System.err.println( "The new configuration name must be specified in the format scope/name, e.g. User/myConfig" );
            if( forceImport )
            {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportConfig <name> < file>" );
            }
            else
            {
                System.err.println( "Usage: java -jar ClearReports.jar -importConfig <name> < file>" );
            }
            return;
        }
        if( importFile == null )
        {
            System.err.println( "A properties file must be specified." );
            if( forceImport )
            {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportConfig <name> < file>" );
            }
            else
            {
                System.err.println( "Usage: java -jar ClearReports.jar -importConfig <name> < file>" );
            }
            return;
        }

        // check config name
        int slashIndex;
        // Splits at the first slash, so "User/my/Config" gives scope "User" and name "my/Config".
        // A value without any slash is rejected.
        if( ( slashIndex = configItem.indexOf( '/' ) ) < 0 )
        {
            System.err.println( "The configuration name must be in the format scope/name, e.g. User/myConfig" );
            return;
        }
        String scopeString = configItem.substring( 0, slashIndex );
        String name = configItem.substring( slashIndex + 1 );
        // An unknown scope name yields -1, which checkScopeWriteable reports and rejects.
        int scope = getScope( scopeString );
        // The scope is checked before the name, so "Foo/" reports the scope error rather than the
        // missing name.
        if( !checkScopeWriteable( scope ) )
        {
            return;
        }
        if( name.length() <= 0 )
        {
            System.err.println( "A name for the new configuration must be specified." );
            return;
        }

        // check for existing entry
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // An existing entry blocks a normal import; a forced import goes on and replaces it
        // further down.
        if( configurationManager.get( scope, name ) != null )
        {
            if( !forceImport )
            {
                System.err.println( "A configuration with the name \"" + name + "\" already exists in the scope \""
                    + ConfigurationManager.getScopeName( scope )
                    + "\". Please specify another name,\nor use the command line argument forceImportConfig instead, "
                    + "to overwrite the configuration, e.g.:\n" + "java -jar -forceImportConfig " + configItem + " "
                    + importFile );
                return;
            }
        }

        // check file
        File soureFile = new File( importFile );
        // The file is checked only after the name checks, so no file is opened for an invalid
        // target.
        if( !checkFile( soureFile ) )
        {
            return;
        }

        FileInputStream inputStream = null;
        // backup holds the old configuration's exported bytes for a forced replace; imported
        // records that importFromStream has returned. Together they decide the restore in the
        // finally block.
        byte[] backup = null;
        boolean imported = false;
        try
        {
            inputStream = new FileInputStream( soureFile );
            // remove old entry in case of forced import, a copy is kept to restore it if the import fails
            if( configurationManager.get( scope, name ) != null && forceImport )
            {
                // The old entry is exported to memory before it is deleted, so it can be
                // re-imported if the new import fails.
                ByteArrayOutputStream backupStream = new ByteArrayOutputStream();
                configurationManager.exportToStream( scope, name, backupStream );
                backup = backupStream.toByteArray();
                System.out.println( "Deleting old configuration at " + configItem + "..." );
                configurationManager.delete( scope, name );
            }
            System.out.println( "Importing configuration into " + configItem + "..." );
            configurationManager.importFromStream( scope, name, inputStream );
            // Set right after importFromStream returns; a failure in the steps after this point
            // does not restore the old entry.
            imported = true;
            // Closed here on success; the finally block closes it again, which has no effect on an
            // already closed FileInputStream.
            inputStream.close();
            Configuration importedConfig = configurationManager.get( scope, name );
            // Looks for DLL settings in the newly imported configuration; the note printed below
            // says these are not turned into data sources.
            new ConfigurationImportChecker( true, scope, name, null ).checkForDLLs( importedConfig );

            System.out.print( "The configuration \"" + name + "\" was successfully imported into the scope \""
                + ConfigurationManager.getScopeName( scope ) + "\"" );
            // The user scope belongs to the account running the JVM, so its name is added to the
            // success message.
            if( scope == ConfigurationManager.SCOPE_USER )
            {
                System.out.println( " for the user \"" + System.getProperty( "user.name" ) + "\"." );
            }
            else
            {
                System.out.println( "." );
            }
            System.out.println( "Please note: DLL settings from your properties files haven't been converted to data sources,"
                + " you have to create them manually." );
        }
        catch( SecurityException e )
        {
            System.err.println( "A SecurityException occurred, please check your rights for the selected scope." );
            System.err.println( e.getLocalizedMessage() );
        }
        catch( IOException e )
        {
            System.err.println( "A exception occurred while reading from the specified file." );
            System.err.println( e.getLocalizedMessage() );
        }
        catch( IllegalArgumentException e )
        {
            System.err.println( "Importing failed due to the following problem:" );
            System.err.println( e.getLocalizedMessage() );
        }
        finally
        {
            // Restores only when a backup was taken and the import did not finish. This also
            // covers exceptions that are not caught above, since finally runs for them too.
            if( backup != null && !imported )
            {
                try
                {
                    // A partly created entry under the same name is removed first, so the backup
                    // can be imported into a free slot.
                    if( configurationManager.get( scope, name ) != null )
                    {
                        configurationManager.delete( scope, name );
                    }
                    configurationManager.importFromStream( scope, name, new ByteArrayInputStream( backup ) );
                    System.err.println( "The old configuration at " + configItem + " has been restored." );
                }
                catch( Exception e )
                {
                    System.err.println( "The old configuration at " + configItem + " could not be restored." );
                    System.err.println( e.getLocalizedMessage() );
                }
            }
            // Covers paths where the stream was opened but an exception skipped the close in the
            // try block.
            if( inputStream != null )
            {
                try
                {
                    inputStream.close();
                }
                catch( IOException e )
                {
                    // nop
                }
            }
        }
    }

    /**
     * @param file the file to check
     * @return true if the file exists, is a regular file and is readable
     */
    private static boolean checkFile( File file )
    {
        // Checked in order: exists, is a regular file, is readable. The first failure prints one
        // message, and the result is false.
        if( !file.exists() )
        {
            System.err.println( "A file with the name \"" + file.getName() + "\" does not exist." );
            return false;
        }
        if( !file.isFile() )
        {
            System.err.println( "The specified source file \"" + file.getName() + "\" is not a file." );
            return false;
        }
        if( !file.canRead() )
        {
            System.err.println( "The specified source file \"" + file.getName() + "\" is not readable." );
            return false;
        }
        return true;
    }

    /**
     * check if a scope is writable
     * 
     * @param scope the scope
     * @return true if writable
     */
    private static boolean checkScopeWriteable( int scope )
    {
        // -1 is what getScope returns for a name that matches neither the user nor the system
        // scope.
        if( scope == -1 )
        {
            System.err.println( "Only the import to scope \"" + ConfigurationManager.getScopeName( ConfigurationManager.SCOPE_USER )
                + "\" or \"" + ConfigurationManager.getScopeName( ConfigurationManager.SCOPE_SYSTEM ) + "\" is possible." );
            return false;
        }
        else if( !ConfigurationManager.isWriteable( scope ) )
        {
            System.err.println( "You have no writing rights to scope \"" + ConfigurationManager.getScopeName( scope ) + "\"." );
            return false;
        }
        return true;
    }

    /**
     * check if a scope is readable
     * 
     * @param scope the scope
     * @return true if readable
     */
    private static boolean checkScopeReadable( int scope )
    {
        // Same two-stage check as checkScopeWriteable, but with read rights and export wording.
        if( scope == -1 )
        {
            System.err.println( "Only the export from scope \"" + ConfigurationManager.getScopeName( ConfigurationManager.SCOPE_USER )
                + "\" or \"" + ConfigurationManager.getScopeName( ConfigurationManager.SCOPE_SYSTEM ) + "\" is possible." );
            return false;
        }
        else if( !ConfigurationManager.isReadable( scope ) )
        {
            System.err.println( "You have no rights to read from scope \"" + ConfigurationManager.getScopeName( scope ) + "\"." );
            return false;
        }
        return true;
    }

    /**
     * Return the scope identified by the scope String
     * 
     * @param scopeString scope to test
     * @return ConfigurationManager.SCOPE_SYSTEM or ConfigurationManager.SCOPE_USER or -1 if the scopeString was neither
     */
    private static int getScope( String scopeString )
    {
        // The comparison ignores case, so for example "user" and "USER" both match the user scope
        // name; the user scope is tested first.
        int scope = -1;
        if( scopeString.equalsIgnoreCase( ConfigurationManager.getScopeName( ConfigurationManager.SCOPE_USER ) ) )
        {
            scope = ConfigurationManager.SCOPE_USER;
        }
        else if( scopeString.equalsIgnoreCase( ConfigurationManager.getScopeName( ConfigurationManager.SCOPE_SYSTEM ) ) )
        {
            scope = ConfigurationManager.SCOPE_SYSTEM;
        }
        return scope;
    }

    /**
     * @param scopeString name of the scope to import into
     * @param importFile the XML file with the data sources
     * @param forceImport set to true if we should replace an existing configuration
     */
    private static void importDatasource( String scopeString, String importFile, boolean forceImport )
    {
        // Both operands are required together; unlike importConfiguration, there is no separate
        // message for each.
        if( scopeString == null || importFile == null )
        {
            System.err.println( "The scope as well as the datasource file you wish to import must be specified." );
            if( forceImport )
            {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportDatasource <scope> < file>" );
            }
            else
            {
                System.err.println( "Usage: java -jar ClearReports.jar -importDatasource <scope> < file>" );
            }
            return;
        }
        // The scope here is a bare scope name, with no slash and no configuration name.
        int scope = getScope( scopeString );
        if( !checkScopeWriteable( scope ) )
        {
            return;
        }
        File sourceFile = new File( importFile );
        if( !checkFile( sourceFile ) )
        {
            return;
        }
        try
        {
            // The forced variant replaces data sources with the same name; the normal one adds a
            // second one under a unique name, as the help text says.
            if( forceImport )
            {
                DataSourceConfigurationManager.forceImportDataSourceConfigurations( scope, sourceFile );
            }
            else
            {
                DataSourceConfigurationManager.importDataSourceConfigurations( scope, sourceFile );
            }
        }
        catch( ReportException e )
        {
            // The full stack trace goes to standard error, and the remaining arguments are still
            // processed.
            System.err.println( "Error encountered while importing datasource:" );
            e.printStackTrace( System.err );
        }
    }

    /**
     * Exports the specified configuration to a properties file.
     * 
     * @param configItem in the format scope/name, e.g. User/myConfig.
     * @param exportFile the destination file of the export.
     * @throws SecurityException if the access to the configuration is denied.
     * @throws IOException if the export file can't be created or written.
     */
    private static void exportConfiguration( String configItem, String exportFile ) throws SecurityException, IOException
    {
        // Parses and checks scope/name the same way as importConfiguration, but checks read rights
        // and requires that the entry already exists.
        System.out.println( "Export of configuration requested." );
        // check parameters
        if( configItem == null || exportFile == null )
        {
            System.err.println( "The configuration name (in the format scope/name, e.g. User/myConfig) and a file to export to must be specified." );
            System.err.println( "Usage: java -jar ClearReports.jar -exportConfig <name> < file>" );
            return;
        }
        // check config name
        int slashIndex;
        // Same split at the first slash: "User/myConfig" gives scope "User" and name "myConfig".
        if( ( slashIndex = configItem.indexOf( '/' ) ) < 0 )
        {
            System.err.println( "The configuration name must be in the format scope/name, e.g. User/myConfig" );
            return;
        }
        String scopeString = configItem.substring( 0, slashIndex );
        String name = configItem.substring( slashIndex + 1 );
        int scope = getScope( scopeString );
        if( !checkScopeReadable( scope ) )
        {
            return;
        }
        if( name.length() <= 0 )
        {
            System.err.println( "A name for the configuration must be specified." );
            return;
        }

        // check for existing entry
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        try
        {
            // A SecurityException from get is turned into an access denied message instead of
            // reaching main.
            if( configurationManager.get( scope, name ) == null )
            {
                System.err.println( "The Configuration " + ConfigurationManager.getScopeName( scope ) + "/" + name
                    + " does not exist." );
                return;
            }
        }
        catch( SecurityException e )
        {
            System.err.println( "Access denied for the scope " + ConfigurationManager.getScopeName( scope ) + "." );
            return;
        }
        // The FileOutputStream creates or truncates the target only after every check has passed;
        // an IOException or SecurityException from this line reaches main, which prints its
        // message.
        configurationManager.exportToStream( scope, name, new FileOutputStream( new File( exportFile ) ) );
    }

    /**
     * Lists all existing configurations.
     */
    private static void listConfigurations()
    {
        // Prints the system scope first, then the user scope, each under its own heading with one
        // configuration name per line.
        System.out.println( "System Scope" );
        System.out.println( "------------" );
        listConfigs( ConfigurationManager.SCOPE_SYSTEM );
        System.out.println();
        System.out.println( "User Scope" );
        System.out.println( "----------" );
        listConfigs( ConfigurationManager.SCOPE_USER );
    }

    private static void listConfigs( int scope )
    {
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // Lists every configuration that getAll returns for the scope; an empty array prints only
        // the heading.
        Configuration[] configs = configurationManager.getAll( scope );
        for( Configuration configuration : configs )
        {
            System.out.println( configuration.getName() );
        }
    }
}
