/*
 * Builds the folder half of the repository browser toolbar: seven buttons for creating, renaming,
 * deleting, copying, moving, refreshing and editing permissions of the current folder, each wired
 * to its own action object. The base constructor registers the toolbar as a state listener and
 * calls initComponents, and this constructor then also registers it as a list listener. Each
 * callback stores what it needs and recomputes all enabled flags through updateButtonStates. Those
 * flags combine the toolbar's own enabled flag, whether the current folder exists, whether it is
 * the root, its read and write rights, and for the permission button the session user's rights.
 */
package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserIcons;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryListListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.CopyFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DeleteFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.EditPermissionsAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.GoToRootAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.MoveFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.NewFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RenameFolderAction;
import com.inet.report.PermissionChecker2;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;
import com.inet.report.repository.permission.ConfigPermissionContext;

import java.util.List;

import nextapp.echo2.app.Button;

/**
 *     GUI component that represents the repository browser folder toolbar.
 */
public class DirectoryToolbar extends AbstractRepositoryToolbar implements RepositoryListListener
{

    private static final long serialVersionUID = 3472538844046156908L;

    private Button newDirectoryButton;

    private Button renameDirectoryButton;

    private Button deleteDirectoryButton;

    private Button copyDirectoryButton;

    private Button moveDirectoryButton;

    private Button refreshDirectoryButton;

    private Button permissionButton;

    /**
     * Folder last passed to onRepositorySet; while it is null, every computed button state is
     * disabled.
     */
    private Folder repository;

    /**
     * Its initializer runs only after the super constructor returns, so it is still null while
     * initComponents builds the buttons; only updateButtonStates reads it.
     */
    private ConfigPermissionContext permissionChecker = new ConfigPermissionContext();

    /**
     * Creates the folder toolbar and registers it as list listener at the browser.
     * 
     * @param browser the state object of the repository browser
     * @param messages The message bundle for I18N
     */
    public DirectoryToolbar( RepositoryBrowserState browser, MessageBundle messages )
    {
        // The base constructor calls initComponents here, so all buttons exist before this toolbar
        // is registered for list events on the next line.
        super( browser, messages );

        browser.addListListener( this );
    }

    /**
     * Called from the base constructor, before this class's field initializers run, so it must not
     * rely on any field that has an initializer. Buttons appear on screen in the order they are
     * added to the toolbar row.
     */
    @Override
    protected void initComponents()
    {
        // Create and add new directory button.
        newDirectoryButton = new Button( RepositoryBrowserIcons.getIcon( "new_directory_16.gif" ) );
        newDirectoryButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "new_directory_16_disabled.gif" ) );
        newDirectoryButton.setToolTipText( getMessages().getMsg( "new.dir.tooltip" ) );
        newDirectoryButton.addActionListener( new NewFolderAction( getBrowser(), getMessages() ) );
        addButton( newDirectoryButton );

        // Create and add rename directory button.
        renameDirectoryButton = new Button( RepositoryBrowserIcons.getIcon( "rename_16.gif" ) );
        renameDirectoryButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "rename_16_disabled.gif" ) );
        renameDirectoryButton.setToolTipText( getMessages().getMsg( "rename.dir.tooltip" ) );
        renameDirectoryButton.addActionListener( new RenameFolderAction( getBrowser(), getMessages() ) );
        addButton( renameDirectoryButton );

        // Create and add delete directory button.
        deleteDirectoryButton = new Button( RepositoryBrowserIcons.getIcon( "delete_16.gif" ) );
        deleteDirectoryButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "delete_16_disabled.gif" ) );
        deleteDirectoryButton.setToolTipText( getMessages().getMsg( "delete.dir.tooltip" ) );
        deleteDirectoryButton.addActionListener( new DeleteFolderAction( getBrowser(), getMessages() ) );
        addButton( deleteDirectoryButton );

        // Create and add copy directory button.
        copyDirectoryButton = new Button( RepositoryBrowserIcons.getIcon( "duplicate_directory_16.gif" ) );
        copyDirectoryButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "duplicate_directory_16_disabled.gif" ) );
        copyDirectoryButton.setToolTipText( getMessages().getMsg( "copy.dir.tooltip" ) );
        copyDirectoryButton.addActionListener( new CopyFolderAction( getBrowser(), getMessages() ) );
        addButton( copyDirectoryButton );

        // Create and add move directory button.
        moveDirectoryButton = new Button( RepositoryBrowserIcons.getIcon( "move_directory_16.gif" ) );
        moveDirectoryButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "move_directory_16_disabled.gif" ) );
        moveDirectoryButton.setToolTipText( getMessages().getMsg( "move.dir.tooltip" ) );
        moveDirectoryButton.addActionListener( new MoveFolderAction( getBrowser(), getMessages() ) );
        addButton( moveDirectoryButton );

        refreshDirectoryButton = new Button( RepositoryBrowserIcons.getIcon( "refresh_16.gif" ) );
        refreshDirectoryButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "refresh_16_disabled.gif" ) );
        refreshDirectoryButton.setToolTipText( getMessages().getMsg( "refresh.dir.tooltip" ) );
        // Refresh is wired to GoToRootAction, not to an action that reloads the current folder in
        // place.
        refreshDirectoryButton.addActionListener( new GoToRootAction( getBrowser() ) );
        addButton( refreshDirectoryButton );

        permissionButton = new Button( RepositoryBrowserIcons.getIcon( "folder_permission_16.gif" ) );
        permissionButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "folder_permission_16_disabled.gif" ) );
        permissionButton.setToolTipText( getMessages().getMsg( "permission.dir.tooltip" ) );
        permissionButton.addActionListener( new EditPermissionsAction( getBrowser(), getMessages() ) );
        addButton( permissionButton );
    }

    /**
     * Recomputes every button from the current state. isEnabled() is this toolbar's own flag, so
     * while it is false, between onItemsChanged and onRefresh, all buttons are off. Rename,
     * delete, copy and move all require !isRoot(). Example: an existing, readable, writable root
     * folder enables new directory and refresh, while rename, delete, copy and move stay disabled.
     */
    private void updateButtonStates()
    {

        // Update button states.
        newDirectoryButton.setEnabled( isEnabled() && repository != null && repository.exists() && repository.isWritable() );
        renameDirectoryButton.setEnabled( isEnabled() && repository != null && repository.exists() && !repository.isRoot()
            && repository.isWritable() );
        deleteDirectoryButton.setEnabled( isEnabled() && repository != null && repository.exists() && !repository.isRoot()
            && repository.isWritable() );
        copyDirectoryButton.setEnabled( isEnabled() && repository != null && repository.exists() && !repository.isRoot()
            && repository.isReadable() );
        moveDirectoryButton.setEnabled( isEnabled() && repository != null && repository.exists() && !repository.isRoot()
            && repository.isWritable() && repository.isReadable() );
        // Refresh needs only some folder, not its existence or any rights.
        refreshDirectoryButton.setEnabled( isEnabled() && repository != null );
        WebUserInfo sessionWebUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
        boolean hasPermission = false;
        // No session user means no permission; a system administrator passes without a lookup;
        // anyone else needs the configuration manager module permission.
        if( sessionWebUserInfo == null )
            hasPermission = false;
        else if( sessionWebUserInfo.isSystemAdministrator() )
            hasPermission = true;
        else
            hasPermission = PermissionChecker2.checkPermission( sessionWebUserInfo, PermissionDefinition.MODULE_CONFIGURATIONMANAGER );
        // Needs read and write rights on the folder, the module permission computed above, and the
        // permission context reporting permissions as enabled.
        permissionButton.setEnabled( isEnabled() && repository != null && repository.isReadable() && repository.isWritable()
            && hasPermission && permissionChecker.isPermissionEnabled() );
    }

    /**
     * Called when the browser switches folders; the new folder replaces the old one before the
     * states are recomputed.
     */
    @Override
    public void onRepositorySet( Folder folder )
    {
        this.repository = folder;
        updateButtonStates();
    }

    /**
     * The folder toolbar does not depend on the selected resource, so this callback does nothing.
     */
    @Override
    public void onHandleSet( Resource2 handle )
    {
    }

    @Override
    public void onItemsChanged( List<BaseResource> handles )
    {
        // Disabling the whole toolbar first makes updateButtonStates turn every button off until
        // onRefresh enables it again.
        setEnabled( false );
        updateButtonStates();
    }

    @Override
    public void onRefresh()
    {
        // Enables the toolbar again after a list change so the buttons once more follow the
        // folder's state.
        setEnabled( true );
        updateButtonStates();
    }

}
