/*
 * Dialog that edits the access permissions of one repository folder and saves them on submit.
 * Below the message label, the constructor shows either the inherited permissions, when the folder
 * has none of its own and is not a repository root, or the permission editor loaded with the
 * initial JSON. updatePermissions swaps the inherited view for the editor. On submit, the editor's
 * JSON is parsed, saved and compared with the old state for the event log. The window closes once
 * the validator accepts the value; if read access was lost, a confirmation decides between closing
 * and restoring the old permissions.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.id.GUID;
import com.inet.permissions.url.EntryList;
import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.echo2.ConfirmationDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.ParentPermissionPanel;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.RepositoryEventLog;
import com.inet.report.repository.permission.FolderPermissions;

import echopointng.LabelEx;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;

/**
 * Permission set for folders.
 */
public class FolderPermissionsPane extends InputWindow {

    /**
     * Editor for the folder's own permissions; getValue reads its JSON. It sits in the split only
     * when no parent view is shown, or after updatePermissions.
     */
    private PermissionPanel permissionView;

    private final CCFolder folder;

    private final Msg messages;

    /**
     * Read-only view of inherited permissions, shown in place of the editor while the folder has
     * no permissions of its own.
     */
    private ParentPermissionPanel parentPanel;

    /**
     * Vertical split created in buildContent, with the message label on top and either the parent
     * panel or the editor below.
     */
    private SplitPane splitPane;


    /**
     * Initializes the folder permissions pane.
     *
     * @param title The title of the window.
     * @param text The text which should be shown to provide some usages for the input field.
     * @param messages the translator for messages
     * @param defaultValue The default value of the field.
     * @param folder the folder
     * @param validator The callback which validates that the input is a valid input.
     */
    public FolderPermissionsPane( String title, String text, Msg messages, String defaultValue, CCFolder folder,
                                  PermissionValidator validator )
    {
        super( title, text, defaultValue, validator );
        this.messages = messages;
        this.folder = folder;

        // An empty initial value means the folder defines no permissions, so the inherited ones
        // are shown instead. A repository root is excluded from this. defaultValue must not be
        // null here, because length() is called on it.
        boolean showParent = getInitialValue().length() == 0 && !folder.isRootOfSomeRepository();
        // The parent panel is created and filled in every case, but it is added to the split only
        // when showParent holds.
        parentPanel = new ParentPermissionPanel( this );
        parentPanel.showParentPermission( messages, folder );
        // splitPane is assigned only in buildContent, so that method must already have run when
        // the constructor body reaches this line.
        if( showParent )
            splitPane.add( parentPanel );
        ApplicationInstance instance = ApplicationInstance.getActive();
        // Without an active application instance, the JVM default locale is used for the
        // permission texts.
        Locale locale = instance == null ? Locale.getDefault() : instance.getLocale();
        Msg msgPermissions = new Msg( locale, "com.inet.report.config.i18n.LanguageResources",
                                      getClass().getClassLoader() );
        // The editor is loaded with the initial value even while it is hidden behind the parent
        // panel, so getValue has an editor to read in either state.
        permissionView = new PermissionPanel( msgPermissions,
                                              1 );
        permissionView.loadPermissions( getInitialValue() );

        if( !showParent )
            splitPane.add( permissionView );

        // One listener instance handles every submit, so its fields carry over from one click to
        // the next.
        setSubmitListener( new ActionListener()
        {

            // Kept in a field so the closing callback can read the user's choice through
            // getResult.
            private ConfirmationDialog confirmationDialog;

            private boolean canClose = false;


            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Reset at the start of each submit, so an earlier outcome cannot close the window
                // now.
                canClose = false;
                try
                {
                    // save permission
                    FolderPermissions folderPermissions = FolderPermissionsPane.this.folder.getFolderPermissions();
                    // A folder without a permission object gets nothing saved; canClose then stays
                    // false and the window stays open.
                    if( folderPermissions != null )
                    {
                        // Captured before the save, both for the change log and to restore the old
                        // state if the user backs out of losing read access.
                        PermissionUrlObject previousPermissions = folderPermissions.getPermissionUrlObject();
                        PermissionUrlObject permissionUrlObject = null;
                        try
                        {
                            // getValue returns the editor's JSON, or an empty string when the
                            // editor is missing or fails. A parse error is only printed and leaves
                            // permissionUrlObject null, which is still passed to savePermissions.
                            permissionUrlObject = PermissionJsonUtils.read( getValue().toString() );
                        }
                        catch( Exception ex )
                        {
                            ex.printStackTrace();
                        }
                        if( !folderPermissions.savePermissions( permissionUrlObject ) )
                        {
                            // Turns a rejected save into an exception, so the outer catch shows
                            // its localized message and keeps the window open.
                            throw new IOException( messages.getMsg( "error.permission.save" ) );
                        }
                        //log changed permissions
                        if( permissionUrlObject != null )
                        {
                            // A folder without earlier permissions is compared against an empty
                            // list, so every entry in the new set is logged as added.
                            logPermissionChanges( previousPermissions == null ? new EntryList() : previousPermissions.getPermissions(),
                                                  permissionUrlObject.getPermissions() );
                        }

                        // Checked after saving: if the new permissions took away read access, the
                        // user must confirm before the window closes.
                        if( !FolderPermissionsPane.this.folder.isReadable() )
                        {
                            confirmationDialog = new ConfirmationDialog( messages
                                .getMsg( "permission.removerights.title" ),
                                                                         messages
                                                                             .getMsg( "permission.removerights.msg" ),
                                                                         2,
                                                                         650, new WindowPaneListener()
                                                                         {
                                                                             @Override
                                                                             public void windowPaneClosing(
                                                                                                            WindowPaneEvent e )
                                                                             {
                                                                                 // Result 1 counts as confirmation: the value is
                                                                                 // validated and the window closes. Any other result
                                                                                 // saves the permissions captured before this submit
                                                                                 // again.
                                                                                 if( confirmationDialog != null
                                                                                     && confirmationDialog.getResult() == 1 )
                                                                                 {
                                                                                     Object value = getValue();
                                                                                     if( validator != null )
                                                                                     {
                                                                                         String error = validator
                                                                                             .validate( value );
                                                                                         if( error != null )
                                                                                         {
                                                                                             new MessageDialog(
                                                                                                                messages
                                                                                                                    .getMsg(
                                                                                                                             "gui.label.error" ),
                                                                                                                error,
                                                                                                                2 );
                                                                                             return;
                                                                                         }
                                                                                     }
                                                                                     getWindow().userClose();
                                                                                 }
                                                                                 else if( folderPermissions != null )
                                                                                 {
                                                                                     // reset permissions
                                                                                     folderPermissions.savePermissions(
                                                                                                                        previousPermissions );
                                                                                 }
                                                                             }
                                                                         } );
                        }
                        else
                        {
                            // The save succeeded and read access remains, so the common path below
                            // validates and closes.
                            canClose = true;
                        }
                    }
                }
                catch( Throwable e1 )
                {
                    // Any failure in saving or logging ends here. The error dialog shows the
                    // exception message, and the window stays open.
                    new MessageDialog( messages.getMsg( "gui.label.error" ), e1.getMessage(), 2 );
                    canClose = false;
                }

                if( canClose )
                {
                    Object value = getValue();
                    if( validator != null )
                    {
                        // The validator runs only after the permissions were saved. A non-null
                        // message is shown, and the window stays open.
                        String error = validator.validate( value );
                        if( error != null )
                        {
                            new MessageDialog( messages.getMsg( "gui.label.error" ), error,
                                               2 );
                            return;
                        }
                    }
                    getWindow().userClose();
                }
            }

            // Logs the differences between two permission lists, separately for users and groups.
            // Ids only in the old list are logged as removals, ids only in the new list as
            // additions, and ids in both with a different permission as changes. For old users {A,
            // B} and new users {B, C}, A is logged as removed, C as added, and B only if its
            // permission differs.
            private void logPermissionChanges( EntryList oldPermissions, EntryList newPermissions )
            {
                // Copies the ids into a new set, so removeAll changes only this local set and not
                // the set returned by the list.
                Set<GUID> users = new HashSet<>( oldPermissions.getUserIds() );
                users.removeAll( newPermissions.getUserIds() );
                for( GUID guid : users )
                {
                    RepositoryEventLog.RemoveUserPermission.log( folder.getRelativePath(), guid,
                                                                 FilePermissions
                                                                     .getStringRepresentation( oldPermissions
                                                                         .getUserPermission( guid ) )
                                                                     .trim() );
                }

                users = new HashSet<>( newPermissions.getUserIds() );
                users.removeAll( oldPermissions.getUserIds() );
                for( GUID guid : users )
                {
                    RepositoryEventLog.AddUserPermission.log( folder.getRelativePath(), guid,
                                                              FilePermissions
                                                                  .getStringRepresentation( newPermissions
                                                                      .getUserPermission( guid ) )
                                                                  .trim() );
                }

                Set<GUID> groups = new HashSet<>( oldPermissions.getGroupIds() );
                groups.removeAll( newPermissions.getGroupIds() );
                for( GUID guid : groups )
                {
                    RepositoryEventLog.RemoveRolePermission.log( folder.getRelativePath(), guid,
                                                                 FilePermissions
                                                                     .getStringRepresentation( oldPermissions
                                                                         .getGroupPermission( guid ) )
                                                                     .trim() );
                }

                groups = new HashSet<>( newPermissions.getGroupIds() );
                groups.removeAll( oldPermissions.getGroupIds() );
                for( GUID guid : groups )
                {
                    RepositoryEventLog.AddRolePermission.log( folder.getRelativePath(), guid,
                                                              FilePermissions
                                                                  .getStringRepresentation( newPermissions
                                                                      .getGroupPermission( guid ) )
                                                                  .trim() );
                }

                // Only contains is called on this set, so the list's own id set is used directly,
                // with no new set created.
                users = newPermissions.getUserIds();
                for( GUID guid : oldPermissions.getUserIds() )
                {
                    if( users.contains( guid )
                        && oldPermissions.getUserPermission( guid ) != newPermissions.getUserPermission( guid ) )
                    {
                        RepositoryEventLog.ChangeUserPermission.log( folder.getRelativePath(), guid,
                                                                     FilePermissions
                                                                         .getStringRepresentation( oldPermissions
                                                                             .getUserPermission( guid ) ),
                                                                     FilePermissions
                                                                         .getStringRepresentation( newPermissions
                                                                             .getUserPermission( guid ) )
                                                                         .trim() );
                    }
                }
                groups = newPermissions.getGroupIds();
                for( GUID guid : oldPermissions.getGroupIds() )
                {
                    if( groups.contains( guid )
                        && oldPermissions.getGroupPermission( guid ) != newPermissions.getGroupPermission( guid ) )
                    {
                        RepositoryEventLog.ChangeRolePermission.log( folder.getRelativePath(), guid,
                                                                     FilePermissions
                                                                         .getStringRepresentation( oldPermissions
                                                                             .getGroupPermission( guid ) ),
                                                                     FilePermissions
                                                                         .getStringRepresentation( newPermissions
                                                                             .getGroupPermission( guid ) )
                                                                         .trim() );
                    }
                }

            }
        } );
    }

    @Override
    protected Object getValue()
    {
        // The editor is null only before the constructor creates it. In that case, and on an
        // IOException, the empty string is returned, which the constructor reads as no own
        // permissions.
        if( permissionView != null )
        {
            try
            {
                return permissionView.getPermissionsJson( false );
            }
            catch( IOException e )
            {
                return "";
            }
        }
        return "";
    }

    @Override
    protected void buildContent( ContentPane content )
    {
        // The 30 px top pane holds the message text. The constructor or updatePermissions adds the
        // lower pane later.
        splitPane = new SplitPane( SplitPane.ORIENTATION_VERTICAL, new Extent( 30 ) );
        LabelEx text = new LabelEx( getMessage() );
        text.setIntepretNewlines( true );
        splitPane.add( text );
        content.add( splitPane );
    }

    @Override
    protected Extent getHeight()
    {
        // Fixed window height in pixels, slightly taller than the 400 px of the folder input
        // dialog.
        return new Extent( 430, Extent.PX );
    }

    /**
     * Replaces the parent permission view with the permission editor, initialized with the given permissions.
     *
     * @param parent the permissions to start with, or null for none
     */
    public void updatePermissions( PermissionUrlObject parent )
    {
        // Takes the inherited view out of the split before the editor is added as its lower pane.
        splitPane.remove( parentPanel );

        String defaultValue = "";
        if( parent != null )
        {
            // Serializes the given permissions to JSON with PermissionJsonUtils, the counterpart
            // of the read call used on submit.
            defaultValue = PermissionJsonUtils.writePermission( parent );
        }
        // Stored as the initial value, so the editor starts from the parent's permissions and
        // later calls to getInitialValue see them instead of the empty string.
        setInitialValue( defaultValue );
        permissionView.loadPermissions( getInitialValue() );
        splitPane.add( permissionView );
    }
}
