package com.inet.remote.gui;

import com.inet.remote.gui.i18n.MessageBundle;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * This class redirects to the login page.
 * It is used to set the correct page and check the authentification
 */
public class LoginRedirector {

    /**
     * The ModuleHost, most used to show an error message
     */
    private ModuleHost manager;

    /** Language resource */
    private MessageBundle resources;

    /**
     * The constructor
     * @param manager The manger to use
     */
    public LoginRedirector( ModuleHost manager) {
        this.manager = manager;
        resources = new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );
    }

    /**
     * Redirects to the login page.
     */
    public void showLogin() {
        Module loginModule = manager.getModule( "/login" );
        if( loginModule == null ) {
            manager.showError( new IllegalArgumentException( resources.getFormatted( "manager.error.moduleNotFound", "/login" ) ) );
        } else {
            ApplicationInstance application = ApplicationInstance.getActive();
            application.getDefaultWindow().setContent( loginModule.createContent( manager ) );
        }
    }

    /**
     * Check the authentification
     * @param application The active application instance
     * @return true if authentificated
     */
    public boolean isAuthenticated( ApplicationInstance application ) {
        HttpSession session = ((ContainerContext)application.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME )).getSession();
        Object authenticated = session == null ? null : session.getAttribute( "authenticated" );
        return authenticated != null && authenticated.equals( Boolean.TRUE );
    }
}
