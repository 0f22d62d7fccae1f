/*
 * Adds an uploaded file as a new RepositoryItem in the current folder. A FileUploadDialog supplies
 * a HashMap whose "name" and "data" entries are read defensively: a non-String name counts as
 * empty and non-byte[] data as null. The Validator checks name, the createItem result and data in
 * that order, stores the bytes, then notifies the model, navigates to the folder and selects the
 * new item in the toolbar's view model. It returns null on success and a localized message for
 * each failure or caught exception.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.manage.FileUploadDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Listener for a create-resource action, which displays a resource upload dialog and uploads the new document to the selected
 * folder if okay was pressed.
 */
public class NewResourceAction implements ActionListener {

    /**
     * Model that supplies the target folder and is refreshed with the new item.
     */
    private final RepositoryModel browser;
    /**
     * Toolbar whose view model selects the uploaded item afterwards.
     */
    private final ResourceToolbar toolbar;
    private final MessageBundle messages;

    /**
     * @param browser the model
     * @param toolbar the toolbar
     * @param messages the localized messages
     */
    public NewResourceAction( RepositoryModel browser, ResourceToolbar toolbar, MessageBundle messages ) {
        this.browser = browser;
        this.toolbar = toolbar;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {
        // Captured when the action fires; the upload always goes to this folder.
        final RepositoryFolder folder = browser.getCurrentFolder();
        if( folder != null ) {

            // The localized initial text is the dialog's starting name.
            new FileUploadDialog( messages.getText( "new.res.dialog.head" ), messages.getText( "new.res.dialog.text" ),
                                  messages.getText( "new.res.dialog.initial" ), messages, new Validator() {

                                      @SuppressWarnings( "unchecked" )
                                      public String validate( Object value ) {
                                          if( value instanceof HashMap ) {
                                              RepositoryItem resource;
                                              try {
                                                  HashMap<String, ?> map = ( HashMap<String, ?> )value;

                                                  // Starts as the empty string, so a missing or
                                                  // wrongly typed name hits the enter-name error
                                                  // instead of a cast failure.
                                                  String name = "";
                                                  Object nameValue = map.get( "name" );
                                                  if( nameValue instanceof String ) {
                                                      name = ( String )nameValue;
                                                  }

                                                  // Stays null unless the map holds a byte array,
                                                  // which the data check below then rejects.
                                                  byte[] data = null;
                                                  Object dataValue = map.get( "data" );
                                                  if( dataValue instanceof byte[] ) {
                                                      data = ( byte[] )dataValue;
                                                  }
                                                  // Order matters: an empty name with empty data
                                                  // reports the name first, and createItem runs before
                                                  // the data check, so it is called even when the
                                                  // upload turns out empty.
                                                  if( name.length() == 0 ) {
                                                      return messages.getText( "error.enter.name.resource" );
                                                  } else if( folder.createItem( name ) != null ) {
                                                      return messages.getText( "error.duplicate.resource" );
                                                  } else if( data == null || data.length == 0 ) {
                                                      return messages.getText( "error.upload.resource" );
                                                  }

                                                  // The created item is fetched by name and receives
                                                  // the uploaded bytes.
                                                  resource = folder.getItem( name );
                                                  resource.setContent( data );

                                                  resource.canOpen();
                                              } catch( PermissionDeniedException ex ) {
                                                  return messages.getText( "error.AccessDeniedException.resource" );
                                              } catch( IllegalArgumentException ex ) {// NOSONAR ignore exception
                                                  return messages.getText( "error.IllegalArgumentException.resource" );
                                              } catch( IllegalStateException ex ) {// NOSONAR ignore exception
                                                  // IllegalStateException is reported with the
                                                  // folder-level key, unlike the resource keys above.
                                                  return messages.getText( "error.IllegalStateException.folder" );
                                              }

                                              // Reached only when no exception was caught, since
                                              // each catch returns, so resource is always assigned
                                              // here.
                                              browser.fireFolderUpdated( folder, resource );
                                              browser.setCurrentFolder( folder );
                                              toolbar.getViewModel().selectResource( resource );

                                              return null;
                                          } else {
                                              return messages.getText( "error.notvalide" );
                                          }
                                      }
                                  } );
        }

    }
}
