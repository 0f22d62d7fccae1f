/*
 * Shows the contents of a repository folder as a sortable table of name, size, modified date,
 * rights and, during a search, path, and reports the selected rows back to the FileChooser. The
 * constructor registers this view with the chooser, which then drives it through setFolder,
 * reload, setFilter, showSearch and hideSearch. The Swing panel is only built on the first
 * getPanel call, and setFolder loads data only while that panel is showing. FileTableModel keeps
 * the loaded list and a filtered copy, and the JSortedTable wraps it in a TableSorter on each
 * setModel call, so changes reach the table by firing on the sorter or by setting the model again.
 * Cells whose resource isn't initialized yet are filled in later through the chooser's
 * ResourceLoader.
 */
package com.inet.report.repository.filechooser.view;

import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.TableSorter;
import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserListener;
import com.inet.report.repository.filechooser.FileChooser;
import com.inet.report.repository.filechooser.FolderListener;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.objects.PathObject;
import com.inet.report.repository.filechooser.objects.PermissionsObject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Detail view for the file chooser
 */
public class DetailView implements FileChooserListener, FileView, FolderListener {

    /**
     * Created by getPanel on first request; while it is null or not showing, setFolder only
     * remembers the folder instead of loading it.
     */
    private JPanel panel = null;

    private JSortedTable table;

    private FileTableModel tableModel;

    private final FileChooser chooser;

    private FilePopupMenu popupMenu;

    /**
     * Last folder passed to setFolder; it only decides whether the next folder's cache must be
     * cleared.
     */
    private DavFolder currentFolder;

    /**
     * Creates a new instance
     * 
     * @param chooser The parent {@link FileChooser}
     * @param type The file chooser type. Multiple files can be selected if
     *            type == 0
     */
    public DetailView( final FileChooser chooser, final int type ) {
        this.chooser = chooser;

        // Create the model and the table
        tableModel = new FileTableModel();
        // setModel is overridden so the default widths (name 200, size 50, modified 110, rights
        // 30) are applied again after every setModel, which reload and setFilter call each time;
        // the null check skips this while table is still unassigned during construction, and the
        // path column keeps its default width.
        table = new JSortedTable() {
            @Override
            public void setModel( TableModel model ) {
                super.setModel( model );

                // Set default column widths
                if( table != null ) {
                    TableColumnModel colModel = table.getColumnModel();

                    TableColumn column0 = colModel.getColumn( 0 );
                    column0.setWidth( 200 );
                    column0.setPreferredWidth( 200 );

                    TableColumn column1 = colModel.getColumn( 1 );
                    column1.setWidth( 50 );
                    column1.setPreferredWidth( 50 );

                    TableColumn column2 = colModel.getColumn( 2 );
                    column2.setWidth( 110 );
                    column2.setPreferredWidth( 110 );

                    TableColumn column3 = colModel.getColumn( 3 );
                    column3.setWidth( 30 );
                    column3.setPreferredWidth( 30 );
                }
            }
        };
        popupMenu = new FilePopupMenu( chooser );
        // Type 0 allows multiple interval selection; any other type limits the table to one row,
        // which also changes how selectAll and setFilter behave below.
        table.setSelectionMode( type == 0 ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION );
        table.addMouseListener( new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e ) {
                Point point = e.getPoint();
                // A right-click first selects the row under the pointer so the popup acts on it;
                // the popup is checked on both press and release because Swing reports the popup
                // trigger on press on some platforms and on release on others.
                if( e.getButton() == MouseEvent.BUTTON3 ) {
                    selectRowAt( point );
                }
                if( e.isPopupTrigger() ) {
                    popupMenu.show( e.getComponent(), point.x, point.y );
                }
            }

            @Override
            public void mouseClicked( MouseEvent e ) {
                // A left double-click approves the selection only in type 0 mode.
                if( type == 0 && e.getButton() == MouseEvent.BUTTON1 ) {
                    if( e.getClickCount() == 2 ) {
                        chooser.approveSelection();
                    }
                }
                super.mouseClicked( e );
            }

            @Override
            public void mouseReleased( MouseEvent e ) {
                if( e.isPopupTrigger() ) {
                    Point point = e.getPoint();
                    popupMenu.show( e.getComponent(), point.x, point.y );
                }
            }

            private void selectRowAt( Point point ) {
                // An existing multi-row selection is kept so the popup acts on all of it; only in
                // single selection mode, or with at most one selected row, does the right-clicked
                // row replace the selection.
                if( table.getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION || table.getSelectedRowCount() <= 1 ) {
                    int row = table.rowAtPoint( point );
                    // rowAtPoint gives a view row, and the sorter's getModelRow maps it before it
                    // is used as the selection interval. A point below the last row gives -1 and
                    // selects nothing.
                    if( row >= 0 ) {
                        row = table.getModelRow( row );
                        table.setRowSelectionInterval( row, row );
                    }
                }
            }
        } );

        // Add listeners
        chooser.addSelectionListener( this );
        // These registrations let the chooser call back into this view, for folder changes,
        // reloads, search and filter changes.
        chooser.addFileChooserListener( this );
        chooser.addFolderListener( this );
    }

    @Override
    public JPanel getPanel() {
        // Built once; the table and model already exist from the constructor, so only the
        // surrounding panel, renderers, comparators and key bindings are created here.
        if( panel == null ) {
            buildPanel();
        }
        return this.panel;
    }

    private void buildPanel() {
        panel = new JPanel( new BorderLayout() );

        // Set table model WITH sorter
        table.setModel( tableModel );

        // Add custom comparators
        TableSorter sorter = (TableSorter)table.getModel();
        // The name column sorts by resource name ignoring case, so "budget" sorts before "Report";
        // this raw Comparator casts both values to DavResource.
        sorter.setColumnComparator( DavResource.class, new Comparator() {
            public int compareResources( DavResource<?> o1, DavResource<?> o2 ) {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }

            @Override
            public int compare( Object o1, Object o2 ) {
                return compareResources( (DavResource<?>)o1, (DavResource<?>)o2 );
            }
        } );
        // The path column sorts by the PathObject text, also ignoring case.
        sorter.setColumnComparator( PathObject.class, new Comparator<PathObject>() {
            public int compareResources( PathObject o1, PathObject o2 ) {
                return o1.toString().compareToIgnoreCase( o2.toString() );
            }

            @Override
            public int compare( PathObject o1, PathObject o2 ) {
                return compareResources( o1, o2 );
            }
        } );

        // Approve selection on Enter
        table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );

        // Set cell renderers
        table.setDefaultRenderer( DavResource.class, new AlignedCellRenderer( SwingConstants.LEFT ) );
        // Size, date and rights are right-aligned, names and paths left-aligned; each renderer is
        // chosen by the class getColumnClass reports for its column.
        table.setDefaultRenderer( FileSizeObject.class, new AlignedCellRenderer( SwingConstants.RIGHT ) );
        table.setDefaultRenderer( DateObject.class, new AlignedCellRenderer( SwingConstants.RIGHT ) );
        table.setDefaultRenderer( PermissionsObject.class, new AlignedCellRenderer( SwingConstants.RIGHT ) );
        table.setDefaultRenderer( PathObject.class, new AlignedCellRenderer( SwingConstants.LEFT ) );

        // Update selection
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {

            @Override
            public void valueChanged( ListSelectionEvent event ) {
                // Only apply the last change
                if( event.getValueIsAdjusting() ) {
                    return;
                }

                // Get the selected rows
                int[] rows = table.getSelectedRows();
                // One slot per selected row; a row whose column 0 value isn't a DavResource leaves
                // its slot null, because i advances either way.
                DavResource[] selected = new DavResource[rows.length];
                int i = 0;
                TableSorter model = (TableSorter)table.getModel();
                for( int row : rows ) {
                    // Get the value
                    row = model.viewIndex( row );
                    Object resource = model.getValueAt( row, 0 );
                    if( resource instanceof DavResource ) {
                        selected[i] = (DavResource)resource;

                        // If in search mode, update the current folder
                        if( tableModel.showPath ) {
                            // In search mode rows can come from different folders, so the
                            // chooser's selection is updated with the parent folder of each
                            // selected resource that has one.
                            DavFolder parent = selected[i].getParent();
                            if( parent != null ) {
                                chooser.updateSelection( null, parent );
                            }
                        }
                    }
                    i++;
                }

                // Notfiy the selection
                chooser.setSelectedResources( selected );
            }
        } );

        // Support ctrl + a to select all
        table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "selectAll" );
        // Bound to the platform menu shortcut key plus A; an empty table is left alone, and in
        // single selection mode only the first row is selected.
        table.getActionMap().put( "selectAll", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                if( table.getRowCount() > 0 ) {
                    // If multiselect is not allowed, only select the first
                    if( table.getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION ) {
                        table.getSelectionModel().setSelectionInterval( 0, 0 );
                    } else {
                        table.getSelectionModel().setSelectionInterval( 0, table.getRowCount() - 1 );
                    }
                }
            }
        } );

        // Add the table
        JScrollPane scrollPane = new JScrollPane( table );
        panel.add( scrollPane, BorderLayout.CENTER );

        // Support ctrl + a to select all
        final KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        // The panel gets its own binding that looks up and runs the table's selectAll action, so
        // the shortcut also works while the panel rather than a table descendant has focus.
        panel.getInputMap().put( ks, "selectAll" );
        panel.getActionMap().put( "selectAll", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                // Get the table action
                Object actionKey = table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).get( ks );
                Action action = table.getActionMap().get( actionKey );
                if( action != null ) {
                    // run it
                    ( (AbstractAction)action ).actionPerformed( e );
                }
            }
        } );

        // Focus the table upon clicking the panel
        scrollPane.addMouseListener( new MouseAdapter() {

            @Override
            public void mouseClicked( MouseEvent e ) {
                table.requestFocus();
            }

        } );
    }

    @Override
    public void setFolder( DavFolder folder ) {
        // A folder other than the current one has its cache cleared before loading, while setting
        // the same folder again keeps its cache.
        if( folder != null && !folder.equals( currentFolder ) ) {
            folder.clearCache();
        }
        currentFolder = folder;

        // Load the folder on demand
        if( panel != null && panel.isShowing() ) {
            reload( folder );
        }
    }

    @Override
    public void onSelectionChanged( DavResource... selectedResources ) {
    }

    @Override
    public void onFolderLoaded( DavFolder folder ) {
    }

    @Override
    public void reselectResource( DavFolder folder, Object resource ) {
        // Only selected rows holding a resource equal to the given one are toggled; a value that
        // isn't a DavResource changes nothing.
        if( resource instanceof DavResource ) {
            DavResource<?> selectedResource = (DavResource<?>)resource;
            TableSorter model = (TableSorter)table.getModel();
            for( int viewRow : table.getSelectedRows() ) {
                // Check whenever a selected view row is equal to the new
                // resource
                int modelRow = model.viewIndex( viewRow );
                Object myResource = model.getValueAt( modelRow, 0 );
                if( myResource instanceof DavResource && ( (DavResource<?>)myResource ).equals( selectedResource ) ) {
                    // Deselect and select the row again so that the
                    // selection listeners are notified
                    table.getSelectionModel().removeSelectionInterval( viewRow, viewRow );
                    table.getSelectionModel().addSelectionInterval( viewRow, viewRow );
                }
            }
        }
    }

    @Override
    public void reload( DavFolder folder ) {
        // Clear selection before loading
        table.getSelectionModel().clearSelection();

        // Remove selection
        chooser.updateSelection( null, null );
        // Both the table's and the chooser's selections are cleared before loading, so no rows of
        // the old listing are reported against the new one.
        chooser.setSelectedResources( (DavResource[])null );

        // Now... reload
        tableModel.loadFolder( folder );

        // Reset the model to notfiy the changes
        table.setModel( tableModel );

        // Reapply the sorting
        TableSorter model = (TableSorter)table.getModel();
        // Setting each column's current sorting status again re-sorts the freshly loaded rows in
        // the order the user last chose.
        for( int i = 0; i < model.getColumnCount(); i++ ) {
            model.setSortingStatus( i, model.getSortingStatus( i ) );
        }
    }

    @Override
    public void showSearch( List<DavResource> resources ) {
        // Raises getColumnCount from 4 to 5; the structure change makes the table rebuild its
        // columns so the path column appears.
        tableModel.setShowPath( true );

        // Trigger model change
        ( (TableSorter)table.getModel() ).fireTableStructureChanged();
    }

    @Override
    public void hideSearch() {
        // Lowers the column count from 5 back to 4 and rebuilds the columns without the path
        // column.
        tableModel.setShowPath( false );

        // Trigger model change
        ( (TableSorter)table.getModel() ).fireTableStructureChanged();
    }

    @Override
    public void setFilter( String filter ) {
        // Set filter
        tableModel.setFilter( filter );
        ( (TableSorter)table.getModel() ).fireTableStructureChanged();
        // Setting the model again lets the table see the new row count, and the override above
        // restores the column widths.
        table.setModel( tableModel );

        // Don't set the selection on single select
        if( table.getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION ) {
            return;
        }

        // Set the selection to the first index
        if( tableModel.getRowCount() > 0 ) {
            // In multi-select mode the top remaining row is selected after each filter change, and
            // the selection listener reports it to the chooser.
            table.getSelectionModel().setSelectionInterval( 0, 0 );
        }
    }

    /**
     * Table model for the file list
     */
    private class FileTableModel implements ResourceLoader.Listener, TableModel {

        /*
         * The currently shown list of DavResources
         */
        private List<DavResource> resources = null;

        /**
         * True in search mode: it adds the path column and makes the selection listener follow
         * each resource's parent folder.
         */
        private boolean showPath = false;

        /*
         * A complete list of resources without any filter applied
         */
        private List<DavResource> allResources;

        /*
         * The used filter, if any
         */
        private String filter;

        /**
         * ProgressRunner.call runs the loader and returns its list. It is anchored to the table
         * when shown, else to the dialog owner. On interruption or failure, resources stays null.
         */
        public void loadFolder( DavFolder folder ) {
            FolderLoader runnable = new FolderLoader( folder );
            ProgressRunner<List<DavResource>> runner = new ProgressRunner<List<DavResource>>( table.isShowing() ? table : chooser.getDialog().getOwner(), runnable );
            resources = null;
            try {
                resources = runner.call();

            } catch( InterruptedException e ) {
                // Loading was interrupted
            } catch( ExecutionException e ) {
                BaseUtils.error( e );
            }

            // Store a complete list for filter support
            allResources = new ArrayList<DavResource>();
            if( resources != null ) {
                allResources.addAll( resources );
            }

            // Now apply any active filter
            setFilter( filter );
        }

        public void setFilter( String filter ) {
            this.filter = filter;
            // While nothing is loaded the rows are left as they are, but the filter is still
            // stored so the next loadFolder applies it.
            if( resources != null ) {
                // First clear the list in order to set the filter
                resources.clear();
                if( allResources != null ) {
                    for( DavResource<?> resource : allResources ) {
                        // Name and filter are both lowercased and the filter is wrapped in
                        // asterisks, so filter "Rep" becomes the pattern "*rep*" tested against
                        // the name "report.rpt"; a null or empty filter keeps every resource.
                        if( filter == null || filter.length() == 0 || StringFunctions.likeCaseSensitive( resource.getName().toLowerCase(), "*" + filter.toLowerCase() + "*" ) ) {
                            resources.add( resource );
                        }
                    }
                }
            }
        }

        /**
         * Listeners are not kept, so this model never notifies the table itself; DetailView
         * instead fires changes on the sorter or sets the model again.
         */
        @Override
        public void addTableModelListener( TableModelListener tableModelListener ) {
        }

        @SuppressWarnings( "rawtypes" )
        @Override
        public Class<?> getColumnClass( int col ) {
            // Column 4 exists only while showPath is true; the renderers and comparators set in
            // buildPanel are picked by these classes.
            switch( col ) {
                case 0 :
                    return DavResource.class;

                case 1 :
                    return FileSizeObject.class;

                case 2 :
                    return DateObject.class;

                case 3 :
                    return PermissionsObject.class;

                case 4 :
                    return PathObject.class;
            }
            return Object.class;
        }

        @Override
        public int getColumnCount() {
            return showPath ? 5 : 4;
        }

        @Override
        public String getColumnName( int col ) {
            switch( col ) {
                case 0 :

                    return Msg.getMsg( "gui.label.name" );
                case 1 :

                    return Msg.getMsg( "gui.label.size" );
                case 2 :

                    return Msg.getMsg( "gui.label.modified" );
                case 3 :

                    return Msg.getMsg( "gui.label.rights" );
                case 4 :

                    return Msg.getMsg( "gui.label.path" );
            }
            return null;
        }

        @Override
        public int getRowCount() {
            // Zero while nothing is loaded or the last load failed.
            return resources == null ? 0 : resources.size();
        }

        @Override
        public boolean isCellEditable( int row, int column ) {
            return false;
        }

        @Override
        public Object getValueAt( int row, int column ) {
            try {
                if( resources == null ) {
                    return null;
                }

                // Row may be out of range of the current list
                if( row >= resources.size() ) {
                    return null;
                }

                final DavResource<?> resource = resources.get( row );
                switch( column ) {
                    case 0 :
                        return resources.get( row );
                    case 1 :
                        // Columns 1 to 4 need the resource's properties; until it is initialized
                        // the cell is empty and a load request naming this model as listener is
                        // queued, and repaint at the end is the listener method that redraws the
                        // table.
                        if( !resource.isInitialized() ) {
                            return loadResourceAsync( resource );
                        }
                        return new FileSizeObject( resources.get( row ).getLength(), Locale.getDefault() );
                    case 2 :
                        if( !resource.isInitialized() ) {
                            return loadResourceAsync( resource );
                        }
                        Date date = resources.get( row ).getLastModifiedDate();
                        // A missing modification date is returned as null, which gives an empty
                        // cell.
                        if( date == null ) {
                            return date;
                        }
                        return new DateObject( date, Locale.getDefault() );
                    case 3 :
                        if( !resource.isInitialized() ) {
                            return loadResourceAsync( resource );
                        }
                        return new PermissionsObject( resource.getPermission() );
                    case 4 :
                        if( !resource.isInitialized() ) {
                            return loadResourceAsync( resource );
                        }
                        return new PathObject( resource );
                }
                return null;
            } catch( IllegalStateException e ) {
                // An IllegalStateException while reading the resource gives an empty cell instead
                // of breaking the painting of the table.
                return null;
            }
        }

        private Object loadResourceAsync( final DavResource<?> resource ) {
            // Always returns null, so the caller shows an empty cell until the resource's
            // properties are available.
            chooser.getResourceLoader().addRequest( new ResourceLoader.Request( resource, this ) );
            return null;
        }

        @Override
        public void removeTableModelListener( TableModelListener tableModelListener ) {
        }

        @SuppressWarnings( "unused" )
        @Override
        public void setValueAt( Object value, int row, int column ) {
        }

        /**
         * Sets whether to show the path column
         * 
         * @param showPath Set to <code>true</code> in order to show the paths,
         *            <code>false</code> otherwise.
         */
        public void setShowPath( boolean showPath ) {
            this.showPath = showPath;
        }

        @Override
        public void repaint() {
            // Repaints the whole table rather than single cells, since the model doesn't know
            // which rows the loaded resource occupies.
            table.repaint();
        }
    }

    /**
     * A cell renderer with a specific alignment
     */
    private static class AlignedCellRenderer extends DefaultTableCellRenderer {

        private final int alignment;

        /**
         * Sets the alignment
         * 
         * @param alignment The alignment. Must be one of the
         *            {@link SwingConstants} alignments (LEFT, RIGHT or CENTER)
         */
        public AlignedCellRenderer( int alignment ) {
            this.alignment = alignment;
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {
            // The superclass sets the label's text, font and border again on each call, so the
            // padding and monospaced font added here apply to this cell only and don't pile up
            // across rows.
            Component renderer = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            if( renderer instanceof JLabel ) {
                JLabel label = (JLabel)renderer;
                label.setHorizontalAlignment( alignment );
                // Adds 1 px top and bottom and 4 px left and right of padding outside the border
                // chosen by the superclass.
                label.setBorder( new CompoundBorder( new EmptyBorder( new Insets( 1, 4, 1, 4 ) ), label.getBorder() ) );

                // Monospace font for permissions
                if( value instanceof PermissionsObject ) {
                    Font font = label.getFont();
                    // Keeps the table font's style and size and only switches the family, so
                    // permission strings line up column by column.
                    label.setFont( new Font( "Monospaced", font.getStyle(), font.getSize() ) );
                }

                // Prepend the path with a slash
                if( value instanceof PathObject ) {
                    String text = label.getText();
                    // For example "reports/a.rpt" is shown as "/reports/a.rpt", while text already
                    // starting with a slash is kept as it is.
                    if( !text.startsWith( "/" ) ) {
                        text = "/" + text;
                    }
                    label.setText( text );
                }
            }
            return renderer;
        }

    }

    @Override
    public String toString() {
        // The localized label returned here is how this view is named wherever it is listed as
        // text.
        return Msg.getMsg( "gui.label.detailview" );
    }

}
