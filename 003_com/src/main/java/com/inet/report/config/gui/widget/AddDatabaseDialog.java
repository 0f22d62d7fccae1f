/*
 * Provides a Swing panel for editing one JDBC connection, held as a single string of the form
 * "url;username;encrypted password;driver class". The constructor keeps the initial string, and
 * load splits it into the four text fields. A template combo box pre-fills the URL and driver
 * fields. The validate button rebuilds the string and tests a live connection through
 * JdbcSettings. The commit and rollback overrides set or clear the shared jdbcUri field, which
 * getJdbcuri hands back to the caller once the dialog opened by execute is done.
 */
package com.inet.report.config.gui.widget;

import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.ControlDialog;
import com.inet.lib.swing.control.ControlPanel;
import com.inet.lib.swing.control.Message;
import com.inet.lib.swing.control.SimpleControlManager;
import com.inet.report.BaseUtils;
import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.JdbcSettings;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class AddDatabaseDialog extends ControlPanel {
    /**
     * Owner window for the dialog that execute builds.
     */
    private final Dialog parent;
    /**
     * Holds the joined connection string. It starts as the constructor argument, is overwritten by
     * commit and by the validate button, and is set to null by rollback.
     */
    private String jdbcUri;

    private JLabel urlLabel = new JLabel(Messages.getMsg("Cache.cache.db.url") + ":");

    private JLabel usernameLabel = new JLabel(Messages.getMsg("Cache.cache.db.username") + ":");

    private JLabel passwordLabel = new JLabel(Messages.getMsg("Cache.cache.db.password") + ":");

    private JLabel driverClassLabel = new JLabel(Messages.getMsg("Cache.cache.db.driverclass") + ":");

    private JLabel templatesLabel = new JLabel(Messages.getMsg("Repository.addDatabase.templates") + ":");

    private JButton validateButton = new JButton(Messages.getMsg("global.validate"));

    private JTextField urlField = new JTextField();

    private JTextField usernameField = new JTextField();

    private JPasswordField passwordField = new JPasswordField();

    private JTextField driverField = new JTextField();

    private JComboBox templateCombo;

    /**
     * Builds the grid first, then load copies the parts of initialURI into the fields built there.
     */
    public AddDatabaseDialog( Dialog parent, String initialURI ) {
        super( Messages.getMsg( "Repository.addDatabase.title" ) );
        this.parent = parent;
        this.jdbcUri = initialURI;
        initLayout();
        load();
    }

    /**
     * Wraps this single panel in a control dialog owned by parent, and requests focus for the URL
     * field before showing it.
     */
    public void execute() {
        JDialog dialog = ControlDialog.create( new SimpleControlManager( new Control[] { this } ), parent,
                Messages.getMsg( "Repository.addDatabase.title" ) );
        dialog.pack();
        urlField.requestFocus();
        dialog.setVisible( true );
    }

    /**
     * A null or empty string leaves every field blank. Otherwise the string is trimmed and split
     * from the right, so only the last three semicolons act as separators.
     */
    private void load() {
        if( jdbcUri != null && jdbcUri.length() > 0 ) {
            // url; username; encrypted password; driver class
            jdbcUri = jdbcUri.trim();
            String temp = new String( jdbcUri );
            // Each pass cuts off the text after the last semicolon, with i counting down 3, 2, 1.
            // For example, "jdbc:a;b;sa;X;Drv" gives driver "Drv", then password decrypt("X"),
            // then username "sa" with URL "jdbc:a;b". This keeps semicolons that are inside the
            // URL itself.
            for( int i = 3; i > 0; i-- ) {
                int mark = temp.lastIndexOf( ";" );
                if( mark != -1 ) {
                    String part = temp.substring( mark + 1 );
                    temp = temp.substring( 0, mark );
                    switch( i ) {
                        case 2:
                            // The stored password is in encrypted form, the same form getPassword
                            // produces, so it is decrypted for display.
                            passwordField.setText( BaseUtils.decrypt( part ) );
                            break;
                        case 1:
                            // On the last pass, temp holds everything left of the third semicolon
                            // from the right, which is the URL.
                            urlField.setText( temp );
                            usernameField.setText( part );
                            break;
                        case 3:
                            driverField.setText( part );
                            break;
                    }
                }
            }
        }
    }

    private void initLayout() {
        // Column 0 holds the labels and column 1 holds the fields. Row 4 places the template label
        // next to a sub-panel with the combo box and the validate button.
        setLayout( new GridBagLayout() );

        add( urlLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        add( usernameLabel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        add( passwordLabel, new GridBagConstraints( 0, 2, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        add( driverClassLabel, new GridBagConstraints( 0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        add( templatesLabel, new GridBagConstraints( 0, 4, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 5, 10, 5, 5 ), 0, 0 ) );

        add( urlField, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 5, 5, 10 ), 0, 0 ) );
        add( usernameField, new GridBagConstraints( 1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 10 ), 0, 0 ) );
        add( passwordField, new GridBagConstraints( 1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 10 ), 0, 0 ) );
        add( driverField, new GridBagConstraints( 1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 10 ), 0, 0 ) );

        Vector<DatabaseTemplate> comboElements = new Vector<DatabaseTemplate>();
        // The null entry shows as an empty first choice. It is the resting selection the listener
        // returns to.
        comboElements.add( null );
        comboElements.add(
                new DatabaseTemplate( Messages.getMsg( "Repository.addDatabase.template.mssql" ), "jdbc:inetdae7:<host>:1433?database=<database>", "com.inet.tds.TdsDriver" ) );
        comboElements.add( new DatabaseTemplate( Messages.getMsg( "Repository.addDatabase.template.oracle" ), "jdbc:inetora:<host>:1521?ORCL", "com.inet.ora.OraDriver" ) );
        comboElements.add( new DatabaseTemplate( Messages.getMsg( "Repository.addDatabase.template.mysql" ),
                "jdbc:mysql://<host>:3306/<database>", "com.mysql.jdbc.Driver" ) );
        templateCombo = new JComboBox( comboElements );
        // Choosing a template copies its URL pattern and driver class into the fields. The
        // listener then resets the selection to the null entry, so the same template can be picked
        // again. The event fired by that reset does nothing, because null is not a
        // DatabaseTemplate.
        templateCombo.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                Object comboValue = templateCombo.getSelectedItem();
                if( comboValue instanceof DatabaseTemplate ) {
                    DatabaseTemplate databaseTemplate = (DatabaseTemplate)comboValue;
                    urlField.setText( databaseTemplate.getUrl() );
                    driverField.setText( databaseTemplate.getDriver() );
                    templateCombo.setSelectedIndex( 0 );
                    urlField.requestFocus();
                }
            }
        } );

        JPanel p = new JPanel( new GridBagLayout() );
        p.add( templateCombo, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets( 0, 0, 0, 10 ), 0, 0 ) );
        p.add( validateButton, new GridBagConstraints( 1, 0, 1, 1, 0., 1., GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( p, new GridBagConstraints( 1, 4, 1, 1, 1., 1., GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets( 5, 5, 5, 10 ), 0, 0 ) );

        // Gives the four fields a 300-pixel preferred width while keeping the height of a plain
        // field, so the dialog does not pack them narrow.
        urlField.setPreferredSize( new Dimension( 300, usernameField.getPreferredSize().height ) );
        usernameField.setPreferredSize( new Dimension( 300, usernameField.getPreferredSize().height ) );
        passwordField.setPreferredSize( new Dimension( 300, passwordField.getPreferredSize().height ) );
        driverField.setPreferredSize( new Dimension( 300, passwordField.getPreferredSize().height ) );

        AbstractAction validateButtonAction = new AbstractAction() {
            public void actionPerformed( ActionEvent e ) {
                // Validation also stores the joined string, so getJdbcuri reflects the tested
                // values even without a commit. JdbcSettings gets the plain password, while
                // jdbcUri gets the encrypted one.
                jdbcUri = urlField.getText().trim() + ";" + usernameField.getText().trim() + ";" + getPassword().trim() + ";" + driverField.getText().trim();
                JdbcSettings testConnection = new JdbcSettings( urlField.getText().trim(), usernameField.getText().trim(), String.valueOf( passwordField.getPassword() ).trim(),
                        driverField.getText().trim(), Messages.getMsg( "repodatabasevalidator.error.invalid" ) );
                // A null result is treated as a successful connection. Any other value is shown to
                // the user as the error text.
                String resultMsg = testConnection.testConnection();
                if( resultMsg == null ) {
                    JOptionPane.showMessageDialog( AddDatabaseDialog.this, Messages.getMsg( "repodatabasevalidator.info.valid" ),
                            Messages.getMsg( "repodatabasevalidator.info.title" ), JOptionPane.INFORMATION_MESSAGE );
                } else {
                    JOptionPane.showMessageDialog( AddDatabaseDialog.this, resultMsg, Messages.getMsg( "repodatabasevalidator.error.title" ), JOptionPane.ERROR_MESSAGE );
                }
            }
        };
        validateButton.addActionListener( validateButtonAction );

        // Selects the whole content when a field gains focus, so typing replaces a template
        // placeholder such as <host> in one go.
        FocusAdapter focusListener = new FocusAdapter() {
            @Override
            public void focusGained( FocusEvent e ) {
                super.focusGained( e );
                Object source = e.getSource();
                if( source instanceof JTextComponent ) {
                    ((JTextComponent)source).selectAll();
                }
            }
        };
        urlField.addFocusListener( focusListener );
        usernameField.addFocusListener( focusListener );
        passwordField.addFocusListener( focusListener );
        driverField.addFocusListener( focusListener );
    }

    @Override
    public void commit() {
        // Uses the same separator order that load parses, so a committed string can be reopened
        // into the same fields.
        jdbcUri = urlField.getText().trim() + ";" + usernameField.getText().trim() + ";" + getPassword().trim() + ";" + driverField.getText().trim();
    }

    @Override
    public void rollback() {
        // A null jdbcUri lets callers of getJdbcuri tell a cancelled dialog from a committed one.
        jdbcUri = null;
    }

    @Override
    public Message verify( boolean interactive ) {
        // check the combined connection string is a valid URI
        String url = urlField.getText().trim() + ";" + usernameField.getText().trim() + ";" + getPassword().trim() + ";" + driverField.getText().trim();
        try {
            new URI( url );
        } catch( URISyntaxException e ) {
            // Returns a message with level 1 and the parser's own text. Returning null means the
            // input passed.
            return new Message( 1, e.getMessage() );
        }
        return null;
    }

    private String getPassword() {
        // Encrypts the current password text for storage in the joined string. The result is what
        // load later decrypts.
        return BaseUtils.encrypt( String.valueOf( passwordField.getPassword() ) );
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public String getDescription() {
        return Messages.getMsg( "Repository.addDatabase.subtitle" );
    }

    @Override
    public int getButtons() {
        return 3;
    }

    @Override
    public Icon getIcon() {
        return Main.getIcon( "adddatabase.png" );
    }

    /**
     * Returns the constructor's string until commit or validation changes it, and null after
     * rollback.
     */
    public String getJdbcuri() {
        return jdbcUri;
    }

    /**
     * An immutable combo entry. Its toString supplies the localized name that the combo box
     * displays, while the URL and driver feed the text fields.
     */
    private static class DatabaseTemplate {
        private final String name;

        private final String url;

        private final String driverClass;

        public DatabaseTemplate( String name, String url, String driverClass ) {
            this.name = name;
            this.url = url;
            this.driverClass = driverClass;
        }

        public String getUrl() {
            return url;
        }

        public String getDriver() {
            return driverClass;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
