package com.inet.remote.gui;

import com.inet.remote.gui.echo2.ServerDelay;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.BaseUtils;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Window;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * This is the application. It creates the page layout and passes it to the
 * server.
 */
public class GuiApplication extends nextapp.echo2.app.ApplicationInstance {

    private Window window;

    private PageLayout layout;

    private String initialPath = null;

    private ModuleHost manager;

    /**
     * Constructor.
     * 
     * @param path initial path
     */
    public GuiApplication( String path ) {
        this.initialPath = path;
    }

    /**
     * Called when the application is created.
     * 
     * @return The initial Window object that will be the top-level abstract
     *         Component in the Echo application.
     */
    @Override
    public Window init() {
        MessageBundle resources = new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );
        final ContainerContext contextProperty = (ContainerContext)getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );

        if( BaseUtils.isDebugEnabled() ) {
            final HttpSession session = contextProperty.getSession();
            String userAgent = contextProperty.getClientProperties().getString( "navigatorUserAgent" );
            // only a hash of the session id is logged, the id itself would allow taking over the session
            BaseUtils.logDebug( "USERAGENT: Remote Interface: " + userAgent + "; SESSIONID: " + (session != null ? Integer.toHexString( session.getId().hashCode() ) : "not created") );
        }
        // Message to show when the user interface is busy a bit longer than expected
        contextProperty.setServerDelayMessage( new ServerDelay( resources.getText( "gui.label.pleasewait" ) ) );

        window = new Window();
        window.setTitle( "Remote Interface" );

        manager = new ModuleHost();

        layout = new PageLayout( manager );

        manager.navigate( initialPath == null ? "/start" : initialPath );
        // only use the path first time
        initialPath = null;

        return window;
    }

    /**
     * get PageLayout
     * 
     * @return PageLayout
     */
    public PageLayout getLayout() {
        return layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Window getDefaultWindow() {
        return window;
    }

}
