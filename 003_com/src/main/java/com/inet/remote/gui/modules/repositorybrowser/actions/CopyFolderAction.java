/*
 * Opens a directory chooser for the browser's current folder and, once a target is picked, creates
 * a folder inside that target. The new folder's name is the entered name, or the current folder's
 * own name when the entry is blank. The chooser hands its input to the validator as a map with a
 * "path" Folder and a "name" String. The validator checks these values, creates the new folder,
 * fetches it again by name and notifies the browser state. It returns null on success and a
 * translated message for every failure, including access, argument and state exceptions.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.DirectoryChooserDialog;
import com.inet.remote.gui.modules.repositorybrowser.manage.Validator;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.repository.Folder;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action used to copy a folder
 */
public class CopyFolderAction implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Shared browser state: supplies the current folder and receives the notification about the
     * new target folder.
     */
    private final RepositoryBrowserState browser;

    private final MessageBundle msg;

    /**
     * @param browser the repository browser
     * @param messages the translations
     */
    public CopyFolderAction( RepositoryBrowserState browser, MessageBundle messages )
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
        // The final local is captured by the validator, so the folder it works on stays fixed even
        // if the browser moves elsewhere while the dialog is open.
        final Folder folder = browser.getRepository();
        if( folder != null )
        {
            DirectoryChooserDialog dialog = new DirectoryChooserDialog( msg.getMsg( "copy.dir.dialog.head" ), msg.getMsg( "copy.dir.dialog.text" ), msg.getMsg( "copy.res.dialog.label" ), msg, folder.getName(), new Validator()
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public String validate( Object value )
                {
                    // Any value that is not a HashMap gets the same "select a folder" message as a
                    // map without a path.
                    if( value instanceof HashMap )
                    {
                        HashMap<?, ?> input = (HashMap<?, ?>)value;
                        Folder f = (Folder)input.get( "path" );
                        if( f == null )
                        {
                            return msg.getMsg( "error.select.folder" );
                        }
                        String name = (String)input.get( "name" );
                        // A blank entry falls back to the source name: input "  " with a current
                        // folder named "Reports" creates "Reports" in the target.
                        if( name == null || name.trim().length() == 0 )
                        {
                            name = folder.getName();
                        }
                        // create the copy directory if required
                        try
                        {
                            // A non-null result from createFolder that already exists is treated
                            // as failure here, so the following getFolder call must find the
                            // folder that creation just produced.
                            Folder target = f.createFolder( name );
                            if( target != null && target.exists() )
                            {
                                return msg.getMsg( "error.copy.folder" );
                            }
                            target = f.getFolder( name );
                            if( target == null || !target.exists() )
                            {
                                return msg.getMsg( "error.copy.folder" );
                            }
                            // When the current folder is not a subfolder of the new target, the
                            // just-created target is deleted before the error is returned, so the
                            // failed attempt leaves no folder behind.
                            if( !folder.isSubfolderOf( target ) )
                            {
                                target.delete();
                                return msg.getMsg( "error.copy.folder" );
                            }

                            // The chosen parent and the new folder are passed together so the
                            // browser can refresh the parent and locate the new child.
                            browser.notifyRepositoryAction( f, target );

                        }
                        catch( AccessDeniedException ex )
                        {
                            return msg.getMsg( "error.AccessDeniedException.folder" );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            return msg.getMsg( "error.IllegalArgumentException.folder" );
                        }
                        catch( IllegalStateException ex )
                        {
                            return msg.getMsg( "error.IllegalStateException.folder" );
                        }

                    }
                    else
                    {
                        return msg.getMsg( "error.select.folder" );
                    }
                    return null;
                }
            } );

            // start in the parent folder if there is one
            Folder start = folder.getParent();
            // A folder without a parent, such as the root, makes the chooser open on the folder
            // itself.
            if( start == null ){
                start = folder;
            }
            dialog.setRepository(start);
        }
    }

}
