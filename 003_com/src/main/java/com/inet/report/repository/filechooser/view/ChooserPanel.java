package com.inet.report.repository.filechooser.view;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.ResourceListener;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.properties.ResourcePropertiesPanel;
import com.inet.report.repository.filechooser.search.SearchToolbar;
import com.inet.report.repository.filechooser.toolbar.ChooserToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * {@link JPanel} that contains all the GUI elements of the dialog.
 */
public class ChooserPanel extends JPanel implements ResourceListener {

    /**
     * Needed for serialization.
     */
    private static final long serialVersionUID = 8130470065447903517L;

    /** Index of the detail view */
    public static final int DETAIL_VIEW = 0;

    /** Index of the preview view */
    public static final int PREVIEW_VIEW = 1;

    // the currently active view
    private ActiveView currentView;

    // array of available views
    private ActiveView[] views;

    // panel for the views
    private JPanel viewContainer;

    // toolbar for search
    private SearchToolbar searchPanel;

    // the file chooser context
    private final FileChooserContext fileChooser;

    // the type of the chooser
    private final int type;

    // splitPane with the views and the property view
    private JSplitPane splitPane;

    // flag to indicate that the properties panel is visible
    private boolean previewMode = false;

    // width of the properties side of the divider
    private int dividerSize;

    // toolbar at the top
    private ChooserToolBar toolBar;

    // view for displaying properties
    private ResourcePropertiesPanel propertiesView;

    // panel on which we add the splitpane
    private JPanel contentPanel;

    // text field used to setup the filter
    private JTextField filterField;

    /**
     * Creates the {@link JPanel} including all the views.
     * 
     * @param fileChooser The file chooser context
     * 
     * @param type the type of the chooser
     */
    public ChooserPanel( FileChooserContext fileChooser, int type )
    {
        super( new BorderLayout() );
        this.fileChooser = fileChooser;
        this.type = type;
        fileChooser.addResourceListener( this );
        // The views must exist before buildLayout. currentView, which the filter listener calls,
        // stays null until setView is called.
        createViews();
        buildLayout();
    }

    private void buildLayout()
    {
        toolBar = new ChooserToolBar( fileChooser, this );
        add( toolBar, BorderLayout.NORTH );

        splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        splitPane.setOneTouchExpandable( true );
        // Extra width goes to the views, so the properties side keeps its width when the dialog is
        // resized.
        splitPane.setResizeWeight( 1 );
        splitPane.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );
        viewContainer = new JPanel( new BorderLayout() );
        viewContainer.setPreferredSize( new Dimension( 500, 400 ) );

        searchPanel = new SearchToolbar( fileChooser );
        JPanel panel = new JPanel( new BorderLayout() );
        panel.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );
        JLabel label = new JLabel( Msg.getMsg( "filechooser.filter" ) );
        label.setBorder( new EmptyBorder( 0, 5, 0, 5 ) );
        panel.add( label, BorderLayout.WEST );
        filterField = new JTextField();
        panel.add( filterField, BorderLayout.CENTER );
        filterField.getDocument().addDocumentListener( new DocumentListener()
        {
            @Override
            public void removeUpdate( DocumentEvent e )
            {
                updateFilter();
            }

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                updateFilter();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                updateFilter();
            }

            private void updateFilter()
            {
                String filter = filterField.getText();
                currentView.setFilter( filter );
            }
        } );
        viewContainer.add( searchPanel, "North" );
        // The filter field is only added for type 0 choosers.
        if( type == 0 )
        {
            viewContainer.add( panel, "South" );
        }

        splitPane.add( viewContainer );
        propertiesView = new ResourcePropertiesPanel( fileChooser );
        JScrollPane scrollPane = new JScrollPane( propertiesView );
        // A minimum size of zero lets the divider collapse the properties side completely.
        scrollPane.setMinimumSize( new Dimension( 0, 0 ) );
        scrollPane.setPreferredSize( new Dimension( 200, 200 ) );
        scrollPane.addComponentListener( new ComponentAdapter()
        {
            @Override
            public void componentResized( ComponentEvent e )
            {
                super.componentResized( e );
                // Keeps the toolbar's properties toggle in line with the divider when the user
                // drags it. The 50 pixel threshold matches the one in updateDividerLocation.
                toolBar.getPropertiesButton().setSelected( e.getComponent().getWidth() > 50 );
            }
        } );
        splitPane.add( scrollPane );

        contentPanel = new JPanel();
        contentPanel.setBorder( null );
        contentPanel.setLayout( new BorderLayout() );
        contentPanel.add( splitPane, BorderLayout.CENTER );
        add( contentPanel, BorderLayout.CENTER );
        // initialize the split pane divider positions.
        splitPane.resetToPreferredSizes();
        toolBar.initState();
    }

    /**
     * Updates the location of the divider.
     */
    private void updateDividerLocation()
    {
        if( previewMode )
        {
            // if divider size is too small or the properties panel is almost
            // collapsed
            if( dividerSize < 50 || ( propertiesView.getWidth() > 0 && propertiesView.getWidth() < 50 ) )
            {
                // find a better divider size
                dividerSize = propertiesView.getPreferredSize().width;
            }
            // set the divider location
            splitPane.setDividerLocation( splitPane.getWidth() - dividerSize );
        }
        else
        {
            // The current width is remembered so turning preview mode on again restores it.
            dividerSize = propertiesView.getWidth();
            // force divider to disappear
            splitPane.setDividerLocation( splitPane.getWidth() );
        }
    }

    /**
     * Creates the view instances.
     */
    private void createViews()
    {
        views = new ActiveView[2];
        views[0] = new DetailView( fileChooser, type );
        views[1] = new PreviewView( fileChooser, type );
    }

    /**
     * Assign a view to the panel.
     * 
     * @param view The view to show.
     */
    public void setView( ActiveView view )
    {
        // do not update if that view is currently visible
        if( view.equals( currentView ) )
        {
            // The first call finds currentView null, so no panel is removed.
            return;
        }

        // remove current view from panel
        if( currentView != null )
        {
            viewContainer.remove( currentView.getPanel() );
        }

        // add selected view's panel to panel
        currentView = view;
        // getPanel may build the view's panel lazily on first use.
        viewContainer.add( currentView.getPanel(), BorderLayout.CENTER );

        // update gui
        viewContainer.validate();
        viewContainer.repaint();
    }

    /**
     * Delegates the loading of the specified folder to the active view.
     * 
     * @param folder The folder to load.
     * @see ActiveView#loadFolder
     */
    public void loadFolder( DavFolder folder )
    {
        if( currentView != null )
        {
            currentView.loadFolder( folder );

            // initialize the filter
            String filter = filterField.getText();
            // The text in the field is applied again so the new content is filtered by what the
            // field shows.
            currentView.setFilter( filter );
        }
    }

    /**
     * Delegates the selection of the resource to the active view.
     * 
     * @param resource The resource to select.
     * @see ActiveView#selectResource
     */
    public void selectResource( DavResource resource )
    {
        if( currentView != null )
        {
            currentView.selectResource( resource );
        }
    }

    /**
     * Returns the view at the specified index.
     */
    public ActiveView getView( int id )
    {
        // Only DETAIL_VIEW (0) and PREVIEW_VIEW (1) are valid; any other index throws
        // ArrayIndexOutOfBoundsException.
        return views[id];
    }

    /**
     * Getter for current view
     * 
     * @return active view
     */
    public ActiveView getCurrentView()
    {
        return currentView;
    }

    /**
     * Shows the search toolbar.
     * 
     * @see ResourceListener#onResourcesChanged
     */
    @Override
    public void onResourcesChanged( List<DavResource> resources )
    {
        searchPanel.setVisible( true );
    }

    @Override
    public void onRefresh()
    {
        searchPanel.setVisible( false );
    }

    /**
     * Enables or disables the preview mode.
     * 
     * @param enable <code>true</code> if the properties panel should be
     *            visible, <code>false</code> otherwise.
     */
    public void setPreviewMode( boolean enable )
    {
        previewMode = enable;
        updateDividerLocation();
    }

    @Override
    public void requestFocus()
    {
        // The filter field only appears for type 0 choosers; otherwise the panel asks for focus
        // itself.
        if( filterField == null || !filterField.isShowing() )
        {
            super.requestFocus();
        }
        filterField.requestFocus();
    }

}
