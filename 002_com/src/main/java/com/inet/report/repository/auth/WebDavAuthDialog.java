/*
 * Asks the user for a user name and password for a WebDAV connector and can store them in user
 * preferences. The constructor lays out the form and pre-fills it from the connector. execute then
 * shows it on the event dispatch thread, clearing the previous result first. The commit and
 * rollback hooks set the credentials that getPasswordAuthentication returns, and commit tries to
 * save them only when the save box is ticked. A save happens only when the designer preference
 * node is readable and writable and already holds an entry matching the connector's current URL
 * and credentials; isCredentialsSaved reports whether that happened.
 */
package com.inet.report.repository.auth;

import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.ControlDialog;
import com.inet.lib.swing.control.ControlPanel;
import com.inet.lib.swing.control.Message;
import com.inet.lib.swing.control.SimpleControlManager;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.filechooser.utils.AsyncUiUtils;
import com.inet.report.repository.auth.i18n.AuthMessages;
import com.inet.report.repository.davclient.WebDavConnector;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class WebDavAuthDialog extends ControlPanel
{

    private JLabel usernameLabel = new JLabel( AuthMessages.getMsg( "WebDavAuth.username" ) );

    private JTextField usernameField = new JTextField();

    private JLabel passwordLabel = new JLabel( AuthMessages.getMsg( "WebDavAuth.password" ) );

    private JPasswordField passwordField = new JPasswordField();

    private JCheckBox savePermanentlyBox = new JCheckBox( AuthMessages.getMsg( "WebDavAuth.savePermanently" ) );

    /**
     * Source of the pre-filled user and password and of the URL and host; saveCredentials also
     * writes the entered values back into it.
     */
    private final WebDavConnector connector;

    /**
     * Result of the dialog: set from the fields by load and commit, and cleared to null by execute
     * and rollback.
     */
    private PasswordAuthentication credentials;

    /**
     * True when credentials are permanently saved
     */
    private boolean credentialsSaved = false;

    /**
     * @param connector the connector whose credentials are edited
     */
    public WebDavAuthDialog( WebDavConnector connector )
    {
        super( AuthMessages.getMsg( "WebDavAuth.title" ) );

        this.connector = connector;

        buildLayout();

        // Copies any non-empty stored user and password into the fields; a null connector leaves
        // both blank.
        load();
    }

    /**
     * Shows the dialog modally on the event dispatch thread.
     */
    public void execute()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Resets the results of any earlier run before the dialog is shown again.
                credentials = null;
                credentialsSaved = false;
                // The save option is offered only when getPreferences finds a readable and
                // writable node; otherwise it stays hidden, and saveCredentials would return early
                // anyway.
                savePermanentlyBox.setVisible( getPreferences() != null );
                // The active window, possibly null, is passed as the parent window of the dialog.
                Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                JDialog dialog =
                    ControlDialog.create( new SimpleControlManager( new Control[] { WebDavAuthDialog.this } ), parent,
                                          AuthMessages.getMsg( "WebDavAuth.title" ) );
                dialog.setName( "WebDavAuthDialog" );
                dialog.pack();
                usernameField.requestFocus();
                dialog.setVisible( true );
            }
        };
        // invokeAndWait throws an Error when called on the event dispatch thread, so there the
        // runnable is run directly.
        if( SwingUtilities.isEventDispatchThread() )
        {
            runnable.run();
        }
        else
        {
            try
            {
                // Blocks the calling thread until the runnable has returned; an interrupt ends the
                // wait silently, and an exception from the runnable is only printed.
                SwingUtilities.invokeAndWait( runnable );
            }
            catch( InterruptedException e )
            {
                // do nothing
            }
            catch( InvocationTargetException e )
            {
                e.printStackTrace();
            }
        }
    }

    private void load()
    {
        if( connector != null )
        {
            // load saved username
            String user = connector.getUser();
            if( user != null && user.length() > 0 )
            {
                usernameField.setText( user );
            }

            // load saved password
            String password = connector.getPassword();
            if( password != null && password.length() > 0 )
            {
                passwordField.setText( password );
            }
        }
        // Builds an initial result from the pre-filled fields; execute clears it again before the
        // dialog is shown.
        credentials = new PasswordAuthentication( usernameField.getText(), passwordField.getPassword() );
    }

    private void buildLayout()
    {

        // layout
        setLayout( new GridBagLayout() );

        // Labels sit in column 0 with weight 0 and no fill, and fields in column 1 with weight 1
        // and horizontal fill, so any extra width goes to the fields; the checkbox takes row 2
        // under the fields.
        this.add( usernameLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 1, GridBagConstraints.WEST,
                                                         GridBagConstraints.NONE, new Insets( 5, 10, 5, 5 ), 0, 0 ) );
        this.add( passwordLabel, new GridBagConstraints( 0, 1, 1, 1, 0, 1, GridBagConstraints.WEST,
                                                         GridBagConstraints.NONE, new Insets( 5, 10, 5, 5 ), 0, 0 ) );

        this.add( usernameField, new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 10 ), 0, 0 ) );
        this.add( passwordField, new GridBagConstraints( 1, 1, 1, 1, 1, 1, GridBagConstraints.WEST,
                                                         GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 10 ), 0, 0 ) );
        this.add( savePermanentlyBox, new GridBagConstraints( 1, 2, 1, 1, 1, 1, GridBagConstraints.WEST,
                                                              GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 10 ), 0,
                                                              0 ) );

        // Fixes the preferred width at 300 pixels while keeping the height the look and feel
        // computes.
        usernameField.setPreferredSize( new Dimension( 300, usernameField.getPreferredSize().height ) );
        passwordField.setPreferredSize( new Dimension( 300, passwordField.getPreferredSize().height ) );

        // Fixed component names let these controls be looked up by name.
        usernameField.setName( "txtUser" );
        passwordField.setName( "txtPassword" );
        savePermanentlyBox.setName( "cbSavePermanently" );

        // Selecting all text on focus lets typing replace a pre-filled value instead of appending
        // to it.
        usernameField.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusGained( FocusEvent e )
            {
                super.focusGained( e );
                usernameField.selectAll();
            }
        } );

        passwordField.addFocusListener( new FocusAdapter()
        {
            @Override
            public void focusGained( FocusEvent e )
            {
                super.focusGained( e );
                passwordField.selectAll();
            }
        } );

    }

    /**
     * {@inheritDoc}
     *
     * @see ControlPanel#commit()
     */
    @Override
    public void commit()
    {
        // Takes a fresh snapshot of both fields, so edits made after load are included.
        credentials = new PasswordAuthentication( usernameField.getText(), passwordField.getPassword() );
        // When the box is unticked, nothing is written to preferences and credentialsSaved stays
        // false.
        if( savePermanentlyBox.isSelected() )
        {
            saveCredentials();
        }
    }

    /**
     * @return the entered credentials, or null if the dialog was cancelled
     */
    public PasswordAuthentication getPasswordAuthentication()
    {
        return credentials;
    }

    /**
     * {@inheritDoc}
     *
     * @see ControlPanel#rollback()
     */
    @Override
    public void rollback()
    {
        credentials = null;
    }

    /**
     * {@inheritDoc}
     *
     * @see ControlPanel#verify(boolean)
     */
    @Override
    public Message verify( boolean verifyOnly )
    {
        // Performs no checks and always returns null.
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * @see ControlPanel#cleanUp()
     */
    @Override
    public void cleanUp()
    {
    }

    @Override
    public String getDescription()
    {
        // Passes the connector's host as the single format argument of the subtitle, so the
        // connector must be non-null here.
        return AuthMessages.getMsg( "WebDavAuth.subtitle", connector.getHost() );
    }

    /**
     * {@inheritDoc}
     *
     * @see ControlPanel#getButtons()
     */
    @Override
    public int getButtons()
    {
        return 3;
    }

    /**
     * {@inheritDoc}
     *
     * @see ControlPanel#getIcon()
     */
    @Override
    public Icon getIcon()
    {
        return AsyncUiUtils.getIcon( "permission_32.png" ); //$NON-NLS-1$
    }

    /**
     * @return true, when the credentials have been saved permanently
     */
    public boolean isCredentialsSaved()
    {
        return credentialsSaved;
    }

    /**
     * saves the entered credentials to preferences
     */
    private void saveCredentials()
    {
        URL url = null;
        try
        {
            // A malformed connector URL is printed and ends the save, leaving credentialsSaved
            // false.
            url = new URL( connector.getURLString() );
        }
        catch( MalformedURLException e1 )
        {
            e1.printStackTrace();
            return;
        }
        // The entry has five newline-separated lines: protocol and host, port, path, user,
        // password. A URL without an explicit port gives -1 on the port line, and a null user or
        // password gives an empty line. The string uses the connector's values from before they
        // are updated, so it can match the stored entry.
        String credentialsString =
            url.getProtocol() + "://" + url.getHost() + "\n" + url.getPort() + "\n" + url.getPath() + "\n"
                + ( connector.getUser() == null ? "" : connector.getUser() ) + "\n"
                + ( connector.getPassword() == null ? "" : connector.getPassword() );
        try
        {
            // Null when the node is not both readable and writable; nothing is saved then.
            Preferences prefs = getPreferences();
            if( prefs == null )
            {
                return;
            }
            Preferences repo = prefs.node( "repository" );
            String keys[] = repo.keys();
            String key = null;
            // Scans every key of the repository node; the first value equal to the whole five-line
            // string selects the key to overwrite.
            for( String p : keys )
            {
                String entry = repo.get( p, "" );
                if( credentialsString.equals( entry ) )
                {
                    key = p;
                    break;
                }
            }
            // Only an already stored matching entry is rewritten and no new key is created, so
            // with no match nothing is saved and credentialsSaved stays false.
            if( key != null )
            {
                // The connector takes the entered values first, so the rebuilt string below
                // carries the new user and password.
                connector.setUser( credentials.getUserName() );
                connector.setPassword( new String( credentials.getPassword() ) );
                repo.put( key, url.getProtocol() + "://" + url.getHost() + "\n" + url.getPort() + "\n" + url.getPath()
                    + "\n" + ( connector.getUser() == null ? "" : connector.getUser() ) + "\n"
                    + ( connector.getPassword() == null ? "" : connector.getPassword() ) );
                // If flush throws BackingStoreException, the trace is printed and credentialsSaved
                // is not set.
                repo.flush();
                credentialsSaved = true;
            }
        }
        catch( BackingStoreException e )
        {
            e.printStackTrace();
        }
    }

    private Preferences getPreferences()
    {
        String DESIGNER_PREFERENCES = "com/inet/designer";
        Preferences prefs;
        // A node is returned only when the designer path is readable, and the check below also
        // requires it to be writable.
        if( PreferencesUtils.isUserReadable( DESIGNER_PREFERENCES ) )
        {
            prefs = PreferencesUtils.userRoot().node( DESIGNER_PREFERENCES );
        }
        else
        {
            prefs = null;
        }

        if( prefs == null || !PreferencesUtils.isUserWriteable( DESIGNER_PREFERENCES ) )
        {
            return null;
        }
        return prefs;
    }
}
