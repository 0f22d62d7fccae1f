/*
 * Asks the user to confirm before deleting the browser's current resource. The delete runs in the
 * confirm dialog's closing listener, and only when the result is 1 (yes). A failed delete shows an
 * error dialog, but the view is still refreshed afterwards. The refresh reruns the active search
 * for a search view or shows the resource's parent folder, and in both cases the browser's
 * selected resource is cleared.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.echo2.ConfirmDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Action used to delete resource
 */
public class DeleteResourceAction implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;

    /**
     * Kept in a field so the closing listener can read the dialog's result.
     */
    private ConfirmDialog dialog;

    private final MessageBundle msg;

    /**
     * @param browser the repository browser
     * @param messages the translations
     */
    public DeleteResourceAction( RepositoryBrowserState browser, MessageBundle messages )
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
        final Resource2 resource = browser.getHandle();
        if( resource != null )
        {
            // 2 = yes/no buttons, result 1 = yes
            dialog = new ConfirmDialog( msg.getMsg( "delete.res.dialog.head" ), msg.getMsg( "delete.res.dialog.text" ), 2, new WindowPaneListener()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void windowPaneClosing( WindowPaneEvent e )
                {
                    // The null check and the yes check are combined, so every other result closes
                    // without any action.
                    if( (dialog != null) && (dialog.getResult() == 1) )
                    {
                        // The parent is taken before deleting, so it can be shown once the
                        // resource is gone.
                        Folder p = resource.getParent();
                        // A resource that no longer exists ends the listener silently, with no
                        // message and no refresh.
                        if( !resource.exists() )
                        {
                            return;
                        }
                        try
                        {
                            // A false return from delete shows an error, but the code still falls
                            // through to the refresh and clears the handle.
                            if( !resource.delete() )
                            {
                                new com.inet.remote.gui.dialogs.MessageDialog( msg.getMsg( "gui.label.error" ), msg.getMsg( "error.notdelete.resource" ), 2 );
                            }
                            // For a search view the search node is the event source, so
                            // SearchAction reruns the stored query and the deleted resource drops
                            // out of the results.
                            if( browser.getRepository() instanceof SearchResultNode )
                            {
                                SearchResultNode search = (SearchResultNode)browser.getRepository();
                                new SearchAction( browser, msg ).actionPerformed( new ActionEvent( search, null ) );
                            }
                            else
                            {
                                browser.setRepository( p );
                            }
                            // never show the deleted resource
                            browser.setHandle( null );
                        }
                        catch( AccessDeniedException ex )
                        {
                            // Access errors use the folder message key, while argument errors use
                            // the resource key.
                            new com.inet.remote.gui.dialogs.MessageDialog( msg.getMsg( "gui.label.error" ), msg.getMsg( "error.AccessDeniedException.folder" ), 2 );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            new com.inet.remote.gui.dialogs.MessageDialog( msg.getMsg( "gui.label.error" ), msg.getMsg( "error.IllegalArgumentException.resource" ), 2 );
                        }
                    }
                }
            } );
        }
    }
}
