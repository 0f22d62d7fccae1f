/*
 * Renames the selected folder through a text dialog. actionPerformed opens a BaseDialog prefilled
 * with the current name. Its Validator receives the entered String, trims it, checks it against
 * sibling folders, calls rename and notifies the browser of the change. It returns null on
 * success, or a localized message for an empty name, a name clash, a failed rename, or a thrown
 * permission, name or state exception.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.BaseDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.InvalidNameException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class RenameFolderAction implements ActionListener
{
    private final RepositoryBrowserState browser;

    private final MessageBundle messages;

    public RenameFolderAction( RepositoryBrowserState browser, MessageBundle messages )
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
        // Captured once, so the validator renames the folder that was selected when the action
        // fired.
        final CCFolder selectedFolder = browser.getFolder(); 
        if( selectedFolder != null )
        {
            BaseDialog renameFolder = new BaseDialog( messages.getMsg( "rename.dir.dialog.head" ), messages.getMsg( "rename.dir.dialog.text" ), selectedFolder.getName(), new Validator()
            {
                @Override
                public String validate( Object dialogData )
                {
                    if( dialogData instanceof String )
                    {
                        // Surrounding blanks are dropped, so "  new  " becomes "new", and a name
                        // of only blanks counts as empty.
                        String newName = ( (String)dialogData ).trim();
                        if( newName.length() == 0 )
                        {
                            return messages.getMsg( "error.enter.name.folder" );
                        }
                        try
                        {
                            CCFolder parent = selectedFolder.getParent();
                            // A root folder has no siblings to check, so only rename() itself can
                            // reject the name.
                            if( parent != null )
                            {
                                // A sibling with the new name yields the create-folder error text.
                                if( parent.getFolder( newName ) != null )
                                {
                                    return messages.getMsg( "error.notcreate.folder" );
                                }
                            }

                            if( !selectedFolder.rename( newName ) )
                            {
                                return messages.getMsg( "error.notrename" );
                            }
                            // send event
                            if( parent != null )
                            {
                                // After the rename, the parent is asked again for the folder by
                                // its new name, and that result is sent as the updated child. A
                                // root folder is reported as its own update.
                                browser.notifyFolderUpdated( parent, parent.getFolder( newName ) );
                            }
                            else
                            {
                                browser.notifyFolderUpdated( selectedFolder, selectedFolder );
                            }

                            return null;
                        }
                        catch( PermissionDeniedException e )
                        {
                            return messages.getMsg( "error.AccessDeniedException.folder" );
                        }
                        catch( IllegalArgumentException e )
                        {
                            // InvalidNameException is an IllegalArgumentException. Its isFile()
                            // selects the resource or folder wording for the offending name, while
                            // any other argument error reuses the create-folder text, the same one
                            // used for a clash.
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
                                return messages.getMsg( "error.notcreate.folder" );
                            }
                        }
                        catch( IllegalStateException e )
                        {
                            return messages.getMsg( "error.IllegalStateException.folder" );
                        }
                    }
                    // Reached when the dialog data is not a String.
                    return messages.getMsg( "error.notvalide" );
                }
            } );
        }
    }
}
