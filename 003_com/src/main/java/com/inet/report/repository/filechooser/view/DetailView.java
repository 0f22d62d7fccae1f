/*
 * Shows the entries of a folder in a sortable table and reports the user's selection back to the
 * file chooser context. loadFolder fetches the listing through DetailTableModel.loadContent, which
 * runs a FolderListingTask under a ProgressRunner, keeps the full listing and narrows a second
 * list by the current name filter. Cells of resources whose details are not loaded yet stay empty
 * and queue a ChangeTracker.LoadRequest, with the model as its listener. The view registers with
 * the context for selections, resource changes and folder events: onResourcesChanged adds a fifth
 * path column and onRefresh removes it again. The panel is built on the first getPanel call, and
 * setFolder loads only while that panel is showing.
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
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.FolderListener;
import com.inet.report.repository.filechooser.ResourceListener;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.objects.FilePermissions;
import com.inet.report.repository.filechooser.objects.ResourcePath;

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
 * View that displays a table of the entries in the current folder.
 */
public class DetailView implements ResourceListener, ActiveView,
        FolderListener {
    /**
     * Stays null until the first getPanel call; setFolder checks it to decide whether the folder
     * can be loaded right away.
     */
    private JPanel detailPanel = null;

    /**
     * After setModel, getModel returns a TableSorter around the given model; every cast to
     * TableSorter in this class relies on that.
     */
    private JSortedTable table;

    /**
     * One model instance is reused for every folder; it is handed to setModel again after each
     * load and filter change.
     */
    private DetailTableModel tableModel;

    private final FileChooserContext fileChooser;

    /**
     * Shown from both mousePressed and mouseReleased, because platforms differ on which of the two
     * events is the popup trigger.
     */
    private ContextMenu contextMenu;

    // current folder
    private DavFolder currentFolder;

    /**
     * Creates the detail view.
     * 
     * @param fileChooser the file chooser context
     * @param type the type of the chooser
     */
    public DetailView( FileChooserContext fileChooser, final int type )
    {
        this.fileChooser = fileChooser;
        tableModel = new DetailTableModel();
        // Each time a model is set, the overridden setModel resets the widths of the name, size,
        // modified and rights columns to 200, 50, 110 and 30. The path column keeps its default
        // width.
        table = new JSortedTable()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void setModel( TableModel dataModel )
            {
                super.setModel( dataModel );
                // The outer field table is assigned only after the anonymous table has been
                // constructed, so any setModel call made during construction skips the column
                // setup.
                if( table != null )
                {
                    TableColumnModel columns = table.getColumnModel();
                    {
                        TableColumn nameColumn = columns.getColumn( 0 );
                        nameColumn.setWidth( 200 );
                        nameColumn.setPreferredWidth( 200 );
                    }
                    {
                        TableColumn sizeColumn = columns.getColumn( 1 );
                        sizeColumn.setWidth( 50 );
                        sizeColumn.setPreferredWidth( 50 );
                    }
                    {
                        TableColumn dateColumn = columns.getColumn( 2 );
                        dateColumn.setWidth( 110 );
                        dateColumn.setPreferredWidth( 110 );
                    }
                    {
                        TableColumn rightsColumn = columns.getColumn( 3 );
                        rightsColumn.setWidth( 30 );
                        rightsColumn.setPreferredWidth( 30 );
                    }
                }
            }
        };
        contextMenu = new ContextMenu( fileChooser );

        // Type 0 allows several rows to be selected at once; every other type allows only one.
        table.setSelectionMode( type == 0 ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION );
        table.addMouseListener( new MouseAdapter()
        {

            @Override
            public void mousePressed( MouseEvent e )
            {
                Point point = e.getPoint();
                // A right-button press selects the row under the pointer first, so the context
                // menu acts on that row.
                if( e.getButton() == MouseEvent.BUTTON3 )
                    selectRowAt( point );
                if( e.isPopupTrigger() )
                    contextMenu.show( e.getComponent(), point.x, point.y );
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {
                // In a type 0 chooser, a left double-click calls fireNavigateBack on the context.
                if( type == 0 && e.getButton() == MouseEvent.BUTTON1
                        && e.getClickCount() == 2 )
                {
                    fileChooser.fireNavigateBack();
                }
                super.mouseClicked( e );
            }

            @Override
            public void mouseReleased( MouseEvent e )
            {
                if( e.isPopupTrigger() )
                {
                    Point point = e.getPoint();
                    contextMenu.show( e.getComponent(), point.x, point.y );
                }
            }

            private void selectRowAt( Point p )
            {
                // An existing multi-row selection is kept, so a right-click inside it does not
                // collapse it. rowAtPoint returns -1 below the last row, and that case leaves the
                // selection unchanged.
                if( table.getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION
                        || table.getSelectedRowCount() <= 1 )
                {
                    int row = table.rowAtPoint( p );
                    if( row >= 0 )
                    {
                        row = table.getModelRow( row );
                        table.setRowSelectionInterval( row, row );
                    }
                }
            }

        } );

        fileChooser.addSelectionListener( this );
        fileChooser.addResourceListener( this );
        fileChooser.addFolderListener( this );
    }

    /**
     * Retrieves the {@link JPanel} displaying this view, building it on first
     * use.
     * 
     * @return the {@link JPanel} displaying this view.
     */
    @Override
    public JPanel getPanel()
    {
        // Building on demand means createViews can construct both views without building any
        // panels.
        if( detailPanel == null )
        {
            buildPanel();
        }
        return detailPanel;
    }

    /**
     * Builds the {@link JPanel} including the {@link JSortedTable}.
     */
    private void buildPanel()
    {
        detailPanel = new JPanel( new BorderLayout() );
        // This setModel call runs the column-width override above, and from here on getModel
        // returns the sorter.
        table.setModel( tableModel );
        TableSorter sorter = (TableSorter)table.getModel();
        // Names compare case-insensitively, so "A.rpt" sorts before "b.rpt" even though 'b' is
        // lower-case.
        sorter.setColumnComparator( DavResource.class, new Comparator<DavResource>()
        {

            @Override
            public int compare( DavResource o1, DavResource o2 )
            {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }

        } );
        // Paths compare by their text, ignoring case, in the same way as names.
        sorter.setColumnComparator( ResourcePath.class, new Comparator<ResourcePath>()
        {

            @Override
            public int compare( ResourcePath o1, ResourcePath o2 )
            {
                return o1.toString().compareToIgnoreCase( o2.toString() );
            }
        } );

        // Enter maps to the action key "approve" while the table or one of its children has focus;
        // the action is looked up in the table's action map.
        table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
        // Renderers are chosen by the column class that DetailTableModel.getColumnClass returns.
        table.setDefaultRenderer( DavResource.class, new AlignedCellRenderer( SwingConstants.LEFT ) );
        table.setDefaultRenderer( FileSizeObject.class, new AlignedCellRenderer( SwingConstants.RIGHT ) );
        table.setDefaultRenderer( DateObject.class, new AlignedCellRenderer( SwingConstants.RIGHT ) );
        table.setDefaultRenderer( FilePermissions.class, new AlignedCellRenderer( SwingConstants.RIGHT ) );
        table.setDefaultRenderer( ResourcePath.class, new AlignedCellRenderer( SwingConstants.LEFT ) );
        // The selection is converted to resources and pushed to the context only once the change
        // has settled, so a drag selection fires setSelectedResources just once.
        table.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {

            @Override
            public void valueChanged( ListSelectionEvent e )
            {
                // change event arrived, but still adjusting
                if( e.getValueIsAdjusting() )
                    return;

                // get selected resources
                int[] selectedRows = table.getSelectedRows();
                // The array has one slot per selected row. A row whose first cell is not a
                // DavResource leaves its slot null, but currentIndex still advances, so slots stay
                // aligned with the selected rows.
                DavResource[] resources = new DavResource[selectedRows.length];
                int currentIndex = 0;
                TableSorter sorter = (TableSorter)table.getModel();
                for( int row : selectedRows )
                {
                    row = sorter.viewIndex( row );
                    Object value = sorter.getValueAt( row, 0 );
                    if( value instanceof DavResource )
                    {
                        resources[currentIndex] = (DavResource)value;
                        // showRight = search
                        if( tableModel.showRights )
                        {
                            // While the path column is shown (search results), each selected
                            // resource's parent folder is announced through fireFolderAction. A
                            // resource without a parent is skipped.
                            DavFolder folder = resources[currentIndex].getParent();
                            if( folder != null )
                            {
                                fileChooser.fireFolderAction( null, folder );
                            }
                        }
                    }
                    currentIndex++;
                }

                // update model
                fileChooser.setSelectedResources( resources );
            }
        } );
        // Binds the menu shortcut key plus A (Ctrl on most platforms, Command on macOS) to a
        // custom selectAll. In single-selection mode it selects only the first row; otherwise it
        // selects every row. On an empty table it does nothing.
        table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put(
                KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                "selectAll" );
        table.getActionMap().put( "selectAll", new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                if( table.getRowCount() > 0 )
                {
                    if( table.getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION )
                    {
                        table.getSelectionModel().setSelectionInterval( 0, 0 );
                    }
                    else
                    {
                        table.getSelectionModel().setSelectionInterval( 0, table.getRowCount() - 1 );
                    }
                }
            }
        } );

        JScrollPane pane = new JScrollPane( table );
        detailPanel.add( pane, BorderLayout.CENTER );

        // The same shortcut is also bound on the panel itself, so it works when the panel rather
        // than the table has focus. The handler looks up the table's action for the key and
        // invokes it if one is registered.
        final KeyStroke selectAll = KeyStroke.getKeyStroke( KeyEvent.VK_A,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        detailPanel.getInputMap().put( selectAll, "selectAll" );
        detailPanel.getActionMap().put( "selectAll", new AbstractAction()
        {

            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                Object object = table.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).get( selectAll );
                Action action = table.getActionMap().get( object );
                if( action != null )
                {
                    ( (AbstractAction)action ).actionPerformed( e );
                }
            }
        } );

        // A click in the empty area of the scroll pane below the rows moves keyboard focus to the
        // table.
        pane.addMouseListener( new MouseAdapter()
        {

            @Override
            public void mouseClicked( MouseEvent e )
            {
                table.requestFocus();
            }
        } );
    }

    /**
     * Sets the current folder and loads it if the view is showing.
     * 
     * @param folder the folder
     */
    public void setFolder( DavFolder folder )
    {
        // clear the cache for the folder (refresh)
        if( folder != null && !folder.equals( currentFolder ) )
        {
            folder.clearCache();
        }
        // The folder is always remembered, but it is loaded only if the panel exists and is on
        // screen. Otherwise it is just stored for later.
        this.currentFolder = folder;
        if( detailPanel != null && detailPanel.isShowing() )
        {
            loadFolder( folder );
        }
    }

    /**
     * Selection changes made elsewhere through the context are not mirrored into the table.
     */
    @Override
    public void onResourcesSelected( DavResource... selectedResources )
    {

    }

    @Override
    public void onFolderChanged2( DavFolder selectedFolder )
    {
    }

    /**
     * When the action is a DavResource, every selected row that holds it is deselected and then
     * selected again. This makes the selection model fire, so the selection listener pushes the
     * resources to the context once more.
     */
    @Override
    public void onFolderAction( DavFolder selectedFolder, Object action )
    {
        if( action instanceof DavResource )
        {
            DavResource res = (DavResource)action;
            TableSorter sorter = (TableSorter)table.getModel();
            int[] selectedRows = table.getSelectedRows();
            for( int row : selectedRows )
            {
                Object value = sorter.getValueAt( sorter.viewIndex( row ), 0 );
                if( value instanceof DavResource && ( (DavResource)value ).equals( res ) )
                {
                    table.getSelectionModel().removeSelectionInterval( row, row );
                    table.getSelectionModel().addSelectionInterval( row, row );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void selectResource( DavResource resource )
    {
        // A linear scan over the sorter's rows that selects the first row whose resource equals
        // the argument. If no row matches, the selection is left as it was.
        for( int row = 0; row < table.getModel().getRowCount(); row++ )
        {
            if( table.getModel().getValueAt( row, 0 ).equals( resource ) )
            {
                table.getSelectionModel().setSelectionInterval( row, row );
                break;
            }
        }
    }

    /**
     * Loads the content of the given folder into the table.
     * 
     * @param selectedFolder the folder to load
     */
    @Override
    public void loadFolder( DavFolder selectedFolder )
    {
        // clear current selection
        table.getSelectionModel().clearSelection();
        // The context is told that nothing is selected before the listing loads, so no listener
        // keeps working with resources of the previous folder.
        fileChooser.fireFolderAction( null, null );
        fileChooser.setSelectedResources( (DavResource[])null );

        tableModel.loadContent( selectedFolder );
        // Setting the model again re-applies the column widths and makes the sorter pick up the
        // new rows.
        table.setModel( tableModel );
        TableSorter sorter = (TableSorter)table.getModel();
        for( int i = 0; i < sorter.getColumnCount(); i++ )
        {
            // Setting each column's sort status to its own current value makes the sorter sort the
            // new rows in the same order as before.
            sorter.setSortingStatus( i, sorter.getSortingStatus( i ) );
        }
    }

    /**
     * Shows the path column and updates the table structure.
     * 
     * @see ResourceListener#onResourcesChanged
     */
    @Override
    public void onResourcesChanged( List<DavResource> resources )
    {
        // update model in the table
        tableModel.setShowRights( true );
        ( (TableSorter)table.getModel() ).fireTableStructureChanged();
    }

    /**
     * Drops the path column again, going back to four columns.
     */
    @Override
    public void onRefresh()
    {
        tableModel.setShowRights( false );
        ( (TableSorter)table.getModel() ).fireTableStructureChanged();
    }

    /**
     * Filters the displayed resources by name.
     * 
     * @param filter the filter text
     */
    @Override
    public void setFilter( String filter )
    {
        // The filter is applied to the data first; then the structure change and setModel make the
        // table show the shorter list.
        tableModel.applyFilter( filter );
        ( (TableSorter)table.getModel() ).fireTableStructureChanged();
        table.setModel( tableModel );
        // With multiple selection and at least one match, the first row is selected, so typing a
        // filter picks the first matching entry.
        if( table.getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION
                && tableModel.getRowCount() > 0 )
        {
            table.getSelectionModel().setSelectionInterval( 0, 0 );
        }
    }

    @Override
    public String toString()
    {
        // The localized label is used wherever this view is displayed as text.
        return Msg.getMsg( "gui.label.detailview" );
    }

    /**
     * Model for the {@link JSortedTable}.
     */
    private class DetailTableModel implements ChangeTracker.LoadListener, TableModel
    {
        /**
         * Needed for serialization.
         */
        private static final long serialVersionUID = -821469056685716036L;

        /**
         * The filtered rows that the table shows. It is null before the first load and after a
         * failed or interrupted load, and getRowCount then reports 0.
         */
        private List<DavResource> resources = null;

        /**
         * Controls whether the fifth (path) column exists: getColumnCount returns 5 when it is set
         * and 4 otherwise.
         */
        private boolean showRights = false;

        /**
         * The complete listing of the loaded folder. applyFilter rebuilds resources from it, so a
         * filter can be widened again without reloading.
         */
        private List<DavResource> allResources;

        /**
         * The last filter text; loadContent applies it to each new listing.
         */
        private String filter;

        /**
         * Retrieves the folder content from the server and updates the table
         * model.
         * 
         * @param folder The currently displayed folder.
         */
        public void loadContent( final DavFolder folder )
        {
            // The progress runner attaches to the table while it is on screen, and to the dialog's
            // owner otherwise. Its call returns the listing or throws.
            FolderListingTask listingTask = new FolderListingTask( folder );
            ProgressRunner<List<DavResource>> runner = new ProgressRunner<List<DavResource>>(
                    table.isShowing() ? table : fileChooser.getDialog().getOwner(), listingTask );
            // When the call is interrupted or fails, resources stays null and nothing is shown.
            resources = null;
            try
            {
                // An interrupted call is ignored silently. A failed call is reported through
                // BaseUtils.error. In both cases resources stays null.
                resources = runner.call();
            }
            catch( InterruptedException e )
            {
                // ignore
            }
            catch( ExecutionException e )
            {
                BaseUtils.error( e );
            }
            // The complete listing is kept in a separate list because applyFilter clears and
            // refills resources itself.
            allResources = new ArrayList<>();
            if( resources != null )
            {
                allResources.addAll( resources );
            }
            applyFilter( filter );
        }

        /**
         * Refills resources from allResources with the names that contain the filter, ignoring
         * case. For example, filter "rep" becomes the pattern "*rep*", which matches
         * "sales_report.rpt" after lower-casing. A null or empty filter keeps every entry. When no
         * listing is loaded, only the filter text is stored.
         */
        public void applyFilter( String f )
        {
            filter = f;

            if( resources != null )
            {
                resources.clear();
                if( allResources != null )
                {
                    for( DavResource res : allResources )
                    {
                        if( f == null || f.length() == 0
                                || StringFunctions.likeCaseSensitive( res.getName().toLowerCase(), "*" + f.toLowerCase() + "*" ) )
                        {
                            resources.add( res );
                        }
                    }
                }
            }
        }

        /**
         * Listeners are never stored, so this model sends no events of its own. The table learns
         * of changes through the sorter's fireTableStructureChanged and through setModel.
         */
        @Override
        public void addTableModelListener( TableModelListener l )
        {
        }

        /**
         * These classes choose both the renderers and the sorter comparators registered in
         * buildPanel.
         */
        @Override
        public Class<?> getColumnClass( int col )
        {
            switch( col )
            {
                case 0:
                    return DavResource.class;
                case 1:
                    return FileSizeObject.class;
                case 2:
                    return DateObject.class;
                case 3:
                    return FilePermissions.class;
                case 4:
                    return ResourcePath.class;
                default:
                    return Object.class;
            }

        }

        @Override
        public int getColumnCount()
        {
            return showRights ? 5 : 4;
        }

        @Override
        public String getColumnName( int col )
        {
            switch( col )
            {
                case 0:
                    return Msg.getMsg( "gui.label.name" );
                case 1:
                    return Msg.getMsg( "gui.label.size" );
                case 2:
                    return Msg.getMsg( "gui.label.modified" );
                case 3:
                    return Msg.getMsg( "gui.label.rights" );
                case 4:
                    return Msg.getMsg( "gui.label.path" );
                default:
                    return null;
            }
        }

        @Override
        public int getRowCount()
        {
            return resources == null ? 0 : resources.size();
        }

        /**
         * A row index past the end returns null, because the filter may shrink the list while the
         * table still holds the old row count. Columns 1 to 4 of a resource whose details are not
         * loaded return null after queuing a load request. An IllegalStateException from the
         * resource also becomes an empty cell.
         */
        @Override
        public Object getValueAt( int rowIndex, int columnIndex )
        {
            try
            {
                if( resources == null )
                    return null;
                if( rowIndex >= resources.size() )
                    return null;
                DavResource res = resources.get( rowIndex );
                switch( columnIndex )
                {
                    case 0:
                        return resources.get( rowIndex );
                    case 1:
                        if( !res.isInitialized() )
                        {
                            return requestResource( res );
                        }
                        DavResource resource = resources.get( rowIndex );
                        return new FileSizeObject( resource.getLength(), Locale.getDefault() );
                    case 2:
                        if( !res.isInitialized() )
                        {
                            return requestResource( res );
                        }
                        Date date = resources.get( rowIndex ).getLastModifiedDate();
                        // A resource without a modification date shows an empty cell rather than a
                        // DateObject.
                        return ( date == null ) ? date : new DateObject( date, Locale.getDefault() );
                    case 3:
                        if( !res.isInitialized() )
                        {
                            return requestResource( res );
                        }
                        return new FilePermissions( res.getPermission() );
                    case 4:
                        if( !res.isInitialized() )
                        {
                            return requestResource( res );
                        }
                        return new ResourcePath( res );
                    default:
                        return null;
                }
            }
            catch( IllegalStateException ex )
            {
                return null;
            }
        }

        private Object requestResource( DavResource res )
        {
            // This model is passed as the LoadListener for the request, and the cell stays empty
            // until the details have arrived.
            fileChooser.getChangeTracker().addRequest( new ChangeTracker.LoadRequest( res, this ) );
            return null;
        }

        @Override
        public void removeTableModelListener( TableModelListener l )
        {
        }

        @Override
        public void setValueAt( Object value, int rowIndex, int columnIndex )
        {
        }

        /**
         * Enables or disables the path column.
         */
        public void setShowRights( boolean flag )
        {
            showRights = flag;
        }

        @Override
        public boolean isCellEditable( int rowIndex, int columnIndex )
        {
            return false;
        }

        /**
         * Repaints the table.
         */
        public void repaintTable()
        {
            // Only repaints, so visible cells call getValueAt again and pick up resource details
            // loaded in the meantime. The row count and columns are not refreshed.
            table.repaint();
        }
    }

    /**
     * One renderer per column class. It sets the alignment, adds padding, uses a monospaced font
     * for permissions and adds a leading slash to paths.
     */
    private static class AlignedCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Needed for serialization.
         */
        private static final long serialVersionUID = 1L;

        private final int alignment;

        /**
         * Creates the {@link TableCellRenderer} for the specified alignment.
         * 
         * @param alignment The alignment (SwingConstants.LEFT or
         *            SwingConstants.RIGHT)
         */
        public AlignedCellRenderer( int alignment )
        {
            this.alignment = alignment;
        }

        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column )
        {
            Component component = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            if( component instanceof JLabel )
            {
                JLabel label = (JLabel)component;
                label.setHorizontalAlignment( alignment );
                // The padding of 1 pixel above and below and 4 pixels left and right wraps the
                // border set by the super call. DefaultTableCellRenderer resets its border on
                // every call, so the padding does not pile up.
                label.setBorder( new CompoundBorder( new EmptyBorder( new Insets( 1, 4, 1, 4 ) ), label.getBorder() ) );
                if( value instanceof FilePermissions )
                {
                    Font font = label.getFont();
                    // The monospaced font keeps the style and size of the table font.
                    label.setFont( new Font( "Monospaced", font.getStyle(), font.getSize() ) );
                }
                if( value instanceof ResourcePath )
                {
                    String text = label.getText();
                    // A path such as "reports/a.rpt" is shown as "/reports/a.rpt"; text that
                    // already starts with a slash is left as is.
                    if( !text.startsWith( "/" ) )
                    {
                        text = "/" + text;
                    }
                    label.setText( text );
                }
            }
            return component;
        }
    }
}
