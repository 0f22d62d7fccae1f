/*
 * Keeps the resource buttons of the repository browser toolbar (new, download, rename, delete,
 * copy, move, refresh, search, tag, edit), the render menu and the view selector in step with the
 * selected folder and resource. The superclass constructor calls buildButtons, which creates the
 * controls. This constructor then fills the render menu from the view options and sets the initial
 * states. onFolderSet and onResourceSet store the new selection and call updateButtonStates, which
 * takes a permission bit mask from the resource's parent folder and enables each control from
 * particular bits. initViewSelector must be called separately to add the view switcher, whose
 * choice is applied to the shared BrowserContentPane.
 */
package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.actions.SearchAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.TagResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.NewResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.CopyResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DeleteResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.MoveResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RefreshAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RenameResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenInBrowserListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.DownloadActionListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenInDesignerAction;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.remote.gui.modules.repositorybrowser.view.BrowserContentPane;
import com.inet.remote.gui.modules.repositorybrowser.view.BrowserView;
import com.inet.remote.gui.style.XmlStyleSheet;
import com.inet.report.SystemPermissionChecker;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.abstracts.AbstractResource;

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
 * Contains buttons for tasks concerning a particular resource.
 *
 */
public class ResourceToolbar extends RepositoryToolbar {

    /**
     * May be a SearchResultFolder. In that case updateButtonStates takes permissions from the
     * selected resource's own parent.
     */
    private CCFolder currentFolder;

    /**
     * Assigned only after the superclass constructor, so it is still null while buildButtons runs
     * and must not be used there.
     */
    private final BrowserContentPane viewOptions;

    /**
     * Null until initViewSelector runs, which is why updateButtonStates checks it before use.
     */
    private SelectFieldEx viewSelector;

    private CCResource currentResource;

    private Button newResButton;

    private Button downloadButton;

    private Button renameResButton;

    private Button deleteResButton;

    private Button copyResButton;

    private Button moveResButton;

    private Button refreshResButton;

    private Button searchButton;

    private Button tagButton;

    private Button editButton;

    /**
     * Holds the render menu button. Its enabled state is set on this bar, not on the button
     * itself.
     */
    private MenuBar menuBar;

    private MenuButton renderMenuButton;

    /**
     * Create a new ResourceToolbar instance.
     * 
     * @param browser
     *            The {@link RepositoryBrowserState} this Toolbar is for.
     * @param viewOptions
     *            menu for the viewoptions
     * @param messages
     *            the corresponding message bundle. 
     */
    public ResourceToolbar( RepositoryBrowserState browser, BrowserContentPane viewOptions, MessageBundle messages ) {
        // buildButtons runs inside this call and creates renderMenuButton, so the loop below can
        // add the format menu items to it.
        super( browser, messages );
        this.viewOptions = viewOptions;
        // initialize render MenuButton
        for( MenuItem menuItem : viewOptions.createFormatMenu() ) {
            renderMenuButton.add( menuItem );
        }
        // With no folder or resource set yet, parent is null and permission stays 0, so every
        // control starts disabled.
        updateButtonStates();
    }

    /**
     * Switches to the selected view and then passes it the current folder, so the new view shows
     * the same folder.
     */
    private void applySelection() {
        viewOptions.showView( (BrowserView)viewSelector.getSelectedItem() );
        viewOptions.folderChanged( currentFolder );
    }

    /* (non-Javadoc)
     * 
     * @see
     * com.inet.remote.gui.modules.repositorybrowser.toolbar.RepositoryToolbar#buildButtons()
     */
    @Override
    protected void buildButtons() {
        // Controls appear in the order they are added. The view selector is added later by
        // initViewSelector and lands after the edit button.
        newResButton = new Button( RepositoryBrowserModule.getImageReference( "new_16.gif" ) );
        newResButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "new_16_disabled.gif" ) );
        newResButton.setToolTipText( getMessages().getMsg( "new.res.tooltip" ) );
        newResButton.addActionListener( new NewResourceAction( getBrowser(), this, getMessages() ) );

        addButton( newResButton );

        downloadButton = new Button( RepositoryBrowserModule.getImageReference( "download_16.gif" ) );
        downloadButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "download_16_disabled.gif" ) );
        downloadButton.setToolTipText( getMessages().getMsg( "download.res.tooltip" ) );
        downloadButton.addActionListener( new DownloadActionListener( getBrowser(), getMessages() ) );

        addButton( downloadButton );

        renameResButton = new Button( RepositoryBrowserModule.getImageReference( "rename_16.gif" ) );
        renameResButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "rename_16_disabled.gif" ) );
        renameResButton.setToolTipText( getMessages().getMsg( "rename.res.tooltip" ) );
        renameResButton.addActionListener( new RenameResourceAction( getBrowser(), this, getMessages() ) );

        addButton( renameResButton );

        deleteResButton = new Button( RepositoryBrowserModule.getImageReference( "delete_16.gif" ) );
        deleteResButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "delete_16_disabled.gif" ) );
        deleteResButton.setToolTipText( getMessages().getMsg( "delete.res.tooltip" ) );
        deleteResButton.addActionListener( new DeleteResourceAction( getBrowser(), getMessages() ) );

        addButton( deleteResButton );

        copyResButton = new Button( RepositoryBrowserModule.getImageReference( "duplicate_16.gif" ) );
        copyResButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "duplicate_16_disabled.gif" ) );
        copyResButton.setToolTipText( getMessages().getMsg( "copy.res.tooltip" ) );
        copyResButton.addActionListener( new CopyResourceAction( getBrowser(), this, getMessages() ) );

        addButton( copyResButton );

        moveResButton = new Button( RepositoryBrowserModule.getImageReference( "move_16.gif" ) );
        moveResButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "move_16_disabled.gif" ) );
        moveResButton.setToolTipText( getMessages().getMsg( "move.res.tooltip" ) );
        moveResButton.addActionListener( new MoveResourceAction( getBrowser(), this, getMessages() ) );

        addButton( moveResButton );

        refreshResButton = new Button( RepositoryBrowserModule.getImageReference( "refresh_16.gif" ) );
        refreshResButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "refresh_16_disabled.gif" ) );
        refreshResButton.setToolTipText( getMessages().getMsg( "refresh.res.tooltip" ) );
        refreshResButton.addActionListener( new RefreshAction( getBrowser() ) );

        addButton( refreshResButton );

        searchButton = new Button( RepositoryBrowserModule.getImageReference( "search_16.gif" ) );
        searchButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "search_16_disabled.gif" ) );
        searchButton.addActionListener( new SearchAction( getBrowser(), getMessages() ) );
        searchButton.setToolTipText( getMessages().getMsg( "search.res.tooltip" ) );

        addButton( searchButton );

        tagButton = new Button( RepositoryBrowserModule.getImageReference( "tag_16.gif" ) );
        tagButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "tag_16_disabled.gif" ) );
        tagButton.setToolTipText( getMessages().getMsg( "tag.res.tooltip" ) );
        tagButton.addActionListener( new TagResourceAction( getBrowser(), getMessages() ) );

        addButton( tagButton );

        // The render control is a drop-down MenuButton rather than a plain Button. It is styled by
        // hand here because it is added through addComponent, which, unlike addButton, sets no
        // toolbar style name.
        renderMenuButton = new MenuButton( RepositoryBrowserModule.getImageReference( "exe_on_16.gif" ) );
        renderMenuButton.setMenuAlwaysOnTop( true );
        renderMenuButton.setOpenOption( 1 );
        renderMenuButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "exe_on_16_disabled.gif" ) );
        renderMenuButton.setToolTipText( getMessages().getMsg( "render.res.tooltip" ) );
        renderMenuButton.addActionListener( new OpenInBrowserListener( getBrowser(), getMessages(), null ) );

        renderMenuButton.setRolloverEnabled( true );
        renderMenuButton.setPressedEnabled( true );
        renderMenuButton.setInsets( new Insets( 0, 0 ) );
        renderMenuButton.setOutsets( new Insets( 0, 0 ) );
        renderMenuButton.setHeight( new Extent( 20 ) );
        renderMenuButton.setBorder( new Border( 1, new Color( 203, 210, 216 ), 1 ) );
        renderMenuButton.setRolloverBorder( new Border( 1, XmlStyleSheet.ROLLOVER_BORDER_COLOR, 1 ) );
        renderMenuButton.setPressedBorder( new Border( 1, Color.BLACK, 1 ) );
        renderMenuButton.setRolloverBackground( new Color( 237, 239, 241 ) );
        renderMenuButton.setIconTextMargin( new Extent( 0 ) );
        // Wraps the menu button in a borderless MenuBar with zero insets, so it sits in the row
        // like the other buttons.
        menuBar = new MenuBar();
        menuBar.add( renderMenuButton );
        menuBar.setBorder( new Border( 0, Color.BLACK, 1 ) );
        menuBar.setInsets( new Insets( 0 ) );
        menuBar.setOutsets( new Insets( 0 ) );
        addComponent( menuBar );

        editButton = new Button( RepositoryBrowserModule.getImageReference( "edit_16.png" ) );
        editButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "edit_16_disabled.png" ) );
        editButton.setToolTipText( getMessages().getMsg( "edit.res.tooltip" ) );
        editButton.addActionListener( new OpenInDesignerAction( getBrowser(), getMessages() ) );

        addButton( editButton );
        
    }

    @Override
    public void onFolderSet( CCFolder folder ) {
        currentFolder = folder;

        updateButtonStates();
    }

    @Override
    public void onResourceSet( CCResource resource ) {
        currentResource = resource;

        updateButtonStates();
    }

    /**
     * Recomputes all control states. The folder used for permissions is the current folder, or the
     * resource's parent when there is no folder or the folder holds search results.
     */
    private void updateButtonStates() {
        // Stays 0 when there is no parent or resource, which disables every control gated on a
        // permission bit.
        int permission = 0;

        boolean isSearch = false;
        CCFolder parent = currentFolder;
        if( parent instanceof SearchResultFolder ) {
            isSearch = true;
        }

        // For example, in search results currentFolder is a SearchResultFolder, so the rights come
        // from the folder that actually contains the resource.
        if( (parent == null || isSearch) && currentResource != null ) {
            parent = currentResource.getParent();
        }

        if( parent != null && currentResource != null ) {
            // The parent folder reports the permission bits for the child with this name.
            permission = parent.getPermission( currentResource.getName() );
        }

        boolean parentExists = parent == null ? false : parent.exists();

        boolean currentResourceExists = false;
        // If existence cannot be checked because permission is denied, the resource is treated as
        // missing, which disables all resource-specific buttons.
        try {
            currentResourceExists = currentResource == null ? false : currentResource.exists();
        } catch( PermissionDeniedException e ) {
        }

        // New resources cannot be created inside search results, even though parent then points at
        // a real folder.
        newResButton.setEnabled( parent != null && !isSearch && parentExists && parent.isWritable() );
        // Bit 4 gates download, copy and edit, bit 2 gates rename, delete, move and tag, and bit 1
        // gates the render menu. For example, with permission 6 all but the render menu are
        // enabled.
        downloadButton.setEnabled( currentResourceExists && (permission & 4) > 0 );
        renameResButton.setEnabled( currentResourceExists && (permission & 2) > 0 );
        deleteResButton.setEnabled( currentResourceExists && (permission & 2) > 0 );
        copyResButton.setEnabled( currentResourceExists && (permission & 4) > 0 );
        moveResButton.setEnabled( currentResourceExists && (permission & 2) > 0 );
        // Refresh and search need only a parent folder, not a selected resource.
        refreshResButton.setEnabled( parent != null );
        searchButton.setEnabled( parent != null );
        tagButton.setEnabled( currentResourceExists && (permission & 2) > 0 );

        // A null user gets no designer access, a system administrator always gets it, and anyone
        // else needs the remote designer permission.
        boolean hasDesignerAccess = false;
        WebUserInfo user = WebUserInfoFactory.getSessionWebUserInfo();
        if( user == null ) {
            hasDesignerAccess = false;
        } else if( user.isSystemAdministrator() ) {
            hasDesignerAccess = true;
        } else {
            hasDesignerAccess = SystemPermissionChecker.checkAccess( user, Permission.INTERFACE_REMOTEDESIGNER );
        }
        // Edit additionally requires the resource's file name to pass the extended resource file
        // filter.
        editButton.setEnabled( currentResourceExists && (permission & 4) > 0 && hasDesignerAccess
                && currentResource != null
                && AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept( new File( currentResource.getName() ) ) );

        // Rendering uses the same file-name filter but needs bit 1 and no designer access.
        menuBar.setEnabled( currentResourceExists && (permission & 1) > 0 && currentResource != null
                && AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept( new File( currentResource.getName() ) ) );

        if( viewSelector != null ) {
            viewSelector.setEnabled( parent != null );
        }
    }

    /**
     * @return the Component to switch the different views
     */
    public BrowserContentPane getViewOptions() {
        return viewOptions;
    }

    /**
     * a method to initialize the viewSelect with listener and contents.<br>
     * <br>
     * be cautious the order of execution.
     */
    public void initViewSelector() {
        // The selector lists the view objects returned by the view options. It is added at the end
        // of the toolbar row.
        viewSelector = new SelectFieldEx( viewOptions.getViews() );
        addSelectField( viewSelector );
        // Selects the first view, so getViews() must return at least one entry.
        viewSelector.setSelectedItem( viewOptions.getViews()[0] );
        // Added after the initial selection, so later choices are applied through this listener.
        viewSelector.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                applySelection();
            }
        } );
        // Applies the first view once directly, because the listener above was attached after it
        // was selected.
        applySelection();
    }
}
