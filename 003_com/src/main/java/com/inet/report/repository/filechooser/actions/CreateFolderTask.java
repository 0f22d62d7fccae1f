/*
 * Creates one subfolder of the owning NewFolderAction's currentFolder as a progress task, checking
 * a cancel flag between steps. call trims the typed name, rejects an empty name or one already
 * used by a subfolder, creates the folder, then tells the owner's chooser to show the new folder.
 * It returns null on success or cancellation and a localized error text otherwise, which the
 * caller passes on as its validator result.
 */
package com.inet.report.repository.filechooser.actions;

import com.inet.lib.swing.progress.DefaultProgressTask;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.i18n.Msg;

/**
 * Create a Folder task on a WebDAV server.
 */
class CreateFolderTask extends DefaultProgressTask<String> {

  /**
   * Only tested before the first three steps; once createFolder has started, a cancel no longer
   * stops the lookup or the chooser update.
   */
  private boolean cancelled = false;

  final Object input;

  final NewFolderAction owner;

  /**
   * Create a runnable task for the progress runner.
   * 
   * @param owner the action which started the task
   * @param object new folder name input
   */
  CreateFolderTask( NewFolderAction owner, Object object ) {
    this.owner = owner;
    this.input = object;
  }

  @Override
  public void cancel() {
    cancelled = true;
  }

  @Override
  public String call() throws Exception {
    setCurrentMessage( Msg.getMsg( "new.dir.tooltip" ) );
    setCurrentValue( 0 );
    String msg;
    if( cancelled ) {
      return null;
    }
    msg = ((String)input).trim();
    if( msg.length() == 0 ) {
      return Msg.getMsg( "error.enter.name.folder" );
    }
    setCurrentValue( 5 );
    if( cancelled ) {
      return null;
    }
    if( owner.currentFolder.getFolder( msg ) != null ) {
      return Msg.getMsg( "error.notcreate.folder" );
    }
    setCurrentValue( 30 );
    if( cancelled ) {
      return null;
    }
    if( !owner.currentFolder.createFolder( msg ) ) {
      return Msg.getMsg( "error.createerror.folder" );
    }
    setCurrentValue( 60 );
    DavFolder newFolder = owner.currentFolder.getFolder( msg );
    setCurrentValue( 85 );
    owner.chooser.updateFolder( owner.currentFolder, newFolder );
    setCurrentValue( 100 );
    return null;
  }

}
