/*
 * Builds the browser's top-level layout: a toolbar above a resizable split whose left side is the
 * properties pane and whose right side stacks the search bar over the current view page. The
 * constructor creates two pages, a detail table and a preview panel, before the layout. showPage
 * swaps which page's pane sits under the search bar, and reloadFolder and selectFile forward to
 * that page only. List callbacks show or hide the search bar by moving a split separator. It also
 * builds the download format menu and a modal dialog that offers the same formats.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryListListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.OpenReportWindowAction;
import com.inet.remote.gui.modules.repositorybrowser.properties.PropertiesPane;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchBar;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

import echopointng.LabelEx;
import echopointng.MenuItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

/**
 * The top-level component of the repositorybrowser. Displays resources in the repository in the available views.
 * Contains the views and the toolbar.
 */
public class ResourceViewModel extends ContentPane implements RepositoryListListener
{

    private static final long serialVersionUID = 8130470065447903517L;

    // the controller of the complete viewer
    private final RepositoryBrowserState controller;

    /**
     * Stays null until showPage runs; until then reloadFolder and selectFile do nothing.
     */
    private ViewItem currentPage;

    /**
     * Fixed two entries, built once in createPages.
     */
    private ViewItem[] pages;

    private MessageBundle messages;

    /**
     * Holds the search bar first and the current page second; its separator position controls how
     * much room the search bar gets.
     */
    private SplitPane contentSplit;

    /**
     * Creates a new instance.
     * 
     * @param controller the controller
     * @param messages the messages
     */
    public ResourceViewModel( RepositoryBrowserState controller, MessageBundle messages )
    {
        this.controller = controller;
        controller.addListListener( this );
        this.messages = messages;
        // Pages are created before the layout; each page registers itself with the controller in
        // its own constructor.
        createPages();
        buildUi();
    }

    private void buildUi()
    {
        // toolbar on top; below it the properties pane above the search bar and the current page
        SplitPane vertical = new SplitPane( 5, new Extent( 34, Extent.PX ) );
        // The toolbar gets a fixed 34 px area above the rest.
        add( vertical );

        ResourceToolbar toolbar = new ResourceToolbar( controller, this, messages );
        vertical.add( toolbar );

        SplitPane contentPane = new PreventSelectionSplitPane();
        contentPane.setOrientation( 4 );
        // The properties pane starts at 225 px and the user can drag the separator.
        contentPane.setSeparatorPosition( new Extent( 225, Extent.PX ) );
        contentPane.setStyleName( "repositorybrowser.splitpane" );
        contentPane.setResizable( true );
        contentPane.setSeparatorWidth( new Extent( 2 ) );
        vertical.add( contentPane );

        contentPane.add( new PropertiesPane( controller, messages ) );
        // The separator starts at 0 px, so the search bar takes no room until onItemsChanged moves
        // it.
        contentSplit = new SplitPane( 5, new Extent( 0, Extent.PX ) );
        // holds the search bar and the currently shown page
        contentSplit.add( new SearchBar( controller, messages ) );
        contentPane.add( contentSplit );

        toolbar.createFolderSelect();
    }

    private void createPages()
    {
        // Index 0 is the detail table and index 1 the preview panel.
        pages = new ViewItem[2];
        pages[0] = new DetailView( controller, messages, this );
        pages[1] = new RepositoryPreviewPanel( controller, messages, this );
    }

    /**
     * Shows a page.
     * 
     * @param page the page
     */
    public void showPage( ViewItem page )
    {
        // Page must not be null. Showing the page that is already current does nothing, so its
        // pane is never added twice.
        if( page.equals( currentPage ) )
        {
            return;
        }
        if( currentPage != null )
        {
            // Removing the old pane keeps contentSplit at the search bar plus one page.
            contentSplit.remove( currentPage.getContentPane() );
        }
        currentPage = page;
        // The page's pane is built on this first call, which is what lets DetailView's
        // setRepository and selectDocument work afterwards.
        contentSplit.add( currentPage.getContentPane() );
    }

    /**
     * Reloads the given folder.
     * 
     * @param folder the folder
     */
    public void reloadFolder( Folder folder )
    {
        if( currentPage != null )
        {
            currentPage.setRepository( folder );
        }
    }

    /**
     * Selects the given file.
     * 
     * @param doc the file
     */
    public void selectFile( Resource2 doc )
    {
        if( currentPage != null )
        {
            currentPage.selectDocument( doc );
        }
    }

    /**
     * Gets the available pages.
     * 
     * @return the pages
     */
    public ViewItem[] getPages()
    {
        return pages;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemsChanged( List<BaseResource> resources )
    {
        // 32 px makes room for the search bar while an item list is shown; onRefresh sets it back
        // to 0 to hide it again.
        contentSplit.setSeparatorPosition( new Extent( 32 ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRefresh()
    {
        contentSplit.setSeparatorPosition( new Extent( 0 ) );
    }

    /**
     * Creates the menu that controls the download format.
     * 
     * @return a list with {@link MenuItem}, one for each format.
     */
    public ArrayList<MenuItem> createFormatMenu()
    {
        // LinkedHashMap keeps insertion order, so the 14 entries become menu items in exactly this
        // order; the key goes to the action and the value is the label.
        LinkedHashMap<String, String> formats4 = new LinkedHashMap<String, String>();
        formats4.put( "", messages.getMsg( "format.java" ) );
        formats4.put( "pdf", messages.getMsg( "format.pdf" ) );
        formats4.put( "rtf", messages.getMsg( "format.rtf" ) );
        formats4.put( "ps", messages.getMsg( "format.ps" ) );
        formats4.put( "htm", messages.getMsg( "format.htm" ) );
        formats4.put( "xls", messages.getMsg( "format.xls" ) );
        formats4.put( "xml", messages.getMsg( "format.xml" ) );
        formats4.put( "csv", messages.getMsg( "format.csv" ) );
        formats4.put( "txt", messages.getMsg( "format.txt" ) );
        formats4.put( "jpg", messages.getMsg( "format.jpg" ) );
        formats4.put( "png", messages.getMsg( "format.png" ) );
        formats4.put( "bmp", messages.getMsg( "format.bmp" ) );
        formats4.put( "svg", messages.getMsg( "format.svg" ) );
        formats4.put( "gif", messages.getMsg( "format.gif" ) );

        ArrayList<MenuItem> items = new ArrayList<MenuItem>();
        for( String format : formats4.keySet() )
        {
            MenuItem formatItem = new MenuItem( formats4.get( format ) );
            formatItem.setStyleName( "repositorybrowser.dropdownentry" );
            // Each item gets its own action bound to that entry's key.
            formatItem.addActionListener( new OpenReportWindowAction( controller, messages, format ) );
            items.add( formatItem );
        }

        return items;
    }

    /**
     * Creates a modal dialog for choosing the format in which the document is rendered.
     * 
     * @return the dialog
     */
    public WindowPane createRenderDialog()
    {
        // A 466 by 210 pixel window titled from the message bundle.
        final WindowPane window = new WindowPane( messages.getMsg( "render.res.title" ), new Extent( 466 ),
                                                  new Extent( 210 ) );

        // Closes the dialog; it is attached to every format entry below.
        ActionListener al = new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                window.userClose();
            }
        };

        window.setModal( true );

        ContentPane cp = new ContentPane();
        cp.setInsets( new nextapp.echo2.app.Insets( 5, 5 ) );
        window.add( cp );

        // Three columns of 140 px add up to the 420 px grid width.
        Grid report = new Grid( 3 );
        report.setWidth( new Extent( 420, Extent.PX ) );

        report.setColumnWidth( 0, new Extent( 140, Extent.PX ) );
        report.setColumnWidth( 1, new Extent( 140, Extent.PX ) );
        report.setColumnWidth( 2, new Extent( 140, Extent.PX ) );
        cp.add( report );

        GridLayoutData gl = new GridLayoutData();
        // Spanning all 3 columns puts the info label alone on the first row.
        gl.setColumnSpan( 3 );

        LabelEx info = new LabelEx( messages.getMsg( "render.res.selection" ) );
        info.setStyleName( "bold" );
        info.setWidth( new Extent( 90, Extent.PERCENT ) );
        info.setIntepretNewlines( true );
        info.setInsets( new nextapp.echo2.app.Insets( 0, 5 ) );
        info.setLayoutData( gl );
        report.add( info );

        // Each entry keeps the OpenReportWindowAction that createFormatMenu gave it and also gets
        // the close listener, so picking a format also closes the dialog. The 14 entries fill four
        // rows of three and a last row of two.
        for( MenuItem format : createFormatMenu() )
        {
            format.addActionListener( al );
            report.add( format );
        }

        return window;
    }

}
