package com.inet.report.config.datasource.swing;

import com.inet.lib.swing.control.InitializableControlPanel;
import com.inet.lib.swing.control.Message;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Messages;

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
 * Manage all DB connections
 */
public class DataSourceManager extends InitializableControlPanel implements ActionListener {

    /**
     * Shared by all instances and resolved once with the default locale at class load.
     */
    private static LocalizedMessages messages    = LocalizedMessages.forLocale( Locale.getDefault() );

    private String                   description = messages.getMsg( "dsm.description" );

    private String remoteWarning;

    private JTabbedPane     tabs;

    private DataSourceConfiguration configuration;

    /**
     * Create a new DataSourceManager panel.
     * 
     * @param configuration A configuration to select by default. Might be null.
     * @param init True if the panel should be created/initialized directly.
     */
    public DataSourceManager( DataSourceConfiguration configuration, boolean init ) {
        super( messages.getMsg( "dsm.title" ) );
        // Loaded from a different message bundle than the other texts and appended to the
        // description only when the class is loaded over HTTP.
        this.remoteWarning=Messages.getMsg("config_select.warning");
        this.configuration = configuration;
        if( init ) {
            init();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void init() {
        // Guarded and synchronized so the tabs are built only once, even when init() is called
        // again or concurrently.
        if( !isInit() ) {
            setInit();
            buildUi();
        }
    }

    private void buildUi() {
        setLayout( new BorderLayout() );

        tabs = new JTabbedPane();
        tabs.setName( "dsm.tabs" );

        // The numbers are DataSourceConfigurationManager priorities; tabs are added in that order,
        // so a higher index means higher priority.
        addTab( "dsm.systemtab", 1 );
        addTab( "dsm.usertab", 2 );
        addTab( "dsm.temptab", 4 );

        tabs.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        add( tabs, BorderLayout.CENTER );

        if( configuration != null ) {
            // go ahead and backwards to ensure that the user FileDataSource has
            // highest priority
            for( int i = tabs.getTabCount() - 1; i >= 0; i-- ) {
                // Every tab holds a DataSourceEditor, which is why this cast holds.
                DataSourceEditor editor = (DataSourceEditor)tabs.getComponentAt( i );
                if( editor.selectConfiguration( configuration ) ) {
                    tabs.setSelectedComponent( editor );
                    // Only the first match from the end is selected; the other tabs are left
                    // unchanged.
                    return; // advise believing that there are no duplicate configurations
                }
            }
        }
    }

    /**
     * Create a tab for the DataSourceManager.
     * 
     * @param tab Tabtitle as localization key.
     * @param priority Priority of the Tab. This is one of the Integer-constants of
     *            DataSourceConfigurationManager
     */
    private void addTab( String tab, int priority ) {
        if( !DataSourceConfigurationManager.isReadable( priority ) ) {
            // Unreadable priorities add no tab, so tab indexes need not match the three
            // priorities.
            return; // skip tabs that access a security restricted filesystem
        }
        DataSourceEditor editor = new DataSourceEditor( priority, false );
        editor.setName( tab );
        editor.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        // Only the user tab shows the login name in its title.
        tabs.add( messages.getMsg( tab ) + (priority == 2
                        ? " (" + System.getProperty( "user.name" ) + ")"
                        : ""), editor );
        editor.addActionListener( this );
    }

    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( source instanceof DataSourceEditor ) {
            ((DataSourceEditor)source).refresh();
        }
    }

    @Override
    public Icon getIcon() {
        return Main.getIcon( "datasource_32.png" );
    }

    @Override
    public void commit() {
    }

    @Override
    public String help() {
        return "DatabaseConfiguration";
    }

    @Override
    public Message verify( boolean onOnline ) {
        return null;
    }

    /**
     * True only when this class was loaded from a jar fetched over http or https.
     */
    private boolean isRemote() {
        // only changing/accessing datasources is not possible over internet.
        Class<DataSourceManager> clazz=DataSourceManager.class;
        URL url=clazz.getResource(clazz.getSimpleName() + ".class");
        URLConnection conn=null;
        try {
            // If opening fails, conn stays null and the method reports non-remote.
            conn=url.openConnection();
        } catch(IOException ex) {
        }
        if(!(conn instanceof JarURLConnection)) {
            return false;
        }
        URL context=((JarURLConnection)conn).getJarFileURL();
        if(!context.getProtocol().startsWith("http")) {
            return false;
        }
        return true;
    }

    @Override
    public String getDescription(){
        if(isRemote()) {
            return description+" "+ remoteWarning;
        }
        return description;
    }
}
