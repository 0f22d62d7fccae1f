/*
 * Asks for confirmation in a MessageDialog and, when the dialog closes with result 1, calls
 * setRecursive(true) on the selected folder and notifies the model with the folder's parent. The
 * dialog is kept in a field so the closing listener can read its result. Repository errors are
 * shown in separate error dialogs instead of being thrown.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.RepositoryFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * If the user confirms the dialog, the folder is removed from the repository. Listener for a delete action, which displays a
 * dialog and deletes the selected folder if submitted.
 */
public class DeleteFolderAction implements ActionListener {

    /**
     * Model that supplies the folder to act on and receives the refresh of its parent.
     */
    private final RepositoryModel browser;
    /**
     * Holds the latest confirmation dialog; the closing listener reads its result from here, and
     * each new action replaces it.
     */
    private MessageDialog dialog;
    private final MessageBundle messages;

    /**
     * @param browser the model
     * @param messages the localized messages
     */
    public DeleteFolderAction( RepositoryModel browser, MessageBundle messages ) {
        this.browser = browser;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {
        // Captured for the listener, so the confirmed action applies to the folder selected when
        // the dialog opened.
        final RepositoryFolder folder = browser.getCurrentFolder();
        if( folder != null ) {
            // Confirm delete dialog
            dialog = new MessageDialog( messages.getText( "delete.dir.dialog.head" ),
                                        messages.getText( "delete.dir.dialog.text" ), 2,
                                        new WindowPaneListener() {

                                            // Runs on any close; only result 1 acts, so every
                                            // other result leaves the folder untouched.
                                            public void windowPaneClosing( WindowPaneEvent windowPaneEvent ) {
                                                if( dialog != null && dialog.getResult() == 1 ) {
                                                    // The parent is read before the change because the
                                                    // refresh afterwards passes it as both the folder
                                                    // and the changed item.
                                                    RepositoryFolder parent = folder.getParent();
                                                    try {
                                                        folder.setRecursive( true );
                                                        // The refresh is skipped when setRecursive throws,
                                                        // since the exception jumps past this call.
                                                        browser.fireFolderUpdated( parent, parent );
                                                    } catch( PermissionDeniedException ex ) {
                                                        // The error dialog uses the folder-level
                                                        // access-denied key and has no listener.
                                                        new MessageDialog(
                                                                          messages.getText( "gui.label.error" ),
                                                                          messages.getText( "error.AccessDeniedException.folder" ),
                                                                          0, null );
                                                    } catch( IllegalArgumentException ex ) {// NOSONAR ignore exception
                                                        new MessageDialog(
                                                                          messages.getText( "gui.label.error" ),
                                                                          messages.getText( "error.IllegalArgumentException.folder" ),
                                                                          0, null );
                                                    }
                                                }
                                            }
                                        } );
        }
    }
}
