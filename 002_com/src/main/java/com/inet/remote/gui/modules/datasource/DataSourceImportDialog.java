/*
 * Shows an upload window that takes an XML data source descriptor from the user, imports the
 * configurations it holds into one scope and then closes itself. The constructor builds the
 * window, attaches it to the active application's default window and wires an upload listener that
 * hands each received file to importUpload. Any failure in importUpload ends in the same error
 * dialog used for invalid uploads. Configurations whose names are free in the scope are saved at
 * once. Name clashes become ImportConflictTask entries in a shared list that are handled one
 * dialog at a time, and the parent controller is refreshed once none remain.
 */
package com.inet.remote.gui.modules.datasource;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceImporter;

import java.io.DataInputStream;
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
 * Import a Datasource
 */
public class DataSourceImportDialog {


  /**
   * Scope the imported names are checked against and saved into; it is also handed on to each
   * conflict task and to the final refresh.
   */
  private final int scope;

  private Grid uploadGrid;

  private WindowPane importWindow;

  private Label selectLabel;

  private UploadSelect uploadSelect;

  private final MessageBundle messages;

  private final DataSourceController parentPanel;


  /**
   * listener, when non-null, receives the events of the import window, so a caller can react when
   * it closes after a successful import.
   */
  public DataSourceImportDialog( DataSourceController parentPanel, int scope, MessageBundle messages, WindowPaneListener listener ) {
    this.parentPanel = parentPanel;
    this.scope = scope;
    this.messages = messages;

    importWindow = new WindowPane();
    importWindow.setWidth( new Extent( 550 ) );
    importWindow.setHeight( new Extent( 170 ) );
    importWindow.setTitle( messages.getMsg( "remote.import.title" ) );
    if( listener != null ) {
      importWindow.addWindowPaneListener( listener );
    }

    uploadSelect = new UploadSelect();
    uploadSelect.setEnabledSendButtonText( messages.getMsg( "remote.import" ) );
    try {
      // addUploadListener declares TooManyListenersException; only this one listener is added, and
      // the exception is just logged.
      uploadSelect.addUploadListener( new UploadListener() {
        @Override
        public void invalidFileUpload( UploadEvent event ) {
          new MessageDialog( messages.getMsg( "remote.import.error.noFile.title" ), messages.getMsg( "remote.import.error.noFile.msg" ),
              2 );
        }

        @Override
        public void fileUpload( UploadEvent event ) {
          // Any exception from the import, including the content type check, is logged and
          // reported through invalidFileUpload; the window then stays open because userClose at
          // the end of importUpload is not reached.
          try {
            importUpload( event );
          } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
            invalidFileUpload( event );
          }
        }
      } );
    } catch( TooManyListenersException ex ) {
      BaseUtils.printStackTrace( ex );
    }

    uploadGrid = new Grid( 1 );
    uploadGrid.setInsets( new Insets( 10 ) );
    uploadGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
    uploadGrid.setHeight( new Extent( 100, Extent.PERCENT ) );
    importWindow.add( uploadGrid );

    selectLabel = new Label( messages.getMsg( "remote.import.selectfile" ) );
    uploadGrid.add( selectLabel );

    GridLayoutData data = new GridLayoutData();
    data.setAlignment( Alignment.ALIGN_CENTER );
    uploadSelect.setLayoutData( data );
    uploadSelect.setWidth( new Extent( 100, Extent.PERCENT ) );
    uploadSelect.setHeight( new Extent( 40 ) );
    uploadGrid.add( uploadSelect );

    // The window is added to the content of the active application's default window, so this
    // constructor must run while an ApplicationInstance is active.
    ApplicationInstance.getActive().getDefaultWindow().getContent().add( importWindow );
    importWindow.setVisible( true );

  }


  /**
   * Import the uploaded descriptor
   * 
   * @param event the upload event
   * @throws IOException if reading the upload or writing the temporary file fails
   * @throws ReportException if the import fails
   */
  private void importUpload( UploadEvent event ) throws IOException, ReportException {

    // Only uploads reported as text/xml are accepted; anything else throws here, and fileUpload
    // turns that into the error dialog.
    if( !"text/xml".equals( event.getContentType() ) ) {
      throw new IllegalStateException( "content type must be XML but is " + event.getContentType() + "!!!" );
    }
    // The whole upload is held in memory: the buffer is sized from the reported size, and
    // readFully fails with an EOFException if the stream ends before the buffer is full.
    byte[] buffer = new byte[event.getSize()];
    InputStream in = event.getInputStream();
    new DataInputStream( in ).readFully( buffer );
    in.close();

    // the importer reads from a file, so store the uploaded data in a temporary file for importing
    File file = File.createTempFile( "tmpDatasource", ".xml" );
    // The temporary file is only removed when the JVM exits.
    file.deleteOnExit();
    FileOutputStream tmpOs = null;
    try {
      tmpOs = new FileOutputStream( file );
      tmpOs.write( buffer );
    } finally {
      if( tmpOs != null ) {
        tmpOs.close();
      }
    }
    DataSourceImporter importer = new DataSourceImporter( file );
    DataSourceConfiguration[] configs = importer.importConfigurations();

    List<Runnable> tasks = new ArrayList<Runnable>();
    for( DataSourceConfiguration config : configs ) {
      String configName = config.getConfigurationName();
      if( DataSourceConfigurationManager.exists( configName, scope ) ) {
        // Long names are shortened for the conflict dialog only: a 25-character name keeps its
        // first 17 characters plus "...", 20 characters in all, while the configuration keeps its
        // full name.
        if( configName.length() > 20 ) {
          configName = configName.substring( 0, 17 ) + "...";
        }
        // All tasks share this one list; each removes itself when its dialog closes and starts the
        // new first entry, so the dialogs appear one after another.
        tasks.add( new ImportConflictTask( parentPanel, config, configName, scope, tasks, messages ) );
        continue;
      }
      DataSourceConfigurationManager.saveDataSourceConfiguration( config, scope );
    }
    // With no conflicts the panel is refreshed here; otherwise the last conflict task refreshes
    // it.
    if( tasks.size() > 0 ) {
      tasks.get( 0 ).run();
    } else {
      parentPanel.refresh( scope, null );
    }

    // The window closes right after the first conflict dialog opens; the remaining conflicts are
    // resolved without it.
    uploadGrid.setEnabled( false );
    uploadSelect.setEnabled( false );
    uploadSelect.setVisible( false );
    uploadSelect.setSendButtonDisplayed( false );
    importWindow.userClose();
  }

}
