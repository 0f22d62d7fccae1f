/*
 * Lets the user edit the tags of the currently selected resource in a TagsDialog. The dialog's
 * validator receives the edited tag list, removes the tags that were dropped and adds the new
 * ones. It then refreshes the view, either by rerunning the active search or by re-selecting the
 * resource in the model.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.manage.TagsDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.report.repository.RepositoryItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Opens the {@link TagsDialog} for changing the resource tags.
 */
public class EditTagsAction implements ActionListener
{

    private final RepositoryModel model;

    private MessageBundle resources;

    /**
     * Creates a new instance.
     * 
     * @param model the {@link RepositoryModel}
     * @param resources the {@link MessageBundle}
     */
    public EditTagsAction( RepositoryModel model, MessageBundle resources )
    {
        this.model = model;
        this.resources = resources;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent e )
    {

        // Does nothing when no resource is selected. The item is captured final, so the validator
        // works on the resource that was selected when the dialog opened.
        final RepositoryItem item = model.getCurrentResource();
        if( item != null )
        {
            new TagsDialog( resources.getText( "tag.res.dialog.head" ), //$NON-NLS-1$
                            resources.getText( "tag.res.dialog.text" ), //$NON-NLS-1$
                            item.getTags(), resources, new Validator()
                            {

                                public String validate( Object input )
                                {
                                    // Only an ArrayList input is applied; any other input returns
                                    // null and is accepted without changes.
                                    if( input instanceof ArrayList )
                                    {
                                        // A resource that is no longer public is rejected before
                                        // any tag is touched.
                                        if (!item.isPublic())
                                        {
                                            return resources.getText( "error.resource.missing" ); //$NON-NLS-1$ 
                                        }
                                        List oldTags = item.getTags();
                                        List newTags = ( ArrayList )input;
                                        // After removeAll, oldTags holds only the tags to delete.
                                        // Example: old [a, b, c] and new [b, d] leave [a, c] to
                                        // remove; afterwards b and d are both passed to addTag,
                                        // including b, which was already present.
                                        oldTags.removeAll( newTags );

                                        for (Iterator it = oldTags.iterator(); it.hasNext();)
                                        {
                                            String tag = (String)it.next();
                                            // Null and empty entries are skipped in both loops.
                                            if (tag != null && tag.length() > 0)
                                            {
                                                item.removeTag( tag );
                                            }
                                        }
                                        for (Iterator it = newTags.iterator(); it.hasNext();)
                                        {
                                            String tag = (String)it.next();
                                            if (tag != null && tag.length() > 0)
                                            {
                                                item.addTag( tag );
                                            }
                                        }
                                        // When the current folder is a search result, the search
                                        // is run again so the list reflects the new tags;
                                        // otherwise re-setting the same resource notifies the
                                        // selection listeners.
                                        if (model.getCurrentFolder() instanceof SearchRepository)
                                        {
                                            SearchRepository searchRepository = (SearchRepository)model.getCurrentFolder();
                                            new SearchAction( model, resources )
                                                .actionPerformed( new ActionEvent( searchRepository, null ) );
                                        }
                                        else
                                        {
                                            model.setCurrentResource( item );
                                        }
                                    }
                                    // Null tells the dialog that the input was accepted.
                                    return null; //ok
                                }
                            } );

        }

    }
}
