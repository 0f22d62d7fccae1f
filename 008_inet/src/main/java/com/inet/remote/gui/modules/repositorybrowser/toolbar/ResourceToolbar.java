/*
 * Provides the toolbar for actions on a single repository entry, plus a pop-up of output formats
 * for rendering and an optional selector of list views. The model's selection callbacks store the
 * current folder and entry and then call updateButtonStates. That method derives every enabled
 * flag from the entry's public flag, a permission bit mask taken from its folder, and the folder's
 * own state. Buttons are created in buildButtons during the superclass constructor, while the view
 * selector exists only after buildViewSelector is called. applyViewSelection then hands the chosen
 * view and the current folder to the ViewContainer.
 */
package com.inet.remote.gui.modules.repositorybrowser.toolbar;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.actions.CopyResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DeleteResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.DownloadResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.EditTagsAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.MoveResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.NewResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenFolderAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenReportAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.RenameResourceAction;
import com.inet.remote.gui.modules.repositorybrowser.actions.SearchAction;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.remote.gui.modules.repositorybrowser.view.RepositoryView;
import com.inet.remote.gui.modules.repositorybrowser.view.ViewContainer;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.AbstractRepositoryItem;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import echopointng.DropDown;
import echopointng.SelectFieldEx;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * Toolbar for file actions.
 */
public class ResourceToolbar extends BaseToolbar
{

    /**
     * Folder passed to onFolderSelected; it may be a SearchRepository while search results are
     * shown.
     */
    private RepositoryFolder currentRepository;

    /**
     * Assigned only after the superclass constructor returns, so it is still null while
     * buildButtons runs, and buildButtons must not use it.
     */
    private final ViewContainer viewModel;

    /**
     * Null until buildViewSelector runs, which is why updateButtonStates checks it.
     */
    private SelectFieldEx viewSelector;

    /**
     * Entry passed to onResourceSelected; null when nothing has been selected.
     */
    private RepositoryItem currentResource;

    /**
     * Like the other button fields, assigned by buildButtons inside the superclass constructor; an
     * initializer on these fields would reset them afterwards.
     */
    private Button newButton;

    private Button downloadButton;

    private Button renameButton;

    private Button deleteButton;

    private Button duplicateButton;

    private Button moveButton;

    private Button refreshButton;

    private Button searchButton;

    private Button tagButton;

    private Button renderButton;

    /**
     * Wraps renderButton and pops up one button per output format; updateButtonStates enables it
     * exactly when renderButton is enabled.
     */
    private DropDown formatDropDown;


    /**
     * Creates a new instance of <code>ResourceToolbar</code>.
     *
     * @param browser   The RepositoryModel.
     * @param viewModel the model for the view which contains this toolbar
     * @param resources the message resources
     */
    public ResourceToolbar( RepositoryModel browser, ViewContainer viewModel, MessageBundle resources )
    {
        super( browser, resources );
        this.viewModel = viewModel;
        // Runs once with no folder or entry selected, so every button starts disabled.
        updateButtonStates();
    }

    /**
     * Initializes the view model according to the selected views.
     */
    private void applyViewSelection()
    {
        // The view is set before showFolder so that the folder is drawn by the newly selected
        // view.
        viewModel.setCurrentView( (RepositoryView)viewSelector.getSelectedItem() );
        viewModel.showFolder( currentRepository );
    }

    /**
     * @return the view model which is used by this toolbar
     */
    public ViewContainer getViewModel()
    {
        return viewModel;
    }

    /**
     * Creates and adds all buttons to the tool bar row.
     */
    @Override
    protected void buildButtons()
    {
        newButton = new Button( RepositoryBrowserModule.createImageReference( "new_16.gif" ) );
        newButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "new_16_disabled.gif" ) );
        newButton.setToolTipText( getResources().getText( "new.res.tooltip" ) );
        newButton.addActionListener( new NewResourceAction( getBrowser(), this, getResources() ) );
        addButton( newButton );

        downloadButton = new Button( RepositoryBrowserModule.createImageReference( "download_16.gif" ) );
        downloadButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "download_16_disabled.gif" ) );
        downloadButton.setToolTipText( getResources().getText( "download.res.tooltip" ) );
        downloadButton.addActionListener( new DownloadResourceAction( getBrowser(), getResources() ) );
        addButton( downloadButton );

        renameButton = new Button( RepositoryBrowserModule.createImageReference( "rename_16.gif" ) );
        renameButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "rename_16_disabled.gif" ) );
        renameButton.setToolTipText( getResources().getText( "rename.res.tooltip" ) );
        renameButton.addActionListener( new RenameResourceAction( getBrowser(), this, getResources() ) );
        addButton( renameButton );

        deleteButton = new Button( RepositoryBrowserModule.createImageReference( "delete_16.gif" ) );
        deleteButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "delete_16_disabled.gif" ) );
        deleteButton.setToolTipText( getResources().getText( "delete.res.tooltip" ) );
        deleteButton.addActionListener( new DeleteResourceAction( getBrowser(), getResources() ) );
        addButton( deleteButton );

        duplicateButton = new Button( RepositoryBrowserModule.createImageReference( "duplicate_16.gif" ) );
        duplicateButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "duplicate_16_disabled.gif" ) );
        duplicateButton.setToolTipText( getResources().getText( "copy.res.tooltip" ) );
        duplicateButton.addActionListener( new CopyResourceAction( getBrowser(), this, getResources() ) );
        addButton( duplicateButton );

        moveButton = new Button( RepositoryBrowserModule.createImageReference( "move_16.gif" ) );
        moveButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "move_16_disabled.gif" ) );
        moveButton.setToolTipText( getResources().getText( "move.res.tooltip" ) );
        moveButton.addActionListener( new MoveResourceAction( getBrowser(), this, getResources() ) );
        addButton( moveButton );

        refreshButton = new Button( RepositoryBrowserModule.createImageReference( "refresh_16.gif" ) );
        refreshButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "refresh_16_disabled.gif" ) );
        refreshButton.setToolTipText( getResources().getText( "refresh.res.tooltip" ) );
        refreshButton.addActionListener( new OpenFolderAction( getBrowser() ) );
        addButton( refreshButton );

        searchButton = new Button( RepositoryBrowserModule.createImageReference( "search_16.gif" ) );
        searchButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "search_16_disabled.gif" ) );
        searchButton.addActionListener( new SearchAction( getBrowser(), getResources() ) );
        searchButton.setToolTipText( getResources().getText( "search.res.tooltip" ) );
        
        addButton( searchButton );

        tagButton = new Button( RepositoryBrowserModule.createImageReference( "tag_16.gif" ) );
        tagButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "tag_16_disabled.gif" ) );
        tagButton.setToolTipText( getResources().getText( "tag.res.tooltip" ) );
        tagButton.addActionListener( new EditTagsAction( getBrowser(), getResources() ) );
        addButton( tagButton );

        // Clicking the render button itself opens the report with a null format, while the entries
        // below pass their map key instead.
        renderButton = new Button( RepositoryBrowserModule.createImageReference( "exe_on_16.gif" ) );
        renderButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "exe_on_16_disabled.gif" ) );
        renderButton.setToolTipText( getResources().getText( "render.res.tooltip" ) );
        renderButton.addActionListener( new OpenReportAction( getBrowser(), getResources(), null ) );
        renderButton.setRolloverEnabled( false );
        renderButton.setBorder( new Border( 0, Color.BLACK, Border.STYLE_NONE ) );

        Column content = new Column();

        // Maps each format key to its translated label; the keys go to OpenReportAction unchanged.
        Map<String, String> map = new HashMap<>();
        map.put( "", getResources().getText( "format.java" ) );
        map.put( "pdf", getResources().getText( "format.pdf" ) );
        map.put( "rtf", getResources().getText( "format.rtf" ) );
        map.put( "ps", getResources().getText( "format.ps" ) );
        map.put( "htm", getResources().getText( "format.htm" ) );
        map.put( "xls", getResources().getText( "format.xls" ) );
        map.put( "xml", getResources().getText( "format.xml" ) );
        map.put( "csv", getResources().getText( "format.csv" ) );
        map.put( "txt", getResources().getText( "format.txt" ) );
        map.put( "jpg", getResources().getText( "format.jpg" ) );
        map.put( "png", getResources().getText( "format.png" ) );
        map.put( "bmp", getResources().getText( "format.bmp" ) );
        map.put( "svg", getResources().getText( "format.svg" ) );
        map.put( "gif", getResources().getText( "format.gif" ) );
        // One listener shared by all format entries; it collapses the pop-up after a choice.
        ActionListener hideAfterAction = new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                formatDropDown.setExpanded( false );
            }
        };
        // The TreeSet orders entries by format key, so the menu order depends neither on the label
        // language nor on HashMap iteration.
        for( String key : new TreeSet<String>( map.keySet() ) )
        {
            Button entry = new Button( map.get( key ) );
            // Each entry carries two listeners: one that opens the report in this format, and the
            // shared one that collapses the pop-up.
            entry.addActionListener( new OpenReportAction( getBrowser(), getResources(), key ) );
            entry.addActionListener( hideAfterAction );
            entry.setStyleName( "repositorybrowser.dropdownentry" );
            content.add( entry );
        }

        // Subclassed so that any enable change also collapses an open pop-up and swaps the toggle
        // arrow to its enabled or disabled image. updateButtonStates relies on this when it
        // mirrors renderButton's state.
        formatDropDown = new DropDown( renderButton, content )
        {

            @Override
            public void setEnabled( boolean enabled )
            {
                // hide drop down if enable state changes
                formatDropDown.setExpanded( false );
                super.setEnabled( enabled );
                setToggleIcon( RepositoryBrowserModule.createImageReference( enabled ? "navi_down.gif"
                    : "navi_down_disabled.gif" ) );
            }

        };
        // All three toggle icons start as the enabled arrow; the overridden setEnabled later
        // replaces only the normal toggle icon.
        formatDropDown.setToggleIcon( RepositoryBrowserModule.createImageReference( "navi_down.gif" ) );
        formatDropDown.setToggleRolloverIcon( RepositoryBrowserModule.createImageReference( "navi_down.gif" ) );
        formatDropDown.setTogglePressedIcon( RepositoryBrowserModule.createImageReference( "navi_down.gif" ) );
        formatDropDown.setPopUpAlwaysOnTop( true );
        formatDropDown.setStyleName( "repositorybrowser.toolbar" );
        addComponent( formatDropDown );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFolderSelected( RepositoryFolder folder )
    {
        // This method does not clear currentResource, so the previously selected entry still
        // counts until onResourceSelected is called again.
        currentRepository = folder;
        updateButtonStates();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourceSelected( RepositoryItem item )
    {
        currentResource = item;
        updateButtonStates();
    }

    /**
     * Enables or disables the buttons according to the selected entries.
     */
    private void updateButtonStates()
    {
		int itemRights = 0;
		boolean isSearch = false;
        // isSearch is taken from the selected folder before it is replaced. When no folder or a
        // SearchRepository is selected and an entry is selected, the entry's parent folder is used
        // for the rights and folder checks.
        RepositoryFolder currentFolder = currentRepository;
        if( currentFolder instanceof SearchRepository )
        {
			isSearch = true;
        }
        if( ( currentFolder == null || currentFolder instanceof SearchRepository ) && currentResource != null )
        {
            currentFolder = currentResource.getParent();
        }
        if( currentFolder != null && currentResource != null )
        {
			// The returned value is read as a bit mask: 1 allows rendering, 2 allows rename,
			// delete, move and tag editing, and 4 allows download and duplicate. With 6 on a
			// public entry, all of these except rendering are enabled; with 0, none are.
			itemRights = currentFolder.getItemIndex( currentResource.getName() );
        }
        boolean isHiddenFolder = currentFolder == null ? false : currentFolder.isHidden();
		boolean isPublicItem = false;
		try
		{
			// A PermissionDeniedException leaves isPublicItem false, which disables every entry
			// button.
			isPublicItem = currentResource == null ? false : currentResource.isPublic();
		}
		catch( PermissionDeniedException e )
		{
            // the resource is not allowed => disable all actions
		}

		// the actions depend on the permission bits of the selected item
		newButton.setEnabled( currentFolder != null && !isSearch && isHiddenFolder && currentFolder.isEmpty() );
		downloadButton.setEnabled( isPublicItem && ( itemRights & 4 ) > 0 );
		renameButton.setEnabled( isPublicItem && ( itemRights & 2 ) > 0 );
		deleteButton.setEnabled( isPublicItem && ( itemRights & 2 ) > 0 );
		duplicateButton.setEnabled( isPublicItem && ( itemRights & 4 ) > 0 );
		moveButton.setEnabled( isPublicItem && ( itemRights & 2 ) > 0 );
		// Refresh and search need only a folder; while results are shown with nothing selected,
		// the SearchRepository itself counts, so both stay enabled.
		refreshButton.setEnabled( currentFolder != null );
		searchButton.setEnabled( currentFolder != null );
		tagButton.setEnabled( isPublicItem && ( itemRights & 2 ) > 0 );
		// Rendering also requires an entry whose name passes AbstractRepositoryItem.reportFilter;
		// the name is wrapped in a File only for that filter.
		renderButton.setEnabled( isPublicItem && ( itemRights & 1 ) > 0
				&& currentResource != null && AbstractRepositoryItem.reportFilter.accept( new File( currentResource.getName() ) ) );
		// Must come after the renderButton update, since it copies renderButton's new state.
		formatDropDown.setEnabled( renderButton.isEnabled() );
        if( viewSelector != null )
        {
            viewSelector.setEnabled( currentFolder != null );
        }
    }

    /**
     * Creates the view selector and shows the first view.
     */
    public void buildViewSelector()
    {
        // Expects at least one view, because the first one is selected; an empty array would throw
        // ArrayIndexOutOfBoundsException.
        viewSelector = new SelectFieldEx( viewModel.getViews() );
        addField( viewSelector );
        viewSelector.setSelectedItem( viewModel.getViews()[0] );
        viewSelector.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                applyViewSelection();
            }
        } );
        // The listener is added after setSelectedItem, so the initial choice is applied by this
        // direct call.
        applyViewSelection();
    }
}
