package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.control.InitializableControlPanel;
import com.inet.lib.swing.control.Message;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.gui.swing.ConfigurationImporter;
import com.inet.report.config.structure.MsgAdmin;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * A Panel to manage and configure the data source configurations.
 * 
 */
public class DataSourceManager extends InitializableControlPanel implements ActionListener
{

    /** i18n resource. **/
    private static DialogUtils dialogMsg = DialogUtils.getInstance( Locale.getDefault() );

    /** i18n resource. **/
    private String description = dialogMsg.getMsg( "dsm.description" );

    /** i18n resource. **/
    private String warning = MsgAdmin.getInstance().getMsg( "config_select.warning" );

    /** The tabs with the datasource editors. **/
    private JTabbedPane editorTabs;

    /** the selected configuration. **/
    private DataSourceConfiguration selectedConfiguration;

    /**
     * Create a new instance.
     * 
     * @param toSelect the configuration to select.
     * @param init true if the gui is wanted now.
     */
    public DataSourceManager( DataSourceConfiguration toSelect, boolean init )
    {
        // The title comes from a static field because instance fields are not yet initialized
        // while the super constructor argument is evaluated.
        super( dialogMsg.getMsg( "dsm.name" ) );
        this.selectedConfiguration = toSelect;
        if( init )
        {
            // With init false, the GUI is built later by an explicit init() call.
            init();
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void init()
    {
        // The synchronized check of isInit makes sure the GUI is built only once, even with
        // concurrent calls.
        if( !isInit() )
        {
            setInit();
            initGui();
        }
    }

    /**
     * Init the gui.
     */
    private void initGui()
    {
        setLayout( new BorderLayout() );

        editorTabs = new JTabbedPane();
        editorTabs.setName( "dsm.tabs" );

        //add some lists: system, user and temporary scope
        addDataSourceEditor( "dsm.systemtab", 1 );
        // Each scope gets a tab only if it is readable, so there may be fewer than three tabs.
        addDataSourceEditor( "dsm.usertab", 2 );
        addDataSourceEditor( "dsm.temptab", 4 );

        editorTabs.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        add( editorTabs, BorderLayout.CENTER );

        //select the wanted tab
        if( selectedConfiguration == null )
        {
            // With no configuration to select, the first tab stays selected.
            return;
        }
        // Searching from the last tab means the last editor that finds the configuration wins. For
        // example, temporary wins over user, and user wins over system.
        for( int i = editorTabs.getTabCount() - 1; i >= 0; --i )
        {
            DataSourceEditor listPanel = (DataSourceEditor)editorTabs.getComponentAt( i );
            if( listPanel.selectConfiguration( selectedConfiguration ) )
            {
                editorTabs.setSelectedComponent( listPanel );
                return;
            }
        }
    }

    /**
     * Create a new DataSourceEditor and add it to the tabpaned.
     * 
     * @param name i18n resource string identifier for title.
     * @param type configuration type.
     */
    private void addDataSourceEditor( String name, int type )
    {
        // Scopes that cannot be read get no tab at all.
        if( !DataSourceConfigurationManager.isReadable( type ) )
        {
            return;
        }
        DataSourceEditor listPanel = new DataSourceEditor( type, false );
        listPanel.setName( name );
        listPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        // The user scope title gets the login name appended, for example "User (alice)".
        editorTabs.add( dialogMsg.getMsg( name )
                + ( type == 2 ? " (" + System.getProperty( "user.name" )
                        + ")" : "" ), listPanel );
        listPanel.addActionListener( this );
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        Object src = e.getSource();
        if( src instanceof DataSourceEditor )
        {
            DataSourceEditor list = (DataSourceEditor)src;
            // Any event from an editor opens its selected configuration for editing.
            list.editConfiguration();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Icon getIcon()
    {
        return ConfigurationImporter.getIcon( "datasource_32.png" );
    }

    /**
     * {@inheritDoc}
     */
    public Message verify( boolean fast )
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public void commit()
    {
    }

    /**
     * {@inheritDoc}
     */
    public String help()
    {
        return "DatabaseConfiguration";
    }

    /**
     * Check if loaded from remote, i.e. this class comes from a jar loaded over http.
     * 
     * @return true when loaded from remote.
     */
    private boolean isRemote()
    {
        Class c = DataSourceManager.class;
        // This is the URL of this class file. It uses a jar: URL when the class comes from a jar.
        URL classURL = c.getResource( c.getSimpleName() + ".class" );
        URLConnection connection = null;
        try
        {
            // On IOException the connection stays null and the class counts as local.
            connection = classURL.openConnection();
        }
        catch( IOException e )
        {
            // Do nothing
        }
        // instanceof is also false for null, which covers a failed openConnection.
        if( !( connection instanceof JarURLConnection ) )
        {
            return false;
        }
        JarURLConnection urlConnection = (JarURLConnection)connection;
        URL jarURL = urlConnection.getJarFileURL();
        // startsWith("http") matches both http and https.
        return jarURL.getProtocol().startsWith( "http" );
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.inet.lib.swing.control.InitializableControlPanel#getDescription()
     */
    public String getDescription()
    {
        // The remote warning is appended to the description only when the jar was loaded over
        // http(s).
        if( isRemote() )
        {
            return description + " " + warning;
        }
        else
        {
            return description;
        }
    }

}
