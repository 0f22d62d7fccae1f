/*
 * Lays out the repository browser's main area: a toolbar strip, a resizable properties panel, a
 * search bar strip and the active RepositoryView. Folder and selection requests are forwarded to
 * that view. The constructor creates one DetailView and one PreviewView, which register themselves
 * with the shared controller. setCurrentView swaps which view's pane fills the last split region.
 * A new search list widens the search bar strip and a refresh collapses it.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.FileListListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchBar;
import com.inet.remote.gui.modules.repositorybrowser.properties.ReportPropertiesPanel;
import com.inet.remote.gui.modules.repositorybrowser.toolbar.ResourceToolbar;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import java.util.List;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.SplitPane;

/**
 * This element shows the main region of the repository browser containing multiple views for a
 * resource.
 *
 */
public class ViewContainer extends ContentPane implements FileListListener
{

    private RepositoryView currentView;

    private RepositoryView[] views;

    private final RepositoryModel controller;

    private MessageBundle localizer;

    /**
     * The innermost split pane. Its first region holds the search bar and its second region the
     * current view's content pane.
     */
    private SplitPane splitPane;

    public ViewContainer( RepositoryModel controller, MessageBundle localizer )
    {
        this.controller = controller;
        controller.addListListener( this );
        this.localizer = localizer;

        // The views are created before the layout, but no view is shown until setCurrentView is
        // called.
        createViews();
        buildLayout();
    }

    private void buildLayout()
    {

        SplitPane spl = new SplitPane( 5, new Extent( 32, 1 ) );
        this.add( spl );

        // Toolbar
        ResourceToolbar toolbar = new ResourceToolbar( controller, this, localizer );

        spl.add( toolbar );

        // Center region
        SplitPane splCenter = new SplitPane( 4, new Extent( 200, 1 ) );
        splCenter.setStyleName( "repositorybrowser.splitpane" );
        splCenter.setResizable( true );
        splCenter.setSeparatorWidth( new Extent( 2 ) );
        spl.add( splCenter );

        // Properties
        ReportPropertiesPanel props = new ReportPropertiesPanel( controller, localizer );
        splCenter.add( props );

        // Starts with a zero-size first region, so the search bar takes no space until
        // onListChanged widens it.
        SplitPane splCenterV = new SplitPane( 5, new Extent( 0, 1 ) );
        splCenter.add( splCenterV );

        SearchBar searchBar = new SearchBar( controller, localizer );
        splCenterV.add( searchBar );
        this.splitPane = splCenterV;

        // Called after the whole layout is assembled; the toolbar was given this container when it
        // was created.
        toolbar.initialize();
    }

    private void createViews()
    {
        views = new RepositoryView[2];
        // create all view components
        views[0] = new DetailView( controller, localizer );
        views[1] = new PreviewView( controller, localizer );
    }

    /**
     * If the given view is already the current the view will not be switched.
     *
     * @param view
     */
    public void setCurrentView( RepositoryView view )
    {
        // Does nothing if the view equals the current one. Otherwise the old pane is removed
        // before the new one is added, and getContentPane builds that view on first use.
        if( view.equals( currentView ) )
        {
            return;
        }

        if( currentView != null )
        {
            splitPane.remove( currentView.getContentPane() );
        }

        this.currentView = view;
        splitPane.add( currentView.getContentPane() );
    }

    public void showFolder( RepositoryFolder folder )
    {
        if( currentView != null )
        {
            currentView.showFolder( folder );
        }
    }

    public void selectResource( RepositoryItem resource )
    {
        if( currentView != null )
        {
            currentView.selectResource( resource );
        }
    }

    /**
     * Returns the internal array itself, so callers see, and can change, the views this container
     * holds.
     */
    public RepositoryView[] getViews()
    {
        return views;
    }

    @Override
    public void onListChanged( List list )
    {
        // Gives the search bar region 32 pixels when a search list arrives; onRefresh sets it back
        // to 0.
        splitPane.setSeparatorPosition( new Extent( 32 ) );
    }

    @Override
    public void onRefresh()
    {
        splitPane.setSeparatorPosition( new Extent( 0 ) );
    }
}
