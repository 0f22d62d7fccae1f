/*
 * Shows a window in which the user uploads one file, and keeps that file's text for the caller.
 * The constructor builds the window, wires the upload control to onFileUploaded and displays the
 * window at once. After a successful upload the text goes into fileContent and the window is
 * closed through userClose, so the listener given to the constructor can then fetch it with
 * getContent2. A rejected upload only opens an error dialog and leaves the window open.
 */
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.i18n.MessageBundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class FileImportDialog {

	private Grid grid;
	private WindowPane importWindow;
	private Label messageLabel;
	private UploadSelect fileSelect;
	/**
	 * Stays null until an upload has been read completely; a failed read leaves it unchanged.
	 */
	private String fileContent = null;
	
	public FileImportDialog(final MessageBundle bundle, WindowPaneListener wpl){
		
		importWindow = new WindowPane();
        importWindow.setWidth( new Extent(550) );
        importWindow.setHeight( new Extent(170)  );
        importWindow.setTitle( bundle.getText("license.import.title") );
        // A null listener is allowed, but then nothing is told when the window closes.
        if( wpl != null )
           importWindow.addWindowPaneListener( wpl );

        fileSelect = new UploadSelect();
        fileSelect.setEnabledSendButtonText(bundle.getText("filechooser.button.import"));   
        try {
			// UploadSelect takes a single upload listener, which is why registering can throw
			// TooManyListenersException.
			fileSelect.addUploadListener(new UploadListener(){
				 public void invalidFileUpload(UploadEvent arg0) {
					 new MessageDialog(bundle.getText("configimport.import.error.noFile.title"),
							 				bundle.getText("configimport.import.error.noFile.msg"),
											0,500, null);
				 }
				 
				 public void fileUpload(UploadEvent evt) {
					 onFileUploaded(evt);
				 }
				});
		} catch (TooManyListenersException e1) {
			e1.printStackTrace();
		}
        
        // One column, so the message label sits above the upload control.
        grid = new Grid(1);
        grid.setInsets( new Insets(10) );
        grid.setWidth( new Extent(100, Extent.PERCENT) );
        grid.setHeight( new Extent(100, Extent.PERCENT) );
        importWindow.add(grid);
        
        messageLabel = new Label( bundle.getText("license.import.msg") );
        grid.add( messageLabel );
        
        GridLayoutData ld = new GridLayoutData();
        ld.setAlignment( Alignment.ALIGN_CENTER );
        fileSelect.setLayoutData( ld );
        fileSelect.setWidth(new Extent(100, Extent.PERCENT));
        fileSelect.setHeight(new Extent(40));
        grid.add( fileSelect );
        
        // Adding the pane to the active application's default window is what displays it, so
        // construction needs an active ApplicationInstance.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( importWindow );
        importWindow.setVisible(true);
	}
	
	
	private void onFileUploaded(final UploadEvent ev){
		String filename = ev.getFileName();
		
		if( filename.lastIndexOf("\\") > 0)
	    	filename = filename.substring( filename.lastIndexOf("\\")+1 );
		    	
		if( filename.lastIndexOf(".") > 0)
			filename.substring(0,filename.lastIndexOf("."));
		
		// The upload control is disabled and hidden before reading, so no second file can be sent
		// while the window closes.
		grid.setEnabled( false );
		fileSelect.setEnabled(false);
		fileSelect.setVisible(false);
		fileSelect.setSendButtonDisplayed(false);
		
		// Read the uploaded file line by line into memory
		try{
			InputStream inp = ev.getInputStream();
			BufferedReader in = new BufferedReader( new InputStreamReader(inp) );
			String temp = null;
			StringBuffer buff = new StringBuffer();
			// Each line, including the last, is stored with one "\n", so "a\r\nb" becomes "a\nb\n"
			// and an empty file gives "". The platform default charset decodes the bytes.
			while( (temp = in.readLine()) != null ){
				buff.append(temp);
				buff.append("\n");
			}
			in.close();
			fileContent = buff.toString();
		}catch(IOException ioe){ ioe.printStackTrace(); }
		
		
		importWindow.userClose();
	}
	
	
	/**
	 * Returns null while no file has been read.
	 */
	public String getContent2(){
		return this.fileContent;
	}

}
