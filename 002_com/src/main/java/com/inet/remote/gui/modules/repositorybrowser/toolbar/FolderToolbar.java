/*
 * Keeps the folder buttons of the repository browser toolbar (new, rename, delete, copy, move,
 * refresh, permissions) in step with the folder the browser currently shows. The superclass
 * constructor calls buildButtons, which creates each button and wires it to a folder action.
 * Folder changes and refresh notifications then arrive through the listener callbacks. Each
 * callback stores or re-enables state and calls updateButtonStates, which enables each button from
 * the toolbar's own enabled flag, the folder's existence and rights, a virtual-home check and the
 * session user's access.
 */
package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.actions.NewFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DeleteFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.MoveFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.GoToRootFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RenameFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.CopyFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.FolderPermissionsAction;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListListener;
import com.inet.report.SystemPermissionChecker;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.permission.DummyPermissions;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;

import java.util.List;

import nextapp.echo2.app.Button;

/**
 * Toolbar for that part of the repository browser that contains buttons for tasks concerning only the current
 * folder.
 * 
 */
public class FolderToolbar extends RepositoryToolbar implements ResourceListListener {

    private Button newDirButton;

    private Button renameDirButton;

    private Button deleteDirButton;

    private Button copyDirButton;

    private Button moveDirButton;

    private Button refreshButton;

    private Button permissionButton;

    /**
     * Set only by onFolderSet and null until then; while it is null, updateButtonStates disables
     * every button.
     */
    private CCFolder currentFolder;

    /**
     * Used only to ask whether folder permissions are activated. Its initializer runs after the
     * superclass constructor returns, which is safe because buildButtons does not touch it.
     */
    private DummyPermissions permissionManager = new DummyPermissions();

    /**
     * Creates a new FolderToolbar.
     * 
     * @param browser
     *            The {@link RepositoryBrowserState} this Toolbar is for.
     * @param messages
     *            the corresponding message bundle.
     */
    public FolderToolbar( RepositoryBrowserState browser, MessageBundle messages ) {
        // The superclass constructor calls buildButtons, so every button field is already assigned
        // when this returns. Those fields have no initializers, so the values set during super are
        // not overwritten afterwards.
        super( browser, messages );

        // Registers for the list events that deliver onFolderSet, onResourcesChanged and
        // onRefresh. Button states are first computed when one of them arrives.
        browser.addListListener( this );
    }

    @Override
    protected void buildButtons() {
        // Buttons appear in the row in the order they are added here.
        newDirButton = new Button( RepositoryBrowserModule.getImageReference( "new_directory_16.gif" ) );
        newDirButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "new_directory_16_disabled.gif" ) );
        newDirButton.setToolTipText( getMessages().getMsg( "new.dir.tooltip" ) );
        newDirButton.addActionListener( new NewFolderAction( getBrowser(), getMessages() ) );

        addButton( newDirButton );

        renameDirButton = new Button( RepositoryBrowserModule.getImageReference( "rename_16.gif" ) );
        renameDirButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "rename_16_disabled.gif" ) );
        renameDirButton.setToolTipText( getMessages().getMsg( "rename.dir.tooltip" ) );
        renameDirButton.addActionListener( new RenameFolderAction( getBrowser(), getMessages() ) );

        addButton( renameDirButton );

        deleteDirButton = new Button( RepositoryBrowserModule.getImageReference( "delete_16.gif" ) );
        deleteDirButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "delete_16_disabled.gif" ) );
        deleteDirButton.setToolTipText( getMessages().getMsg( "delete.dir.tooltip" ) );
        deleteDirButton.addActionListener( new DeleteFolderAction( getBrowser(), getMessages() ) );

        addButton( deleteDirButton );

        copyDirButton = new Button( RepositoryBrowserModule.getImageReference( "duplicate_directory_16.gif" ) );
        copyDirButton.setDisabledIcon( RepositoryBrowserModule.getImageReference(
                                                                                 "duplicate_directory_16_disabled.gif" ) );
        copyDirButton.setToolTipText( getMessages().getMsg( "copy.dir.tooltip" ) );
        copyDirButton.addActionListener( new CopyFolderAction( getBrowser(), getMessages() ) );

        addButton( copyDirButton );

        moveDirButton = new Button( RepositoryBrowserModule.getImageReference( "move_directory_16.gif" ) );
        moveDirButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "move_directory_16_disabled.gif" ) );
        moveDirButton.setToolTipText( getMessages().getMsg( "move.dir.tooltip" ) );
        moveDirButton.addActionListener( new MoveFolderAction( getBrowser(), getMessages() ) );

        addButton( moveDirButton );

        refreshButton = new Button( RepositoryBrowserModule.getImageReference( "refresh_16.gif" ) );
        refreshButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "refresh_16_disabled.gif" ) );
        refreshButton.setToolTipText( getMessages().getMsg( "refresh.dir.tooltip" ) );
        refreshButton.addActionListener( new GoToRootFolderAction( getBrowser() ) );

        addButton( refreshButton );

        permissionButton = new Button( RepositoryBrowserModule.getImageReference( "folder_permission_16.gif" ) );
        permissionButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "folder_permission_16_disabled.gif" ) );
        permissionButton.setToolTipText( getMessages().getMsg( "permission.dir.tooltip" ) );
        permissionButton.addActionListener( new FolderPermissionsAction( getBrowser(), getMessages() ) );

        addButton( permissionButton );

    }

    /**
     * Recomputes every button's enabled state from currentFolder and the session user. isEnabled()
     * is part of every condition, so a disabled toolbar disables all buttons.
     */
    private void updateButtonStates() {
        // A virtual home folder may not be renamed, deleted or moved, but new and copy ignore this
        // flag.
        boolean isVirtualHome = false;
        if( currentFolder != null ) {
            if( currentFolder instanceof VirtualFolder ) {
                final VirtualFolder folder = (VirtualFolder)currentFolder;
                // A virtual folder counts as a home only at the second level, where its parent has
                // no parent. For example, a folder under the top folder qualifies, but one below
                // that does not.
                if( folder.getParent() != null && folder.getParent().getParent() == null ) {
                    isVirtualHome = true;
                }
            } else if( currentFolder.getRelativePath().equals( "/users/" ) && currentFolder.getParent() != null
                    && currentFolder.getParent().getParent() == null ) {
                // A non-virtual "/users/" folder at the second level is a home only when its
                // permission info marks virtual homes active. Null permissions leave the flag
                // false.
                FolderPermissions permissions = currentFolder.getFolderPermissions();
                if( permissions != null ) {
                    isVirtualHome = new VirtualHomeInfo( permissions.getPermissionsInfo() ).isActive();
                }
            }
        }

        // Creating a subfolder needs only an existing, writable folder, so it stays possible in a
        // repository root and in a virtual home.
        newDirButton.setEnabled( isEnabled() && currentFolder != null && currentFolder.exists()
                && currentFolder.isWritable() );
        renameDirButton.setEnabled( isEnabled() && currentFolder != null && currentFolder.exists() && !isVirtualHome
                && !currentFolder.isRootOfSomeRepository() && currentFolder.isWritable() );
        deleteDirButton.setEnabled( isEnabled() && currentFolder != null && currentFolder.exists() && !isVirtualHome
                && !currentFolder.isRootOfSomeRepository() && currentFolder.isWritable() );
        // Copy only reads the source, so it needs readability rather than writability. A virtual
        // home may be copied but not moved.
        copyDirButton.setEnabled( isEnabled() && currentFolder != null && currentFolder.exists()
                && !currentFolder.isRootOfSomeRepository() && currentFolder.isReadable() );
        moveDirButton.setEnabled( isEnabled() && currentFolder != null && currentFolder.exists() && !isVirtualHome
                && !currentFolder.isRootOfSomeRepository() && currentFolder.isWritable()
                && currentFolder.isReadable() );
        // Refresh needs a folder to be set but does not require it to exist.
        refreshButton.setEnabled( isEnabled() && currentFolder != null );

        // A null user gets no access, a system administrator always gets it, and anyone else needs
        // the configuration manager permission.
        boolean hasUserManagementAccess = false;
        WebUserInfo user = WebUserInfoFactory.getSessionWebUserInfo();
        if( user == null ) {
            hasUserManagementAccess = false;
        } else if( user.isSystemAdministrator() ) {
            hasUserManagementAccess = true;
        } else {
            hasUserManagementAccess = SystemPermissionChecker.checkAccess( user, Permission.MODULE_CONFIGURATIONMANAGER );
        }
        // Permissions can be edited only on a non-virtual folder that is both readable and
        // writable, for a user with management access, while permissions are activated.
        permissionButton.setEnabled( isEnabled() && currentFolder != null && !(currentFolder instanceof VirtualFolder)
                && currentFolder.isReadable() && currentFolder.isWritable() && hasUserManagementAccess
                && permissionManager.isPermissionsActivated() );
    }

    @Override
    public void onFolderSet( CCFolder folder ) {
        this.currentFolder = folder;

        updateButtonStates();
    }

    @Override
    public void onResourceSet( CCResource resource ) {
    }

    @Override
    public void onResourcesChanged( List<CCResource> changedResources ) {
        // Disabling the toolbar first makes isEnabled() false inside updateButtonStates, so every
        // button stays off until onRefresh re-enables it.
        setEnabled( false );
        updateButtonStates();
    }

    @Override
    public void onRefresh() {
        // Re-enables the toolbar before recomputing, so the buttons again depend only on the
        // folder and the user.
        setEnabled( true );
        updateButtonStates();
    }
}
