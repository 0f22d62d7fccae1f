/*
 * Builds a control panel with one DataSourceEditor tab per readable configuration scope. When it
 * is given a configuration, it opens the tab whose editor can select that configuration. The
 * layout is built lazily by init, which runs once whether it is called from the constructor or
 * later. Actions from any tab's editor call editConfiguration2 on that editor. Verification and
 * commit do nothing, and the description gains a warning when this class was loaded from a jar
 * served over http or https.
 */
package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.control.InitializableControlPanel;
import com.inet.lib.swing.control.Message;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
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
import javax.swing.ImageIcon;
import javax.swing.JTabbedPane;

/**
 * Manages all data source configurations
 *
 */
public class DataSourceManager extends InitializableControlPanel implements ActionListener
{
    /**
     * Static, so it is resolved once for the default locale when the class loads; the field
     * initializers below depend on it.
     */
    private static DialogUtils dialogUtils = DialogUtils.getInstance(Locale.getDefault());

    private String description = dialogUtils.getMsg("dsm.description");

    private String warningMessage = MsgAdmin.getInstance().getMsg("config_select.warning");

    private JTabbedPane tabs;

    /**
     * Configuration to preselect once the layout is built; null selects none.
     */
    private DataSourceConfiguration configuration;

    /**
     * Constructor
     * 
     * @param dsc the DataSourceConfiguration to be selected	
     * @param init the init state	
     */
    public DataSourceManager( DataSourceConfiguration dsc, boolean init )
    {
        super( dialogUtils.getMsg( "dsm.name" ) );
        this.configuration = dsc;
        // With false the panel stays empty until init is called.
        if( init )
        {
            init();
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void init()
    {
        // The guard together with synchronized makes buildLayout run at most once, even when init
        // is called repeatedly or from several threads.
        if( !isInit() )
        {
            setInit();
            buildLayout();
        }
    }

    /**
     * construct the dialog
     */
    private void buildLayout()
    {
        setLayout( new BorderLayout() );
        tabs = new JTabbedPane();
        tabs.setName( "dsm.tabs" );
        // Scopes 1, 2 and 4 are paired with the system, user and temporary tab keys; addTab skips
        // any scope that is not readable, so there may be fewer than three tabs.
        addTab( "dsm.systemtab", 1 );
        addTab( "dsm.usertab", 2 );
        addTab( "dsm.temptab", 4 );
        tabs.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        add( tabs, BorderLayout.CENTER );

        if( configuration != null )
        {
            // Searches from the last tab to the first, so if several editors accept the
            // configuration the one latest in tab order wins; e.g. with all three tabs it tries
            // temporary, then user, then system.
            for( int i = tabs.getTabCount() - 1; i >= 0; i-- )
            {
                // The cast holds because addTab is the only place tabs are added, and it always
                // adds a DataSourceEditor.
                DataSourceEditor componentAt = (DataSourceEditor)tabs.getComponentAt( i );
                if( componentAt.selectConfiguration( configuration ) )
                {
                    tabs.setSelectedComponent( componentAt );
                    // Stops at the first match; if no tab matches, the default tab selection
                    // stays.
                    return;
                }
            }
        }
    }

    private void addTab( String key, int scope )
    {
        // An unreadable scope gets no tab and no listener.
        if( !DataSourceConfigurationManager.isReadable( scope ) )
        {
            return;
        }
        DataSourceEditor editor = new DataSourceEditor( scope, false );
        editor.setName( key );
        editor.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        // the user scope tab shows the name of the current user
        tabs.add( dialogUtils.getMsg( key ) + ( scope == 2 ? " (" + System.getProperty( "user.name" ) + ")" : "" ), editor );
        // Editor actions are routed to actionPerformed below.
        editor.addActionListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object source = e.getSource();
        // Only editor events are handled; each one opens editing of that editor's configuration
        // through editConfiguration2.
        if( source instanceof DataSourceEditor )
        {
            ( (DataSourceEditor)source ).editConfiguration2();
        }
    }

    /**
     * {@inheritDoc}
     */
    public Icon getIcon()
    {
        // Absolute classpath path; a missing resource yields null instead of an icon.
        URL resource = getClass().getResource( "/com/inet/report/config/icons/datasource_32.png" );
        if( resource == null )
        {
            return null;
        }
        return new ImageIcon( resource );
    }

    /**
     * {@inheritDoc}
     */
    public Message verify( boolean onCommit )
    {
        // Accepts in every case: no message is returned, whatever onCommit is.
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
        // Help topic key for this panel.
        return "DatabaseConfiguration";
    }

    /**
     * Check if the manager runs from web
     * 
     * @return true when it runs from web
     */
    @SuppressWarnings("nls")
    private boolean isRunFromWeb()
    {
        Class<DataSourceManager> clazz = DataSourceManager.class;
        // Gets the URL of this class's own bytecode to learn where it was loaded from.
        URL resource = clazz.getResource( clazz.getSimpleName() + ".class" );
        URLConnection connection = null;
        try
        {
            // If opening fails, connection stays null, the instanceof check below fails, and the
            // method returns false.
            connection = resource.openConnection();
        }
        catch( IOException e )
        {
            // ignore;
        }
        // A class loaded from a directory or any other non-jar source does not count as run from
        // the web.
        if( !( connection instanceof JarURLConnection ) )
        {
            return false;
        }
        JarURLConnection jarConnection = (JarURLConnection)connection;
        // Only a jar fetched over http or https counts; e.g. a jar URL whose file URL uses file:
        // returns false.
        if( !jarConnection.getJarFileURL().getProtocol().startsWith( "http" ) )
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription()
    {
        // The check reopens the class resource on every call.
        if( isRunFromWeb() )
        {
            return description + " " + warningMessage;
        }
        else
        {
            return description;
        }
    }
}
