/*
 * Builds the login screen in one of two modes, chosen by a PasswordStore freshly loaded from
 * remotelogin.xml. When a password is stored, or reading the file failed, one field is shown and
 * checked against the stored value. Otherwise the user must type a new password twice; it is
 * validated, encoded and saved before login. Both paths set "authenticated" on the HTTP session,
 * expand the template header and navigate to the pending "redirectPath" or to "/start". The
 * listeners read the loginButton and messageLabel fields, which each getContent call replaces.
 */
package com.inet.remote.gui.modules.login;

import com.inet.lib.util.Encryption;
import com.inet.permissions.Permission;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.MainRemoteApplication;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.ModuleManager;
import com.inet.remote.gui.template.ContainerFactory;
import com.inet.remote.gui.template.DefaultTemplate;

import echopointng.ContainerEx;
import echopointng.LabelEx;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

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
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * This is the Login Module. It displays the login screen depending on the
 * configuration
 */
public class LoginModule
    implements IModule
{

    /**
     * Assigned in both branches of getContent; the Enter handler of the last password field calls
     * doAction on it, so pressing Enter runs the same check as clicking.
     */
    private Button loginButton;

    /**
     * Receives validation and error texts; each failure replaces the previous text.
     */
    private LabelEx messageLabel;

    /**
     * The locale is fixed when the module is constructed, so later locale changes of the
     * application are not picked up by this instance.
     */
    private MessageBundle messages;

    /**
     * Create a new instance and load the applications texts
     */
    public LoginModule()
    {
        // Without an active application, for example when constructed outside a request, the JVM
        // default locale is used.
        ApplicationInstance app = ApplicationInstance.getActive();
        this.messages = new MessageBundle( ( app == null ) ? Locale.getDefault() : app.getLocale(),
                                           "com.inet.remote.gui.modules.login.LanguageResources" );
    }

    @Override
    public String getDescription()
    {
        return "Module for logging the user in.";
    }

    public String getHelpPath()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "Login";
    }

    @Override
    public String getPath()
    {
        return "/login";
    }

    @Override
    public boolean isInternal()
    {
        return true;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return null;
    }

    @Override
    public TYPE getType()
    {
        return TYPE.ECHO;
    }

    @Override
    public ContentPane getContent( final ModuleManager moduleHost )
    {
        final ApplicationInstance app = ApplicationInstance.getActive();

        // The 600x400 grid with 40 pixel insets leaves 600 - 2*40 = 520 pixels, the width given to
        // the inner grid below.
        ContainerEx maincontainer = ContainerFactory.createCenteredContainer( 620, 420 );
        maincontainer.setStyleName( "login.maincontainer" );

        // A new store is read on every call, so a password file changed since the last display is
        // used the next time the screen is built.
        final PasswordStore passwordStore = new PasswordStore();
        passwordStore.loadPassword();

        Grid grid = new Grid( 1 );
        grid.setWidth( new Extent( 600 ) );
        grid.setHeight( new Extent( 400 ) );
        grid.setInsets( new Insets( 40, 40 ) );
        maincontainer.add( grid );

        // Two columns: title and logo share the first row, while the header, the field grid and
        // the button row each span both columns.
        Grid inner = new Grid( 2 );
        GridLayoutData gld0 = new GridLayoutData();
        gld0.setAlignment( Alignment.ALIGN_TOP );
        inner.setLayoutData( gld0 );
        inner.setInsets( new Insets( 0 ) );
        inner.setWidth( new Extent( 520 ) );
        // The four row heights add up to 80 + 70 + 120 + 50 = 320 pixels.
        inner.setRowHeight( 0, new Extent( 80 ) );
        inner.setRowHeight( 1, new Extent( 70 ) );
        inner.setRowHeight( 2, new Extent( 120 ) );
        inner.setRowHeight( 3, new Extent( 50 ) );
        grid.add( inner );

        Label title = new Label( this.messages.getText( "gui.label.userlogin" ) );
        GridLayoutData titleLayout = new GridLayoutData();
        titleLayout.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        title.setLayoutData( titleLayout );
        title.setStyleName( "heading1" );
        inner.add( title );

        Label logo = new Label();
        GridLayoutData bldata = new GridLayoutData();
        bldata.setAlignment( new Alignment( Alignment.RIGHT, Alignment.TOP ) );
        logo.setLayoutData( bldata );
        logo.setStyleName( "login.logo" );
        inner.add( logo );

        Label header = new Label( this.messages.getText( "gui.label.welcome" ) );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan( 2 );
        layoutData.setAlignment( new Alignment( Alignment.CENTER, Alignment.TOP ) );
        header.setLayoutData( layoutData );
        inner.add( header );

        Grid fieldgrid = new Grid( 2 );
        fieldgrid.setInsets( new Insets( 10, 5 ) );
        GridLayoutData layoutData2 = new GridLayoutData();
        layoutData2.setColumnSpan( 2 );
        layoutData2.setAlignment( new Alignment( Alignment.CENTER, Alignment.TOP ) );
        fieldgrid.setLayoutData( layoutData2 );
        inner.add( fieldgrid );

        // hasPassword also returns true when parsing the file failed; the login form is then
        // shown, but checkPassword rejects every entry because loadFailed is set.
        if( passwordStore.hasPassword() )
        {
            fieldgrid.add( new Label( this.messages.getText( "gui.label.password" ) ) );
            final PasswordField passwordField = new PasswordField();
            GridLayoutData layoutData1 = new GridLayoutData();
            layoutData1.setAlignment( Alignment.ALIGN_RIGHT );
            passwordField.setLayoutData( layoutData1 );
            // Pressing Enter in the field submits through the login button's listener.
            passwordField.addActionListener( new ActionListener()
            {

                @SuppressWarnings( "synthetic-access" )
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    LoginModule.this.loginButton.doAction();
                }
            } );
            fieldgrid.add( passwordField );
            app.setFocusedComponent( passwordField );

            // Newline interpretation lets translated messages that contain line breaks show on
            // several lines.
            this.messageLabel = new LabelEx( "" );
            this.messageLabel.setIntepretNewlines( true );
            this.messageLabel.setStyleName( "errormessage" );
            GridLayoutData layoutData3 = new GridLayoutData();
            layoutData3.setColumnSpan( 2 );
            layoutData3.setAlignment( new Alignment( Alignment.CENTER, Alignment.BOTTOM ) );
            this.messageLabel.setLayoutData( layoutData3 );
            fieldgrid.add( this.messageLabel );

            this.loginButton = new Button( this.messages.getText( "gui.label.login" ) );
            GridLayoutData layoutData4 = new GridLayoutData();
            layoutData4.setColumnSpan( 2 );
            layoutData4.setAlignment( new Alignment( Alignment.RIGHT, Alignment.BOTTOM ) );
            Row boxRow = new Row();
            boxRow.setLayoutData( layoutData4 );
            boxRow.add( this.loginButton );
            inner.add( boxRow );

            this.loginButton.addActionListener( new ActionListener()
            {

                @SuppressWarnings( "synthetic-access" )
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The stored value is decoded and compared exactly with the typed text,
                    // without trimming; a value that cannot be decoded counts as a mismatch.
                    if( passwordStore.checkPassword( passwordField.getText() ) )
                    {
                        ( (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME ) ).getSession().setAttribute( "authenticated",
                                                                                                                                          Boolean.TRUE );
                        // The pending redirect path is read after "authenticated" is set on the
                        // session, so the target page sees the user as logged in.
                        Object redirect = app.getContextProperty( "redirectPath" );
                        ( (MainRemoteApplication)app ).getTemplateProvider().getCurrentTemplate().setHeaderExpanded( true );
                        if( redirect != null )
                        {
                            // Clearing the path means a later login in the same application goes
                            // to "/start" instead of the old target.
                            app.setContextProperty( "redirectPath", null );
                            moduleHost.navigate( redirect.toString() );
                        }
                        else
                        {
                            moduleHost.navigate( "/start" );
                        }
                    }
                    else
                    {
                        LoginModule.this.messageLabel.setText( LoginModule.this.messages.getText( "gui.label.wrongpw" ) );
                    }
                }
            } );
        }
        else
        {
            // No usable password exists, so the welcome header is replaced by the prompt to define
            // one.
            header.setText( this.messages.getText( "gui.label.passwordRequired" ) );
            fieldgrid.add( new Label( this.messages.getText( "gui.label.newpassword" ) ) );

            final PasswordField passwordField1 = new PasswordField();
            final PasswordField passwordField2 = new PasswordField();
            GridLayoutData layoutData1 = new GridLayoutData();
            layoutData1.setAlignment( Alignment.ALIGN_RIGHT );
            passwordField1.setLayoutData( layoutData1 );
            // Enter in the first field only moves focus to the repeat field; it does not submit.
            passwordField1.addActionListener( new ActionListener()
            {

                @SuppressWarnings( "synthetic-access" )
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    app.setFocusedComponent( passwordField2 );
                }
            } );
            fieldgrid.add( passwordField1 );
            app.setFocusedComponent( passwordField1 );

            fieldgrid.add( new Label( this.messages.getText( "gui.label.retypepassword" ) ) );
            passwordField2.setLayoutData( layoutData1 );
            passwordField2.addActionListener( new ActionListener()
            {

                @SuppressWarnings( "synthetic-access" )
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Enter in the repeat field submits through the save-and-login button.
                    LoginModule.this.loginButton.doAction();
                }
            } );
            fieldgrid.add( passwordField2 );

            this.messageLabel = new LabelEx( "" );
            this.messageLabel.setIntepretNewlines( true );
            this.messageLabel.setStyleName( "errormessage" );
            GridLayoutData layoutData3 = new GridLayoutData();
            layoutData3.setColumnSpan( 2 );
            layoutData3.setAlignment( new Alignment( Alignment.CENTER, Alignment.BOTTOM ) );
            this.messageLabel.setLayoutData( layoutData3 );
            fieldgrid.add( this.messageLabel );

            this.loginButton = new Button( this.messages.getText( "gui.label.saveandlogin" ) );
            GridLayoutData layoutData4 = new GridLayoutData();
            layoutData4.setColumnSpan( 2 );
            layoutData4.setAlignment( new Alignment( Alignment.RIGHT, Alignment.BOTTOM ) );
            Row boxRow = new Row();
            boxRow.setLayoutData( layoutData4 );
            boxRow.add( this.loginButton );
            inner.add( boxRow );

            this.loginButton.addActionListener( new ActionListener()
            {

                @SuppressWarnings( "synthetic-access" )
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The checks run in this order and stop at the first failure: either field
                    // blank after trimming, then exact untrimmed equality, then at least 8
                    // characters after trimming. For example, "abcdefg " typed twice passes the
                    // first two checks but trims to 7 characters and gets the too-short message.
                    if( passwordField1.getText().trim().length() == 0 || passwordField2.getText().trim().length() == 0 )
                    {
                        LoginModule.this.messageLabel.setText( LoginModule.this.messages.getText( "gui.label.newpw.notset" ) );
                        return;
                    }
                    if( !passwordField1.getText().equals( passwordField2.getText() ) )
                    {
                        LoginModule.this.messageLabel.setText( LoginModule.this.messages.getText( "gui.label.newpw.notequal" ) );
                        return;
                    }
                    if( passwordField1.getText().trim().length() < 8 )
                    {
                        LoginModule.this.messageLabel.setText( LoginModule.this.messages.getText( "gui.label.newpw.toshort" ) );
                        return;
                    }

                    Exception error;
                    try
                    {
                        // The trimmed text is encoded and handed to setPassword, which writes
                        // remotelogin.xml and returns an exception or null; an IOException thrown
                        // by the encoder lands in the same variable, so both failures share one
                        // message.
                        error = passwordStore.setPassword( Encryption.encodePassword( passwordField1.getText().trim() ) );
                    }
                    catch( IOException e1 )
                    {
                        error = e1;
                    }
                    if( error != null )
                    {
                        // The message receives the error text and the directory that
                        // remotelogin.xml resolves to against the working directory, telling the
                        // user where the file must be writable.
                        LoginModule.this.messageLabel.setText( LoginModule.this.messages.format( "gui.label.newpw.notsavable",
                                                                                                  new Object[] { error.getMessage(),
                                                                                                  new File( "remotelogin.xml" ).getAbsoluteFile().getParent() } ) );
                        return;
                    }
                    ( (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME ) ).getSession().setAttribute( "authenticated",
                                                                                                                                      Boolean.TRUE );
                    // On success the user is logged in right away, by the same redirect logic as
                    // the login branch.
                    Object redirect = app.getContextProperty( "redirectPath" );
                    ( (MainRemoteApplication)app ).getTemplateProvider().getCurrentTemplate().setHeaderExpanded( true );
                    if( redirect != null )
                    {
                        app.setContextProperty( "redirectPath", null );
                        moduleHost.navigate( redirect.toString() );
                    }
                    else
                    {
                        moduleHost.navigate( "/start" );
                    }
                }
            } );
        }

        // The shared template's header stays collapsed while the login screen shows; both success
        // paths expand it again before navigating.
        DefaultTemplate panel = ( (MainRemoteApplication)app ).getTemplateProvider().getCurrentTemplate();
        panel.setHeaderExpanded( false );
        panel.insertContent( maincontainer );
        panel.setTitle( this.messages.getText( "gui.label.userlogin" ), null, this );
        return panel;
    }
}
