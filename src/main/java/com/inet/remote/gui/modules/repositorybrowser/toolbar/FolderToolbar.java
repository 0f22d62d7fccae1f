/*
 * Enables and disables a row of folder buttons (new, rename, delete, copy, move, refresh,
 * permissions) according to the folder the controller reports and the current user. The
 * AbstractToolbar constructor registers this toolbar as a selection listener and calls
 * buildControls, so the buttons exist before this constructor also registers it as a resource
 * listener. onFolderSet stores the folder in currentFolder, and each event handler except
 * onResourceSet ends in updateButtonStates, which recomputes all seven buttons from scratch.
 * onResourcesLoaded and onResourcesCleared toggle the toolbar's own enabled flag, and every button
 * condition starts with that flag.
 */
package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserEchoModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.CopyFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DeleteFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.FolderPermissionsAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.GoToRootFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.MoveFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.NewFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RenameFolderAction;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import nextapp.echo2.app.Button;

/**
 * Toolbar with all buttons that act on folders.
 */
public class FolderToolbar extends AbstractToolbar implements ResourceListener {

    private Button  newDirButton;

    private Button  renameDirButton;

    private Button  deleteDirButton;

    private Button  copyDirButton;

    private Button  moveDirButton;

    private Button  refreshButton;

    private Button  permissionButton;

    /**
     * Last folder received by onFolderSet; while null, every button is disabled.
     */
    private CCFolder currentFolder;

    /**
     * @param controller the controller the toolbar should work on
     * @param messages the messages object for i18n
     */
    public FolderToolbar(RepositoryBrowserState controller, Msg messages) {
        // By this point the superclass constructor has already run buildControls, so no listener
        // event can reach updateButtonStates while a button field is still null.
        super(controller, messages);
        controller.addResourceListener(this);
    }

    @Override
    protected void buildControls() {
        // Each button gets an enabled icon, a disabled icon, a localized tooltip and an action
        // bound to the shared controller; the order of the addButton calls sets the left-to-right
        // order in the row.
        newDirButton = new Button(RepositoryBrowserEchoModule.repositoryImage("new_directory_16.gif"));
        newDirButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("new_directory_16_disabled.gif"));
        newDirButton.setToolTipText(getMsg2().getMsg("new.dir.tooltip"));
        newDirButton.addActionListener(new NewFolderAction(getController(), getMsg2()));
        addButton(newDirButton);

        renameDirButton = new Button(RepositoryBrowserEchoModule.repositoryImage("rename_16.gif"));
        renameDirButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("rename_16_disabled.gif"));
        renameDirButton.setToolTipText(getMsg2().getMsg("rename.dir.tooltip"));
        renameDirButton.addActionListener(new RenameFolderAction(getController(), getMsg2()));
        addButton(renameDirButton);

        deleteDirButton = new Button(RepositoryBrowserEchoModule.repositoryImage("delete_16.gif"));
        deleteDirButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("delete_16_disabled.gif"));
        deleteDirButton.setToolTipText(getMsg2().getMsg("delete.dir.tooltip"));
        deleteDirButton.addActionListener(new DeleteFolderAction(getController(), getMsg2()));
        addButton(deleteDirButton);

        copyDirButton = new Button(RepositoryBrowserEchoModule.repositoryImage("duplicate_directory_16.gif"));
        copyDirButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("duplicate_directory_16_disabled.gif"));
        copyDirButton.setToolTipText(getMsg2().getMsg("copy.dir.tooltip"));
        copyDirButton.addActionListener(new CopyFolderAction(getController(), getMsg2()));
        addButton(copyDirButton);

        moveDirButton = new Button(RepositoryBrowserEchoModule.repositoryImage("move_directory_16.gif"));
        moveDirButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("move_directory_16_disabled.gif"));
        moveDirButton.setToolTipText(getMsg2().getMsg("move.dir.tooltip"));
        moveDirButton.addActionListener(new MoveFolderAction(getController(), getMsg2()));
        addButton(moveDirButton);

        refreshButton = new Button(RepositoryBrowserEchoModule.repositoryImage("refresh_16.gif"));
        refreshButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("refresh_16_disabled.gif"));
        refreshButton.setToolTipText(getMsg2().getMsg("refresh.dir.tooltip"));
        // The refresh button triggers GoToRootFolderAction.
        refreshButton.addActionListener(new GoToRootFolderAction(getController()));
        addButton(refreshButton);

        permissionButton = new Button(RepositoryBrowserEchoModule.repositoryImage("folder_permission_16.gif"));
        permissionButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("folder_permission_16_disabled.gif"));
        permissionButton.setToolTipText(getMsg2().getMsg("permission.dir.tooltip"));
        permissionButton.addActionListener(new FolderPermissionsAction(getController(), getMsg2()));
        addButton(permissionButton);
    }

    /**
     * Updates all button states dependent on the selected folder.
     */
    private void updateButtonStates() {
        // a virtual repository root or the active users home folder cannot be renamed, deleted or moved
        boolean rootOfOtherRepository = false;
        if (currentFolder != null) {
            // For a virtual folder, the flag is set when its parent has no parent. Example: with
            // top folder T and child A, A.getParent() is T and T.getParent() is null, so A is
            // flagged; A's child B is not, because B's grandparent is T and not null.
            if (currentFolder instanceof VirtualFolder) {
                VirtualFolder vFolder = (VirtualFolder)currentFolder;
                if (vFolder.getParent() != null && vFolder.getParent().getParent() == null) {
                    rootOfOtherRepository = true;
                }
            } else if (currentFolder.getRelativePath().equals("/users/") && currentFolder.getParent() != null && currentFolder.getParent().getParent() == null) {
                // The non-virtual branch only reaches here for a folder whose relative path is
                // exactly "/users/" and which is a direct child of the root; it also needs
                // non-null folder permissions and an active VirtualHomeInfo.
                if (currentFolder.getFolderPermissions() != null && new VirtualHomeInfo().isActive()) {
                    rootOfOtherRepository = true;
                }
            }
        }
        // Creating a subfolder needs only an existing, writable folder, so it stays available even
        // for the roots flagged above.
        newDirButton.setEnabled(
            isEnabled() && currentFolder != null && currentFolder.exists() && currentFolder.isWritable());
        // Rename, delete and move also exclude flagged folders and folders that report themselves
        // as the root of some repository.
        renameDirButton.setEnabled(isEnabled() && currentFolder != null && currentFolder.exists()
            && !rootOfOtherRepository && !currentFolder.isRootOfSomeRepository() && currentFolder.isWritable());
        deleteDirButton.setEnabled(isEnabled() && currentFolder != null && currentFolder.exists()
            && !rootOfOtherRepository && !currentFolder.isRootOfSomeRepository() && currentFolder.isWritable());
        // Copy requires readability instead of writability and ignores the rootOfOtherRepository
        // flag.
        copyDirButton.setEnabled(isEnabled() && currentFolder != null && currentFolder.exists()
            && !currentFolder.isRootOfSomeRepository() && currentFolder.isReadable());
        moveDirButton.setEnabled(isEnabled() && currentFolder != null && currentFolder.exists()
            && !rootOfOtherRepository && !currentFolder.isRootOfSomeRepository() && currentFolder.isWritable()
            && currentFolder.isReadable());
        // Refresh needs only some folder, even one whose exists() is false, such as a
        // SearchFolder.
        refreshButton.setEnabled(isEnabled() && currentFolder != null);

        // Without a current user account, the configuration permission is not checked and counts
        // as missing.
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        boolean isConfigurationAdmin = currentUser == null ? false
                : SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);

        // Because && binds tighter than ||, a configuration admin passes the read-and-write test
        // on any non-virtual folder. Example: on a readable but non-writable folder, the button is
        // enabled only for a configuration admin, and only when folder permissions are activated.
        permissionButton.setEnabled(isEnabled() && currentFolder != null && !(currentFolder instanceof VirtualFolder)
            && (currentFolder.isReadable() && currentFolder.isWritable() || isConfigurationAdmin)
            && FolderPermissions.isPermissionsActivated());
    }

    @Override
    public void onFolderSet(CCFolder folder) {
        // The field is set first because updateButtonStates reads only the field.
        currentFolder = folder;
        updateButtonStates();
    }

    @Override
    public void onResourceSet(CCResource resource) {
        // ignored
    }

    @Override
    public void onResourcesLoaded(List<CCResource> resources) {
        // Disabling the toolbar first makes isEnabled() false, so the recompute that follows turns
        // every button off, whatever the folder.
        setEnabled(false);
        updateButtonStates();
    }

    @Override
    public void onResourcesCleared() {
        // Re-enabling the toolbar first lets the recompute restore each button from the folder and
        // user state.
        setEnabled(true);
        updateButtonStates();
    }

}
