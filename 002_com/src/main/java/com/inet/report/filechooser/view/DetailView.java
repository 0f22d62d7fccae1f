/*
 * Shows the files of the selected folder as a sortable table with name, size, modified date and
 * rights columns, plus a path column while a search runs. The inner FileTableModel holds the
 * unfiltered and filtered file lists and a per-row cache of cell objects. Cells whose file is not
 * yet initialized are queued on the PropertyLoader, and the table repaints when the properties
 * arrive. Selection flows both ways: table selection is pushed into the shared FileSelection with
 * this view as origin, and selection events from elsewhere reload the folder through loadFolder.
 * getPanel must be called before refresh or loadFolder, because those use the panel that
 * createPanel builds.
 */
package com.inet.report.filechooser.view;

import com.inet.guilib.AsyncCallback;
import com.inet.lib.objects.DateObject;
import com.inet.lib.objects.FileSizeObject;
import com.inet.lib.swing.JSortedTable;
import com.inet.lib.swing.TableSorter;
import com.inet.lib.util.StringFunctions;
import com.inet.report.filechooser.actions.ActionRegistry;
import com.inet.report.filechooser.approve.ApproveHandler;
import com.inet.report.filechooser.context.FileContextMenu;
import com.inet.report.filechooser.filter.FileFilterModel;
import com.inet.report.filechooser.i18n.Msg;
import com.inet.report.filechooser.model.IElement;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.ILocation;
import com.inet.report.filechooser.model.ModelListener;
import com.inet.report.filechooser.objects.FilePermissions;
import com.inet.report.filechooser.objects.PathObject;
import com.inet.report.filechooser.search.SearchListener;
import com.inet.report.filechooser.search.SearchManager;
import com.inet.report.filechooser.selection.FileSelection;
import com.inet.report.filechooser.selection.SelectionChangeEvent;
import com.inet.report.filechooser.structure.FileStructureNavigator;
import com.inet.report.filechooser.structure.StructureListener;
import com.inet.report.filechooser.transferable.FileDropHandler;
import com.inet.report.filechooser.transferable.FileTransferContext;
import com.inet.report.filechooser.transferable.FileTransferable;
import com.inet.report.filechooser.utils.AsyncUiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * This is the detail representation of the File Chooser right side. It shows additional information to the files like size,
 * date, access rights, etc.
 */
public class DetailView implements ModelListener, SearchListener, StructureListener, ViewComponent, DragGestureListener, PropertyChangeListener
{
    /**
     * Built lazily by getPanel through createPanel; it stays null until the view is first shown.
     */
    private JPanel panel = null;

    private JSortedTable fileTable;

    /**
     * Unfiltered and filtered file lists plus the cell cache. The table itself holds it wrapped in
     * a TableSorter, which is why the code casts fileTable.getModel() to TableSorter.
     */
    private FileTableModel tableModel;

    /**
     * Receives load requests for files whose size, date, rights or path are not initialized yet;
     * see FileTableModel.loadProperties.
     */
    private final PropertyLoader propertyLoader;

    private final FileSelection selection;

    private final FileFilterModel filter;

    private final ActionRegistry actions;

    private final FileStructureNavigator structure;

    private final FileTransferContext dragData;

    private FileContextMenu contextMenu;

    /**
     * Shared by the table, the panel and the scroll pane, so a right click on empty space below
     * the rows also opens the context menu.
     */
    private MouseAdapter mouseHandler = new MouseAdapter()
    {

        @Override
        public void mousePressed( MouseEvent e )
        {
            Point p = e.getPoint();
            // A right press first selects the row under the pointer, so the context menu acts on
            // the row that was clicked.
            if( e.getButton() == MouseEvent.BUTTON3 )
            {
                selectRowAt( p );
            }
            // The popup trigger is checked on both press and release because Swing reports it on
            // one or the other depending on the platform.
            if( e.isPopupTrigger() )
            {
                contextMenu.show( e.getComponent(), p.x, p.y );
            }
        }

        @Override
        public void mouseClicked( MouseEvent e )
        {
            // A double left click approves the current selection. When no ApproveHandler was
            // given, it does nothing.
            if( e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2 )
            {
                if( approveListener != null )
                {
                    approveListener.approve();
                }
            }
            super.mouseClicked( e );
        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
            if( e.isPopupTrigger() )
            {
                Point p = e.getPoint();
                contextMenu.show( e.getComponent(), p.x, p.y );
            }
        }

        private void selectRowAt( Point p )
        {
            // The clicked row replaces the selection only in single-selection mode or when at most
            // one row is selected. A right click over a multi-selection therefore keeps every
            // selected row for the context menu. The view row under the point is mapped with
            // getModelRow, and that index is selected only if it lies within 0 and the row count.
            if( fileTable.getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION || fileTable.getSelectedRowCount() <= 1 )
            {
                int r = fileTable.rowAtPoint( p );
                int m = fileTable.getModelRow( r );
                if( m >= 0 && m < fileTable.getRowCount() )
                {
                    fileTable.setRowSelectionInterval( m, m );
                }
            }
        }
    };

    private final ApproveHandler approveListener;

    private FileColumnModel columnModel;

    /**
     * The folder last passed to loadFolder. onSelectionChanged compares it with the newly selected
     * folder to decide whether to reload.
     */
    private IFolder currentFolder;

    /**
     * Default Constructor
     *
     * @param selection the selection handler of the FileChooser
     * @param structure the structure handler of the FileChooser
     * @param propertyLoader the loader for the properties of the files
     * @param filter the filter of the FileChooser
     * @param actions the actions of the FileChooser
     * @param searchManager the SearchManager of the FileChooser
     * @param dragData the file transfer context
     * @param approveListener Listener which is called after a double click
     * @param selectionMode 0 to use the selection mode of the selection handler, otherwise single selection is used
     */
    public DetailView( FileSelection selection, FileStructureNavigator structure, PropertyLoader propertyLoader, FileFilterModel filter,
                       ActionRegistry actions, SearchManager searchManager, FileTransferContext dragData, ApproveHandler approveListener,
                       int selectionMode )
    {
        this.selection = selection;
        this.structure = structure;
        this.propertyLoader = propertyLoader;
        this.filter = filter;
        this.actions = actions;
        this.dragData = dragData;
        this.approveListener = approveListener;

        tableModel = new FileTableModel();
        fileTable = new JSortedTable()
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public Point getToolTipLocation( MouseEvent event )
            {
                // Places the tooltip at the top-left corner of the hovered cell so it overlays the
                // cell text. A null return, when there is no tooltip, lets Swing use its default
                // location.
                if( getToolTipText( event ) == null )
                {
                    return null;
                }
                Point p = event.getPoint();
                int r = fileTable.rowAtPoint( p );
                int c = fileTable.columnAtPoint( p );
                return fileTable.getCellRect( r, c, true ).getLocation();
            }

            /**
             * Only return a tooltip if column(name) is to long to fit in the cell
             */
            @Override
            public String getToolTipText( MouseEvent event )
            {
                Point p = event.getPoint();
                int r = fileTable.rowAtPoint( p );
                int c = fileTable.columnAtPoint( p );
                // Points outside any row or column give -1 and produce no tooltip.
                if( r < 0 || c < 0 )
                {
                    return null;
                }
                final Rectangle rect = fileTable.getCellRect( r, c, true );
                TableCellRenderer rr = fileTable.getCellRenderer( r, c );
                // Renders the cell once, unselected and unfocused, only to measure the preferred
                // width of its content.
                final Component comp = rr.getTableCellRendererComponent( this, fileTable.getValueAt( r, c ), false, false, r, c );
                final String tooltipText = super.getToolTipText( event );
                // The tooltip appears only when the content is wider than the cell. For example, a
                // 165 pixel name column with a label that wants 210 pixels shows the tooltip; a
                // label that wants 120 pixels does not.
                if( rect.width < comp.getPreferredSize().width )
                {
                    return tooltipText;
                }
                return null;
            }
        };
        fileTable.setName( "ufc_detailtable" );
        fileTable.setShowGrid( false );
        // Keeps the FileColumnModel set below. Without this, each fireTableStructureChanged would
        // rebuild default columns from the model and lose the widths and the path column handling.
        fileTable.setAutoCreateColumnsFromModel( false );

        columnModel = new FileColumnModel( tableModel );
        fileTable.setColumnModel( columnModel );
        fileTable.setRowHeight( 20 );
        contextMenu = new FileContextMenu( actions, selection, true );
        // A selectionMode of 0 follows the selection mode of the FileSelection; any other value
        // forces single selection.
        fileTable.setSelectionMode( selectionMode == 0 ? selection.getSelectionMode() : ListSelectionModel.SINGLE_SELECTION );
        fileTable.addMouseListener( mouseHandler );
        // The view listens to selection, structure and search events from here on; the table and
        // panel wiring waits until createPanel runs.
        selection.addSelectionListener( this );
        structure.addStructureListener( this );
        searchManager.addSearchListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JPanel getPanel()
    {
        // The panel and everything attached to it are created on the first call, and the same
        // instance is returned after that.
        if( panel == null )
        {
            createPanel();
        }
        return panel;
    }

    /**
     * Create the Content Panel
     */
    private void createPanel()
    {
        panel = new JPanel( new BorderLayout() )
        {
            private String noFilesMessage = Msg.getMsg( "view.nofiles" );

            private String noMatchesMessage = Msg.getMsg( "view.nomatchingfiles" );

            @Override
            public void paint( Graphics g )
            {
                super.paint( g );
                // s is the size of the filtered list, or 0 when the model or list is null. When it
                // is 0, a message is painted over the empty table.
                final int s = tableModel == null ? 0 : tableModel.getResources() == null ? 0 : tableModel.getResources().size();
                if( s == 0 )
                {
                    if( g instanceof Graphics2D )
                    {
                        ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
                    }
                    g.setColor( getForeground() );
                    int filteredFileSize = tableModel == null ? 0 : tableModel.getFilteredFiles() == null ? 0 : tableModel.getFilteredFiles()
                        .size();
                    // An empty unfiltered list means the folder has no files; otherwise files
                    // exist but the filter hides every one of them.
                    String msg = filteredFileSize == 0 ? noFilesMessage : noMatchesMessage;
                    FontMetrics fm = getFontMetrics( getFont() );
                    // Centers the text horizontally and puts it one line height above the vertical
                    // middle. For example, a 400x300 panel and a 100 pixel wide string with 16
                    // pixel line height draw at x 150, y 134.
                    g.drawString( msg, getWidth() / 2 - SwingUtilities.computeStringWidth( fm, msg ) / 2, getHeight() / 2 - fm.getHeight() );
                }
            }
        };
        // JSortedTable wraps the model in a TableSorter, which the next line reads back to install
        // comparators.
        fileTable.setModel( tableModel );
        TableSorter model = (TableSorter)fileTable.getModel();

        // Name cells hold IFile objects, so they sort by name without regard to case.
        model.setColumnComparator( IFile.class, new Comparator()
        {
            public int compareByName( IFile a, IFile b )
            {
                return a.getName().compareToIgnoreCase( b.getName() );
            }

            @Override
            public int compare( Object o1, Object o2 )
            {
                return compareByName( (IFile)o1, (IFile)o2 );
            }
        } );

        // Path cells sort by the string form of the PathObject, ignoring case.
        model.setColumnComparator( PathObject.class, new Comparator()
        {
            public int comparePaths( PathObject a, PathObject b )
            {
                return a.toString().compareToIgnoreCase( b.toString() );
            }

            @Override
            public int compare( Object o1, Object o2 )
            {
                return comparePaths( (PathObject)o1, (PathObject)o2 );
            }
        } );

        // Sets the initial sort on the name column. loadFolder later re-applies whatever sorting
        // status each column has at that point.
        model.setSortingStatus( 0, 1 );
        // Enter is bound to the action key "approve" for the table and anything inside it that has
        // focus.
        fileTable.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "approve" );
        // Each column class gets a renderer with its own alignment: names and paths on the left,
        // size, date and rights on the right.
        fileTable.setDefaultRenderer( IFile.class, new AlignedCellRenderer( JLabel.LEFT, filter ) );
        fileTable.setDefaultRenderer( FileSizeObject.class, new AlignedCellRenderer( JLabel.RIGHT, filter ) );
        fileTable.setDefaultRenderer( DateObject.class, new AlignedCellRenderer( JLabel.RIGHT, filter ) );
        fileTable.setDefaultRenderer( FilePermissions.class, new AlignedCellRenderer( JLabel.RIGHT, filter ) );
        fileTable.setDefaultRenderer( PathObject.class, new AlignedCellRenderer( JLabel.LEFT, filter ) );
        fileTable.getSelectionModel().addListSelectionListener( new ListSelectionListener()
        {
            @Override
            public void valueChanged( ListSelectionEvent e )
            {
                // Skips the intermediate events of a drag-selection and reacts only once the
                // selection has settled.
                if( e.getValueIsAdjusting() )
                {
                    return;
                }
                int[] ids = fileTable.getSelectedRows();
                IFile[] files = new IFile[ids.length];
                int i = 0;
                TableSorter sorter = (TableSorter)fileTable.getModel();
                for( int id : ids )
                {
                    // Collects the files of the selected rows in selection order. A row whose
                    // first cell is not an IFile leaves its array slot null, while i still
                    // advances.
                    Object o = sorter.getValueAt( sorter.viewIndex( id ), 0 );
                    if( o instanceof IFile )
                    {
                        files[i] = (IFile)o;
                    }
                    i += 1;
                }
                if( ids.length > 0 )
                {
                    // Scrolls so the last selected row is visible. With several rows, the
                    // rectangle is widened to include the first selected row as well.
                    int index = sorter.viewIndex( ids[ids.length - 1] );
                    Rectangle rect = new Rectangle( fileTable.getCellRect( index, 0, true ) );
                    if( ids.length > 1 )
                    {
                        index = sorter.viewIndex( ids[0] );
                        rect.add( new Rectangle( fileTable.getCellRect( index, 0, true ) ) );
                    }
                    fileTable.scrollRectToVisible( rect );
                }
                // Passes the selection on with this view as origin, so onSelectionChanged can
                // ignore the echo of its own change.
                DetailView.this.selection.setSelectedFiles( DetailView.this, files );
            }
        } );

        fileTable.addKeyListener( new TableKeyListener( fileTable ) );
        // Swing's built-in table dragging is turned off; drags start through the gesture
        // recognizer in dragGestureRecognized instead.
        fileTable.setDragEnabled( false );
        new DragSource().createDefaultDragGestureRecognizer( fileTable, DnDConstants.ACTION_COPY, DetailView.this );
        // Copy drops onto the table and onto the panel area both go to a FileDropHandler, built
        // from the same selection, structure and transfer context.
        fileTable.setDropTarget( new DropTarget( fileTable, DnDConstants.ACTION_COPY, new FileDropHandler( selection, structure,
            dragData ) ) );

        panel.setDropTarget( new DropTarget( fileTable, DnDConstants.ACTION_COPY, new FileDropHandler( selection, structure, dragData ) ) );

        fileTable.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put(
                                                              KeyStroke.getKeyStroke( KeyEvent.VK_A,
                                                                                      Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                                                              "selectAll" );
        fileTable.getActionMap().put( "selectAll", new AbstractAction()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Select-all does nothing on an empty table. In single-selection mode it selects
                // only the first row.
                if( fileTable.getRowCount() > 0 )
                {
                    if( fileTable.getSelectionModel().getSelectionMode() == ListSelectionModel.SINGLE_SELECTION )
                    {
                        fileTable.getSelectionModel().setSelectionInterval( 0, 0 );
                    }
                    else
                    {
                        fileTable.getSelectionModel().setSelectionInterval( 0, fileTable.getRowCount() - 1 );
                    }
                }
            }
        } );
        final JScrollPane detailScroll = new JScrollPane( fileTable );
        panel.add( detailScroll, BorderLayout.CENTER );

        // forward the select-all shortcut of the panel to the action of the table
        KeyStroke k = KeyStroke.getKeyStroke( KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        // The panel binding covers focus on the panel itself, outside the table.
        panel.getInputMap().put( k, "selectAll" );
        panel.getActionMap().put( "selectAll", new AbstractAction()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Looks up the action bound to the same keystroke in the table's input and action
                // maps and runs it, so both bindings behave the same way.
                Object o = fileTable.getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).get( k );
                Action action = fileTable.getActionMap().get( o );
                if( action != null )
                {
                    ((AbstractAction)action).actionPerformed( e );
                }
            }
        } );
        // Clicking empty space in the scroll pane moves focus to the table, so keyboard shortcuts
        // and navigation act on the table afterwards.
        detailScroll.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                fileTable.requestFocus();
            }
        } );
        detailScroll.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                fileTable.requestFocus();
            }
        } );

        panel.addMouseListener( mouseHandler );
        detailScroll.addMouseListener( mouseHandler );

        // Registers both the panel and the table with the ActionRegistry and installs its
        // shortcuts on them, so the actions work whichever of the two has focus.
        actions.registerComponent( panel, true );
        actions.registerComponent( fileTable, true );
        actions.installShortcuts( panel );
        actions.installShortcuts( fileTable );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onElementChanged( IElement a )
    {
        // Only file changes matter here; the table is repainted so changed values show. Before
        // createPanel has run, fileTable exists but nothing needs painting.
        if( a instanceof IFile )
        {
            if( fileTable != null )
            {
                fileTable.repaint();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dragGestureRecognized( DragGestureEvent dge )
    {
        // find the selected files and pass them to our FileTransferable
        int[] ids = fileTable.getSelectedRows();
        // Collects the selected files the same way the selection listener does.
        IFile[] files = new IFile[ids.length];
        int i = 0;
        TableSorter sorter = (TableSorter)fileTable.getModel();
        for( int id : ids )
        {
            Object o = sorter.getValueAt( sorter.viewIndex( id ), 0 );
            if( o instanceof IFile )
            {
                files[i] = (IFile)o;
            }
            i += 1;
        }

        // A drag starts only when at least one row is selected. The null cursor lets the drag
        // source choose its default.
        if( files.length > 0 )
        {
            dge.startDrag( null, new FileTransferable( files, panel ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // A "keynavigation" property change is turned into a synthetic Down key press when the new
        // value is TRUE and an Up key press otherwise. It goes straight to the table, as if the
        // arrow key had been pressed there.
        if( "keynavigation".equals( evt.getPropertyName() ) )
        {
            fileTable.dispatchEvent(
                                     new KeyEvent( fileTable, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                                                   Boolean.TRUE.equals( evt.getNewValue() ) ? KeyEvent.VK_DOWN : KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSelectionChanged( SelectionChangeEvent event )
    {
        // While the panel is not built, not showing or not attached to a parent, selection changes
        // are ignored.
        if( panel == null || !panel.isShowing() || panel.getParent() == null )
        {
            return;
        }
        if( event == null )
        {
            return;
        }
        // Events this view sent itself from its selection listener are skipped; reloading on them
        // would rebuild the table under the user's own selection.
        if( equals( event.getOrigin() ) )
        {
            return;
        }
        // Events of type 2 never cause a reload here.
        if( event.getType() == 2 )
        {
            return;
        }
        IFolder folder = selection.getSelectedFolder();
        // Reload rules: with no current folder, reload only when a folder is now selected. For the
        // same folder, reload only when its state is 0. For a different folder, always reload.
        // Each reload clears the folder cache.
        boolean reload = currentFolder == null ? folder == null ? false : true
            : currentFolder.equals( folder ) ? folder.getState() == 0 ? true : false : true;
        if( reload )
        {
            loadFolder( folder, true );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFilesChanged( Object source, IFolder folder, IFile... files )
    {
        // Reloads only when the change concerns the selected folder, checked by identity, and a
        // files array was passed. The folder cache is kept, unlike a selection-driven reload.
        if( folder == selection.getSelectedFolder() && files != null )
        {
            loadFolder( folder, false );
        }
    }

    @Override
    public void onLocationChanged( Object source, ILocation location )
    {
        //nothing to do here
    }

    /**
     * Select a file within the detail view
     *
     * @param file the file
     */
    public void selectFile( IFile file )
    {
        // Scans the sorter rows for the first row whose name cell equals the file. It adds that
        // row to the selection and scrolls to it, so repeated calls build up a multi-selection.
        for( int i = 0; i < fileTable.getModel().getRowCount(); i++ )
        {
            if( fileTable.getModel().getValueAt( i, 0 ).equals( file ) )
            {
                fileTable.getSelectionModel().addSelectionInterval( i, i );
                fileTable.scrollRectToVisible( fileTable.getCellRect( i, 0, true ) );
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadFolder( final IFolder folder, final boolean reload )
    {
        // Set before the asynchronous work starts, so a selection event arriving in between
        // already sees the new folder.
        this.currentFolder = folder;
        AsyncUiUtils.runAsync( panel, new AsyncCallback<Object, Integer>()
        {
            @Override
            public Object call() throws Exception
            {
                // Runs through AsyncUiUtils with the panel, so getPanel must have been called
                // first. It clears the folder cache on request and then calls getFiles so the list
                // is loaded before onSuccess reads it.
                if( folder != null && reload )
                {
                    folder.clearCache();
                }
                if( folder != null )
                {
                    folder.getFiles();
                }
                return null;
            }

            @Override
            public void onSuccess( Object result )
            {
                // Rebuilds both file lists and the cell cache, then re-applies every non-zero
                // column sorting status so the new rows are sorted the same way as before.
                tableModel.setFolder( folder );
                IFile[] selectedFiles = selection.getSelectedFiles();
                TableSorter sorter = (TableSorter)fileTable.getModel();
                for( int i = 0; i < sorter.getColumnCount(); i++ )
                {
                    int s = sorter.getSortingStatus( i );
                    if( s != 0 )
                    {
                        sorter.setSortingStatus( i, s );
                    }
                }
                // Restores the shared selection in the table by selecting each still-present file.
                // Files that are no longer in the folder are not found and stay unselected.
                if( selectedFiles != null )
                {
                    for( IFile file : selectedFiles )
                    {
                        selectFile( file );
                    }
                }
            }

            public int getMinimumTime()
            {
                return 500;
            }

            public int getSleepTime()
            {
                return 1500;
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSearchStarted( List<IFile> result )
    {
        // The flag is set before updatePathColumn because the column model reads it. The structure
        // change then makes the table pick up the fifth column.
        tableModel.showPath( true );
        columnModel.updatePathColumn();
        ((TableSorter)fileTable.getModel()).fireTableStructureChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSearchStopped()
    {
        // Hides the path column again in the same order: flag first, then column model, then the
        // structure change.
        tableModel.showPath( false );
        columnModel.updatePathColumn();
        ((TableSorter)fileTable.getModel()).fireTableStructureChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refresh()
    {
        // Re-filters the current unfiltered list and rebuilds the cell cache. The model is then
        // set on the table again after the structure change is fired.
        tableModel.applyFilter();
        ((TableSorter)fileTable.getModel()).fireTableStructureChanged();
        fileTable.setModel( tableModel );
        // Outside single-selection mode, a non-empty table gets its first row selected.
        // panel.repaint also redraws the empty-table message.
        if( fileTable.getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION && tableModel.getRowCount() > 0 )
        {
            fileTable.getSelectionModel().setSelectionInterval( 0, 0 );
        }
        panel.repaint();
    }

    /**
     * Get detailed description for this view
     *
     * @return description
     */
    @Override
    public String toString()
    {
        return Msg.getMsg( "view.detail.description" );
    }

    /**
     * This special table model provides access to most important file properties like name, size, modification date, etc.
     */
    private class FileTableModel implements PropertyLoader.LoadListener, TableModel
    {

        /**
         * Files that pass the current name and file filters; it is null while no folder is loaded.
         * Its rows are the table rows.
         */
        private List<IFile> files = null;

        /**
         * Every file of the folder before filtering. The name getFilteredFiles refers to this
         * list.
         */
        private List<IFile> allFiles;

        /**
         * Per-row cache of the size, date, rights and path objects, indexed by row. It is rebuilt
         * as an empty array on each setFolder and applyFilter.
         */
        private Object[][] cells;

        private boolean showPath = false;

        /**
         * Change the current Folder
         *
         * @param folder the folder
         */
        public synchronized void setFolder( IFolder folder )
        {
            // The new lists and cache are built in locals and assigned together, then filtered. A
            // null folder gives an empty cache and a null filtered list.
            Object[][] cells;
            List<IFile> files = null;
            if( folder == null )
            {
                cells = new Object[0][];
            }
            else
            {
                files = new ArrayList<IFile>();
                files.addAll( folder.getFiles() );
                cells = new Object[files.size()][5];
            }
            List<IFile> newFiles = new ArrayList<IFile>();
            if( files != null )
            {
                newFiles.addAll( files );
            }
            this.cells = cells;
            this.files = files;
            this.allFiles = newFiles;

            applyFilter();
        }

        /**
         * Returns all files of the current folder before filtering
         *
         * @return all files
         */
        public List<IFile> getFilteredFiles()
        {
            return allFiles;
        }

        /**
         * Returns the files that pass the current filter
         *
         * @return List of files
         */
        public List<IFile> getResources()
        {
            return files;
        }

        /**
         * Reapply the current Filter
         */
        public void applyFilter()
        {
            // A null files list (no folder loaded) leaves everything unchanged. Otherwise the
            // filtered list is refilled from allFiles and the cache is resized to the unfiltered
            // count, so every filtered row index fits.
            final String nameFilter = filter.getNameFilter();
            final FileFilter ff = filter.getFileFilter();
            long time = System.currentTimeMillis();
            if( files != null )
            {
                files.clear();
                if( allFiles != null )
                {
                    cells = new Object[allFiles.size()][5];

                    Iterator<IFile> iter = allFiles.iterator();
                    while( iter.hasNext() )
                    {
                        final IFile current = iter.next();
                        if( ff != null )
                        {
                            // The FileFilter sees a java.io.File built from the name alone that
                            // always answers isFile true. Every entry is therefore judged by name
                            // as a plain file, never as a directory.
                            File jFile = new File( current.getName() )
                            {
                                @Override
                                public boolean isFile()
                                {
                                    return true;
                                }
                            };
                            if( !ff.accept( jFile ) )
                            {
                                continue;
                            }
                        }
                        // The name filter is a case-insensitive substring match. Both sides are
                        // lowercased and the filter is wrapped in wildcards; for example, filter
                        // "Rep" becomes "*rep*" and matches "Q3_report.rpt". An empty or null
                        // filter lets every name through.
                        if( nameFilter != null && nameFilter.length() != 0
                            && !StringFunctions.likeCaseSensitive( current.getName().toLowerCase(), "*" + nameFilter.toLowerCase() + "*" ) )
                        {
                            continue;
                        }
                        // preload icons for at most 50ms in total, each one waited for at most 50ms
                        if( System.currentTimeMillis() - 50 < time )
                        {
                            // Each icon is loaded on its own thread and waited for at most 50 ms.
                            // A thread that takes longer keeps running in the background while the
                            // loop continues. Preloads start only while less than 50 ms have
                            // passed since filtering began, so with a 40 ms start one more preload
                            // can add up to 50 ms.
                            final Thread t = new Thread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    current.getIcon( false, true );
                                }
                            }, "50ms Icon Preloader" );
                            t.start();
                            try
                            {
                                t.join( 50 );
                            }
                            catch( InterruptedException ignore )
                            {
                                //ignore
                            }
                        }
                        // Files are appended in the order of allFiles; sorting is left to the
                        // TableSorter.
                        files.add( current );
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addTableModelListener( TableModelListener l )
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Class<?> getColumnClass( int columnIndex )
        {
            switch( columnIndex )
            {
                case 0:
                    return IFile.class;
                case 1:
                    return FileSizeObject.class;
                case 2:
                    return DateObject.class;
                case 3:
                    return FilePermissions.class;
                case 4:
                    return PathObject.class;
                default:
                    return Object.class;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getColumnCount()
        {
            // The fifth column exists only while the path is shown, which happens during a search.
            return showPath ? 5 : 4;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getColumnName( int columnIndex )
        {
            switch( columnIndex )
            {
                case 0:
                    return Msg.getMsg( "properties.name" );
                case 1:
                    return Msg.getMsg( "properties.size" );
                case 2:
                    return Msg.getMsg( "properties.modified" );
                case 3:
                    return Msg.getMsg( "properties.rights" );
                case 4:
                    return Msg.getMsg( "properties.path" );
                default:
                    return null;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getRowCount()
        {
            // Zero rows while no folder is loaded.
            return files == null ? 0 : files.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt( int rowIndex, int columnIndex )
        {
            try
            {
                // Indexes past the end of the filtered list give null instead of an exception, for
                // example while a refilter shrinks the list during a repaint.
                if( files == null )
                {
                    return null;
                }
                if( rowIndex >= files.size() )
                {
                    return null;
                }

                IFile file = files.get( rowIndex );
                switch( columnIndex )
                {
                    case 0:
                        // The name column holds the IFile itself; the renderer and the comparators
                        // work on it directly.
                        return files.get( rowIndex );
                    case 1:
                        // For a file without loaded properties, a load request is queued and null
                        // is returned, so the cell stays blank until onPropertiesLoaded repaints.
                        // The same check guards every column except the name.
                        if( !file.isInitialized() )
                        {
                            return loadProperties( file );
                        }
                        FileSizeObject fso = null;
                        // The first read of a cell creates the size object with the default locale
                        // and caches it. Later reads return the cached object.
                        if( cells[rowIndex] == null || cells[rowIndex][columnIndex] == null )
                        {
                            fso = new FileSizeObject( files.get( rowIndex ).getSize(), Locale.getDefault() );
                            cells[rowIndex][columnIndex] = fso;
                        }
                        else
                        {
                            return (FileSizeObject)cells[rowIndex][columnIndex];
                        }
                        return fso;
                    case 2:
                        if( !file.isInitialized() )
                        {
                            return loadProperties( file );
                        }
                        DateObject dateObject = null;
                        if( cells[rowIndex] == null || cells[rowIndex][columnIndex] == null )
                        {
                            Date lastModified = files.get( rowIndex ).getLastModified();
                            // A missing modification date is returned as null and not cached, so
                            // it is read again on each paint.
                            if( lastModified == null )
                            {
                                return lastModified;
                            }
                            dateObject = new DateObject( lastModified, Locale.getDefault() );
                            cells[rowIndex][columnIndex] = dateObject;
                        }
                        else
                        {
                            return (DateObject)cells[rowIndex][columnIndex];
                        }
                        return dateObject;
                    case 3:
                        if( !file.isInitialized() )
                        {
                            return loadProperties( file );
                        }
                        FilePermissions fp = null;
                        if( cells[rowIndex] == null || cells[rowIndex][columnIndex] == null )
                        {
                            fp = new FilePermissions( file.getRights() );
                            cells[rowIndex][columnIndex] = fp;
                        }
                        else
                        {
                            return (FilePermissions)cells[rowIndex][columnIndex];
                        }
                        return fp;
                    case 4:
                        if( !file.isInitialized() )
                        {
                            return loadProperties( file );
                        }
                        PathObject po = null;
                        if( cells[rowIndex] == null || cells[rowIndex][columnIndex] == null )
                        {
                            po = new PathObject( file );
                            cells[rowIndex][columnIndex] = po;
                        }
                        else
                        {
                            return (PathObject)cells[rowIndex][columnIndex];
                        }
                        return po;
                    default:
                        return null;
                }
            }
            catch( IllegalStateException e )
            {
                return null;
            }
        }

        private Object loadProperties( IFile file )
        {
            // Passes this model as listener, so the load ends in onPropertiesLoaded. The same file
            // can be requested again on each paint until it is initialized.
            propertyLoader.addRequest( new PropertyLoader.LoadRequest( file, this ) );
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isCellEditable( int rowIndex, int columnIndex )
        {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeTableModelListener( TableModelListener l )
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setValueAt( Object aValue, int rowIndex, int columnIndex )
        {
            // can not modify the table cells
        }

        @Override
        public void onPropertiesLoaded()
        {
            // A repaint is enough because getValueAt reads the now-initialized file and fills the
            // cache on the next pass.
            fileTable.repaint();
        }

        /**
         * Only sets the flag; the caller must update the column model and fire a structure change
         * afterwards, as the search callbacks do.
         */
        public void showPath( boolean showPath )
        {
            this.showPath = showPath;
        }
    }

    private static class FileColumnModel extends DefaultTableColumnModel
    {

        private final FileTableModel tableModel;

        private TableColumn pathColumn;

        private boolean pathColumnAdded = false;

        public FileColumnModel( FileTableModel fileTableModel )
        {
            this.tableModel = fileTableModel;
            // Fixed preferred widths for name, size, date and rights. The path column is created
            // but added only while a search shows paths.
            TableColumn column = new TableColumn( 0, 165 );
            column.setHeaderValue( tableModel.getColumnName( 0 ) );
            addColumn( column );

            column = new TableColumn( 1, 55 );
            column.setHeaderValue( tableModel.getColumnName( 1 ) );
            addColumn( column );

            column = new TableColumn( 2, 135 );
            column.setHeaderValue( tableModel.getColumnName( 2 ) );
            addColumn( column );

            column = new TableColumn( 3, 40 );
            column.setHeaderValue( tableModel.getColumnName( 3 ) );
            addColumn( column );

            pathColumn = new TableColumn( 4 );
            pathColumn.setHeaderValue( tableModel.getColumnName( 4 ) );

            // A zero margin with the hidden grid leaves no gaps between cells.
            setColumnMargin( 0 );
        }

        /**
         * Updates the currently visible path Column
         */
        public void updatePathColumn()
        {
            // Add or Remove path column dependent on the showPath flag of the table model
            if( tableModel.showPath )
            {
                // pathColumnAdded prevents adding or removing the same column twice when the flag
                // is set repeatedly to the same value.
                if( !pathColumnAdded )
                {
                    addColumn( pathColumn );
                    pathColumnAdded = true;
                }
            }
            else
            {
                if( pathColumnAdded )
                {
                    removeColumn( pathColumn );
                    pathColumnAdded = false;
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getColumnCount()
        {
            // The count comes from the model flag and not from the stored columns, so the flag and
            // the added columns agree only after updatePathColumn has run.
            return tableModel.showPath ? 5 : 4;
        }
    }

    private static class AlignedCellRenderer extends DefaultTableCellRenderer
    {
        private final int alignment;

        private final FileFilterModel filter;

        public AlignedCellRenderer( int align, FileFilterModel filter )
        {
            this.alignment = align;
            this.filter = filter;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            // The default renderer sets text, colors and border first; alignment, padding, font,
            // tooltip and icon are then set on every call because the label is reused for each
            // cell.
            Component renderer = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
            if( renderer instanceof JLabel )
            {
                JLabel label = (JLabel)renderer;
                label.setHorizontalAlignment( alignment );
                // add some padding
                label.setBorder( new CompoundBorder( new EmptyBorder( new Insets( 1, 4, 1, 4 ) ), label.getBorder() ) );

                if( value != null )
                {
                    // The tooltip is the string form of the value; the name and path cases below
                    // replace it.
                    label.setToolTipText( value.toString() );
                }
                if( value instanceof FilePermissions )
                {
                    Font font = label.getFont();
                    // Rights are drawn in a monospaced font of the same style and size, so their
                    // characters line up from row to row.
                    label.setFont( new Font( Font.MONOSPACED, font.getStyle(), font.getSize() ) );
                }
                if( value instanceof PathObject )
                {
                    // Path cells use the label's own text as tooltip.
                    String text = label.getText();
                    label.setText( text );
                    label.setToolTipText( text );
                }
                if( value instanceof IFile )
                {
                    String displayName = ((IFile)value).getDisplayName();
                    label.setToolTipText( displayName );
                    // The highlight pattern is used as a regular expression, and each match is
                    // wrapped in bold through $0. For example, pattern "rep" on "report.rpt" gives
                    // "<html><nobr><b>rep</b>ort.rpt</nobr></html>". The nobr tag keeps the name
                    // on one line. The tooltip keeps the plain display name.
                    String searchName = filter.getHighlightPattern();
                    if( searchName != null && searchName.length() > 0 )
                    {
                        displayName = displayName.replaceAll( searchName, "<b>$0</b>" );
                        displayName = "<html><nobr>" + displayName + "</nobr></html>"; // NOSONAR
                    }
                    label.setText( displayName );
                    // The icon is requested with both flags false, while the filter's preloader
                    // uses getIcon(false, true).
                    label.setIcon( ((IFile)value).getIcon( false, false ) );
                }
            }
            return renderer;
        }
    }

}
