/*
 * Renames the resource currently selected in the repository browser through an InputWindow. The
 * anonymous PermissionValidator checks that the resource still exists, trims the entered name, and
 * rejects it if it is empty or already used in the same folder. Then it renames the resource.
 * Afterwards the browser is refreshed, by re-running the search for a search view or by reloading
 * the parent folder, and the renamed resource is selected in the toolbar's view.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.InputWindow;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.IllegalNameException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Opens a rename dialog for the currently selected resource
 */
public class RenameResourceAction implements ActionListener {

    /**
     * Gives the resource to rename and the current folder, which decides how to refresh
     * afterwards.
     */
    private final RepositoryBrowserState browser;

    /**
     * Used only to select the renamed resource in its view once the rename is done.
     */
    private final ResourceToolbar toolbar;

    /**
     * Session messages for the dialog and for each error message the validator returns.
     */
    private final Msg msg;

    /**
     * Creates a new instance.
     * 
     * @param browser the server instance side state of the repository browser.
     * @param toolbar the server instance side state of the resource toolbar.
     * @param msg a msg instance from the user session
     */
    public RenameResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, Msg msg ) {
        this.browser = browser;
        this.toolbar = toolbar;
        this.msg = msg;
    }

    /**
     * Opens the rename dialog of the selected resource.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // Captured when the dialog opens; final so the validator renames the same resource object
        // that it later selects.
        final CCResource resource = browser.getResource();
        if( resource != null ) {
            // The input starts with the resource's current name.
            InputWindow dialog = new InputWindow( msg.getMsg( "rename.res.dialog.head" ), //$NON-NLS-1$
                                                  msg.getMsg( "rename.res.dialog.text" ), resource.getName(), //$NON-NLS-1$
                                                  new PermissionValidator()
                                                  {

                                                      @Override
                                                      public String validate( Object permissions )
                                                      {
                                                          // Only String input is handled; any other value
                                                          // returns the "not valid" message.
                                                          if( permissions instanceof String ) {
                                                              // Checked at confirm time, because the resource may
                                                              // have been deleted while the dialog was open.
                                                              if( !resource.exists() ) {
                                                                  return msg.getMsg( "error.resource.missing" ); //$NON-NLS-1$
                                                              }
                                                              // Trimmed before the checks and the rename, so "
                                                              // report.rpt " is stored as "report.rpt".
                                                              String newName = ((String)permissions).trim();
                                                              // Blank-only input is empty after trimming and is
                                                              // rejected.
                                                              if( newName.length() == 0 ) {
                                                                  return msg.getMsg( "error.enter.name.resource" ); //$NON-NLS-1$
                                                              }
                                                              try {
                                                                  // The parent is kept both for the duplicate check
                                                                  // and for reloading after the rename.
                                                                  CCFolder folder = resource.getParent();
                                                                  if( folder != null ) {
                                                                      // An existing resource with the new name in the same
                                                                      // folder blocks the rename; without a parent this
                                                                      // check is skipped.
                                                                      CCResource check = folder.getResource( newName );
                                                                      if( check != null ) {
                                                                          return msg.getMsg( "error.duplicate.resource" ); //$NON-NLS-1$
                                                                      }
                                                                  }
                                                                  // A false result means the repository refused the
                                                                  // rename, and the browser is not refreshed.
                                                                  if( !resource.rename( newName ) ) {
                                                                      return msg.getMsg( "error.notrename" ); //$NON-NLS-1$
                                                                  }
                                                                  // A search result list is rebuilt by running its
                                                                  // query again, so the new name appears there.
                                                                  if( browser.getFolder() instanceof SearchFolder ) {
                                                                      SearchFolder searchFolder = (SearchFolder)browser.getFolder();
                                                                      new SearchAction( browser, msg ).actionPerformed( new ActionEvent( searchFolder,
                                                                                                                                         null ) );
                                                                  } else {
                                                                      // Otherwise the parent folder is set again, which
                                                                      // reloads its list of resources.
                                                                      browser.setFolder( folder );
                                                                  }
                                                                  // Runs after both refresh paths, so the renamed
                                                                  // resource stays selected.
                                                                  toolbar.getView().selectResource( resource );
                                                              } catch( AccessDeniedException ex ) {
                                                                  // Missing rights during the check or the rename come
                                                                  // back as a message.
                                                                  return msg.getMsg( "error.AccessDeniedException.resource" ); //$NON-NLS-1$
                                                              } catch( IllegalArgumentException ex ) {
                                                                  // IllegalNameException is an
                                                                  // IllegalArgumentException; isFile chooses the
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
                                                                      // Any other illegal argument gets a general resource
                                                                      // message.
                                                                      return msg.getMsg( "error.IllegalArgumentException.resource" ); //$NON-NLS-1$
                                                                  }
                                                              }
                                                          } else {
                                                              // Reached when the window delivered something other
                                                              // than a String.
                                                              return msg.getMsg( "error.notvalide" ); //$NON-NLS-1$
                                                          }
                                                          // Null is returned only after the rename and the
                                                          // refresh.
                                                          return null;
                                                      }
                                                  } );
        }
    }
}
