/*
 * Renames the selected resource via an EditDialog. The validator rejects resources that are no
 * longer public, blank names, and names for which the parent's createItem returns a result; it
 * then calls setName. After a rename, the main model is refreshed, either by rerunning the search
 * when a search result is shown or by re-selecting the parent folder. The toolbar's own view model
 * is then pointed at the renamed item.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.manage.EditDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action to rename a resource.
 */
public class RenameResourceAction implements ActionListener
{

    private final RepositoryModel model;

    /**
     * Its view model is updated separately from model after each rename, so both end up pointing
     * at the renamed item.
     */
    private final ResourceToolbar toolbar;

    private final MessageBundle resources;

    /**
     * Creates a new instance.
     * 
     * @param model the {@link RepositoryModel}
     * @param toolbar the associated toolbar
     * @param resources the {@link MessageBundle}
     */
    public RenameResourceAction( RepositoryModel model, ResourceToolbar toolbar, MessageBundle resources )
    {
        this.model = model;
        this.toolbar = toolbar;
        this.resources = resources;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {
        // The dialog is prefilled with the item's current getName value; without a selected
        // resource nothing opens.
        final RepositoryItem item = model.getCurrentResource();
        if( item != null )
        {
            new EditDialog( resources.getText( "rename.res.dialog.head" ), //$NON-NLS-1$ 
                            resources.getText( "rename.res.dialog.text" ), //$NON-NLS-1$ 
                            item.getName(), new Validator()
                            {

                                public String validate( Object input )
                                {
                                    if( input instanceof String )
                                    {
                                        // Checked before the name, so a removed resource always
                                        // gets the missing-resource message.
                                        if (!item.isPublic())
                                        {
                                            return resources.getText( "error.resource.missing" ); //$NON-NLS-1$ 
                                        }
                                        // Example: "  q1.rpt " becomes "q1.rpt"; whitespace-only
                                        // input becomes empty and is rejected.
                                        String name = ( (String)input ).trim();
                                        if( name.length() == 0 )
                                        {
                                            return resources.getText( "error.enter.name.resource" ); //$NON-NLS-1$ 
                                        }
                                        RepositoryFolder folder = item.getParent();
                                        // Items without a parent skip the duplicate check.
                                        if (folder != null && folder.createItem( name ) != null)
                                        {
                                            return resources.getText( "error.duplicate.resource" ); //$NON-NLS-1$
                                        }
                                        try
                                        {
                                            // setName returning false ends with the not-renamed
                                            // message and no refresh.
                                            if (!item.setName( name ) )
                                            {
                                                return resources.getText( "error.notrename" ); //$NON-NLS-1$ 
                                            }
                                            // A search result is refreshed by rerunning
                                            // SearchAction with the search repository as the event
                                            // source; otherwise re-setting the parent folder
                                            // notifies the selection listeners so the list
                                            // reloads.
                                            if (model.getCurrentFolder() instanceof SearchRepository)
                                            {
                                                SearchRepository searchRepository = (SearchRepository)model.getCurrentFolder();
                                                new SearchAction( model, resources )
                                                    .actionPerformed( new ActionEvent( searchRepository, null ) );
                                            }
                                            else
                                            {
                                                model.setCurrentFolder( folder );
                                            }
                                            // Runs after the list refresh in both branches.
                                            toolbar.getViewModel().setCurrentResource( item );
                                        }
                                        catch( PermissionDeniedException ex )
                                        {
                                            // Only permission and argument exceptions are
                                            // converted; IllegalStateException and any other
                                            // exception propagate out of validate.
                                            return resources.getText( "error.AccessDeniedException.resource" ); //$NON-NLS-1$
                                        }
                                        catch( IllegalArgumentException ex )
                                        {
                                            return resources.getText( "error.IllegalArgumentException.resource" ); //$NON-NLS-1$ 
                                        }
                                        return null; //ok
                                    }
                                    return resources.getText( "error.notvalide" ); //$NON-NLS-1$
                                }
                            } );

        }

    }
}
