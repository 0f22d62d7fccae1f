/*
 * Renames the folder currently selected in the repository browser through an InputWindow. The
 * anonymous PermissionValidator receives the entered text, trims it, and rejects an empty name or
 * a name already used by a sibling. It then renames the folder and sends a folder action so the
 * browser picks up the change. Repository exceptions are turned into localized messages, which the
 * validator returns in place of null.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.InputWindow;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.IllegalNameException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action to rename the selected folder.
 * 
 * @see InputWindow
 */
public class RenameFolderAction implements ActionListener {

    /**
     * Gives the folder to rename and receives the folder action after the rename.
     */
    private final RepositoryBrowserState browser;

    /**
     * Session messages for the dialog and for every error the validator returns.
     */
    private final Msg msg;

    /**
     * Creates a new instance.
     * 
     * @param browser the server instance side state of the repository browser.
     * @param msg a msg instance from the user session
     */
    public RenameFolderAction( RepositoryBrowserState browser, Msg msg ) {
        this.browser = browser;
        this.msg = msg;
    }

    /**
     * Opens the rename dialog of the selected folder.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // The current folder is captured when the dialog opens; final so the validator renames
        // that same folder.
        final CCFolder folder = browser.getFolder();
        if( folder != null ) {
            // The input starts with the folder's current name.
            InputWindow dialog = new InputWindow( msg.getMsg( "rename.dir.dialog.head" ), //$NON-NLS-1$
                                                  msg.getMsg( "rename.dir.dialog.text" ), folder.getName(), //$NON-NLS-1$
                                                  new PermissionValidator()
                                                  {

                                                      @Override
                                                      public String validate( Object permissions )
                                                      {
                                                          // Only a String is accepted; anything else gives the
                                                          // "not valid" message.
                                                          if( permissions instanceof String ) {
                                                              // Leading and trailing blanks are removed, so "
                                                              // Sales " becomes "Sales", and blank-only input ends
                                                              // up empty.
                                                              String newName = ((String)permissions).trim();
                                                              if( newName.isEmpty() ) {
                                                                  return msg.getMsg( "error.enter.name.folder" ); //$NON-NLS-1$
                                                              }
                                                              try {
                                                                  // The sibling check needs a parent; a folder without
                                                                  // one is the root, the same stop condition
                                                                  // GoToRootFolderAction uses, and it skips the check.
                                                                  CCFolder parent = folder.getParent();
                                                                  if( parent != null ) {
                                                                      CCFolder check = parent.getFolder( newName );
                                                                      // An existing sibling with the new name is reported
                                                                      // with the "could not create folder" message.
                                                                      if( check != null ) {
                                                                          return msg.getMsg( "error.notcreate.folder" ); //$NON-NLS-1$
                                                                      }
                                                                  }
                                                                  // A false result means the repository refused the
                                                                  // rename, and nothing is refreshed.
                                                                  if( !folder.rename( newName ) ) {
                                                                      return msg.getMsg( "error.notrename" ); //$NON-NLS-1$
                                                                  }
                                                                  // The renamed folder is fetched again from the
                                                                  // parent by its new name, so the event carries the
                                                                  // folder as it is now.
                                                                  if( parent != null ) {
                                                                      // Fire folder action with correct new folder.
                                                                      browser.fireFolderAction( parent, parent.getFolder( newName ) );
                                                                  } else {
                                                                      // The root has no parent to look it up in, so the
                                                                      // folder itself is passed as both arguments.
                                                                      browser.fireFolderAction( folder, folder );
                                                                  }

                                                              } catch( AccessDeniedException ex ) {
                                                                  // Missing rights while checking or renaming come
                                                                  // back as a message.
                                                                  return msg.getMsg( "error.AccessDeniedException.folder" ); //$NON-NLS-1$
                                                              } catch( IllegalArgumentException ex ) {
                                                                  // IllegalNameException is an
                                                                  // IllegalArgumentException; isFile picks the
                                                                  // resource or folder wording, and the rejected name
                                                                  // goes into the message.
                                                                  if( ex instanceof com.inet.report.repository.IllegalNameException ) {
                                                                      IllegalNameException illle = (IllegalNameException)ex;
                                                                      if( illle.isFile() ) {
                                                                          return msg.getMsg( "error.IllegalArgumentException.resourcespecified", //$NON-NLS-1$
                                                                                             illle.getInvalidName() );
                                                                      } else {
                                                                          return msg.getMsg( "error.IllegalArgumentException.folderspecified", //$NON-NLS-1$
                                                                                             illle.getInvalidName() );
                                                                      }
                                                                  } else {
                                                                      // Any other illegal argument reuses the "could not
                                                                      // create folder" message.
                                                                      return msg.getMsg( "error.notcreate.folder" ); //$NON-NLS-1$
                                                                  }
                                                              } catch( IllegalStateException ex ) {
                                                                  // An IllegalStateException from the repository gets
                                                                  // its own folder message.
                                                                  return msg.getMsg( "error.IllegalStateException.folder" ); //$NON-NLS-1$
                                                              }
                                                          } else {
                                                              // Reached when the input window returned something
                                                              // other than a String.
                                                              return msg.getMsg( "error.notvalide" ); //$NON-NLS-1$
                                                          }
                                                          // Null is returned only after a successful rename
                                                          // and refresh.
                                                          return null;
                                                      }

                                                  } );
        }
    }
}
