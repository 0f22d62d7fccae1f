/*
 * Edits a list of license key strings in a configuration dialog, with a LicenseKeyPanel holding
 * the keys as entries. The panel's "LicenseChanged" property event copies its current keys into
 * the property value, starts a new validation and refreshes the dialog view. Validation runs on a
 * background thread: it asks ConfigurationManager for a LicenseKeyInfo for each key, builds an
 * HTML summary for the validation label, marks each entry valid or invalid, and then sets the
 * trial button enabled only when no key passed. The trial button sends a chosen IP address, a
 * version number and the local host name to a remote license service and adds the reply to the
 * panel as keys. The validating flag is shared between the calling thread and the validation
 * thread so that only one validation starts at a time.
 */
package com.inet.report.configuration.renderer.license;

import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.config.structure.model.properties.LicenseProperty;
import com.inet.report.configuration.renderer.PropertyEditor;
import com.inet.report.configuration.util.SwingUtils;
import com.inet.report.configuration.view.EditorView;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * PropertyEditor that provides editing of the license key.
 */
public class LicensePropertyEditor extends PropertyEditor<ArrayList<String>>
{
    /**
     * Returned by getTitleLabel and tied to keyPanel through setLabelFor, so the title acts as the
     * key panel's label.
     */
    private JLabel titleLabel = new JLabel( "" );

    /**
     * Starts disabled; performValidation enables it only when no key validates, and setEnabled
     * also switches it.
     */
    private JButton trialButton;

    /**
     * Shows either the "validating" placeholder or the HTML status built by performValidation.
     */
    private JLabel validationLabel;

    private LicenseKeyPanel keyPanel;

    /**
     * Set by startValidation before the worker thread starts and cleared in that thread's finally
     * block, even if validation throws.
     */
    private boolean validating;

    /**
     * Constructor
     *
     * @param property the property to display/edit
     * @param dialogContext the context of the dialog
     */
    public LicensePropertyEditor( LicenseProperty property, EditorView.DialogContext dialogContext )
    {
        super( property, dialogContext );
        // The layout takes "column,row" constraint strings: the title goes in column 0 and the
        // data panel in column 1.
        setLayout( SwingUtils.createLabelValueLayout() );
        add( titleLabel, "0,0" );

        // principle: an editing panel that can add new license KeyLabels at the end
        JPanel data = new JPanel( new GridBagLayout() );
        data.setOpaque( false );
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        c.weightx = 0.5;
        // The false layout flag is passed on to the panel's LicenseTextField.
        keyPanel = new LicenseKeyPanel( false );
        data.add( keyPanel, c );

        // Stored keys are loaded with force set to true, so duplicate-key and same-prefix checks
        // and their dialogs are skipped. No change event fires here, so the property value stays
        // as it was.
        for( String licenseKey : property.getValue() )
        {
            keyPanel.addLicenseKeys( licenseKey, true );
        }

        // The listener reacts only to "LicenseChanged" and not to the "LicenseEvent" that the
        // panel's fireChangeEvent sends.
        keyPanel.addPropertyChangeListener( "LicenseChanged", new PropertyChangeListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void propertyChange( PropertyChangeEvent propertychangeevent )
            {
                // Writes the panel's keys back to the property, then checks them again and redraws
                // the dialog.
                setValue( keyPanel.getLicenseKeys() );
                startValidation();
                getDialogContext().updateView( false );
            }
        } );

        trialButton = new JButton( MsgAdmin.getInstance().getMsg( "license.generateTrial" ) );
        trialButton.setName( "btnTrialButton" );
        // Stays disabled until the first validation ends without finding a valid key.
        trialButton.setEnabled( false );
        trialButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                requestTrialLicense();
            }
        } );

        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = 1;
        // A weightx of 0 leaves all extra width to the key panel in column 0.
        c.weightx = 0;
        data.add( trialButton, c );

        validationLabel = new JLabel();
        validationLabel.setName( "lblValidationResult" );

        c.gridx = 0;
        c.gridy = 2;
        c.insets = new Insets( 10, 0, 0, 0 );
        c.fill = GridBagConstraints.HORIZONTAL;
        // The validation label sits on row 2 and spans both columns, below the key panel and the
        // trial button, with a 10 pixel top gap.
        c.gridwidth = 2;
        c.weightx = 0;
        data.add( validationLabel, c );

        add( data, "1,0" );
        titleLabel.setLabelFor( keyPanel );

        // Checks the stored keys on a background thread, so the constructor returns without
        // waiting.
        startValidation();
    }

    /**
     * Sets the receiver to be enabled or disabled. A disabled control cannot be interacted with by the user, and may
     * also have a disparate look to clearly indicate this state.
     *
     * @param enabled the new enabled state
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        titleLabel.setEnabled( enabled );
        keyPanel.setEnabled( enabled );
        trialButton.setEnabled( enabled );
    }

    /**
     * Returns the preferred size of this component.
     * <p>
     * <b>Warning:</b> Alteration of the returned <code>Dimension</code> instance won't have any effect.
     *
     * @return an instance of <code>Dimension</code> that represents the preferred size of this component
     */
    @Override
    public Dimension getPreferredSize()
    {
        Dimension preferredSize = super.getPreferredSize();
        // Keeps the height at 200 pixels or more: a preferred height of 150 becomes 200, and 260
        // stays 260.
        preferredSize.height = Math.max( 200, preferredSize.height );
        return preferredSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getEditorComponent()
    {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JLabel getTitleLabel()
    {
        return titleLabel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( String text )
    {
        super.setToolTipText( text );
        // Also sets the tooltip on the key panel so it shows while hovering over the keys.
        keyPanel.setToolTipText( text );
    }

    /**
     * Request a trial license from the license server. If it was successful the license key is added to the panel
     * and the change event is fired.
     */
    public void requestTrialLicense()
    {
        // The editor must already be inside a Window; the cursor changes and message dialogs use
        // it.
        Window window = (Window)titleLabel.getTopLevelAncestor();
        TrialIpDialog dialog = new TrialIpDialog( window );
        int option = dialog.showDialog();

        // Any option other than 0 goes on to a request, and option 2 also asks for the Plus type.
        if( option != 0 )
        {

            String ip = dialog.getSelectedIp();
            StringBuffer sb = new StringBuffer(
                "http://www.licensing.example/external-services/licensekeyremoterequest_trial.php?ip=" );

            // The wait cursor is reset after the try block, both on success and after a caught
            // IOException or StringIndexOutOfBoundsException.
            window.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
            try
            {
                if( !ip.matches( "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}" ) )
                {
                    JOptionPane.showMessageDialog( window, MsgAdmin.getInstance().getMsg( "license.noIPSelected.msg" ),
                        MsgAdmin.getInstance().getMsg( "license.noIPSelected.title" ), JOptionPane.ERROR_MESSAGE );
                }
                else if( ip.equals( "127.0.0.1" ) || ip.equals( "127.0.1.1" ) )
                {
                    // Loopback addresses are refused before any request is sent.
                    JOptionPane.showMessageDialog( window,
                        MsgAdmin.getInstance().getMsg( "license.localIPNotAllowed.msg" ),
                        MsgAdmin.getInstance().getMsg( "license.localIPNotAllowed.title" ), JOptionPane.ERROR_MESSAGE );
                }
                else
                {

                    sb.append( ip );
                    sb.append( "&version=" );
                    sb.append( 13 );
                    sb.append( "&host=" );
                    // getLocalHost can throw UnknownHostException, which is an IOException and
                    // shows the generation-failed dialog.
                    sb.append( InetAddress.getLocalHost().getHostName() );

                    if( option == 2 )
                    {
                        sb.append( "&type=Plus" );
                    }

                    // The request runs synchronously inside the button handler, so this method
                    // returns only after the whole reply has been read.
                    URL url = new URL( sb.toString() );
                    URLConnection con = url.openConnection();
                    con.setDoInput( true );
                    con.connect();

                    InputStream is = con.getInputStream();
                    // The reply is read one byte at a time into a 512 byte buffer; a 513th byte
                    // throws an IOException, which is reported as a failed generation.
                    byte[] data = new byte[512];
                    int index = 0;
                    int c = -1;
                    try
                    {
                        while( ( c = is.read() ) != -1 )
                        {
                            if( index >= data.length )
                            {
                                throw new IOException( "License server response exceeds " + data.length + " bytes" );
                            }
                            data[index++] = (byte)c;
                        }
                    }
                    finally
                    {
                        // Closes the stream both after a normal read and when the size limit is
                        // hit.
                        is.close();
                    }

                    // The bytes are decoded with the platform default charset and added with
                    // force, so no duplicate checks run. The change event then runs the listener,
                    // which sets the value and starts validation; the later startValidation call
                    // returns at once while that run is still active.
                    keyPanel.addLicenseKeys( new String( data, 0, index ), true );
                    keyPanel.fireLicenseChanged();
                    startValidation();
                }
            }
            catch( IOException e )
            {
                JOptionPane.showMessageDialog( window, MsgAdmin.getInstance().getMsg( "license.generateFailed.msg" ),
                    MsgAdmin.getInstance().getMsg( "license.generateFailed.title" ), JOptionPane.ERROR_MESSAGE );
            }
            catch( StringIndexOutOfBoundsException e )
            {
                JOptionPane.showMessageDialog( window, MsgAdmin.getInstance().getMsg( "license.generateFailed.msg" ),
                    MsgAdmin.getInstance().getMsg( "license.generateFailed.title" ), JOptionPane.ERROR_MESSAGE );
            }
            window.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
        }
    }

    /**
     * Start the validation thread.
     */
    public void startValidation()
    {
        if( validating )
        {
            return;
        }
        validating = true;
        // The empty line breaks keep the label about as tall as a status text while validation
        // runs.
        validationLabel
            .setText( "<html><i>" + MsgAdmin.getInstance().getMsg( "license.validating" ) + "</i><br/><br/><br/><br/><br/><br/></html>" );

        new Thread( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    performValidation();
                }
                finally
                {
                    validating = false;
                }
            }
        } ).start();
    }

    /**
     * Perform the validation of the license keys.
     */
    private void performValidation()
    {
        boolean isValid = false;
        String status = null;
        // Works on a snapshot of the keys taken when the thread starts.
        for( String key : keyPanel.getLicenseKeyArray() )
        {
            key = key.trim();
            LicenseKeyInfo ki = ConfigurationManager.getInstance().getLicenseKeyInfo( key );
            boolean lvalid = false;

            if( ki != null && ki.isValid() )
            {
                // The checks run in order: expired, version, IP address, CPU count. Only the first
                // failing check is reported, and a key counts as valid only if it passes all four.
                if( ki.isExpired() )
                {
                    if( status == null )
                    {
                        status = "<html><b>" + MsgAdmin.getInstance().getMsg( "license.isExpired" ) + "</b>";
                    }
                    else
                    {
                        // Every key's result after the first is separated by a blank line.
                        status += "<br><br><b>" + MsgAdmin.getInstance().getMsg( "license.isExpired" ) + "</b>";
                    }
                }
                else if( !ki.isValidVersion() )
                {
                    if( status == null )
                    {
                        status = "<html><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValidVersion" ) + "</b>";
                    }
                    else
                    {
                        status += "<br><br><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValidVersion" ) + "</b>";
                    }
                }
                else if( !ki.isValidIPAddress() )
                {
                    if( status == null )
                    {
                        status = "<html><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValidIPAddress" ) + "</b>";
                    }
                    else
                    {
                        status += "<br><br><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValidIPAddress" ) + "</b>";
                    }
                }
                else if( !ki.isValidCPUCount() )
                {
                    if( status == null )
                    {
                        status = "<html><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValidCPUCount" ) + "</b>";
                    }
                    else
                    {
                        status += "<br><br><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValidCPUCount" ) + "</b>";
                    }
                }
                else if( ki.isValid() )
                {
                    if( status == null )
                    {
                        status = "<html>" + ( ki.isPlus() ? "(Plus) " : "" ) + ki.getLicenseText();
                    }
                    else
                    {
                        status += "<br><br>" + ( ki.isPlus() ? "(Plus) " : "" ) + ki.getLicenseText();
                    }
                    lvalid = true;
                    isValid = true;
                }
                else
                {
                    if( status == null )
                    {
                        status = "<html><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValid" ) + "</b>";
                    }
                    else
                    {
                        status += "<br><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValid" ) + "</b>";
                    }
                }
            }
            else
            {
                if( status == null )
                {
                    status = "<html><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValid" ) + "</b>";
                }
                else
                {
                    status += "<br><br><b>" + MsgAdmin.getInstance().getMsg( "license.isNotValid" ) + "</b>";
                }

            }
            // The licensee text follows each key's result, with CRLF or LF line breaks turned into
            // HTML breaks.
            if( ki != null && ki.getLicensee() != null && ki.getLicensee().trim().length() > 0 )
            {
                status += "<br><br>" + ki.getLicensee().trim().replaceAll( "\r*\n", "<br>" );
            }

            // The trimmed key is matched against entry texts, so an entry whose stored text has
            // spaces at its ends is not marked.
            keyPanel.markLicenseValid( key, lvalid );
        }

        if( status != null )
        {
            status += "</html>";
            validationLabel.setText( status );
        }
        // With no keys the status stays null, and this call clears the "validating" placeholder.
        validationLabel.setText( status );

        // trail license not allowed when one or more valid licenses existing.
        trialButton.setEnabled( !isValid );
    }
}
