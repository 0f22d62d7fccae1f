/*
 * Turns a button click on the configuration form into one action, chosen by a type constant fixed
 * at construction: picking a file or directory into a text component, validating license keys,
 * checking keystore signing settings, testing a database cache connection, or requesting a trial
 * license key over HTTP. The form validator from the shared config context finds related
 * components by name and reads their values; keystore and database checks take those names from a
 * pipe-separated action parameter. Slow checks run on new threads that disable the clicked button,
 * show a waiting text in a label and then write the result there. Changes mark the context as
 * modified and ask its change poller to refresh.
 */
package com.inet.report.config.gui.swing;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.gui.widget.LicensePane;
import com.inet.report.config.i18n.Messages;
import com.inet.report.config.util.ConfigFormValidator;
import com.inet.report.config.util.JdbcSettings;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * One instance serves one button; the constructor fields stay fixed, while the sign and db fields
 * are refilled on each click and then read by the thread started for that click.
 */
public class ConfigButtonAction implements ActionListener {

    /**
     * Component the action works on: the text field or area a browse fills, the component whose
     * value is validated, the label that shows keystore or database results, or the component
     * whose value is the IP for a trial request.
     */
    private JComponent inputComponent;
    /**
     * File chooser mode, compared ignoring case with "Directory"; it also picks the dialog title
     * key. Browse actions call equalsIgnoreCase on it, so it must be non-null for them.
     */
    private String type;
    /**
     * For keystore and database checks a pipe-separated list of component names; for trial
     * requests the name of the components that receive the key, or null to show the key only in a
     * dialog.
     */
    private String actionParam;
    private int actionType;
    private ConfigContext context;
    private CategoryPanel owner;
    /**
     * Values for actionType; actionPerformed tests each one in its own if, so a value matching
     * none of them does nothing.
     */
    public static final int ACTIONTYPE_BROWSE = 0;
    public static final int ACTIONTYPE_VALIDATE = 1;
    public static final int ACTIONTYPE_GETTRIAL = 2;
    public static final int ACTIONTYPE_BROWSEADD = 3;
    /**
     * Signing settings read from the form on each keystore check; they are reset to null first, so
     * values from an earlier click are not reused.
     */
    private String signKeystore;
    private String signAlias;
    private String signStorePassword;
    private String signKeyPassword;
    private String signCertificate;
    public static final int ACTIONTYPE_VALIDATEKEYSTORE = 5;
    /**
     * Database cache settings, reset and refilled on each database check in the same way.
     */
    private String dbUrl; 
    private String dbUser;
    private String dbPassword;
    private String dbDriver;
    public static final int ACTIONTYPE_VALIDATEDBCACHE = 6;

    /**
     * Create a button action that is performed when the button fires an action event.
     * 
     * @param actionType which type of action, one of the ACTIONTYPE constants
     * @param inputComponent Input component where this action is for
     * @param type Additional parameter like folder/files for filechooser
     * @param actionParam Additional Parameter with actiontype. For gettrial the name of the components that receive the generated key.
     *            If null, the key is only shown in a message dialog.
     * @param context the config context
     * @param owner the config category panel
     */
    public ConfigButtonAction( int actionType, JComponent inputComponent, String type, String actionParam, ConfigContext context, CategoryPanel owner ) {
        this.inputComponent = inputComponent;
        this.type = type;
        this.actionParam = actionParam;
        this.actionType = actionType;
        this.context = context;
        this.owner = owner;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent event ) {
        // Browse and browse-add open a single-selection open dialog and write the chosen path into
        // the input component.
        if( actionType == ACTIONTYPE_BROWSE || actionType == ACTIONTYPE_BROWSEADD ) {
            JFileChooser chooser = new JFileChooser();
            // The title key is built by suffix, e.g. type "directory" gives
            // "filechooser.title.openDirectory" and any other type gives
            // "filechooser.title.openFile".
            chooser.setDialogTitle( Messages.getMsg( "filechooser.title.open" + ( type.equalsIgnoreCase( "Directory" ) ? "Directory" : "File" ) ) );
            chooser.setDialogType( JFileChooser.OPEN_DIALOG );
            if( type.equalsIgnoreCase( "Directory" ) ) {
                chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
            } else {
                chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
            }
            if( inputComponent instanceof JTextField ) {
                JTextField inputComponent = (JTextField)this.inputComponent;
                File currentPath = new File( inputComponent.getText() );
                // Walks up from the typed path to the nearest existing ancestor, e.g. a typed
                // /data/old/missing.txt opens in /data if only that exists; the loop stops at a
                // root, whose parent is null.
                while( !currentPath.exists() && currentPath.getParentFile() != null ) {
                    currentPath = currentPath.getParentFile();
                }
                // Only an existing directory becomes the start folder. Setting user.dir changes
                // that system property for the whole JVM, not just this dialog.
                if( currentPath.exists() && currentPath.isDirectory() ) {
                    System.setProperty( "user.dir", currentPath.getAbsolutePath() );
                    chooser.setCurrentDirectory( currentPath );
                }
            }
            chooser.setMultiSelectionEnabled( false );
            // Blocks until the dialog closes; the selected file is used only in the approve case,
            // since after a cancel it may be null.
            int result = chooser.showDialog( context.getDialogParent(), Messages.getMsg( "filechooser.button.select" ) );
            File selectedFile = chooser.getSelectedFile();
            switch( result ) {
                case JFileChooser.APPROVE_OPTION:
                    // A chosen directory gets a trailing separator, e.g. picking /tmp writes
                    // "/tmp/".
                    if( inputComponent instanceof JTextField ) {
                        ( (JTextField)inputComponent ).setText( selectedFile.getPath() + ( selectedFile.isDirectory() ? File.separator : "" ) ); //$NON-NLS-1$
                    }
                    if( inputComponent instanceof JTextArea ) {
                        JTextArea inputComponent = (JTextArea)this.inputComponent;
                        // Browse-add with text already present appends the new path after a comma
                        // and newline, building a list; plain browse or an empty area replaces the
                        // text.
                        if( actionType == ACTIONTYPE_BROWSE || inputComponent.getText().trim().equals( "" ) ) { //$NON-NLS-1$
                            inputComponent.setText( selectedFile.getPath() + ( selectedFile.isDirectory() ? File.separator : "" ) ); //$NON-NLS-1$
                        } else {
                            inputComponent.append( ",\n" + selectedFile.getPath() + ( selectedFile.isDirectory() ? File.separator : "" ) );
                        }
                    }
                    // Only on approval: the poller is asked to rerun validation and notify
                    // listeners, and the configuration is marked as changed. A cancel leaves
                    // everything as it was.
                    context.getChangePoller().setRefreshPending( true );
                    context.setModified( true );
                    break;
                default:
                    break;
            }
        }
        // The component value is read here on the event thread and then checked by
        // LicenseValidationTask on a new thread; the button reference stays null when the event
        // source is not a JButton.
        if( actionType == ACTIONTYPE_VALIDATE ) {
            final ConfigurationManager instance = ConfigurationManager.getInstance();
            final String s = context.getFormValidator().getComponentValue( inputComponent );
            JButton temp = null;
            if( event.getSource() instanceof JButton ) {
                temp = (JButton)event.getSource();
            }
            Runnable r = new LicenseValidationTask( inputComponent, temp, s, instance );
            new Thread( r ).start();
        }
        if( actionType == ACTIONTYPE_VALIDATEKEYSTORE ) {
            // params are: Keystore|Alias|KeystorePassword|KeyPassword|Certificate

            String[] params = actionParam.split( "\\|" );
            // Keystore check: the five names in actionParam are looked up in the form and their
            // values copied into the sign fields.
            signKeystore = null;
            signAlias = null;
            signStorePassword = null;
            signKeyPassword = null;
            signCertificate = null;
            // With any other count of names all fields stay null and no check starts. For each
            // name the last matching component with a non-null value wins.
            if( params.length == 5 ) {
                ArrayList<JComponent> components;
                components = context.getFormValidator().findComponents( params[0], false );
                if( components.size() > 0 ) {
                    for( int i = 0; i < components.size(); i++ ) {
                        String tmpVal = context.getFormValidator().getComponentValue( components.get( i ) );
                        if( tmpVal != null ) {
                            signKeystore = tmpVal;
                        }
                    }
                }
                components = context.getFormValidator().findComponents( params[1], false );
                if( components.size() > 0 ) {
                    for( int i = 0; i < components.size(); i++ ) {
                        String tmpVal = context.getFormValidator().getComponentValue( components.get( i ) );
                        if( tmpVal != null ) {
                            signAlias = tmpVal;
                        }
                    }
                }
                components = context.getFormValidator().findComponents( params[2], false );
                if( components.size() > 0 ) {
                    for( int i = 0; i < components.size(); i++ ) {
                        String tmpVal = context.getFormValidator().getComponentValue( components.get( i ) );
                        if( tmpVal != null ) {
                            signStorePassword = tmpVal;
                        }
                    }
                }
                components = context.getFormValidator().findComponents( params[3], false );
                if( components.size() > 0 ) {
                    for( int i = 0; i < components.size(); i++ ) {
                        String tmpVal = context.getFormValidator().getComponentValue( components.get( i ) );
                        if( tmpVal != null ) {
                            signKeyPassword = tmpVal;
                        }
                    }
                }
                components = context.getFormValidator().findComponents( params[4], false );
                if( components.size() > 0 ) {
                    for( int i = 0; i < components.size(); i++ ) {
                        String tmpVal = context.getFormValidator().getComponentValue( components.get( i ) );
                        if( tmpVal != null ) {
                            signCertificate = tmpVal;
                        }
                    }
                }
            }
            
            // Key password and certificate may remain null, while keystore, alias and store
            // password are required, and the result is shown only when the input component is a
            // label.
            if( signKeystore != null && signAlias != null && signStorePassword != null && inputComponent instanceof JLabel ) {
                // The event source is cast to JComponent, so the event must come from a component
                // such as the button.
                final JComponent source = (JComponent)event.getSource();

                Runnable r = new Runnable() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        try {
                                // start loading wait cursor
                                owner.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                                // The clicked button is disabled while the check runs, so it
                                // cannot start a second check before the result is shown.
                                source.setEnabled( false );
                                JLabel tmpLabel = (JLabel)inputComponent;
                                tmpLabel.setText( "<html><i>" + Messages.getMsg( "Export.sign.validateKeystore.validating" ) + "</i></html>" );
                                // Waits one second after showing the italic waiting text before
                                // running the check.
                                Thread.sleep( 1000 );
                                // checkKeyStore returns null when the settings pass and an error
                                // text otherwise, which is appended after the invalid message.
                                String error = BaseUtils.checkKeyStore( signKeystore, signAlias, signStorePassword, signKeyPassword, signCertificate );
                                String text;
                                if( error == null ) {
                                    text = Messages.getMsg( "Export.sign.validateKeystore.isValid" );
                                } else {
                                    text = Messages.getMsg( "Export.sign.validateKeystore.invalid" ) + " " + error;
                                }
                                // After the result text, the button is re-enabled only if the
                                // result label itself is enabled, so a disabled section keeps its
                                // button disabled.
                                tmpLabel.setText( text );
                                
                                // finish loading wait cursor
                                source.setEnabled( tmpLabel.isEnabled() );
                                owner.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );

                            } catch( InterruptedException e ) {
                                // An interrupted sleep skips the check and leaves the label text,
                                // button state and wait cursor as they were.
                                e.printStackTrace();
                            }
                    }
                };
                (new Thread( r )).start();
            }
        }
        
        // Database check: the same scheme with four names, URL, user, password and driver, where
        // only the URL must be found.
        if( actionType == ACTIONTYPE_VALIDATEDBCACHE ) {
            // params are: dbUrl|dbUser|dbPassword|dbDriver

            String[] params = actionParam.split( "\\|" );
            dbUrl = null; 
            dbUser = null;
            dbPassword = null;
            dbDriver = null;
            // Any other count than four names leaves all fields null, so no thread starts.
            if( params.length == 4 ) {
                ArrayList<JComponent> components;
                components = context.getFormValidator().findComponents( params[0], false );
                if( components.size() > 0 ) {
                    for( int i = 0; i < components.size(); i++ ) {
                        String tmpVal = context.getFormValidator().getComponentValue( components.get( i ) );
                        if( tmpVal != null ) {
                            dbUrl = tmpVal;
                        }
                    }
                }
                components = context.getFormValidator().findComponents( params[1], false );
                if( components.size() > 0 ) {
                    for( int i = 0; i < components.size(); i++ ) {
                        String tmpVal = context.getFormValidator().getComponentValue( components.get( i ) );
                        if( tmpVal != null ) {
                            dbUser = tmpVal;
                        }
                    }
                }
                components = context.getFormValidator().findComponents( params[2], false );
                if( components.size() > 0 ) {
                    for( int i = 0; i < components.size(); i++ ) {
                        String tmpVal = context.getFormValidator().getComponentValue( components.get( i ) );
                        if( tmpVal != null ) {
                            dbPassword = tmpVal;
                        }
                    }
                }
                components = context.getFormValidator().findComponents( params[3], false );
                if( components.size() > 0 ) {
                    for( int i = 0; i < components.size(); i++ ) {
                        String tmpVal = context.getFormValidator().getComponentValue( components.get( i ) );
                        if( tmpVal != null ) {
                            dbDriver = tmpVal;
                        }
                    }
                }
            }
            
            // User, password and driver may still be null when passed to JdbcSettings.
            if( dbUrl != null && inputComponent instanceof JLabel ) {
                final JComponent source = (JComponent)event.getSource();

                Runnable r = new Runnable() {

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void run() {
                        try {
                                // start loading wait cursor
                                owner.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
                                source.setEnabled( false );
                                JLabel tmpLabel = (JLabel)inputComponent;
                                tmpLabel.setText( "<html><i>" + Messages.getMsg( "Cache.cache.db.validate.validating" ) + "</i></html>" );
                                Thread.sleep( 1000 );
                                // testConnection returns null on success and an error text
                                // otherwise, appended after the invalid message.
                                JdbcSettings settings = new JdbcSettings( dbUrl, dbUser, dbPassword, dbDriver, "" );
                                String error = settings.testConnection();
                                String text;
                                if( error == null ) {
                                    text = Messages.getMsg( "Cache.cache.db.validate.isValid" );
                                } else {
                                    text = Messages.getMsg( "Cache.cache.db.validate.invalid" ) + " " + error;
                                }
                                tmpLabel.setText( text );
                                
                                // finish loading wait cursor
                                source.setEnabled( tmpLabel.isEnabled() );
                                owner.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );

                            } catch( InterruptedException e ) {
                                e.printStackTrace();
                            }
                    }
                };
                (new Thread( r )).start();
            }
        }

        // Trial request: the user first picks a trial type in a dialog on the input component's
        // frame; the local owner here is that Frame, not the category panel field.
        if( actionType == ACTIONTYPE_GETTRIAL ) {
            Frame owner = JOptionPane.getFrameForComponent( inputComponent );
            int choosenType = new TrialLicenseChooser( owner ).getChoosenType();
            // 0 means no trial type was chosen
            if( choosenType == 0 ) {
                // Resets the frame cursor and returns before any network access.
                owner.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
                return;
            }

            String licensee = ""; //$NON-NLS-1$
            StringBuffer url = new StringBuffer( "http://www.vendor.example/external-services/licensekeyremoterequest_trial.php?ip=" );
            owner.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
            try {
                // The local host lookup can throw UnknownHostException, which ends in the generic
                // failure dialog below.
                InetAddress myIP = InetAddress.getLocalHost();
                String ipAdress = context.getFormValidator().getComponentValue( inputComponent );
                if( !ipAdress.matches( "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}" ) ) {
                    JOptionPane.showMessageDialog( context.getDialogParent(), Messages.getMsg( "license.noIPSelected.msg" ),
                            Messages.getMsg( "license.noIPSelected.title" ), JOptionPane.ERROR_MESSAGE );
                } else if( ipAdress.equals( "127.0.0.1" ) || ipAdress.equals( "127.0.1.1" ) ) {
                    JOptionPane.showMessageDialog( context.getDialogParent(), Messages.getMsg( "license.localIPNotAllowed.msg" ),
                            Messages.getMsg( "license.localIPNotAllowed.title" ), JOptionPane.ERROR_MESSAGE );
                } else {

                    url.append( ipAdress );
                    url.append( "&version=" ); //$NON-NLS-1$
                    url.append( 10 );
                    url.append( "&host=" ); //$NON-NLS-1$
                    url.append( myIP.getHostName() );
                    if( choosenType == 2 ) {
                        url.append( "&type=Plus" ); //$NON-NLS-1$
                    }

                    // Opens the connection and reads the whole response body as the key text.
                    URLConnection c = new URL( url.toString() ).openConnection();
                    c.setDoInput( true );
                    c.connect();

                    InputStream is = c.getInputStream();

                    // The response is read byte by byte into a 512-byte buffer; a 513th byte
                    // closes the stream and throws an IOException, reported with the failure
                    // dialog.
                    byte[] b = new byte[512];
                    int index = 0;
                    int i = -1;
                    while( ( i = is.read() ) != -1 ) {
                        if( index >= b.length ) {
                            is.close();
                            throw new IOException( "License response exceeds " + b.length + " bytes" );
                        }
                        b[index] = (byte)i;
                        index++;
                    }
                    is.close();

                    // The bytes are decoded with the platform default charset into the key string.
                    licensee = new String( b, 0, index );

                    // Without target names the key is only shown in a dialog; the same happens
                    // when no component with that name is found.
                    if( actionParam == null ) {
                        JOptionPane.showMessageDialog( context.getDialogParent(),
                                Messages.getMsg( "license.generatedKey.msg" ) + " " + licensee, Messages.getMsg( "license.generatedKey.title" ), JOptionPane.INFORMATION_MESSAGE ); //$NON-NLS-1$//$NON-NLS-2$
                    } else {
                        ArrayList<JComponent> list = context.getFormValidator().findComponents( actionParam, true );
                        if( list.size() == 0 ) {
                            JOptionPane.showMessageDialog( context.getDialogParent(),
                                    Messages.getMsg( "license.generatedKey.msg" ) + " " + licensee, Messages.getMsg( "license.generatedKey.title" ), JOptionPane.INFORMATION_MESSAGE ); //$NON-NLS-1$//$NON-NLS-2$
                        } else {
                            // Get componentes to place actual response
                            JButton target = null;
                            JComponent targetComp = null;
                            // Among the found components, the last text component or LicensePane
                            // becomes the key target and the last JButton the validate button.
                            for( JComponent targetComponent : list ) {
                                if( targetComponent instanceof JTextComponent ) {
                                    targetComp = targetComponent;
                                } else if( targetComponent instanceof JButton ) {
                                    target = (JButton)targetComponent;
                                } else if( targetComponent instanceof com.inet.report.config.gui.widget.LicensePane ) {
                                    targetComp = targetComponent;
                                }
                            }
                            // Display information if any component is available for that
                            if( targetComp != null ) {
                                // add the generated key
                                if( targetComp instanceof JTextComponent ) {
                                    // An empty text component takes the key as is; otherwise it is
                                    // appended after a comma, e.g. "KEY1" becomes "KEY1, KEY2",
                                    // which the comma split in the validation task separates
                                    // again.
                                    if( ( (JTextComponent)targetComp ).getText().trim().equals( "" ) ) //$NON-NLS-1$
                                    {
                                        ( (JTextComponent)targetComp ).setText( licensee );
                                    } else {
                                        ( (JTextComponent)targetComp ).setText( ( (JTextComponent)targetComp ).getText() + ", " + licensee );
                                    }
                                } else if( targetComp instanceof LicensePane ) {
                                    ( (LicensePane)targetComp ).addNewLicense( licensee, true );
                                }
                                // Marked as modified only when a target received the key.
                                context.setModified( true );
                            }
                            // Call validate if a validate button is available
                            if( target != null ) {
                                // Every ConfigButtonAction on that button is run directly with a
                                // new event whose source is the button, so the new key is
                                // validated at once; other listener types on it are not called.
                                ActionListener[] actionListeners = target.getActionListeners();
                                for( int i2 = 0; i2 < actionListeners.length; i2++ ) {
                                    if( actionListeners[i2] instanceof ConfigButtonAction ) {
                                        ( (ConfigButtonAction)actionListeners[i2] ).actionPerformed( new ActionEvent( target, ActionEvent.ACTION_PERFORMED, "" ) );
                                    }
                                }
                            }
                        }
                    }
                }
            } catch( UnknownHostException e1 ) {
                // Unknown host, malformed URL, read errors and string index errors all show the
                // same failure dialog.
                JOptionPane.showMessageDialog( context.getDialogParent(), Messages.getMsg( "license.generateFailed.msg" ),
                        Messages.getMsg( "license.generateFailed.title" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$//$NON-NLS-2$
            } catch( MalformedURLException e1 ) {
                JOptionPane.showMessageDialog( context.getDialogParent(), Messages.getMsg( "license.generateFailed.msg" ),
                        Messages.getMsg( "license.generateFailed.title" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$//$NON-NLS-2$
            } catch( IOException e1 ) {
                JOptionPane.showMessageDialog( context.getDialogParent(), Messages.getMsg( "license.generateFailed.msg" ),
                        Messages.getMsg( "license.generateFailed.title" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$//$NON-NLS-2$
            } catch( StringIndexOutOfBoundsException e1 ) {
                JOptionPane.showMessageDialog( context.getDialogParent(), Messages.getMsg( "license.generateFailed.msg" ),
                        Messages.getMsg( "license.generateFailed.title" ), JOptionPane.ERROR_MESSAGE ); //$NON-NLS-1$//$NON-NLS-2$
            }
            // Restores the frame cursor after success, after an IP message or after a caught
            // failure.
            owner.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
        }

    }

    /**
     * Validates a comma-separated list of license keys on its own thread and applies the outcome
     * to the form validator: whether unmanaged components are disabled, whether priority
     * components are enabled, and test mode.
     */
    private class LicenseValidationTask implements Runnable {

        /**
         * Raw value read from the input component; null is treated as empty.
         */
        private String licenseKeys;
        private ConfigurationManager configManager;
        private JComponent targetComponent;
        private JButton button;

        public LicenseValidationTask( JComponent comp, JButton source, String lic, ConfigurationManager confMan ) {
            licenseKeys = lic;
            configManager = confMan;
            targetComponent = comp;
            button = source;
        }

        /**
         * Hides unmanaged components and disables input and button while checking, writes results
         * to labels named after the input component, then restores both and applies the flags
         * gathered from all keys.
         */
        public void run() {
            JComponent component = targetComponent;
            ConfigFormValidator confForms = context.getFormValidator();

            // Priority state before validation, compared at the end to decide whether the combo
            // listeners are toggled.
            boolean tmpPriorityEnabled = confForms.getPriorityEnabled();
            confForms.setUnmanagedHidden( true );
            // Requires a non-null button, so the task expects the click to come from a JButton.
            button.setEnabled( false );
            component.setEnabled( false );
            // Input and button join the validator's unmanaged list only for the duration and are
            // removed again in the cleanup below.
            confForms.getUnmanagedComponents().add( component );
            confForms.getUnmanagedComponents().add( button );
            // Requests an immediate poller pass; skipWait cuts its half-second sleep short so the
            // hidden and disabled state shows at once.
            context.getChangePoller().setRefreshPending( true );
            context.getChangePoller().setSkipWait( true );

            // Prepare all required variables
            boolean disableUnmanagedNew = false;
            boolean priorityEnabledNew = false;
            boolean serverModeNew = false;
            boolean trialModeNew = false;

            String licenseStillValid = null;
            String tmpReturn = null;
            String tmpValidKeys = null;

            // Labels are found by name, e.g. an input named "licenseKey" uses
            // "licenseKey_validationResult" and "licenseKey_licensee".
            ArrayList<JComponent> resultComponent = context.getFormValidator().findComponents( component.getName() + "_validationResult", true );
            ArrayList<JComponent> lableComponent = context.getFormValidator().findComponents( component.getName() + "_licensee", true );

            // Start looking of users licenses
            String lic = licenseKeys;
            if( lic == null ) {
                lic = ""; //$NON-NLS-1$
            }

            // Licensee labels are cleared first so text from an earlier run does not remain.
            for( int i2 = 0; i2 < lableComponent.size(); i2++ ) {
                if( lableComponent.get( i2 ) instanceof JLabel ) {
                    ( (JLabel)lableComponent.get( i2 ) ).setText( "" );
                }
            }

            // An empty value only shows the no-key text; all outcome flags stay false and are
            // applied that way in the cleanup.
            if( lic.equals( "" ) ) {
                for( int i2 = 0; i2 < resultComponent.size(); i2++ ) {
                    if( resultComponent.get( i2 ) instanceof JLabel ) {
                        ( (JLabel)resultComponent.get( i2 ) ).setText( "<html><i>" + Messages.getMsg( "license.noKeyEntered" )
                                + "</i></html>" );
                    }
                }
            } else {
                for( int i2 = 0; i2 < resultComponent.size(); i2++ ) {
                    if( resultComponent.get( i2 ) instanceof JLabel ) {
                        ( (JLabel)resultComponent.get( i2 ) ).setText( "<html><i>" + Messages.getMsg( "license.validating" )
                                + "</i></html>" );
                    }
                }

                // Keys are split on commas and each is trimmed, e.g. "A , B" gives keys "A" and
                // "B".
                String[] lics = lic.trim().split( "," );

                // disable all priority components
                CategoryPanel.setComponentsEnabled( context.getFormValidator().getPriorityComponents(), false );
                for( int i2 = 0; i2 < lics.length; i2++ ) {
                    String licenseKey = lics[i2].trim();
                    // Checks run in a fixed order, expired, version, IP address, CPU count, and
                    // only the first failure is reported for a key; a key passing all of them
                    // counts as valid.
                    LicenseKeyInfo info = configManager.getLicenseKeyInfo( licenseKey );
                    boolean keyIsValid = false;
                    if( info != null && info.isValid() ) {
                        if( info.isExpired() ) {
                            if( tmpReturn == null ) {
                                // Messages are joined into one HTML block: the first opens with
                                // <html>, later ones follow after a blank line, and </html> is
                                // added once after the loop.
                                tmpReturn = "<html><b>" + Messages.getMsg( "license.isExpired" ) + "</b>";
                            } else {
                                tmpReturn += "<br><br><b>" + Messages.getMsg( "license.isExpired" ) + "</b>";
                            }
                        } else if( !info.isValidVersion() ) {
                            if( tmpReturn == null ) {
                                tmpReturn = "<html><b>" + Messages.getMsg( "license.isNotValidVersion" ) + "</b>";
                            } else {
                                tmpReturn += "<br><br><b>" + Messages.getMsg( "license.isNotValidVersion" ) + "</b>";
                            }
                        } else if( !info.isValidIPAddress() ) {
                            if( tmpReturn == null ) {
                                tmpReturn = "<html><b>" + Messages.getMsg( "license.isNotValidIPAddress" ) + "</b>";
                            } else {
                                tmpReturn += "<br><br><b>" + Messages.getMsg( "license.isNotValidIPAddress" ) + "</b>";
                            }
                        } else if( !info.isValidCPUCount() ) {
                            if( tmpReturn == null ) {
                                tmpReturn = "<html><b>" + Messages.getMsg( "license.isNotValidCPUCount" ) + "</b>";
                            } else {
                                tmpReturn += "<br><br><b>" + Messages.getMsg( "license.isNotValidCPUCount" ) + "</b>";
                            }
                        } else if( info.isValid() ) {
                            if( tmpReturn == null ) {
                                tmpReturn = "<html>" + ( info.isPlus() ? "(Plus) " : "" ) + info.getLicenseText();
                            } else {
                                tmpReturn += "<br><br>" + ( info.isPlus() ? "(Plus) " : "" ) + info.getLicenseText();
                            }
                            // One valid key is enough to disable unmanaged components; a Plus key
                            // enables priority components and a site key turns on test mode.
                            disableUnmanagedNew = true;
                            keyIsValid = true;
                            if( info.isPlus() ) {
                                priorityEnabledNew = true;
                            }
                            if( info.isSite() ) {
                                trialModeNew = true;
                            }
                        } else {
                            if( tmpReturn == null ) {
                                tmpReturn = "<html><b>" + Messages.getMsg( "license.isNotValid" ) + "</b>";
                            } else {
                                tmpReturn += "<br><b>" + Messages.getMsg( "license.isNotValid" ) + "</b>";
                            }
                        }
                    } else {
                        if( tmpReturn == null ) {
                            tmpReturn = "<html><b>" + Messages.getMsg( "license.isNotValid" ) + "</b>";
                        } else {
                            tmpReturn += "<br><br><b>" + Messages.getMsg( "license.isNotValid" ) + "</b>";
                        }
                    }

                    // Licensee text is collected for every key with info, valid or not, with line
                    // breaks turned into <br>, e.g. "Name\r\nCity" becomes "Name<br>City".
                    if( info != null && info.getLicensee() != null && info.getLicensee().trim().length() > 0 ) {
                        if( tmpValidKeys == null ) {
                            tmpValidKeys = "<html>" + info.getLicensee().trim().replaceAll( "\r*\n", "<br>" );
                        } else {
                            tmpValidKeys += "<br><br>" + info.getLicensee().trim().replaceAll( "\r*\n", "<br>" );
                        }
                    }
                    // A LicensePane input gets a mark per key, so each listed key can show whether
                    // it passed.
                    if( targetComponent instanceof LicensePane ) {
                        ( (LicensePane)targetComponent ).markLicenseValid( licenseKey, keyIsValid );
                    }
                }

            }

            // If no key was checked, for an empty value or one of only commas that split turns
            // into no entries, tmpReturn stays null and the result labels keep the text set above.
            if( tmpReturn != null ) {
                licenseStillValid = tmpReturn + "</html>";
                for( int i2 = 0; i2 < resultComponent.size(); i2++ ) {
                    if( resultComponent.get( i2 ) instanceof JLabel ) {
                        ( (JLabel)resultComponent.get( i2 ) ).setText( licenseStillValid );
                    }
                }
            }

            // Licensee labels are always rewritten, with an empty string when no key had licensee
            // text.
            String licensee = "";
            if( tmpValidKeys != null ) {
                licensee = tmpValidKeys + "</html>";
            }
            for( int i2 = 0; i2 < lableComponent.size(); i2++ ) {
                if( lableComponent.get( i2 ) instanceof JLabel ) {
                    ( (JLabel)lableComponent.get( i2 ) ).setText( licensee );
                }
            }

            // clean up changes
            button.setEnabled( true );
            component.setEnabled( true );
            confForms.getUnmanagedComponents().remove( component );
            confForms.getUnmanagedComponents().remove( button );
            confForms.setUnmanagedHidden( false );
            // apply the results of the validation
            confForms.setUnmanagedDisabled( disableUnmanagedNew );
            // The new flags replace the old ones instead of merging, so a run with no valid key
            // turns off Plus and test mode; server mode is always set to false here.
            confForms.setPriorityEnabled( priorityEnabledNew );

            confForms.setServerMode( serverModeNew );
            confForms.setTestMode( trialModeNew );

            confForms.setLastKey( null );
            // Combo listeners are toggled only when the priority state changed, e.g. going from a
            // Plus key to a standard key disables them.
            if( tmpPriorityEnabled != priorityEnabledNew ) {
                if( priorityEnabledNew ) {
                    CategoryPanel.setComponentsEnabled( confForms.getComboListeners(), true );
                } else {
                    CategoryPanel.setComponentsEnabled( confForms.getComboListeners(), false );
                }
            }

            // A final immediate pass lets the poller rerun form validation with the new flags.
            context.getChangePoller().setRefreshPending( true );
            context.getChangePoller().setSkipWait( true );

        }
    };

}
