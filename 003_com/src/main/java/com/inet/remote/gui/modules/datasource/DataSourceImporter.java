package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfigFile;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadListener;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Import dialog for a datasource configurations list.
 *
 */
public class DataSourceImporter {
    /**
     * Scope that every imported configuration is checked against and saved into.
     */
    private final int scope;
    private Grid grid;
    private WindowPane window;
    private Label label;
    private UploadSelect uploadSelect;
    private final MessageBundle messages;
    private final ScopeTablePane tab;

    /**
     * Create a new import dialog.
     * 
     * @param tab the calling tab pane
     * @param scope the scope to import the datasource configurations
     * @param messages the {@link MessageBundle}
     * @param listener listener for the window panel, maybe null
     */
    public DataSourceImporter( ScopeTablePane tab, int scope, MessageBundle messages, WindowPaneListener listener ) {
        this.tab = tab;
        this.scope = scope;
        this.messages = messages;

        // create the window panel
        window = new WindowPane();
        window.setWidth( new Extent( 550 ) );
        window.setHeight( new Extent( 170 ) );
        window.setTitle( messages.getMsg( "remote.import.title" ) );
        if( listener != null ) {
            window.addWindowPaneListener( listener );
        }

        // create the upload select
        uploadSelect = new UploadSelect();
        uploadSelect.setEnabledSendButtonText( messages.getMsg( "remote.import" ) );
        try {
            // If the listener cannot be added, the exception is only logged and the dialog still
            // opens.
            uploadSelect.addUploadListener( new UploadListener() {

                @Override
                public void invalidFileUpload( UploadEvent e ) {
                    new MessageDialog( messages.getMsg( "remote.import.error.noFile.title" ),
                            messages.getMsg( "remote.import.error.noFile.msg" ), 2 );
                }

                @Override
                public void fileUpload( UploadEvent e ) {
                    // Any failure while importing, including a wrong content type, is logged and
                    // then shown as the same invalid-file dialog.
                    try {
                        importFile( e );
                    } catch( Exception e2 ) {
                        BaseUtils.printStackTrace( e2 );
                        invalidFileUpload( e );
                    }
                }
            } );
        } catch( TooManyListenersException e ) {
            BaseUtils.printStackTrace( e );
        }

        // create the grid layout
        grid = new Grid( 1 );
        grid.setInsets( new Insets( 10 ) );
        grid.setWidth( new Extent( 100, Extent.PERCENT ) );
        grid.setHeight( new Extent( 100, Extent.PERCENT ) );
        window.add( grid );

        // create the label and add the components to the panel
        label = new Label( messages.getMsg( "remote.import.selectfile" ) );
        grid.add( label );
        GridLayoutData data = new GridLayoutData();
        data.setAlignment( Alignment.ALIGN_CENTER );
        uploadSelect.setLayoutData( data );
        uploadSelect.setWidth( new Extent( 100, Extent.PERCENT ) );
        uploadSelect.setHeight( new Extent( 40 ) );
        grid.add( uploadSelect );
        // Attached to the content of the active application's default window, so this needs an
        // active ApplicationInstance.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( window );
        window.setVisible( true );
    }

    /**
     * Saves every configuration without a name conflict at once, then queues one
     * ImportConflictHandler per name already used in the scope and starts the first. The import
     * window closes as soon as the first conflict dialog is open, not after all conflicts are
     * answered.
     */
    private void importFile( UploadEvent e ) throws IOException, ReportException {
        // Only the exact content type text/xml is accepted. For example, application/xml throws
        // here and ends in the invalid-file dialog.
        if( !"text/xml".equals( e.getContentType() ) ) {
            throw new IllegalStateException( "content type must be XML but is " + e.getContentType() + "!!!" );
        }

        // get the content of the uploaded file
        byte[] buffer = new byte[e.getSize()];
        InputStream in = e.getInputStream();
        int off = 0;
        int n;
        while( off < buffer.length && (n = in.read( buffer, off, buffer.length - off )) > 0 ) {
            off += n;
        }
        in.close();

        // write the temporary file to work with
        File tempFile = File.createTempFile( "tmpDatasource", ".xml" );
        tempFile.deleteOnExit();
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream( tempFile );
            fout.write( buffer );
        } finally {
            if( fout != null ) {
                fout.close();
            }
        }

        // load the configurations from the temporary file
        DataSourceConfigFile cf = new DataSourceConfigFile( tempFile );
        DataSourceConfiguration[] configurations = cf.load();

        // Check for name collisions and add them as runnables to the importConflictRunnables list
        List<Runnable> importConflictRunnables = new ArrayList<>();    // For the conflicts
        for( DataSourceConfiguration configuration : configurations ) {
            String configName = configuration.getConfigurationName();
            // check if the name is already taken
            if( DataSourceConfigurationManager.exists( configName, scope ) ) {
                // Create runnable to handle the collision
                if( configName.length() > 20 ) {
                    configName = configName.substring( 0, 17 ) + "...";
                }

                // configName is already taken so ask the user for what to do
                ImportConflictHandler conflictHandler = new ImportConflictHandler( tab, configuration, configName, scope, importConflictRunnables, messages );
                // All handlers share this list and are added before the first one runs. Each
                // removes itself when answered and starts the next.
                importConflictRunnables.add( conflictHandler );
            } else {
                // no collision so import the configuration
                DataSourceConfigurationManager.saveDataSourceConfiguration( configuration, scope );
            }
        }
        // import collisions
        if( importConflictRunnables.size() > 0 ) {
            importConflictRunnables.get( 0 ).run();
        } else {
            // With no conflicts the tab is refreshed here; otherwise the last conflict handler
            // does it.
            tab.applyScopeName( scope, null );
        }
        grid.setEnabled( false );
        uploadSelect.setEnabled( false );
        uploadSelect.setVisible( false );
        uploadSelect.setSendButtonDisplayed( false );
        window.userClose();
    }
}
