/*
 * Shows a bar for search results with the hit count, a choice of search scope and a close button.
 * It listens to the SearchModel. onSearchResults sets the count text, and when the current folder
 * (or the base folder of a displayed SearchFolder) is not its root, it shows a root button and a
 * folder button for choosing the scope. Clicking either button adds or removes a "location" child
 * in the model's criteria, stores the criteria in the displayed SearchFolder and reruns the search
 * through the action registry's connect action. The close button only fires a cleared event on the
 * model, and the panel itself starts hidden.
 */
package com.inet.report.filechooser.search;

import com.inet.report.filechooser.actions.ActionRegistry;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.lucene.queryParser.QueryParser;

/**
 * Displays the number of search results.
 *
 */
public class SearchPanel2 extends JPanel implements SearchListener2, ActionListener
{

    /**
     * Carries the search folder and the component that triggered the action. It is used as the
     * source of the ActionEvent handed to the connect action.
     */
    public static class SearchFolderSource
    {
        
        private final SearchFolder searchFolder;
        private final Component component;
        
        public SearchFolderSource( SearchFolder searchFolder, Component component)
        {
            this.searchFolder = searchFolder;
            this.component = component;
        }
        
        public SearchFolder getSearchFolder()
        {
            return searchFolder;
        }
        
        public Component getComponent()
        {
            return component;
        }
        
    }
    
    private final SearchModel searchModel;

    private final FileSelection selectionManager;

    private JLabel resultLabel;

    private JButton rootButton;

    private JButton folderButton;

    private JLabel searchInLabel;

    private final ActionRegistry actionManager;

    /**
     * Creates a new instance.
     * 
     * @param searchModel
     *            The model
     * @param selectionManager
     *            The selection manager
     * @param actionManager
     *            the action manager of the file chooser
     */
    public SearchPanel2( SearchModel searchModel, FileSelection selectionManager, ActionRegistry actionManager )
    {
        super( new BorderLayout() );
        this.actionManager = actionManager;

        setBorder( new EmptyBorder( 5, 5, 5, 5 ) );

        this.searchModel = searchModel;
        this.searchModel.addListener( this );
        
        this.selectionManager = selectionManager;

        buildUi();

        setVisible( false );
    }

    /**
     * Builds the UI for this panel
     */
    private void buildUi()
    {
        resultLabel = new JLabel( "" );
        add( resultLabel, BorderLayout.WEST );

        JPanel restricLabel = new JPanel( new FlowLayout( FlowLayout.RIGHT, 5, 0 ) );
        add( restricLabel, BorderLayout.CENTER );

        searchInLabel = new JLabel( Msg.getMsg("gui.label.searchin") );
        restricLabel.add( searchInLabel );

        // Each scope button uses the image whose file name ends in _disabled as its normal icon,
        // and the plain image as its disabled icon. Because the button of the active scope is the
        // disabled one, that button is the one drawn with the plain image.
        rootButton = new JButton( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/repository_16_disabled.gif" ) ) );
        rootButton.setDisabledIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/repository_16.png" ) ) );
        rootButton.addActionListener( this );
        restricLabel.add( rootButton );

        folderButton = new JButton( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/folder_16_disabled.gif" ) ) );
        folderButton.setDisabledIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/folder_16.gif" ) ) );
        folderButton.addActionListener( this );
        restricLabel.add( folderButton );

        // a close button
        JButton closeButton = new JButton( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16.gif" ) ) );
        closeButton.setRolloverEnabled( true );
        closeButton.setRolloverIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/close_16_hover.gif" ) ) );
        closeButton.setToolTipText( Msg.getMsg("gui.label.closesearch") );
        closeButton.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Closing only notifies the model's listeners; this panel's own onSearchCleared
                // does nothing.
                searchModel.fireSearchCleared();
            }
        } );
        add( closeButton, BorderLayout.EAST );
    }

    @Override
    public void onSearchResults( List<IFile> result )
    {
        int size = 0;
        if( result != null ) size = result.size();
        // The message key gets the suffix "One" only for exactly one hit. One result uses
        // gui.label.searchresultOne; zero or five use gui.label.searchresult. A null result counts
        // as zero.
        resultLabel.setText( Msg.getMsg("gui.label.searchresult" + ( size == 1 ? "One" : "" ), Integer.valueOf( size ) ) );

        IFolder baseFolder = selectionManager.getFolder();
        // When the chooser is already showing a SearchFolder, its base folder is used, so the
        // scope refers to the folder the search started from.
        if (baseFolder instanceof SearchFolder)
        {
            baseFolder = ((SearchFolder)baseFolder).getBaseFolder();
        }
        
        // The scope buttons are shown only below the root. At the root, or with no folder, both
        // buttons and the label are hidden and disabled.
        if( baseFolder != null && !baseFolder.getRoot().equals( baseFolder ) )
        {
            SearchCriteria criteria = searchModel.getCriteria();

            boolean folderButtonEnabled = true;
            if( criteria != null )
            {
                // check if there is already any restriction term for 'location'
                // avoid multiple entries.
                Collection<SearchCriteria> copy = new ArrayList<SearchCriteria>( criteria.getChildren() );
                // The loop works on a copy of the children. Any child whose search string contains
                // "location:" means the search is already limited to the folder, so the folder
                // button is disabled and the root button enabled.
                for( SearchCriteria child : copy )
                {
                    String searchString = child.getSearchString();
                    if( searchString.contains( "location:" ) )
                    {
                        folderButtonEnabled = false;
                        break;
                    }
                }
            }

            folderButton.setEnabled( folderButtonEnabled );
            folderButton.setVisible( true );
            // A folder named reports with a parent is shown as ".../reports"; without a parent it
            // is shown as "/reports".
            folderButton.setText( ( baseFolder.getParent() != null ? ".../" : "/" ) + baseFolder.getName() );

            rootButton.setText( baseFolder.getRoot().getName() );
            // Exactly one of the two buttons is enabled; the disabled one marks the scope in
            // effect.
            rootButton.setEnabled( !folderButtonEnabled );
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

    @Override
    public void onSearchCleared()
    {
        // do nothing
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Without criteria in the model, a click does nothing, including the button states.
        SearchCriteria criteria = searchModel.getCriteria();
        if( criteria != null )
        {
            // add or remove the stricted location
            if( rootButton.equals( e.getSource() ) )
            {
                applyLocationFilter(criteria, false);
            }
            else if( folderButton.equals( e.getSource() ) )
            {
                applyLocationFilter(criteria, true);
            }
            
            // update the search folder
            if (selectionManager.getFolder() instanceof SearchFolder) 
            {
                // The edited criteria are stored into the displayed SearchFolder. The connect
                // action is then fired with a SearchFolderSource that carries this folder and the
                // owner component resolved from the clicked button.
                SearchFolder searchFolder = (SearchFolder)selectionManager.getFolder();
                searchFolder.setCriteria(criteria);
                Component comp = AsyncUiUtils.resolveOwnerComponent(e.getSource());
                actionManager.getConnectAction().actionPerformed( new ActionEvent( new SearchFolderSource(searchFolder, comp), 0, null ) );
            }

            // mark the selected button
            if( rootButton.equals( e.getSource() ) )
            {
                // The buttons are toggled after the connect action returns, so the clicked scope's
                // button ends up disabled.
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
     * With searchFolder false, every child whose search string contains "location:" is removed,
     * widening the search to the whole root. With true, a new child is appended that limits hits
     * to the base folder's subtree. Adding does not first remove an existing location child;
     * onSearchResults keeps the folder button disabled while one exists.
     */
    private void applyLocationFilter( SearchCriteria criteria, boolean searchFolder )
    {
        if( criteria != null )
        {
            // remove any existing 'branch' of location filter
            if( !searchFolder )
            {
                // A copy is iterated because removeChild changes the very list that getChildren
                // returns.
                Collection<SearchCriteria> copy = new ArrayList<SearchCriteria>( criteria.getChildren() );
                for( SearchCriteria child : copy )
                {
                    String searchString = child.getSearchString();
                    if( searchString.contains( "location:" ) )
                    {
                        criteria.removeChild( child );
                    }
                }
            }
            // apply a new one
            else
            {
                IFolder baseFolder = selectionManager.getFolder();
                if (baseFolder instanceof SearchFolder)
                {
                    baseFolder = ((SearchFolder)baseFolder).getBaseFolder();
                }
                
                if( baseFolder != null )
                {
                    // create a new sub criteria for the location
                    SearchCriteria subCriteria = new SearchCriteria();
                    String relativePath = baseFolder.getRelativePath();
                    // A relative path without a leading slash gets one, so "reports/sales" becomes
                    // "/reports/sales".
                    if (!relativePath.startsWith( "/" ))
                    {
                        relativePath = "/" + relativePath;
                    }
                    if( relativePath.length() > 0 )
                    {
                        // The value is the Lucene-escaped path plus a trailing slash, with each
                        // space escaped as "\ " and a final "*" wildcard, so the term matches
                        // every entry below that folder.
                        subCriteria.addParameter( "location", QueryParser.escape( relativePath+"/" ).replace( " ", "\\ " )+"*" );
                        criteria.addChild( subCriteria );
                    }
                }
            }
        }
    }

}
