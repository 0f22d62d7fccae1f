/*
 * Lets the user upload a file into memory and give it a name, then hands both to the validator as
 * a map. The InputDialog constructor calls buildContent, which lays out a two-column grid of
 * message, upload control and name field; this class's constructor then fills in the label texts.
 * The upload control calls fileUpload, which stores the bytes, replaces the control with a label
 * showing name and size, and queues a task that copies the file name into an empty name field.
 * getValue reads the name field and the stored bytes.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.i18n.MessageBundle;

import echopointng.LabelEx;

import java.io.DataInputStream;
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
 * Dialog to upload a file.
 */
public class FileUploadDialog extends InputDialog implements UploadListener
{

    /**
     * This and the other component fields are created in buildContent during the superclass
     * constructor; none has an initializer, so those references remain after construction.
     */
    private LabelEx messageOutputField;

    private final String initFileName;

    private UploadSelect uploadSelect;

    private TextField nameField;

    /**
     * Bytes of the last successful upload; null before any upload and after a failed or invalid
     * one.
     */
    private byte[] data;

    private Grid layoutGrid;

    private Label fileOutputField;

    private Label nameOutputField;

    /**
     * Created for each upload so the name update can be scheduled; removed by the task once it
     * fills the name, or when the window closes.
     */
    private TaskQueueHandle taskQueue;

    private ApplicationInstance application;

    /**
     * Creates a new instance of the dialog.
     * 
     * @param title Title for the dialog.
     * @param message Message to show.
     * @param initName Initial name used for the file. Set it to
     *            <code>null</code> to have no initial name.
     * @param messages {@link MessageBundle} to use.
     * @param validator {@link Validator} to check the changes.
     */
    public FileUploadDialog(String title, String message, String initName, MessageBundle messages, Validator validator)
    {
        super(title, message, initName, validator);

        this.initFileName = initName;

        // The labels already exist because super ran buildContent; their texts are set here
        // because the bundle is passed only to this constructor.
        messageOutputField.setText(message);
        fileOutputField.setText(messages.getMsg("gui.label.file") + ":");
        nameOutputField.setText(messages.getMsg("gui.label.filename") + ":");
    }

    /**
     * Returns a {@link Map}:
     * <ul>
     * <li>"name": holds the name as {@link String}</li>
     * <li>"data": holds the file data as <code>byte[]</code></li>
     * </ul>
     * 
     * @return {@link Map}.
     */
    @Override
    protected Object getValue()
    {
        Map<String, Object> map = new HashMap<String, Object>();
        // The name is returned untrimmed and data may be null, so the validator has to handle
        // both.
        map.put("name", nameField.getText());
        map.put("data", data);
        return map;
    }

    @Override
    protected void buildContent(ContentPane contentPane)
    {
        layoutGrid = new Grid(2);
        // Narrow label column and wide input column; the message row spans both through the column
        // span set below.
        layoutGrid.setColumnWidth(0, new Extent(10, Extent.PERCENT));
        layoutGrid.setColumnWidth(1, new Extent(90, Extent.PERCENT));
        layoutGrid.setWidth(new Extent(99, Extent.PERCENT));
        layoutGrid.setHeight(new Extent(99, Extent.PERCENT));
        layoutGrid.setInsets(new Insets(5, 5));

        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan(2);

        messageOutputField = new LabelEx();
        messageOutputField.setIntepretNewlines(true);
        messageOutputField.setLayoutData(layoutData);
        layoutGrid.add(messageOutputField);

        fileOutputField = new Label();
        layoutGrid.add(fileOutputField);

        uploadSelect = new UploadSelect();

        try
        {
            // A TooManyListenersException is only printed, leaving the control without this
            // listener.
            uploadSelect.addUploadListener(this);
        }
        catch (TooManyListenersException e)
        {
            e.printStackTrace();
        }
        uploadSelect.setWidth(new Extent(99, Extent.PERCENT));
        uploadSelect.setHeight(new Extent(40, Extent.PX));
        layoutData = new GridLayoutData();
        layoutData.setAlignment(Alignment.ALIGN_LEFT);
        uploadSelect.setLayoutData(layoutData);

        layoutGrid.add(uploadSelect);

        nameOutputField = new Label();
        layoutGrid.add(nameOutputField);

        nameField = new TextField();
        nameField.setWidth(new Extent(98, Extent.PERCENT));

        if (initFileName != null)
        {
            nameField.setText(initFileName);
        }
        layoutGrid.add(nameField);

        contentPane.add(layoutGrid);
    }

    @Override
    protected Extent getPaneHeight()
    {
        return new Extent(240, Extent.PX);
    }

    @Override
    protected Extent getPaneWidth()
    {
        return new Extent(600, Extent.PX);
    }

    @Override
    public void fileUpload(UploadEvent event)
    {
        // Buffer sized from the size the event reports, for example 1024 bytes, and filled
        // completely below.
        data = new byte[event.getSize()];
        String uploadedName = event.getFileName();
        try
        {
            // Encodes the name in the platform default charset and decodes those bytes as UTF-8;
            // if the charset name is unsupported, the name stays unchanged.
            uploadedName = new String(uploadedName.getBytes(), "UTF8");
        }
        catch (UnsupportedEncodingException e1)
        {
        }
        InputStream in = null;
        try
        {
            in = event.getInputStream();
            // A single read call may fill less than the whole buffer, so readFully repeats until it
            // is full.
            new DataInputStream(in).readFully(data);
            // Keeps only the part after the last backslash, so C:\dir\report.rpt becomes
            // report.rpt; a backslash found only at index 0 is left in place.
            if (uploadedName.lastIndexOf("\\") > 0)
            {
                uploadedName = uploadedName.substring(uploadedName.lastIndexOf("\\") + 1);
            }
            // The label takes the control's grid slot, for example "report.rpt (1024 Byte)", so no
            // second file can be chosen after a successful read.
            int index = layoutGrid.indexOf(uploadSelect);
            layoutGrid.remove(uploadSelect);
            Label label = new Label(uploadedName + " (" + event.getSize() + " Byte)");
            layoutGrid.add(label, index);
        }
        catch (IOException e)
        {
            // discard the data of the failed upload
            data = null;
            // The finally block still runs after this return, so the name task is queued even when
            // the read failed.
            return;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // ignore close issues
                }
            }
            final String fileName = uploadedName;
            application = ApplicationInstance.getActive();
            // A new queue replaces any earlier one in the field; the closing listener removes it
            // if the task never does.
            taskQueue = application.createTaskQueue();
            getWindow().addWindowPaneListener(new WindowPaneListener()
            {

                @Override
                public void windowPaneClosing(WindowPaneEvent arg0)
                {
                    if (taskQueue != null)
                    {
                        application.removeTaskQueue(taskQueue);
                    }
                }
            });
            application.enqueueTask(taskQueue, new Runnable()
            {
                @Override
                public void run()
                {
                    // Only a blank name is replaced, so a name the user typed is kept; in that
                    // case the queue stays until the window closes.
                    if (nameField.getText().trim().length() == 0)
                    {
                        nameField.setText(fileName);
                        application.setFocusedComponent(nameField);
                        application.removeTaskQueue(taskQueue);
                    }
                }
            });
        }
    }

    /**
     * Also drops bytes from any earlier upload, so getValue then reports null data.
     */
    @Override
    public void invalidFileUpload(UploadEvent event)
    {
        // discard the data of the invalid upload
        data = null;
    }

}
