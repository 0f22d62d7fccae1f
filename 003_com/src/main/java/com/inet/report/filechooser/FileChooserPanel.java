package com.inet.report.filechooser;

import com.inet.lib.core.OS;
import com.inet.lib.swing.LaF;
import com.inet.report.filechooser.actions.ChooserActions;
import com.inet.report.filechooser.approve.ApproveNotifier;
import com.inet.report.filechooser.directorytree.DirectoryTree2;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.filter.FilterChangeListener;
import com.inet.report.filechooser.model.ElementChangeListener;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.LocationUtils;
import com.inet.report.filechooser.properties.PropertiesPanel;
import com.inet.report.filechooser.search.SearchBar;
import com.inet.report.filechooser.search.SearchListener;
import com.inet.report.filechooser.search.SearchManager;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.report.filechooser.structure.FileStructure;
import com.inet.report.filechooser.toolbar.NavigationToolbar;
import com.inet.report.filechooser.toolbar.PropertiesToolbar;
import com.inet.report.filechooser.transferable.FileClipboardPaste;
import com.inet.report.filechooser.view.FileListView;
import com.inet.report.filechooser.view.FileView;
import com.inet.report.filechooser.view.IconLoader;
import com.inet.report.filechooser.view.ListLoader;
import com.inet.report.filechooser.view.PreviewView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * the panel, which contains the file view (detail/preview) and the selecttion panel
 * <br>
 */
public class FileChooserPanel extends JPanel implements FilterChangeListener, SearchListener, PropertyChangeListener
{
    /**
     * shows the detail view
     * @see FileListView
     */
    public final static int DETAIL_VIEW = 0;

    /**
     * shows the preview view
     * @see PreviewView
     */
    public final static int PREVIEW_VIEW = 1;

    private final TreeSet<ILocation> locations;
    private final SelectionModel selectionModel;
    private DirectoryTree2 directoryTree;
    private final int type;
    private boolean propertiesVisible = false;
    private int propertiesWidth;
    private PropertiesPanel propertiesPanel;

    private JSplitPane splitPane;
    private final FileStructure fileStructure;
    private final ListLoader listLoader;
    private FileView currentView;
    private FileView[] views;
    private JPanel viewHolder;
    private final IconLoader iconLoader;
    private final FileFilterModel fileFilters;
    private final ChooserActions chooserActions;
    private final SearchManager searchController;
    private final FileClipboardPaste transferHandler;
    private final ApproveNotifier approveActions;
    private SearchBar searchPanel;

    /**
     * creates an instance of {@link FileChooserPanel}
     *
     * @param type the chooser type (TYPES)
     * @param locations a set, which contains the locations.
     * @param selectionModel the selection model
     * @param fileStructure the file model
     * @param listLoader the list loader (thread)
     * @param iconLoader the icon loader (thread)
     * @param fileFilters the filter model
     * @param chooserActions the chooser actions
     * @param searchController the search controller (model)
     * @param transferHandler the transfer handler (model)
     * @param approveActions the approve list (model)
     */
    public FileChooserPanel( int type, TreeSet<ILocation> locations, SelectionModel selectionModel, FileStructure fileStructure, ListLoader listLoader,
                             IconLoader iconLoader, final FileFilterModel fileFilters, ChooserActions chooserActions, SearchManager searchController,
                             FileClipboardPaste transferHandler, final ApproveNotifier approveActions )
    {
        this.type = type;
        this.locations = locations;
        this.selectionModel = selectionModel;
        this.fileStructure = fileStructure;
        this.listLoader = listLoader;
        this.iconLoader = iconLoader;
        this.fileFilters = fileFilters;
        this.chooserActions = chooserActions;
        this.searchController = searchController;
        this.transferHandler = transferHandler;
        this.approveActions = approveActions;
        createViews();
        layoutComponents();
        // Registered once at construction and never removed by stopLoading.
        searchController.addListener( this );
    }

    /**
     * attaches the listeners of the views, the filter model and the directory tree
     */
    public void attachListeners()
    {
        // The loop must match the one in stopLoading so each element change listener is added and
        // removed in pairs.
        for( FileView view : views )
        {
            if( view instanceof ElementChangeListener )
            {
                LocationUtils.addElementChangedListener( (ElementChangeListener)view );
            }
        }
        fileFilters.addFilterListener( this );
        directoryTree.attachListeners();
    }

    /**
     * removes the listeners and stops the loading of the directory tree
     */
    public void stopLoading()
    {
        for( FileView view : views )
        {
            if( view instanceof ElementChangeListener )
            {
                LocationUtils.removeElementChangedListener( (ElementChangeListener)view );
            }
        }
        fileFilters.removeFilterListener( this );

        directoryTree.stopLoading();
    }

    /**
     * cleans up the directory tree
     */
    public void cleanUp()
    {
        directoryTree.cleanUp();
    }

    /**
     * creates the components and adds them to the panel
     */
    private void layoutComponents()
    {
        setLayout( new BorderLayout() );

        // The 10 pixel gap is on top for Windows and at the bottom elsewhere, matching where the
        // location bar is placed.
        setBorder( new CompoundBorder( LaF.getBorder( 1 ), new EmptyBorder( OS.isWindows() ? 10 : 0, 10, OS.isWindows() ? 0 : 10, 10 ) ) );

        JSplitPane splitPaneMain = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true );
        SplitPaneUI plaf = splitPaneMain.getUI();
        if( plaf instanceof BasicSplitPaneUI )
        {
            ( (BasicSplitPaneUI)plaf ).getDivider().setBorder( null );
        }
        splitPaneMain.setBorder( null );
        add( splitPaneMain, BorderLayout.CENTER );

        JPanel leftPanel = new JPanel( new BorderLayout() );
        splitPaneMain.setLeftComponent( leftPanel );
        NavigationToolbar navigationToolbar = new NavigationToolbar( selectionModel, chooserActions, this );
        leftPanel.add( navigationToolbar, BorderLayout.NORTH );

        directoryTree = new DirectoryTree2( locations, selectionModel, fileStructure, chooserActions, transferHandler, searchController );

        // Einbauen
        leftPanel.add( directoryTree, BorderLayout.CENTER );

        JPanel rightPanel = new JPanel( new BorderLayout() );
        splitPaneMain.setRightComponent( rightPanel );
        final PropertiesToolbar propertiesToolbar = new PropertiesToolbar( selectionModel, chooserActions, this );
        rightPanel.add( propertiesToolbar, BorderLayout.NORTH );

        splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true );
        splitPane.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );

        // A weight of 1 gives extra width to the view, keeping the properties pane's width when
        // resizing.
        splitPane.setResizeWeight( 1 );
        plaf = splitPane.getUI();
        if( plaf instanceof BasicSplitPaneUI )
        {
            ( (BasicSplitPaneUI)plaf ).getDivider().setBorder( null );
        }

        rightPanel.add( splitPane, BorderLayout.CENTER );
        viewHolder = new JPanel( new BorderLayout() )
        {
            public Dimension getPreferredSize()
            {
                Dimension ret = super.getPreferredSize();
                if( propertiesToolbar.isPropertiesShown() )
                {
                    return ret;
                }
                // While properties are hidden the view asks for 200 extra pixels so the dialog
                // keeps its overall width.
                return new Dimension( ret.width + 200, ret.height );
            }
        };
        splitPane.setLeftComponent( viewHolder );

        searchPanel = new SearchBar( searchController, selectionModel, chooserActions );
        viewHolder.add( searchPanel, BorderLayout.NORTH );

        propertiesPanel = new PropertiesPanel( selectionModel );
        JScrollPane scrollPanel = new JScrollPane( propertiesPanel )
        {
            public Dimension getPreferredSize()
            {
                Dimension ret = super.getPreferredSize();
                if( propertiesToolbar.isPropertiesShown() )
                {
                    return ret;
                }
                // A zero preferred width lets the hidden properties pane collapse fully.
                return new Dimension( 0, ret.height );
            }
        };
        scrollPanel.setMinimumSize( new Dimension( 0, 0 ) );
        scrollPanel.setPreferredSize( new Dimension( 200, 200 ) ); // this is required to set, because we require to show the scroller after setDividerLocation()
        scrollPanel.addComponentListener( new ComponentAdapter()
        {
            @Override
            public void componentResized( ComponentEvent e )
            {
                super.componentResized( e );

                // Width above 50 pixels counts as the pane being open and presses the toolbar
                // button; narrower unpresses it.
                propertiesToolbar.firePropertyChange( e.getComponent().getWidth() > 50 ? "presspropertybutton" : "unpresspropertybutton", false, true );
            }
        } );
        splitPane.setRightComponent( scrollPanel );

        propertiesToolbar.addPropertyChangeListener( new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                if( "showproperties".equals( evt.getPropertyName() ) )
                {
                    setPropertiesShown( true );
                }
                else if( "hideproperties".equals( evt.getPropertyName() ) )
                {
                    setPropertiesShown( false );
                }
            }
        } );
        propertiesToolbar.initialize();
        chooserActions.setChooserPanel( this, true );
    }

    /**
     * updates the divider
     */
    private void updateDividerLocation()
    {
        if( propertiesVisible )
        {
            // A remembered width under 50, or a visible pane under 50, is replaced by the
            // preferred width so reopening never shows a sliver.
            if( propertiesWidth < 50 || propertiesPanel.getWidth() > 0 && propertiesPanel.getWidth() < 50 )
            {
                propertiesWidth = propertiesPanel.getPreferredSize().width;
            }
            splitPane.setDividerLocation( splitPane.getWidth() - propertiesWidth );
        }
        else
        {
            // Remembers the current pane width before moving the divider fully right, so the next
            // show restores it.
            propertiesWidth = splitPane.getWidth() - splitPane.getDividerLocation();
            splitPane.setDividerLocation( splitPane.getWidth() );
        }
    }

    /**
     * shows/hides the special panel
     * @param visible <code>true</code> shows the panel, <code>false</code> hides it
     */
    private void setPropertiesShown( boolean visible )
    {
        this.propertiesVisible = visible;
        updateDividerLocation();
    }

    /**
     * getter for type
     *
     * @return dialog type
     */
    public int getDialogType()
    {
        return type;
    }

    /**
     * creates the views
     */
    private void createViews()
    {
        // Indexes follow DETAIL_VIEW and PREVIEW_VIEW; getView with any other index throws
        // ArrayIndexOutOfBoundsException.
        views = new FileView[2];

        views[DETAIL_VIEW] = new FileListView( selectionModel, fileStructure, listLoader, fileFilters, chooserActions, searchController, transferHandler, approveActions, type );
        views[PREVIEW_VIEW] = new PreviewView( selectionModel, fileStructure, iconLoader, fileFilters, chooserActions, transferHandler, approveActions, type );

    }

    /**
     * sets the view
     *
     * @param view it will be set to {@link #currentView} (if the value has been changed)
     */
    public void setCurrentView( FileView view )
    {
        // A null view throws NullPointerException here.
        if( view.equals( currentView ) )
        {
            return; // no change
        }
        if( currentView != null )
        {
            viewHolder.remove( currentView.getPanel() );
        }

        currentView = view;

        viewHolder.add( currentView.getPanel(), BorderLayout.CENTER );
        viewHolder.validate();
        viewHolder.repaint();
    }

    /**
     * sets the folder to the view
     * @param folder the folder will be set to the current view
     */
    public void setFolder( IFolder folder )
    {
        if( currentView != null )
        {
            currentView.loadFolder( folder, false );
        }
    }

    /**
     * sets the file to the view
     * @param file the file will be set to the current view
     */
    public void setFile( IFile file )
    {
        if( currentView != null )
        {
            currentView.selectFile( file );
        }
    }

    /**
     * getter for the views by index
     *
     * @param view the index of the view to return
     * @return the cerrect instance of the view
     */
    public FileView getView( int view )
    {
        return views[view];
    }

    /**
     * getter for {@link #currentView}
     *
     * @return the current view of the chooser
     */
    public FileView getCurrentView()
    {
        return currentView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFilterChanged()
    {
        if( currentView != null )
        {
            currentView.refreshModel();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // Only key navigation events are forwarded, and only when the current view listens for
        // property changes.
        if( UnifiedFileChooser.PROPERTY_KEYNAVIGATION.equals( evt.getPropertyName() ) && currentView instanceof PropertyChangeListener )
        {
            ( (PropertyChangeListener)currentView ).propertyChange( evt );
        }
    }

    /* (non-Javadoc)
     * @see com.inet.report.filechooser.search.SearchListener#onSearchResults(java.util.List)
     */
    @Override
    public void onSearchResults( List<IFile> files )
    {
        searchPanel.setVisible( true );
    }

    /* (non-Javadoc)
     * @see com.inet.report.filechooser.search.SearchListener#onSearchClosed()
     */
    @Override
    public void onSearchClosed()
    {
        searchPanel.setVisible( false );
    }
}
