/*
 * Lets the user view and replace the permission settings of the selected folder as JSON text.
 * actionPerformed serializes the folder's current PermissionUrlObject with PermissionJsonUtils and
 * opens a FolderPermissionsPane with that text. The anonymous PermissionValidator takes the edited
 * string, parses it back and saves it through the folder's FolderPermissions. It then re-selects
 * the folder, or its parent if the folder is no longer readable. It returns null when the input is
 * accepted and otherwise a localized or raw error text.
 */
package com.inet.remote.gui.modules.repositorybrowser.actions;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.manage.FolderPermissionsPane;
import com.inet.remote.gui.modules.repositorybrowser.manage.PermissionValidator;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.IllegalNameException;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.IOException;

import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Action to save the permission for a folder
 */
public class FolderPermissionsAction implements ActionListener {

    private final RepositoryBrowserState browser;

    private final Msg                    msg;

    /**
     * JSON text handed to the pane; reset on every action so a folder without permissions opens
     * with an empty editor rather than the previous folder's JSON.
     */
    private String                       permissionJson = "";

    /**
     * @param browser the browser state
     * @param msg the Msg to use
     */
    public FolderPermissionsAction( RepositoryBrowserState browser, Msg msg )
    {
        this.browser = browser;
        this.msg = msg;
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Reset before the null check, so stale JSON never carries over to a later dialog.
        permissionJson = "";
        final CCFolder selected = browser.getFolder();
        if( selected == null )
        {
            return;
        }
        // The JSON is filled only when both the permission object and its URL object exist;
        // otherwise the pane opens with an empty string.
        FolderPermissions folderPermissions = selected.getFolderPermissions();
        if( folderPermissions != null )
        {
            PermissionUrlObject permissionUrlObject = folderPermissions.getPermissionUrlObject();
            if( permissionUrlObject != null )
            {
                permissionJson = PermissionJsonUtils.writePermission( permissionUrlObject );
            }
        }
        new FolderPermissionsPane( msg.getMsg( "permission.dir.dialog.head" ),
                                   msg.getMsg( "permission.dir.dialog.text" ), msg, permissionJson, selected,
                                   new PermissionValidator()
                                   {

                                       @Override
                                       public String validate( final Object value )
                                       {

                                           // Only string input is handled; anything else gets the
                                           // "not valid" message at the end.
                                           if( value instanceof String )
                                           {

                                               // Surrounding whitespace is trimmed before parsing.
                                               String perm = ( (String)value ).trim();

                                               try
                                               {
                                                   // Looked up again at submit time instead of reusing
                                                   // the object read when the dialog opened. When it is
                                                   // null, nothing is parsed or saved, yet the input is
                                                   // still accepted and the folder re-selected.
                                                   FolderPermissions folderPermissions = selected.getFolderPermissions();
                                                   if( folderPermissions != null )
                                                   {
                                                       PermissionUrlObject readPermission = null;
                                                       try
                                                       {
                                                           // A parse failure is printed and reported as
                                                           // invalid input without saving.
                                                           readPermission = PermissionJsonUtils.read( perm );
                                                       }
                                                       catch( Exception e )
                                                       {
                                                           e.printStackTrace();
                                                           return msg.getMsg( "error.notvalide" );
                                                       }
                                                       // A failed save is turned into an IOException whose
                                                       // message is the localized save error. The Throwable
                                                       // handler below returns that message, so the user
                                                       // sees the same text the handler would use as its
                                                       // fallback.
                                                       if( !folderPermissions.savePermissions( readPermission ) )
                                                       {
                                                           throw new IOException(
                                                                   msg.getMsg( "error.permission.save" ) );
                                                       }
                                                   }
                                                   // Readability is checked after saving. If the folder
                                                   // is no longer readable, the browser moves to its
                                                   // parent, but only when that parent exists and is
                                                   // readable; otherwise the selection is left as it is
                                                   // and the save still counts as a success.
                                                   if( !selected.isReadable() )
                                                   {
                                                       CCFolder parent = selected.getParent();
                                                       if( parent != null && parent.isReadable() )
                                                       {
                                                           // In both branches the browser is notified before
                                                           // its current folder is set.
                                                           browser.fireFolderSelected( parent );
                                                           browser.setFolder( parent );
                                                       }
                                                   }
                                                   else
                                                   {
                                                       browser.fireFolderSelected( selected );
                                                       browser.setFolder( selected );
                                                   }
                                                   // success
                                                   return null;

                                               }
                                               catch( AccessDeniedException e )
                                               {
                                                   return msg.getMsg( "error.AccessDeniedException.folder" );
                                               }
                                               catch( IllegalArgumentException e )
                                               {
                                                   // IllegalNameException is a subtype of
                                                   // IllegalArgumentException; it reports the invalid
                                                   // name as either a resource name or a folder name.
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
                                                   // Any other argument failure, whether from saving or
                                                   // from the readability checks, gets the generic
                                                   // folder text.
                                                   return msg.getMsg( "error.IllegalArgumentException.folder" );
                                               }
                                               catch( IllegalStateException e )
                                               {
                                                   return msg.getMsg( "error.IllegalStateException.folder" );
                                               }
                                               catch( Throwable e )
                                               {
                                                   // Any other failure shows its raw message, or the
                                                   // generic save error if it has none.
                                                   String message = e.getMessage();
                                                   return message != null ? message : msg.getMsg( "error.permission.save" );
                                               }
                                           }
                                           return msg.getMsg( "error.notvalide" );
                                       }
                                   } );
    }
}
