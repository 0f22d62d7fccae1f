/*
 * Shows the resources of one repository folder as a sortable table with name, size, modification
 * date and rights columns, plus a path column while an item list is shown. The controller calls
 * back into this view. The table and its model are built lazily by getContentPane, and each
 * callback checks for an unbuilt view before touching them. Clicking a row pushes the selected
 * resource, or null, to the controller as its handle. A double click also opens the render dialog
 * from ResourceViewModel. setRepository loads a folder, clears the old handle and selection, then
 * re-applies the current sort.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.echo2.SortableDoubleClickTable;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryListListener;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateTimeValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.FileSizeValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.PermissionValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.RepositoryPath;
import com.inet.report.repository.BaseResource;
import com.inet.report.repository.Folder;
import com.inet.report.repository.Resource2;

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
import nextapp.echo2.app.Row;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.TableModelListener;
import nextapp.echo2.app.layout.TableLayoutData;
import nextapp.echo2.app.table.TableModel;

/**
 * The detail view of the repositorybrowser that can be used as {@link ViewItem}.
 * 
 */
public class DetailView implements RepositoryListListener, ViewItem
{

    /**
     * Stays null until the first getContentPane call; onRepositorySet also uses it to tell whether
     * the view was ever built.
     */
    private ContentPane contentPane = null;

    /**
     * Built around a DefaultSortableTableModel that wraps tableModel, so table.getModel() returns
     * the wrapper, which setRepository, onItemsChanged and onRefresh cast and drive.
     */
    private SortableTable table;

    /**
     * Stays null until buildUi runs; onItemsChanged and onRefresh return early while it is null.
     */
    private DetailTableModel tableModel;

    /**
     * Shared browser state; this view writes the selected handle and repository actions to it, and
     * it calls back into this view.
     */
    private final RepositoryBrowserState controller;

    private final MessageBundle messages;

    /**
     * Supplies the render dialog opened on a double click.
     */
    private final ResourceViewModel browser;

    /**
     * Creates a new instance.
     * 
     * @param controller the controller
     * @param messages the messages
     * @param browser the resourceViewModel
     */
    public DetailView( RepositoryBrowserState controller, MessageBundle messages, ResourceViewModel browser )
    {
        this.controller = controller;
        this.messages = messages;
        this.browser = browser;
        // Registration happens before any UI exists, so callbacks can arrive while table and
        // tableModel are still null.
        controller.addStateListener( this );
        controller.addListListener( this );
    }

    /**
     * {@inheritDoc}
     */
    public ContentPane getContentPane()
    {
        // The table and its model are built here on first use. selectDocument and setRepository
        // dereference them, so they need getContentPane() to have been called first.
        if( contentPane == null )
        {
            buildUi();
        }
        return contentPane;
    }

    /**
     * Builds the whole table in one pass: the model chain, the comparators per column class, the
     * header and cell renderers, and the selection listener.
     */
    private void buildUi()
    {
        contentPane = new ContentPane();
        contentPane.setStyleName( "template.spacing" );

        // The locale comes from the application instance active on the current thread, so this
        // must run inside an Echo2 request.
        tableModel = new DetailTableModel( ApplicationInstance.getActive().getLocale(), messages );

        // Sorting happens in this wrapper; the inner model keeps the folder's own order and only
        // maps column indexes to values.
        DefaultSortableTableModel defaultModel = new DefaultSortableTableModel( tableModel );
        // use case-insensitive comparator for Resource2
        defaultModel.setColumnComparator( Resource2.class, new Comparator<Resource2>()
        {
            public int compare( Resource2 o1, Resource2 o2 )
            {
                // Compares names case-insensitively, for example "b.rpt" against "A.rpt" gives a
                // positive result, so "A.rpt" sorts first.
                return o1.getName().compareToIgnoreCase( o2.getName() );
            }
        } );
        defaultModel.setColumnComparator( RepositoryPath.class, new Comparator<RepositoryPath>()
        {
            public int compare( RepositoryPath o1, RepositoryPath o2 )
            {
                // Paths are compared by their string form, also ignoring case.
                return o1.toString().compareToIgnoreCase( o2.toString() );
            }
        } );
        table = new SortableDoubleClickTable( defaultModel );
        table.setStyleName( "repositorybrowser.detailView" );
        // Starts sorted on column 0, the resource name, with sort directive 1.
        defaultModel.setSortDirective( 0, 1 );
        TableLayoutData headerData = new TableLayoutData();
        headerData.setInsets( new Insets( 0, 0 ) );
        headerData.setAlignment( Alignment.ALIGN_CENTER );
        SortableTableHeaderRenderer renderer = new SortableTableHeaderRenderer();
        renderer.setBackground( Color.LIGHTGRAY );
        renderer.setInsets( new Insets( 2 ) );
        renderer.setBorder( new BorderEx( 1, Color.DARKGRAY ) );
        renderer.setLayoutData( headerData );
        table.setDefaultHeaderRenderer( renderer );

        TableLayoutData leftAlign = new TableLayoutData();
        leftAlign.setInsets( new Insets( 3, 2 ) );
        leftAlign.setAlignment( Alignment.ALIGN_LEFT );
        // Renders names and paths as left-aligned, non-wrapping labels; a null value gives a label
        // with null text.
        DefaultTableCellRendererEx checkAndOpenCellRenderer = new DefaultTableCellRendererEx()
        {
            private static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent( Table t, Object object, int row, int column )
            {
                Label c = new Label( object == null ? null : object.toString() );
                c.setStyleName( "plain" );
                c.setLineWrap( false );
                c.setLayoutData( leftAlign );
                return c;
            }
        };
        // Renderers are chosen by the class that getColumnClass reports, so column 0 and column 4
        // use this one.
        table.setDefaultRenderer( Resource2.class, checkAndOpenCellRenderer );
        table.setDefaultRenderer( RepositoryPath.class, checkAndOpenCellRenderer );
        TableLayoutData rightAlign = new TableLayoutData();
        rightAlign.setInsets( new Insets( 3, 2 ) );
        rightAlign.setAlignment( Alignment.ALIGN_RIGHT );
        // Right-aligned, non-wrapping label used for the size and date columns.
        DefaultTableCellRendererEx rendererEx = new DefaultTableCellRendererEx()
        {
            private static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent( Table t, Object object, int x, int y )
            {
                Label c = new Label( object == null ? null : object.toString() );
                c.setStyleName( "plain" );
                c.setLineWrap( false );
                c.setLayoutData( rightAlign );
                if( object instanceof PermissionValue )
                {
                    c.setFont( new Font( Font.MONOSPACE, Font.PLAIN, new Extent( 10, 4 ) ) );
                }
                return c;
            }
        };
        // Builds the rights cell from the PermissionValue's labels; any other value, such as the
        // null getValueAt returns on an error, renders as an empty label.
        DefaultTableCellRendererEx cellRenderer = new DefaultTableCellRendererEx()
        {
            private static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent( Table t, Object object, int x, int y )
            {
                if( object instanceof PermissionValue )
                {
                    PermissionValue pv = (PermissionValue)object;
                    Row c = pv.buildLabels( messages );
                    c.setLayoutData( rightAlign );
                    return c;
                }
                return new Label( "" );
            }
        };
        table.setDefaultRenderer( FileSizeValue.class, rendererEx );
        table.setDefaultRenderer( DateTimeValue.class, rendererEx );
        table.setDefaultRenderer( PermissionValue.class, cellRenderer );

        table.setSelectionForeground( Color.WHITE );

        ContentPane propertyPane = new ContentPane();
        propertyPane.setStyleName( "repositorybrowser.properties" );
        contentPane.add( propertyPane );
        propertyPane.add( table );

        // Runs on every table action, both single selection and double click, so the handle is
        // updated before the dialog check.
        table.addActionListener( new ActionListener()
        {
            private static final long serialVersionUID = 1L;

            public void actionPerformed( ActionEvent e )
            {
                Resource2 selectedResource = null;
                // Gives -1 when nothing is selected, which leaves selectedResource null and clears
                // the controller's handle below.
                int selectedIndex = table.getSelectionModel().getMinSelectedIndex();
                if( selectedIndex >= 0 )
                {
                    // Echo2's getValueAt takes the column first, so this reads column 0, the
                    // Resource2 itself, from the selected row of the sorted wrapper.
                    Object objectAt = table.getModel().getValueAt( 0, selectedIndex );
                    if( objectAt instanceof Resource2 )
                    {
                        selectedResource = (Resource2)objectAt;
                        // With the path column shown, rows can come from different folders, so the
                        // row's parent folder is reported to the controller before the handle is
                        // set.
                        if( tableModel.pathColumnShown )
                        {
                            Folder parentFolder = selectedResource.getParentFolder();
                            if( parentFolder != null )
                            {
                                controller.notifyRepositoryAction( null, parentFolder );
                            }
                        }
                    }
                }

                // Runs even without a selection, so a click that deselects everything resets the
                // handle to null.
                controller.setHandle( selectedResource );

                if( "dblActionCommand".equals( e.getActionCommand() ) )
                {
                    // The modal dialog becomes a child of this view's pane; the pane already
                    // exists because the table only exists after buildUi.
                    getContentPane().add( browser.createRenderDialog() );
                }
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    public void onRepositorySet( Folder f )
    {
        // An unbuilt view, or one not attached to the running application, is not refreshed here;
        // it gets its folder when setRepository is called on it later, as
        // ResourceViewModel.reloadFolder does for the current page.
        if( contentPane != null && contentPane.isRegistered() )
        {
            setRepository( f );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onHandleSet( Resource2 handle )
    {
    }

    /**
     * {@inheritDoc}
     */
    public void selectDocument( Resource2 doc )
    {
        // Scans the rows in sorted order, so iRow is the index the selection model uses. The first
        // matching row is selected and becomes the handle. With no match, the selection and handle
        // stay as they were.
        for( int iRow = 0; iRow < table.getModel().getRowCount(); iRow++ )
        {
            if( table.getModel().getValueAt( 0, iRow ).equals( doc ) )
            {
                table.getSelectionModel().setSelectedIndex( iRow, true );
                controller.setHandle( doc );
                return;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setRepository( Folder handle )
    {
        // Clears the controller's repository action and handle first, so nothing from the previous
        // folder stays selected.
        controller.notifyRepositoryAction( null, null );
        controller.setHandle( (Resource2)null );
        int currentSortColumn;
        table.getSelectionModel().clearSelection();
        // A null folder leaves the table with zero rows.
        tableModel.setFolder( handle );

        DefaultSortableTableModel defaultMod = (DefaultSortableTableModel)table.getModel();
        currentSortColumn = defaultMod.getCurrentSortColumn();
        // Re-applies the current column and direction to the newly loaded rows.
        defaultMod.sortByColumn( currentSortColumn, defaultMod.getSortDirective( currentSortColumn ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemsChanged( List<BaseResource> resources )
    {
        if( tableModel == null )
        {
            return;
        }
        // The column count goes from 4 to 5, so a structure change, not a data change, is fired.
        tableModel.setPathColumnShown( true );
        DefaultSortableTableModel defaultMod = (DefaultSortableTableModel)table.getModel();
        defaultMod.fireTableStructureChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRefresh()
    {
        if( tableModel == null )
        {
            return;
        }
        // Drops back to 4 columns, removing only the path column at index 4.
        tableModel.setPathColumnShown( false );
        DefaultSortableTableModel defaultMod = (DefaultSortableTableModel)table.getModel();
        defaultMod.fireTableStructureChanged();
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        // The localized view name doubles as this object's string form.
        return messages.getMsg( "gui.label.detailview" );
    }

    /**
     * Maps a folder's resource list to table cells. Each cell value except column 0 is created
     * fresh on every getValueAt call. Its listener methods do nothing, so changes are announced
     * through the sortable wrapper instead.
     */
    private static class DetailTableModel implements TableModel
    {

        private static final long serialVersionUID = -821469056685716036L;

        /**
         * Null means no folder, which getRowCount reports as zero rows.
         */
        private List<Resource2> files = null;

        private final Locale locale;

        /**
         * The outer class's action listener reads this field directly to decide whether to report
         * the parent folder.
         */
        private boolean pathColumnShown = false;

        private final MessageBundle messages;

        /**
         * Creates a new instance.
         * 
         * @param locale the locale
         * @param messages the messages
         */
        public DetailTableModel( Locale locale, MessageBundle messages )
        {
            this.locale = locale;
            this.messages = messages;
        }

        /**
         * Sets the folder.
         * 
         * @param handle the folder, or <code>null</code> to clear the table
         */
        public void setFolder( Folder handle )
        {
            if( handle == null )
            {
                files = null;
            }
            else
            {
                // Holds the list exactly as getResources returns it.
                files = handle.getResources();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void addTableModelListener( TableModelListener arg0 )
        {
            // do nothing
        }

        /**
         * {@inheritDoc}
         */
        public Class<?> getColumnClass( int column )
        {
            // The class decides both comparator and renderer; for example column 3 returns
            // PermissionValue.class and so gets the rights renderer.
            switch( column )
            {
                case 0:
                    return Resource2.class;
                case 1:
                    return FileSizeValue.class;
                case 2:
                    return DateTimeValue.class;
                case 3:
                    return PermissionValue.class;
                case 4:
                    return RepositoryPath.class;
            }
            return Object.class;
        }

        /**
         * {@inheritDoc}
         */
        public int getColumnCount()
        {
            // The path column is the last index, so hiding it leaves indexes 0 to 3 unchanged.
            return pathColumnShown ? 5 : 4;
        }

        /**
         * {@inheritDoc}
         */
        public String getColumnName( int column )
        {
            switch( column )
            {
                case 0:
                    return messages.getMsg( "gui.label.name" );
                case 1:
                    return messages.getMsg( "gui.label.size" );
                case 2:
                    return messages.getMsg( "gui.label.modified" );
                case 3:
                    return messages.getMsg( "gui.label.rights" );
                case 4:
                    return messages.getMsg( "gui.label.path" );
            }
            // Unknown columns have no header text.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public int getRowCount()
        {
            return files == null ? 0 : files.size();
        }

        /**
         * {@inheritDoc}
         */
        public Object getValueAt( int column, int row )
        {
            try
            {
                if( files == null )
                {
                    return null;
                }
                // Guards against a row index past the current list, which then yields an empty
                // cell.
                if( row >= files.size() )
                {
                    return null;
                }
                Resource2 file = files.get( row );
                switch( column )
                {
                    case 0:
                        return file;
                    case 1:
                        return new FileSizeValue( file.getLength(), locale );
                    case 2:
                        Date date = file.getLastModifiedDate();
                        // A resource without a date gives a null cell, which the right-aligned
                        // renderer shows as a label with null text.
                        if( date == null )
                        {
                            return date;
                        }
                        return new DateTimeValue( date, locale );
                    case 3:
                        // Combines the rights from the parent folder with those from its rights
                        // provider, both looked up by the file's name.
                        return new PermissionValue( file.getParentFolder().getRights( file.getName() ), file.getParentFolder().getRightsProvider().getRights( file.getName() ) );
                    case 4:
                        return new RepositoryPath( file );
                }
            }
            catch( IllegalStateException e )
            {
                // An IllegalStateException from reading the resource turns into an empty cell
                // instead of failing the whole table render.
                return null;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public void removeTableModelListener( TableModelListener arg0 )
        {
            // do nothing
        }

        /**
         * Sets whether to show the path column.
         * 
         * @param pathColumnShown the pathColumnShown to set
         */
        public void setPathColumnShown( boolean pathColumnShown )
        {
            // Callers must fire a structure change on the wrapper afterwards, because the column
            // count changes.
            this.pathColumnShown = pathColumnShown;
        }
    }
}
