/*
 * Builds the resource half of the repository browser toolbar: buttons for creating, downloading,
 * renaming, deleting, copying, moving, refreshing, searching, tagging and opening a resource in
 * the designer, plus a menu button for rendering, each tied to an action object. It tracks the
 * current folder and the selected resource through the state listener callbacks. From these,
 * updateButtonStates recomputes every enabled flag using the resource's permission bits, whether
 * it exists, and the session user's rights. A view model supplies the render menu items. When
 * createFolderSelect is called, the model also supplies the choices of an optional select field,
 * whose selection is pushed back into the model together with the current folder.
 */
package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserIcons;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.actions.CopyResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DeleteResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DownloadResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.ManageTagsAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.MoveResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.NewResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenInDesignerAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenReportWindowAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RenameResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.SearchAction;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.remote.gui.modules.repositorybrowser.view.ResourceViewModel;
import com.inet.remote.gui.modules.repositorybrowser.view.ViewItem;
import com.inet.remote.gui.style.ApplicationStyleSheet;
import com.inet.report.PermissionChecker2;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionDefinition;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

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
 *     GUI component that represents the repository browser resource toolbar.
 */
public class ResourceToolbar extends AbstractRepositoryToolbar
{

    private static final long serialVersionUID = 3472538844046156908L;

    /**
     * Folder from onRepositorySet; it may be a SearchResultNode, in which case the selected
     * resource's parent is used for permissions.
     */
    private Folder repository;

    private final ResourceViewModel model;

    /**
     * Null unless createFolderSelect has been called; applySelection and the select listener rely
     * on it being set.
     */
    private SelectFieldEx folderSelect;

    /**
     * Resource from onHandleSet; null when nothing is selected, which disables every
     * resource-specific button.
     */
    private Resource2 resource;

    private Button newResourceButton;

    private Button downloadButton;

    private Button renameResourceButton;

    private Button deleteResourceButton;

    private Button copyResourceButton;

    private Button moveResourceButton;

    private Button refreshResourceButton;

    private Button searchButton;

    private Button tagButton;

    private Button editButton;

    private MenuBar menuBar;

    /**
     * Assigned in initComponents during the super constructor. It has no initializer, so Java
     * keeps that value after super returns and the constructor can add menu items to it.
     */
    private MenuButton renderMenuButton;

    /**
     * Creates the resource toolbar for the given view model.
     * 
     * @param browser the state object of the repository browser
     * @param model the view model of the resource view
     * @param messages The message bundle for I18N
     */
    public ResourceToolbar( RepositoryBrowserState browser, ResourceViewModel model, MessageBundle messages )
    {
        // The base constructor calls initComponents here, so all buttons and renderMenuButton
        // exist from now on, but model is still null during that call.
        super( browser, messages );
        this.model = model;

        // Menu items can only be added now, after initComponents has created the render button and
        // model has been assigned.
        for( MenuItem item : model.getMenuItems() )
        {
            renderMenuButton.add( item );
        }

        // No folder or resource is known yet, so this first pass disables every button and the
        // render menu until the first callbacks arrive.
        updateButtonStates();
    }

    /**
     * Pushes the chosen view item into the model and only then hands it the current folder again.
     * repository may still be null if no folder has been set. Requires folderSelect to exist.
     */
    private void applySelection()
    {
        model.selectItem( (ViewItem)folderSelect.getSelectedItem() );
        model.setFolder( repository );
    }

    /**
     * Gets the {@link ResourceViewModel} that is associated with this toolbar.
     */
    public ResourceViewModel getModel()
    {
        return this.model;
    }

    @Override
    protected void initComponents()
    {
        // Create and add new resource button.
        newResourceButton = new Button( RepositoryBrowserIcons.getIcon( "new_16.gif" ) );
        newResourceButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "new_16_disabled.gif" ) );
        newResourceButton.setToolTipText( getMessages().getMsg( "new.res.tooltip" ) );
        // The new, rename, copy and move actions receive this toolbar as well as the browser
        // state; the other actions get only the browser state and messages.
        newResourceButton.addActionListener( new NewResourceAction( getBrowser(), this, getMessages() ) );
        addButton( newResourceButton );

        // Create and add download resource button.
        downloadButton = new Button( RepositoryBrowserIcons.getIcon( "download_16.gif" ) );
        downloadButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "download_16_disabled.gif" ) );
        downloadButton.setToolTipText( getMessages().getMsg( "download.res.tooltip" ) );
        downloadButton.addActionListener( new DownloadResourceAction( getBrowser(), getMessages() ) );
        addButton( downloadButton );

        // Create and add rename resource button.
        renameResourceButton = new Button( RepositoryBrowserIcons.getIcon( "rename_16.gif" ) );
        renameResourceButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "rename_16_disabled.gif" ) );
        renameResourceButton.setToolTipText( getMessages().getMsg( "rename.res.tooltip" ) );
        renameResourceButton.addActionListener( new RenameResourceAction( getBrowser(), this, getMessages() ) );
        addButton( renameResourceButton );

        // Create and add delete resource button.
        deleteResourceButton = new Button( RepositoryBrowserIcons.getIcon( "delete_16.gif" ) );
        deleteResourceButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "delete_16_disabled.gif" ) );
        deleteResourceButton.setToolTipText( getMessages().getMsg( "delete.res.tooltip" ) );
        deleteResourceButton.addActionListener( new DeleteResourceAction( getBrowser(), getMessages() ) );
        addButton( deleteResourceButton );

        // Create and add copy resource button.
        copyResourceButton = new Button( RepositoryBrowserIcons.getIcon( "duplicate_16.gif" ) );
        copyResourceButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "duplicate_16_disabled.gif" ) );
        copyResourceButton.setToolTipText( getMessages().getMsg( "copy.res.tooltip" ) );
        copyResourceButton.addActionListener( new CopyResourceAction( getBrowser(), this, getMessages() ) );
        addButton( copyResourceButton );

        // Create and add move resource button.
        moveResourceButton = new Button( RepositoryBrowserIcons.getIcon( "move_16.gif" ) );
        moveResourceButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "move_16_disabled.gif" ) );
        moveResourceButton.setToolTipText( getMessages().getMsg( "move.res.tooltip" ) );
        moveResourceButton.addActionListener( new MoveResourceAction( getBrowser(), this, getMessages() ) );
        addButton( moveResourceButton );

        // Create and add refresh resource button.
        refreshResourceButton = new Button( RepositoryBrowserIcons.getIcon( "refresh_16.gif" ) );
        refreshResourceButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "refresh_16_disabled.gif" ) );
        refreshResourceButton.setToolTipText( getMessages().getMsg( "refresh.res.tooltip" ) );
        // Refresh is wired to OpenFolderAction rather than to a separate reload action.
        refreshResourceButton.addActionListener( new OpenFolderAction( getBrowser() ) );
        addButton( refreshResourceButton );

        // Create search resource button.
        searchButton = new Button( RepositoryBrowserIcons.getIcon( "search_16.gif" ) );
        searchButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "search_16_disabled.gif" ) );
        searchButton.addActionListener( new SearchAction( getBrowser(), getMessages() ) );
        searchButton.setToolTipText( getMessages().getMsg( "search.res.tooltip" ) );
        addButton( searchButton );

        // Create and add edit tag button.
        tagButton = new Button( RepositoryBrowserIcons.getIcon( "tag_16.gif" ) );
        tagButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "tag_16_disabled.gif" ) );
        tagButton.setToolTipText( getMessages().getMsg( "tag.res.tooltip" ) );
        tagButton.addActionListener( new ManageTagsAction( getBrowser(), getMessages() ) );
        addButton( tagButton );

        // Create and add render resource menu.
        renderMenuButton = new MenuButton( RepositoryBrowserIcons.getIcon( "exe_on_16.gif" ) );
        renderMenuButton.setMenuAlwaysOnTop( true );
        renderMenuButton.setOpenOption( 1 );
        renderMenuButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "exe_on_16_disabled.gif" ) );
        renderMenuButton.setToolTipText( getMessages().getMsg( "render.res.tooltip" ) );
        renderMenuButton.addActionListener( new OpenReportWindowAction( getBrowser(), getMessages(), null ) );
        renderMenuButton.setRolloverEnabled( true );
        renderMenuButton.setPressedEnabled( true );
        renderMenuButton.setInsets( new Insets( 0, 0 ) );
        renderMenuButton.setOutsets( new Insets( 0, 0 ) );
        renderMenuButton.setHeight( new Extent( 20 ) );
        renderMenuButton.setBorder( new Border( 1, new Color( 203, 210, 216 ), Border.STYLE_SOLID ) );
        renderMenuButton.setRolloverBorder( new Border( 1, ApplicationStyleSheet.PrimaryColor, Border.STYLE_SOLID ) );
        renderMenuButton.setPressedBorder( new Border( 1, Color.BLACK, Border.STYLE_SOLID ) );
        renderMenuButton.setRolloverBackground( new Color( 237, 239, 241 ) );
        renderMenuButton.setIconTextMargin( new Extent( 0 ) );

        menuBar = new MenuBar();
        menuBar.add( renderMenuButton );
        menuBar.setBorder( new Border( 0, Color.BLACK, Border.STYLE_SOLID ) );
        menuBar.setInsets( new Insets( 0 ) );
        menuBar.setOutsets( new Insets( 0 ) );
        addComponent( menuBar );

        // Create and add edit resource button.
        editButton = new Button( RepositoryBrowserIcons.getIcon( "edit_16.png" ) );
        editButton.setDisabledIcon( RepositoryBrowserIcons.getIcon( "edit_16_disabled.png" ) );
        editButton.setToolTipText( getMessages().getMsg( "edit.res.tooltip" ) );
        editButton.addActionListener( new OpenInDesignerAction( getBrowser(), getMessages() ) );
        addButton( editButton );
    }

    @Override
    public void onRepositorySet( Folder folder )
    {
        this.repository = folder;
        updateButtonStates();
    }

    @Override
    public void onHandleSet( Resource2 handle )
    {
        this.resource = handle;
        updateButtonStates();
    }

    /**
     * Computes all enabled flags from the current folder and resource. When no folder is set, or
     * the folder is a search result, the resource's parent is used as the folder for permissions
     * and the other checks.
     */
    private void updateButtonStates()
    {
        // Stays 0 unless both a folder and a resource are known, which turns off every button
        // gated by permission bits.
        int permission = 0;
        boolean isSearchFolder = false;

        Folder folder = repository;
        if( folder instanceof SearchResultNode )
        {
            // Recorded before folder may be replaced below, so a search view still blocks creating
            // a resource after falling back to the resource's parent.
            isSearchFolder = true;
        }
        if( ( folder == null || folder instanceof SearchResultNode ) && resource != null )
        {
            // SearchFolder uses no repository
            folder = resource.getParent();
        }
        if( folder != null && resource != null )
            permission = folder.getPermission( resource.getName() );

        boolean folderExists = folder == null ? false : folder.exists();
        // access can also be denied in the detailed permission level of a resource.
        boolean resourceExists = false;
        // exists() may throw AccessDeniedException when access to the resource itself is denied.
        // That case counts as a missing resource, so every resource-gated button stays disabled.
        try
        {
            resourceExists = resource == null ? false : resource.exists();
        }
        catch( AccessDeniedException ade )
        {
            // expected
        }

        // Update button states.
        newResourceButton.setEnabled( folder != null && !isSearchFolder && folderExists && folder.isWritable() );
        downloadButton.setEnabled( resourceExists && ( permission & 4 ) > 0 );
        renameResourceButton.setEnabled( resourceExists && ( permission & 2 ) > 0 );
        deleteResourceButton.setEnabled( resourceExists && ( permission & 2 ) > 0 );
        copyResourceButton.setEnabled( resourceExists && ( permission & 4 ) > 0 );
        moveResourceButton.setEnabled( resourceExists && ( permission & 2 ) > 0 );
        // Refresh and search need only some folder, including one taken from the selected
        // resource's parent.
        refreshResourceButton.setEnabled( folder != null );
        searchButton.setEnabled( folder != null );
        tagButton.setEnabled( resourceExists && ( permission & 2 ) > 0 );
        WebUserInfo sessionWebUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
        boolean hasPermission = false;
        // No session user means no permission, system administrators pass, and everyone else needs
        // the remote designer interface permission.
        if( sessionWebUserInfo == null )
            hasPermission = false;
        else if( sessionWebUserInfo.isSystemAdministrator() )
            hasPermission = true;
        else
            hasPermission = PermissionChecker2.checkPermission( sessionWebUserInfo, PermissionDefinition.INTERFACE_REMOTEDESIGNER );
        editButton.setEnabled( resourceExists && ( permission & 4 ) > 0 && hasPermission );

        // Besides bit 1, rendering requires the resource filter to accept a File built only from
        // the resource's name.
        menuBar.setEnabled( resourceExists && ( permission & 1 ) > 0 && resource != null
            && BaseResource.resourceFileFilter.accept( new File( resource.getName() ) ) );

        // The select field is optional, so it is only updated once createFolderSelect has run.
        if( folderSelect != null )
            folderSelect.setEnabled( folder != null );
    }

    /**
     * Adds a select field for choosing the view item.
     */
    public void createFolderSelect()
    {
        // Each call creates a new select field from the model's view items and appends it to the
        // toolbar row.
        folderSelect = new SelectFieldEx( model.getViewItems() );
        addSelectField( folderSelect );

        // Requires at least one view item, because an empty array throws
        // ArrayIndexOutOfBoundsException here. The first item is preselected.
        folderSelect.setSelectedItem( model.getViewItems()[0] );
        // The listener is added after the preselection, and the initial choice is applied by the
        // explicit call at the end.
        folderSelect.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Each change of the selection applies the selected item and the current folder to
                // the model again.
                applySelection();
            }
        } );

        // Applies the preselected first item right away, so the model matches the field from the
        // start.
        applySelection();
    }
}
