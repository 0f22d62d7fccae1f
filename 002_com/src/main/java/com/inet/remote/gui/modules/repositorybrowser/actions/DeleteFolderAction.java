/*
 * Deletes the folder selected in the repository browser once the user confirms. actionPerformed
 * reads the selection from the shared RepositoryBrowserState, opens a ConfirmDialog and leaves the
 * work to that dialog's closing listener. The listener deletes the folder with delete(true) and
 * tells the browser that the parent changed. Permission and argument failures are shown in an
 * error MessageDialog instead.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ConfirmDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

public class DeleteFolderAction implements ActionListener
{
    private final RepositoryBrowserState browser;

    private final MessageBundle messages;

    /**
     * Holds the open confirmation dialog so the anonymous closing listener can read its result. A
     * new dialog replaces it each time the action fires.
     */
    private ConfirmDialog dialog;

    public DeleteFolderAction( RepositoryBrowserState browser, MessageBundle messages )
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
        // The folder is captured once here, so the listener acts on the folder that was selected
        // when the action fired, even if the selection changes while the dialog is open.
        final CCFolder selectedFolder = browser.getFolder();
        if( selectedFolder != null )
        {
            dialog = new ConfirmDialog( messages.getMsg( "delete.dir.dialog.head" ), messages.getMsg( "delete.dir.dialog.text" ), 2, new WindowPaneListener()
            {
                public void windowPaneClosing( WindowPaneEvent paneEvent )
                {
                    // The field is set only after the ConfirmDialog constructor returns, so the
                    // null check covers a close event that arrives before then. Any result other
                    // than 1 leaves the folder untouched.
                    if( dialog != null && dialog.getResult() == 1 )
                    {
                        // The parent is taken before the delete so it is at hand for the update
                        // notice afterwards; it is passed as both arguments of
                        // notifyFolderUpdated.
                        CCFolder parent = selectedFolder.getParent();
                        try
                        {
                            selectedFolder.delete( true );
                            browser.notifyFolderUpdated( parent, parent );
                        }
                        catch( PermissionDeniedException e )
                        {
                            MessageDialog messageDialog = new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.AccessDeniedException.folder" ), 2 );
                        }
                        catch( IllegalArgumentException e )
                        {
                            MessageDialog messageDialog = new MessageDialog( messages.getMsg( "gui.label.error" ), messages.getMsg( "error.IllegalArgumentException.folder" ), 2 );
                        }
                    }
                }
            } );
        }
    }
}
