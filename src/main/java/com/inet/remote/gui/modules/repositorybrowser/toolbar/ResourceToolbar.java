/*
 * Drives a row of resource buttons, a render menu button and an optional view selector from the
 * folder and resource the controller reported most recently. onFolderSet and onResourceSet store
 * their argument and call updateButtonStates. That method picks the folder to check, asks it for
 * the resource's permission bits, and enables each control from those bits, the resource's
 * existence and the user's system permissions. The superclass constructor calls buildControls
 * before this constructor assigns view, so buildControls cannot use view, and the export menu
 * items are added afterwards. initViewSelector must be called after construction to create the
 * view dropdown and load the folder into the view.
 */
package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserEchoModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.actions.CopyResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DeleteResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DownloadResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.EditTagsAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.MoveResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.NewResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenInDesignerAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenResourceInBrowserAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RenameResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.SearchAction;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.remote.gui.modules.repositorybrowser.view.ResourceListView;
import com.inet.remote.gui.modules.repositorybrowser.view.PreviewView;
import com.inet.remote.gui.style.DefaultStyle;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import echopointng.MenuBar;
import echopointng.MenuButton;
import echopointng.MenuItem;
import echopointng.SelectFieldEx;

import java.io.File;

import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Toolbar with all buttons that act on resources.
 */
public class ResourceToolbar extends AbstractToolbar {
    /**
     * Last folder received by onFolderSet; when it is a SearchFolder, permission checks use the
     * resource's parent instead.
     */
    private CCFolder folder;

    private final ResourceListView view;

    /**
     * Null until initViewSelector runs; updateButtonStates skips it while it is null.
     */
    private SelectFieldEx viewSelector;

    /**
     * Last resource received by onResourceSet; null when none is selected.
     */
    private CCResource resource;

    private Button newButton;

    private Button downloadButton;

    private Button renameButton;

    private Button deleteButton;

    private Button duplicateButton;

    private Button moveButton;

    private Button refreshButton;

    private Button searchButton;

    private Button tagButton;

    private Button editButton;

    private MenuBar menuBar;

    private MenuButton renderMenuButton;

    /**
     * Creates a new resource toolbar.
     * 
     * @param controller controller of the current repository manager
     * @param view the view that will be controlled by this toolbar
     * @param messages messages for localization
     */
    public ResourceToolbar(RepositoryBrowserState controller, ResourceListView view, Msg messages) {
        // This call runs buildControls, which creates renderMenuButton, so the loop below can add
        // to it; view is still null during that call.
        super(controller, messages);
        this.view = view;
        for (MenuItem i : view.createExportMenuItems()) {
            renderMenuButton.add(i);
        }

        // Folder and resource are still null here, so every control starts disabled.
        updateButtonStates();
    }

    /**
     * Resets the current view to the selection of this toolbar
     */
    private void applyViewSelection() {
        // Switches the view to the selected PreviewView and then reloads the stored folder, which
        // is still null if no folder event has arrived yet.
        view.showView((PreviewView)viewSelector.getSelectedItem());
        view.loadFolder(folder);
    }

    /**
     * @return the view
     */
    public ResourceListView getView() {
        return view;
    }

    @Override
    protected void buildControls() {
        newButton = new Button(RepositoryBrowserEchoModule.repositoryImage("new_16.gif"));
        newButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("new_16_disabled.gif"));
        newButton.setToolTipText(getMsg2().getMsg("new.res.tooltip"));
        // The new, rename, copy and move actions receive this toolbar as well as the controller.
        newButton.addActionListener(new NewResourceAction(getController(), this, getMsg2()));
        addButton(newButton);

        downloadButton = new Button(RepositoryBrowserEchoModule.repositoryImage("download_16.gif"));
        downloadButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("download_16_disabled.gif"));
        downloadButton.setToolTipText(getMsg2().getMsg("download.res.tooltip"));
        downloadButton.addActionListener(new DownloadResourceAction(getController(), getMsg2()));
        addButton(downloadButton);

        renameButton = new Button(RepositoryBrowserEchoModule.repositoryImage("rename_16.gif"));
        renameButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("rename_16_disabled.gif"));
        renameButton.setToolTipText(getMsg2().getMsg("rename.res.tooltip"));
        renameButton.addActionListener(new RenameResourceAction(getController(), this, getMsg2()));
        addButton(renameButton);

        deleteButton = new Button(RepositoryBrowserEchoModule.repositoryImage("delete_16.gif"));
        deleteButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("delete_16_disabled.gif"));
        deleteButton.setToolTipText(getMsg2().getMsg("delete.res.tooltip"));
        deleteButton.addActionListener(new DeleteResourceAction(getController(), getMsg2()));
        addButton(deleteButton);

        duplicateButton = new Button(RepositoryBrowserEchoModule.repositoryImage("duplicate_16.gif"));
        duplicateButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("duplicate_16_disabled.gif"));
        duplicateButton.setToolTipText(getMsg2().getMsg("copy.res.tooltip"));
        duplicateButton.addActionListener(new CopyResourceAction(getController(), this, getMsg2()));
        addButton(duplicateButton);

        moveButton = new Button(RepositoryBrowserEchoModule.repositoryImage("move_16.gif"));
        moveButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("move_16_disabled.gif"));
        moveButton.setToolTipText(getMsg2().getMsg("move.res.tooltip"));
        moveButton.addActionListener(new MoveResourceAction(getController(), this, getMsg2()));
        addButton(moveButton);

        refreshButton = new Button(RepositoryBrowserEchoModule.repositoryImage("refresh_16.gif"));
        refreshButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("refresh_16_disabled.gif"));
        refreshButton.setToolTipText(getMsg2().getMsg("refresh.res.tooltip"));
        // The refresh button triggers OpenFolderAction.
        refreshButton.addActionListener(new OpenFolderAction(getController()));
        addButton(refreshButton);

        searchButton = new Button(RepositoryBrowserEchoModule.repositoryImage("search_16.gif"));
        searchButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("search_16_disabled.gif"));
        searchButton.addActionListener(new SearchAction(getController(), getMsg2()));
        searchButton.setToolTipText(getMsg2().getMsg("search.res.tooltip"));
        addButton(searchButton);

        tagButton = new Button(RepositoryBrowserEchoModule.repositoryImage("tag_16.gif"));
        tagButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("tag_16_disabled.gif"));
        tagButton.setToolTipText(getMsg2().getMsg("tag.res.tooltip"));
        tagButton.addActionListener(new EditTagsAction(getController(), getMsg2()));
        addButton(tagButton);

        // The render control is a MenuButton inside a MenuBar so that the export menu items can
        // hang from it; a click on the button itself goes to OpenResourceInBrowserAction, which is
        // passed null as its third argument.
        renderMenuButton = new MenuButton(RepositoryBrowserEchoModule.repositoryImage("exe_on_16.gif"));
        renderMenuButton.setMenuAlwaysOnTop(true);
        renderMenuButton.setOpenOption(1);
        renderMenuButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("exe_on_16_disabled.gif"));
        renderMenuButton.setToolTipText(getMsg2().getMsg("render.res.tooltip"));
        renderMenuButton.addActionListener(new OpenResourceInBrowserAction(getController(), getMsg2(), null));
        renderMenuButton.setRolloverEnabled(true);
        renderMenuButton.setPressedEnabled(true);
        renderMenuButton.setInsets(new Insets(0, 0));
        renderMenuButton.setOutsets(new Insets(0, 0));
        renderMenuButton.setHeight(new Extent(20));
        renderMenuButton.setBorder(new Border(1, new Color(203, 210, 216), 1));
        renderMenuButton.setRolloverBorder(new Border(1, DefaultStyle.HIGHLIGHT_COLOR, 1));
        renderMenuButton.setPressedBorder(new Border(1, Color.BLACK, 1));
        renderMenuButton.setRolloverBackground(new Color(237, 239, 241));
        renderMenuButton.setIconTextMargin(new Extent(0));

        menuBar = new MenuBar();
        menuBar.add(renderMenuButton);
        menuBar.setBorder(new Border(0, Color.BLACK, 1));
        menuBar.setInsets(new Insets(0));
        menuBar.setOutsets(new Insets(0));
        // Added through addComponent, which, unlike addButton, sets no style name; this is why the
        // border and colors above are set by hand.
        addComponent(menuBar);

        editButton = new Button(RepositoryBrowserEchoModule.repositoryImage("edit_16.png"));
        editButton.setDisabledIcon(RepositoryBrowserEchoModule.repositoryImage("edit_16_disabled.png"));
        editButton.setToolTipText(getMsg2().getMsg("edit.res.tooltip"));
        editButton.addActionListener(new OpenInDesignerAction(getController(), getMsg2()));
        addButton(editButton);
    }

    @Override
    public void onFolderSet(CCFolder folder) {
        this.folder = folder;
        updateButtonStates();
    }

    @Override
    public void onResourceSet(CCResource resource) {
        this.resource = resource;
        updateButtonStates();
    }

    /**
     * Updates the state of all buttons.
     */
    private void updateButtonStates() {
        int permission = 0;
        boolean searchFolder = false;

        CCFolder selectedFolder = folder;
        // A SearchFolder is not an existing folder, and each of its resources can have its own
        // parent.
        if (selectedFolder instanceof SearchFolder) {
            searchFolder = true;
        }
        // without a real folder, the parent of the selected resource is used
        if ((selectedFolder == null || searchFolder) && resource != null) {
            selectedFolder = resource.getParent();
        }

        if (selectedFolder != null && resource != null) {
            // The folder computes the permission bits for the resource's name; with no resource,
            // permission stays 0 and every control that depends on a resource stays off.
            permission = selectedFolder.getPermission(resource.getName());
        }
        boolean isFolderSelected = selectedFolder == null ? false : selectedFolder.exists();
        boolean isResourceSelected = false;
        // An AccessDeniedException from exists() counts as no selection instead of leaving the
        // event handler.
        try {
            isResourceSelected = resource == null ? false : resource.exists();
        } catch (AccessDeniedException e) {
            isResourceSelected = false;
        }
        // New is never offered for a search result, even though selectedFolder is then the
        // resource's own parent.
        newButton.setEnabled(selectedFolder != null && !searchFolder && isFolderSelected && selectedFolder.isWritable());
        // Bit 4 gates download and duplicate, bit 2 gates rename, delete and tags, move needs
        // both, and render needs bit 1. Example: permission 6 enables download, rename, delete,
        // duplicate, move and tags but not render; permission 4 enables only download and
        // duplicate among these.
        downloadButton.setEnabled(isResourceSelected && (permission & 4) > 0);
        renameButton.setEnabled(isResourceSelected && (permission & 2) > 0);
        deleteButton.setEnabled(isResourceSelected && (permission & 2) > 0);
        duplicateButton.setEnabled(isResourceSelected && (permission & 4) > 0);
        moveButton.setEnabled(isResourceSelected && (permission & 2) > 0 && (permission & 4) > 0);
        // Refresh and search need only some folder, not that it exists.
        refreshButton.setEnabled(selectedFolder != null);
        searchButton.setEnabled(selectedFolder != null);
        tagButton.setEnabled(isResourceSelected && (permission & 2) > 0);

        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        // The designer permission is looked up by name and created if it does not exist yet; with
        // no current account, the result is false.
        boolean isDesignerAllowed = currentUser == null ? false
                : SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("interface_remotedesigner"));
        // Edit also requires that a File built from the resource's name passes the extended
        // resource file filter.
        editButton.setEnabled(isResourceSelected && (permission & 4) > 0 && isDesignerAllowed
                && resource != null && AbstractResource.EXTENDED_RESOURCE_FILE_FILTER
                        .accept(new File(resource.getName())));

        // Render uses bit 1 and the same name filter, but not the designer permission.
        renderMenuButton.setEnabled(isResourceSelected && (permission & 1) > 0 && resource != null
            && AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept(new File(resource.getName())));
        if (viewSelector != null) {
            // The selector stays disabled until there is a folder to show.
            viewSelector.setEnabled(selectedFolder != null);
        }
    }

    /**
     * Creates a {@link SelectFieldEx} where the user can decide how the resources of the view are shown.
     */
    public void initViewSelector() {
        // The options come from view.getViews(), and the first one is preselected, so that array
        // must not be empty.
        viewSelector = new SelectFieldEx(view.getViews());
        addSelectField(viewSelector);
        viewSelector.setSelectedItem(view.getViews()[0]);
        // Each change of selection reapplies the view and reloads the folder.
        viewSelector.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                applyViewSelection();
            }

        });

        // Applies the initial selection at once, so the view matches the dropdown from the start.
        applyViewSelection();
    }

}
