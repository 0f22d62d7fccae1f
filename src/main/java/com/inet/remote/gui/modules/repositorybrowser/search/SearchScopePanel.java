/*
 * Shows the search result count and lets the user switch a running search between the repository
 * root and the folder the search started from. The panel registers as a resource listener.
 * onResourcesLoaded updates the count and decides whether the scope buttons appear, reading the
 * SearchCriteria stored under the "repositorysearch" context property of the active application
 * instance to tell which scope is current. Clicking a scope button rewrites the path terms of that
 * criteria through applyPathScope, stores it on the browser's SearchFolder, reruns the search
 * through a SearchAction and swaps which button is enabled. At any time the button of the current
 * scope is disabled and the other one is enabled.
 */
package com.inet.remote.gui.modules.repositorybrowser.search;

import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserEchoModule;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListener;
import com.inet.remote.gui.modules.repositorybrowser.actions.SearchAction;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositorySearchEngine;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;

import echopointng.LabelEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

/**
 * Toolbar of the search result that shows the result count and lets the user choose the search scope.
 */
public class SearchScopePanel extends ContentPane implements ResourceListener, ActionListener
{
    private final RepositoryBrowserState browser;

    private Label resultLabel;

    /**
     * Enabled only while the folder scope is current, so clicking it switches the search to the
     * root.
     */
    private Button rootButton;

    /**
     * Enabled only while the root scope is current, so clicking it restricts the search to the
     * base folder.
     */
    private Button folderButton;

    private LabelEx searchInLabel;
    
    private final Msg messages;

    /**
     * @param browser the browser state to listen to
     * @param messages the translations
     */
    @SuppressWarnings("hiding")
    public SearchScopePanel( final RepositoryBrowserState browser, Msg messages )
    {
        this.messages = messages;
        setStyleName( "template.spacing" );
        this.browser = browser;
        browser.addResourceListener( this );

        buildToolbar();
    }

    /**
     * Create the toolbar with the result label, the scope buttons and the close button.
     */
    private void buildToolbar()
    {
        ContentPane toolbarPanel = new ContentPane();
        toolbarPanel.setStyleName( "repositorybrowser.toolbar" );
        add( toolbarPanel );

        // The three columns hold the result text, the right-aligned scope controls, and a fixed
        // 25-pixel column for the close button.
        Grid searchToolbar = new Grid( 3 );
        searchToolbar.setWidth( new Extent( 100, Extent.PERCENT ) );
        searchToolbar.setColumnWidth( 2, new Extent( 25, Extent.PX ) );
        searchToolbar.setInsets( new Insets( 5, 2 ) );

        resultLabel = new Label( "" );
        searchToolbar.add( resultLabel );

        Row actionPanel = new Row();
        GridLayoutData gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_RIGHT );
        actionPanel.setLayoutData( gld );
        actionPanel.setCellSpacing( new Extent( 5 ) );
        actionPanel.setInsets( new Insets( 10, 0 ) );
        searchToolbar.add( actionPanel );

        searchInLabel = new LabelEx( messages.getMsg( "gui.label.searchin" ) );
        searchInLabel.setLineWrap( false );
        actionPanel.add( searchInLabel );

        // The enabled state shows the "_disabled" image and the disabled state shows the plain
        // image. The button of the current scope, which is disabled, therefore shows the plain
        // image.
        rootButton = new Button( "", RepositoryBrowserEchoModule.repositoryImage( "repository_16_disabled.gif" ) );
        rootButton.setDisabledIcon( RepositoryBrowserEchoModule.repositoryImage( "repository_16.gif" ) );
        rootButton.setStyleName( "repositorybrowser.searchbarFolder" );
        rootButton.setLineWrap( false );
        rootButton.addActionListener( this );
        actionPanel.add( rootButton );

        folderButton = new Button( "", RepositoryBrowserEchoModule.repositoryImage( "folder_16_disabled.gif" ) );
        folderButton.setDisabledIcon( RepositoryBrowserEchoModule.repositoryImage( "folder_16.gif" ) );
        folderButton.setStyleName( "repositorybrowser.searchbarFolder" );
        folderButton.setLineWrap( false );
        folderButton.addActionListener( this );
        actionPanel.add( folderButton );

        Button close = new Button( RepositoryBrowserEchoModule.repositoryImage( "close_16.gif" ) );
        close.setStyleName( "repositorybrowser.toolbar" );
        close.setToolTipText( messages.getMsg( "gui.label.closesearch" ) );
        // The close button reuses the same right-alignment layout data as the action row.
        close.setLayoutData( gld );
        close.setRolloverIcon( RepositoryBrowserEchoModule.repositoryImage( "close_16_hover.gif" ) );
        close.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // This clears the results through the browser state; this panel's own
                // onResourcesCleared does nothing.
                browser.fireResourcesCleared();
            }

        } );
        searchToolbar.add( close );

        toolbarPanel.add( searchToolbar );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourcesLoaded( List<CCResource> resources )
    {
        // A null list counts as zero results.
        int size = 0;
        if( resources != null )
        {
            size = resources.size();
        }
        // The key gets the suffix "One" only for exactly one result: 1 gives
        // "gui.label.searchresultOne", while 0 or 5 give "gui.label.searchresult". The count is
        // passed as the message argument.
        resultLabel.setText( messages.getMsg( "gui.label.searchresult" + ( size == 1 ? "One" : "" ), size ) );

        // While results are shown, the browser folder may be a SearchFolder, so its base folder is
        // the folder that the folder scope refers to.
        CCElement element = browser.getFolder();
        if( element instanceof SearchFolder )
        {
            element = ( (SearchFolder)element ).getBaseFolder();
        }
        Repository repository = RepositoryManager.getInstance().getActiveRepository();
        // The scope controls are shown only when the search started below the repository root;
        // with no folder, or at the root itself, all three are hidden and disabled.
        if( element != null && !repository.getRoot().equals( element ) )
        {
            Object ascp = ApplicationInstance.getActive().getContextProperty( "repositorysearch" );
            boolean enabled = true;
            if( ascp instanceof SearchCriteria )
            {
                SearchCriteria criteria = (SearchCriteria)ascp;
                // The current scope counts as root only if every child criterion's expression
                // contains a PATH = "/" condition; a single child without one marks the folder
                // scope as current. Without stored criteria, enabled stays true.
                for( SearchCriteria child : new ArrayList<SearchCriteria>( criteria.getChildren() ) )
                {
                    if( !containsRootPath( child.toSearchCommand().getSearchExpression() ) )
                    {
                        enabled = false;
                        break;
                    }
                }
            }
            folderButton.setEnabled( enabled );
            folderButton.setVisible( true );
            // A folder that has a parent shows as ".../" plus its name, for example ".../sales";
            // otherwise it shows as "/" plus its name.
            folderButton.setText( ( element.getParent() != null ? ".../" : "/" ) + element.getName() );
            rootButton.setText( repository.getRoot().getName() );
            // The root button is enabled exactly when the folder button is not, so only the scope
            // that is not current can be chosen.
            rootButton.setEnabled( !enabled );
            rootButton.setVisible( true );
            searchInLabel.setEnabled( true );
            searchInLabel.setVisible( true );
        }
        else
        {
            folderButton.setEnabled( false );
            folderButton.setVisible( false );
            rootButton.setEnabled( false );
            rootButton.setVisible( false );
            searchInLabel.setEnabled( false );
            searchInLabel.setVisible( false );
        }

    }

    /**
     * Walks the expression tree recursively. And and Or nodes both return true as soon as any
     * child subtree matches, and stop the loop at that point. Any other node is cast to
     * SearchCondition and matches when its left operand is the PATH field name and its right
     * operand is "/". For example, And(Or(NAME = x, PATH = /), TYPE = y) returns true.
     */
    private boolean containsRootPath( SearchExpression exp )
    {
        boolean enabled = false;
        if( exp.getType().equals( SearchExpression.Type.And ) )
        {
            for( Iterator<SearchExpression> it = ( (AndSearchExpression)exp ).iterator(); it.hasNext(); )
            {
                SearchExpression searchExpression = it.next();
                if( enabled )
                {
                    break;
                }
                enabled |= containsRootPath( searchExpression );
            }
            return enabled;
        }
        if( exp.getType().equals( SearchExpression.Type.Or ) )
        {
            for( Iterator<SearchExpression> it = ( (OrSearchExpression)exp ).iterator(); it.hasNext(); )
            {
                SearchExpression searchExpression = it.next();
                if( enabled )
                {
                    break;
                }
                enabled |= containsRootPath( searchExpression );
            }
            return enabled;
        }
        if( RepositorySearchEngine.SearchField.PATH.name().equals( ( (SearchCondition)exp ).getLeftOperand() ) && ( (SearchCondition)exp ).getRightOperand().equals( "/" ) )
        {
            return true;
        }
        return enabled;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourcesCleared()
    {
        // ignore
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Nothing happens, not even a button change, when no SearchCriteria is stored in the
        // context.
        Object ascp = ApplicationInstance.getActive().getContextProperty( "repositorysearch" );
        SearchCriteria criteria = null;
        if( ascp instanceof SearchCriteria )
        {
            criteria = (SearchCriteria)ascp;
            if( rootButton.equals( e.getSource() ) )
            {
                applyPathScope( criteria, false );
            }
            else if( folderButton.equals( e.getSource() ) )
            {
                applyPathScope( criteria, true );
            }
            // The criteria are changed in place; the search is rerun only when the browser is
            // currently showing a SearchFolder.
            if( browser.getFolder() instanceof SearchFolder )
            {
                SearchFolder searchFolder = (SearchFolder)browser.getFolder();
                searchFolder.setState( criteria );
                SearchAction searchAction = new SearchAction( browser, messages );
                searchAction.actionPerformed( new ActionEvent( searchFolder, null ) );
            }
            // Button states are swapped after the rerun, whether or not a SearchFolder was shown.
            if( rootButton.equals( e.getSource() ) )
            {
                rootButton.setEnabled( false );
                folderButton.setEnabled( true );
            }
            else if( folderButton.equals( e.getSource() ) )
            {
                folderButton.setEnabled( false );
                rootButton.setEnabled( true );
            }
        }

    }

    /**
     * Apply the curent path scope to the criteria.
     * 
     * @param criteria {@link SearchCriteria}
     * @param folderScope true to restrict the search to the current folder, false to search from the root
     */
    private void applyPathScope( SearchCriteria criteria, boolean folderScope )
    {
        // Null criteria are ignored.
        if( criteria != null )
        {
            if( folderScope )
            {
                // The folder scope resolves the search's base folder and, for a VirtualFolder, the
                // folder it wraps, because the path term needs that folder's relative path.
                CCElement element = browser.getFolder();
                if( element instanceof SearchFolder )
                {
                    element = ( (SearchFolder)element ).getBaseFolder();
                }
                if( element != null )
                {
                    if( element instanceof VirtualFolder )
                    {
                        element = ( (VirtualFolder)element ).getWrappedFolder();
                    }
                    // The loop runs over a copy, so criteria added inside it are not visited
                    // again.
                    for( SearchCriteria child : new ArrayList<SearchCriteria>( criteria.getChildren() ) )
                    {
                        String relPath = element.getRelativePath();
                        // An empty relative path adds or changes no terms.
                        if( relPath.length() > 0 )
                        {
                            Map<String, String> terms = child.getTerms();
                            if( terms.get( RepositorySearchEngine.SearchField.PATH.name() ) != null )
                            {
                                // A trailing slash is added when it is missing, so "reports/sales"
                                // becomes "reports/sales/".
                                terms.put( RepositorySearchEngine.SearchField.PATH.name(), relPath.endsWith( "/" ) ? relPath : relPath + "/" );
                            }
                            else
                            {
                                // A child without a path term causes a new path-only criteria to
                                // be added to the parent criteria, one for each such child.
                                SearchCriteria path = new SearchCriteria();
                                path.putTerm( RepositorySearchEngine.SearchField.PATH.name(), relPath.endsWith( "/" ) ? relPath : relPath + "/" );
                                criteria.addChild( path );
                            }
                        }
                    }
                }
            }
            else
            {
                // The root scope resets only the children that already have a PATH term to "/";
                // children without one stay unchanged.
                for( SearchCriteria child : new ArrayList<SearchCriteria>( criteria.getChildren() ) )
                {
                    Map<String, String> terms = child.getTerms();
                    if( terms.get( RepositorySearchEngine.SearchField.PATH.name() ) != null )
                    {
                        terms.put( RepositorySearchEngine.SearchField.PATH.name(), "/" );
                    }
                }
            }
        }
    }

}
