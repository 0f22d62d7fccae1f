/*
 * Assembles the repository browser's main area and swaps which of its two views fills the lower
 * part. The constructor registers the pane as a list listener on the shared
 * RepositoryBrowserState, creates both views, then builds nested split panes. The toolbar sits on
 * top, a resizable split holds the report details pane, and viewSplit holds the search toolbar
 * plus whichever view showView installed. List events from the controller move viewSplit's
 * separator to reveal or hide the search toolbar. The pane also builds the export format menu
 * items and a modal export dialog that reuses them.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenInBrowserListener;
import com.inet.remote.gui.modules.repositorybrowser.properties.ReportDetailsPane;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchToolbar;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

import echopointng.LabelEx;
import echopointng.MenuItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * The content pane of the repository browser with the toolbar, the details pane and the switchable views.
 */
public class BrowserContentPane extends ContentPane implements ResourceListListener
{
    /**
     * Filled once by createViews with exactly two views and returned unchanged by getViews.
     */
    private BrowserView[] views;

    /**
     * The view whose content pane currently sits in viewSplit. It is null until showView first
     * runs, and folder and selection calls are dropped while it is null.
     */
    private BrowserView currentView;

    private final RepositoryBrowserState controller;

    private MessageBundle messages;

    /**
     * Lower split whose first child is the search toolbar and whose second child is the current
     * view's content pane. Its separator position decides how much space the search toolbar gets.
     */
    private SplitPane viewSplit;

    /**
     * @param controller the repository controller state
     * @param messages with the i18n text
     */
    public BrowserContentPane( RepositoryBrowserState controller, MessageBundle messages )
    {
        this.controller = controller;
        // Registered before the views exist, so list events reach this pane; DetailView registers
        // itself on the same controller as well.
        this.controller.addListListener( this );
        this.messages = messages;

        // views is filled before buildLayout hands this pane to the toolbar and calls its
        // initViewSelector.
        createViews(); // two views
        buildLayout();
    }

    /**
     * Build the layout.
     */
    private void buildLayout()
    {
        Extent splitToolbarHeight = new Extent( 34, Extent.PX );
        // Fixed 34 px region for the toolbar, with the remaining space going to leftSplit.
        SplitPane toolbarSplit = new SplitPane( 5, splitToolbarHeight );
        add( toolbarSplit );

        ResourceToolbar toolbar = new ResourceToolbar( controller, this, messages );
        toolbarSplit.add( toolbar );
        Extent splitLeftHeight = new Extent( 225, Extent.PX );
        // Resizable split with the details pane in a 225 px first region, searchSplit in the rest,
        // and a 2 px separator.
        SplitPane leftSplit = new PreventSelectionSplitPane();
        leftSplit.setOrientation( 4 );
        leftSplit.setSeparatorPosition( splitLeftHeight );
        leftSplit.setStyleName( "repositorybrowser.splitpane" );
        leftSplit.setResizable( true );
        leftSplit.setSeparatorWidth( new Extent( 2 ) );
        toolbarSplit.add( leftSplit );
        ReportDetailsPane reportDetailsPane = new ReportDetailsPane( controller, messages );
        leftSplit.add( reportDetailsPane );

        Extent splitSearchHeight = new Extent( 0, Extent.PX );
        // Starts with a 0 px separator so the search toolbar is hidden until onResourcesChanged
        // widens it to 32.
        viewSplit = new SplitPane( 5, splitSearchHeight );
        SplitPane searchSplit = viewSplit;
        searchSplit.add( new SearchToolbar( controller, messages ) );
        leftSplit.add( searchSplit );

        toolbar.initViewSelector();
    }

    private void createViews()
    {
        views = new BrowserView[2];
        views[0] = new DetailView( controller, messages, this );
        views[1] = new ResourceListView( controller, messages, this );
    }

    /**
     * Show one of the available views in the text bottom area.
     * 
     * @param view that will be visible
     * @see BrowserContentPane#getViews()
     */
    public void showView( BrowserView view )
    {
        // Choosing the current view again returns early, so its pane is not removed and re-added.
        // view must not be null, because equals is called on it.
        if( view.equals( currentView ) )
        {
            return;
        }

        // Null only on the first call, when viewSplit holds just the search toolbar.
        if( currentView != null )
        {
            viewSplit.remove( currentView.getContentPane() );
        }
        currentView = view;
        // getContentPane may build the view lazily. DetailView, for example, creates its table
        // here, so its table exists only after it has been shown once.
        viewSplit.add( currentView.getContentPane() );
    }

    /**
     * Reload the given folder in the current view.
     * 
     * @param folder to reload
     */
    public void folderChanged( CCFolder folder )
    {
        // Events that arrive before any view is shown are ignored, not queued.
        if( currentView != null )
        {
            currentView.reloadFolder( folder );
        }
    }

    /**
     * Select the given resource in the current view.
     * 
     * @param resource to select
     */
    public void resourceSelected( CCResource resource )
    {
        if( currentView != null )
        {
            currentView.resourceSelected( resource );
        }
    }

    /**
     * Get all available views.
     * 
     * @return the views
     */
    public BrowserView[] getViews()
    {
        return views;
    }

    @Override
    public void onResourcesChanged( List<CCResource> resources )
    {
        // A new resource list opens the separator to 32 px, which shows the search toolbar above
        // the view.
        viewSplit.setSeparatorPosition( new Extent( 32 ) );
    }

    @Override
    public void onRefresh()
    {
        // A refresh collapses the separator back to 0 px and hides the search toolbar again.
        viewSplit.setSeparatorPosition( new Extent( 0 ) );
    }

    /**
     * Create a list of menu entries for all supported export formats.
     * 
     * @return list of format menu entries
     */
    public ArrayList<MenuItem> createFormatMenu()
    {
        // LinkedHashMap keeps insertion order, so menu items appear in the order put here. Each
        // key is the format code given to the item's listener and each value is its translated
        // label.
        LinkedHashMap<String, String> formats = new LinkedHashMap<String, String>();
        formats.put( "java", messages.getMsg( "format.java" ) );
        formats.put( "pdf", messages.getMsg( "format.pdf" ) );
        formats.put( "rtf", messages.getMsg( "format.rtf" ) );
        formats.put( "ps", messages.getMsg( "format.ps" ) );
        formats.put( "htm", messages.getMsg( "format.htm" ) );
        formats.put( "xls", messages.getMsg( "format.xls" ) );
        formats.put( "ods", messages.getMsg( "format.ods" ) );
        formats.put( "xml", messages.getMsg( "format.xml" ) );
        formats.put( "csv", messages.getMsg( "format.csv" ) );
        formats.put( "txt", messages.getMsg( "format.txt" ) );
        formats.put( "jpg", messages.getMsg( "format.jpg" ) );
        formats.put( "png", messages.getMsg( "format.png" ) );
        formats.put( "bmp", messages.getMsg( "format.bmp" ) );
        formats.put( "svg", messages.getMsg( "format.svg" ) );
        formats.put( "gif", messages.getMsg( "format.gif" ) );

        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        // Every call creates new MenuItem and listener objects, so createExportWindow can add its
        // own close listener without touching other menus.
        for( String format : formats.keySet() )
        {
            MenuItem item = new MenuItem( formats.get( format ) );
            item.setStyleName( "repositorybrowser.dropdownentry" );
            item.addActionListener( new OpenInBrowserListener( controller, messages, format ) );
            items.add( item );
        }
        return items;
    }

    /**
     * The dialog that let's the user select the format to be exported or shown in browser.
     * 
     * @return the modal export window
     */
    public WindowPane createExportWindow()
    {

        // File format selection
        final int cellWidth = 140;
        // The window is 466 by 210 px. Three 140 px columns take 420 px of the width.
        final int width = 466;
        final int height = 80 + 130;
        final WindowPane window = new WindowPane( messages.getMsg( "render.res.title" ), new Extent( width, Extent.PX ),
            new Extent( height, Extent.PX ) );
        // Shared close listener, added to each format item after its format listener, so choosing
        // a format also closes the dialog.
        ActionListener closerListener = new ActionListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                window.userClose();
            }
        };
        // Modal, so the rest of the application's UI cannot be used until the window closes.
        window.setModal( true );

        ContentPane content = new ContentPane();
        content.setInsets( new Insets( 5, 5 ) );
        window.add( content );

        Grid buttongrid = new Grid( 3 );
        buttongrid.setWidth( new Extent( 3 * cellWidth, Extent.PX ) );
        buttongrid.setColumnWidth( 0, new Extent( cellWidth, Extent.PX ) );
        buttongrid.setColumnWidth( 1, new Extent( cellWidth, Extent.PX ) );
        buttongrid.setColumnWidth( 2, new Extent( cellWidth, Extent.PX ) );
        content.add( buttongrid );

        // Spans all three columns so the heading takes a full row and the format items fill rows
        // of three below it.
        GridLayoutData data = new GridLayoutData();
        data.setColumnSpan( 3 );

        LabelEx fileFormatLabel = new LabelEx( messages.getMsg( "render.res.selection" ) );
        fileFormatLabel.setStyleName( "bold" );
        fileFormatLabel.setWidth( new Extent( cellWidth - 50, Extent.PERCENT ) );
        fileFormatLabel.setIntepretNewlines( true );
        fileFormatLabel.setInsets( new Insets( 0, 5 ) );
        fileFormatLabel.setLayoutData( data );
        buttongrid.add( fileFormatLabel );

        // The 15 format items fill five rows of three.
        ArrayList<MenuItem> formatItems = createFormatMenu();
        for( MenuItem item : formatItems )
        {
            item.addActionListener( closerListener );
            buttongrid.add( item );
        }

        // The caller adds the window to a component; DetailView uses the browser's grandparent or
        // its own content pane.
        return window;
    }

}
