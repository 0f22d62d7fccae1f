/*
 * Renames the resource selected in the repository browser. Clicking opens an input dialog
 * prefilled with the resource name. When the user confirms, its validator checks again that the
 * resource exists, trims and checks the new name, and rejects a name already used in the parent
 * folder. It then renames the resource and refreshes the running search or the parent folder view,
 * and the toolbar model. Null from the validator means success; any other return is a localized
 * error text.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.InputDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * action for rename a selected file
 *
 */
public class RenameResourceAction implements ActionListener
{

    /**
     * Auto generated serial number
     */
    private static final long serialVersionUID = 1L;
    private final RepositoryBrowserState browser;
    /**
     * Its model is told about the renamed resource, so the toolbar shows the new state.
     */
    private final ResourceToolbar toolbar;
    private final MessageBundle messages;

    /**
     * creates the action for be enabled in the toolbar
     *
     * @param browser the system repositorybrowser
     * @param toolbar the ResourceToolbar
     * @param ms the messagebundle
     */
    public RenameResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, MessageBundle ms )
    {
        this.browser = browser;
        this.toolbar = toolbar;
        messages = ms;
    }

    /**
     * on action set dialog for new name
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Fixed at click time and captured by the validator, so the rename targets this resource
        // whatever is selected when the dialog is confirmed.
        final Resource2 resource = browser.getHandle();
        if( resource == null )
        {
            return;
        }

        new InputDialog( messages.getMsg( "rename.res.dialog.head" ),
                messages.getMsg( "rename.res.dialog.text" ),
                resource.getName(), new Validator()
                {
                    @Override
                    public String validate( Object value )
                    {
                        if( value instanceof String )
                        {
                            // Existence is checked at confirm time, because the dialog can stay
                            // open while the repository changes.
                            if( !resource.exists() )
                            {
                                return messages.getMsg( "error.resource.missing" );
                            }
                            // Trimming comes first, so "  a.rpt " is checked and stored as
                            // "a.rpt", and an entry of only blanks is refused.
                            String name = ((String) value).trim();
                            if( name.length() == 0 )
                            {
                                return messages.getMsg( "error.enter.name.resource" );
                            }
                            Folder folder = resource.getParent();
                            if( folder != null )
                            {
                                // The duplicate check needs a parent; without one, the name goes
                                // straight to rename.
                                if( folder.findResource( name ) != null )
                                {
                                    return messages.getMsg( "error.duplicate.resource" );
                                }
                            }
                            try
                            {
                                if( !resource.rename( name ) )
                                {
                                    return messages.getMsg( "error.notrename" );
                                }
                                // When the browser shows search results, the search is run again
                                // with the result node as the event source so the listing shows
                                // the new name. Otherwise the parent folder is reloaded.
                                if( browser.getRepository() instanceof SearchResultNode )
                                {
                                    SearchResultNode result = (SearchResultNode) browser.getRepository();
                                    new SearchAction( browser, messages ).actionPerformed( new ActionEvent( result, null ) );
                                }
                                else
                                {
                                    browser.setRepository( folder );
                                }
                                // Runs after either view refresh, with the same handle that was
                                // just renamed.
                                toolbar.getModel().updateResource( resource );
                            }
                            catch( AccessDeniedException ex )
                            {
                                // Only these two exceptions become messages; any other exception
                                // propagates out of validate.
                                return messages.getMsg( "error.AccessDeniedException.resource" );
                            }
                            catch( IllegalArgumentException ex )
                            {
                                return messages.getMsg( "error.IllegalArgumentException.resource" );
                            }
                        }
                        else
                        {
                            // A value that is not a String, null included, is refused.
                            return messages.getMsg( "error.notvalide" );
                        }
                        return null;
                    }
                } );
    }

}
