/*
 * Shows a small window in which the user uploads a configuration file and then imports it under a
 * chosen name. The constructor builds the window with its upload control and adds it to the active
 * application's default window. A successful upload calls handleUpload, which derives a default
 * name from the file name, locks the upload control and opens a NameDialog. Only a confirmed name
 * dialog leads to the import through the ConfigurationManager, the stored description and the DLL
 * check; in every case the import window is closed afterwards.
 */
package com.inet.remote.gui.modules.configmanager;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;

import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadListener;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.layout.GridLayoutData;

public class ConfigImportDialog {

    /**
     * Used for the import, for looking up the new configuration, and for deleting it after a
     * failed import.
     */
    private final ConfigurationManager configManager;
    /**
     * Passed to the NameDialog as its starting value and to the DLL checker; the import itself
     * uses the scope the user picks.
     */
    private final int scope;
    private final MessageBundle messages;
    private Grid contentGrid;
    private WindowPane window;
    private Label statusLabel;
    private UploadSelect uploadSelect;

    /**
     * Constructor.
     * 
     * @param configManager the ConfigurationManager instance
     * @param scope the scope to import new configurations into
     * @param messages the message bundle for localized messages
     * @param listener any additional listener for the WindowPane
     */
    public ConfigImportDialog( ConfigurationManager configManager, int scope, MessageBundle messages,
            WindowPaneListener listener ) {
        this.configManager = configManager;
        this.scope = scope;
        this.messages = messages;

        // create the surrounding window
        window = new WindowPane();
        window.setWidth( new Extent( 550 ) );
        window.setHeight( new Extent( 170 ) );
        window.setTitle( messages.getMsg( "configimport.import.title" ) );
        // The caller's listener is optional. It is notified when this window closes, which
        // handleUpload triggers through userClose once the name dialog ends.
        if( listener != null ) {
            window.addWindowPaneListener( listener );
        }

        uploadSelect = new UploadSelect();
        uploadSelect.setEnabledSendButtonText( messages.getMsg( "filechooser.button.import" ) );
        try {
            uploadSelect.addUploadListener( new UploadListener() {
                public void invalidFileUpload( UploadEvent e ) {
                    new MessageDialog( messages.getMsg( "configimport.import.error.noFile.title" ),
                            messages.getMsg( "configimport.import.error.noFile.msg" ), 2 );
                }

                public void fileUpload( UploadEvent e ) {
                    handleUpload( e );
                }
            } );
        } catch( TooManyListenersException ex ) {
            // just to be sure
            ex.printStackTrace();
        }

        contentGrid = new Grid( 1 );
        contentGrid.setInsets( new Insets( 10 ) );
        contentGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        contentGrid.setHeight( new Extent( 100, Extent.PERCENT ) );
        window.add( contentGrid );

        statusLabel = new Label( messages.getMsg( "configimport.import.selectfile" ) );
        contentGrid.add( statusLabel );

        GridLayoutData layout = new GridLayoutData();
        layout.setAlignment( Alignment.ALIGN_CENTER );
        uploadSelect.setLayoutData( layout );
        uploadSelect.setWidth( new Extent( 100, Extent.PERCENT ) );
        uploadSelect.setHeight( new Extent( 40 ) );
        contentGrid.add( uploadSelect );

        // Attaching to the active application's default window means this constructor needs a
        // current ApplicationInstance.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( window );
        window.setVisible( true );
    }

    /**
     * Handle the callback from the UploadSelect
     * 
     * @param upload the UploadEvent to extract data from
     */
    private void handleUpload( UploadEvent upload ) {
        // extract the filename from the upload
        String fileName = upload.getFileName();
        // Keeps only the text after the last backslash, and only if that backslash is not the
        // first character. E.g. 'C:\cfg\prod.properties' becomes 'prod.properties'.
        if( fileName.lastIndexOf( "\\" ) > 0 ) {
            fileName = fileName.substring( fileName.lastIndexOf( "\\" ) + 1 );
        }
        // Cuts at the last dot unless the dot is first, so 'prod.properties' gives 'prod' while
        // '.hidden' stays as it is.
        if( fileName.lastIndexOf( "." ) > 0 ) {
            fileName = fileName.substring( 0, fileName.lastIndexOf( "." ) );
        }
        // use the filename (without extension) as name for the new configuration
        final NameDialog nameDialog = new NameDialog( fileName, null, scope, messages );

        // The upload control is disabled and hidden so that no second upload can start while the
        // name dialog is open.
        statusLabel.setText( messages.getMsg( "configimport.import.progressinghint" ) );
        contentGrid.setEnabled( false );
        uploadSelect.setEnabled( false );
        uploadSelect.setVisible( false );
        uploadSelect.setSendButtonDisplayed( false );

        nameDialog.addWindowPaneListener( new WindowPaneListener() {
            private static final long serialVersionUID = 1L;

            public void windowPaneClosing( WindowPaneEvent event ) {
                if( nameDialog.isConfirmed() ) {
                    // user entered a name and a scope
                    String name = nameDialog.getConfigName();
                    // This local scope is the one chosen in the name dialog and shadows the field.
                    int scope = nameDialog.getScope();
                    String description = nameDialog.getDescription();

                    InputStream inStream = null;
                    try {
                        inStream = upload.getInputStream();
                        configManager.importFromStream( scope, name, inStream );
                        // Closed right after the import; the finally block closes it once more and
                        // ignores an IOException.
                        inStream.close();
                        Configuration configuration = configManager.get( scope, name );
                        // The description is saved and flushed only when it is non-empty.
                        if( description != null && !description.equals( "" ) ) {
                            configuration.setDescription( description );
                            configuration.flush();
                        }
                        // check all imported DLLs
                        ConfigurationImportChecker checker = new ConfigurationImportChecker( true, ConfigImportDialog.this.scope, name, null );
                        checker.checkForDLLs( configuration );
                    } catch( Exception ex2 ) {
                        // clean up this configuration that will be corrupt
                        Configuration corrupted = configManager.get( scope, name );
                        if( corrupted != null ) {
                            configManager.delete( corrupted );
                        }
                        new MessageDialog( messages.getMsg( "filechooser.errorImport.title" ),
                                messages.getMsg( "filechooser.errorImport.msg" ), 2 );
                    } finally {
                        if( inStream != null ) {
                            try {
                                inStream.close();
                            } catch( IOException ignore ) {
                                // nothing to do
                            }
                        }
                    }
                }
                // close the name dialog's parent window
                window.userClose();
            }
        } );
        // show the name dialog
        nameDialog.show();
    }

}
