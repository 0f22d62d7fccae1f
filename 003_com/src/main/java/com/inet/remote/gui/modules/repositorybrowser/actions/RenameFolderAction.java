/*
 * Renames the folder currently open in the repository browser. The click handler opens an input
 * dialog prefilled with the folder name and gives it a validator. The validator does the work when
 * the user confirms: it checks the name, looks for a sibling with that name, renames the folder
 * and tells the browser about the change. It returns null on success and a localized error text
 * otherwise.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.InputDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * renames the selected folder in the browser
 *
 */
public class RenameFolderAction implements ActionListener
{

    /**
     * auto generated serial number
     */
    private static final long serialVersionUID = 1L;
    /**
     * Supplies the folder to rename and receives the change notification afterwards.
     */
    private final RepositoryBrowserState browser;
    private final MessageBundle messages;

    /**
     * creates the action for be enabled in the toolbar
     *
     * @param browser the system browser
     * @param ms the message bundle for set all error messages
     */
    public RenameFolderAction( RepositoryBrowserState browser, MessageBundle ms )
    {
        this.browser = browser;
        messages = ms;
    }

    /**
     * on action initialise the dialog for a new name
     *
     * @param e the action event
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Captured once at click time, so the validator acts on this folder even if the browser
        // selection changes in the meantime.
        final Folder folder = browser.getRepository();
        if( folder == null )
        {
            return;
        }

        new InputDialog( messages.getMsg( "rename.dir.dialog.head" ),
                messages.getMsg( "rename.dir.dialog.text" ),
                folder.getName(), new Validator()
                {
                    @Override
                    public String validate( Object value )
                    {
                        if( value instanceof String )
                        {
                            // Surrounding blanks are cut before any check, so "  Q1  " is used as
                            // "Q1" and an entry of only blanks counts as empty.
                            String name = ((String) value).trim();
                            if( name.length() == 0 )
                            {
                                return messages.getMsg( "error.enter.name.folder" );
                            }
                            Folder parent = folder.getParent();
                            // A folder without a parent skips the name-clash check and is reported
                            // as changed about itself further down.
                            if( parent != null )
                            {
                                // createFolder only looks up an existing subfolder and creates
                                // none. Any non-null result is treated as a name clash.
                                if( parent.createFolder( name ) != null )
                                {
                                    return messages.getMsg( "error.notcreate.folder" );
                                }
                            }

                            try
                            {
                                if( !folder.rename( name ) )
                                {
                                    return messages.getMsg( "error.notrename" );
                                }
                                if( parent != null )
                                {
                                    // The renamed folder is looked up again under the parent by
                                    // its new name, so listeners get a handle for the current
                                    // name.
                                    browser.notifyRepositoryAction( parent, parent.createFolder( name ) );
                                }
                                else
                                {
                                    // Without a parent, the folder itself serves as both the
                                    // changed container and the changed item.
                                    browser.notifyRepositoryAction( folder, folder );
                                }
                            }
                            catch( AccessDeniedException ex )
                            {
                                // Each of the three exceptions caught here maps to its own folder
                                // message; any other exception propagates out of validate.
                                return messages.getMsg( "error.AccessDeniedException.folder" );
                            }
                            catch( IllegalArgumentException ex )
                            {
                                return messages.getMsg( "error.IllegalArgumentException.folder" );
                            }
                            catch( IllegalStateException ex )
                            {
                                return messages.getMsg( "error.IllegalStateException.folder" );
                            }
                            return null;
                        }
                        // Any value that is not a String, null included, is rejected.
                        return messages.getMsg( "error.notvalide" );
                    }
                } );
    }

}
