/*
 * Command-line tool that either imports, exports or lists stored configurations and imports data
 * source files, or starts a configuration service and shows where to reach it. main reads the
 * arguments in one pass and runs each import, export, list or help action as it meets it. It
 * starts the service only when there are no arguments or when the preferred-config or client-IP
 * flag appears. The constructor sets the static standalone flag and starts a Listener with the
 * settings from createConfigProperties. It then either shows a Swing window with a clickable
 * address or, when a client IP was given, prints the address to the console. main must store the
 * static preferred configuration and client IP before the constructor runs, and static getters
 * return them. The import and export helpers share the parsing of the scope/name form, the
 * scope-rights checks and the source-file checks.
 */
package com.inet.report;

import com.inet.lib.swing.WindowIcon;
import com.inet.lib.swing.control.TitleBar;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.inet.report.config.gui.swing.ConfigurationImporter;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionHolder;
import com.inet.report.permissions.PermissionSerializer;
import com.inet.report.permissions.SystemPermissions;
import com.inet.viewer.SwingViewerContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Starts the configuration in standalone mode.
 */
public class StandaloneConfiguration
{

    /**
     * Set to true by the constructor and not reset anywhere in this class;
     * isStandaloneConfiguration returns it.
     */
    private static boolean standaloneMode;

    /**
     * Value given after -clearreports.preferredconfig; stays null unless that flag is followed by
     * a value.
     */
    private static String preferredConfig;

    /**
     * Address given after -client.ip. When set, the constructor builds no window and prints the
     * address instead, and createConfigProperties writes it as the remote interface IP filter.
     */
    private static String clientIp;

    /**
     * Created by the constructor in both branches; the port it reports becomes part of the
     * configuration manager address.
     */
    private Listener listener;

    /**
     * Text of urlLabel: a status message until the listener is running, then the full http
     * address. The mouse handlers test its "http" prefix to decide whether hover and click do
     * anything.
     */
    private String url;

    /**
     * Created only by showRecoveryFrame, so it stays null in the console branch, where no window
     * is built.
     */
    private JLabel urlLabel;

    /**
     * @throws Exception thrown from ClearReports internals
     */
    private StandaloneConfiguration() throws Exception
    {
        // Set before the Listener is created, so the flag is already true while the listener
        // starts.
        standaloneMode = true;
        if( clientIp == null )
        {
            // Placeholder shown until the port is known; it does not start with "http", so
            // hovering over or clicking the label does nothing yet.
            url = "Starting configuration ...";
            try
            {
                // The window is built before the listener starts, and it must exist before the
                // label text is replaced below. In a headless environment the JFrame constructor
                // throws HeadlessException.
                showRecoveryFrame();
            }
            catch( HeadlessException ex )
            {
                System.out.println();
                System.out.println( "You are using i-net Clear Reports - Standalone Configuration in an" );
                System.out.println( "environment that does not support a keyboard, display, or mouse." );
                System.out.println( "Use the command line parameter '-help' to see the help for more details." );
                // Exit code 1 marks the failure; without the exit the code would go on to line up
                // text on urlLabel, which was never created.
                System.exit( 1 );
            }
            listener = new Listener( true, createConfigProperties() );
            url = "http://127.0.0.1:" + listener.getPort() + "/public/remote/configmanager";
            // Replacing the placeholder with the http address also turns on the underline and
            // click handling of the label's mouse listener.
            urlLabel.setText( "<html>" + url + "</html>" );
            // Passes the address to showUrl once at start; clicking the label later repeats the
            // same call.
            new SwingViewerContext( null ).showUrl( url, null );
        }
        else
        {
            // Starts the listener with no window and calls showUrl nowhere, so the user has to
            // connect from the client, as printed below.
            listener = new Listener( true, createConfigProperties() );
            System.out.println();
            System.out.println( "Connect the configuration manager using:" );
            System.out.println( "http://" + InetAddress.getLocalHost().getHostName() + ":" + listener.getPort() + "/public/remote/configmanager" );
            System.out.println( "from the client " + clientIp );
        }

    }

    /**
     * @param args the command line arguments; without arguments the standalone configuration is started
     * @throws Exception thrown from ClearReports internals
     */
    public static void main( String[] args ) throws Exception
    {
        // check launch flags and enable UI launch if the flags are not this
        boolean launchGui = true;
        if( args.length >= 1 )
        {
            // interpret the launch flags
            launchGui = false;
            // Actions run in the order they are given. The import and export branches read their
            // values without advancing k, so the loop visits those values again; being past index
            // 0 and matching no flag, they are passed over.
            for( int k = 0; k < args.length; k++ )
            {
                if( args[k].equalsIgnoreCase( "-importConfig" ) || args[k].equalsIgnoreCase( "-forceImportConfig" ) )
                {
                    String config = null;
                    String fileName = null;
                    // Both values are taken only when two more arguments follow. For example, with
                    // k = 0 and three arguments, 3 >= 3 passes. Otherwise both stay null and the
                    // import method prints its usage text.
                    if( args.length >= k + 3 )
                    {
                        config = args[k + 1];
                        fileName = args[k + 2];
                    }
                    // The force variant is chosen by comparing the same argument a second time,
                    // ignoring case.
                    importConfiguration( config, fileName, args[k].equalsIgnoreCase( "-forceImportConfig" ) );
                }
                else if( args[k].equalsIgnoreCase( "-importDatasource" ) || args[k].equalsIgnoreCase( "-forceImportDatasource" ) )
                {
                    String scope = null;
                    String fileName = null;
                    if( args.length >= k + 3 )
                    {
                        scope = args[k + 1];
                        fileName = args[k + 2];
                    }
                    // Same two-value rule as the configuration import, here a scope name followed
                    // by an XML file.
                    importDataSource( scope, fileName, args[k].equalsIgnoreCase( "-forceImportDatasource" ) );
                }
                else if( args[k].equalsIgnoreCase( "-listConfigurations" ) )
                {
                    listConfigurations();
                }
                else if( args[k].equalsIgnoreCase( "-exportConfig" ) )
                {
                    String config = null;
                    String fileName = null;
                    if( args.length >= k + 3 )
                    {
                        config = args[k + 1];
                        fileName = args[k + 2];
                    }
                    // Errors from the export, file errors included, print only their message, and
                    // the loop goes on with the later arguments.
                    try
                    {
                        exportConfiguration( config, fileName );
                    }
                    catch( Exception e )
                    {
                        System.err.println( e.getMessage() );
                    }
                }
                else if( args[k].equals( "-clearreports.preferredconfig" ) )
                {
                    // Unlike the import and export flags, this flag name is matched
                    // case-sensitively. k is advanced past the value so the value is not read as a
                    // flag.
                    k++;
                    if( k < args.length )
                    {
                        preferredConfig = args[k];
                    }
                    // Choosing a configuration also starts the service, even after other actions
                    // in the same call.
                    launchGui = true;
                }
                else if( args[k].equals( "-client.ip" ) )
                {
                    k++;
                    if( k < args.length )
                    {
                        clientIp = args[k];
                    }
                    // A client IP also starts the service, which then takes the console branch of
                    // the constructor.
                    launchGui = true;
                }
                else if( args[k].equals( "-help" ) || args[k].equals( "--help" ) )
                {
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
                    System.out.println( "Press key for the next section..." );
                    // Waits for a key between the two help pages; the byte read is discarded.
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
                    System.out.println( "-client.ip                       | The IP address (IPv4 or IPv6) of the   " );
                    System.out.println( "                                 | client that will be able to connect to " );
                    System.out.println( "                                 | the standalone configuration.          " );
                    System.out.println( "                                 | This is useful for headless server.    " );
                    System.out.println( "                                 | The default value is 127.0.0.1.        " );
                    System.out.println( "" );
                    System.out.println( "java -cp core/ClearReports.jar com.inet.report.StandaloneConfiguration    " );
                    System.out.println( "-clearreports.preferredconfig User/Default -client.ip <ip-address>        " );
                }
                else if( k == 0 )
                {
                    // Only an unknown first argument is reported; unknown later arguments are
                    // passed over silently.
                    System.out.println( "Invalid argument: " + args[k] + ", open the help with -help" );
                }
            }
        }
        // Runs after all arguments are handled, so preferredConfig and clientIp are already set
        // when the constructor reads clientIp.
        if( launchGui )
        {
            new StandaloneConfiguration();
        }
    }

    /**
     * Builds the settings the Listener starts with: system and report permission management
     * switched on, the guest user allowed into the configuration manager and data source modules,
     * an empty report permission list, remote interface and guest access enabled, and an IP filter
     * when a client IP was given.
     */
    private Properties createConfigProperties()
    {
        Properties properties = new Properties();

        // System permissions - grant some permissions to guest user
        SystemPermissions sysPer = new SystemPermissions();
        sysPer.setPermission( new PermissionHolder( "guest", PermissionHolder.TYPE.USER ), Permission.MODULE_CONFIGURATIONMANAGER, "true" );
        sysPer.setPermission( new PermissionHolder( "guest", PermissionHolder.TYPE.USER ), Permission.MODULE_DATASOURCE, "true" );
        // Both module grants for the guest user end up in this one serialized value, because
        // setProperty takes only strings.
        properties.setProperty( ConfigKey.SYSTEMPERMISSIONS.getKey(), PermissionSerializer.serialize( sysPer ) );
        properties.setProperty( ConfigKey.SYSTEMPERMISSION_ENABLED.getKey(), "true" );

        // report permissions - empty, but enable permission management
        properties.setProperty( ConfigKey.PERMISSION.getKey(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reportpermissions/>" );
        properties.setProperty( ConfigKey.PERMISSION_ENABLED.getKey(), "true" );

        // we need remote access
        properties.setProperty( ConfigKey.REMOTEINTERFACE_ENABLED.getKey(), "true" );
        // we need to allow guest access to the internal config manager
        properties.setProperty( ConfigKey.PERMISSION_GUEST_ACTIVATED.getKey(), "true" );
        // Only the console branch has a clientIp, so the filter key is written only there, holding
        // that single address.
        if( clientIp != null )
        {
            properties.setProperty( ConfigKey.REMOTE_INTERFACE_IPFILTER.getKey(), clientIp );
        }

        properties.setProperty( ConfigKey.LOG_LEVEL.getKey(), "4" );
        return properties;
    }

    /**
     * Builds and shows the window: a fixed explanation, the clickable address label and a Shutdown
     * button. It reads the url field when it creates urlLabel, so the constructor sets url before
     * calling it.
     */
    private void showRecoveryFrame() throws HeadlessException
    {
        try
        {
            // If the system look and feel cannot be set, the default one stays, and the empty
            // catch lets the window open anyway.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch( Exception e )
        {//ignore, we use default l&f

        }
        JFrame frame = new JFrame( "Standalone Configuration & Recovery" );
        // Closing the window ends the whole process, including the running listener.
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        WindowIcon.setApplicationIcon( frame, getClass().getResource( "Config-Manager.ico" ) );

        Container pane = frame.getContentPane();

        TitleBar title = new TitleBar();
        title.setTitle( "Recovery and Configuration for your i-net Clear Reports Server" );
        title.setDescription( "Allows localhost only access to a configuration tool via a separate web application." );
        title.setIcon( ConfigurationImporter.getIcon( "Config_32.png" ) );
        pane.add( title, BorderLayout.NORTH );

        JLabel label = new JLabel( "<html><center><p>This tool is mainly designed for configuration recovery purposes."
                + "<p>All features from the remote configuration manager are available." + "<p style='padding-top: 5px;'>"
                + "<span style='color: #aa0000; font-size: 80%;'>Attention: the access is localhost only and does not provide any reporting functionality.</span>" );
        // Starts with the placeholder text; the constructor replaces it once the port is known.
        urlLabel = new JLabel( "<html>" + url + "</html>" );
        urlLabel.setFont( new Font( Font.DIALOG, Font.PLAIN, 20 ) );
        urlLabel.setForeground( new Color( 0x41b7 ) );
        urlLabel.setCursor( new Cursor( Cursor.HAND_CURSOR ) );
        // Hovering underlines the address and a click opens it, but only once url holds an http
        // address; leaving the label restores the plain text. Pressed and released events are
        // ignored.
        urlLabel.addMouseListener( new MouseListener()
        {
            @Override
            public void mouseReleased( MouseEvent e )
            {

            }

            @Override
            public void mousePressed( MouseEvent e )
            {

            }

            @Override
            public void mouseExited( MouseEvent e )
            {
                urlLabel.setText( "<html>" + url + "</html>" );
            }

            @Override
            public void mouseEntered( MouseEvent e )
            {
                if( url.startsWith( "http" ) )
                {
                    urlLabel.setText( "<html><u>" + url + "</u></html>" );
                }
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {
                try
                {
                    // Opens the same address as the constructor did; a MalformedURLException is
                    // only printed as a stack trace.
                    if( url.startsWith( "http" ) )
                    {
                        new SwingViewerContext( null ).showUrl( url, null );
                    }
                }
                catch( MalformedURLException e1 )
                {
                    e1.printStackTrace();
                }
            }
        } );

        JPanel del = new JPanel();
        del.setLayout( new GridBagLayout() );
        del.add( label, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 20, 0 ), 0, 0 ) );
        del.add( urlLabel, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Keeps the centre panel at least 200 pixels high; for example, a preferred height of 150
        // becomes 200, while 260 stays 260.
        Dimension d = del.getPreferredSize();
        d.height = Math.max( 200, d.height );
        del.setPreferredSize( d );
        pane.add( del, BorderLayout.CENTER );

        JPanel buttonBar = new JPanel( new FlowLayout( FlowLayout.RIGHT, 10, 10 ) );

        // Overriding fireActionPerformed makes every activation, by click or by Enter through the
        // default button, end the process with status 0, which also stops the listener.
        JButton close = new JButton( "Shutdown" )
        {
            @Override
            protected void fireActionPerformed( ActionEvent event )
            {
                System.exit( 0 );
            }
        };
        frame.getRootPane().setDefaultButton( close );
        buttonBar.add( close );
        pane.add( buttonBar, BorderLayout.SOUTH );

        // pack sizes the frame from the preferred sizes set above, and a null reference component
        // centres it on the screen.
        frame.pack();
        frame.setLocationRelativeTo( null );
        frame.setVisible( true );
    }

    /**
     * Returns whether the configuration is just started in standalone mode.
     *
     * @return true if configuration is started in standalone mode
     */
    public static boolean isStandaloneConfiguration()
    {
        return standaloneMode;
    }

    /**
     * Returns the IP (IPv4 or IPv6) number of the client that should be
     * able to connect to the standalone configuration.
     *
     * @return IP of the Client that can connect, <code>null</code> if it is not specified.
     */
    public static String getClientIP()
    {
        return clientIp;
    }

    /**
     * Get the name of the configuration selected on the command line.
     *
     * @return name of the preferred configuration, <code>null</code> if it is not specified.
     */
    @Nullable
    public static String getPreferredConfiguration()
    {
        return preferredConfig;
    }

    /**
     * Imports a properties file as the configuration scope/name. Checks run in this order: name
     * given, file given, name contains '/', scope known and writable, short name not empty, name
     * not taken unless forced, file readable. The first failed check prints a message and returns
     * without changing anything.
     */
    private static void importConfiguration( String name, String fileName, boolean force )
    {
        if( force )
        {
            System.out.println( "Forced import of configuration requested (will overwrite old configuration if necessary)." );
        }
        else
        {
            System.out.println( "Import of configuration requested." );
        }

        if( name == null )
        {
            System.err.println( "The new configuration name must be specified in the format scope/name, e.g. User/myConfig" );
            if( force )
            {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportConfig <name> < file>" );
            }
            else
            {
                System.err.println( "Usage: java -jar ClearReports.jar -importConfig <name> < file>" );
            }
            return;
        }
        if( fileName == null )
        {
            System.err.println( "A properties file must be specified." );
            if( force )
            {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportConfig <name> < file>" );
            }
            else
            {
                System.err.println( "Usage: java -jar ClearReports.jar -importConfig <name> < file>" );
            }

            return;
        }
        // Splits at the first '/': "User/myConfig" gives scope "User" and name "myConfig", and
        // "User/a/b" gives name "a/b".
        int pos = name.indexOf( '/' );
        if( pos < 0 )
        {
            System.err.println( "The configuration name must be in the format scope/name, e.g. User/myConfig" );
            return;
        }
        String scope = name.substring( 0, pos );
        String shortName = name.substring( pos + 1 );
        // An unknown scope gives -1, which checkWriteScope rejects before the short name is looked
        // at.
        int j = scopeFromName( scope );
        if( !checkWriteScope( j ) )
        {
            return;
        }
        // Catches input such as "User/", where nothing follows the slash.
        if( shortName.length() <= 0 )
        {
            System.err.println( "A name for the new configuration must be specified." );
            return;
        }
        ConfigurationManager cmanager = ConfigurationManager.getInstance();
        // Without force an existing configuration is left untouched; with force it is replaced
        // further down.
        if( cmanager.get( j, shortName ) != null && !force )
        {
            System.err.println( "A configuration with the name \"" + shortName + "\" already exists in the scope \"" + ConfigurationManager.getScopeName( j )
                    + "\". Please specify another name,"
                    + "\nor use the command line argument forceImportConfig instead, to overwrite the configuration, e.g.:" + "\njava -jar -forceImportConfig " + name
                    + " " + fileName );
            return;
        }
        File fileToImport = new File( fileName );
        if( !checkSourceFile( fileToImport ) )
        {
            return;
        }
        // backup stays null unless a forced import replaces an existing configuration. imported
        // turns true only after importFromStream returns. The finally block uses both to decide
        // whether to restore.
        FileInputStream fis = null;
        byte[] backup = null;
        boolean imported = false;
        try
        {
            fis = new FileInputStream( fileToImport );
            // The old configuration is deleted only after the file has been opened, so an
            // unreadable file leaves it in place. If the import then fails, the old configuration
            // is restored from a copy kept in memory.
            if( cmanager.get( j, shortName ) != null && force )
            {
                ByteArrayOutputStream backupStream = new ByteArrayOutputStream();
                cmanager.exportToStream( j, shortName, backupStream );
                backup = backupStream.toByteArray();
                System.out.println( "Deleting old configuration at " + name + "..." );
                cmanager.delete( j, shortName );
            }
            System.out.println( "Importing configuration into " + name + "..." );
            cmanager.importFromStream( j, shortName, fis );
            // Set right after the import call, so failures in the DLL check or in the messages
            // below do not trigger a restore.
            imported = true;
            // Closed here so the file is released before the checks run; the finally block closes
            // it again for the paths where an exception skipped this line.
            fis.close();
            Configuration newConfig = cmanager.get( j, shortName );
            // Checks the configuration as read back from the manager for DLL settings, rather than
            // the raw file.
            ConfigurationImportChecker checker = new ConfigurationImportChecker( true, j, shortName, null );
            checker.checkForDLLs( newConfig );

            System.out.print( "The configuration \"" + shortName + "\" was successfully imported into the scope \"" + ConfigurationManager.getScopeName( j ) + "\"" );
            // 2 is the user scope
            if( j == 2 )
            {
                System.out.println( " for the user \"" + System.getProperty( "user.name" ) + "\"." );
            }
            else
            {
                System.out.println( "." );
            }

            System.out.println(
                    "Please note: DLL settings from your properties files haven't been converted to data sources, you have to create them manually." );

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
            // Restores only when a backup was taken and the import did not finish, for example a
            // forced import whose file raised IOException partway through.
            if( backup != null && !imported )
            {
                try
                {
                    // A partly written configuration may exist after the failed import, so it is
                    // removed before the backup is imported under the same name.
                    if( cmanager.get( j, shortName ) != null )
                    {
                        cmanager.delete( j, shortName );
                    }
                    cmanager.importFromStream( j, shortName, new ByteArrayInputStream( backup ) );
                    System.err.println( "The old configuration at " + name + " has been restored." );
                }
                catch( Exception e )
                {
                    System.err.println( "The old configuration at " + name + " could not be restored." );
                    System.err.println( e.getLocalizedMessage() );
                }
            }
            if( fis != null )
            {
                try
                {
                    fis.close();
                }
                catch( IOException e )
                {//ignore, nothing to recover
                }
            }
        }
    }

    /**
     * Checks in order that the file exists, that it is a regular file and that it is readable, and
     * reports only the first failure; a directory, for example, passes the first check and fails
     * the second.
     */
    private static boolean checkSourceFile( File fileToImport )
    {
        if( !fileToImport.exists() )
        {
            System.err.println( "A file with the name \"" + fileToImport.getName() + "\" does not exist." );
            return false;
        }
        if( !fileToImport.isFile() )
        {
            System.err.println( "The specified source file \"" + fileToImport.getName() + "\" is not a file." );
            return false;
        }
        if( !fileToImport.canRead() )
        {
            System.err.println( "The specified source file \"" + fileToImport.getName() + "\" is not readable." );
            return false;
        }
        return true;
    }

    /**
     * Rejects -1, which scopeFromName returns for unknown names, and any scope the manager reports
     * as not writable, printing the reason for each.
     */
    private static boolean checkWriteScope( int scope )
    {
        if( scope == -1 )
        {
            System.err.println( "Only the import to scope \"" + ConfigurationManager.getScopeName( 2 ) + "\" or \""
                    + ConfigurationManager.getScopeName( 1 ) + "\" is possible." );
            return false;
        }
        if( !ConfigurationManager.isWriteable( scope ) )
        {
            System.err.println( "You have no writing rights to scope \"" + ConfigurationManager.getScopeName( scope ) + "\"." );
            return false;
        }
        return true;
    }

    /**
     * Read-side counterpart of checkWriteScope, used by the export.
     */
    private static boolean checkReadScope( int scope )
    {
        if( scope == -1 )
        {
            System.err.println( "Only the export from scope \"" + ConfigurationManager.getScopeName( 2 ) + "\" or \""
                    + ConfigurationManager.getScopeName( 1 ) + "\" is possible." );
            return false;
        }
        if( !ConfigurationManager.isReadable( scope ) )
        {
            System.err.println( "You have no rights to read from scope \"" + ConfigurationManager.getScopeName( scope ) + "\"." );
            return false;
        }
        return true;
    }

    // maps a scope name to 2 (user scope), 1 (system scope) or -1 if unknown
    private static int scopeFromName( String name )
    {
        // Compares the name with the manager's names for scopes 2 and 1, ignoring case; any other
        // name keeps -1.
        int j = -1;
        if( name.equalsIgnoreCase( ConfigurationManager.getScopeName( 2 ) ) )
        {
            j = 2;
        }
        else if( name.equalsIgnoreCase( ConfigurationManager.getScopeName( 1 ) ) )
        {
            j = 1;
        }
        return j;
    }

    /**
     * Here the scope comes as its own argument rather than inside scope/name. After the same scope
     * and file checks, the whole file goes to either the force or the normal data source import.
     */
    private static void importDataSource( String scopeName, String fileName, boolean force )
    {
        if( scopeName == null || fileName == null )
        {
            System.err.println( "The scope as well as the datasource file you wish to import must be specified." );
            if( force )
            {
                System.err.println( "Usage: java -jar ClearReports.jar -forceImportDatasource <scope> < file>" );
            }
            else
            {
                System.err.println( "Usage: java -jar ClearReports.jar -importDatasource <scope> < file>" );
            }

            return;
        }

        int scope = scopeFromName( scopeName );
        if( !checkWriteScope( scope ) )
        {
            return;
        }
        File fileToImport = new File( fileName );
        if( !checkSourceFile( fileToImport ) )
        {
            return;
        }

        try
        {
            if( force )
            {
                DataSourceConfigurationManager.forceImportDataSourceConfigurations( scope, fileToImport );
            }
            else
            {
                DataSourceConfigurationManager.importDataSourceConfigurations( scope, fileToImport );
            }
        }
        catch( ReportException e )
        {
            // A ReportException is printed with its stack trace; other exceptions propagate to
            // main, which does not catch them for this flag.
            System.err.println( "Error encountered while importing datasource:" );
            e.printStackTrace( System.err );
        }
    }

    /**
     * Writes the named configuration to a file. It parses scope/name as the import does but checks
     * read rights instead of write rights. Stream errors propagate to main, which prints only
     * their message.
     */
    private static void exportConfiguration( String name, String fileName ) throws SecurityException, IOException
    {
        System.out.println( "Export of configuration requested." );

        if( name == null || fileName == null )
        {
            System.err.println( "The configuration name (in the format scope/name, e.g. User/myConfig) and a file to export to must be specified." );
            System.err.println( "Usage: java -jar ClearReports.jar -exportConfig <name> < file>" );
            return;
        }

        int pos = name.indexOf( '/' );
        if( pos < 0 )
        {
            System.err.println( "The configuration name must be in the format scope/name, e.g. User/myConfig" );
            return;
        }

        String scope = name.substring( 0, pos );
        String shortName = name.substring( pos + 1 );
        int j = scopeFromName( scope );
        if( !checkReadScope( j ) )
        {
            return;
        }
        if( shortName.length() <= 0 )
        {
            System.err.println( "A name for the configuration must be specified." );
            return;
        }
        ConfigurationManager cmanager = ConfigurationManager.getInstance();

        try
        {
            // A SecurityException from this lookup becomes an access message; one thrown by the
            // export itself propagates.
            if( cmanager.get( j, shortName ) == null )
            {
                System.err.println( "The Configuration " + ConfigurationManager.getScopeName( j ) + "/" + shortName + " does not exist." );
                return;
            }
        }
        catch( SecurityException e )
        {
            System.err.println( "Access denied for the scope " + ConfigurationManager.getScopeName( j ) + "." );
            return;
        }

        // The output file is created, or overwritten, only after all the checks have passed.
        cmanager.exportToStream( j, shortName, new FileOutputStream( new File( fileName ) ) );
    }

    /**
     * Prints the names in scope 1 under a System heading, then those in scope 2 under a User
     * heading.
     */
    private static void listConfigurations()
    {
        System.out.println( "System Scope" );
        System.out.println( "------------" );
        printConfigurations( 1 );

        System.out.println();

        System.out.println( "User Scope" );
        System.out.println( "----------" );
        printConfigurations( 2 );
    }

    private static void printConfigurations( int scope )
    {
        for( Configuration c : ConfigurationManager.getInstance().getAll( scope ) )
        {
            System.out.println( c.getName() );
        }
    }
}
