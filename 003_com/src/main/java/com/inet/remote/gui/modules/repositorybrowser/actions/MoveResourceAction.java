package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.RenameDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Allows the user to move a selected resource to another location or rename it.
 * This action will open a dialog for a new name and location and execute the move
 * of the resource from the old location to a new. 
 *
 */
public class MoveResourceAction implements ActionListener
{

    private static final String PATH = "path";

    private static final String NAME = "name";

    /**
     * Auto generated serial number
     */
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;
    private final ResourceToolbar toolbar;
    private MessageBundle messages;

    /**
     * creates new action with depended browser component
     *
     * @param browser the browser component to retrieve the selected folder or
     * search result node
     * @param toolbar the toolbar model parent, by a successful move of the
     * resource must be be notify here
     * @param ms the message bundle for set all error messages
     */
    public MoveResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, MessageBundle ms )
    {
        this.browser = browser;
        this.toolbar = toolbar;
        messages = ms;
    }

    /**
     * opens the dialog for the new location and name of the selected resource
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        Resource2 resource = browser.getHandle();
        if( resource == null )
        {
            return;
        }
        //open the dialog
        new RenameDialog( messages.getMsg( "move.res.dialog.head" ),
                messages.getMsg( "move.res.dialog.text" ),
                resource.getName(), "",
                messages.getMsg( "move.res.dialog.label" ),
                messages,
                //set the Validator for the directory chooser dialog row.
                new Validator()
                {
                    @Override
                    public String validate( Object value )
                    {
                        //if the value is a instance of the HashMap it is ok
                        if( value instanceof HashMap )
                        {
                            //if the resource not exists
                            if( !resource.exists() )
                            {
                                return messages.getMsg( "error.resource.missing" );
                            }

                            HashMap<String, Object> data = (HashMap<String, Object>) value;

                            Folder targetPath = (Folder) data.get( PATH );
                            String name = (String) data.get( NAME );

                            if( targetPath == null )
                            {
                                return messages.getMsg( "error.select.folder" );
                            }
                            if( name == null || name.trim().length() == 0 )
                            {
                                return messages.getMsg( "error.enter.name.resource" );
                            }
                            // An existing resource with the target name is never overwritten.
                            if( targetPath.findResource( name ) != null )
                            {
                                return messages.getMsg( "error.duplicate.resource" );
                            }
                            try
                            {
                                // A move is done as copy then delete. First the data and non-empty
                                // tags are copied, then the result is validated, and only then is
                                // the source removed.
                                Resource2 targetResource = targetPath.getResource( name );
                                targetResource.setData( resource.getData() );

                                //get all depended tags of the moved resource and store by the new resource
                                for( String tag : resource.getTags() )
                                {
                                    if( tag != null && tag.length() > 0 )
                                    {
                                        targetResource.addTag( tag );
                                    }
                                }
                                if( !targetResource.isValid() )
                                {
                                    return messages.getMsg( "error.notcreate.resource" );
                                }
                                //set the last date editing to the moved resource
                                targetResource.setLastModifiedDate( resource.getLastModifiedDate() );
                                // The old parent is read before the delete, because it is needed
                                // afterwards to refresh the source folder.
                                Folder oldFolder = resource.getParent();
                                //delete the current resource
                                if( !resource.delete() )
                                {
                                    return messages.getMsg( "error.notremove.resource" );
                                }
                                //refresh the search result or the folder view
                                if( browser.getRepository() instanceof SearchResultNode )
                                {
                                    SearchResultNode result = (SearchResultNode) browser.getRepository();
                                    new SearchAction( browser, messages ).actionPerformed( new ActionEvent( result, null ) );
                                }
                                else
                                {
                                    browser.notifyRepositoryChanged( oldFolder );
                                    browser.notifyRepositoryAction( targetPath, targetResource );
                                    browser.setRepository( targetPath );
                                    toolbar.getModel().updateResource( targetResource );
                                }
                                return null;
                            }
                            catch( AccessDeniedException ex )
                            {
                                return messages.getMsg( "error.AccessDeniedException.resource" );
                            }
                            catch( IllegalArgumentException ex )
                            {
                                return messages.getMsg( "error.IllegalArgumentException.resource" );
                            }
                        }
                        else
                        {
                            return messages.getMsg( "error.select.folder" );
                        }
                    }
                } ).setRepository( browser.getRepository() );
    }
}
