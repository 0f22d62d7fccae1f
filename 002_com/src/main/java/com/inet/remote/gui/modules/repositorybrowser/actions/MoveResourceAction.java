/*
 * Moves the selected resource to another folder, optionally under a new name, by creating a copy
 * there and deleting the original. actionPerformed opens a FolderRenameDialog with the resource's
 * name and an empty second field, preselected on the browser's current folder. Its Validator
 * receives a HashMap with "path" and "name" and checks both. It then creates the new resource and
 * copies the data, tags and last-modified date, deletes the source, and refreshes either the
 * search results or the folder views. It returns null on success and a localized error text
 * otherwise.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FolderRenameDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.InvalidNameException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class MoveResourceAction implements ActionListener
{
    private final RepositoryBrowserState browser;

    /**
     * Used only after a finished move, to select the new resource in the toolbar's view options.
     */
    private final ResourceToolbar toolbar;
    
    private MessageBundle messages;

    public MoveResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, MessageBundle messages )
    {
        this.browser = browser;
        this.toolbar = toolbar;
        this.messages = messages;
    }

    /*
     * (non-Javadoc)
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent event )
    {
        final CCResource selectedResource = browser.getResource();
        if( selectedResource != null )
        {
            FolderRenameDialog renameDialog = new FolderRenameDialog( messages.getMsg( "move.res.dialog.head" ), messages.getMsg( "move.res.dialog.text" ), selectedResource.getName(), "", messages.getMsg( "move.res.dialog.label" ), new Validator()
            {
                @Override
                public String validate( Object object )
                {
                    if( object instanceof HashMap )
                    {
                        // Checked on each submit, so a resource removed since the dialog opened is
                        // reported before any folder is touched.
                        if( !selectedResource.exists() )
                        {
                            return messages.getMsg( "error.resource.missing" );
                        }
                        try
                        {
                            HashMap values = (HashMap)object;
                            CCFolder folder = (CCFolder)values.get( "path" );
                            String resoureName = (String)values.get( "name" );
                            // Unlike a folder move, a blank name is rejected here rather than
                            // replaced by the old name.
                            if( folder == null )
                            {
                                return messages.getMsg( "error.select.folder" );
                            }
                            else if( resoureName == null || resoureName.trim().length() == 0 )
                            {
                                return messages.getMsg( "error.enter.name.resource" );
                            }
                            // Any non-null lookup counts as a clash, so a resource of that name in
                            // the target is never overwritten.
                            if( folder.getResource( resoureName ) != null )
                            {
                                return messages.getMsg( "error.duplicate.resource" );
                            }
                            // Failures after this point return an error without deleting the newly
                            // created resource. The original stays until the delete further below.
                            CCResource resource = folder.createResource( resoureName );
                            InputStream inputStream = selectedResource.getDataStream();
                            try
                            {
                                if( !resource.setData( inputStream ) )
                                {
                                    return messages.getMsg( "error.notcreate.resource" );
                                }
                            }
                            catch( IOException e )
                            {
                                return messages.getMsg( "error.notcreate.resource" );
                            }
                            finally
                            {
                                // The source stream is closed on every path out of the copy. A
                                // failure while closing is ignored, so it cannot replace the
                                // result already decided.
                                try
                                {
                                    if( inputStream != null )
                                    {
                                        inputStream.close();
                                    }
                                }
                                catch( IOException e )
                                {
                                }
                            }
                            // Tags are copied one by one and null or empty entries are skipped.
                            // For example, tags {"a", "", null} give the copy only "a".
                            String tags[] = selectedResource.getTags();
                            for( String tag : tags )
                            {
                                if( tag != null && tag.length() > 0 )
                                {
                                    resource.addTag( tag );
                                }
                            }
                            // The copy takes over the original's last-modified date.
                            resource.setLastModifiedDate( selectedResource.getLastModifiedDate() );
                            // Read before the delete so the old parent can still be selected
                            // afterwards.
                            CCFolder parent = selectedResource.getParent();
                            // The original is deleted only after data and metadata are in place.
                            // If that delete fails, both copies remain and an error is returned.
                            if( !selectedResource.delete() )
                            {
                                return messages.getMsg( "error.notremove.resource" );
                            }
                            if( ( browser.getFolder() instanceof SearchResultFolder ) )
                            {
                                SearchResultFolder searchFolder = (SearchResultFolder)browser.getFolder();
                                SearchAction searchAction = new SearchAction( browser, messages );
                                searchAction.actionPerformed( new ActionEvent( searchFolder, null ) );
                            }
                            else
                            {
                                // The old parent is selected and the target notified of the new
                                // resource. Then the target becomes the current folder and the new
                                // resource is selected in the view.
                                browser.notifyFolderSelected( parent );
                                browser.notifyFolderUpdated( folder, resource );
                                browser.setFolder( folder );
                                toolbar.getViewOptions().selectResource( resource );
                            }
                        }
                        catch( PermissionDeniedException e )
                        {
                            return messages.getMsg( "error.AccessDeniedException.resource" );
                        }
                        catch( IllegalArgumentException e )
                        {
                            // InvalidNameException is an IllegalArgumentException. Its isFile()
                            // picks the resource or folder wording for the offending name, and any
                            // other argument error gets the generic resource text.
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
                                return messages.getMsg( "error.IllegalArgumentException.resource" );
                            }
                        }
                        return null;
                    }
                    return messages.getMsg( "error.select.folder" );
                }
            } );
            // The target picker opens on the folder the browser currently shows.
            renameDialog.selectFolder( browser.getFolder() );
        }
    }
}
