/*
 * Shows a window with an upload control and turns the uploaded file into text. The constructor
 * builds the window, registers an upload listener and adds the window to the application's default
 * window. When a file arrives, handleUpload hides the control, reads the stream line by line into
 * content and closes the window. The caller learns about the close through the WindowPaneListener
 * it passed in and then reads the text with getContent2, which stays null if nothing was read.
 */
package com.inet.remote.gui.echo2;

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

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;

/**
 * Dialog to upload a license file and read its content as text.
 * 
 */
public class LicenseImportDialog
{
  private Grid grid;

  private WindowPane window;

  private Label messageLabel;

  private UploadSelect uploadSelect;

  /**
   * Stays null until an upload has been read; an IOException during reading also leaves it
   * unchanged.
   */
  private String content = null;

  /**
   * @param messages
   * @param listener
   */
  public LicenseImportDialog( final MessageBundle messages, WindowPaneListener listener )
  {
    window = new WindowPane();
    window.setWidth( new Extent( 550 ) );
    window.setHeight( new Extent( 170 ) );

    window.setTitle( messages.getMsg( "license.import.title" ) );

    if( listener != null )
    {
      window.addWindowPaneListener( listener );
    }

    uploadSelect = new UploadSelect();
    uploadSelect.setEnabledSendButtonText( messages.getMsg( "filechooser.button.import" ) );
    try
    {
      // The catch below exists because addUploadListener declares TooManyListenersException. An
      // invalid upload only shows an error dialog and leaves this window open.
      uploadSelect.addUploadListener( new UploadListener()
      {
        public void invalidFileUpload( UploadEvent e )
        {
          new MessageDialog( messages.getMsg( "configimport.import.error.noFile.title" ), messages.getMsg( "configimport.import.error.noFile.msg" ),
                             2 );
        }

        public void fileUpload( UploadEvent e )
        {
          handleUpload( e );
        }
      } );
    }
    catch( TooManyListenersException e )
    {
      e.printStackTrace();
    }

    grid = new Grid( 1 );
    grid.setInsets( new Insets( 10 ) );
    grid.setWidth( new Extent( 100, Extent.PERCENT ) );
    grid.setHeight( new Extent( 100, Extent.PERCENT ) );
    window.add( grid );

    messageLabel = new Label( messages.getMsg( "license.import.msg" ) );
    grid.add( messageLabel );

    GridLayoutData uploadLayout = new GridLayoutData();
    uploadLayout.setAlignment( Alignment.ALIGN_CENTER );
    uploadSelect.setLayoutData( uploadLayout );
    uploadSelect.setWidth( new Extent( 100, Extent.PERCENT ) );
    uploadSelect.setHeight( new Extent( 40 ) );
    grid.add( uploadSelect );

    // add dialog to default window
    ApplicationInstance.getActive().getDefaultWindow().getContent().add( window );

    window.setVisible( true );
  }

  private void handleUpload( UploadEvent e )
  {
    String fileName = e.getFileName();
    if( fileName.lastIndexOf( "\\" ) > 0 )
    {
      fileName = fileName.substring( fileName.lastIndexOf( "\\" ) + 1 );
    }

    if( fileName.lastIndexOf( "." ) > 0 )
    {
      fileName.substring( 0, fileName.lastIndexOf( "." ) );
    }

    // The upload control is disabled and hidden before reading, so the window offers no second
    // upload while the file is being read.
    grid.setEnabled( false );
    uploadSelect.setEnabled( false );
    uploadSelect.setVisible( false );
    uploadSelect.setSendButtonDisplayed( false ); // otherwise, the send button
    // will be visible

    try
    {
      InputStream in = e.getInputStream();
      // InputStreamReader without a charset decodes with the platform default.
      BufferedReader reader = new BufferedReader( new InputStreamReader( in ) );
      String line = null;
      StringBuffer buffer = new StringBuffer();
      // Each line gets a single \n appended, so line endings are normalized and the text always
      // ends with a newline; for example the bytes a\r\nb become a\nb\n.
      while( (line = reader.readLine()) != null )
      {
        buffer.append( line );
        buffer.append( "\n" );
      }
      reader.close();
      content = buffer.toString();

    }
    catch( IOException e1 )
    {
      e1.printStackTrace();
    }
    // Runs after success and after failure alike, so the listener's windowPaneClosing is where the
    // caller should check getContent2 for null.
    window.userClose();
  }

  /**
   * @return the text of the uploaded file, or <code>null</code> if none was read
   */
  public String getContent2()
  {
    return content;
  }

}
