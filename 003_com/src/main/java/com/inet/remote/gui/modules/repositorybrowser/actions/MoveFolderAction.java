package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.DirectoryChooserDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Allows the user to move the current selected folder to another location.
 *
 */
public class MoveFolderAction implements ActionListener
{

    /**
     * Auto generated serial number
     */
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;
    private final MessageBundle messages;

    /**
     * creates new action with depended browser component
     *
     * @param browser the browser component to retrieve the selected folder
     * @param ms the message bundle for set all error messages
     */
    public MoveFolderAction( RepositoryBrowserState browser, MessageBundle ms )
    {
        this.browser = browser;
        messages = ms;
    }

    /**
     * executes the move action
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Folder folder = browser.getRepository();
        if( folder == null )
        {
            return;
        }
        //set a dialog for the user to select the new destination and new name
        new DirectoryChooserDialog( messages.getMsg( "move.dir.dialog.head" ),
                messages.getMsg( "move.dir.dialog.text" ),
                messages.getMsg( "move.res.dialog.label" ),
                messages,
                folder.getName(), new Validator()
                {
                    @Override
                    public String validate( Object value )
                    {
                        if( value instanceof HashMap )
                        {
                            //move the folder
                            HashMap<String, Object> data = (HashMap<String, Object>) value;
                            // The dialog hands over a map with the keys "path" (the target folder)
                            // and "name". A blank name keeps the folder's current name.
                            Folder targetPath = (Folder) data.get( "path" );
                            if( targetPath == null )
                            {
                                return messages.getMsg( "error.select.folder" );
                            }
                            String name = (String) data.get( "name" );
                            if( name == null || name.trim().length() == 0 )
                            {
                                name = folder.getName();
                            }
                            try
                            {
                                //test if the destination already contains a folder with the same name
                                Folder moveToDestination = targetPath.createFolder( name );
                                if( moveToDestination != null && moveToDestination.exists() )
                                {
                                    return messages.getMsg( "error.notmove.folder" );
                                }
                                // getFolder must find the folder that createFolder just made.
                                // Otherwise the copy is treated as failed.
                                moveToDestination = targetPath.getFolder( name );
                                if( moveToDestination == null
                                    || !moveToDestination.exists() )
                                {
                                    return messages.getMsg( "error.notmove.folder" );
                                }
                                //if this fails, remove the destination again
                                if( !folder.isSubfolderOf( moveToDestination ) )
                                {
                                    moveToDestination.delete( true );
                                    return messages.getMsg( "error.notmove.folder" );
                                }
                                //remember the folder to refresh, then delete the old folder
                                Folder oldParent = folder.getParent();
                                if( oldParent == null )
                                {
                                    oldParent = folder;
                                }
                                boolean deleted;
                                // An AccessDeniedException while deleting the source rolls back
                                // the copy. This keeps the resource from existing in two places.
                                try
                                {
                                    deleted = folder.delete( true );
                                }
                                catch( AccessDeniedException exc )
                                {
                                    //we do not have the permission to delete the old folder, so revoke the previous move action
                                    moveToDestination.delete( true );
                                    return messages.getMsg( "error.notmove.folder" );
                                }
                                //notify all depended modules
                                browser.notifyRepositoryChanged( oldParent );
                                browser.notifyRepositoryAction( targetPath, moveToDestination );
                                if( deleted )
                                {
                                    return null;
                                }
                                //the old folder could not be deleted, so remove the destination again
                                moveToDestination.delete( true );
                                return messages.getMsg( "error.notmove.folder" );
                            }
                            catch( AccessDeniedException ex )
                            {
                                return messages.getMsg( "error.AccessDeniedException.folder" );
                            }
                            catch( IllegalArgumentException ex )
                            {
                                return messages.getMsg( "error.IllegalArgumentException.folder" );
                            }
                            catch( IllegalStateException ex )
                            {
                                return messages.getMsg( "error.IllegalStateException.folder" );
                            }
                        }
                        else
                        {
                            return messages.getMsg( "error.select.folder" );
                        }
                    }
                } ).setRepository( folder.getParent() != null ? folder.getParent() : folder );
    }

}
