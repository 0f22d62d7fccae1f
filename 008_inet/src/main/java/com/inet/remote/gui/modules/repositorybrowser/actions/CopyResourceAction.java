/*
 * Copies the selected RepositoryItem to a folder and name chosen in a PathNameDialog. The dialog's
 * Validator checks that the source is still public, reads "path" and "name" from the submitted
 * HashMap, creates the target item, and copies content, non-empty tags and the source's
 * last-modified time as creation time. Afterwards the view is refreshed: a search result view
 * reruns its query through SearchAction; otherwise the model is told of the new item, switches to
 * the target folder and the toolbar selects it. validate returns null on success and a localized
 * message for each failure.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.manage.PathNameDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import java.util.HashMap;
import java.util.List;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * creates a dialog for asking the user for the path name of the source resource.
 */
public class CopyResourceAction implements ActionListener {

    /**
     * Model that supplies the source item and the current folder, and receives the refresh after
     * the copy.
     */
    private final RepositoryModel browser;
    /**
     * Toolbar whose view model selects the new copy when the browser is not showing search
     * results.
     */
    private final ResourceToolbar toolbar;
    private final MessageBundle messages;

    /**
     * @param browser the model
     * @param toolbar the toolbar
     * @param messages the localized messages
     */
    public CopyResourceAction( RepositoryModel browser, ResourceToolbar toolbar, MessageBundle messages ) {
        this.browser = browser;
        this.toolbar = toolbar;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {
        // Captured when the action fires; the validator copies from this item even if the
        // selection changes while the dialog is open.
        final RepositoryItem resource = browser.getCurrentResource();
        if( resource != null ) {
            // The source name is the default name, and the copy-prefix text is passed to the
            // dialog alongside it.
            new PathNameDialog( messages.getText( "copy.res.dialog.head" ), messages.getText( "copy.res.dialog.text" ),
                                resource.getName(), messages.getText( "copy.res.dialog.prefix" ),
                                messages.getText( "copy.res.dialog.label" ), messages, new Validator() {

                                    @SuppressWarnings( "unchecked" )
                                    public String validate( Object value ) {
                                        if( value instanceof HashMap ) {
                                            try {
                                                // A source that is not public is rejected with the
                                                // missing-resource message before any input is read.
                                                if( !resource.isPublic() ) {
                                                    return messages.getText( "error.resource.missing" );
                                                }

                                                // The map is cast unchecked; path and name are then
                                                // cast to their expected types one by one.
                                                HashMap<String, ?> map = ( HashMap<String, ?> )value;
                                                RepositoryFolder path = ( RepositoryFolder )map.get( "path" );
                                                String name = ( String )map.get( "name" );

                                                // Checks run in a fixed order: folder, then a
                                                // non-blank name, then createItem; a non-null return
                                                // from createItem ends with the duplicate error.
                                                if( path == null ) {
                                                    return messages.getText( "error.select.folder" );
                                                } else if( name == null || name.trim().length() == 0 ) {
                                                    return messages.getText( "error.enter.name.resource" );
                                                } else if( path.createItem( name ) != null ) {
                                                    return messages.getText( "error.duplicate.resource" );
                                                }

                                                // The new item is fetched by name after creation and
                                                // filled with the source bytes.
                                                RepositoryItem newResource = path.getItem( name );
                                                newResource.setContent( resource.getContent() );

                                                List<String> tags = resource.getTags();
                                                // Null and empty tags are skipped; for example tags
                                                // ["a", "", null] copy only "a".
                                                for( String tag : tags ) {
                                                    if( tag == null || tag.length() <= 0 ) {
                                                        continue;
                                                    }
                                                    newResource.addTag( tag );
                                                }
                                                // canOpen is checked only after content and tags are
                                                // written; false gives the not-created error.
                                                if( !newResource.canOpen() ) {
                                                    return messages.getText( "error.notcreate.resource" );
                                                }
                                                // The copy's creation time is set to the source's
                                                // last-modified time, not to the time of copying.
                                                newResource.setCreated( resource.getLastModified() );
                                                // In a search view the query is rerun with the
                                                // SearchRepository as event source, so SearchAction
                                                // reuses its stored query instead of opening its
                                                // search dialog.
                                                if( browser.getCurrentFolder() instanceof SearchRepository ) {
                                                    SearchRepository result = ( SearchRepository )browser.getCurrentFolder();
                                                    new SearchAction( browser, messages ).actionPerformed( new ActionEvent( result,
                                                                                                                            null ) );
                                                } else {
                                                    // Outside a search, the model is notified first,
                                                    // then navigates to the target folder, and the
                                                    // toolbar selects the new item there.
                                                    browser.fireFolderUpdated( path, newResource );
                                                    browser.setCurrentFolder( path );
                                                    toolbar.getViewModel().selectResource( newResource );
                                                }

                                                return null;
                                            } catch( PermissionDeniedException ex ) {
                                                // Permission and argument failures each return their
                                                // own resource-level message instead of escaping the
                                                // validator.
                                                return messages.getText( "error.AccessDeniedException.resource" );
                                            } catch( IllegalArgumentException ex ) {// NOSONAR ignore exception
                                                return messages.getText( "error.IllegalArgumentException.resource" );
                                            }
                                        } else {
                                            return messages.getText( "error.select.folder" );
                                        }
                                    }
                                } ).show( browser.getCurrentFolder() );
        }
    }
}
