/*
 * Shows a modal dialog that collects a name and the bytes of one uploaded file. The EditDialog
 * constructor calls buildContent, which builds the grid and its widgets. When a file arrives,
 * fileUpload copies its bytes into fileData and swaps the upload widget for a label showing the
 * file name. It then schedules a task that copies that name into the name field if the field is
 * blank.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import echopointng.LabelEx;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.TooManyListenersException;

import com.inet.remote.gui.i18n.MessageBundle;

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
 * Diese Klasse zeigt ein Upload-Widget in einer Dialogbox.
 */

public class FileUploadDialog extends EditDialog  implements UploadListener{
    /**
     * None of these fields may get an initializer, because initializers run after the superclass
     * constructor returns and would replace the components that buildContent created during it.
     */
    private byte[] fileData;
    private LabelEx infoLabel;
    private TextField nameField;
    private final String initialName;
    private Grid grid;
    private Label fileLabel;
    private Label filenameLabel;
    private TaskQueueHandle taskQueue;
    private ApplicationInstance app;
    private UploadSelect uploadSelect;
    
    /**
     * Before this body runs, super has already called buildContent, so the labels exist and only
     * need their text.
     */
    public FileUploadDialog(String label, String message, String initialName, MessageBundle translator, Validator validator) {
        super(label, message, initialName, validator);
        this.initialName=initialName;
        infoLabel.setText(message);
        fileLabel.setText(translator.getText("gui.label.file")+":");
        filenameLabel.setText(translator.getText("gui.label.filename")+":");
    }
    
    @Override
    protected Object getValue() {
        // The validator receives this map. "data" stays null until an upload succeeds, and it
        // becomes null again after a failed read or an invalid upload.
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("name", nameField.getText());
        result.put("data", fileData);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildContent(ContentPane content){
        // Each label in column 0 is followed by its input in column 1, and the info label spans
        // both columns.
        grid = new Grid(2);
        grid.setColumnWidth(0, new Extent(10, Extent.PERCENT));
        grid.setColumnWidth(1, new Extent(90, Extent.PERCENT));
        grid.setWidth(new Extent(99, Extent.PERCENT));
        grid.setHeight(new Extent(99, Extent.PERCENT));
        grid.setInsets(new Insets(5,5));
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setColumnSpan(2);
        infoLabel=new LabelEx();
        infoLabel.setIntepretNewlines(true);
        infoLabel.setLayoutData(layoutData);
        grid.add(infoLabel);
        filenameLabel = new Label();
        grid.add(filenameLabel);
        
        nameField = new TextField();
        nameField.setWidth(new Extent(98, Extent.PERCENT));
        if (initialName!=null)
            nameField.setText(initialName);
        grid.add(nameField);
        fileLabel = new Label();
        grid.add(fileLabel);
        
        uploadSelect=new UploadSelect();
        try {
            uploadSelect.addUploadListener(this);
        } catch (TooManyListenersException e) {
            e.printStackTrace();
        }
        uploadSelect.setWidth(new Extent(99, Extent.PERCENT));
        uploadSelect.setHeight(new Extent(40, Extent.PX));

        GridLayoutData uploadLayoutData = new GridLayoutData();
        uploadLayoutData.setAlignment(Alignment.ALIGN_LEFT);
        uploadSelect.setLayoutData(uploadLayoutData);
        grid.add(uploadSelect);

        content.add(grid);
    }
    
    @Override
    protected Extent getDefaultHeight(){
        return new Extent(240, Extent.PX);
    }
    
    @Override
    protected Extent getDefaultWidth(){
        return new Extent(600, Extent.PX);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void fileUpload(UploadEvent event) {
        fileData = new byte[event.getSize()];
        String filename = event.getFileName();
        try {
            filename=new String(filename.getBytes(),"UTF8");
        } catch (UnsupportedEncodingException e) {
        }
        InputStream in=null;
        try {
            in = event.getInputStream();
            // Reads until the array is full or the stream ends. For example, a 10-byte file read
            // as 6 and then 4 bytes leaves offset at 10; if the stream ends early, the remaining
            // bytes stay zero.
            int offset = 0;
            while (offset < fileData.length) {
                int count = in.read(fileData, offset, fileData.length - offset);
                if (count < 0)
                    break;
                offset += count;
            }
            // Keeps only the part after the last backslash, so "C:\docs\a.txt" becomes "a.txt"; a
            // single backslash at index 0 is left in place.
            if (filename.lastIndexOf("\\")>0) {
                //strip the directory part if a full path was sent
                filename=filename.substring(filename.lastIndexOf("\\")+1);
            }
            // The upload widget was the grid's last cell, so the new label takes its place beside
            // fileLabel and no further file can be chosen.
            grid.remove(uploadSelect);
            grid.add(new Label(filename));
        } catch (IOException e) {
            fileData=null;
        }finally{
            if (in!=null){
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            final String filenameAtThisPoint=filename;
            app = ApplicationInstance.getActive();
            // The task runs on a later client round trip; if the window closes first, the closing
            // listener removes the queue.
            taskQueue = app.createTaskQueue();
            getWindow().addWindowPaneListener(new WindowPaneListener(){
                public void windowPaneClosing(WindowPaneEvent e){
                    if (taskQueue!=null)
                        app.removeTaskQueue(taskQueue);
                }
            });
            app.enqueueTask(taskQueue, new Runnable(){
                public void run(){
                    // The file name fills the field only when it is blank, and only then is the
                    // queue removed here.
                    if (nameField.getText().trim().length()==0){
                       nameField.setText(filenameAtThisPoint);
                       app.removeTaskQueue(taskQueue);
                    }
                }
            });
            
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidFileUpload(UploadEvent event) {
        fileData=null;
    }
}
