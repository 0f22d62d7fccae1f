/*
 * Shows a confirmation MessageDialog for the selected RepositoryItem and, when it closes with
 * result 1, refreshes the browser view and clears the current resource. The closing listener reads
 * the dialog through the dialog field, stops silently if the item is not public, and shows an
 * error dialog when isReadOnly returns false. A search view is refreshed by rerunning its query
 * through SearchAction; otherwise the model returns to the item's parent folder. Repository
 * exceptions become error dialogs.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.echo2.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Deletes the resource if the user submitted the dialog Listener for a delete action, which displays a dialog and deletes the
 * selected resource if submitted.
 */
public class DeleteResourceAction implements ActionListener {

    /**
     * Model that supplies the item and the current folder, and whose selection is cleared
     * afterwards.
     */
    private final RepositoryModel browser;
    /**
     * Latest confirmation dialog, read by the closing listener to get the user's choice.
     */
    private MessageDialog dialog;
    private final MessageBundle messages;

    /**
     * @param browser the model
     * @param messages the localized messages
     */
    public DeleteResourceAction( RepositoryModel browser, MessageBundle messages ) {
        this.browser = browser;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {
        // Captured for the listener, so the confirmed action applies to the item selected when the
        // dialog opened.
        final RepositoryItem resource = browser.getCurrentResource();
        if( resource != null ) {
            // Confirm delete dialog
            dialog = new MessageDialog( messages.getText( "delete.res.dialog.head" ),
                                        messages.getText( "delete.res.dialog.text" ), 2,
                                        new WindowPaneListener() {

                                            // Runs on any close; only result 1 continues.
                                            public void windowPaneClosing( WindowPaneEvent windowPaneEvent ) {
                                                if( dialog != null && dialog.getResult() == 1 ) {
                                                    // The parent is read first because it is the
                                                    // navigation target when the browser is not in a
                                                    // search view.
                                                    RepositoryFolder parent = resource.getParent();
                                                    // A non-public item returns with no dialog and no
                                                    // model change.
                                                    if( !resource.isPublic() ) {
                                                        return;
                                                    }
                                                    try {
                                                        // When isReadOnly returns false the not-delete error
                                                        // dialog appears, but execution continues to the
                                                        // view refresh below.
                                                        if( !resource.isReadOnly() ) {
                                                            String errorMessage = messages.getText( "error.notdelete.resource" );
                                                            new MessageDialog( messages.getText( "gui.label.error" ),
                                                                               errorMessage, 0, null );
                                                        }
                                                        // A search view is refreshed by rerunning its stored
                                                        // query, with the SearchRepository as event source.
                                                        if( browser.getCurrentFolder() instanceof SearchRepository ) {
                                                            SearchRepository result = ( SearchRepository )browser.getCurrentFolder();

                                                            new SearchAction( browser, messages ).actionPerformed( new ActionEvent( result,
                                                                                                                                    null ) );
                                                        } else {
                                                            // Outside a search, the model shows the item's
                                                            // former parent folder.
                                                            browser.setCurrentFolder( parent );
                                                        }

                                                        // The selection is cleared on every path that
                                                        // reaches here, whether or not the error dialog was
                                                        // shown.
                                                        browser.setCurrentResource( null );
                                                    } catch( PermissionDeniedException ex ) {
                                                        // Access denial uses the folder message key, while
                                                        // the argument error below uses the resource key.
                                                        new MessageDialog(
                                                                          messages.getText( "gui.label.error" ),
                                                                          messages.getText( "error.AccessDeniedException.folder" ),
                                                                          0, null );
                                                    } catch( IllegalArgumentException ex ) {// NOSONAR ignore exception
                                                        new MessageDialog(
                                                                          messages.getText( "gui.label.error" ),
                                                                          messages.getText( "error.IllegalArgumentException.resource" ),
                                                                          0, null );
                                                    }
                                                }
                                            }
                                        } );
        }
    }
}
