/*
 * Renames the selected resource through a text dialog and refreshes the view. actionPerformed
 * opens a BaseDialog with the current name. Its Validator checks that the resource still exists,
 * trims the entry, and refuses an empty name or one already taken in the parent folder. It then
 * calls rename, reruns the search or sets the parent folder again, and selects the resource in the
 * toolbar's view options. It returns null on success and a localized error text otherwise.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.BaseDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.InvalidNameException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class RenameResourceAction implements ActionListener
{
    private final RepositoryBrowserState browser;

    private final ResourceToolbar toolbar;

    private final MessageBundle messages;

    public RenameResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, MessageBundle messages )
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
        // Captured once, so the validator renames the resource that was selected when the action
        // fired.
        final CCResource selectedResource = browser.getResource();
        if( selectedResource != null )
        {
            BaseDialog renameDialog = new BaseDialog( messages.getMsg( "rename.res.dialog.head" ), messages.getMsg( "rename.res.dialog.text" ), selectedResource.getName(), new Validator()
            {
                @Override
                public String validate( Object dialogData )
                {
                    if( dialogData instanceof String )
                    {
                        // Existence is checked before the name, so a resource removed in the
                        // meantime is reported as missing rather than as a naming problem.
                        if( !selectedResource.exists() )
                        {
                            return messages.getMsg( "error.resource.missing" );
                        }
                        String newName = ( (String)dialogData ).trim();
                        // The entry is trimmed first, so "  report  " is stored as "report" and an
                        // entry of only blanks counts as empty.
                        if( newName.length() == 0 )
                        {
                            return messages.getMsg( "error.enter.name.resource" );
                        }
                        try
                        {
                            CCFolder parent = selectedResource.getParent();
                            if( parent != null )
                            {
                                // Only resources in the parent are compared for a clash, not
                                // folders. Without a parent no clash check takes place.
                                if( parent.getResource( newName ) != null )
                                {
                                    return messages.getMsg( "error.duplicate.resource" );
                                }
                            }

                            if( !selectedResource.rename( newName ) )
                            {
                                return messages.getMsg( "error.notrename" );
                            }
                            // Search results are rebuilt by running the search again with the
                            // search folder as the event source. Otherwise the parent folder is
                            // set again so its listing is updated.
                            if( ( browser.getFolder() instanceof SearchResultFolder ) )
                            {
                                SearchResultFolder searchFolder = (SearchResultFolder)browser.getFolder();
                                SearchAction searchAction = new SearchAction( browser, messages );
                                searchAction.actionPerformed( new ActionEvent( searchFolder, null ) );
                            }
                            else
                            {
                                browser.setFolder( parent );
                            }
                            // The renamed resource is selected again in the view after the listing
                            // was rebuilt above.
                            toolbar.getViewOptions().selectResource( selectedResource );
                            return null;
                        }
                        catch( PermissionDeniedException e )
                        {
                            return messages.getMsg( "error.AccessDeniedException.resource" );
                        }
                        catch( IllegalArgumentException e )
                        {
                            // InvalidNameException is an IllegalArgumentException. Its isFile()
                            // picks the resource or folder wording for the offending name, and
                            // other argument errors get the generic resource text.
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
                    }
                    // Reached when the dialog data is not a String.
                    return messages.getMsg( "error.notvalide" );
                }
            } );
        }
    }
}
