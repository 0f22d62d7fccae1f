/*
 * Lets the user edit the tags of the resource currently selected in the repository browser.
 * actionPerformed opens a TagDialog with the resource's present tags and an anonymous
 * PermissionValidator, and the validator does the real work when the dialog hands it the edited
 * tag list. It removes tags that are no longer listed, adds every listed tag, and then refreshes
 * the browser: a search result view is re-run through SearchAction, and any other view gets the
 * resource selected again.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.remote.gui.modules.repositorybrowser.manage.TagDialog;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.report.repository.CCResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * This action changes the tags of the selected resource.
 */
public class EditTagsAction implements ActionListener {

    /**
     * Shared browser state: it gives the selected resource and folder and receives the refresh
     * afterwards.
     */
    private final RepositoryBrowserState browser;

    /**
     * Session messages, used both for the dialog texts and for the error text the validator
     * returns.
     */
    private Msg msg;

    /**
     * Creates a new instance.
     * 
     * @param browser the server instance side state of the repository browser.
     * @param msg a msg instance from the user session
     */
    public EditTagsAction( RepositoryBrowserState browser, Msg msg ) {
        this.browser = browser;
        this.msg = msg;
    }

    /**
     * Opens the tag dialog of the selected resource.
     */
    @Override
    public void actionPerformed( ActionEvent e ) {
        // Final so that the anonymous validator can use the same resource later, after the dialog
        // is done.
        final CCResource selected = browser.getResource();
        if( selected != null ) {
            // The dialog starts with the resource's current tags; nothing changes until it calls
            // validate with the edited list.
            TagDialog tagDialog = new TagDialog( msg.getMsg( "tag.res.dialog.head" ), //$NON-NLS-1$
                                                 msg.getMsg( "tag.res.dialog.text" ), selected.getTags(), //$NON-NLS-1$
                                                 msg, new PermissionValidator()
                                                 {
                                                     @Override
                                                     @SuppressWarnings( "unchecked")
                                                     public String validate( Object permissions )
                                                     {
                                                         // Only an ArrayList of tag strings is applied; any
                                                         // other value leaves the tags alone and still
                                                         // returns null.
                                                         if( permissions instanceof ArrayList ) {
                                                             // The resource may have been removed while the
                                                             // dialog was open, so this is checked again before
                                                             // any tag is changed.
                                                             if( !selected.exists() ) {
                                                                 return msg.getMsg( "error.resource.missing" ); //$NON-NLS-1$
                                                             }
                                                             // delete removed tags
                                                             Collection<String> tagsNew = (ArrayList<String>)permissions;
                                                             // Current tags minus the new list gives the tags to
                                                             // drop. For example, current {a, b} and new {b, c}
                                                             // leave {a} to remove, and then b and c are both
                                                             // passed to addTag.
                                                             Collection<String> tagsDelete = selected.getTags();
                                                             tagsDelete.removeAll( tagsNew );
                                                             Iterator<String> it = tagsDelete.iterator();
                                                             while( it.hasNext() ) {
                                                                 String tag = it.next();
                                                                 // Null and empty entries are skipped on both passes,
                                                                 // so a blank row in the dialog never becomes a tag.
                                                                 if( tag != null && tag.length() > 0 ) {
                                                                     selected.removeTag( tag );
                                                                 }
                                                             }
                                                             // add new tags or existing tags
                                                             it = tagsNew.iterator();
                                                             while( it.hasNext() ) {
                                                                 String tag = it.next();
                                                                 if( tag != null && tag.length() > 0 ) {
                                                                     selected.addTag( tag );
                                                                 }
                                                             }

                                                             // A search result list is built from a query, so the
                                                             // search is run again to show the changed tags; a
                                                             // plain folder just re-selects the resource.
                                                             if( browser.getFolder() instanceof SearchFolder ) {
                                                                 SearchFolder searchFolder = (SearchFolder)browser.getFolder();
                                                                 new SearchAction( browser, msg ).actionPerformed( new ActionEvent( searchFolder,
                                                                                                                                    null ) );
                                                             } else {
                                                                 browser.setResource( selected );
                                                             }
                                                         }
                                                         // Null is returned once the tags are applied, or
                                                         // when the value was not a list; each error path
                                                         // above returns a message instead.
                                                         return null;
                                                     }
                                                 } );

        }
    }
}
