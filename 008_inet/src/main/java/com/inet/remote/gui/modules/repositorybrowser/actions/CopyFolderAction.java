/*
 * Opens a folder dialog for the folder currently selected in the RepositoryModel, and the dialog's
 * Validator does the copy work when a value is submitted. The validator reads a HashMap with a
 * "path" RepositoryFolder and an optional "name" String, creates the target under path, checks it
 * and tells the model to refresh through fireFolderUpdated. validate returns null on its success
 * branch and a localized text from the shared MessageBundle in every other case. The dialog starts
 * at the parent of the current folder, or at the folder itself when it has no parent.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.manage.RepositoryFolderDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.RepositoryFolder;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * creates a dialog for asking the user for the path and name of the source folder.
 */
public class CopyFolderAction implements ActionListener {

    /**
     * Model that supplies the selected folder and receives the update notice after a copy attempt.
     */
    private final RepositoryModel browser;
    /**
     * Source of every dialog caption and error text returned by the validator.
     */
    private final MessageBundle messages;

    /**
     * @param browser the model
     * @param messages the localized messages
     */
    public CopyFolderAction( RepositoryModel browser, MessageBundle messages ) {
        this.browser = browser;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {
        // Read once when the action fires; the validator captures this folder, so a later change
        // of selection does not change whose name or containment check is used.
        final RepositoryFolder folder = browser.getCurrentFolder();
        if( folder != null ) {
            // The current folder's name2 is passed as the dialog's default name, and the same
            // value is the fallback in validate when the user leaves the name blank.
            new RepositoryFolderDialog( messages.getText( "copy.dir.dialog.head" ), messages.getText( "copy.dir.dialog.text" ),
                                        messages.getText( "copy.res.dialog.label" ), messages, folder.getName2(),
                                        new Validator() {

                                            // The submitted map is cast to String keys without a
                                            // type check, so the entries are cast one by one
                                            // below.
                                            @SuppressWarnings( "unchecked" )
                                            public String validate( Object value ) {
                                                // Any value that is not a HashMap, including null,
                                                // falls through to the select-folder error.
                                                if( value instanceof HashMap ) {
                                                    HashMap<String, Object> map = ( HashMap<String, Object> )value;
                                                    RepositoryFolder path = ( RepositoryFolder )map.get( "path" );

                                                    // No target folder chosen: reject before anything in
                                                    // the repository is touched.
                                                    if( path == null ) {
                                                        return messages.getText( "error.select.folder" );
                                                    }
                                                    String name = ( String )map.get( "name" );
                                                    // A blank or whitespace-only name such as "   " is
                                                    // replaced by the source folder's name2, so the
                                                    // target keeps the source name.
                                                    if( name == null || name.trim().length() == 0 ) {
                                                        name = folder.getName2();
                                                    }
                                                    try {
                                                        // createFolder is called on the target path; a
                                                        // non-null result that reports isHidden ends with
                                                        // the copy error before any lookup.
                                                        RepositoryFolder result = path.createFolder( name );

                                                        if( result != null && result.isHidden() ) {
                                                            return messages.getText( "error.copy.folder" );
                                                        }
                                                        // The folder is then looked up again by name; a
                                                        // missing result, or one whose isHidden is false,
                                                        // also yields the copy error.
                                                        result = path.getFolder( name );
                                                        if( result == null || !result.isHidden() ) {
                                                            return messages.getText( "error.copy.folder" );
                                                        }
                                                        // containsFolder is computed before the update
                                                        // notice but decides the return value only after it,
                                                        // so the model is notified in both outcomes.
                                                        boolean exists = folder.containsFolder( result );
                                                        browser.fireFolderUpdated( path, result );

                                                        if( exists ) {
                                                            return null;
                                                        }
                                                        result.exists();
                                                        return messages.getText( "error.copy.folder" );

                                                    } catch( PermissionDeniedException ex ) {
                                                        // Each caught exception type maps to its own message
                                                        // key, so the dialog shows a cause-specific error
                                                        // instead of the exception propagating.
                                                        return messages.getText( "error.AccessDeniedException.folder" );
                                                    } catch( IllegalArgumentException ex ) {// NOSONAR ignore exception
                                                        return messages.getText( "error.IllegalArgumentException.folder" );
                                                    } catch( IllegalStateException ex ) {// NOSONAR ignore exception
                                                        return messages.getText( "error.IllegalStateException.folder" );
                                                    }
                                                } else {
                                                    return messages.getText( "error.select.folder" );
                                                }
                                            }
                                        } ).setRepositoryItem( folder.getParent() != null ? folder.getParent() : folder );
        }
    }
};
