/*
 * Deletes the resource selected in the repository browser after confirmation. As in the folder
 * deletion, the ConfirmationDialog is kept in a field that the closing listener reads, and a
 * result of 1 triggers the delete. After an attempt, the view is refreshed and the resource
 * selection is cleared. The refresh re-runs the search when a SearchFolder is shown and otherwise
 * shows the resource's parent folder. Failures are reported through MessageDialog.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ConfirmationDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Action to delete the selected resource
 */
public class DeleteResourceAction implements ActionListener {

    private final RepositoryBrowserState browser;

    private final Msg                    msg;

    /**
     * Replaced by each actionPerformed; the listener reads it when the dialog closes, so it
     * reflects the most recently opened confirmation.
     */
    private ConfirmationDialog           confirmDialog;

    /**
     * @param browser the browser state
     * @param msg the Msg to use
     */
    public DeleteResourceAction( RepositoryBrowserState browser, Msg msg )
    {
        this.browser = browser;
        this.msg = msg;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        final CCResource selected = browser.getResource();
        if( selected == null )
        {
            return;
        }
        confirmDialog = new ConfirmationDialog( msg.getMsg( "delete.res.dialog.head" ),
                                                msg.getMsg( "delete.res.dialog.text" ),
                                                2, new WindowPaneListener()
                                                {
                                                    @Override
                                                    public void windowPaneClosing( WindowPaneEvent event )
                                                    {
                                                        // Covers the moment between opening the dialog and
                                                        // storing it in the field, when the field may still
                                                        // be null.
                                                        if( confirmDialog == null )
                                                        {
                                                            return;
                                                        }
                                                        // Any other result leaves the resource and the
                                                        // browser state unchanged.
                                                        if( confirmDialog.getResult() == 1 )
                                                        {
                                                            try
                                                            {
                                                                // The parent is read before the delete so the
                                                                // browser can be moved there afterwards.
                                                                CCFolder parent = selected.getParent();
                                                                // A resource that is already gone ends here with no
                                                                // message and no refresh, and the selection is kept.
                                                                if( !selected.exists() )
                                                                {
                                                                    return;
                                                                }
                                                                // A false result only adds an error message; the
                                                                // refresh and the clearing of the selection below
                                                                // still run.
                                                                if( !selected.delete() )
                                                                {
                                                                    new MessageDialog( msg.getMsg( "gui.label.error" ),
                                                                                       msg.getMsg( "error.notdelete.resource" ),
                                                                                       2 );
                                                                }
                                                                // For search results, the search is run again with
                                                                // the SearchFolder as the event source, so the list
                                                                // is rebuilt; the current folder is not changed.
                                                                if( browser.getFolder() instanceof SearchFolder )
                                                                {
                                                                    SearchFolder folder = (SearchFolder)browser.getFolder();
                                                                    new SearchAction( browser, msg ).actionPerformed( new ActionEvent( folder,
                                                                                                                                       null ) );
                                                                }
                                                                else
                                                                {
                                                                    browser.setFolder( parent );
                                                                }
                                                                // Cleared in both branches, so the resource just
                                                                // handled does not stay selected.
                                                                browser.setResource( null );
                                                            }
                                                            catch( AccessDeniedException ade )
                                                            {
                                                                // Access failures from exists, delete or the refresh
                                                                // show this error; the selection is not cleared on
                                                                // this path.
                                                                new MessageDialog( msg.getMsg( "gui.label.error" ),
                                                                                   msg.getMsg( "error.AccessDeniedException.folder" ),
                                                                                   2 );
                                                            }
                                                            catch( IllegalArgumentException e )
                                                            {
                                                                // An IllegalArgumentException from any step is
                                                                // reported with the resource-specific text, again
                                                                // without clearing the selection.
                                                                new MessageDialog( msg.getMsg( "gui.label.error" ),
                                                                                   msg.getMsg( "error.IllegalArgumentException.resource" ),
                                                                                   2 );
                                                            }
                                                        }
                                                    }
                                                } );
    }
}
