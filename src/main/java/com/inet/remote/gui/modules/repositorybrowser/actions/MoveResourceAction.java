/*
 * Moves the selected resource to another folder, optionally under a new name, through a
 * FolderEditPane dialog. The anonymous PermissionValidator receives a map that holds the target
 * folder and the name. It checks them, creates the target resource, copies the data, tags and
 * last-modified date into it, and only then deletes the original. Each check or step that fails
 * returns a localized message and stops there. After a successful move the browser is refreshed: a
 * search view is re-run, and otherwise the old parent and the target folder are notified and the
 * new resource is selected.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FolderEditPane;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.IllegalNameException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action to move the selected resource to a new location.
 */
public class MoveResourceAction implements ActionListener {

    /**
     * Source of the selected resource and current folder, and the target of the refresh events
     * after a move.
     */
    private final RepositoryBrowserState browser;

    /**
     * Used only to reach the view that selects the moved resource afterwards.
     */
    private final ResourceToolbar toolbar;

    /**
     * Session messages for the dialog texts and every error message the validator returns.
     */
    private Msg msg;

    /**
     * Creates a new instance.
     * 
     * @param browser the server instance side state of the repository browser.
     * @param toolbar the server instance side state of the resource toolbar.
     * @param msg a msg instance from the user session
     */
    public MoveResourceAction( RepositoryBrowserState browser, ResourceToolbar toolbar, Msg msg ) {
        this.browser = browser;
        this.toolbar = toolbar;
        this.msg = msg;
    }

    /**
     * Opens the dialog to move the selected resource.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // Final so the validator acts on the resource that was selected when the dialog opened.
        final CCResource selected = browser.getResource();
        if( selected != null ) {
            // The dialog is prefilled with the resource's current name, so it is kept unless the
            // user changes it.
            FolderEditPane dialog = new FolderEditPane( msg.getMsg( "move.res.dialog.head" ), //$NON-NLS-1$
                                                        msg.getMsg( "move.res.dialog.text" ), //$NON-NLS-1$
                                                        selected.getName(), "", //$NON-NLS-1$
                                                        msg.getMsg( "move.res.dialog.label" ), //$NON-NLS-1$
                                                        new PermissionValidator()
                                                        {

                                                            @Override
                                                            public String validate( Object permissions )
                                                            {
                                                                // The dialog's map carries the target folder under
                                                                // "path" and the new name under "name"; any other
                                                                // value reports that no folder was selected.
                                                                if( permissions instanceof HashMap ) {
                                                                    // Checked again at confirm time, because the
                                                                    // resource may have been removed while the dialog
                                                                    // was open.
                                                                    if( !selected.exists() ) {
                                                                        return msg.getMsg( "error.resource.missing" ); //$NON-NLS-1$
                                                                    }
                                                                    try {
                                                                        String newName;
                                                                        CCFolder newFolder;
                                                                        HashMap map = (HashMap)permissions;
                                                                        newFolder = (CCFolder)map.get( "path" );
                                                                        newName = (String)map.get( "name" );
                                                                        // Both checks run before anything is created, so a
                                                                        // bad input leaves the repository unchanged.
                                                                        if( newFolder == null ) {
                                                                            return msg.getMsg( "error.select.folder" ); //$NON-NLS-1$
                                                                        }
                                                                        // A name made only of whitespace is rejected, but
                                                                        // the name is used as entered, without trimming.
                                                                        if( newName == null || newName.trim().length() == 0 ) {
                                                                            return msg.getMsg( "error.enter.name.resource" ); //$NON-NLS-1$
                                                                        }
                                                                        // An existing resource with that name in the target
                                                                        // folder blocks the move instead of being
                                                                        // overwritten.
                                                                        if( newFolder.getResource( newName ) != null ) {
                                                                            return msg.getMsg( "error.duplicate.resource" ); //$NON-NLS-1$
                                                                        }
                                                                        // The move is a copy followed by a delete: the new
                                                                        // resource is created and filled first, and the
                                                                        // source is removed only after that.
                                                                        CCResource resource = newFolder.createResource( newName );
                                                                        InputStream in = selected.getDataStream( true );
                                                                        try {
                                                                            // A false result from setData and an IOException
                                                                            // both give the same "could not create" message.
                                                                            if( !resource.setData( in ) ) {
                                                                                return msg.getMsg( "error.notcreate.resource" ); //$NON-NLS-1$
                                                                            }
                                                                        } catch( IOException ex ) {
                                                                            return msg.getMsg( "error.notcreate.resource" ); //$NON-NLS-1$
                                                                        } finally {
                                                                            try {
                                                                                if( in != null ) {
                                                                                    in.close();
                                                                                }
                                                                            } catch( IOException e ) {
                                                                                // nothing to do
                                                                            }
                                                                        }
                                                                        // Tags are copied one by one, and null or empty ones
                                                                        // are skipped, the same way EditTagsAction does it.
                                                                        for( String tag : selected.getTags() ) {
                                                                            if( tag != null && tag.length() > 0 ) {
                                                                                resource.addTag( tag );
                                                                            }
                                                                        }
                                                                        // The original modification date is kept, so the
                                                                        // move does not show up as an edit.
                                                                        resource.setLastModifiedDate( selected.getLastModifiedDate() );
                                                                        // The parent is read before the delete so that the
                                                                        // old folder can be refreshed afterwards.
                                                                        CCFolder parent = selected.getParent();
                                                                        // The source is deleted last; if the delete fails,
                                                                        // the copy made above stays in the target folder and
                                                                        // the error is reported.
                                                                        if( !selected.delete() ) {
                                                                            return msg.getMsg( "error.notremove.resource" ); //$NON-NLS-1$
                                                                        } else {
                                                                            // A search view is refreshed by running its query
                                                                            // again, not by selecting folders.
                                                                            if( browser.getFolder() instanceof SearchFolder ) {
                                                                                SearchFolder folder = (SearchFolder)browser.getFolder();
                                                                                new SearchAction( browser, msg ).actionPerformed( new ActionEvent( folder,
                                                                                                                                                   null ) );
                                                                            } else {
                                                                                // Order: the old folder is refreshed, then the
                                                                                // target is told about the new resource, then the
                                                                                // target becomes the current folder, and finally the
                                                                                // moved resource is selected there.
                                                                                browser.fireFolderSelected( parent );
                                                                                browser.fireFolderAction( newFolder, resource );
                                                                                browser.setFolder( newFolder );
                                                                                toolbar.getView().selectResource( resource );
                                                                            }
                                                                        }
                                                                    } catch( AccessDeniedException ex ) {
                                                                        // Missing rights at any repository step come back as
                                                                        // a message, not as an exception.
                                                                        return msg.getMsg( "error.AccessDeniedException.resource" ); //$NON-NLS-1$
                                                                    } catch( IllegalArgumentException ex ) {
                                                                        // IllegalNameException extends
                                                                        // IllegalArgumentException; isFile picks the
                                                                        // resource or folder wording, and the rejected name
                                                                        // is put into the message.
                                                                        if( ex instanceof com.inet.report.repository.IllegalNameException ) {
                                                                            IllegalNameException ine = (IllegalNameException)ex;
                                                                            if( ine.isFile() ) {
                                                                                return msg.getMsg( "error.IllegalArgumentException.resourcespecified", //$NON-NLS-1$
                                                                                                   ine.getInvalidName() );
                                                                            } else {
                                                                                return msg.getMsg( "error.IllegalArgumentException.folderspecified", //$NON-NLS-1$
                                                                                                   ine.getInvalidName() );
                                                                            }
                                                                        } else {
                                                                            // Any other illegal argument gets a general resource
                                                                            // message.
                                                                            return msg.getMsg( "error.IllegalArgumentException.resource" ); //$NON-NLS-1$
                                                                        }
                                                                    }
                                                                } else {
                                                                    // Reached when the dialog did not deliver a map.
                                                                    return msg.getMsg( "error.select.folder" ); //$NON-NLS-1$
                                                                }
                                                                // Null is returned only after the move and the
                                                                // refresh are done.
                                                                return null;
                                                            }
                                                        } );
            // The folder chooser starts at the folder the browser is currently showing.
            dialog.setFolder( browser.getFolder() );
        }
    }

}
