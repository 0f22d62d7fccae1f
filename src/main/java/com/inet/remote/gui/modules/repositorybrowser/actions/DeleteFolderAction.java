/*
 * Deletes the folder selected in the repository browser after the user confirms. actionPerformed
 * opens a ConfirmationDialog and keeps it in a field. The dialog's closing listener reads that
 * field's result, and only when it is 1 deletes the folder with delete(true) and notifies the
 * browser with the folder's parent. Access and argument failures are shown in a MessageDialog
 * instead of propagating.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ConfirmationDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.repository.CCFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Action to delete the selected folder
 */
public class DeleteFolderAction implements ActionListener {

    private final RepositoryBrowserState browser;

    private final Msg                    msg;

    /**
     * Set on each actionPerformed and read by the closing listener, so the listener sees the
     * dialog this action opened most recently.
     */
    private ConfirmationDialog           confirmDialog;

    /**
     * @param browser the browser state
     * @param msg the Msg to use
     */
    public DeleteFolderAction( RepositoryBrowserState browser, Msg msg )
    {
        this.browser = browser;
        this.msg = msg;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        final CCFolder selected = browser.getFolder();
        if( selected == null )
        {
            return;
        }
        confirmDialog = new ConfirmationDialog( msg.getMsg( "delete.dir.dialog.head" ),
                                                msg.getMsg( "delete.dir.dialog.text" ),
                                                2, new WindowPaneListener()
                                                {
                                                    @Override
                                                    public void windowPaneClosing( WindowPaneEvent event )
                                                    {
                                                        // The field is assigned only after the
                                                        // ConfirmationDialog constructor returns, so a close
                                                        // reported before that does nothing.
                                                        if( confirmDialog == null )
                                                        {
                                                            return;
                                                        }
                                                        // Any result other than 1 closes without deleting.
                                                        if( confirmDialog.getResult() == 1 )
                                                        {
                                                            // Read before deleting, so the notification can name
                                                            // the folder that contained the deleted one; it is
                                                            // passed as both arguments.
                                                            CCFolder parent = selected.getParent();

                                                            try
                                                            {
                                                                selected.delete( true );
                                                                // Reached only if delete(true) returned without an
                                                                // exception.
                                                                browser.fireFolderAction( parent, parent );
                                                            }
                                                            catch( AccessDeniedException ade )
                                                            {
                                                                // Shown in a separate dialog because the closing
                                                                // listener has no return value through which to
                                                                // report the failure.
                                                                new MessageDialog( msg.getMsg( "gui.label.error" ),
                                                                                   msg.getMsg( "error.AccessDeniedException.folder" ),
                                                                                   2 );
                                                            }
                                                            catch( IllegalArgumentException e )
                                                            {
                                                                new MessageDialog( msg.getMsg( "gui.label.error" ),
                                                                                   msg.getMsg( "error.IllegalArgumentException.folder" ),
                                                                                   2 );
                                                            }
                                                        }
                                                    }
                                                } );
    }
}
