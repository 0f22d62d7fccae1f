/*
 * Duplicates the browser's current resource under a chosen folder and name through a rename
 * dialog. The dialog's result is a map keyed by PATH (the target Folder) and NAME (the new name).
 * The validator writes a new resource with the source's data and non-empty tags, checks that it is
 * valid, and then copies the source's last-modified date. Afterwards the view is refreshed in one
 * of two ways. If the browser is showing a search result, the search is run again. Otherwise the
 * browser switches to the target folder and the toolbar model is given the new resource.
 */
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
 * Action used to copy a resource
 */
public class CopyResourceAction implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Map key for the new resource name in the dialog's result.
     */
    private static final String NAME = "name";

    /**
     * Map key for the target Folder in the dialog's result.
     */
    private static final String PATH = "path";

    private final RepositoryBrowserState browser;

    /**
     * Toolbar whose model is pointed at the new copy after a successful copy in a normal folder
     * view.
     */
    private final ResourceToolbar toolbar;

    private final MessageBundle msg;

    /**
     * @param browser the repository browser
     * @param toolbar the resource toolbar
     * @param messages the translations
     */
    public CopyResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, MessageBundle messages )
    {
        this.browser = browser;
        this.toolbar = toolbar;
        this.msg = messages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Captured by the validator, so the source stays the resource that was current when the
        // dialog opened.
        final Resource2 resource = browser.getHandle();
        if( resource != null )
        {
            RenameDialog dialog = new RenameDialog( msg.getMsg( "copy.res.dialog.head" ), msg.getMsg( "copy.res.dialog.text" ), resource.getName(), msg.getMsg( "copy.res.dialog.prefix" ), msg.getMsg( "copy.res.dialog.label" ), msg, new Validator()
            {
                @SuppressWarnings( "unchecked" )
                /**
                 * {@inheritDoc}
                 */
                @Override
                public String validate( Object obj )
                {
                    if( obj instanceof HashMap )
                    {
                        try
                        {
                            // Existence is checked again at validation time because the source may
                            // have been removed while the dialog was open.
                            if( !resource.exists() )
                            {
                                return msg.getMsg( "error.resource.missing" );
                            }

                            HashMap<String, Object> input = (HashMap<String, Object>)obj;
                            Folder f = (Folder)input.get( PATH );
                            String name = (String)input.get( NAME );
                            // The folder is checked before the name, so a map missing both reports
                            // only the missing folder.
                            if( f == null )
                            {
                                return msg.getMsg( "error.select.folder" );
                            }
                            else if( name == null || name.trim().length() == 0 )
                            {
                                return msg.getMsg( "error.enter.name.resource" );
                            }

                            // The name is rejected if findResource already returns something;
                            // getResource is then used to get a handle for the new name.
                            if( f.findResource( name ) != null )
                            {
                                return msg.getMsg( "error.duplicate.resource" );
                            }
                            Resource2 n = f.getResource( name );
                            // Data and tags are written before isValid is checked, so the validity
                            // test sees the filled resource.
                            n.setData( resource.getData() );
                            for( String tag : resource.getTags() )
                            {
                                // Null and empty tags from the source are skipped rather than
                                // copied.
                                if( tag != null && tag.length() > 0 )
                                {
                                    n.addTag( tag );
                                }
                            }
                            // The source's last-modified date is copied only after the new
                            // resource passes the validity check.
                            if( !n.isValid() )
                            {
                                return msg.getMsg( "error.notcreate.resource" );
                            }
                            n.setLastModifiedDate( resource.getLastModifiedDate() );
                            // For a search view, the search node is passed as the event source, so
                            // SearchAction reruns its stored query instead of opening the search
                            // dialog.
                            if( browser.getRepository() instanceof SearchResultNode )
                            {
                                SearchResultNode search = (SearchResultNode)browser.getRepository();
                                new SearchAction( browser, msg ).actionPerformed( new ActionEvent( search, null ) );
                            }
                            else
                            {
                                browser.notifyRepositoryAction( f, n );
                                browser.setRepository( f );
                                toolbar.getModel().setResource( n );
                            }
                        }
                        catch( AccessDeniedException ex )
                        {
                            return msg.getMsg( "error.AccessDeniedException.resource" );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            return msg.getMsg( "error.IllegalArgumentException.resource" );
                        }

                    }
                    else
                    {
                        return msg.getMsg( "error.select.folder" );
                    }
                    return null;
                }
            } );

            // The dialog starts in the browser's current folder, which can be a search result
            // node.
            Folder f = browser.getRepository();
            dialog.setRepository( f );
        }
    }
}
