/*
 * Toolbar shown above search results: a status text with the number of hits, a pair of scope
 * buttons that switch the search between the whole repository and the current folder, and a button
 * that asks the browser state to refresh its listeners. The search query is read from the
 * "repositorysearch" context property of the active application instance, and the folder scope is
 * stored as a child query that has a location field. onResourcesChanged, called by the browser
 * state with each new result list, works out the active scope from that query. actionPerformed
 * edits the query, reruns the search through SearchAction and flips which scope button is enabled.
 */
package com.inet.remote.gui.modules.repositorybrowser.search;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.SearchAction;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.virtual.VirtualFolder;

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

public class SearchToolbar extends ContentPane implements ResourceListListener, ActionListener
{
    private final RepositoryBrowserState browser;

    private Label statusLabel;

    private Button repositoryButton;

    private Button folderButton;
    
    private LabelEx searchInLabel;

    private final MessageBundle messages;

    /**
     * Registers with the browser state for result-list changes, then builds the widgets.
     */
    public SearchToolbar( RepositoryBrowserState browser, MessageBundle messages )
    {
        this.messages = messages;
        this.setStyleName( "template.spacing" );
        this.browser = browser;
        browser.addListListener( this );

        buildToolbar();
    }

    private void buildToolbar()
    {
        ContentPane tbcp = new ContentPane();
        tbcp.setStyleName( "repositorybrowser.toolbar" );
        add( tbcp );

        // Three columns: status text, right-aligned scope buttons, and a 25-pixel column for the
        // close button.
        Grid toolbarGrid = new Grid( 3 );
        toolbarGrid.setWidth( new Extent( 100, Extent.PERCENT ) );
        toolbarGrid.setColumnWidth( 2, new Extent( 25, Extent.PX ) );
        toolbarGrid.setInsets( new Insets( 5, 2 ) );

        // status label
        statusLabel = new Label( "" );
        toolbarGrid.add( statusLabel );

        Row buttonsRow = new Row();
        GridLayoutData gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_RIGHT );
        buttonsRow.setLayoutData( gld );
        buttonsRow.setCellSpacing( new Extent( 5 ) );
        buttonsRow.setInsets( new Insets( 10, 0 ) );
        toolbarGrid.add( buttonsRow );

        // search in: label
        searchInLabel = new LabelEx( messages.getMsg( "gui.label.searchin" ) );
        searchInLabel.setLineWrap( false );
        
        buttonsRow.add( searchInLabel );
        
        // repository button
        repositoryButton = new Button( "", RepositoryBrowserModule.getImageReference( "repository_16_disabled.gif" ) );
        repositoryButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "repository_16.gif" ) );
        repositoryButton.setStyleName( "repositorybrowser.searchbarFolder" );
        repositoryButton.setLineWrap( false );
        repositoryButton.addActionListener( this );
        buttonsRow.add( repositoryButton );
        
        // folder button
        folderButton = new Button( "", RepositoryBrowserModule.getImageReference( "folder_16_disabled.gif" ) );
        folderButton.setDisabledIcon( RepositoryBrowserModule.getImageReference( "folder_16.gif" ) );
        folderButton.setStyleName( "repositorybrowser.searchbarFolder" );
        folderButton.setLineWrap( false );
        folderButton.addActionListener( this );
        buttonsRow.add( folderButton );
        
        
        // close search button
        Button closeSearchButton = new Button( RepositoryBrowserModule.getImageReference( "close_16.gif" ) );
        closeSearchButton.setStyleName( "repositorybrowser.toolbar" );
        closeSearchButton.setToolTipText( messages.getMsg( "gui.label.closesearch" ) );
        // Reuses the right-aligned layout data of the buttons row.
        closeSearchButton.setLayoutData( gld );
        closeSearchButton.setRolloverIcon( RepositoryBrowserModule.getImageReference( "close_16_hover.gif" ) );
        closeSearchButton.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Its only effect here is to ask the shared browser state to refresh its
                // listeners.
                browser.refreshListeners();
            }
        } );
        toolbarGrid.add( closeSearchButton );

        tbcp.add( toolbarGrid );
    }

    @Override
    public void onResourcesChanged( List<CCResource> resources )
    {
        int count = 0;
        if( resources != null )
        {
            count = resources.size();
        }
        // Picks the message key by count: exactly one result uses the key ending in One, any other
        // count uses the plain key, and a null list counts as zero. The count is passed as the
        // message argument.
        statusLabel.setText( messages.getMsg( "gui.label.searchresult" + ( count == 1 ? "One" : "" ), count ) );

        // Unwraps a search-result wrapper to reach the folder the search started from, because the
        // wrapper's own name and parent are null.
        CCElement folder = browser.getFolder();
        if( folder instanceof SearchResultFolder )
        {
            folder = ( (SearchResultFolder)folder ).getWrappedFolder();
        }
        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        // The null check comes first so equals is never asked about a null folder; at the
        // repository root both scopes cover the same resources, so the scope controls are hidden.
        if( folder == null || repository.getRoot().equals( folder ) )
        {
            // no folder or the root folder: hide the location buttons
            folderButton.setEnabled( false );
            folderButton.setVisible( false );
            repositoryButton.setEnabled( false );
            repositoryButton.setVisible( false );
            searchInLabel.setEnabled( false );
            searchInLabel.setVisible( false );
        }
        else
        {
            Object obj = ApplicationInstance.getActive().getContextProperty( "repositorysearch" );
            // A location child in the current query means the search is already limited to the
            // folder, so isFirstSearch becomes false; with no query in the context or no such
            // child, the search covers the repository.
            boolean isFirstSearch = true;
            if( obj instanceof SearchQuery2 )
            {
                SearchQuery2 searchQuery = (SearchQuery2)obj;
                List<SearchQuery2> children = new ArrayList<SearchQuery2>( searchQuery.getChildren() );
                for( SearchQuery2 subQuery : children )
                {
                    if( subQuery.getSearchString().contains( "location:" ) )
                    {
                        isFirstSearch = false;
                        break;
                    }
                }
            }
            // Exactly one scope button ends up enabled: the folder button while the search covers
            // the repository, the repository button while it is limited to the folder.
            folderButton.setEnabled( isFirstSearch );
            folderButton.setVisible( true );
            // E.g. a folder named sales that has a parent shows ".../sales"; a folder without a
            // parent shows "/sales".
            folderButton.setText( ( folder.getParent() != null ? ".../" : "/" ) + folder.getName() );
            repositoryButton.setText( repository.getRoot().getName() );
            repositoryButton.setEnabled( !isFirstSearch );
            repositoryButton.setVisible( true );
            searchInLabel.setEnabled( true );
            searchInLabel.setVisible( true );
        }
    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Does nothing when the context holds no SearchQuery2.
        Object obj = ApplicationInstance.getActive().getContextProperty( "repositorysearch" );
        if( obj instanceof SearchQuery2 )
        {
            SearchQuery2 searchQuery = (SearchQuery2)obj;
            if( repositoryButton.equals( e.getSource() ) )
            {
                // Repository scope removes the location filters; folder scope adds one for the
                // current folder.
                applyLocationFilter( searchQuery, false );
            }
            else if( folderButton.equals( e.getSource() ) )
            {
                applyLocationFilter( searchQuery, true );
            }
            // The edited query is stored on the wrapper and the search is rerun with the wrapper
            // as event source; when the browser isn't showing a search-result folder, the query is
            // changed but the search is not rerun.
            if(  browser.getFolder() instanceof SearchResultFolder ) {
                SearchResultFolder sFolder = (SearchResultFolder)browser.getFolder();
                sFolder.setSearchQuery( searchQuery );
                SearchAction sa = new SearchAction( browser, messages );
                sa.actionPerformed( new ActionEvent( sFolder, null ) );
            }
            // Toggles the buttons directly so the clicked scope becomes disabled, which is the
            // same state onResourcesChanged derives from the query.
            if( repositoryButton.equals( e.getSource() ) )
            {
                repositoryButton.setEnabled( false );
                folderButton.setEnabled( true );
            }
            else if( folderButton.equals( e.getSource() ) )
            {
                folderButton.setEnabled( false );
                repositoryButton.setEnabled( true );
            }
        }
    }

    /**
     * Adds a location filter for the current folder to the query, or removes all location filters.
     */
    private void applyLocationFilter( SearchQuery2 searchQuery, boolean applyLocation )
    {
        // A null query is ignored.
        if( searchQuery != null )
        {
            if( applyLocation )
            {
                CCElement folder = browser.getFolder();
                if( folder instanceof SearchResultFolder )
                {
                    folder = ( (SearchResultFolder)folder ).getWrappedFolder();
                }
                if( folder != null )
                {
                    // A virtual folder is unwrapped too, so the filter uses the path of the folder
                    // it wraps.
                    if( folder instanceof VirtualFolder )
                    {
                        folder = ( (VirtualFolder)folder ).getWrappedFolder();
                    }
                    SearchQuery2 searchQuery2 = new SearchQuery2();
                    String relativePath = folder.getRelativePath();
                    // An empty relative path adds no filter and leaves the search repository-wide.
                    // Otherwise the path gets a trailing slash, is escaped with Lucene's
                    // QueryParser.escape, has each space preceded by a backslash and ends with an
                    // asterisk, so it matches everything below that folder.
                    if( relativePath.length() > 0 )
                    {
                        searchQuery2.putField( "location",
                                QueryParser.escape( ( relativePath.endsWith( "/" ) ? relativePath : relativePath + "/" ) )
                                        .replace( " ", "\\ " ) + "*" );
                        // Added as a child, so SearchQuery2 joins it to the other criteria with
                        // AND and, because the key is location, does not escape it again.
                        searchQuery.addChild( searchQuery2 );
                    }
                }
            }
            else
            {
                // Don't use children directly, so that we can remove them without Concurrent Modification Exception
                List<SearchQuery2> children = new ArrayList<SearchQuery2>( searchQuery.getChildren() );
                for( SearchQuery2 child : children )
                {
                    // Matches any child whose rendered string contains "location:", which is how
                    // getSearchString renders a location field.
                    if( child.getSearchString().contains( "location:" ) )
                    {
                        searchQuery.removeChild( child );
                    }
                }
            }
        }
    }

}
