/*
 * Shows a folder's resources in a sortable table and reports selection and double clicks to the
 * shared RepositoryBrowserState. The table and its model are built lazily by getContentPane.
 * reloadFolder then clears the controller's selection, points the model at a folder's resource
 * list and re-sorts by the current column. The private ResourceTableModel turns each resource into
 * cells for name, size, modified date and permissions. A parent path column is added while
 * onResourcesChanged has switched it on. A single action sets the controller's resource, and a
 * double click on a resource whose permission has its lowest bit set opens BrowserContentPane's
 * export window.
 */
package com.inet.remote.gui.modules.repositorybrowser.view;

import com.inet.remote.gui.echo2.SortableDoubleClickTable;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.ResourceListListener;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.ParentPath;
import com.inet.remote.gui.modules.repositorybrowser.objects.PermissionValue;
import com.inet.remote.gui.modules.repositorybrowser.objects.SizeValue;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultFolder;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;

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
 * A sortable table view to present the folder contents
 *
 */
public class DetailView implements ResourceListListener, BrowserView
{

    /**
     * Created by buildView on the first getContentPane call. It is null before that, which
     * folderChanged checks.
     */
    private ContentPane contentPane = null;

    /**
     * Built around the sorter, so table.getModel() returns that DefaultSortableTableModel rather
     * than tableModel. The casts in reloadFolder and the list callbacks rely on this.
     */
    private SortableTable table;

    /**
     * Direct handle to the unsorted model, used to set the folder and switch the path column.
     */
    private ResourceTableModel tableModel;

    private final RepositoryBrowserState controller;

    private final MessageBundle messages;

    /**
     * Supplies the export window and the parent chain used to decide where that window is added.
     */
    private final BrowserContentPane browserPane;

    /**
     * Create a new detail view
     * 
     * @param controller with the repository browser state
     * @param messages translation messages
     * @param browserPane the pane that contains all views
     */
    public DetailView( RepositoryBrowserState controller, MessageBundle messages, BrowserContentPane browserPane )
    {
        this.controller = controller;
        this.messages = messages;
        this.browserPane = browserPane;

        // Registered for both folder changes and list events, so callbacks can arrive before the
        // view is built or while it is not shown.
        controller.addChangeListener( this );
        controller.addListListener( this );
    }

    @Override
    public ContentPane getContentPane()
    {
        // The view is built on first request. table and tableModel stay null until then, so
        // getContentPane must have run before reloadFolder or resourceSelected are called.
        if( contentPane == null )
        {
            buildView();
        }
        return contentPane;
    }

    /**
     * Build the table with its renderers and the selection listener.
     */
    private void buildView()
    {
        contentPane = new ContentPane();
        contentPane.setStyleName( "template.spacing" );

        // The locale comes from the active Echo2 application instance, so buildView must run while
        // a user request is being served.
        tableModel = new ResourceTableModel( ApplicationInstance.getActive().getLocale(), messages );
        DefaultSortableTableModel sorter = new DefaultSortableTableModel( tableModel );
        // Names sort case-insensitively, so "alpha" comes before "Beta".
        sorter.setColumnComparator( CCResource.class, new Comparator<CCResource>()
        {
            /**
             * {@inheritDoc}
             */
            public int compare( CCResource cheese, CCResource cheese1 )
            {
                return cheese.getName().compareToIgnoreCase( cheese1.getName() );
            }
        } );
        // Parent paths compare by their string form and also ignore case.
        sorter.setColumnComparator( ParentPath.class, new Comparator<ParentPath>()
        {
            /**
             * {@inheritDoc}
             */
            public int compare( ParentPath g1, ParentPath g2 )
            {
                return g1.toString().compareToIgnoreCase( g2.toString() );
            }
        } );
        table = new SortableDoubleClickTable( sorter );
        table.setStyleName( "repositorybrowser.detailView" );
        // The initial sort is on column 0, the name column.
        sorter.setSortDirective( 0, 1 );

        TableLayoutData headerLayout = new TableLayoutData();
        headerLayout.setInsets( new Insets( 0, 0 ) );
        headerLayout.setAlignment( Alignment.ALIGN_CENTER );

        SortableTableHeaderRenderer headerRenderer = new SortableTableHeaderRenderer();
        headerRenderer.setBackground( Color.LIGHTGRAY );
        headerRenderer.setInsets( new Insets( 2 ) );
        headerRenderer.setBorder( new BorderEx( 1, Color.DARKGRAY ) );
        headerRenderer.setLayoutData( headerLayout );
        table.setDefaultHeaderRenderer( headerRenderer );

        final TableLayoutData leftLayout = new TableLayoutData();
        leftLayout.setInsets( new Insets( 3, 2 ) );
        leftLayout.setAlignment( Alignment.ALIGN_LEFT );
        // Shared by the name and path columns. It renders left-aligned, non-wrapping text from
        // toString, and a null cell gives a label with null text.
        DefaultTableCellRendererEx leftRenderer = new DefaultTableCellRendererEx()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int row, int column )
            {
                Label l = new Label( value == null ? null : value.toString() );
                l.setStyleName( "plain" );
                l.setLineWrap( false );
                l.setLayoutData( leftLayout );
                return l;
            }
        };
        table.setDefaultRenderer( CCResource.class, leftRenderer );
        table.setDefaultRenderer( ParentPath.class, leftRenderer );

        final TableLayoutData rightLayout = new TableLayoutData();
        rightLayout.setInsets( new Insets( 3, 2 ) );
        rightLayout.setAlignment( Alignment.ALIGN_RIGHT );

        // Right-aligned, non-wrapping renderer used for the size and date cells.
        DefaultTableCellRendererEx rendererEx = new DefaultTableCellRendererEx()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int row, int column )
            {
                Label l = new Label( value == null ? null : value.toString() );
                l.setStyleName( "plain" );
                l.setLineWrap( false );
                l.setLayoutData( rightLayout );
                if( value instanceof PermissionValue )
                {
                    l.setFont( new Font( Font.MONOSPACE, Font.PLAIN, new Extent( 10, 4 ) ) );
                }
                return l;
            }
        };
        // Permission cells render as the Row built by PermissionValue. Any other value, including
        // null from a failed lookup, becomes an empty label.
        DefaultTableCellRendererEx renderer2 = new DefaultTableCellRendererEx()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int row, int column )
            {
                if( value instanceof PermissionValue )
                {
                    Row r = ( (PermissionValue)value ).createPermissionRow( messages );
                    r.setLayoutData( rightLayout );
                    return r;
                }
                return new Label( "" );
            }
        };
        table.setDefaultRenderer( SizeValue.class, rendererEx );
        table.setDefaultRenderer( DateValue.class, rendererEx );
        table.setDefaultRenderer( PermissionValue.class, renderer2 );

        table.setSelectionForeground( Color.WHITE );

        ContentPane pane = new ContentPane();
        pane.setStyleName( "repositorybrowser.properties" );
        contentPane.add( pane );

        pane.add( table );
        // Handles table actions; a double click is recognised by the action command checked below.
        table.addActionListener( new ActionListener()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void actionPerformed( ActionEvent actionEvent )
            {
                CCResource resource = null;
                // Lowest selected row index, or negative when nothing is selected. In that case
                // the controller's resource is set to null.
                int row = table.getSelectionModel().getMinSelectedIndex();
                if( row >= 0 )
                {
                    // Column 0 holds the CCResource itself, and Echo2's TableModel takes the
                    // column before the row.
                    Object obj = table.getModel().getValueAt( 0, row );
                    if( obj instanceof CCResource )
                    {
                        resource = (CCResource)obj;
                        // With the path column shown, report the parent folder of the selected resource
                        if( tableModel.pathColumnVisible )
                        {
                            CCFolder folder = resource.getParent();
                            if( folder != null )
                            {
                                // The folder is passed as the second argument, with null as the
                                // first.
                                controller.notifyFolderUpdated( null, folder );
                            }
                        }
                    }
                }
                // Runs for every action, including one with no selection, so the controller
                // follows the table selection.
                controller.setResource( resource );

                // Double clicked a report: open export to show menu for different formats
                if( "dblActionCommand".equals( actionEvent.getActionCommand() ) && resource != null )
                {
                    // Stays 0 when the resource has no parent, so no export window opens.
                    int permission = 0;
                    CCFolder folder = resource.getParent();
                    if( folder == null || folder instanceof SearchResultFolder )
                    {
                        folder = resource.getParent();
                    }
                    if( folder != null )
                    {
                        permission = folder.getPermission( resource.getName() );
                    }

                    // Only a permission value with bit 1 set opens the window: 5 passes and 4 does
                    // not.
                    if( ( permission & 1 ) > 0 )
                    {
                        // The browser pane's grandparent is preferred as the window's parent. This
                        // view's content pane is the fallback when either ancestor is missing.
                        Component parent = browserPane.getParent();
                        if( parent != null )
                        {
                            parent = parent.getParent();
                            if( parent != null )
                            {
                                // Add as a child to the repository browser
                                parent.add( browserPane.createExportWindow() );
                                // Returning here keeps the window from being added a second time
                                // below.
                                return;
                            }
                        }
                        // Add to the content pane => renders the window at the center of the content pane
                        getContentPane().add( browserPane.createExportWindow() );

                    }
                }
            }
        } );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void folderChanged( CCFolder folder )
    {
        // Reloads only when the view has been built and its pane is registered in the component
        // tree, so views never shown ignore folder changes.
        if( contentPane != null && contentPane.isRegistered() )
        {
            reloadFolder( folder );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resourceRemoved( CCResource resource )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resourceSelected( CCResource resource )
    {
        // Scans column 0 in table order and selects the first matching resource, then reports it
        // to the controller. If nothing matches, nothing changes. table must already exist.
        for( int i = 0; i < table.getModel().getRowCount(); i++ )
        {
            if( table.getModel().getValueAt( 0, i ).equals( resource ) )
            {
                table.getSelectionModel().setSelectedIndex( i, true );
                controller.setResource( resource );
                break;
            }
        }

    }

    /**
     * Reload the contents from the given folder.
     * 
     * @param folder to reload
     */
    @Override
    public void reloadFolder( CCFolder folder )
    {
        // Trigger event that all is cleared
        controller.notifyFolderUpdated( null, null );
        // Clearing the controller's resource and the table selection before swapping data keeps a
        // resource from the old folder from staying selected.
        controller.setResource( (CCResource)null );
        table.getSelectionModel().clearSelection();

        // A null folder empties the table.
        tableModel.setFolder( folder );
        DefaultSortableTableModel dstm = (DefaultSortableTableModel)table.getModel();
        int currentColumn = dstm.getCurrentSortColumn();
        // Sorting again by the current column and direction makes the sorter take in the new rows
        // while keeping the user's chosen order.
        dstm.sortByColumn( currentColumn, dstm.getSortDirective( currentColumn ) );

    }

    @Override
    public void onResourcesChanged( List<CCResource> resources )
    {
        // Before the view is built there is no model to update, and buildView starts with the path
        // column hidden.
        if( tableModel == null )
        {
            return;
        }
        // Adds column 4. The structure change is fired on the sorter because ResourceTableModel's
        // own listener methods do nothing.
        tableModel.setPathColumnVisible( true );
        ( (DefaultSortableTableModel)table.getModel() ).fireTableStructureChanged();
    }

    @Override
    public void onRefresh()
    {
        if( tableModel == null )
        {
            return;
        }
        // Back to four columns without the path.
        tableModel.setPathColumnVisible( false );
        ( (DefaultSortableTableModel)table.getModel() ).fireTableStructureChanged();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // Returns the translated view name as this view's display text.
        return messages.getMsg( "gui.label.detailview" );
    }

    /**
     * The table model that fills columns data to the detail view table from a resource list.
     */
    private static class ResourceTableModel implements TableModel
    {

        /**
         * Null means no folder is loaded, and getRowCount then reports 0.
         */
        private List<CCResource> resources = null;

        private final Locale locale;

        /**
         * Chooses between four and five columns. The outer action listener also reads it directly.
         */
        private boolean pathColumnVisible = false;

        private final MessageBundle messages;

        /**
         * Create a new ResourceTable model
         * 
         * @param locale the locale for formatting the values
         * @param messages translation messages
         */
        public ResourceTableModel( Locale locale, MessageBundle messages )
        {
            this.locale = locale;
            this.messages = messages;
        }

        /**
         * Set the folder with the resource data
         * 
         * @param folder with resource data
         */
        public void setFolder( CCFolder folder )
        {
            if( folder == null )
            {
                resources = null;
            }
            else
            {
                // The model keeps the list that the folder returns and reads rows from it on
                // demand.
                resources = folder.getResources();
            }
        }


        /**
         * {@inheritDoc}
         */
        public void addTableModelListener( TableModelListener listener )
        {
        }

        /**
         * {@inheritDoc}
         */
        public Class<?> getColumnClass( int column )
        {
            // The column class picks the renderer and comparator registered in buildView. Columns
            // outside 0 to 4 fall back to Object.
            switch( column )
            {
                case 0:
                    return CCResource.class;
                case 1:
                    return SizeValue.class;
                case 2:
                    return DateValue.class;
                case 3:
                    return PermissionValue.class;
                case 4:
                    return ParentPath.class;
            }
            return Object.class;
        }

        /**
         * {@inheritDoc}
         */
        public int getColumnCount()
        {
            // Column 4, the parent path, exists only while the flag is set.
            return pathColumnVisible ? 5 : 4;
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
            // Columns outside 0 to 4 have no header.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getRowCount()
        {
            return resources == null ? 0 : resources.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getValueAt( int column, int row )
        {
            // Lookups that fail with IllegalStateException or PermissionDeniedException give a
            // null cell, so one failing resource blanks a cell instead of breaking rendering.
            try
            {
                if( resources == null )
                {
                    return null;
                }
                if( row >= resources.size() )
                {
                    // Rows count is not changed immediately after folder change
                    return null;
                }
                CCResource resource = resources.get( row );
                switch( column )
                {
                    case 0:
                        return resource;
                    case 1:
                        return new SizeValue( resource.getSize(), locale );
                    case 2:
                        Date date = resource.getLastModifiedDate();
                        // A resource without a modification date yields null, shown as an empty
                        // cell.
                        if( date == null )
                        {
                            return date;
                        }
                        return new DateValue( date, locale );
                    case 3:
                        // The permission value is looked up in the parent folder by resource name,
                        // together with the permission definer from that folder's permissions.
                        return new PermissionValue( resource.getParent().getPermission( resource.getName() ), resource
                            .getParent().getFolderPermissions().getPermissionDefiner( resource ) );
                    case 4:
                        return new ParentPath( resource );
                }
            }
            catch( IllegalStateException ise )
            {
                return null;
            }
            catch( PermissionDeniedException pde )
            {
                return null;
            }
            // Reached only for columns outside 0 to 4.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        public void removeTableModelListener( TableModelListener listener )
        {
        }

        /**
         * Set the column state of this table model.
         * 
         * @param pathColumnVisible true if the component should show the path column, false if it should be hidden
         */
        public void setPathColumnVisible( boolean pathColumnVisible )
        {
            // Only stores the flag. Callers must fire a structure change afterwards so the table
            // rebuilds its columns.
            this.pathColumnVisible = pathColumnVisible;

        }

    }
}
