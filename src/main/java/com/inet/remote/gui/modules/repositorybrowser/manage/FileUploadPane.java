/*
 * Shows a window where the user picks one file to upload and then names it, and returns both as a
 * map through getValue. buildContent lays out a two-column grid, hides the name row and disables
 * the OK button. Echo2 calls fileUpload when the upload arrives: it reads the bytes into fileData,
 * swaps the upload control for a size label and queues a task that fills in the name, reveals the
 * name row and enables OK. fileData is shared by the upload callbacks and getValue.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.Msg;

import echopointng.LabelEx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.TooManyListenersException;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadListener;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * Pane for Uploading files.
 */
public class FileUploadPane extends InputWindow implements UploadListener {

    private LabelEx descriptionLabel;
    private final String defaultName;
    private UploadSelect uploadSelect;

    private TextField fileNameField;
    private byte[] fileData;
    private Grid grid;
    private Label fileLabel;
    private Label fileNameLabel;
    private TaskQueueHandle taskQueue;
    private ApplicationInstance app;

    /**
     * Constructor
     *
     * @param title window title
     * @param fileExtension the text of the description label
     * @param initText the initial file name
     * @param messages the message instance
     * @param permission which determines if the operation is permitted or not
     */
    public FileUploadPane( String title, String fileExtension, String initText, Msg messages,
            PermissionValidator permission ) {
        // The three labels set below are created in buildContent, so they must already exist when
        // the superclass constructor returns.
        super( title, fileExtension, initText, permission );
        defaultName = initText;
        this.descriptionLabel.setText( fileExtension );
        this.fileLabel.setText( messages.getMsg( "gui.label.file" ) //$NON-NLS-1$
            + ':' );
        this.fileNameLabel.setText( messages.getMsg( "gui.label.filename" ) //$NON-NLS-1$
            + ':' );
    }

    /**
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.InputWindow#getValue()
     */
    @Override
    protected Object getValue() {
        // The data entry holds the uploaded bytes, or null when no upload has been read yet, the
        // upload was rejected or reading it failed.
        HashMap<String, Object> upload = new HashMap<String, Object>();
        upload.put( "name", fileNameField.getText() );
        upload.put( "data", fileData );
        return upload;
    }

    /**
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.InputWindow#buildContent(nextapp.echo2.app.ContentPane)
     */
    @Override
    protected void buildContent( final ContentPane content ) {

        // Two columns, 15% for labels and 85% for controls. Each add fills the next cell from left
        // to right, so the order of the adds below decides which controls share a row.
        grid = new Grid( 2 );
        grid.setColumnWidth( 0, new Extent( 15, Extent.PERCENT ) );
        grid.setColumnWidth( 1, new Extent( 85, Extent.PERCENT ) );
        grid.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid.setHeight( new Extent( 99, Extent.PERCENT ) );
        grid.setInsets( new Insets( 5, 5 ) );

        // description
        GridLayoutData layoutData = new GridLayoutData();
        // The description spans both columns, so it takes a whole row and the file label starts
        // the next one.
        layoutData.setColumnSpan( 2 );
        descriptionLabel = new LabelEx(); // Label to diplay the description
        descriptionLabel.setIntepretNewlines( true );

        descriptionLabel.setLayoutData( layoutData );
        grid.add( descriptionLabel );

        // upload button

        fileLabel = new Label();
        grid.add( fileLabel );
        uploadSelect = new UploadSelect();

        // Registers this pane so that fileUpload and invalidFileUpload receive the result. A
        // TooManyListenersException is only printed, and the pane then never sees the upload.
        try {
            uploadSelect.addUploadListener( this );
        } catch( TooManyListenersException e ) {
            e.printStackTrace();
        }
        uploadSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        uploadSelect.setHeight( new Extent( 40, Extent.PX ) );

        layoutData = new GridLayoutData();
        layoutData.setAlignment( Alignment.ALIGN_LEFT );
        uploadSelect.setLayoutData( layoutData );
        grid.add( uploadSelect );

        fileNameLabel = new Label();
        grid.add( fileNameLabel );

        fileNameField = new TextField();
        fileNameField.setWidth( new Extent( 98, Extent.PERCENT ) );

        if( defaultName != null ) {
            fileNameField.setText( defaultName );
        }

        grid.add( fileNameField );
        content.add( grid );

        // The name row stays hidden and OK stays disabled until the queued task in fileUpload
        // reveals and enables them.
        fileNameLabel.setVisible( false );
        fileNameField.setVisible( false );

        getOkButton().setEnabled( false );
    }

    @Override
    protected Extent getHeight() {
        return new Extent( 260, Extent.PX );
    }

    @Override
    protected Extent getWidth() {
        return new Extent( 600, Extent.PX );
    }

    /**
     * @see nextapp.echo2.app.filetransfer.UploadListener#fileUpload(nextapp.echo2.app.filetransfer.UploadEvent)
     */
    public void fileUpload( final UploadEvent ue ) {
        // The buffer is sized from the reported upload size, so readFully below must fill exactly
        // that many bytes or fail.
        fileData = new byte[ue.getSize()];

        // get filename
        final String[] hString = {ue.getFileName()};
        try {
            // Re-decodes the platform-default bytes of the name as UTF-8. The catch can stay empty
            // because every Java runtime supports UTF-8.
            hString[0] = new String( hString[0].getBytes(), "UTF8" ); //$NON-NLS-1$
        } catch( UnsupportedEncodingException e1 ) {
            // Not a problem, ignore this
        }

        InputStream inputStream = null;

        try {
            inputStream = ue.getInputStream();
            // A stream shorter than the buffer makes readFully throw EOFException, an IOException,
            // which sets fileData back to null in the catch.
            new DataInputStream( inputStream ).readFully( fileData );
            // Keeps only the part after the last backslash, so C:\docs\a.pdf becomes a.pdf. A name
            // whose only backslash is at position 0 is left whole.
            if( hString[0].lastIndexOf( "\\" ) > 0 ) {
                hString[0] = hString[0].substring( hString[0].lastIndexOf( "\\" ) + 1 );
            }
            // The size label goes into the old cell index of the upload control, so the rows stay
            // aligned; for example it shows a.pdf (1024 Byte).
            int index = grid.indexOf( uploadSelect );
            grid.remove( uploadSelect );
            grid.add( new Label( hString[0] + " (" + ue.getSize() + " Byte)" ), index );
        } catch( IOException e ) {
            // Handle exeception
            fileData = null;
        } finally {
            if( inputStream != null ) {
                try {
                    inputStream.close();
                } catch( IOException e1 ) {
                    // ignore this exception
                }
            }

            // wait on TaskQueue until data are sent out..
            final String uploadFileName = hString[0];

            // This runs in finally, so the queue and the task are set up even when reading failed.
            app = ApplicationInstance.getActive();
            taskQueue = app.createTaskQueue();
            // Closing the window removes the queue, so no pending task outlives the window.
            getWindow().addWindowPaneListener( new WindowPaneListener() {

                public void windowPaneClosing( WindowPaneEvent e ) {
                    if( taskQueue != null ) {
                        app.removeTaskQueue( taskQueue );
                    }
                }
            } );

            app.enqueueTask( taskQueue, new Runnable() {

                public void run() {

                    // Only a blank name field is filled, focused and revealed. This is also the
                    // only place where the queue is removed and OK is enabled.
                    if( fileNameField.getText().trim().length() == 0 ) {

                        // if filename is empty, set it to uploaded file
                        fileNameField.setText( uploadFileName );

                        // set focused
                        app.setFocusedComponent( fileNameField );

                        app.removeTaskQueue( taskQueue );

                        getOkButton().setEnabled( true );

                        fileNameLabel.setVisible( true );
                        fileNameField.setVisible( true );
                    }
                }
            } );
        }
    }

    /**
     * @see nextapp.echo2.app.filetransfer.UploadListener#invalidFileUpload(nextapp.echo2.app.filetransfer.UploadEvent)
     */
    public void invalidFileUpload( UploadEvent ue ) {
        // Clears any earlier bytes so getValue reports null data for a rejected upload.
        fileData = null;
    }

}
