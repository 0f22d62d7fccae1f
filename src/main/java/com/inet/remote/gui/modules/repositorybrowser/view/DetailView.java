/*
 * Lists the resources of one repository folder in a sortable table and reports the user's choices
 * back to the shared RepositoryBrowserState. The UI is built lazily by getContentPane, and until
 * then the table and its model are null, so the search callbacks check for that first. showFolder
 * loads a folder into the inner ResourceTableModel and reapplies the current sort; the table reads
 * that model through a sortable wrapper. Clicks set the controller's resource, and a double click
 * on a permitted report file adds the render dialog from the owning ResourceListView. Search
 * events switch the model between four and five columns.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.permissions.AccessDeniedException;
import com.inet.remote.gui.echo2.SortableDoubleClickTable;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListener;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateTimeValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.FileSizeValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.PathCell;
import com.inet.remote.gui.modules.repositorybrowser.objects.PermissionView;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchFolder;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.abstracts.AbstractResource;

import echopointng.BorderEx;
import echopointng.table.DefaultSortableTableModel;
import echopointng.table.DefaultTableCellRendererEx;
import echopointng.table.SortableTable;
import echopointng.table.SortableTableHeaderRenderer;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.layout.TableLayoutData;
import nextapp.echo2.app.table.TableModel;

/**
 * Shows the passed folder in a table
 */
public class DetailView implements ResourceListener, PreviewView
{
    /**
     * Built on the first getContentPane call and reused afterwards; null until then.
     */
    private ContentPane rootPane = null;

    /**
     * The owning pane; it supplies the render dialog, and its parent chain decides where that
     * dialog is attached.
     */
    private final ResourceListView browserPane;

    /**
     * Reads through the sortable wrapper, so row indices from its model and its selection follow
     * the sorted order, not the raw list order.
     */
    private SortableTable table;

    /**
     * The raw model behind the sortable wrapper; kept so its folder and search mode can be changed
     * directly.
     */
    private ResourceTableModel tableModel;

    private final RepositoryBrowserState controller;

    private final Msg messages;


    /**
     * Creates the detail view. It observes the changes of the selected folder.
     *
     * @param controller the controller used to observe user selections
     * @param messages translation resource
     * @param browserPane ResourceListView the view that holds this one.
     */
    public DetailView( RepositoryBrowserState controller, Msg messages, ResourceListView browserPane )
    {
        this.controller = controller;
        this.messages = messages;
        this.browserPane = browserPane;

        // The controller gets this instance as both selection listener and resource listener, so
        // folder changes and search result events can arrive here before the UI is built.
        this.controller.addSelectionListener( this );
        this.controller.addResourceListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentPane getContentPane( )
    {
        // Lazy build: the first call creates the whole view, and later calls return the same pane.
        if( rootPane == null )
        {
            buildUi( );
        }
        return rootPane;
    }

    /**
     * Creates the layout of this view.
     */
    private void buildUi( )
    {

        rootPane = new ContentPane( );
        rootPane.setStyleName( "template.spacing" );

        //the table
        tableModel = new ResourceTableModel( ApplicationInstance.getActive( ).getLocale( ), messages );
        // A search that ran before the UI was built left no mark here, so the mode is taken from
        // the shown folder.
        tableModel.setSearchMode( controller.getFolder( ) instanceof SearchFolder );
        // Wraps the raw model so the table can sort rows; a comparator is picked by column class,
        // which the two registrations below supply.
        final DefaultSortableTableModel sortableTableModel = new DefaultSortableTableModel( tableModel );
        // Name column: resources compare by name ignoring case, so "a.rpt" comes before "B.rpt",
        // although plain character order would put the upper case "B.rpt" first.
        sortableTableModel.setColumnComparator( CCResource.class, new Comparator( )
        {

            public int compareResources( CCResource res1, CCResource res2 )
            {
                return res1.getName( ).compareToIgnoreCase( res2.getName( ) );
            }

            public int compare( Object o1, Object o2 )
            {
                return compareResources( (CCResource)o1, (CCResource)o2 );
            }
        } );
        // Path column, present only in search mode: cells compare by their text, ignoring case.
        sortableTableModel.setColumnComparator( PathCell.class, new Comparator( )
        {

            public int comparePaths( PathCell res1, PathCell res2 )
            {
                return res1.toString( ).compareToIgnoreCase( res2.toString( ) );
            }

            public int compare( Object o1, Object o2 )
            {
                return comparePaths( (PathCell)o1, (PathCell)o2 );
            }
        } );
        table = new SortableDoubleClickTable( sortableTableModel );
        table.setStyleName( "repositorybrowser.detailView" );
        // Initial order is the name column ascending; showFolder later reuses whatever column and
        // direction is current.
        sortableTableModel.setSortDirective( ResourceTableModel.COLUMN_NAME, DefaultSortableTableModel.ASCENDING );


        // header layout
        TableLayoutData headerLayout = new TableLayoutData( );
        headerLayout.setInsets( new Insets( 0, 0 ) );
        headerLayout.setAlignment( Alignment.ALIGN_CENTER );

        final SortableTableHeaderRenderer headerRenderer = new SortableTableHeaderRenderer( );
        headerRenderer.setBackground( Color.LIGHTGRAY );
        headerRenderer.setInsets( new Insets( 2 ) );
        headerRenderer.setBorder( new BorderEx( 1, Color.DARKGRAY ) );
        headerRenderer.setLayoutData( headerLayout );
        // One header renderer serves all columns: light gray background, 2 px insets, 1 px dark
        // gray border, centered content.
        table.setDefaultHeaderRenderer( headerRenderer );

        // layout data
        TableLayoutData layoutLeft = new TableLayoutData( );
        layoutLeft.setInsets( new Insets( 3, 2 ) );
        layoutLeft.setAlignment( Alignment.ALIGN_LEFT );

        // Shared by the name and path columns: plain style, left aligned, no wrapping. The text is
        // the value's toString, and a null value gives a label with null text.
        DefaultTableCellRendererEx firstCellRenderer = new DefaultTableCellRendererEx( )
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                Label l = new Label( value == null ? null : value.toString( ) );
                l.setStyleName( "plain" );
                l.setLineWrap( false );
                l.setLayoutData( layoutLeft );
                return l;
            }
        };
        table.setDefaultRenderer( CCResource.class, firstCellRenderer );
        table.setDefaultRenderer( PathCell.class, firstCellRenderer );

        //justify size, date and rights to the right
        TableLayoutData layout = new TableLayoutData( );
        layout.setInsets( new Insets( 3, 2 ) );
        layout.setAlignment( Alignment.ALIGN_RIGHT );

        // Used for the size and date columns so their values line up on the right.
        DefaultTableCellRendererEx justifyRight = new DefaultTableCellRendererEx( )
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                Label l = new Label( value == null ? null : value.toString( ) );
                l.setStyleName( "plain" );
                l.setLineWrap( false );
                l.setLayoutData( layout );
                if( value instanceof PermissionView )
                {
                    l.setFont( new Font( Font.MONOSPACE, Font.PLAIN, new Extent( 10, Extent.PT ) ) );
                }
                return l;
            }
        };
        // The rights column shows the row built by PermissionView instead of plain text. Any other
        // value, such as the null that getValueAt returns after an access error, renders as an
        // empty label.
        DefaultTableCellRendererEx permissionRenderer = new DefaultTableCellRendererEx( )
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                if( value instanceof PermissionView )
                {
                    Row permissionRow = ( (PermissionView)value ).createRow( messages );
                    permissionRow.setLayoutData( layout );
                    return permissionRow;
                }
                return new Label( "" );
            }
        };

        table.setDefaultRenderer( FileSizeValue.class, justifyRight );
        table.setDefaultRenderer( DateTimeValue.class, justifyRight );
        table.setDefaultRenderer( PermissionView.class, permissionRenderer );

        table.setSelectionForeground( Color.WHITE );

        // well add some nice looking frame :)
        ContentPane resourcePane = new ContentPane( );
        // The table sits inside this styled inner pane, not directly in rootPane.
        resourcePane.setStyleName( "repositorybrowser.properties" );
        rootPane.add( resourcePane );

        // now add the table to the view
        resourcePane.add( table );

        // Runs on a plain selection and on a double click, and keeps the controller's resource in
        // step with the selected row.
        table.addActionListener( new ActionListener( )
        {
            public void actionPerformed( ActionEvent e )
            {
                CCResource res = null;
                // A negative index means no row is selected; res then stays null, and the
                // controller's resource is cleared below.
                final int selectedRow = table.getSelectionModel( ).getMinSelectedIndex( );
                if( selectedRow >= 0 )
                {
                    // Column 0 is read from the sortable wrapper, so selectedRow is the row as
                    // displayed: with name ascending and resources "b", "A", "c", index 0 gives
                    // "A".
                    Object value = table.getModel( ).getValueAt( ResourceTableModel.COLUMN_NAME, selectedRow );
                    if( value instanceof CCResource )
                    {
                        res = (CCResource)value;

                        // in search mode the selected resource's parent folder is selected as well
                        if( tableModel.searchMode )
                        {
                            final CCFolder parent = res.getParent( );
                            if( parent != null )
                            {
                                // Search results come from many folders, so the folder is taken
                                // from the resource itself; the first argument is passed as null.
                                controller.fireFolderAction( null, parent );
                            }
                        }
                    }
                }
                // Runs for every action, with null when nothing valid is selected.
                controller.setResource( res );
                // The render dialog needs a double click on an actual resource; plain clicks stop
                // after updating the selection.
                if( "dblActionCommand".equals( e.getActionCommand( ) ) && res != null )
                {
                    int permission = 0;
                    CCFolder parent = res.getParent( );
                    if( parent == null || parent instanceof SearchFolder )
                    {
                        parent = res.getParent( );
                    }
                    if( parent != null )
                    {
                        // The permission is looked up by resource name in its parent folder;
                        // without a parent it stays 0 and no dialog opens. Example: a permission
                        // of 5 has bit 1 set and opens the dialog, while 4 does not.
                        permission = parent.getPermission( res.getName( ) );
                    }
                    // the lowest permission bit allows opening the render dialog
                    if( ( permission & 1 ) > 0 )
                    {
                        // Only names accepted by the resource file filter open a dialog; the name
                        // is wrapped in a File so the filter can test it.
                        if( AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept( new File( res.getName( ) ) ) )
                        {
                            // The dialog is attached two levels above the browser pane when that
                            // ancestor exists, and otherwise to this view's own pane.
                            Component c1 = browserPane.getParent( );
                            if( c1 != null )
                            {
                                c1 = c1.getParent( );
                                if( c1 != null )
                                {
                                    c1.add( browserPane.createRenderDialog( ) );
                                }
                                else
                                {
                                    //this would be the root pane
                                    getContentPane( ).add( browserPane.createRenderDialog( ) );
                                }
                            }
                            else
                            {
                                //this would be the root pane
                                getContentPane( ).add( browserPane.createRenderDialog( ) );
                            }

                        }
                    }
                }
            }
        } );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFolderSet( CCFolder folder )
    {
        // Skips folder changes until the UI is built and registered with the application, because
        // showFolder uses the table, which is null before buildUi.
        if( rootPane != null && rootPane.isRegistered( ) )
        {
            showFolder( folder );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourceSet( CCResource resource )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void selectResource( CCResource resource )
    {
        // Walks the name column (index 0) of the sortable wrapper, so i is the displayed row. Only
        // the first match is selected and passed to the controller; without a match nothing
        // changes.
        for( int i = 0; i < table.getModel( ).getRowCount( ); i++ )
        {
            if( table.getModel( ).getValueAt( 0, i ).equals( resource ) )
            {
                table.getSelectionModel( ).setSelectedIndex( i, true );
                controller.setResource( resource );
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showFolder( CCFolder folder )
    {
        // reset last selected folder/resource
        controller.fireFolderAction( null, null );
        // The selected resource and the table selection are cleared first, so no stale row stays
        // selected while the rows change underneath.
        controller.setResource( (CCResource)null );
        table.getSelectionModel( ).clearSelection( );

        // load folder
        tableModel.setFolder( folder );
        // Requires the UI to exist, since table is null before buildUi. The table's model is the
        // sortable wrapper, and re-sorting it by the current column and direction puts the new
        // folder's rows into the order the user last chose.
        DefaultSortableTableModel defaultSortableTableModel = (DefaultSortableTableModel)table.getModel( );
        final int col = defaultSortableTableModel.getCurrentSortColumn( );
        defaultSortableTableModel.sortByColumn( col, defaultSortableTableModel.getSortDirective( col ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourcesLoaded( List<CCResource> resources )
    {
        // Search events can arrive before the UI exists; buildUi then takes the mode from the
        // shown folder.
        if( tableModel == null )
        {
            return;
        }
        // Search mode adds the path column, raising the column count from 4 to 5. The structure
        // change is fired on the wrapper the table reads, and the rows still come from the folder
        // given to showFolder.
        tableModel.setSearchMode( true );
        ( (DefaultSortableTableModel)table.getModel( ) ).fireTableStructureChanged( );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResourcesCleared( )
    {
        if( tableModel == null )
        {
            return;
        }
        // Returns to the four columns without the path column.
        tableModel.setSearchMode( false );
        ( (DefaultSortableTableModel)table.getModel( ) ).fireTableStructureChanged( );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString( )
    {
        // The localized label of this view.
        return messages.getMsg( "gui.label.detailview" );
    }

    /**
     * A table model to show all sub folders and resources of the passed folder
     */
    private static class ResourceTableModel implements TableModel
    {
        /**
         * Column indices as passed to getValueAt(column, row); the path column, 4, lies one past
         * the last column shown outside search mode.
         */
        private static final int COLUMN_RIGHTS = 3;

        private static final int COLUMN_MODIFIED = 2;

        private static final int COLUMN_SIZE = 1;

        private static final int COLUMN_NAME = 0;

        private static final int COLUMN_PATH = 4;

        /**
         * Without search, columns 0 to 3 are shown; search mode adds one more.
         */
        private static final int COLUMN_COUNT_NOSEARCH = 4;

        /**
         * Null means no folder: zero rows and null cells.
         */
        private List<CCResource> resources = null;

        /**
         * Passed to every size and date value built for a cell.
         */
        private final Locale locale;

        /**
         * True while search results are shown; adds the path column.
         */
        private boolean searchMode = false;

        private final Msg messages;

        /**
         * Creates the table model.
         *
         * @param locale to localize dates
         * @param messages translation resource
         */
        public ResourceTableModel( Locale locale, Msg messages )
        {
            this.locale = locale;
            this.messages = messages;
        }

        /**
         * Sets the folder to be shown.
         *
         * @param folder CCFolder
         */
        void setFolder( final CCFolder folder )
        {
            // A null folder empties the table instead of failing; otherwise the list from
            // getResources is stored and read on every cell request.
            if( folder == null )
            {
                resources = null;
            }
            else
            {
                resources = folder.getResources( );
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addTableModelListener( TableModelListener listener )
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Class<?> getColumnClass( int columnIndex )
        {
            // The column class selects both the renderer and the comparator set up in buildUi; any
            // unknown index gets Object.class.
            switch( columnIndex )
            {
                case COLUMN_NAME:
                    return CCResource.class;
                case COLUMN_SIZE:
                    return FileSizeValue.class;
                case COLUMN_MODIFIED:
                    return DateTimeValue.class;
                case COLUMN_RIGHTS:
                    return PermissionView.class;
                case COLUMN_PATH:
                    return PathCell.class;
            }
            return Object.class;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getColumnCount( )
        {
            // For example, 4 columns normally and 5 while searching.
            return searchMode ? COLUMN_COUNT_NOSEARCH + 1 : COLUMN_COUNT_NOSEARCH;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getColumnName( int columnIndex )
        {
            // Headers are localized; any unknown index gives null.
            switch( columnIndex )
            {
                case COLUMN_NAME:
                    return messages.getMsg( "gui.label.name" );
                case COLUMN_SIZE:
                    return messages.getMsg( "gui.label.size" );
                case COLUMN_MODIFIED:
                    return messages.getMsg( "gui.label.modified" );
                case COLUMN_RIGHTS:
                    return messages.getMsg( "gui.label.rights" );
                case COLUMN_PATH:
                    return messages.getMsg( "gui.label.path" );
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getRowCount( )
        {
            return resources == null ? 0 : resources.size( );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt( int columnIndex, int rowIndex )
        {
            // Each call builds a fresh cell value from the resource; no cell is cached.
            try
            {
                // A missing folder or a row past the end gives null instead of an exception.
                if( resources == null )
                {
                    return null;
                }
                if( rowIndex >= resources.size( ) )
                {
                    return null;
                }
                CCResource res = resources.get( rowIndex );
                switch( columnIndex )
                {
                    case COLUMN_NAME:
                        return res;

                    case COLUMN_SIZE:
                        return new FileSizeValue( res.getSize( ), locale );

                    case COLUMN_MODIFIED:
                        long modified = res.getLastModifiedDate( );
                        // A modification date of 0 is shown as the current time rather than as the
                        // epoch.
                        if( modified == 0 )
                        {
                            return new DateTimeValue( new Date( ), locale );
                        }
                        return new DateTimeValue( new Date( modified ), locale );

                    case COLUMN_RIGHTS:
                        // The permission comes from the parent folder, looked up by resource name,
                        // together with the entry that defines it for this resource.
                        return new PermissionView( res.getParent( ).getPermission( res.getName( ) ),
                                                   res.getParent( ).getFolderPermissions( ).getPermissionDefiner( res ) );

                    case COLUMN_PATH:
                        return new PathCell( res );
                }
            }
            catch( IllegalStateException ex )
            {
                // A resource that throws either of these exceptions shows an empty cell instead of
                // breaking the rendering of the whole table.
                return null;
            }
            catch( AccessDeniedException ad )
            {
                return null;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeTableModelListener( TableModelListener listener )
        {
        }

        /**
         * This mode is on when the search mode is on.
         *
         * @param searchMode boolean
         */
        public void setSearchMode( boolean searchMode )
        {
            // Only sets the flag; the callers fire the structure change so the table picks up the
            // new column count.
            this.searchMode = searchMode;
        }
    }

}
