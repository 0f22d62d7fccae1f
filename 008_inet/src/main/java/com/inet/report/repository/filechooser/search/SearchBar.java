/*
 * Shows the hit count of the current search and lets the user switch the search scope between the
 * whole repository and the current folder. The bar registers as a tag listener on the ChooserState
 * and starts hidden. tagsChanged updates the count and, when the search started below the
 * repository root, shows a root button and a folder button, enabling the one whose scope is not in
 * use. A click adds or removes a location sub-query on the chooser's SearchCriteria, stores the
 * criteria in the current SearchFolder and reruns SearchAction. The close button only calls
 * notifyClose on the chooser.
 */
package com.inet.report.repository.filechooser.search;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.actions.SearchAction;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;
import com.inet.report.repository.filechooser.TagListener;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.lucene.queryParser.QueryParser;

/**
 * A bar that shows the search result count and lets the user limit the search to the current folder.
 */
public class SearchBar extends JPanel implements TagListener, ActionListener {

    /**
     * Source of the current folder and search criteria; tagsChanged is called on this bar through
     * it.
     */
    private final ChooserState chooser;

    private JLabel resultLabel;

    private JButton rootButton;

    private JButton folderButton;

    private JLabel searchInLabel;

    /**
     * The Constructor.
     * 
     * @param chooser the calling {@link ChooserState}.
     */
    public SearchBar( ChooserState chooser ) {
        super( new BorderLayout() );
        setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        this.chooser = chooser;

        chooser.addTagListener( this );
        buildUi();
        // The bar stays hidden until it is made visible from outside.
        setVisible( false );
    }

    private void buildUi() {
        resultLabel = new JLabel( "" );
        add( resultLabel, BorderLayout.WEST );
        JPanel folderPanel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
        add( folderPanel, BorderLayout.CENTER );
        searchInLabel = new JLabel( Messages.getText( "gui.label.searchin" ) );
        folderPanel.add( searchInLabel );
        // Enabled and disabled images are swapped: the disabled button, which marks the scope in
        // use, shows the regular image, and the enabled one shows the "_disabled" image.
        rootButton = new JButton( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/repository_16_disabled.gif" ) ) );
        rootButton.setDisabledIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/repository_16.gif" ) ) );
        rootButton.addActionListener( this );
        folderPanel.add( rootButton );
        folderButton = new JButton( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/folder_16_disabled.gif" ) ) );
        folderButton.setDisabledIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/folder_16.gif" ) ) );
        folderButton.addActionListener( this );
        folderPanel.add( folderButton );
        JButton closeLabel = new JButton( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16.gif" ) ) );
        closeLabel.setRolloverEnabled( true );
        closeLabel.setRolloverIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16_hover.gif" ) ) );
        closeLabel.setToolTipText( Messages.getText( "gui.label.closesearch" ) );
        closeLabel.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                chooser.notifyClose();
            }
        } );
        add( closeLabel, BorderLayout.EAST );
    }

    public void tagsChanged( List list ) {
        // A null list counts as 0 hits. A count of exactly 1 selects the key
        // "gui.label.searchresultOne"; any other count, such as 0 or 3, uses
        // "gui.label.searchresult".
        int nbFoundObject = list == null ? 0 : list.size();
        resultLabel.setText( Messages.getMessage( "gui.label.searchresult" + ( nbFoundObject == 1 ? "One" : "" ), nbFoundObject ) );
        DavFolder currentFolder = chooser.getCurrentFolder();
        // Scope is judged by the folder the search started from, not by the result folder.
        if( currentFolder instanceof SearchFolder ) {
            currentFolder = ( (SearchFolder)currentFolder ).getBaseFolder();
        }
        // Without a folder, or at the repository root, both scopes are the same, so the scope
        // controls are hidden.
        if( currentFolder != null && !currentFolder.getRoot().equals( currentFolder ) ) {
            SearchCriteria query = chooser.getSearch();
            // root stays true while no sub-query contains a location condition, meaning the whole
            // repository is searched; then only the folder button is enabled.
            boolean root = true;
            if( query != null ) {
                List subQueries = new ArrayList( query.getSubQueries() );
                for( Iterator iter = subQueries.iterator(); iter.hasNext(); ) {
                    SearchCriteria sc = (SearchCriteria)iter.next();
                    // a location condition limits the search to the current folder
                    if( sc.toQueryString().contains( "location:" ) ) {
                        root = false;
                    }
                }
            }
            folderButton.setEnabled( root );
            folderButton.setVisible( true );
            // The folder button reads ".../name" when the folder has a parent and "/name" when it
            // does not.
            folderButton.setText( ( currentFolder.getParent() != null ? ".../" : "/" ) + currentFolder.getName() );
            rootButton.setText( currentFolder.getRoot().getName() );
            rootButton.setEnabled( !root );
            rootButton.setVisible( true );
            searchInLabel.setEnabled( true );
            searchInLabel.setVisible( true );
        } else {
            folderButton.setEnabled( false );
            folderButton.setVisible( false );
            rootButton.setEnabled( false );
            rootButton.setVisible( false );
            searchInLabel.setEnabled( false );
            searchInLabel.setVisible( false );
        }
    }

    public void onClose() {
        // Not needed
    }

    public void actionPerformed( ActionEvent e ) {
        // Without a current search a click does nothing.
        SearchCriteria sc = chooser.getSearch();
        if( sc != null ) {
            if( rootButton.equals( e.getSource() ) ) {
                applyLocationFilter( sc, false );
            } else if( folderButton.equals( e.getSource() ) ) {
                applyLocationFilter( sc, true );
            }
            // The search is run again only when the chooser is showing a SearchFolder.
            if( chooser.getCurrentFolder() instanceof SearchFolder ) {
                SearchFolder folder = (SearchFolder)chooser.getCurrentFolder();
                folder.setQuery( sc );
                // run the search again with the changed criteria
                new SearchAction( chooser ).actionPerformed( new ActionEvent( folder, 0, null ) );
            }

            // The clicked button is disabled and the other enabled, matching the state that
            // tagsChanged derives from the criteria.
            if( rootButton.equals( e.getSource() ) ) {
                rootButton.setEnabled( false );
                folderButton.setEnabled( true );
            } else if( folderButton.equals( e.getSource() ) ) {
                folderButton.setEnabled( false );
                rootButton.setEnabled( true );
            }
        }
    }

    /**
     * With useFolderFilter true a location sub-query for the current folder is added; with false
     * every sub-query whose query string contains "location:" is removed.
     */
    private void applyLocationFilter( SearchCriteria sc, boolean useFolderFilter ) {
        if( sc != null ) {
            if( useFolderFilter ) {
                DavFolder currentFolder = chooser.getCurrentFolder();
                if( currentFolder instanceof SearchFolder ) {
                    currentFolder = ( (SearchFolder)currentFolder ).getBaseFolder();
                }
                if( currentFolder != null ) {
                    SearchCriteria folderQuery = new SearchCriteria();
                    DavFolder root = currentFolder.getRoot();
                    // The folder path is made relative to the root by removing the root path plus
                    // a slash; with root "/repo" and folder "/repo/a b" the result is "a b".
                    String folderName = currentFolder.getFolder().getPath().replace( root.getFolder().getPath() + "/", "" );
                    // An empty relative path adds no condition.
                    if( folderName.length() > 0 ) {
                        // The path is escaped for the Lucene query syntax, spaces get an extra
                        // backslash, and a trailing * turns the value into a wildcard that matches
                        // any path under the folder.
                        folderQuery.addCondition( "location", QueryParser.escape( folderName + "/" ).replace( " ", "\\ " ) + "*" );
                        sc.addSubQuery( folderQuery );
                    }
                }
            } else {
                // The loop runs over a copy because removeSubQuery changes the live list returned
                // by getSubQueries, which would break iteration over that list itself.
                List subQueries = new ArrayList( sc.getSubQueries() );
                for( Iterator iter = subQueries.iterator(); iter.hasNext(); ) {
                    SearchCriteria sc2 = (SearchCriteria)iter.next();
                    if( sc2.toQueryString().contains( "location:" ) ) {
                        sc.removeSubQuery( sc2 );
                    }
                }
            }
        }
    }
}
