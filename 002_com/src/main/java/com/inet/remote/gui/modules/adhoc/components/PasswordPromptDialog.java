/*
 * Shows a modal dialog that asks for a data source password and checks it against the server. The
 * constructor builds the layout and attaches the dialog to the active window. Pressing OK or Enter
 * sends the encoded password as a SetPassword request. The nested response listener then either
 * shows a failure message and clears the field, or marks the password as accepted and closes.
 * Cancel closes without accepting, so isPasswordAccepted reports the outcome once the dialog has
 * closed.
 */
package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocWorkspace;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.LabelEx;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.PasswordField;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.ColumnLayoutData;

/**
 * Password prompt dialog for a data source.
 *
 */
public class PasswordPromptDialog extends WindowPane implements ActionListener
{

    /**
     * Sends the SetPassword request; the response comes back through PasswordResponseListener.
     */
    private final AdhocWorkspace workspace;

    private Column contentColumn;

    private TextField passwordField;

    private Button okButton;

    private Button cancelButton;

    private LabelEx errorLabel;

    /**
     * Becomes true only when a response arrives without the KEY_PASSWORD_REQUIRED property; it is
     * never reset.
     */
    private boolean passwordAccepted = false;

    /**
     * Kept so the response listener can look up the failure text after the constructor has
     * returned.
     */
    private final MessageBundle messages;

    /**
     * Create a new <code>PasswordPromptDialog</code>.
     *
     * @param name the name of the dataSource
     * @param server the workspace
     * @param lang the messages
     */
    public PasswordPromptDialog(
                                 final String name,
                                 final AdhocWorkspace server,
                                 MessageBundle lang )
    {
        setStyleName( AdHocStyle.windowDialog.getName() );
        this.workspace = server;
        this.messages = lang;
        // Modal, so the user must answer or cancel before working with the rest of the window.
        setModal( true );
        final ApplicationInstance app = ApplicationInstance.getActive();
        // The dialog adds itself to the active application's default window further down, so it
        // cannot be built without an active instance.
        if( app == null )
        {
            throw new NullPointerException( "Active application not set." );
        }

        setTitle( lang.getMsg( "password.request.title" ) );

        setHeight( new Extent( 170 ) );
        contentColumn = new Column();
        contentColumn.setInsets( new Insets( 5 ) );
        contentColumn.setCellSpacing( new Extent( 5 ) );
        ColumnLayoutData cd = new ColumnLayoutData();
        cd.setAlignment( new Alignment( 3, 4 ) );
        Label passwordRequestMessage =
            new Label( lang.getMsg( "password.request.message", name ) );
        passwordRequestMessage.setLayoutData( cd );
        passwordRequestMessage.setStyleName( com.inet.remote.gui.style.AdHocStyle.labelOnPageBG.getName() );
        contentColumn.add( passwordRequestMessage );

        ColumnLayoutData cd2 = new ColumnLayoutData();
        cd2.setAlignment( new Alignment( 4, 4 ) );

        // The same action listener receives Enter in this field and the OK button, so both submit
        // the password.
        passwordField = new PasswordField();
        passwordField.setWidth( new Extent( 99, Extent.PERCENT ) );
        passwordField.setLayoutData( cd2 );
        passwordField.addActionListener( this );
        passwordField.setRenderId( "txtPasswordField" );
        passwordField.setStyleName( com.inet.remote.gui.style.AdHocStyle.textFieldDefault.getName() );

        // Starts as a single space; only a rejected password replaces it with the failure message.
        errorLabel = new LabelEx( " " );
        errorLabel.setForeground( Color.RED );
        errorLabel.setLineWrap( false );
        errorLabel.setHeight( new Extent( 16 ) );
        okButton = new Button( lang.getMsg( "OK" ) );
        okButton.setStyleName( com.inet.remote.gui.style.AdHocStyle.buttonSmall.getName() );
        okButton.addActionListener( this );

        cancelButton = new Button( lang.getMsg( "Cancel" ) );
        cancelButton.setStyleName( com.inet.remote.gui.style.AdHocStyle.buttonSmall.getName() );
        cancelButton.addActionListener( this );

        Row tmp = new Row();
        tmp.setCellSpacing( new Extent( 5 ) );
        // The same layout data object is shared by the password field and this button row.
        tmp.setLayoutData( cd2 );
        tmp.add( okButton );
        tmp.add( cancelButton );

        contentColumn.add( passwordField );
        contentColumn.add( errorLabel );
        contentColumn.add( tmp );
        add( contentColumn );
        // Puts the cursor in the password field so the user can type at once.
        ApplicationInstance.getActive().setFocusedComponent( passwordField );

        // Constructing the dialog also shows it; callers do not add it themselves.
        app.getDefaultWindow().getContent().add( this );
        setVisible( true );

    }

    /**
     * The response listener of this dialog.
     */
    private class PasswordResponseListener implements ActionListener
    {
        /**
         * Holds no state; it reads and writes the enclosing dialog's fields.
         */
        public PasswordResponseListener()
        {
            // empty
        }

        @Override
        public void actionPerformed( final ActionEvent event )
        {
            // Events whose source is not an IResponse are ignored.
            if( event.getSource() instanceof IResponse )
            {
                // interpret the result
                final IResponse result = (IResponse)event.getSource();
                HashMap<String, XMLSerializable> properties = result.getProperties();
                // The server sends KEY_PASSWORD_REQUIRED back when the password was not accepted,
                // and a null property map counts as acceptance.
                if( properties != null && properties.containsKey( "KEY_PASSWORD_REQUIRED" ) )
                {
                    errorLabel.setText( messages.getMsg( "password.request.fail" ) );

                    // Clearing the field lets the user retry at once in the same open dialog.
                    passwordField.setText( "" ); //User entered a wrong password
                }
                else
                {
                    // Set before userClose so that any code reacting to the close already sees the
                    // accepted state.
                    passwordAccepted = true;
                    userClose();
                }
            }
        }
    }

    @Override
    public void actionPerformed( final ActionEvent event )
    {

        // do the action
        if( event.getSource() == okButton || event.getSource() == passwordField )
        {
            // The password goes under the same KEY_PASSWORD_REQUIRED key that the server uses in a
            // rejection.
            HashMap<String, XMLSerializable> props = new HashMap<String, XMLSerializable>();
            IRequest req = new Request( AHCommand.SetPassword, null, props );
            req.getProperties().put(
                                     "KEY_PASSWORD_REQUIRED",
                                     new XMLSerializableString( encrypt(passwordField.getText() )) );
            // A new listener per request; each reply is handled on its own by
            // PasswordResponseListener.
            workspace.sendRequest( req, new PasswordResponseListener(), AHCommand.SetPassword.name(), false );
        }
        // Cancel leaves passwordAccepted false.
        if( event.getSource() == cancelButton )
        {
            userClose();
        }
    }

    /**
     * Encodes the password for the request, and the first character tells the receiver which form
     * follows.
     */
    private String encrypt( final String pw )
    {
        try
        {
            KeyGenerator kgen = KeyGenerator.getInstance( "AES" );
            kgen.init( 128 );
            // The AES key comes from the bytes of a fixed literal, so every request uses the same
            // key.
            SecretKeySpec skey = new SecretKeySpec( "PLACEHOLDER_KEY_".getBytes(), "AES" );
            Cipher cipher = Cipher.getInstance( "AES" );
            cipher.init( Cipher.ENCRYPT_MODE, skey );
            byte[] enc = cipher.doFinal( pw.getBytes() );
            // 'E' marks the AES cipher bytes, turned into a string by AHBaseUtils.
            return 'E' + AHBaseUtils.encodeArrayToString( enc );
        }
        catch( Exception e )
        {
            // Any failure during encryption sends the text unchanged with an 'N' prefix.
            return 'N' + pw;
        }
    }

    /**
     * If true, password was accepted.
     *
     * @return if the password was accepted or not
     */
    public boolean isPasswordAccepted()
    {
        // Only meaningful after the dialog has closed; while the request is pending it is still
        // false.
        return passwordAccepted;
    }

}
