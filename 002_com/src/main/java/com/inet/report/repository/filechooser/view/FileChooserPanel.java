/*
 * Lays out the file chooser: a toolbar on top, and below it a split pane with the current file
 * view, a search panel and, for type 0, a filter field on the left and a properties panel on the
 * right. Two views, a DetailView and a TreeView, are created up front, and setView swaps one of
 * them into the content area; folder loads and filter text go to whichever view is current. The
 * properties side is shown and hidden by moving the split divider while remembering its last
 * width, and the toolbar's details toggle follows that side's actual width.
 */
package com.inet.report.repository.filechooser.view;

import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserListener;
import com.inet.report.repository.filechooser.FileChooser;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.properties.PropertiesPanel;
import com.inet.report.repository.filechooser.toolbar.Toolbar;
import com.inet.report.repository.filechooser.search.SearchPanel;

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
 * The main file chooser panel
 */
public class FileChooserPanel extends JPanel implements FileChooserListener {

    private FileView currentView;

    /**
     * Index 0 holds the DetailView and 1 the TreeView, as returned by getView.
     */
    private FileView[] views;

    private final FileChooser chooser;

    private JPanel contentPanel;

    private SearchPanel searchPanel;

    private final int type;

    private JSplitPane splitPane;

    private boolean detailsVisible = false;

    private Toolbar toolbar;

    private PropertiesPanel propertiesPanel;

    private JPanel rightPanel;

    /**
     * Width of the properties side remembered while it is hidden, and reused by
     * updateDividerLocation when it is shown again.
     */
    private int savedWidth;

    private JTextField filterField;

    public FileChooserPanel( FileChooser dialog, int type ) {
        super( new BorderLayout() );
        this.chooser = dialog;
        this.type = type;

        // Register as listener and create all known views
        chooser.addFileChooserListener( this );
        // currentView stays null until setView is first called, even though both views already
        // exist after this.
        createViews();
        buildLayout();
    }

    private void buildLayout() {
        // The toolbar
        toolbar = new Toolbar( chooser, this );
        add( toolbar, BorderLayout.NORTH );

        // The content wrapped in a split pane in order to resize the details
        // panel
        splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        splitPane.setOneTouchExpandable( true );
        // A resize weight of 1 gives all extra width to the content side, so the properties panel
        // keeps its width as the dialog grows.
        splitPane.setResizeWeight( 1 );
        splitPane.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );

        // The content panel
        contentPanel = new JPanel( new BorderLayout() );
        contentPanel.setPreferredSize( new Dimension( 500, 400 ) );

        // The search panel
        searchPanel = new SearchPanel( chooser );

        // filter panel
        JPanel filterPanel = new JPanel( new BorderLayout() );
        filterPanel.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );
        JLabel filterLabel = new JLabel( Msg.getMsg( "filechooser.filter" ) );
        filterLabel.setBorder( new EmptyBorder( 0, 5, 0, 5 ) );
        filterPanel.add( filterLabel, BorderLayout.WEST );
        filterField = new JTextField();
        filterPanel.add( filterField, BorderLayout.CENTER );
        filterField.getDocument().addDocumentListener( new DocumentListener() {

            @Override
            public void removeUpdate( DocumentEvent e ) {
                applyFilter();
            }

            @Override
            public void insertUpdate( DocumentEvent e ) {
                applyFilter();
            }

            @Override
            public void changedUpdate( DocumentEvent e ) {
                applyFilter();
            }

            private void applyFilter() {
                String filter = filterField.getText();
                // Every edit sends the whole text to the current view, which must already have
                // been set through setView.
                currentView.setFilter( filter );
            }
        } );

        // Add the search panel
        contentPanel.add( searchPanel, BorderLayout.NORTH );
        // The filter field is only added for type 0, the multi-select mode.
        if( type == 0 ) {
            contentPanel.add( filterPanel, BorderLayout.SOUTH );
        }
        splitPane.add( contentPanel );

        // The details panel
        propertiesPanel = new PropertiesPanel( chooser );
        final JScrollPane scroll = new JScrollPane( propertiesPanel );
        // A zero minimum size lets the divider collapse the properties side completely.
        scroll.setMinimumSize( new Dimension( 0, 0 ) );
        scroll.setPreferredSize( new Dimension( 200, 200 ) );
        scroll.addComponentListener( new ComponentAdapter() {
            // Widths above 50 px count as the properties side being open, so the toolbar toggle
            // stays in step when the user drags the divider.
            @Override
            public void componentResized( ComponentEvent e ) {
                super.componentResized( e );

                // Update the toggle state
                toolbar.getDetailsToggle().setSelected( e.getComponent().getWidth() > 50 );
            }
        } );
        splitPane.add( scroll );

        // Wrap the split pane
        rightPanel = new JPanel();
        rightPanel.setBorder( null );
        rightPanel.setLayout( new BorderLayout() );
        rightPanel.add( splitPane, BorderLayout.CENTER );
        add( rightPanel, BorderLayout.CENTER );
        splitPane.resetToPreferredSizes();

        // Update toolbar state
        toolbar.updateState();
    }

    private void updateDividerLocation() {
        if( detailsVisible ) {
            // Part one: set the divider location
            if( savedWidth < 50 || propertiesPanel.getWidth() > 0 && propertiesPanel.getWidth() < 50 ) {
                // A remembered width under 50, or a visible panel squeezed to 1 to 49 px, falls
                // back to the properties panel's preferred width.
                savedWidth = propertiesPanel.getPreferredSize().width;
            }
            // For example a 700 px split pane with savedWidth 220 puts the divider at 480, leaving
            // 220 px for the properties.
            splitPane.setDividerLocation( splitPane.getWidth() - savedWidth );
        } else {
            // No panel... save the width first
            savedWidth = propertiesPanel.getWidth();
            // The divider moves to the full width, leaving no room for the properties side; its
            // width was saved just before for the next show.
            splitPane.setDividerLocation( splitPane.getWidth() );
        }
    }

    /**
     * Creates available views
     */
    private void createViews() {
        views = new FileView[2];
        views[0] = new DetailView( chooser, type );
        views[1] = new TreeView( chooser, type );
    }

    /**
     * Sets the current view
     * 
     * @param view The view to select
     */
    public void setView( FileView view ) {
        // The view must not be null; choosing the current view again does nothing.
        if( view.equals( currentView ) ) {
            return;
        }

        // Remove the current panel
        if( currentView != null ) {
            contentPanel.remove( currentView.getPanel() );
        }

        // Add the new panel
        currentView = view;
        contentPanel.add( this.currentView.getPanel(), BorderLayout.CENTER );
        // validate and repaint are needed because the container's children change while it may
        // already be on screen.
        contentPanel.validate();
        contentPanel.repaint();
    }

    /**
     * Only the current view loads the folder; sending the filter text again afterwards filters the
     * new listing, and in DetailView also selects its first row in multi-select mode.
     */
    public void setFolder( DavFolder folder ) {
        if( currentView != null ) {
            // Load the folder
            currentView.reload( folder );

            // Apply the filter
            String filter = filterField.getText();
            currentView.setFilter( filter );
        }
    }

    public FileView getView( int i ) {
        return views[i];
    }

    public FileView getCurrentView() {
        return currentView;
    }

    @Override
    public void showSearch( List<DavResource> results ) {
        searchPanel.setVisible( true );
    }

    @Override
    public void hideSearch() {
        searchPanel.setVisible( false );
    }

    public void setDetailsVisible( boolean visible ) {
        this.detailsVisible = visible;
        updateDividerLocation();
    }

    @Override
    public void requestFocus() {
        // Falls back to focusing the panel when the filter field isn't on screen, as when type
        // isn't 0 and no filter panel was added; the filter field is asked for focus either way.
        if( filterField == null || !filterField.isShowing() ) {
            super.requestFocus();
        }

        // Always focus the filter field
        filterField.requestFocus();
    }

}
