/*
 * Shows the result count of the current search and lets the user switch its scope between the
 * whole repository and the folder the search started in. The bar registers with SearchManager, and
 * on each onSearchResults call it rebuilds the label and the two scope buttons. It does so from
 * the selection's folder and from whether the manager's query holds a location child. Clicking a
 * scope button adds or removes that location child, stores the query in the selected SearchFolder
 * and reruns the search through the chooser's search action. The close button only asks the
 * manager to close the search.
 */
package com.inet.report.filechooser.search;

import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;

import java.awt.BorderLayout;
import java.awt.Component;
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

import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.utils.FileChooserUtils;

/**
 * Represents the search bar
 */
public class SearchBar extends JPanel implements SearchListener, ActionListener {

    private static final long serialVersionUID = -7556879952990195921L;

    private final SearchManager manager;

    private final SelectionModel selection;

    private JLabel resultLabel;

    private JButton btnRepository;

    private JButton btnFolder;

    private JLabel labelInFolder;

    private final ChooserActions fileActions;

    /**
     * @param manager the search manager
     * @param selection the selection from the fileExplorer
     * @param fileActions the file chooser actions
     */
    public SearchBar( SearchManager manager, SelectionModel selection, ChooserActions fileActions )
    {
        super( new BorderLayout() );
        this.fileActions = fileActions;
        setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
        this.manager = manager;
        // Registering here means each notifyResults call on the manager refreshes this bar.
        this.manager.addListener( this );
        this.selection = selection;
        initComponents();
        setVisible( false );
    }

    /**
     * Lays out the bar: the result label on the west, a right-aligned row with the search-in label
     * and both scope buttons in the centre, and the close button on the east.
     */
    private void initComponents()
    {
        resultLabel = new JLabel( "" );
        add( resultLabel, BorderLayout.WEST );

        JPanel buttonPane = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
        add( buttonPane, BorderLayout.CENTER );

        labelInFolder = new JLabel( Messages.getMsg( "gui.label.searchin" ) );
        buttonPane.add( labelInFolder );

        // The normal icon is the greyed image and the disabled icon is the full one. The scope in
        // effect is the disabled button, so it shows in full colour while the other, clickable
        // choice looks greyed.
        ImageIcon repositoryIcon = new ImageIcon(
                                                  getClass().getResource( "/com/inet/report/repository/filechooser/images/repository_16_disabled.gif" ) );
        btnRepository = new JButton( repositoryIcon );
        btnRepository.setDisabledIcon( new ImageIcon( getClass().getResource(
                                                                             "/com/inet/report/repository/filechooser/images/repository_16.gif" ) ) );
        btnRepository.addActionListener( this );
        buttonPane.add( btnRepository );

        // Same inverted icon pairing as the repository button.
        ImageIcon folderIcon = new ImageIcon(
                                              getClass().getResource( "/com/inet/report/repository/filechooser/images/folder_16_disabled.gif" ) );
        btnFolder = new JButton( folderIcon );
        btnFolder.setDisabledIcon( new ImageIcon( getClass().getResource(
                                                                         "/com/inet/report/repository/filechooser/images/folder_16.gif" ) ) );
        btnFolder.addActionListener( this );
        buttonPane.add( btnFolder );

        ImageIcon icon = new ImageIcon(
                                        getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16.gif" ) );
        JButton closeButton = new JButton( icon );
        closeButton.setRolloverEnabled( true );
        closeButton.setRolloverIcon( new ImageIcon(
                                                    getClass().getResource(
                                                                            "/com/inet/report/repository/filechooser/images/close_16_hover.gif" ) ) );
        closeButton.setToolTipText( Messages.getMsg( "gui.label.closesearch" ) );
        // Closing goes through the manager, so every registered listener, this bar included, gets
        // onSearchClosed.
        closeButton.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                manager.notifySearchClosed();
            }
        } );
        add( closeButton, BorderLayout.EAST );
    }

    /**
     * Rebuilds the bar each time results arrive; the scope buttons appear only when the search
     * started below the repository root.
     */
    @Override
    public void onSearchResults( List<IFile> results )
    {
        int count = 0;
        if( results != null )
            count = results.size();
        // A null list counts as zero. The key gets the suffix One only for exactly one result, so
        // 1 hit uses gui.label.searchresultOne while 0 or 7 hits use gui.label.searchresult, with
        // the count passed as the message argument.
        resultLabel.setText( Messages.getMsg( "gui.label.searchresult" + ( count == 1 ? "One" : "" ), count ) );

        // A SearchFolder is swapped for the folder the search was started from, because its own
        // getRoot, getName and getParent return null.
        IFolder selectedFolder = selection.getFolder();
        if( selectedFolder instanceof SearchFolder )
        {
            selectedFolder = ( (SearchFolder)selectedFolder ).getSearchParent();
        }
        // With no folder, or at the root itself, there is no narrower scope to offer, so the else
        // branch hides the label and both buttons.
        if( selectedFolder != null && !selectedFolder.getRoot().equals( selectedFolder ) )
        {

            // showFolder stays true while no child of the manager's query contains a location:
            // clause. That means the whole repository is searched, so the folder button is offered
            // as the clickable narrower scope and the repository button is disabled as the one in
            // effect.
            boolean showFolder = true;
            SearchQuery query = manager.getQuery();
            if( query != null )
            {
                ArrayList<SearchQuery> list = new ArrayList<SearchQuery>( query.getChildren() );
                for( SearchQuery child : list )
                {
                    if( child.getSearchString().contains( "location:" ) )
                    {
                        showFolder = false;
                        break;
                    }
                }
            }
            btnFolder.setEnabled( showFolder );
            btnFolder.setVisible( true );
            // A folder with a parent reads .../name and a top-level folder reads /name; for
            // example, a folder sales below reports shows as .../sales.
            btnFolder.setText( ( selectedFolder.getParent() != null ? ".../" : "/" ) + selectedFolder.getName() );
            btnRepository.setText( selectedFolder.getRoot().getName() );
            btnRepository.setEnabled( !showFolder );
            btnRepository.setVisible( true );
            labelInFolder.setEnabled( true );
            labelInFolder.setVisible( true );
        }
        else
        {
            btnFolder.setEnabled( false );
            btnFolder.setVisible( false );
            btnRepository.setEnabled( false );
            btnRepository.setVisible( false );
            labelInFolder.setEnabled( false );
            labelInFolder.setVisible( false );
        }
    }

    @Override
    public void onSearchClosed()
    {
    }

    /**
     * Acts only when the manager holds a query. The query is changed in place, so the manager and,
     * after setQuery, the SearchFolder share the same object.
     */
    @Override
    public void actionPerformed( ActionEvent event )
    {
        SearchQuery query = manager.getQuery();
        if( query != null )
        {
            // The repository button drops every location clause; the folder button appends one for
            // the starting folder.
            if( btnRepository.equals( event.getSource() ) )
            {
                applyLocationFilter( query, false );
            }
            else if( btnFolder.equals( event.getSource() ) )
            {
                applyLocationFilter( query, true );
            }
            // The search is rerun only when a search result folder is selected; the event source
            // carries that folder and the clicked button as a Component for the search action.
            if( selection.getFolder() instanceof SearchFolder )
            {
                SearchFolder selectedFolder = (SearchFolder)selection.getFolder();
                selectedFolder.setQuery( query );
                Component component = FileChooserUtils.toComponent( event.getSource() );
                fileActions.getSearchAction().actionPerformed( new ActionEvent( new SearchEventSource( selectedFolder, component ), 0, null ) );
            }
            // The clicked button is disabled as the scope in effect and the other becomes
            // clickable, matching what onSearchResults derives from the query.
            if( btnRepository.equals( event.getSource() ) )
            {
                btnRepository.setEnabled( false );
                btnFolder.setEnabled( true );
            }
            else if( btnFolder.equals( event.getSource() ) )
            {
                btnFolder.setEnabled( false );
                btnRepository.setEnabled( true );
            }
        }
    }

    /**
     * With add true, appends a child query holding a location prefix for the starting folder; with
     * add false, removes every child whose search string contains location:.
     */
    private void applyLocationFilter( SearchQuery query, boolean add )
    {
        if( query != null )
        {
            if( add )
            {
                // As in onSearchResults, a selected SearchFolder is replaced by its search parent,
                // since its own getRelativePath returns null.
                IFolder selectedFolder = selection.getFolder();
                if( selectedFolder instanceof SearchFolder )
                {
                    selectedFolder = ( (SearchFolder)selectedFolder ).getSearchParent();
                }
                if( selectedFolder != null )
                {
                    SearchQuery sub = new SearchQuery();
                    String relPath = selectedFolder.getRelativePath();
                    // A path without a leading slash, such as reports/sales, becomes
                    // /reports/sales.
                    if( !relPath.startsWith( "/" ) )
                        relPath = "/" + relPath;
                    if( relPath.length() > 0 )
                    {
                        sub.addField( "location", QueryParser.escape( relPath + "/" ).replace( " ", "\\ " ) + "*" );
                        query.addChild( sub );
                    }
                }
            }
            else
            {
                // Iterates over a copy because removeChild changes the very list that getChildren
                // returns, and removing while looping over it would throw
                // ConcurrentModificationException.
                ArrayList<SearchQuery> list = new ArrayList<SearchQuery>( query.getChildren() );
                for( SearchQuery s : list )
                {
                    if( s.getSearchString().contains( "location:" ) )
                    {
                        query.removeChild( s );
                    }
                }
            }
        }
    }

    /**
     * Search event source
     */
    public static class SearchEventSource
    {

        /**
         * The result folder whose query was just replaced; the search action reruns the search for
         * it.
         */
        private final SearchFolder folder;

        /**
         * The clicked button, converted with FileChooserUtils.toComponent.
         */
        private final Component component;

        /**
         * @param folder the search result folder
         * @param component the component that triggered the event
         */
        public SearchEventSource( SearchFolder folder, Component component )
        {
            this.folder = folder;
            this.component = component;
        }

        /**
         * @return the folder
         */
        public SearchFolder getFolder()
        {
            return folder;
        }

        /**
         * @return the component
         */
        public Component getComponent()
        {
            return component;
        }

    }
}
