/*
 * Shows a modal dialog with a message, a file picker and a name field, and hands back the uploaded
 * bytes together with the chosen name. The base constructor calls buildContent before this
 * constructor's body runs, so the widgets already exist when the constructor sets their texts.
 * When a file arrives, the upload listener reads the whole stream into data, swaps the picker for
 * a label with the file name and size, and queues a task that fills an empty name field with that
 * file name. getValue then packs the name text and data into a map for the validator and the
 * caller.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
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
 * Dialog for upload and naming a file.
 * 
 */
public class FileUploadDialog extends BaseDialog implements UploadListener
{

    private LabelEx messageLabel;

    private final String initValue2;

    private UploadSelect uploadSelect;

    private TextField nameField;

    /**
     * Raw bytes of the last upload; null before any upload, after a read error and after an
     * invalid upload.
     */
    private byte[] data;

    private Grid grid;

    private Label fileLabel;

    private Label nameLabel;

    /**
     * Queue created on each upload so the name-field update reaches the client; it is removed by
     * the task after filling the name, or when the window closes.
     */
    private TaskQueueHandle taskQueue;

    private ApplicationInstance application;

    /**
     * @param title see super
     * @param nameLabel message for {@link #messageLabel}
     * @param initValue to preset
     * @param resources to get texts
     * @param validator the validator to use
     */
    public FileUploadDialog( String title, String nameLabel, String initValue, MessageBundle resources,
                             Validator validator )
    {
        // The super constructor builds the widgets via buildContent and shows the window, so the
        // labels used below are not null.
        super( title, nameLabel, initValue, validator );
        this.initValue2 = initValue;
        messageLabel.setText( nameLabel );
        fileLabel.setText( resources.getMsg( "gui.label.file" ) + ":" );
        this.nameLabel.setText( resources.getMsg( "gui.label.filename" ) + ":" );
    }

    @Override
    protected Object getValue()
    {
        // Keys are name, with the text as typed and not trimmed, and data, which is null if
        // nothing was read.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put( "name", nameField.getText() );
        result.put( "data", data );
        return result;
    }

    @Override
    protected void buildContent( ContentPane content )
    {
        // Two columns of 10% and 90%: the message spans both, then the file label sits beside the
        // picker and the name label beside the name field.
        grid = new Grid( 2 );
        grid.setColumnWidth( 0, new Extent( 10, Extent.PERCENT ) );
        grid.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
        grid.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid.setHeight( new Extent( 99, Extent.PERCENT ) );
        grid.setInsets( new Insets( 5, 5 ) );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan( 2 );
        messageLabel = new LabelEx();
        messageLabel.setIntepretNewlines( true );
        messageLabel.setLayoutData( layoutData );
        grid.add( messageLabel );
        fileLabel = new Label();
        grid.add( fileLabel );
        uploadSelect = new UploadSelect();
        try
        {
            uploadSelect.addUploadListener( this );
        }
        catch( TooManyListenersException e1 )
        {
            // The exception is only printed and the dialog is still built.
            e1.printStackTrace();
        }
        uploadSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        uploadSelect.setHeight( new Extent( 40, Extent.PX ) );
        GridLayoutData verticalTop = new GridLayoutData();
        verticalTop.setAlignment( Alignment.ALIGN_LEFT );
        uploadSelect.setLayoutData( verticalTop );
        grid.add( uploadSelect );
        this.nameLabel = new Label();
        grid.add( this.nameLabel );
        nameField = new TextField();
        nameField.setWidth( new Extent( 98, Extent.PERCENT ) );
        // called from the super constructor, before initValue2 is assigned
        if( getInitValue() != null )
        {
            nameField.setText( getInitValue() );
        }
        grid.add( nameField );

        content.add( grid );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.BaseDialog#getDefaultHeight()
     */
    @Override
    protected Extent getDefaultHeight()
    {
        return new Extent( 240, Extent.PX );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.BaseDialog#getDefaultWidth()
     */
    @Override
    protected Extent getDefaultWidth()
    {
        // Wider than the 450 base default to fit the file picker.
        return new Extent( 600, Extent.PX );
    }

    public void fileUpload( UploadEvent event )
    {
        // The buffer is sized from the reported upload size; a stream shorter than that leaves
        // trailing zero bytes.
        data = new byte[event.getSize()];
        String fileName = event.getFileName();
        // re-decode the file name as UTF-8
        try
        {
            // The name's bytes in the platform default charset are decoded again as UTF-8; an
            // unsupported charset name leaves the name as received.
            fileName = new String( fileName.getBytes(), "UTF8" );
        }
        catch( UnsupportedEncodingException e )
        {
            // keep encoding
        }
        InputStream inputStream = null;
        try
        {
            inputStream = event.getInputStream();
            // read until the buffer is full or the stream ends
            int offset = 0;
            int count;
            // read may return fewer bytes than asked, so offset advances: 1000 bytes arriving as
            // 600 and 400 fill offsets 0-599, then 600-999. A return of 0 or -1 stops the loop.
            while( offset < data.length && (count = inputStream.read( data, offset, data.length - offset )) > 0 )
            {
                offset += count;
            }

            // show filename only
            if( fileName.lastIndexOf( "\\" ) > 0 )
            {
                // Keeps only the part after the last backslash, so C:\docs\a.txt becomes a.txt;
                // forward slashes and a backslash at index 0 are left alone.
                fileName = fileName.substring( fileName.lastIndexOf( "\\" ) + 1 );
            }

            // show uploaded file name
            int index = grid.indexOf( uploadSelect );
            // The picker is replaced at the same grid index so the new label stays beside
            // fileLabel, showing for example a.txt (1024 Byte).
            grid.remove( uploadSelect );
            Label label = new Label( fileName + " (" + event.getSize() + " Byte)" );
            grid.add( label, index );
        }
        catch( IOException e )
        {
            // A failed read drops the partial data; the finally block still runs and queues the
            // name task.
            data = null;
            return;
        }
        finally
        {
            if( inputStream != null )
            {
                try
                {
                    inputStream.close();
                }
                catch( IOException e )
                {
                    // nothing to do
                }
            }
            final String uploadName = fileName;
            application = ApplicationInstance.getActive();
            // Each upload creates a new queue and adds another window listener; the fields keep
            // only the latest queue.
            taskQueue = application.createTaskQueue();
            getWindow().addWindowPaneListener( new WindowPaneListener()
            {

                public void windowPaneClosing( WindowPaneEvent e )
                {
                    // Frees the queue when the dialog closes before the task has removed it.
                    if( taskQueue != null )
                    {
                        application.removeTaskQueue( taskQueue );
                    }
                }
            } );
            application.enqueueTask( taskQueue, new Runnable()
            {

                public void run()
                {
                    // The file name is filled in only when the field is blank, so a preset or
                    // typed name wins; otherwise the queue is left for the closing listener.
                    if( nameField.getText().trim().length() == 0 )
                    {
                        nameField.setText( uploadName );
                        application.setFocusedComponent( nameField );
                        application.removeTaskQueue( taskQueue );
                    }
                }
            } );
        }

    }

    public void invalidFileUpload( UploadEvent e )
    {
        // Discards any earlier upload, so getValue returns null for data.
        data = null;
    }

}
