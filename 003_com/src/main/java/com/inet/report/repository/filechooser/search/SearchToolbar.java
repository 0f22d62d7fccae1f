/*
 * Shows the result count of the running search and lets the user switch its scope between the
 * whole repository and the folder where the search started. As a resource listener, it updates the
 * count and the two scope buttons whenever the chooser's resource list changes; the disabled
 * button marks the active scope. Pressing a scope button adds or removes a "location" child on the
 * chooser's search context, stores that context in the current SearchFolder and reruns the search
 * through SearchAction. The close button asks the chooser to refresh its resource list. The bar
 * starts hidden.
 */
package com.inet.report.repository.filechooser.search;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.ResourceListener;
import com.inet.report.repository.filechooser.actions.SearchAction;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.FileChooserContext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.lucene.queryParser.QueryParser;

/**
 * Toolbar that shows up during search.
 * <ul>
 * <li>Number of Search Results</li>
 * <li><i>SearchIn</i>(Label) |Repository| |Folder| (Button) change if searched in folder or global</li>
 * <li>Close (X) button</li>
 * </ul>
 *
 */
public class SearchToolbar extends JPanel implements ResourceListener, ActionListener
{
    private static final long serialVersionUID = -7556879952990195921L;

    /**
     * Shared context that supplies the current folder and search query and receives the refresh
     * request from the close button.
     */
    private final FileChooserContext chooser;

    private JLabel searchCountLabel;

    private JButton repositoryButton;

    private JButton folderButton;

    private JLabel searchInLabel;

    /**
     * Create a new Toolbar for during search
     *
     * @param chooser the file chooser context
     */
    public SearchToolbar( FileChooserContext chooser )
    {
        super( new BorderLayout() );
        setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        this.chooser = chooser;
        chooser.addResourceListener( this );
        buildUi();
        // Starts hidden; nothing in this class makes it visible.
        setVisible( false );
    }

    private void buildUi()
    {
        searchCountLabel = new JLabel( "" );
        add( searchCountLabel, BorderLayout.WEST );
        JPanel buttonPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
        add( buttonPanel, BorderLayout.CENTER );
        searchInLabel = new JLabel( Msg.getMsg( "gui.label.searchin" ) );
        buttonPanel.add( searchInLabel );
        // Each scope button has a separate icon for its disabled state, which is the state of the
        // currently active scope.
        repositoryButton = new JButton( new ImageIcon(
                                                       getClass().getResource( "/com/inet/report/repository/filechooser/images/repository_16_disabled.gif" ) ) );
        repositoryButton.setDisabledIcon( new ImageIcon(
                                                         getClass().getResource( "/com/inet/report/repository/filechooser/images/repository_16.gif" ) ) );
        repositoryButton.addActionListener( this );
        buttonPanel.add( repositoryButton );
        folderButton = new JButton( new ImageIcon(
                                                   getClass().getResource( "/com/inet/report/repository/filechooser/images/folder_16_disabled.gif" ) ) );
        folderButton.setDisabledIcon( new ImageIcon(
                                                     getClass().getResource( "/com/inet/report/repository/filechooser/images/folder_16.gif" ) ) );
        folderButton.addActionListener( this );
        buttonPanel.add( folderButton );

        JButton closeButton = new JButton(
                                           new ImageIcon(
                                                          getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16.gif" ) ) );
        closeButton.setRolloverEnabled( true );
        closeButton.setRolloverIcon( new ImageIcon(
                                                    getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16_hover.gif" ) ) );
        closeButton.setToolTipText( Msg.getMsg( "gui.label.closesearch" ) );
        closeButton.addActionListener( new ActionListener()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Closing the search is only a refresh request to the chooser; the toolbar itself
                // changes nothing here.
                chooser.fireResourceListRefresh();
            }
        } );
        add( closeButton, BorderLayout.EAST );
    }

    @Override
    public void onResourcesChanged( List<DavResource> resources )
    {
        int searchResultCounter = 0;
        if( resources != null )
        {
            searchResultCounter = resources.size();
        }
        // A count of exactly 1 picks the key with the "One" suffix: 1 gives
        // "gui.label.searchresultOne", while 0 or 3 give "gui.label.searchresult". A null list
        // counts as 0.
        searchCountLabel.setText( Msg.getMsg( "gui.label.searchresult" + ( searchResultCounter == 1 ? "One" : "" ),
                                              searchResultCounter ) );
        DavFolder currentFolder = chooser.getCurrentFolder();
        // During a search the current folder is the SearchFolder, so the folder where the search
        // started is used instead.
        if( currentFolder instanceof SearchFolder )
        {
            currentFolder = ( (SearchFolder)currentFolder ).getParentFolder();

        }
        // At the repository root, or without any folder, both scopes are the same, so the scope
        // label and both buttons are hidden.
        if( currentFolder == null || currentFolder.getRoot().equals( currentFolder ) )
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
            // A child query whose search string contains "location:" means the search is already
            // limited to the folder. In that case the folder button is disabled and the repository
            // button enabled; otherwise it is the other way round.
            boolean canSearchInFolder = true;
            SearchQuery query = chooser.getSearchContext();
            if( query != null )
            {
                for( SearchQuery child : new ArrayList<SearchQuery>( query.getChildren() ) )
                {
                    if( child.getSearchString().contains( "location:" ) )
                    {
                        canSearchInFolder = false;
                        break;
                    }
                }
            }
            folderButton.setEnabled( canSearchInFolder );
            folderButton.setVisible( true );
            // For example, a folder "q1" that has a parent reads ".../q1", and a folder without a
            // parent reads "/q1".
            folderButton.setText( ( currentFolder.getParent() != null ? ".../" : "/" ) + currentFolder.getName() );
            repositoryButton.setText( currentFolder.getRoot().getName() );
            repositoryButton.setEnabled( !canSearchInFolder );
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
    public void actionPerformed( ActionEvent evt )
    {
        // Nothing happens without a search context. The filter is changed first; then the same
        // query object is stored in the current SearchFolder and the search is rerun with that
        // folder as event source. Only afterwards are the buttons toggled, so the pressed one
        // becomes disabled.
        SearchQuery query = chooser.getSearchContext();
        if( query != null )
        {
            if( repositoryButton.equals( evt.getSource() ) )
            {
                applyLocationFilter( query, false );
            }
            else if( folderButton.equals( evt.getSource() ) )
            {
                applyLocationFilter( query, true );
            }

            if( chooser.getCurrentFolder() instanceof SearchFolder )
            {
                SearchFolder searchFolder = (SearchFolder)chooser.getCurrentFolder();
                searchFolder.setQuery( query );
                SearchAction searchAction = new SearchAction( chooser );
                searchAction.actionPerformed( new ActionEvent( searchFolder, 0, null ) );
            }

            if( repositoryButton.equals( evt.getSource() ) )
            {
                repositoryButton.setEnabled( false );
                folderButton.setEnabled( true );
            }
            else if( folderButton.equals( evt.getSource() ) )
            {
                folderButton.setEnabled( false );
                repositoryButton.setEnabled( true );
            }
        }
    }

    /**
     * With folderOnly, adds a child holding a "location" field for the folder where the search
     * started. Otherwise, removes every child whose string contains "location:", widening the
     * search to the whole repository. Iterating over a copy lets removeChild change the list
     * during the loop.
     */
    private void applyLocationFilter( SearchQuery query, boolean folderOnly )
    {
        if( query != null )
        {
            if( folderOnly )
            {
                DavFolder currentFolder = chooser.getCurrentFolder();
                if( currentFolder instanceof SearchFolder )
                {
                    currentFolder = ( (SearchFolder)currentFolder ).getParentFolder();

                }
                if( currentFolder != null )
                {
                    SearchQuery locationQuery = new SearchQuery();
                    DavFolder root = currentFolder.getRoot();

                    String path = currentFolder.getFolder().getPath();
                    String rootFolderName = root.getFolder().getPath();
                    // The root's own path is stripped and a leading slash ensured, e.g. root
                    // "/repo" and folder "/repo/sales" give "/sales".
                    path = path.replace( rootFolderName + "/", "" );
                    if( !path.startsWith( "/" ) )
                    {
                        path = "/" + path;
                    }
                    if( path.length() > 0 )
                    {
                        locationQuery.putField( "location", QueryParser.escape( path + "/" ).replace( " ", "\\ " )
                            + "*" );
                        query.addChild( locationQuery );
                    }
                }
            }
            else
            {
                for( SearchQuery child : new ArrayList<SearchQuery>( query.getChildren() ) )
                {
                    if( child.getSearchString().contains( "location:" ) )
                    {
                        query.removeChild( child );
                    }
                }
            }
        }

    }

}
