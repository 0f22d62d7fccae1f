/*
 * Copies the folder selected in the repository browser into a target folder the user picks.
 * actionPerformed reads the selected folder from the shared browser state and opens a
 * FolderInputPane. The pane is preset with the folder's name and starts at the folder's parent, or
 * at the folder itself when it has no parent. The anonymous PermissionValidator does the work: it
 * reads the target and name from the map it receives, creates the new folder, copies the content
 * into it and notifies the browser. It returns null once the copy is complete and otherwise a
 * localized error text, removing a partly made copy on failure.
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
 * Action to copy the selected folder
 */
public class CopyFolderAction implements ActionListener {

    /**
     * Shared browser state; supplies the selection and receives the folder-change notification
     * after a copy.
     */
    private final RepositoryBrowserState browser;

    private final Msg                    msg;

    /**
     * @param browser the browser state
     * @param msg the Msg to use
     */
    public CopyFolderAction( RepositoryBrowserState browser, Msg msg )
    {
        this.browser = browser;
        this.msg = msg;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        CCFolder selected = browser.getFolder();
        // With no folder selected, nothing opens.
        if( selected == null )
        {
            return;
        }
        new FolderInputPane( msg.getMsg( "copy.dir.dialog.head" ), msg.getMsg( "copy.dir.dialog.text" ),
                             msg.getMsg( "copy.res.dialog.label" ), selected.getName(), new PermissionValidator()
                             {
                                 // Accepts only a HashMap whose "path" entry holds the target
                                 // CCFolder and whose "name" entry holds the optional new name.
                                 @SuppressWarnings("unchecked")
                                 @Override
                                 public String validate( final Object value )
                                 {
                                     // Stays false until copyFolderContent reports success, so
                                     // once the new folder exists, the finally block deletes it on
                                     // every other exit.
                                     boolean success = false;
                                     CCFolder copyFolder = null;

                                     if( !( value instanceof HashMap ) )
                                     {
                                         return msg.getMsg( "error.select.folder" );
                                     }

                                     HashMap<String, Object> map = (HashMap<String, Object>)value;

                                     // A missing target folder gets the same message as input that
                                     // is not a map.
                                     CCFolder targetFolder = (CCFolder)map.get( "path" );
                                     if( targetFolder == null )
                                     {
                                         return msg.getMsg( "error.select.folder" );
                                     }

                                     // A blank name falls back to the source folder's name, so
                                     // copying a folder named A with the name field left empty
                                     // creates A in the target.
                                     String copyName = resolveName( selected, map );

                                     try
                                     {
                                         CCElement created = targetFolder.getFolder( copyName );
                                         // An element that is returned but no longer exists does
                                         // not block the copy; only an existing one does.
                                         if( created != null && created.exists() )
                                         {
                                             // already exists
                                             return msg.getMsg( "error.copy.folder" );
                                         }

                                         copyFolder = targetFolder.createFolder( copyName );
                                         // A null result, or a folder that does not exist after
                                         // creation, counts as failure before any content is
                                         // copied.
                                         if( copyFolder == null || !copyFolder.exists() )
                                         {
                                             return msg.getMsg( "error.copy.folder" );
                                         }
                                         success = selected.copyFolderContent( copyFolder );
                                         if( !success )
                                         {
                                             // Removes the empty copy at once; the finally block
                                             // still runs its own delete(true) afterwards because
                                             // success is false.
                                             copyFolder.delete();
                                             return msg.getMsg( "error.copy.folder" );
                                         }

                                         // Reached only after a complete copy; passes the changed
                                         // target folder and the new folder to the browser.
                                         browser.fireFolderAction( targetFolder, copyFolder );
                                         return null;
                                     }
                                     catch( AccessDeniedException e )
                                     {
                                         return msg.getMsg( "error.AccessDeniedException.folder" );
                                     }
                                     catch( IllegalNameException e )
                                     {
                                         // IllegalNameException is caught ahead of
                                         // IllegalArgumentException, its parent type, and reports
                                         // the offending name as either a resource name or a
                                         // folder name.
                                         if( e.isFile() )
                                         {
                                             return msg.getMsg( "error.IllegalArgumentException.resourcespecified",
                                                                e.getInvalidName() );
                                         }
                                         return msg.getMsg( "error.IllegalArgumentException.folderspecified",
                                                            e.getInvalidName() );
                                     }
                                     catch( IllegalArgumentException e )
                                     {
                                         return msg.getMsg( "error.IllegalArgumentException.folder" );
                                     }
                                     catch( IllegalStateException e )
                                     {
                                         return msg.getMsg( "error.IllegalStateException.folder" );
                                     }
                                     finally
                                     {
                                         // Runs on every return and exception path. If the folder
                                         // was created but the copy did not complete, for example
                                         // when copyFolderContent throws AccessDeniedException,
                                         // the partial copy is removed. An access error during
                                         // this cleanup is swallowed, so the error text chosen
                                         // above is still returned.
                                         if( !success && copyFolder != null )
                                         {
                                             try
                                             {
                                                 copyFolder.delete( true );
                                             }
                                             catch( AccessDeniedException e )
                                             {
                                                 // ignore
                                             }
                                         }
                                     }
                                 }

                                 // The name is trimmed only for the emptiness check, so a name
                                 // such as " a " is used with its spaces.
                                 private String resolveName( CCFolder selectedFolder, HashMap<String, Object> map )
                                 {
                                     String copyName = (String)map.get( "name" );
                                     if( copyName == null || copyName.trim().length() == 0 )
                                     {
                                         copyName = selectedFolder.getName();
                                     }
                                     return copyName;
                                 }
                             } ).setFolder( selected.getParent() != null ? selected.getParent() : selected );
    }
}
