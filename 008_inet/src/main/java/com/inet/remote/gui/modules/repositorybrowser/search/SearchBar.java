/*
 * Shows the search result bar above the report list: the number of found entries, two scope
 * buttons that switch the running search between the whole repository and the folder it started
 * in, and a close button. The bar listens to the RepositoryModel, and each list change rebuilds
 * the count text and the scope buttons. It reads the model's current folder and the SearchQuery
 * stored as the "repositorysearch" context property of the active application instance. A scope
 * click edits that shared query's location sub-query, re-runs SearchAction on the current
 * SearchRepository and flips which scope button is disabled, so the disabled one marks the active
 * scope.
 */
package com.inet.remote.gui.modules.repositorybrowser.search;

import com.inet.remote.gui.modules.repositorybrowser.FileListListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.actions.SearchAction;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.RepositoryFolder;

import echopointng.LabelEx;

import java.util.ArrayList;
import java.util.Iterator;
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
 * A toolbar on the top of the report list
 */
public class SearchBar extends ContentPane implements FileListListener, ActionListener
{

    /**
     * Shared model: it supplies the current folder, and the close button calls its fireRefresh.
     */
    private final RepositoryModel browser;

    /**
     * Empty until the first list change, when onListChanged fills in the translated result count.
     */
    private Label resultLabel;

    /**
     * Widens the search to the whole repository by removing location sub-queries; its text is the
     * repository root's name.
     */
    private Button repositoryButton;

    /**
     * Limits the search to the folder the search started in; its text is that folder's name.
     */
    private Button folderButton;

    private LabelEx searchInLabel;

    private final MessageBundle resources;


    /**
     * @param browser the model of the repository browser
     * @param resources the message resources
     */
    public SearchBar( RepositoryModel browser, MessageBundle resources )
    {
        this.resources = resources;
        setStyleName( "template.spacing" );
        this.browser = browser;
        // The listener is registered before buildToolbar runs, so buildToolbar must finish before
        // the model sends a list change, because onListChanged uses the label and buttons created
        // there.
        this.browser.addListListener( this );
        // add the toolbar
        buildToolbar();
    }

    /**
     * Lays out a three-column grid inside a styled panel: the result label, a right-aligned row
     * with the prefix label and both scope buttons, and the close button.
     */
    private void buildToolbar()
    {
        ContentPane panel = new ContentPane();
        panel.setStyleName( "repositorybrowser.toolbar" );
        add( panel );

        Grid grid = new Grid( 3 );
        grid.setWidth( new Extent( 100, Extent.PERCENT ) );

        // Column index 2 is the third cell, which holds the close button at 25 pixels; the other
        // two cells share the remaining width.
        grid.setColumnWidth( 2, new Extent( 25, Extent.PX ) );

        grid.setInsets( new Insets( 5, 2 ) );
        resultLabel = new Label( "" );
        grid.add( resultLabel );

        Row row = new Row();
        // This right-aligned layout data is reused for the close button below.
        GridLayoutData layout = new GridLayoutData();
        layout.setAlignment( Alignment.ALIGN_RIGHT );
        row.setLayoutData( layout );
        row.setCellSpacing( new Extent( 5) );
        row.setInsets( new Insets( 10, 0 ) );
        grid.add( row );
        // add description
        searchInLabel = new LabelEx( resources.getText( "gui.label.searchin" ) );
        searchInLabel.setLineWrap( false );
        row.add( searchInLabel );
        // add repository button
        repositoryButton =
            new Button( "", RepositoryBrowserModule.createImageReference( "repository_16_disabled.gif" ) );
        repositoryButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "repository_16.gif" ) );
        repositoryButton.setStyleName( "repositorybrowser.searchbarFolder" );
        repositoryButton.setLineWrap( false );
        repositoryButton.addActionListener( this );
        row.add( repositoryButton );
        // add base repository button
        folderButton = new Button( "", RepositoryBrowserModule.createImageReference( "folder_16_disabled.gif" ) );
        folderButton.setDisabledIcon( RepositoryBrowserModule.createImageReference( "folder_16.gif" ) );
        folderButton.setStyleName( "repositorybrowser.searchbarFolder" );
        folderButton.setLineWrap( false );
        folderButton.addActionListener( this );
        row.add( folderButton );

        // add close button
        Button closeButton = new Button( RepositoryBrowserModule.createImageReference( "close_16.gif" ) );
        closeButton.setStyleName( "repositorybrowser.toolbar" );
        closeButton.setToolTipText( resources.getText( "gui.label.closesearch" ) );
        closeButton.setLayoutData( layout );
        closeButton.setRolloverIcon( RepositoryBrowserModule.createImageReference( "close_16_hover.gif" ) );
        closeButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Closing leaves the query and the buttons untouched here; it only calls
                // fireRefresh on the model.
                browser.fireRefresh();
            }
        } );
        grid.add( closeButton );

        panel.add( grid );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onListChanged( List files )
    {
        // A null list counts as zero results. The message key gets the suffix One only for exactly
        // one result: 1 file uses gui.label.searchresultOne, while 0 or 3 files use
        // gui.label.searchresult, each formatted with the count.
        int fileSize = 0;
        if( files != null )
        {
            fileSize = files.size();
        }
        resultLabel.setText( resources.getFormatted( "gui.label.searchresult" + (fileSize == 1 ? "One" : ""),
                                                     Integer.valueOf( fileSize ) ) );
        RepositoryFolder selectedFolder = browser.getCurrentFolder();
        // While results are shown, the current folder is a SearchRepository, whose repository and
        // name are null, so the folder where the search started is used instead.
        if( selectedFolder instanceof SearchRepository )
        {
            selectedFolder = ( (SearchRepository)selectedFolder ).getBaseRepository();
        }
        // With no base folder, or when the root's moveTo returns true for it, all scope controls
        // are disabled and hidden. The null test comes first so that a missing folder is never
        // dereferenced.
        if( selectedFolder == null || selectedFolder.getRepository().getRoot().moveTo( selectedFolder ) )
        {
            folderButton.setEnabled( false );
            folderButton.setVisible( false );
            repositoryButton.setEnabled( false );
            repositoryButton.setVisible( false );
            searchInLabel.setEnabled( false );
            searchInLabel.setVisible( false );
        }
        else
        {
            // enableFolder stays true only when no sub-query of the shared search contains
            // location:. In that case the folder button is clickable and the repository button
            // disabled, which marks the repository-wide scope as active; an existing location
            // filter reverses both.
            boolean enableFolder = true;
            Object query = ApplicationInstance.getActive().getContextProperty( "repositorysearch" );
            if( query instanceof SearchQuery )
            {
                SearchQuery sr = (SearchQuery)query;
                Iterator it = new ArrayList( sr.getSubQueries() ).iterator();
                while( it.hasNext() )
                {
                    SearchQuery sub = (SearchQuery)it.next();
                    if( sub.toQueryString().contains( "location:" ) )
                    {
                        enableFolder = false;
                        break;
                    }
                }
            }
            folderButton.setEnabled( enableFolder );
            folderButton.setVisible( true );
            // A folder with a parent shows as .../name, and a top folder as /name; a folder named
            // reports inside another folder reads .../reports.
            folderButton.setText( ( selectedFolder.getParent() != null ? ".../" : "/" )
                + selectedFolder.getName() );
            repositoryButton.setText( selectedFolder.getRepository().getRoot().getName() );
            repositoryButton.setEnabled( !enableFolder );
            repositoryButton.setVisible( true );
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
        // nothing todo
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent ev )
    {
        // Does nothing unless the context holds a SearchQuery. The filter is changed before the
        // search is re-run so that SearchAction sees the new scope, and the button states are
        // flipped afterwards.
        Object query = ApplicationInstance.getActive().getContextProperty( "repositorysearch" );
        SearchQuery sr = null;
        if( query instanceof SearchQuery )
        {
            sr = (SearchQuery)query;
            // update the location filter
            if( repositoryButton.equals( ev.getSource() ) )
            {
                updateLocationFilter( sr, false );
            }
            else if( folderButton.equals( ev.getSource() ) )
            {
                updateLocationFilter( sr, true );
            }
            // update current search
            if( browser.getCurrentFolder() instanceof SearchRepository )
            {
                // The same query object is set on the current SearchRepository, then SearchAction
                // runs with that repository as the event source.
                SearchRepository search = (SearchRepository)browser.getCurrentFolder();
                search.setQuery( sr );
                new SearchAction( browser, resources ).actionPerformed( new ActionEvent( search, null ) );
            }
            if( repositoryButton.equals( ev.getSource() ) )
            {
                repositoryButton.setEnabled( false );
                folderButton.setEnabled( true );
            }
            else if( folderButton.equals( ev.getSource() ) )
            {
                folderButton.setEnabled( false );
                repositoryButton.setEnabled( true );
            }
        }

    }

    /**
     * add the folder restriction to the query
     * 
     * @param sr the query
     * @param onlyFolder true if the search should be limited to the current folder
     */
    private void updateLocationFilter( SearchQuery sr, boolean onlyFolder )
    {
        // Null queries are ignored. In folder mode a location field is added as a new sub-query;
        // in repository mode every sub-query whose string contains location: is removed.
        if( sr != null )
        {
            if( onlyFolder )
            {
                RepositoryFolder selectedFolder = browser.getCurrentFolder();
                if( selectedFolder instanceof SearchRepository )
                {
                    selectedFolder = ( (SearchRepository)selectedFolder ).getBaseRepository();
                }
                if( selectedFolder != null )
                {
                    SearchQuery sq = new SearchQuery();
                    // The path is taken relative to the repository URI; when it comes out empty,
                    // nothing is added and the search stays repository-wide.
                    String loc = PathUtils.relativePath( selectedFolder.getRepository().getUri(), selectedFolder.getUri() );
                    if( loc.length() > 0 )
                    {
                        // QueryParser.escape handles Lucene special characters, the replace puts a
                        // backslash before each space, and the trailing * stays unescaped so that
                        // it matches everything below the folder. SearchQuery.toQueryString does
                        // not escape location values, so this is the only escaping they get.
                        sq.addField( "location",
                                     QueryParser.escape( loc + "/" ).replace( " ", "\\ " ) + "*" );
                        sr.addSubQuery( sq );
                    }
                }
            }
            else
            {
                // remove filter
                Iterator it = new ArrayList( sr.getSubQueries() ).iterator();
                // Iterates over a copy because getSubQueries returns the live list, and removing
                // from that list while iterating it directly could throw
                // ConcurrentModificationException.
                while( it.hasNext() )
                {
                    SearchQuery sq = (SearchQuery)it.next();
                    if( sq.toQueryString().contains( "location:" ) )
                    {
                        sr.removeSubQuery( sq );
                    }
                }
            }
        }

    }
}
