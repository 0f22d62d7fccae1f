/*
 * Moves the selected RepositoryItem by creating a copy at a folder and name from a PathNameDialog
 * and then checking the source. The Validator rejects a non-public source, a missing folder, a
 * blank name and a non-null createItem result, then writes the source content, non-empty tags and
 * last-modified time into the new item. It then refreshes either a search view, by rerunning its
 * query, or the source and target folders, navigating to the target and selecting the new item.
 * validate returns null when it reaches its end and a localized message otherwise.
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
 * Listener for a move resource action, which first requests a new target location for the resource, then moves it to the new
 * location. The old resource is deleted when the user pressed "submit".
 */
public class MoveResourceAction implements ActionListener {

    /**
     * Model that supplies the item and receives change notices for both the old and the new
     * folder.
     */
    private final RepositoryModel browser;
    /**
     * Toolbar whose view model selects the moved item outside a search view.
     */
    private final ResourceToolbar toolbar;
    /**
     * Localized texts used for dialog captions and every validator error.
     */
    private MessageBundle messages;

    /**
     * @param browser the model
     * @param toolbar the toolbar
     * @param messages the localized messages
     */
    public MoveResourceAction( RepositoryModel browser, ResourceToolbar toolbar, MessageBundle messages ) {
        this.browser = browser;
        this.toolbar = toolbar;
        this.messages = messages;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed( ActionEvent actionEvent ) {

        // Captured when the action fires; the validator always works on this item.
        final RepositoryItem resource = browser.getCurrentResource();
        if( resource != null ) {

            // Unlike the copy action, an empty prefix is passed together with the default name.
            new PathNameDialog( messages.getText( "move.res.dialog.head" ), messages.getText( "move.res.dialog.text" ),
                                resource.getName(), "", messages.getText( "move.res.dialog.label" ), messages,
                                new Validator() {

                                    @SuppressWarnings( "unchecked" )
                                    public String validate( Object value ) {// NOSONAR
                                        if( value instanceof HashMap ) {

                                            // A source that is not public is rejected before any
                                            // input is read.
                                            if( !resource.isPublic() ) {
                                                return messages.getText( "error.resource.missing" );
                                            }
                                            HashMap<String, ?> map = ( HashMap<String, ?> )value;
                                            RepositoryFolder path = ( RepositoryFolder )map.get( "path" );
                                            String name = ( String )map.get( "name" );

                                            // Folder, then non-blank name, then createItem are
                                            // checked in order; these checks sit before the try
                                            // block.
                                            if( path == null ) {
                                                return messages.getText( "error.select.folder" );
                                            } else if( name == null || name.trim().length() == 0 ) {
                                                return messages.getText( "error.enter.name.resource" );
                                            } else if( path.createItem( name ) != null ) {
                                                return messages.getText( "error.duplicate.resource" );
                                            }

                                            try {
                                                RepositoryItem newResource;

                                                // The new item is fetched by name and filled with
                                                // the source bytes.
                                                newResource = path.getItem( name );
                                                newResource.setContent( resource.getContent() );

                                                List<String> tags = resource.getTags();
                                                // Null and empty tags are skipped, so ["x", null,
                                                // ""] copies only "x".
                                                for( String tag : tags ) {
                                                    if( tag == null || tag.length() <= 0 ) {
                                                        continue;
                                                    }
                                                    newResource.addTag( tag );
                                                }
                                                // canOpen is checked after content and tags are
                                                // written; false gives the not-created error.
                                                if( !newResource.canOpen() ) {
                                                    return messages.getText( "error.notcreate.resource" );
                                                }
                                                // The new item's creation time is taken from the
                                                // source's last-modified time.
                                                newResource.setCreated( resource.getLastModified() );
                                                // The source's parent is read so the model can
                                                // refresh the folder the item came from.
                                                RepositoryFolder folder = resource.getParent();
                                                // When isReadOnly returns false the validator stops
                                                // with the not-remove error; the new item written
                                                // above stays in place.
                                                if( !resource.isReadOnly() ) {
                                                    return messages.getText( "error.notremove.resource" );
                                                }

                                                // A search view is refreshed by rerunning its stored
                                                // query instead of notifying folders.
                                                if( browser.getCurrentFolder() instanceof SearchRepository ) {
                                                    SearchRepository result = ( SearchRepository )browser.getCurrentFolder();

                                                    new SearchAction( browser, messages ).actionPerformed( new ActionEvent( result,
                                                                                                                            null ) );
                                                } else {
                                                    // The source folder is announced as changed first,
                                                    // then the target with the new item, then navigation
                                                    // and selection follow.
                                                    browser.fireFolderChanged( folder );
                                                    browser.fireFolderUpdated( path, newResource );
                                                    browser.setCurrentFolder( path );
                                                    toolbar.getViewModel().selectResource( newResource );
                                                }

                                            } catch( PermissionDeniedException ex ) {
                                                return messages.getText( "error.AccessDeniedException.resource" );
                                            } catch( IllegalArgumentException ex ) {// NOSONAR ignore exception
                                                return messages.getText( "error.IllegalArgumentException.resource" );
                                            }

                                        } else {
                                            return messages.getText( "error.select.folder" );
                                        }
                                        // Reached only when the try block finishes without
                                        // returning, which is the success case.
                                        return null;
                                    }
                                } ).show( browser.getCurrentFolder() );

        }
    }
};
