/*
 * Asks the user to confirm before deleting the browser's current folder together with its
 * contents. Deletion happens in the ConfirmDialog's window-closing listener, and only when the
 * dialog result is 1 (yes). After deleting, the browser is notified with the former parent as both
 * arguments. Access and argument exceptions are shown in an error message dialog instead of
 * propagating out of the listener.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.echo2.ConfirmDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Action used to delete a folder
 */
public class DeleteFolderAction implements ActionListener
{
    private static final long serialVersionUID = 1L;

    private final RepositoryBrowserState browser;

    /**
     * The dialog is kept in a field so the anonymous listener can read its result after the dialog
     * closes.
     */
    private ConfirmDialog dialog;

    private final MessageBundle msg;

    /**
     * @param browser the repository browser
     * @param messages the translations
     */
    public DeleteFolderAction( RepositoryBrowserState browser, MessageBundle messages )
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
        final Folder folder = browser.getRepository();
        if( folder != null )
        {
            // 2 = yes/no buttons, result 1 = yes
            dialog = new ConfirmDialog( msg.getMsg( "delete.dir.dialog.head" ), msg.getMsg( "delete.dir.dialog.text" ), 2, new WindowPaneListener()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void windowPaneClosing( WindowPaneEvent e )
                {
                    // The field is assigned from the constructor's return value, so the listener
                    // checks it for null before asking for the result.
                    if( (dialog != null) )
                    {
                        if( dialog.getResult() == 1 )
                        {
                            // The parent is read before the delete so the notification can still
                            // name it afterwards.
                            Folder p = folder.getParent();
                            try
                            {
                                folder.delete( true );
                                // The parent is passed both as the changed folder and as the one
                                // to show, so the view moves to the parent.
                                browser.notifyRepositoryAction( p, p );

                            }
                            catch( AccessDeniedException ex )
                            {
                                new com.inet.remote.gui.dialogs.MessageDialog( msg.getMsg( "gui.label.error" ), msg.getMsg( "error.AccessDeniedException.folder" ), 2 );
                            }
                            catch( IllegalArgumentException ex )
                            {
                                new com.inet.remote.gui.dialogs.MessageDialog( msg.getMsg( "gui.label.error" ), msg.getMsg( "error.IllegalArgumentException.folder" ), 2 );
                            }
                        }

                    }
                }
            } );
        }
    }
}
