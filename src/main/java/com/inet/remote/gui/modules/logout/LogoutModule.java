/*
 * Logs the user out when its page is shown. getContent removes the "authenticated" attribute from
 * the HTTP session and then builds a centered goodbye panel with a restart button inside the
 * application's current template. The button only navigates the module host to /start; the session
 * change has already happened by then, so displaying the page is what ends the authentication.
 */
package com.inet.remote.gui.modules.logout;

import com.inet.permissions.Permission;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.MainRemoteApplication;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.ContainerFactory;
import com.inet.remote.gui.template.DefaultTemplate;

import echopointng.ContainerEx;

import java.util.Locale;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * Module that logs the user out.
 */
public class LogoutModule implements IModule
{

    private Button logoutButton;

    private MessageBundle resources;

    /**
     * Creates a new instance with the resources of the active locale.
     */
    public LogoutModule()
    {
        // Falls back to the JVM default locale when no application instance is active.
        ApplicationInstance app = ApplicationInstance.getActive();
        resources = new MessageBundle( app == null ? Locale.getDefault() : app.getLocale(),
                                       "com.inet.remote.gui.modules.logout.LanguageResources" );//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public String getDescription()
    {
        // Returns a fixed English text rather than a localized one.
        return "Module for logging the user out.";//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public String getIconUrl()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return "Login";//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public String getPath()
    {
        return "/logout";//$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */
    public boolean isInternal()
    {
        // Returns true; getRequiredPermission below returns null rather than a permission.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Permission getRequiredPermission()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public TYPE getType()
    {
        return TYPE.ECHO;
    }

    /**
     * {@inheritDoc}
     */
    public ContentPane getContent( final ModuleManager host )
    {
        //remove authentication
        ApplicationInstance app = ApplicationInstance.getActive();
        // The HTTP session comes from the Echo2 container context of the active application, so
        // this must run during a request of that application.
        ContainerContext cc = (ContainerContext)app
            .getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        HttpSession session = cc.getSession();
        // The removal happens on every call and before any UI is built, so even a page that fails
        // to render has already dropped the flag.
        session.removeAttribute( "authenticated" );//$NON-NLS-1$

        // loginpanel
        ContainerEx loginPanel = ContainerFactory.createCenteredContainer( 620, 420 );
        loginPanel.setStyleName( "login.maincontainer" );//$NON-NLS-1$

        // The 620x420 centered container holds a one-column 600x400 grid with 40 pixel insets,
        // which in turn holds the 520 pixel wide two-column table.
        Grid logoutPanelGrid = new Grid( 1 );
        logoutPanelGrid.setWidth( new Extent( 600 ) );
        logoutPanelGrid.setHeight( new Extent( 400 ) );
        logoutPanelGrid.setInsets( new Insets( 40, 40 ) );
        loginPanel.add( logoutPanelGrid );

        Grid table = new Grid( 2 );
        GridLayoutData tableLayout = new GridLayoutData();
        tableLayout.setAlignment( Alignment.ALIGN_TOP );
        table.setLayoutData( tableLayout );
        table.setInsets( new Insets( 0 ) );
        table.setWidth( new Extent( 520 ) );
        // There is one height for each of the three rows the table fills: heading and logo side by
        // side (80), the goodbye text spanning both columns (100), and the button row spanning
        // both columns, aligned bottom right (140).
        table.setRowHeight( 0, new Extent( 80 ) );
        table.setRowHeight( 1, new Extent( 100 ) );
        table.setRowHeight( 2, new Extent( 140 ) );
        logoutPanelGrid.add( table );

        // Heading
        Label heading = new Label( resources.getText( "gui.label.userlogout" ) );//$NON-NLS-1$
        GridLayoutData gridLayout = new GridLayoutData();
        gridLayout.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        heading.setLayoutData( gridLayout );
        heading.setStyleName( "heading1" );//$NON-NLS-1$
        table.add( heading );

        // Logo
        Label logo = new Label();
        gridLayout = new GridLayoutData();
        gridLayout.setAlignment( new Alignment( Alignment.RIGHT, Alignment.TOP ) );
        logo.setLayoutData( gridLayout );
        logo.setStyleName( "login.logo" );//$NON-NLS-1$
        table.add( logo );

        // Controls
        Label goodbyInfo = new Label( resources.getText( "gui.label.goodbye" ) );//$NON-NLS-1$
        gridLayout = new GridLayoutData();
        gridLayout.setColumnSpan( 2 );
        gridLayout.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        goodbyInfo.setLayoutData( gridLayout );
        table.add( goodbyInfo );

        //Button
        logoutButton = new Button( resources.getText( "gui.label.restart" ) );//$NON-NLS-1$
        gridLayout = new GridLayoutData();
        gridLayout.setColumnSpan( 2 );
        gridLayout.setAlignment( new Alignment( Alignment.RIGHT, Alignment.BOTTOM ) );
        Row firstLine = new Row();
        firstLine.setLayoutData( gridLayout );
        firstLine.add( logoutButton );
        table.add( firstLine );
        logoutButton.addActionListener( new ActionListener()
        {

            public void actionPerformed( ActionEvent e )
            {
                // Navigation uses the ModuleManager passed to getContent and captured as a final
                // parameter.
                host.navigate( "/start" );//$NON-NLS-1$

            }
        } );

        // Reuses the current template of the MainRemoteApplication rather than creating one; the
        // cast fails for any other application type. The header is collapsed and the panel is
        // inserted as content.
        DefaultTemplate template = ( ( MainRemoteApplication )app ).getTemplateProvider().getCurrentTemplate();
        template.setHeaderExpanded( false );
        template.insertContent( loginPanel );
        template.setTitle( resources.getText( "gui.label.userlogout" ), null, this );//$NON-NLS-1$

        return template;
    }

}
