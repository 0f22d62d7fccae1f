/*
 * Shows the items of a repository folder or of a search result as a sortable table with name,
 * size, last-modified and permissions columns, plus an optional path column. The table and its
 * ResourceModel are built lazily on the first getContentPane call, and selectResource and
 * showFolder use the table without a null check, so that build must come first. Folder selections
 * and list events arrive from the RepositoryModel this view registers with in its constructor.
 * showFolder loads a folder into the model and re-sorts it, while row activation and
 * selectResource report the chosen item back through setCurrentResource. A new search list
 * switches the model to five columns and a refresh switches it back to four.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.FileListListener;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.Permissions;
import com.inet.remote.gui.modules.repositorybrowser.objects.RepositoryPath;
import com.inet.remote.gui.modules.repositorybrowser.objects.SizeValue;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import echopointng.BorderEx;
import echopointng.table.DefaultSortableTableModel;
import echopointng.table.DefaultTableCellRendererEx;
import echopointng.table.SortableTable;
import echopointng.table.SortableTableHeaderRenderer;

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
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.ChangeEvent;
import nextapp.echo2.app.event.ChangeListener;
import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.layout.TableLayoutData;
import nextapp.echo2.app.table.TableModel;

/**
 * Displays all resources in a detailed view. Columns like lastModified will be displayed.
 */
public class DetailView implements RepositoryView, FileListListener
{

    /**
     * Created once by buildView. While it is null, the table, its models and its listeners do not
     * exist yet, and the list callbacks test for this before touching them.
     */
    private ContentPane contentPane = null;

    private SortableTable table;

    /**
     * Backing data for the table. The sortable model inside the table wraps it, so the rows must
     * be sorted again after its list is replaced.
     */
    private ResourceModel resourceModel;

    private final RepositoryModel controller;

    private final MessageBundle localizer;

    /**
     * Registers for selection and list events before any UI exists, so callbacks can arrive while
     * contentPane is still null.
     */
    public DetailView( RepositoryModel controller, MessageBundle localizer )
    {
        this.controller = controller;
        this.localizer = localizer;
        controller.addSelectionListener( this );
        controller.addListListener( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentPane getContentPane()
    {
        // Builds the UI on the first call only; later calls return the same pane.
        if( contentPane == null )
        {
            buildView();
        }
        return contentPane;
    }

    private void buildView()
    {
        contentPane = new ContentPane();
        contentPane.setStyleName( "template.spacing" );

        // The locale of the active application instance is fixed into the model here and used
        // afterwards to format every size and date value.
        resourceModel = new ResourceModel( ApplicationInstance.getActive().getLocale(), localizer );
        DefaultSortableTableModel model = new DefaultSortableTableModel( resourceModel );
        // Comparators are chosen by column class. The name column holds RepositoryItem objects,
        // compared by name ignoring case, so 'b.rpt' sorts before 'C.rpt'.
        Comparator nameComparator = new Comparator()
        {

            public int compareByName( RepositoryItem o1, RepositoryItem o2 )
            {
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }

            public int compare( Object o1, Object o2 )
            {
                return compareByName( (RepositoryItem)o1, (RepositoryItem)o2 );
            }

        };
        model.setColumnComparator( RepositoryItem.class, nameComparator );
        // The path column holds RepositoryPath objects, compared ignoring case by their toString
        // text.
        Comparator pathComparator = new Comparator()
        {

            public int compareByText( RepositoryPath o1, RepositoryPath o2 )
            {
                return o1.toString().compareToIgnoreCase( o2.toString() );
            }

            public int compare( Object o1, Object o2 )
            {
                return compareByText( (RepositoryPath)o1, (RepositoryPath)o2 );
            }

        };
        model.setColumnComparator( RepositoryPath.class, pathComparator );

        table = new SortableTable( model );
        table.setStyleName( "repositorybrowser.detailView" );

        TableLayoutData data = new TableLayoutData();
        data.setInsets( new Insets( 0, 0 ) );
        data.setAlignment( Alignment.ALIGN_CENTER );

        SortableTableHeaderRenderer renderer = new SortableTableHeaderRenderer();
        renderer.setBackground( Color.LIGHTGRAY );
        renderer.setInsets( new Insets( 2 ) );
        renderer.setBorder( new BorderEx( 1, Color.DARKGRAY ) );
        renderer.setLayoutData( data );

        table.setDefaultHeaderRenderer( renderer );

        final TableLayoutData cellLayout = new TableLayoutData();
        cellLayout.setInsets( new Insets( 3, 2 ) );
        cellLayout.setAlignment( Alignment.ALIGN_LEFT );

        // Name and path cells render as left-aligned labels that do not wrap. A null value gives a
        // label with null text rather than an error.
        DefaultTableCellRendererEx leftRenderer = new DefaultTableCellRendererEx()
        {

            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {

                Label l = new Label( value == null ? null : value.toString() );
                l.setLineWrap( false );

                l.setLayoutData( cellLayout );

                return l;
            }

        };
        table.setDefaultRenderer( RepositoryItem.class, leftRenderer );
        table.setDefaultRenderer( RepositoryPath.class, leftRenderer );

        final TableLayoutData rightLayout = new TableLayoutData();
        rightLayout.setInsets( new Insets( 3, 2 ) );
        rightLayout.setAlignment( Alignment.ALIGN_RIGHT );

        // Size, date and permission cells are right-aligned. Permissions also get a monospace
        // font, so each character takes the same width.
        DefaultTableCellRendererEx rightRenderer = new DefaultTableCellRendererEx()
        {

            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {

                Label l = new Label( value == null ? null : value.toString() );
                l.setLineWrap( false );

                l.setLayoutData( rightLayout );
                if( value instanceof Permissions )
                {
                    l.setFont( new Font( Font.MONOSPACE, Font.PLAIN, new Extent( 10, 4 ) ) );
                }
                return l;
            }

        };
        table.setDefaultRenderer( SizeValue.class, rightRenderer );
        table.setDefaultRenderer( DateValue.class, rightRenderer );
        table.setDefaultRenderer( Permissions.class, rightRenderer );

        // The white selection text is applied to the selected row by the change listener below,
        // which reads this colour.
        table.setSelectionForeground( Color.WHITE );

        ContentPane tablePane = new ContentPane();
        tablePane.setStyleName( "repositorybrowser.properties" );

        contentPane.add( tablePane );

        tablePane.add( table );

        // Activating a row reads column 0 of the lowest selected row and makes that item the
        // controller's current resource. The model takes the column first and the row second. With
        // no selection, null is passed, which clears the current resource.
        table.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                RepositoryItem selected = null;
                int row = table.getSelectionModel().getMinSelectedIndex();

                if( row >= 0 )
                {
                    Object value = table.getModel().getValueAt( 0, row );
                    if( value instanceof RepositoryItem )
                    {
                        selected = (RepositoryItem)value;
                        // The path column is visible only while search results are shown. In that
                        // case the item's parent folder is announced to the controller before the
                        // item becomes current.
                        if( resourceModel.pathColumnVisible )
                        { //this happens if a search was performed

                            RepositoryFolder currentFolder = selected.getParent();
                            if( currentFolder != null )
                            {
                                //enter the new folder to load children etc.
                                controller.fireFolderUpdated( null, currentFolder );
                            }
                        }
                    }
                }
                controller.setCurrentResource( selected );
            }
        } );

        // Recolours cells by hand. lastRow is -1 when no row is painted. Example: after row 2 has
        // been painted and the selection moves to row 5, the cells of row 2 are reset to the table
        // foreground, the cells of row 5 get the selection foreground, and lastRow becomes 5.
        table.getSelectionModel().addChangeListener( new ChangeListener()
        {
            private int lastRow = -1;

            public void stateChanged( ChangeEvent e )
            {
                int row = table.getSelectionModel().getMinSelectedIndex();

                if( lastRow != -1 )
                {
                    // we must deselect the old row
                    for( int i = 0; i < table.getModel().getColumnCount(); i++ )
                    {
                        table.getCellComponent( i, lastRow ).setForeground( table.getForeground() );
                    }
                }
                lastRow = row;

                if( row != -1 )
                {
                    for( int i = 0; i < table.getModel().getColumnCount(); i++ )
                    {
                        table.getCellComponent( i, lastRow ).setForeground( table.getSelectionForeground() );
                    }
                }
            }
        } );
    }

    /**
     * Ignored until the pane is registered in the component hierarchy, so a view that is not shown
     * does not reload its table.
     */
    public void onFolderSelected( RepositoryFolder currentFolder )
    {
        if( contentPane != null && contentPane.isRegistered() )
        {
            showFolder( currentFolder );
        }
    }

    @Override
    public void onResourceSelected( RepositoryItem resource )
    {
    }

    /**
     * Selects the given resource <code>selectedItem</code> in this view.
     *
     * @param selectedItem
     */
    public void selectResource( RepositoryItem selectedItem )
    {
        // Scans column 0 row by row. The first row whose item equals selectedItem is selected and
        // made current. If no row matches, neither the selection nor the current resource changes.
        for( int row = 0; row < table.getModel().getRowCount(); row++ )
        {
            if( table.getModel().getValueAt( 0, row ).equals( selectedItem ) )
            {
                table.getSelectionModel().setSelectedIndex( row, true );
                controller.setCurrentResource( selectedItem );
                break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showFolder( RepositoryFolder folder )
    {
        //deselect all
        controller.fireFolderUpdated( null, null );
        // The current resource and the table selection are cleared before the list is swapped, so
        // no old row index carries over to the new folder.
        controller.setCurrentResource( (RepositoryItem)null );
        table.getSelectionModel().clearSelection();
        // A null folder leaves the model without a list, which shows zero rows.
        resourceModel.setFolder( folder );

        //sort the list again otherwise it is not displayed sorted anymore
        DefaultSortableTableModel model = (DefaultSortableTableModel)table.getModel();
        // Replacing the list bypasses the sortable wrapper, so the current column and its
        // direction are applied again. For example, if the size column sorts descending, the new
        // folder's rows are sorted that way too.
        int column = model.getCurrentSortColumn();
        model.sortByColumn( column, model.getSortDirective( column ) );
    }

    /**
     * A new search list makes the path column appear. The structure-change event makes the table
     * pick up the fifth column; before the view is built this does nothing.
     */
    @Override
    public void onListChanged( List list )
    {
        if( contentPane == null )
        {
            return;
        }
        //show column for search result
        resourceModel.setPathColumnVisible( true );
        DefaultSortableTableModel model = (DefaultSortableTableModel)table.getModel();
        model.fireTableStructureChanged();
    }

    /**
     * Hides the path column again and rebuilds the table structure for four columns. Does nothing
     * before the view is built.
     */
    @Override
    public void onRefresh()
    {
        if( contentPane == null )
        {
            return;
        }
        resourceModel.setPathColumnVisible( false );
        DefaultSortableTableModel model = (DefaultSortableTableModel)table.getModel();
        model.fireTableStructureChanged();

    }

    /**
     * The localized label text serves as this view's display string.
     */
    @Override
    public String toString()
    {
        return localizer.getText( "gui.label.detailview" );
    }

    /**
     * Table data over a folder's item list. Rows are list positions and columns are fixed by
     * index: 0 name, 1 size, 2 modified, 3 rights, 4 path. Each getValueAt call creates a new cell
     * value, except for column 0, which returns the item itself.
     */
    private static class ResourceModel implements TableModel
    {
        private List resources = null;

        private final Locale locale;

        /**
         * Controls whether column 4 exists: getColumnCount returns 5 when it is true and 4
         * otherwise.
         */
        private boolean pathColumnVisible = false;

        private final MessageBundle localizer;

        public ResourceModel( Locale l, MessageBundle localizer )
        {
            locale = l;
            this.localizer = localizer;
        }

        /**
         * Replaces the rows with the folder's items, or with none for a null folder. No event is
         * fired, so the caller refreshes or re-sorts the table, as showFolder does.
         */
        public void setFolder( RepositoryFolder folder )
        {
            if( folder == null )
            {
                resources = null;
            }
            else
            {
                resources = folder.listItems();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addTableModelListener( TableModelListener tablemodellistener )
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Class getColumnClass( int columnIndex )
        {
            // The returned class selects both the renderer and the comparator that DetailView
            // registered for that class.
            switch( columnIndex )
            {
                case 0:
                    return RepositoryItem.class;
                case 1:
                    return SizeValue.class;
                case 2:
                    return DateValue.class;
                case 3:
                    return Permissions.class;
                case 4:
                    return RepositoryPath.class;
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
            return pathColumnVisible ? 5 : 4;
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
                    return localizer.getText( "gui.label.name" );
                case 1:
                    return localizer.getText( "gui.label.size" );
                case 2:
                    return localizer.getText( "gui.label.modified" );
                case 3:
                    return localizer.getText( "gui.label.rights" );
                case 4:
                    return localizer.getText( "gui.label.path" );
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
            // Zero rows when no folder is loaded.
            return (resources == null) ? 0 : resources.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt( int columnIndex, int rowIndex )
        {
            // Returns null when there is no list or the row is past its end. It also returns null
            // when reading an item's values throws IllegalStateException.
            try
            {
                if( resources == null )
                {
                    return null;
                }
                if( rowIndex >= resources.size() )
                {
                    return null; // row index may be out of range
                }

                RepositoryItem res = (RepositoryItem)resources.get( rowIndex );

                switch( columnIndex )
                {
                    case 0:
                        return resources.get( rowIndex );
                    case 1:
                        // Size and date values are wrapped together with the model's locale.
                        return new SizeValue( ((RepositoryItem)resources.get( rowIndex )).getSize(), locale );
                    case 2:
                        // An item without a modification date yields a null cell rather than a
                        // DateValue.
                        Date date = ((RepositoryItem)resources.get( rowIndex )).getLastModified();
                        if( date == null )
                        {
                            return date;
                        }
                        else
                        {
                            return new DateValue( date, locale );
                        }
                    case 3:
                        // Permissions are looked up through the parent folder by the item's name,
                        // so this column needs an item that has a parent.
                        return new Permissions( res.getParent().getItemIndex( res.getName() ) );
                    case 4:
                        return new RepositoryPath( res );
                    default:
                        return null;
                }
            }
            catch( IllegalStateException e )
            {
                return null;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void removeTableModelListener( TableModelListener tablemodellistener )
        {
        }

        public void setPathColumnVisible( boolean b )
        {
            pathColumnVisible = b;
        }
    }

}
