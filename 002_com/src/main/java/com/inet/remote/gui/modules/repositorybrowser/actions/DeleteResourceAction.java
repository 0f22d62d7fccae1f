/*
 * Deletes the resource selected in the repository browser once the user confirms, then refreshes
 * the view. actionPerformed captures the selected resource from RepositoryBrowserState and opens a
 * ConfirmDialog. Its closing listener deletes the resource if it still exists. It then either
 * reruns the search, when the current folder is a SearchResultFolder, or sets the parent folder
 * again, and finally clears the resource selection. Permission and argument failures, and a delete
 * that returns false, are reported in MessageDialogs.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ConfirmDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

public class DeleteResourceAction implements ActionListener
{
    private final RepositoryBrowserState browser;

    private final MessageBundle messages;

    /**
     * Holds the open confirmation dialog so the closing listener can read its result. It is
     * replaced on each action.
     */
    private ConfirmDialog dialog;

    public DeleteResourceAction( RepositoryBrowserState browser, MessageBundle messages )
    {
        this.browser = browser;
        this.messages = messages;
    }

    /*
     * (non-Javadoc)
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent event )
    {
        // Captured once, so the listener deletes the resource that was selected when the action
        // fired, even if the selection changes while the dialog is open.
        final CCResource selectedResource = browser.getResource();
        if( selectedResource != null )
        {
            dialog = new ConfirmDialog( messages.getMsg( "delete.res.dialog.head" ), messages.getMsg( "delete.res.dialog.text" ), 2, new WindowPaneListener()
            {
                public void windowPaneClosing( WindowPaneEvent paneEvent )
                {
                    // The field is assigned only after the ConfirmDialog constructor returns,
                    // hence the null check. Any result other than 1 skips the delete.
                    if( dialog != null && dialog.getResult() == 1 )
                    {
                        try
                        {
                            CCFolder parent = selectedResource.getParent();
                            // A resource that vanished while the dialog was open is skipped
                            // silently: there is no delete, no refresh, and the selection is kept.
                            if( selectedResource.exists() )
                            {
                                // A false result only shows an error. The view is still refreshed
                                // and the selection cleared below.
                                if( !selectedResource.delete() )
                                {
                                    MessageDialog messageDialog = new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.notdelete.resource" ), 2 );
                                }
                                // When the browser shows search results, the list is rebuilt by
                                // running the search again, with the search folder as the event
                                // source. Otherwise the parent folder is set again, which is the
                                // same step RefreshAction uses to reload a folder.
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
                                // The selection is cleared whether or not the delete succeeded.
                                browser.setResource( (CCResource)null );
                            }
                        }
                        catch( PermissionDeniedException e )
                        {
                            MessageDialog messageDialog = new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.AccessDeniedException.folder" ), 2 );
                        }
                        catch( IllegalArgumentException e )
                        {
                            MessageDialog messageDialog = new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.IllegalArgumentException.resource" ), 2 );
                        }
                    }
                }
            } );
        }
    }
}
