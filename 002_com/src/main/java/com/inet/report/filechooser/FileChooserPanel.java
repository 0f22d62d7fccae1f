package com.inet.report.filechooser;

import com.inet.lib.core.OS;
import com.inet.lib.swing.LaF;
import com.inet.report.filechooser.approve.ApproveHandler;
import com.inet.report.filechooser.actions.ActionRegistry;
import com.inet.report.filechooser.directorytree.DirectoryTreePanel;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.filter.FilterChangeListener;
import com.inet.report.filechooser.model.ElementChangeListener;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.LocationUtils;
import com.inet.report.filechooser.model.local.LocalLocation;
import com.inet.report.filechooser.properties.PropertiesPanel;
import com.inet.report.filechooser.search.SearchListener2;
import com.inet.report.filechooser.search.SearchModel;
import com.inet.report.filechooser.search.SearchPanel2;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.toolbar.ActionToolBar;
import com.inet.report.filechooser.toolbar.ViewToolBar;
import com.inet.report.filechooser.transferable.FileTransferContext;
import com.inet.report.filechooser.view.DetailView;
import com.inet.report.filechooser.view.FilePreviewPanel;
import com.inet.report.filechooser.view.PropertyLoader;
import com.inet.report.filechooser.view.ThumbnailProvider;
import com.inet.report.filechooser.view.ViewComponent;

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
 * Background panel that will hold all the local/webdav folders, files and actions belonging to a specific state of the
 * FileChooser.
 *
 */
public class FileChooserPanel extends JPanel implements FilterChangeListener, SearchListener2, PropertyChangeListener {
    /**
     * Location set handed to the directory tree as is; this panel does not copy it.
     */
    private final TreeSet<ILocation> locations;

    private final FileSelection selection;

    private DirectoryTreePanel directoryTree;

    /**
     * Passed to both views and returned by getDialogType.
     */
    private final int type;

    private boolean propertiesVisible = false;
    /**
     * Width of the properties pane, remembered while it is hidden so that showing it again
     * restores that width.
     */
    private int propertiesDividerSize;

    private PropertiesPanel propertiesPanel;

    private JSplitPane splitPane;

    private final FileStructureNavigator structure;

    private final PropertyLoader viewOptions;
    private ViewComponent activeView;
    private ViewComponent[] views;

    private JPanel viewContainer;
    private final ThumbnailProvider viewContext;
    private final FileFilterModel filter;
    private final ActionRegistry actions;
    private final SearchModel search;
    private final FileTransferContext transfer;
    private final ApproveHandler approval;

    private SearchPanel2 searchBar;


    /**
     * Create a new container that will hold all the elements of the active state of the dialog.
     *
     * @param type the file dialog type this panel should display
     * @param locations the locations this panel represents
     * @param selection current selected locations and files
     * @param structure directory tree model
     * @param viewOptions options for the several file views
     * @param viewContext thumbnail model, will create and store preview images of the selected files
     * @param filter data model for the file filter
     * @param actions general actions for creating, renaming, deleting files
     * @param search search information model
     * @param transfer copy/paste transaction handler
     * @param approval approve information model
     */
    public FileChooserPanel( int type, TreeSet<ILocation> locations, FileSelection selection,
                             FileStructureNavigator structure, PropertyLoader viewOptions,
                             ThumbnailProvider viewContext, FileFilterModel filter,
                             ActionRegistry actions, SearchModel search, FileTransferContext transfer,
                             ApproveHandler approval ){
        super();
        this.type = type;
        this.locations = locations;
        this.selection = selection;
        this.structure = structure;
        this.viewOptions = viewOptions;
        this.viewContext = viewContext;
        this.filter = filter;
        this.actions = actions;
        this.search = search;
        this.transfer = transfer;
        this.approval = approval;

        // Views must exist before initLayout, so that getView has entries while the toolbars are
        // built and the default view is selected there.
        createViews();
        initLayout();

        // Registered once for the panel's lifetime; stopLoading does not remove it.
        search.addListener( this );
    }

    /**
     * Registers the views, this panel and the directory tree for model change events.
     */
    public void startLoading(){
        // LocationUtils keeps these views as listeners until stopLoading removes them, so each
        // startLoading needs a matching stopLoading.
        for( ViewComponent view : views ){
            if( view instanceof ElementChangeListener ){
                LocationUtils.addElementChangedListener( (ElementChangeListener)view );
            }
        }
        filter.addListener( this );

        directoryTree.startLoading();
    }

    /**
     * Removes all the listeners added in #startLoading().
     */
    public void stopLoading(){
        // Must mirror startLoading exactly; a view left registered with LocationUtils keeps
        // receiving element changes after the panel is gone.
        for( ViewComponent view : views ){
            if( view instanceof ElementChangeListener ){
                LocationUtils.removeElementChangedListener( (ElementChangeListener)view );
            }
        }
        filter.removeListener( this );

        directoryTree.stopLoading();
    }

    /**
     * Cleans up the directory tree.
     */
    public void cleanUp(){
        directoryTree.cleanUp();
    }

    /**
     * Creates all the required components and adds them to this container.
     */
    private void initLayout(){
        setLayout( new BorderLayout() );
        // Windows gets 10 px padding at the top and none at the bottom, other systems the reverse;
        // left and right are always 10 px.
        setBorder( new CompoundBorder( LaF.getBorder( 1 ),
                                       new EmptyBorder( OS.isWindows() ? 10 : 0, 10, OS.isWindows() ? 0 : 10, 10 ) ) );

        JSplitPane complete = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true );
        SplitPaneUI ui = complete.getUI();
        // The divider border is only removed for look and feels based on BasicSplitPaneUI; others
        // keep their own divider.
        if( ui instanceof BasicSplitPaneUI ){
            ((BasicSplitPaneUI)ui).getDivider().setBorder( null );
        }
        complete.setBorder( null );
        add( complete, BorderLayout.CENTER );

        JPanel left = new JPanel( new BorderLayout() );
        complete.setLeftComponent( left );

        left.add( new ActionToolBar( selection, actions, this ), BorderLayout.NORTH );

        directoryTree = new DirectoryTreePanel( locations, selection, structure, actions, transfer, search );
        left.add( directoryTree, BorderLayout.CENTER );

        JPanel right = new JPanel( new BorderLayout() );
        complete.setRightComponent( right );

        final ViewToolBar viewToolBar = new ViewToolBar( selection, actions, this );
        right.add( viewToolBar, BorderLayout.NORTH );

        splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true );
        splitPane.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );
        // Weight 1 gives all extra width to the view side, so the properties pane keeps its width
        // when the dialog grows.
        splitPane.setResizeWeight( 1 );
        ui = splitPane.getUI();
        if( ui instanceof BasicSplitPaneUI ){
            ((BasicSplitPaneUI)ui).getDivider().setBorder( null );
        }
        right.add( splitPane, BorderLayout.CENTER );
        // While the properties pane is collapsed, 200 px is added here to match the pane's
        // preferred width of 200, so the overall preferred width is the same in both states. A
        // preferred width of 400 is reported as 600.
        viewContainer = new JPanel( new BorderLayout() ) {
            @Override
            public Dimension getPreferredSize(){
                Dimension originalPreferred = super.getPreferredSize();
                if( viewToolBar.isPropertiesExpanded() ){
                    return originalPreferred;
                }
                return new Dimension( originalPreferred.width + 200, originalPreferred.height );
            }
        };
        splitPane.setLeftComponent( viewContainer );

        // search bar is shown while search results are displayed
        searchBar = new SearchPanel2( search, selection, actions );
        viewContainer.add( searchBar, BorderLayout.NORTH );

        propertiesPanel = new PropertiesPanel( selection );
        // A collapsed properties pane reports a preferred width of 0, so the split pane gives it
        // no room.
        JScrollPane propertiesPane = new JScrollPane( propertiesPanel ) {
            @Override
            public Dimension getPreferredSize(){
                Dimension originalPreferred = super.getPreferredSize();
                if( viewToolBar.isPropertiesExpanded() ){
                    return originalPreferred;
                }
                return new Dimension( 0, originalPreferred.height );
            }
        };

        // A minimum of 0 lets the divider move all the way to the right edge.
        propertiesPane.setMinimumSize( new Dimension( 0, 0 ) );
        propertiesPane.setPreferredSize( new Dimension( 200, 200 ) );

        // Keeps the toolbar's properties button in step with dragging: wider than 50 px is shown
        // as pressed, otherwise as unpressed. Old and new values always differ, so the event is
        // always fired.
        propertiesPane.addComponentListener( new ComponentAdapter() {
            @Override
            public void componentResized( ComponentEvent e ){
                super.componentResized( e );
                int width = propertiesPane.getWidth();
                viewToolBar.firePropertyChange(
                                                width > 50 ? "presspropertybutton"
                                                                : "unpresspropertybutton",
                                                false, true );
            }
        } );
        splitPane.setRightComponent( propertiesPane );

        viewToolBar.addPropertyChangeListener( new PropertyChangeListener() {
            @Override
            public void propertyChange( PropertyChangeEvent evt ){
                if( "showproperties".equals( evt.getPropertyName() ) ){
                    setPropertiesVisible( true );
                } else if( "hideproperties".equals( evt.getPropertyName() ) ){
                    setPropertiesVisible( false );
                }
            }
        } );

        // showFolder below does nothing unless a view is active by then.
        viewToolBar.selectDefaultView();

        // Bind Copy/Paste to this main component.
        actions.bindCopyPaste( this, true );

        // Local folders are cleared from the cache so that the initial display is up to date
        IFolder folder = selection.getFolder();
        // With no selected folder, nothing is shown at start.
        if( folder != null ){
            if( folder.getLocation() instanceof LocalLocation ){
                folder.clearCache();
            }
            showFolder( folder );
        }
    }

    /**
     * Sets to correct divider location of the partition pane to ensure the right display of the properties panel.
     */
    private void updateDividerLocation(){
        // When showing, the remembered width is replaced by the preferred width if it is under 50,
        // or if the panel is visible at 1 to 49 px. A remembered width of 250 in an 800 px split
        // pane puts the divider at 550.
        if( propertiesVisible ){
            if( propertiesDividerSize < 50
                || (propertiesPanel.getWidth() > 0 && propertiesPanel.getWidth() < 50) ){
                propertiesDividerSize = propertiesPanel.getPreferredSize().width;
            }
            splitPane.setDividerLocation( splitPane.getWidth() - propertiesDividerSize );
        } else {
            // Hiding records the current width first. If the divider is already at the edge this
            // gives 0, and the next show then falls back to the preferred width.
            propertiesDividerSize = splitPane.getWidth() - splitPane.getDividerLocation();
            splitPane.setDividerLocation( splitPane.getWidth() );
        }
    }

    /**
     * Sets the properties panel visible or invisible.
     */
    private void setPropertiesVisible( boolean visible ){
        propertiesVisible = visible;
        updateDividerLocation();
    }

    /**
     * Returns the type of the dialog in which this panel is embedded.
     *
     * @return one of the supported types
     */
    public int getDialogType(){
        return type;
    }

    /**
     * Creates the detail view and the preview view.
     */
    private void createViews(){
        // Index order is fixed: 0 is the detail view and 1 is the preview, and getView relies on
        // it.
        views = new ViewComponent[2];
        int i = 0;
        views[i++] = new DetailView( selection, structure, viewOptions, filter, actions, search, transfer, approval,
                                     type );
        views[i++] = new FilePreviewPanel( selection, structure, viewContext, filter, actions, transfer, approval,
                                           type );
    }

    /**
     * Makes the given view the active one in the file chooser.
     *
     * @param view the view to display instead of the currently displaying one
     */
    public void setActiveView( ViewComponent view ){
        // The view must not be null. Selecting the active view again is a no-op, so its panel is
        // never added twice.
        if( view.equals( activeView ) ){
            return; // already active
        }

        if( activeView != null ){
            viewContainer.remove( activeView.getPanel() );
        }

        activeView = view;
        viewContainer.add( activeView.getPanel(), BorderLayout.CENTER );
        // The children change after the container is displayed, so layout and painting must be
        // redone by hand.
        viewContainer.validate();
        viewContainer.repaint();
    }

    /**
     * Shows the contents of the given folder in the active file view.
     *
     * @param folder the folder to be shown in the active file view
     */
    public void showFolder( IFolder folder ){
        if( activeView != null ){
            activeView.setFolder( folder, false );
        }
    }

    /**
     * Returns the appropriate file view.
     *
     * @param type index of the view
     * @return the specified view
     */
    public ViewComponent getView( int type ){
        // Only 0 and 1 are valid; any other index throws ArrayIndexOutOfBoundsException.
        return views[type];
    }

    /**
     * Returns the currently active file view.
     *
     * @return the active file view
     */
    public ViewComponent getActiveView(){
        return activeView;
    }


    /**
     * Refreshes the active view when the filter has changed.
     */
    @Override
    public void onFilterChanged(){
        if( activeView != null ){
            //update view filtering
            activeView.refresh();
        }
    }


    @Override
    public void propertyChange( PropertyChangeEvent evt ){
        // Only "keynavigation" events are handled; an active view that is not a
        // PropertyChangeListener ignores them.
        if( "keynavigation".equals( evt.getPropertyName() ) ){
            // Forward the key event to the active view to do navigation, searching or opening of selected element.
            if( activeView instanceof PropertyChangeListener ){
                ((PropertyChangeListener)activeView).propertyChange( evt );
            }
        }
    }

    /**
     * Show the search panel.
     */
    @Override
    public void onSearchResults(List<IFile> files){
        // The result list is not used here; this panel only toggles the search bar.
        searchBar.setVisible( true );
    }

    /**
     * Hide the search panel.
     */
    @Override
    public void onSearchCleared(){
        searchBar.setVisible( false );
    }
}
