/*
 * Moves the selected folder by copying its content into a new folder in a target the user picks,
 * then deleting the original. actionPerformed opens a FolderCreateDialog prefilled with the
 * folder's name and preselected on its parent. The anonymous Validator does all the work when it
 * receives a HashMap with "path" and "name" entries. It creates the target folder, copies the
 * content, deletes the source and notifies the browser. It returns null on success and a localized
 * error text otherwise, and its finally block removes the new folder whenever the copy did not
 * complete.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FolderCreateDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.InvalidNameException;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class MoveFolderAction implements ActionListener
{
    private final RepositoryBrowserState browser;

    private final MessageBundle messages;

    public MoveFolderAction( RepositoryBrowserState browser, MessageBundle messages )
    {
        this.browser = browser;
        this.messages = messages;
    }

    /*
     * (non-Javadoc)
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent event )
    {
        // Captured once, so the validator always moves the folder that was selected when the
        // action fired.
        final CCFolder selectedFolder = browser.getFolder();
        if( selectedFolder != null )
        {
            FolderCreateDialog createFolderDialog = new FolderCreateDialog( messages.getMsg( "move.dir.dialog.head" ), messages.getMsg( "move.dir.dialog.text" ), messages.getMsg( "move.res.dialog.label" ), selectedFolder.getName(), new Validator()
            {
                @Override
                public String validate( Object object )
                {
                    // Set by the copy. The finally block removes the new
                    // folder whenever this is false.
                    boolean done = false;
                    if( object instanceof HashMap )
                    {
                        CCFolder newFolder = null;
                        HashMap values = (HashMap)object;
                        CCFolder folder = (CCFolder)values.get( "path" );
                        if( folder == null )
                        {
                            return messages.getMsg( "error.select.folder" );
                        }
                        else
                        {
                            try
                            {
                                String folderName = (String)values.get( "name" );
                                // A blank name keeps the original name. For example, moving folder
                                // "reports" with the name "  " into "archive" creates
                                // "archive/reports". A non-blank name is used as entered, without
                                // trimming.
                                if( folderName == null || folderName.trim().length() == 0 )
                                {
                                    folderName = selectedFolder.getName();
                                }
                                CCElement element = folder.getFolder( folderName );
                                // An existing folder of that name stops the move before anything
                                // is created, so existing content is never merged or overwritten.
                                if( element != null && element.exists() )
                                {
                                    return messages.getMsg( "error.notmove.folder" );
                                }
                                else
                                {
                                    // From here on newFolder is set, so any early return or
                                    // exception before a successful copy lets the finally block
                                    // delete it.
                                    newFolder = folder.createFolder( folderName );
                                    if( newFolder == null || !newFolder.exists() )
                                    {
                                        return messages.getMsg( "error.notmove.folder" );
                                    }
                                }
                                // done becomes true only through a successful copy. It stays true
                                // even if the delete below fails, which keeps the copy in that
                                // case.
                                done = selectedFolder.copyFolderContent( newFolder );
                                if( !done )
                                {
                                    return messages.getMsg( "error.notmove.folder" );
                                }
                                else
                                {
                                    CCFolder parent = selectedFolder.getParent();
                                    // A root folder has no parent, so the folder itself is the one
                                    // selected afterwards.
                                    if( parent == null )
                                    {
                                        parent = selectedFolder;
                                    }
                                    try
                                    {
                                        // A failed delete is reported, and the copy is kept because
                                        // the original may already be partly gone.
                                        if( !selectedFolder.delete( true ) )
                                        {
                                            return messages.getMsg( "error.notmove.folder" );
                                        }
                                    }
                                    catch( PermissionDeniedException e )
                                    {
                                        return messages.getMsg( "error.notmove.folder" );
                                    }

                                    // First the old parent is selected, then the target folder is
                                    // told it gained newFolder.
                                    browser.notifyFolderSelected( parent );
                                    browser.notifyFolderUpdated( folder, newFolder );
                                }
                            }
                            catch( PermissionDeniedException e )
                            {
                                return messages.getMsg( "error.AccessDeniedException.folder" );
                            }
                            catch( IllegalArgumentException e )
                            {
                                // InvalidNameException is a kind of IllegalArgumentException. Its
                                // isFile() decides whether the message speaks of a resource or a
                                // folder, and the offending name is filled into the text.
                                if( e instanceof InvalidNameException )
                                {
                                    InvalidNameException invalidName = (InvalidNameException)e;
                                    if( invalidName.isFile() )
                                    {
                                        return messages.getMsg( "error.IllegalArgumentException.resourcespecified", invalidName.getName() );
                                    }
                                    else
                                    {
                                        return messages.getMsg( "error.IllegalArgumentException.folderspecified", invalidName.getName() );
                                    }
                                }
                                else
                                {
                                    return messages.getMsg( "error.IllegalArgumentException.folder" );
                                }
                            }
                            catch( IllegalStateException e )
                            {
                                // A state error from the repository is mapped to its own folder
                                // message. The finally block below still runs and removes a
                                // partial copy.
                                return messages.getMsg( "error.IllegalStateException.folder" );
                            }
                            finally
                            {
                                // remove the copy again if the move did not complete
                                if( !done && newFolder != null )
                                {
                                    try
                                    {
                                        // This also runs on the way out of every return above, so
                                        // an error text is handed back only after the unfinished
                                        // copy has been removed. A permission failure here leaves
                                        // that copy in place.
                                        newFolder.delete( true );
                                    }
                                    catch( PermissionDeniedException e )
                                    {
                                        // no delete permission
                                    }
                                }
                            }
                            // null marks success. Every failure path returns a message text
                            // instead.
                            return null;
                        }
                    }
                    // Reached when the dialog passes anything other than a HashMap.
                    return messages.getMsg( "error.select.folder" );
                }
            } );
            // The target picker starts at the parent folder, or at the folder itself when it is a
            // root.
            createFolderDialog.selectFolder( ( selectedFolder.getParent() != null ) ? selectedFolder.getParent() : selectedFolder );
        }
    }
}
