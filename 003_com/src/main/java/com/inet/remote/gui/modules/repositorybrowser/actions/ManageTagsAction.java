/*
 * Edits the tags of the browser's current resource through a tag dialog that starts with the
 * resource's existing tags. The validator receives the new tag list as an ArrayList. It removes
 * each old tag that is missing from the new list and then adds every non-empty entry of the new
 * list. After that it reruns the active search or reselects the resource so the view shows the
 * change.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.TagEditDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.report.repository.Resource2;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action used to edit resource tags
 */
public class ManageTagsAction implements ActionListener
{

    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;

    private MessageBundle msg;

    /**
     * @param browser the repository browser
     * @param messages the translations
     */
    public ManageTagsAction( RepositoryBrowserState browser, MessageBundle messages )
    {
        this.browser = browser;
        this.msg = messages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Captured by the validator, so the tags are written to the resource that was current when
        // the dialog opened.
        final Resource2 resource = browser.getHandle();
        if( resource != null )
        {
            new TagEditDialog( msg.getMsg( "tag.res.dialog.head" ), msg.getMsg( "tag.res.dialog.text" ), resource.getTags(), msg, new Validator()
            {
                @SuppressWarnings( "unchecked" )
                /**
                 * {@inheritDoc}
                 */
                @Override
                public String validate( Object value )
                {
                    // Any value that is not an ArrayList returns null without changing anything.
                    if( value instanceof ArrayList )
                    {
                        if( !resource.exists() )
                        {
                            return msg.getMsg( "error.resource.missing" );
                        }

                        // delete not present tags
                        List<String> oldTags = resource.getTags();
                        // The list from getTags is reduced to the tags to drop: old [a, b] with
                        // new [b, c] leaves [a], so only a is removed.
                        oldTags.removeAll( (ArrayList<String>)value );
                        for( String tag : oldTags )
                        {
                            if( tag != null && tag.length() > 0 )
                            {
                                // Null and empty entries are skipped in both loops.
                                resource.removeTag( tag );
                            }
                        }

                        // add all tags
                        for( String tag : (ArrayList<String>)value )
                        {
                            if( tag != null && tag.length() > 0 )
                            {
                                // Every non-empty entry of the new list is added, including tags
                                // the resource already had: in the example, both b and c are
                                // added.
                                resource.addTag( tag );
                            }
                        }

                        if( browser.getRepository() instanceof SearchResultNode )
                        {
                            SearchResultNode search = (SearchResultNode)browser.getRepository();
                            new SearchAction( browser, msg ).actionPerformed( new ActionEvent( search, null ) );
                        }
                        else
                        {
                            // Setting the handle again makes the browser show the resource with
                            // its updated tags.
                            browser.setHandle( resource );
                        }
                    }
                    return null;
                }
            } );
        }
    }
}
