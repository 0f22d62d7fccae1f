/*
 * Shows the bar above a repository search result list: a result count, a "search in" scope choice
 * between the whole repository and the current folder, and a close button. The bar listens for
 * list changes from the controller. onItemsChanged recomputes the count and the scope buttons from
 * the current folder and from the SearchQuery stored in the application context under
 * "repositorysearch". Clicking a scope button adds or removes a location child query on that
 * shared query, hands it to the SearchResultNode, re-runs the search and then swaps which button
 * is disabled. The disabled button marks the scope in effect.
 */
package com.inet.remote.gui.modules.repositorybrowser.search;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryListListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.SearchAction;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;

import echopointng.LabelEx;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;

import org.apache.lucene.queryParser.QueryParser;

/**
 * The search toolbar shows the search results and helps navigating.
 */
public class SearchBar extends ContentPane implements RepositoryListListener, ActionListener
{
    private static final long serialVersionUID = -7556879952990195921L;

    private final RepositoryBrowserState controller;

    private Label resultLabel;

    private Button storeButton;

    private Button folderButton;

    private LabelEx searchInLabel;

    private final MessageBundle messages;

    /**
     * Create new instance of this component.
     *
     * @param controller the repository controller
     * @param messages the current message bundle
     */
    public SearchBar( RepositoryBrowserState controller, MessageBundle messages )
    {
        this.messages = messages;
        this.setStyleName( "template.spacing" );
        this.controller = controller;
        // Registering as a list listener makes onItemsChanged run for every new result list, which
        // keeps the count and scope buttons current.
        controller.addListListener( this );

        buildToolbar();
    }

    /**
     * Build a single toolbar for this browser.
     */
    private void buildToolbar()
    {
        ContentPane toolbar = new ContentPane();
        toolbar.setStyleName( "repositorybrowser.toolbar" );
        add( toolbar );

        // The three columns hold the result label, the right-aligned scope row and the close
        // button in a fixed 25 pixel column.
        Grid toolbarGrid = new Grid( 3 );
        toolbarGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        toolbarGrid.setColumnWidth( 2, new Extent( 25, Extent.PX ) );
        toolbarGrid.setInsets( new Insets( 5, 2 ) );
        resultLabel = new Label( "" );
        toolbarGrid.add( resultLabel );

        Row toolRow = new Row();
        // This layout data object is shared by the scope row and the close button, so both are
        // right aligned.
        GridLayoutData gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_RIGHT );
        toolRow.setLayoutData( gld );
        toolRow.setCellSpacing( new Extent( 5 ) );
        toolRow.setInsets( new Insets( 10, 0 ) );
        toolbarGrid.add( toolRow );

        searchInLabel = new LabelEx( messages.getMsg( "gui.label.searchin" ) );
        searchInLabel.setLineWrap( false );
        toolRow.add( searchInLabel );

        storeButton = new Button( "", RepositoryBrowserModule.getImageReference( "repository_16_disabled.gif" ) );
        storeButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "repository_16.gif" ) );
        storeButton.setStyleName( "repositorybrowser.searchbarFolder" );
        storeButton.setLineWrap( false );
        // Both scope buttons use this class's actionPerformed, which tells them apart by event
        // source.
        storeButton.addActionListener( this );
        toolRow.add( storeButton );
        folderButton = new Button( "", RepositoryBrowserModule.getImageReference( "folder_16_disabled.gif" ) );
        folderButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "folder_16.gif" ) );
        folderButton.setStyleName( "repositorybrowser.searchbarFolder" );
        folderButton.setLineWrap( false );
        folderButton.addActionListener( this );
        toolRow.add( folderButton );

        Button actionButton = new Button( RepositoryBrowserModule.getImageReference( "close_16.gif" ) );
        actionButton.setStyleName( "repositorybrowser.toolbar" );
        actionButton.setToolTipText( messages.getMsg( "gui.label.closesearch" ) );
        actionButton.setLayoutData( gld );
        actionButton.setRolloverIcon( RepositoryBrowserModule.getImageReference( "close_16_hover.gif" ) );
        actionButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Closing the search does nothing locally; it only asks the controller for a list
                // refresh notification.
                controller.notifyListRefresh();
            }

        } );
        toolbarGrid.add( actionButton );

        toolbar.add( toolbarGrid );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemsChanged( List<BaseResource> content )
    {
        // A null result list is counted as zero results.
        int count = 0;
        if( content != null )
        {
            count = content.size();
        }

        // The singular message uses its own key. A count of 1 looks up
        // "gui.label.searchresultOne", while 3 looks up "gui.label.searchresult" with 3 as its
        // argument.
        resultLabel.setText( messages.getMsg( "gui.label.searchresult" + ( count == 1 ? "One" : "" ), count ) );

        Folder currentRepository = controller.getRepository();
        // While results are shown, the current folder is a SearchResultNode whose name, parent and
        // repository are null. It is unwrapped to the folder the search started from.
        if( currentRepository instanceof SearchResultNode )
        {
            currentRepository = ( (SearchResultNode)currentRepository ).getOrigin();
        }

        // Without an origin folder, or when the root folder's moveTo call returns true, all scope
        // controls are hidden and disabled.
        if( currentRepository == null || currentRepository.getRepository().getRootFolder().moveTo( currentRepository ) )
        {
            folderButton.setEnabled( false );
            folderButton.setVisible( false );
            storeButton.setEnabled( false );
            storeButton.setVisible( false );
            searchInLabel.setEnabled( false );
            searchInLabel.setVisible( false );
        }
        else
        {
            // forceEnable stays true only when no child query's string contains "location:", which
            // means the search covers the whole repository. In that case the folder button is
            // enabled and the store button is disabled to mark the repository scope.
            boolean forceEnable = true;
            Object obj = ApplicationInstance.getActive().getContextProperty( "repositorysearch" ); //$NON-NLS-1$
            if( obj instanceof SearchQuery )
            {
                SearchQuery currentQuery = (SearchQuery)obj;
                for( SearchQuery child : new ArrayList<SearchQuery>( currentQuery.getChildren() ) )
                {
                    if( child.getSearchString().contains( "location:" ) )
                    {
                        forceEnable = false;
                        break;
                    }
                }
            }
            folderButton.setEnabled( forceEnable );
            folderButton.setVisible( true );
            // A folder with a parent is shown as ".../" plus its name, for example ".../sales"; a
            // folder without a parent shows as "/" plus its name.
            folderButton.setText( ( currentRepository.getParent() != null ? ".../" : "/" ) + currentRepository.getName() );
            storeButton.setText( currentRepository.getRepository().getRootFolder().getName() );
            storeButton.setEnabled( !forceEnable );
            storeButton.setVisible( true );
            searchInLabel.setEnabled( true );
            searchInLabel.setVisible( true );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRefresh()
    {
        // nothing to do here...
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent arg0 )
    {
        // The click is ignored unless the context holds a SearchQuery. That same query object is
        // changed in place below.
        Object obj = ApplicationInstance.getActive().getContextProperty( "repositorysearch" ); //$NON-NLS-1$
        SearchQuery currentQuery = null;
        if( obj instanceof SearchQuery )
        {
            currentQuery = (SearchQuery)obj;
            if( storeButton.equals( arg0.getSource() ) )
            {
                // The store button removes all location filters, while the folder button adds a
                // filter for the current folder.
                updateLocationFilter( currentQuery, false );
            }
            else if( folderButton.equals( arg0.getSource() ) )
            {
                updateLocationFilter( currentQuery, true );
            }
            // The search is re-run only when the list currently shows results; the node receives
            // the changed query before SearchAction runs.
            if( controller.getRepository() instanceof SearchResultNode )
            {
                SearchResultNode srn = (SearchResultNode)controller.getRepository();
                srn.setQuery( currentQuery );

                SearchAction sa = new SearchAction( controller, messages );
                sa.actionPerformed( new ActionEvent( srn, null ) );
            }
            // After the search, the clicked button is disabled and the other one enabled, matching
            // the state onItemsChanged derives from the query.
            if( storeButton.equals( arg0.getSource() ) )
            {
                storeButton.setEnabled( false );
                folderButton.setEnabled( true );
            }
            else if( folderButton.equals( arg0.getSource() ) )
            {
                folderButton.setEnabled( false );
                storeButton.setEnabled( true );
            }
        }
    }

    /**
     * Adds a location filter for the current folder to the query, or removes all location filters from it.
     *
     * @param sq the query to update
     * @param selectedFolder true to restrict the search to the current folder, false to search the whole repository
     */
    private void updateLocationFilter( SearchQuery sq, boolean selectedFolder )
    {
        // A null query is left untouched.
        if( sq != null )
        {
            if( selectedFolder )
            {
                Folder currentRepository = controller.getRepository();
                if( currentRepository instanceof SearchResultNode )
                {
                    currentRepository = ( (SearchResultNode)currentRepository ).getOrigin();
                }
                if( currentRepository != null )
                {
                    SearchQuery sQuery = new SearchQuery();
                    // The folder's path relative to its repository is given a leading slash, so
                    // "reports/sales" becomes "/reports/sales".
                    String path = PathUtils.relativePath( currentRepository.getRepository(), currentRepository.getUri() );
                    if( !path.startsWith( "/" ) )
                    {
                        path = "/" + path;
                    }
                    if( path.length() > 0 )
                    {
                        // A trailing slash and a final "*" make the value a prefix match on
                        // everything under the folder. Reserved query characters are escaped by
                        // QueryParser, and spaces are escaped separately.
                        path = QueryParser.escape( path.endsWith( "/" ) ? path : path + "/" );
                        sQuery.addField( "location", path.replace( " ", "\\ " ) + "*" );
                        sq.addChild( sQuery );
                    }
                }
            }
            else
            {
                // The children are iterated over a copy because matching children are removed from
                // the live list. Every child whose search string contains "location:" is dropped,
                // along with any other fields it holds.
                for( SearchQuery child : new ArrayList<SearchQuery>( sq.getChildren() ) )
                {
                    if( child.getSearchString().contains( "location:" ) )
                    {
                        sq.removeChild( child );
                    }
                }
            }
        }
    }

}
