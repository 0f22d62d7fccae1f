/*
 * Shows a modal dialog that collects a database URL, user name, password and driver class and
 * hands them to a callback as one semicolon-separated string. The constructor builds the widgets
 * and then calls load(), which splits any incoming string from the right to fill the fields and
 * decrypts its password part. A template list can pre-fill the URL and driver, and the validate
 * button runs a connection test. OK, or Enter in any field, checks the URL and the combined string
 * with URI parsing before calling the callback and closing. The password travels encrypted in the
 * string via getPassword(), which mirrors the decryption in load().
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.BaseUtils;
import com.inet.report.config.util.JdbcSettings;

import echopointng.LabelEx;

import java.net.URI;
import java.net.URISyntaxException;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.PasswordField;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.Window;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webrender.ClientProperties;

/**
 * AddDatabaseWindow prompts the user for Database connection information.
 * 
 */
public class AddDatabaseWindow extends WindowPane {

    /**
     * Interface that defines a callback method to handle a connection
     */
    public interface ConnectionCallback {

        /**
         * Callback method to handle the connection
         * 
         * @param connection a old style connection String (url;user;password;driver)
         */
        public void accept( Object connection);
    }

    /**
     * Bundle used for every label, template title and validation message in this dialog.
     */
    private final MessageBundle messages;

    /**
     * Holds the string given to the constructor, trimmed by load(). The validate button later
     * overwrites it with the string built from the fields.
     */
    private String connectionString;

    /**
     * Label text is the bundle message plus a trailing colon, set in the constructor.
     */
    private Label urlLabel = null;

    private Label usernameLabel = null;

    private Label passwordLabel = null;

    private Label driverLabel = null;

    private Label templatesLabel = null;

    /**
     * Runs the connection test only; it neither closes the dialog nor calls the callback.
     */
    private Button validateButton = null;

    private TextField urlField = new TextField();

    private TextField usernameField = new TextField();

    private PasswordField passwordField = new PasswordField();

    private TextField driverField = new TextField();

    /**
     * May be null, in which case OK just closes the dialog.
     */
    private final ConnectionCallback callback;

    /**
     * Second bundle, loaded in buildLayout() from the active locale, used only for the OK, Cancel
     * and error texts.
     */
    private MessageBundle resources;

    /**
     * The combo box that will show all available database templates.
     */
    private SelectField templateSelect;

    /**
     * Creates a AddDatabaseWindow and loads the default connection String parameters.
     * 
     * @param messages the messaging instance of this window
     * @param connectionString a old style connection String (url;user;password;driver)
     * @param callback callback handler for the new connection String. The String consists of a old style connection
     *            String (url;user;password;driver)
     */
    public AddDatabaseWindow( MessageBundle messages, String connectionString, ConnectionCallback callback )
    {
        super( messages.getMsg( "Repository.addDatabase.title" ), new Extent( 400 ), new Extent( 330 ) );
        this.callback = callback;
        setModal( true );
        setResizable( true );
        setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        setInsets( new Insets( 10 ) );
        this.messages = messages;
        this.connectionString = connectionString;
        this.urlLabel = new Label( messages.getMsg( "Cache.cache.db.url" ) + ":" );
        this.usernameLabel = new Label( messages.getMsg( "Cache.cache.db.username" ) + ":" );
        this.passwordLabel = new Label( messages.getMsg( "Cache.cache.db.password" ) + ":" );
        this.driverLabel = new Label( messages.getMsg( "Cache.cache.db.driverclass" ) + ":" );
        this.validateButton = new Button( messages.getMsg( "global.validate" ) );
        this.templatesLabel = new Label( messages.getMsg( "Repository.addDatabase.templates" ) + ":" );

        // buildLayout() attaches the listeners and places the widgets; load() then fills the
        // already existing fields.
        buildLayout();
        load();

        // Makes the dialog visible by adding it to the content of the application's default
        // window, then puts the cursor in the URL field.
        ApplicationInstance app = ApplicationInstance.getActive();
        Window w = app.getDefaultWindow();
        w.getContent().add( this );

        app.setFocusedComponent( urlField );
        setVisible( true );
    }

    /**
     * Loads the default settings as handed over by the constructor.
     */
    private void load()
    {
        // A null or empty string leaves all four fields blank.
        if( connectionString != null && connectionString.length() > 0 )
        {
            connectionString = connectionString.trim();
            String temp = new String( connectionString );

            for( int i = 3; i > 0; i-- )
            {
                int pos = temp.lastIndexOf( ";" );

                // With fewer than three semicolons, later passes find nothing. For example, "a;b"
                // sets only the driver to "b" and leaves the URL empty.
                if( pos != -1 )
                {
                    String substring = temp.substring( pos + 1 );
                    temp = temp.substring( 0, pos );

                    switch( i )
                    {
                        case 1:
                            usernameField.setText( substring );
                            urlField.setText( temp );
                            break;
                        case 2:
                            passwordField.setText( BaseUtils.decrypt( substring ) );
                            break;
                        case 3:
                            driverField.setText( substring );
                            break;
                    }
                }
            }
        }
    }

    private void buildLayout()
    {
        // Index 0 is a blank entry, so the list starts on no template. Each template's toString()
        // returns its title for display.
        Object[] templates = new Object[4];
        templates[0] = "";

        templates[1] = new DatabaseTemplate( messages.getMsg( "Repository.addDatabase.template.mssql" ), "jdbc:inetdae7:<host>:1433?database=<database>", "com.inet.tds.TdsDriver" );
        templates[2] = new DatabaseTemplate( messages.getMsg( "Repository.addDatabase.template.oracle" ), "jdbc:inetora:<host>:1521?ORCL", "com.inet.ora.OraDriver" );
        templates[3] = new DatabaseTemplate( messages.getMsg( "Repository.addDatabase.template.mysql" ), "jdbc:mysql://<host>:3306/<database>", "com.mysql.jdbc.Driver" );

        Grid masterGrid = new Grid( 1 );
        masterGrid.setInsets( new Insets( 5 ) );
        masterGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        masterGrid.setHeight( new Extent( 100, Extent.PERCENT ) );

        LabelEx subtitle = new LabelEx( messages.getMsg( "Repository.addDatabase.subtitle" ) );
        subtitle.setIntepretNewlines( true );
        masterGrid.add( subtitle );

        Grid grid = new Grid( 2 );
        grid.setInsets( new Insets( 5, 2 ) );
        grid.setWidth( new Extent( 100, Extent.PERCENT ) );
        grid.setHeight( new Extent( 100, Extent.PERCENT ) );

        // Holds the template list and the validate button in one cell next to the templates label.
        Grid nestedGrid = new Grid( 2 );
        nestedGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        nestedGrid.setColumnWidth( 1, new Extent( 5, Extent.PERCENT ) );

        templateSelect = new SelectField( new DefaultListModel( templates ) );
        templateSelect.setSelectedIndex( 0 );

        GridLayoutData btnData = new GridLayoutData();
        btnData.setInsets( new Insets( 5, 0, 0, 0 ) );
        btnData.setAlignment( Alignment.ALIGN_RIGHT );

        nestedGrid.add( templateSelect );
        validateButton.setLayoutData( btnData );
        nestedGrid.add( validateButton );

        grid.add( urlLabel );
        grid.add( urlField );
        grid.add( usernameLabel );
        grid.add( usernameField );
        grid.add( passwordLabel );
        grid.add( passwordField );
        grid.add( driverLabel );
        grid.add( driverField );
        grid.add( templatesLabel );
        grid.add( nestedGrid );

        masterGrid.add( grid );

        // Choosing a template overwrites the URL and driver with its placeholder values. User name
        // and password stay as they are.
        templateSelect.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                Object selectedItem = templateSelect.getSelectedItem();

                if( selectedItem instanceof DatabaseTemplate )
                {
                    DatabaseTemplate selectedTemplate = (DatabaseTemplate)selectedItem;

                    urlField.setText( selectedTemplate.getUrl() );
                    driverField.setText( selectedTemplate.getDriver() );
                    // Returns the list to the blank entry, so it never stays showing a template
                    // after filling the fields.
                    templateSelect.setSelectedIndex( 0 );

                    ApplicationInstance.getActive().setFocusedComponent( urlField );
                }
            }
        } );

        ActionListener listener = new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                // The stored string carries the encrypted password, like the one passed to the
                // callback.
                connectionString = urlField.getText().trim() + ";" + usernameField.getText().trim() + ";" + getPassword().trim() + ";" + driverField.getText().trim();

                // The connection test gets the plain password from the field, not the encrypted
                // one. A null result means success; otherwise the returned text is shown as the
                // error.
                String errors = new JdbcSettings( urlField.getText().trim(), usernameField.getText().trim(), String.valueOf( passwordField.getText() ).trim(), driverField.getText().trim(), messages.getMsg( "repodatabasevalidator.error.invalid" ) ).testConnection();

                if( errors == null )
                {
                    new MessageDialog( messages.getMsg( "repodatabasevalidator.info.title" ), messages.getMsg( "repodatabasevalidator.info.valid" ), 0 );
                }
                else
                {
                    new MessageDialog( messages.getMsg( "repodatabasevalidator.error.title" ), errors, 2 );
                }
            }
        };
        validateButton.addActionListener( listener );

        Row row = new Row();
        row.setAlignment( Alignment.ALIGN_CENTER );
        row.setCellSpacing( new Extent( 5 ) );
        masterGrid.add( row );

        resources = new MessageBundle( ApplicationInstance.getActive().getLocale(), "com.inet.remote.gui.i18n.LanguageResources" );
        Button ok = new Button( resources.getMsg( "gui.label.ok" ) );

        ActionListener okListener = new ActionListener() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                // Builds the same url;user;encryptedPassword;driver layout that load() parses.
                String connectionStringTemp = urlField.getText().trim() + ";" + usernameField.getText().trim() + ";" + getPassword().trim() + ";" + driverField.getText().trim();
                try
                {
                    // Both the bare URL and the full string must parse as URIs. On a syntax error
                    // the parser's message is shown and the dialog stays open.
                    new URI( urlField.getText().trim() );
                    new URI( connectionStringTemp );
                }
                catch( URISyntaxException ex )
                {
                    new MessageDialog( resources == null ? "Error" : resources.getMsg( "gui.label.error" ), ex.getMessage(), 2 );
                    return;
                }
                if(callback!=null) {
                    callback.accept(connectionStringTemp );
                }
                userClose();
            }
        };

        urlField.setWidth( new Extent( 99, Extent.PERCENT ) );
        // Registering the OK listener on each field lets Enter in any field act like pressing OK.
        urlField.addActionListener( okListener );
        usernameField.setWidth( new Extent( 99, Extent.PERCENT ) );
        usernameField.addActionListener( okListener );
        passwordField.setWidth( new Extent( 99, Extent.PERCENT ) );
        passwordField.addActionListener( okListener );
        driverField.setWidth( new Extent( 99, Extent.PERCENT ) );
        driverField.addActionListener( okListener );

        ok.addActionListener( okListener );

        Button cancel = new Button( resources.getMsg( "gui.label.cancel" ) );
        cancel.addActionListener( new ActionListener() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                userClose();
            }
        } );

        // The client's navigator platform string decides the order of the OK and Cancel buttons.
        ClientProperties prop = ((ContainerContext)ApplicationInstance.getActive().getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME )).getClientProperties();
        // on Windows platforms the OK button comes first
        if( prop.getString( ClientProperties.NAVIGATOR_PLATFORM ).toLowerCase().startsWith( "win" ) )
        {
            row.add( ok );
            row.add( cancel );
        }
        else
        {
            row.add( cancel );
            row.add( ok );
        }

        add( masterGrid );
    }

    /**
     * Returns the encrypted password.
     * 
     * @return the encrypted password.
     */
    private String getPassword()
    {
        // Encrypts the current field text. load() reverses this with BaseUtils.decrypt when it
        // reads a stored string.
        return BaseUtils.encrypt( passwordField.getText() );
    }

    /**
     * Database templates are meant to eliminate user errors while entering a database URL by choosing a predefined
     * template that provides a default URL with place holders.
     */
    private static class DatabaseTemplate {
        
        /**
         * Returned by toString(), so it is the text shown in the template list.
         */
        private final String title;
        /**
         * URL with placeholders in angle brackets that the user must replace.
         */
        private final String url;
        private final String driver;

        public DatabaseTemplate( String title, String url, String driver )
        {
            this.title = title; 
            this.url = url;
            this.driver = driver;
        }

        public String getUrl()
        {
            return url;
        }
        
        public String getDriver()
        {
            return driver;
        }
        
        @Override
        public String toString()
        {
            return title;
        }
    }
}
