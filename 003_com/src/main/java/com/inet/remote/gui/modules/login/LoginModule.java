/*
 * Renders the login page and, when no password exists yet, the form that sets the first one.
 * render reads the stored login data from remotelogin.xml, found on disk or in the web application
 * through the static servlet context, then builds one of two forms whose button listeners check or
 * save the password. On success both forms store the same WebUserInfo in the HTTP session and in
 * WebUserInfoFactory, show the navigation again and move on to a saved redirect path or to /start.
 * The listeners work through the loginButton and errorLabel fields, which every render replaces.
 */
package com.inet.remote.gui.modules.login;

import com.inet.remote.LoginData;
import com.inet.remote.gui.GuiModule;
import com.inet.remote.gui.ModuleAccess;
import com.inet.remote.gui.RemoteApplication;
import com.inet.remote.gui.SessionUtil;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.template.TemplateButtons;
import com.inet.remote.gui.template.TemplateLayout;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;

import echopointng.ContainerEx;
import echopointng.LabelEx;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.PasswordField;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.UserInstance;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * Module for logging the user in or setting the initial password.
 */
public class LoginModule implements GuiModule
{
    /**
     * Set by each render and read when fired by the Enter-key listeners of the password fields,
     * which forward to this button's action.
     */
    private Button loginButton;

    /**
     * Replaced by each render; the listeners write validation and login failures here.
     */
    private LabelEx errorLabel;

    /**
     * The bundle is resolved once in the constructor, so the locale active at construction applies
     * to every later render.
     */
    private MessageBundle messages;

    /**
     * Identity stored on successful login; the anonymous class reports every role as granted, no
     * user name and administrator status.
     */
    private WebUserInfo userInfo;

    /**
     * Shared by all instances; until setServletContext is called, resolveUrl only looks on disk.
     */
    private static transient ServletContext servletContext;

    /**
     * Creates the module with the messages of the current locale.
     */
    public LoginModule()
    {
        userInfo = new WebUserInfo()
        {

            public boolean isWebUserInRole( String role )
            {
                return true;
            }

            public String getWebUserName()
            {
                return null;
            }

            public boolean isSystemAdministrator()
            {
                return true;
            }
        };
        // With no active application, the JVM default locale selects the messages.
        ApplicationInstance active = ApplicationInstance.getActive();
        Locale locale = active == null ? Locale.getDefault() : active.getLocale();
        messages = new MessageBundle( locale, "com.inet.remote.gui.modules.login.LanguageResources" );
    }

    public String getDescription()
    {
        return "Module for logging the user in.";
    }

    public String getHelpTopic()
    {
        return null;
    }

    public String getName()
    {
        return "Login";
    }

    public String getPath()
    {
        return "/login";
    }

    public boolean isInternal()
    {
        return true;
    }

    public PermissionDefinition getRequiredPermission()
    {
        return null;
    }

    /**
     * Returns a URL for the login file. If the file exists on disk, relative to the working
     * directory unless absolute, its file URL is returned. If it does not, the servlet context
     * resource under the web application root is returned, which can be null when none is mapped.
     * Without a servlet context it returns the file URL of the missing disk path.
     */
    private static URL resolveUrl( String file ) throws MalformedURLException
    {
        File f = new File( file );
        boolean exists = false;
        try
        {
            // An exception while checking, such as a SecurityException, counts as the file not
            // existing.
            exists = f.exists();
        }
        catch( Exception ignored )
        {
        }
        if( !exists && servletContext != null )
        {
            // try to locate the file in the webapp folder.
            URL url = servletContext.getResource( "/" + file );
            return url;
        }
        return f.toURL();
    }

    /**
     * {@inheritDoc}
     */
    public ContentPane render( final ModuleAccess access )
    {
        final ApplicationInstance active = ApplicationInstance.getActive();
        ContainerEx cont = TemplateButtons.createCenteredContainer( 620, 420 );
        cont.setStyleName( "login.maincontainer" );

        URL url = null;
        try
        {
            url = resolveUrl( "remotelogin.xml" ); //$NON-NLS-1$
        }
        catch( MalformedURLException e1 )
        {
        }
        // url is null when the name could not be turned into a URL or the servlet context has no
        // such resource.
        final LoginData loginData = new LoginData( url, null );
        // Must be read before isPasswordSet below decides which form to build.
        loginData.readLoginInformation();
        Grid grid = new Grid( 1 );
        grid.setWidth( new Extent( 600 ) );
        grid.setHeight( new Extent( 400 ) );
        // 40 pixel insets on each side of the 600 pixel grid leave 520 pixels, the width given to
        // grid2 below.
        grid.setInsets( new Insets( 40, 40 ) );
        cont.add( grid );

        // Two-column layout: row 0 holds heading and logo, row 1 the welcome text spanning both
        // columns, row 2 the field grid spanning both, and row 3 version and button; the heights
        // below match these rows.
        Grid grid2 = new Grid( 2 );
        GridLayoutData layoutData4 = new GridLayoutData();
        layoutData4.setAlignment( Alignment.ALIGN_TOP );
        grid2.setLayoutData( layoutData4 );
        grid2.setInsets( new Insets( 0 ) );
        grid2.setWidth( new Extent( 520 ) );
        grid2.setRowHeight( 0, new Extent( 80 ) );
        grid2.setRowHeight( 1, new Extent( 70 ) );
        grid2.setRowHeight( 2, new Extent( 120 ) );
        grid2.setRowHeight( 3, new Extent( 50 ) );
        grid.add( grid2 );

        Label heading1 = new Label( messages.getMsg( "gui.label.userlogin" ) );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( 3, 6 ) );
        heading1.setLayoutData( layoutData );
        heading1.setStyleName( "heading1" );
        grid2.add( heading1 );

        Label logo = new Label();
        layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( 5, 6 ) );
        logo.setLayoutData( layoutData );
        logo.setStyleName( "login.logo" );
        grid2.add( logo );

        Label label1 = new Label( messages.getMsg( "gui.label.welcome" ) );
        layoutData = new GridLayoutData();
        layoutData.setColumnSpan( 2 );
        layoutData.setAlignment( new Alignment( 4, 6 ) );
        label1.setLayoutData( layoutData );
        grid2.add( label1 );

        Grid centerGrid = new Grid( 2 );
        centerGrid.setInsets( new Insets( 10, 5 ) );
        GridLayoutData layoutData2 = new GridLayoutData();
        layoutData2.setColumnSpan( 2 );
        layoutData2.setAlignment( new Alignment( 4, 6 ) );
        centerGrid.setLayoutData( layoutData2 );
        grid2.add( centerGrid );

        // A stored password leads to the login form; otherwise the user must choose the first
        // password.
        if( loginData.isPasswordSet() )
        {
            Label password = new Label( messages.getMsg( "gui.label.password" ) );
            centerGrid.add( password );

            final PasswordField passwordEdit = new PasswordField();
            GridLayoutData layoutData3 = new GridLayoutData();
            layoutData3.setAlignment( Alignment.ALIGN_RIGHT );
            passwordEdit.setLayoutData( layoutData3 );
            passwordEdit.addActionListener( new ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    // Enter in the field runs the login button's action, the same as a click.
                    loginButton.doAction();
                }
            } );
            centerGrid.add( passwordEdit );
            active.setFocusedComponent( passwordEdit );

            errorLabel = new LabelEx( "" );
            errorLabel.setIntepretNewlines( true );
            errorLabel.setStyleName( "errormessage" );
            GridLayoutData layoutData5 = new GridLayoutData();
            layoutData5.setColumnSpan( 2 );
            layoutData5.setAlignment( new Alignment( 4, 7 ) );
            errorLabel.setLayoutData( layoutData5 );
            centerGrid.add( errorLabel );

            GridLayoutData layoutData6 = new GridLayoutData();
            layoutData6.setAlignment( new Alignment( 3, 7 ) );
            Label versionLabel = new Label( TemplateLayout.getVersion() );
            versionLabel.setStyleName( "highlight.verysmall" );
            versionLabel.setLayoutData( layoutData6 );
            // Added to grid2 after centerGrid, so the version label and the button land in the
            // last row.
            grid2.add( versionLabel );

            // The Enter listener above reads this field only when it fires, so assigning the
            // button after that listener is registered still works.
            loginButton = new Button( messages.getMsg( "gui.label.login" ) );
            GridLayoutData layoutData7 = new GridLayoutData();
            layoutData7.setAlignment( new Alignment( 5, 7 ) );
            Row row = new Row();
            row.setLayoutData( layoutData7 );
            row.add( loginButton );
            grid2.add( row );

            loginButton.addActionListener( new ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    // Only a correct password puts the permissive user info into the session; a
                    // wrong one just shows gui.label.wrongpw and keeps the form.
                    if( loginData.isCorrectPassword( passwordEdit.getText() ) )
                    {
                        HttpSession session = SessionUtil.getSession( active );
                        session.setAttribute( "WebUserInfo", userInfo );

                        WebUserInfoFactory.setWebUserInfo( userInfo );

                        // get old refered request before login
                        Object refer = active.getContextProperty( "redirectPath" );

                        ((RemoteApplication)active).getLayoutManager().getTemplateLayout().setNavigationVisible( true );
                        // A redirect path saved before login takes priority over /start, and it is
                        // cleared first so it is followed only once.
                        if( refer != null )
                        {
                            active.setContextProperty( "redirectPath", null );
                            access.navigateTo( refer.toString() );
                        }
                        else
                        {
                            access.navigateTo( "/start" );
                        }
                    }
                    else
                    {
                        errorLabel.setText( messages.getMsg( "gui.label.wrongpw" ) );
                    }
                }
            } );
        }
        else
        {
            // Reuses the welcome label to ask for a password instead.
            label1.setText( messages.getMsg( "gui.label.passwordRequired" ) );

            Label password = new Label( messages.getMsg( "gui.label.newpassword" ) );
            centerGrid.add( password );

            final PasswordField passwordEdit = new PasswordField();
            final PasswordField password2Edit = new PasswordField();
            GridLayoutData layoutData3 = new GridLayoutData();
            layoutData3.setAlignment( Alignment.ALIGN_RIGHT );
            passwordEdit.setLayoutData( layoutData3 );
            passwordEdit.addActionListener( new ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    // Enter in the first field moves focus to the confirmation field rather than
                    // submitting.
                    active.setFocusedComponent( password2Edit );
                }
            } );
            centerGrid.add( passwordEdit );
            active.setFocusedComponent( passwordEdit );

            password = new Label( messages.getMsg( "gui.label.retypepassword" ) );
            centerGrid.add( password );

            // Both fields share one right-aligned layout data object.
            password2Edit.setLayoutData( layoutData3 );
            password2Edit.addActionListener( new ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    // Enter in the confirmation field submits the form.
                    loginButton.doAction();
                }
            } );
            centerGrid.add( password2Edit );

            errorLabel = new LabelEx( "" );
            errorLabel.setIntepretNewlines( true );
            errorLabel.setStyleName( "errormessage" );
            GridLayoutData layoutData5 = new GridLayoutData();
            layoutData5.setColumnSpan( 2 );
            layoutData5.setAlignment( new Alignment( 4, 7 ) );
            errorLabel.setLayoutData( layoutData5 );
            centerGrid.add( errorLabel );

            GridLayoutData layoutData6 = new GridLayoutData();
            layoutData6.setAlignment( new Alignment( 3, 7 ) );
            Label versionLabel = new Label( TemplateLayout.getVersion() );
            versionLabel.setStyleName( "highlight.verysmall" );
            versionLabel.setLayoutData( layoutData6 );
            grid2.add( versionLabel );

            loginButton = new Button( messages.getMsg( "gui.label.saveandlogin" ) );
            GridLayoutData layoutData7 = new GridLayoutData();
            layoutData7.setAlignment( new Alignment( 5, 7 ) );
            Row row = new Row();
            row.setLayoutData( layoutData7 );
            row.add( loginButton );
            grid2.add( row );

            loginButton.addActionListener( new ActionListener()
            {

                public void actionPerformed( ActionEvent e )
                {
                    // The checks run in order and stop at the first failure: both fields
                    // non-blank, identical as typed, then at least 8 characters after trimming.
                    // For example, "password1" against "password1 " fails equality, while "
                    // abcdefg " in both fields fails the length check because it trims to 7.
                    if( passwordEdit.getText().trim().length() == 0 || password2Edit.getText().trim().length() == 0 )
                    {
                        errorLabel.setText( messages.getMsg( "gui.label.newpw.notset" ) );
                        return;
                    }
                    if( !passwordEdit.getText().equals( password2Edit.getText() ) )
                    {
                        errorLabel.setText( messages.getMsg( "gui.label.newpw.notequal" ) );
                        return;
                    }
                    if( passwordEdit.getText().trim().length() < 8 )
                    {
                        errorLabel.setText( messages.getMsg( "gui.label.newpw.toshort" ) );
                        return;
                    }
                    // setPassword reports failure by returning the exception instead of throwing;
                    // null means the trimmed password was saved.
                    Exception ex = loginData.setPassword( passwordEdit.getText().trim() );
                    if( ex != null )
                    {
                        // The message names the save error and the absolute folder of
                        // remotelogin.xml, resolved against the working directory.
                        errorLabel.setText( messages.getMsg( "gui.label.newpw.notsavable",
                                                             new Object[] { ex.getMessage(),
                                                                            new File( "remotelogin.xml" )
                                                                                            .getAbsoluteFile().getParent() } ) );
                        return;
                    }
                    HttpSession session = SessionUtil.getSession( active );
                    // When SessionUtil finds none, the session comes from the current request,
                    // whose getSession creates one if needed, and the user instance gets a
                    // valueBound event under the name usersession.
                    if( session == null )
                    {
                        // no session bound yet: take it from the active request
                        Connection connection = WebRenderServlet.getActiveConnection();
                        session = connection.getRequest().getSession();

                        UserInstance userInstance = connection.getUserInstance();
                        if( userInstance != null )
                        {
                            userInstance.valueBound( new HttpSessionBindingEvent( session, "usersession" ) );
                        }
                    }
                    // From here on the flow matches the login form: store the user info, show the
                    // navigation and follow the saved redirect or /start.
                    session.setAttribute( "WebUserInfo", userInfo );
                    WebUserInfoFactory.setWebUserInfo( userInfo );

                    // get old refered request before login
                    Object refer = active.getContextProperty( "redirectPath" );

                    ((RemoteApplication)active).getLayoutManager().getTemplateLayout().setNavigationVisible( true );
                    // The same one-time redirect handling as in the login form.
                    if( refer != null )
                    {
                        active.setContextProperty( "redirectPath", null );
                        access.navigateTo( refer.toString() );
                    }
                    else
                    {
                        access.navigateTo( "/start" );
                    }
                }
            } );
        }

        // Assumes a RemoteApplication; the navigation stays hidden until a successful login turns
        // it on again.
        TemplateLayout layout = ((RemoteApplication)active).getLayoutManager().getTemplateLayout();
        layout.setNavigationVisible( false );
        layout.setContent( cont );
        // The same localized gui.label.userlogin text fills both title arguments.
        layout.setModuleTitle( messages.getMsg( "gui.label.userlogin" ), //$NON-NLS-1$
                                               messages.getMsg( "gui.label.userlogin" ), //$NON-NLS-1$
                                               this );
        return layout;
    }

    /**
     * @param servletContext the servletContext to set
     */
    public static void setServletContext( ServletContext servletContext )
    {
        // Sets the context for every LoginModule; call it before render so that remotelogin.xml
        // can be found in the web application.
        LoginModule.servletContext = servletContext;
    }
}
