/*
 * Moves the browser's selected folder into a destination chosen in a dialog. actionPerformed opens
 * a FolderInputPane that is prefilled with the folder's name and starts at its parent. The
 * anonymous PermissionValidator receives the dialog's value as a HashMap with "path" and "name"
 * entries. It creates the target folder, copies the contents into it, deletes the source
 * recursively and then notifies the browser. It returns null on success and a localized message
 * otherwise, while the shared success and copyFolder locals let its finally block remove a target
 * folder it created when the copy did not succeed.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FolderInputPane;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.IllegalNameException;

import java.util.HashMap;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action to move the selected folder
 */
public class MoveFolderAction implements ActionListener {

    private final RepositoryBrowserState browser;

    private final Msg                    msg;

    /**
     * @param browser the browser state
     * @param msg the Msg to use
     */
    public MoveFolderAction( RepositoryBrowserState browser, Msg msg )
    {
        this.browser = browser;
        this.msg = msg;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // The selection is read once and captured as final, so the validator acts on the folder
        // that was selected when the dialog opened, even if the browser's selection changes later.
        final CCFolder selected = browser.getFolder();
        if( selected == null )
        {
            return;
        }
        // The pane's initial folder is set after construction to the source's parent, or to the
        // source itself for the root, which is the same fallback used for the selection after a
        // successful move.
        new FolderInputPane( msg.getMsg( "move.dir.dialog.head" ), msg.getMsg( "move.dir.dialog.text" ),
                             msg.getMsg( "move.res.dialog.label" ), selected.getName(), new PermissionValidator()
                             {
                                 // The cast to HashMap<String, Object> is unchecked, so the key
                                 // and value types are not verified, and each entry is cast on its
                                 // own where it is read.
                                 @SuppressWarnings("unchecked")
                                 @Override
                                 public String validate( final Object value )
                                 {
                                     // A move is done as copy, then recursive delete of the
                                     // source. success means the copy was made.
                                     boolean success = false;
                                     CCFolder copyFolder = null;
                                     // Any value that is not a HashMap skips the whole move and
                                     // gets the "select folder" message at the end.
                                     if( value instanceof HashMap )
                                     {
                                         HashMap<String, Object> tmp = (HashMap<String, Object>)value;
                                         CCFolder targetFolder = (CCFolder)tmp.get( "path" );
                                         // A missing destination returns before the try block, so
                                         // nothing has been created yet and the finally block does
                                         // not run.
                                         if( targetFolder == null )
                                         {
                                             return msg.getMsg( "error.select.folder" );
                                         }

                                         try
                                         {
                                             String copyName = (String)tmp.get( "name" );
                                             // A blank or missing name keeps the source folder's
                                             // name.
                                             if( copyName == null || copyName.trim().length() == 0 )
                                             {
                                                 copyName = selected.getName();
                                             }

                                             // A lookup that returns null, or an element that does
                                             // not exist, counts as a free name. Example: moving
                                             // "Reports" into "Archive", which already holds
                                             // "Reports", returns an error and creates nothing.
                                             CCElement created = targetFolder.getFolder( copyName );
                                             // An existing target folder aborts the move, so
                                             // nothing is merged.
                                             if( created != null && created.exists() )
                                             {
                                                 // already exists
                                                 return msg.getMsg( "error.notmove.folder" );
                                             }

                                             // From this point copyFolder is set, so any later
                                             // failure that leaves success false ends with the new
                                             // folder being deleted in the finally block.
                                             copyFolder = targetFolder.createFolder( copyName );
                                             if( copyFolder == null || !copyFolder.exists() )
                                             {
                                                 return msg.getMsg( "error.notmove.folder" );
                                             }
                                             // If the copy fails, success stays false, and finally
                                             // removes the partial copy.
                                             success = selected.copyFolderContent( copyFolder );
                                             // Example: the copy returns false, so this branch
                                             // returns the error, and because success is false the
                                             // finally block deletes copyFolder before the message
                                             // reaches the dialog.
                                             if( !success )
                                             {
                                                 return msg.getMsg( "error.notmove.folder" );
                                             }

                                             // The parent is taken before the source is deleted,
                                             // while the source still exists.
                                             CCFolder parent = selected.getParent();
                                             if( parent == null )
                                             {
                                                 // The root has no parent, so the folder itself is
                                                 // selected afterwards.
                                                 parent = selected;
                                             }

                                             // This inner handler only covers the delete. An
                                             // AccessDeniedException here is reported as a failed
                                             // move rather than as the general access-denied
                                             // folder message.
                                             try
                                             {
                                                 // A failed delete is reported, and the copy is kept
                                                 // because the source may already be partly deleted.
                                                 if( !selected.delete( true ) )
                                                 {
                                                     return msg.getMsg( "error.notmove.folder" );
                                                 }
                                             }
                                             catch( AccessDeniedException e )
                                             {
                                                 return msg.getMsg( "error.notmove.folder" );
                                             }

                                             // These calls run only after the source was deleted:
                                             // the old parent is selected first, and the browser
                                             // is then told about the new folder in the target.
                                             browser.fireFolderSelected( parent );
                                             browser.fireFolderAction( targetFolder, copyFolder );
                                         }
                                         catch( AccessDeniedException e )
                                         {
                                             // An AccessDeniedException thrown by the lookup,
                                             // create or copy leaves success false, so the finally
                                             // block still removes any folder that was created.
                                             return msg.getMsg( "error.AccessDeniedException.folder" );
                                         }
                                         catch( IllegalArgumentException e )
                                         {
                                             // IllegalNameException is a subclass of
                                             // IllegalArgumentException, so it is told apart here.
                                             // isFile selects between the resource and folder
                                             // messages, and both include the rejected name.
                                             if( e instanceof IllegalNameException )
                                             {
                                                 IllegalNameException ine = (IllegalNameException)e;
                                                 if( ine.isFile() )
                                                 {
                                                     return msg.getMsg( "error.IllegalArgumentException.resourcespecified",
                                                                        ine.getInvalidName() );
                                                 }
                                                 return msg.getMsg( "error.IllegalArgumentException.folderspecified",
                                                                    ine.getInvalidName() );
                                             }
                                             return msg.getMsg( "error.IllegalArgumentException.folder" );
                                         }
                                         catch( IllegalStateException e )
                                         {
                                             // Exceptions that reach these handlers before the
                                             // copy has succeeded still run the finally block
                                             // afterwards, so a partial target is cleaned up even
                                             // though only a message is returned.
                                             return msg.getMsg( "error.IllegalStateException.folder" );

                                         }
                                         finally
                                         {
                                             // Rollback runs on every path where the move did not
                                             // complete. A denied cleanup is ignored.
                                             if( !success && copyFolder != null )
                                             {
                                                 try
                                                 {
                                                     // The target is deleted recursively, because
                                                     // copyFolderContent may have filled it with
                                                     // subfolders and files before failing.
                                                     copyFolder.delete( true );
                                                 }
                                                 catch( AccessDeniedException e )
                                                 {
                                                     // ignore
                                                 }
                                             }
                                         }
                                         // Reached only after a full success. Every failure path
                                         // returns an error message earlier.
                                         return null;
                                     }
                                     // This is also the only message the dialog gets for a value
                                     // of the wrong type.
                                     return msg.getMsg( "error.select.folder" );
                                 }
                             } ).setFolder( selected.getParent() != null ? selected.getParent() : selected );
    }
}
