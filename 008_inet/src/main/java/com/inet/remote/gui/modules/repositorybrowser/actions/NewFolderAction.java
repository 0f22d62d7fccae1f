/*
 * Creates a folder inside the current folder under a name the user edits in an EditDialog. Before
 * the dialog opens, a default name is probed by appending " (1)", " (2)" and so on to the
 * localized initial text until createFolder returns null or 100 tries pass. The Validator trims
 * the entered name, calls createFolder, looks the folder up and notifies the model. The target
 * folder is kept in a field shared by actionPerformed and the validator.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.manage.EditDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.RepositoryFolder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * creates a new folder instance and asks the user for the path name
 */
public class NewFolderAction implements ActionListener {

    private final RepositoryModel browser;
    private final MessageBundle messages;
    /**
     * Shared with the validator and reassigned on each action, so a dialog still open from an
     * earlier action uses the most recent target.
     */
    private RepositoryFolder currentFolder;

    /**
     * @param browser the model
     * @param messages the localized messages
     */
    public NewFolderAction( RepositoryModel browser, MessageBundle messages ) {
        this.browser = browser;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {
        currentFolder = browser.getCurrentFolder();

        if( currentFolder != null ) {
            // A search result view is replaced by the repository it searched, so the folder is
            // created in that base folder.
            if( currentFolder instanceof SearchRepository ) {
                currentFolder = ( ( SearchRepository )currentFolder ).getBaseRepository();
            }
            // getBaseRepository may yield null, in which case no dialog opens.
            if( currentFolder == null ) {
                return;
            }

            String suffix = "";
            String initial = messages.getText( "new.dir.dialog.initial" );
            // Example: if tries 0 and 1 return non-null and try 2 returns null, the loop stops
            // with suffix " (2)"; after 100 tries without null the suffix stays " (99)".
            for( int i = 0; i < 100; i++ ) {
                if( i != 0 ) {
                    suffix = " (" + i + ")";
                }
                // Any Throwable from a probe is swallowed and the next suffix is tried.
                try {
                    if( currentFolder.createFolder( initial + suffix ) == null ) {
                        break;
                    }
                } catch( Throwable ex ) {// NOSONAR
                }
            }

            // The probed name is the editable default.
            new EditDialog( messages.getText( "new.dir.dialog.head" ), messages.getText( "new.dir.dialog.text" ), initial + suffix,
                            new Validator() {

                                public String validate( Object value ) {
                                    if( value instanceof String ) {// check path name
                                        // The name is trimmed, so "  Reports " is created as
                                        // "Reports".
                                        String name = ( ( String )value ).trim();
                                        if( name.length() == 0 ) {
                                            return messages.getText( "error.enter.name.folder" );
                                        }

                                        // A non-null createFolder result rejects the name with the
                                        // not-create error.
                                        if( currentFolder.createFolder( name ) != null ) {
                                            return messages.getText( "error.notcreate.folder" );
                                        }

                                        RepositoryFolder folder;
                                        try {
                                            // Lookup exceptions are turned into messages, so the
                                            // model is notified only when the lookup succeeds.
                                            folder = currentFolder.getFolder( name );
                                        } catch( PermissionDeniedException ex ) {
                                            return messages.getText( "error.AccessDeniedException.folder" );
                                        } catch( IllegalArgumentException ex ) {// NOSONAR ignore exception
                                            return messages.getText( "error.IllegalArgumentException.folder" );
                                        }

                                        // The model refreshes the target folder together with the
                                        // new folder.
                                        browser.fireFolderUpdated( currentFolder, folder );
                                        return null;
                                    } else {
                                        // Any submitted value that is not a String is rejected.
                                        return messages.getText( "error.notvalide" );
                                    }
                                }
                            } );
        }
    }
}
