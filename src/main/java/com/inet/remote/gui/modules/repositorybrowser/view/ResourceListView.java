/*
 * Lays out the repository browser: a toolbar on top, a properties panel beside a vertical split,
 * and the search scope panel above whichever view is current. It creates the detail table view and
 * the preview view, swaps their content panes in showView, and forwards folder loads and resource
 * selection to the current one. Search result events open or collapse the search scope area. It
 * also builds the export format menu items and a modal render dialog that offers them.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenResourceInBrowserAction;
import com.inet.remote.gui.modules.repositorybrowser.properties.ResourceProperties;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchScopePanel;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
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
 * A view where the user can chose how he wants to see the repository.
 */
public class ResourceListView extends ContentPane implements ResourceListener
{

    /**
     * The view whose content pane is shown in splitPane; null until showView is first called, and
     * loadFolder and selectResource do nothing until then.
     */
    private PreviewView currentView;

    /**
     * Holds two entries, the detail table first and the preview panel second.
     */
    private PreviewView[] views;

    private final RepositoryBrowserState controller;

    private Msg messages;

    /**
     * Holds the search scope panel on top and the current view below; its separator position hides
     * or reveals the search panel.
     */
    private SplitPane splitPane;

    /**
     * Creates the resource list view.
     *
     * @param controller the controller used to observe user selections
     * @param messages translation resource
     */
    public ResourceListView( RepositoryBrowserState controller, Msg messages )
    {
        this.controller = controller;
        // Registered for search result events, which move the separator of splitPane.
        this.controller.addResourceListener( this );
        this.messages = messages;

        // views is filled before buildLayout, so it already exists when the toolbar built there
        // receives this pane and initViewSelector runs.
        createViews( );
        buildLayout( );
    }

    /**
     * Creates the layout of this pane
     */
    private void buildLayout( )
    {
        // The toolbar gets a 34 px strip at the top, and everything else goes below it.
        SplitPane splitMain = new SplitPane( SplitPane.ORIENTATION_VERTICAL_TOP_BOTTOM, new Extent( 34, Extent.PX ) );
        add( splitMain );

        // ToolBar
        ResourceToolbar toolbar = new ResourceToolbar( controller, this, messages );
        splitMain.add( toolbar );

        PreventSelectionSplitPane splitPaneRight = new PreventSelectionSplitPane( );
        // With right-to-left order, the first child, the properties panel, sits on the right at
        // 225 px and can be resized by the user.
        splitPaneRight.setOrientation( SplitPane.ORIENTATION_HORIZONTAL_RIGHT_LEFT );
        splitPaneRight.setSeparatorPosition( new Extent( 225, Extent.PX ) );
        splitPaneRight.setStyleName( "repositorybrowser.splitpane" );
        splitPaneRight.setResizable( true );
        splitPaneRight.setSeparatorWidth( new Extent( 2 ) );
        splitMain.add( splitPaneRight );

        // ResourceProperties
        ResourceProperties resourceProperties = new ResourceProperties( controller, messages );
        splitPaneRight.add( resourceProperties );

        // A separator at 0 px hides the search scope panel until search results arrive.
        splitPane = new SplitPane( SplitPane.ORIENTATION_VERTICAL_TOP_BOTTOM, new Extent( 0, Extent.PX ) );
        splitPane.add( new SearchScopePanel( controller, messages ) );
        splitPaneRight.add( splitPane );

        toolbar.initViewSelector( );
    }

    /**
     * Instantiates the available views
     */
    private void createViews( )
    {
        views = new PreviewView[2];
        views[0] = new DetailView( controller, messages, this );
        views[1] = new PreviewPanel( controller, messages, this );
    }

    /**
     * Removes the currently visible view and shows the passed one
     *
     * @param view PreviewView
     */
    public void showView( PreviewView view )
    {
        // Showing the current view again does nothing; view must not be null.
        if( view.equals( currentView ) )
        {
            return;
        }
        if( currentView != null )
        {
            // Only one view pane sits in splitPane at a time, under the search panel.
            splitPane.remove( currentView.getContentPane( ) );
        }
        currentView = view;
        // getContentPane builds a DetailView's UI on its first call, so a view's widgets exist
        // only after it has been shown once.
        splitPane.add( currentView.getContentPane( ) );
    }

    /**
     * Shows the passed folder in the current view.
     *
     * @param folder the folder to show
     */
    public void loadFolder( CCFolder folder )
    {
        if( currentView != null )
        {
            currentView.showFolder( folder );
        }
    }

    /**
     * Selects the passed resource within the current view.
     *
     * @param resource to select
     */
    public void selectResource( CCResource resource )
    {
        if( currentView != null )
        {
            currentView.selectResource( resource );
        }
    }

    /**
     * Gets the available views
     *
     * @return the available views
     */
    public PreviewView[] getViews( )
    {
        return views;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourcesLoaded( List<CCResource> resources )
    {
        // 32 px reveals the search scope panel while results are shown; onResourcesCleared
        // collapses it to 0 again.
        splitPane.setSeparatorPosition( new Extent( 32 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourcesCleared( )
    {
        splitPane.setSeparatorPosition( new Extent( 0 ) );
    }

    /**
     * Returns a list of menu items with export format options.
     * 
     * @return the list of export menu items for the selected resource
     */
    public ArrayList<MenuItem> createExportMenuItems( )
    {
        // A LinkedHashMap keeps insertion order, so the items appear in the order listed here. The
        // key is the format id given to the action, and the value is its localized label.
        LinkedHashMap<String, String> formats = new LinkedHashMap<String, String>( );
        formats.put( "pdf", messages.getMsg( "format.pdf" ) );
        formats.put( "rtf", messages.getMsg( "format.rtf" ) );
        formats.put( "ps", messages.getMsg( "format.ps" ) );
        formats.put( "htm", messages.getMsg( "format.htm" ) );
        formats.put( "xls", messages.getMsg( "format.xls" ) );
        formats.put( "xlsx", messages.getMsg( "format.xlsx" ) );
        formats.put( "ods", messages.getMsg( "format.ods" ) );
        formats.put( "xml", messages.getMsg( "format.xml" ) );
        formats.put( "csv", messages.getMsg( "format.csv" ) );
        formats.put( "txt", messages.getMsg( "format.txt" ) );
        formats.put( "jpg", messages.getMsg( "format.jpg" ) );
        formats.put( "png", messages.getMsg( "format.png" ) );
        formats.put( "bmp", messages.getMsg( "format.bmp" ) );
        formats.put( "svg", messages.getMsg( "format.svg" ) );
        formats.put( "gif", messages.getMsg( "format.gif" ) );
        ArrayList<MenuItem> list = new ArrayList<MenuItem>( );
        for( String id : formats.keySet( ) )
        {
            MenuItem item = new MenuItem( formats.get( id ) );
            item.setStyleName( "repositorybrowser.dropdownentry" );
            // Each item gets its own OpenResourceInBrowserAction bound to that format id.
            item.addActionListener( new OpenResourceInBrowserAction( controller, messages, id ) );
            list.add( item );
        }
        return list;
    }

    /**
     * Builds a modal window that lists the 15 export formats; choosing one runs its export action
     * and closes the window. The caller has to add the returned pane to a component, as DetailView
     * does.
     */
    public WindowPane createRenderDialog( )
    {
        final WindowPane dialog;
        dialog = new WindowPane( messages.getMsg( "render.res.title" ), new Extent( 666 ), new Extent( 230 ) );
        final ActionListener closeListener = new ActionListener( )
        {

            public void actionPerformed( ActionEvent e )
            {
                dialog.userClose( );
            }
        };

        dialog.setModal( true );
        ContentPane rootPane = new ContentPane( );
        rootPane.setInsets( new Insets( 5, 5 ) );
        dialog.add( rootPane );

        // Layout data. This lets the title span all columns.
        GridLayoutData layoutData;

        // Content pane table's layout manager.
        Grid table = new Grid( 3 );
        // Three columns of 140 px in a 620 px grid; the 15 items fill five rows under the title.
        table.setWidth( new Extent( 620, Extent.PX ) );
        table.setColumnWidth( 0, new Extent( 140, Extent.PX ) );
        table.setColumnWidth( 1, new Extent( 140, Extent.PX ) );
        table.setColumnWidth( 2, new Extent( 140, Extent.PX ) );
        rootPane.add( table );

        // Table title
        layoutData = new GridLayoutData( );
        // The title spans all three columns, so the items start on the next row.
        layoutData.setColumnSpan( 3 );
        LabelEx l = new LabelEx( messages.getMsg( "render.res.selection" ) );
        l.setStyleName( "bold" );
        l.setWidth( new Extent( 90, Extent.PERCENT ) );
        l.setIntepretNewlines( true );
        l.setInsets( new Insets( 0, 5 ) );
        l.setLayoutData( layoutData );
        table.add( l );

        // The items come fresh from createExportMenuItems, so each already carries its export
        // action; the close listener is added alongside it.
        for( MenuItem e : createExportMenuItems( ) )
        {
            e.addActionListener( closeListener );
            table.add( e );
        }
        return dialog;
    }
}
