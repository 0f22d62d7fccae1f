/*
 * Lets the user build the list of report groups: fields from a left-hand column list are dropped
 * onto a groups table, and each row offers menu buttons for sort order and, for date/time fields,
 * a time period. setPageData must run before the table renders, because it supplies the field list
 * and reads the ready-report flag. That flag decides the column layout and whether the left pane
 * shows the column list or a restricted hint. The table model and cell renderer both read the
 * shared groups list, which setUserChoices replaces and getUserChoices hands back as is. In
 * ready-report mode each row renders a field selector whose change events come back through
 * actionPerformed by row index.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdHocPanel;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.adhoc.components.ActionTable;
import com.inet.remote.gui.modules.adhoc.components.ActionTableModel;
import com.inet.remote.gui.modules.adhoc.components.ColumnSourcePane;
import com.inet.remote.gui.modules.adhoc.components.ColumnTableModel;
import com.inet.remote.gui.modules.adhoc.components.TableWrapper;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * Page for choosing the groups of a report.
 */
public class GroupsPage extends AdhocPage implements ActionListener
{

    /**
     * Icon shown for the drop target that adds a dropped column as a new group.
     */
    private static final ResourceImageReference visualLinkingIcon =
        AdhocModule.getImageReference( "t_visuallinking_16.gif" );

    /**
     * Groups table; the renderer reads this field to copy its enabled state onto each menu button
     * it builds.
     */
    ActionTable groupsTable;

    /**
     * Groups edited by the page, one table row per entry in list order; starts empty and is
     * replaced wholesale by setUserChoices.
     */
    private VOList<GroupVO> groups = new VOList<GroupVO>( new ArrayList<>() );

    private ColumnSourcePane columnList;

    private final AdHocPanel host;

    /**
     * True when the page data carries a true KEY_READY_REPORT property; it shifts the period and
     * sort columns right by one to make room for the field selector, and it hides the remove
     * column.
     */
    boolean readyReport;

    private final MessageBundle messages;

    private Label restrictedLabel;

    /**
     * Available fields set by setPageData; indexOfField, FieldListModel and actionPerformed all
     * read it, so they need setPageData to have run first.
     */
    private VOList<FieldVO> fields;

    /**
     * One list model shared by every row's field selector, so all selectors offer the same fields
     * in the same order as the fields list.
     */
    FieldListModel fieldListModel = new FieldListModel();

    /**
     * Maps a row index to the selector last rendered for that row; the renderer fills it and
     * setPageData clears it, and actionPerformed uses it to find the selector that fired.
     */
    Map<Integer, SelectField> fieldSelectors = new HashMap<Integer, SelectField>();

    private PreventSelectionSplitPane splitPane;

    /**
     * Hint pane that setPageData swaps into the left side of the split pane in place of the column
     * list when in ready-report mode.
     */
    private Component restrictedPane;

    /**
     * Creates the containers.
     * 
     * @param messages
     * @param host
     */
    public GroupsPage( final MessageBundle messages, AdHocPanel host )
    {
        super( PageType.Groups );
        this.messages = messages;
        this.host = host;

        // create split pane
        splitPane = new PreventSelectionSplitPane();
        splitPane.setStyleName( AdHocStyle.splitDefault.getName() );
        splitPane.setResizable( true );
        // A separator at 200 pixels gives the column list its starting width.
        splitPane.setSeparatorPosition( new Extent( 200 ) );

        // create left pane
        columnList = new ColumnSourcePane( "Columns.data", "Columns.dragColumn", messages, false );
        splitPane.add( columnList );

        // Built once here so setPageData can swap it in and out by identity.
        restrictedPane = createRestrictedPane();

        // create table
        groupsTable = new ActionTable( createTableModel(), messages );
        // Column positions depend on readyReport: normally column 0 is the field label, 1 the time
        // period and 2 the sort order; in ready-report mode column 0 holds only the field icon, 1
        // a field selector, 2 the period and 3 the sort order.
        groupsTable.setDefaultRenderer( Object.class, new TableCellRenderer()
        {

            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                // Example: with readyReport false the period column is 1 and the sort column is 2;
                // with it true they become 2 and 3.
                final int expectedPeriodColumn = readyReport ? 2 : 1;
                final boolean isPeriodColumn = column == expectedPeriodColumn;

                final int expectedIntervalColumn = expectedPeriodColumn + 1;
                final boolean isIntervalColumn = column == expectedIntervalColumn;

                if( column == 0 )
                {
                    Label label;
                    FieldVO field = (FieldVO)value;
                    if( readyReport )
                    {
                        label = new Label( ColumnSourcePane.getFieldIcon( field ) );
                    }
                    else
                    {
                        label = new Label( field.getDisplayName( getViewContext().isDataViewMode() ),
                                           ColumnSourcePane.getFieldIcon( field ) );
                    }
                    label.setStyleName( "plain" );
                    return label;
                }

                if( readyReport && column == 1 )
                {
                    final GroupVO groupVO = getGroupAt( row );
                    // A fresh selector is built on every render and recorded under its row, and
                    // the row number travels as the action command so actionPerformed can map the
                    // event back to the group.
                    SelectField selectField = new SelectField( fieldListModel );
                    selectField.setActionCommand( Integer.toString( row ) );
                    selectField.addActionListener( GroupsPage.this );
                    selectField.setSelectedIndex( indexOfField( groupVO.getField() ) );
                    fieldSelectors.put( row, selectField );
                    return selectField;
                }

                if( isPeriodColumn || isIntervalColumn )
                {
                    final GroupVO group = getGroupAt( row );

                    // Rows whose field is not a date/time field get a blank icon in the period
                    // column instead of a menu.
                    if( isPeriodColumn && !group.containsDateTimeField() ) // no period for normal columns
                        return new Label( SortMenuButton.emptyIcon );

                    if( group != null )
                    {
                        // Menu items carry their chosen value in the KEY_VALUE attribute, and the
                        // value's type decides whether the group's sort order, time period or
                        // interval type changes. The root button is updated as well, so its
                        // display matches without a re-render.
                        ActionListener groupingActionListener = new ActionListener()
                        {

                            public void actionPerformed( ActionEvent event )
                            {
                                MenuItem menuItem = (MenuItem)event.getSource();
                                final Object key = menuItem.getAttribute( "KEY_VALUE" );
                                SortMenuButton button = (SortMenuButton)menuItem.getRootMenu();
                                if( key instanceof GroupVO.SortOrder )
                                {
                                    group.setSortOrder( (GroupVO.SortOrder)key );
                                    button.setSortOrder( (GroupVO.SortOrder)key );
                                }
                                else if( key instanceof GroupVO.TimePeriod )
                                {
                                    group.setGroupingByTimePeriod( (GroupVO.TimePeriod)key );
                                    button.setTimePeriod( (GroupVO.TimePeriod)key );
                                }
                                else if( key instanceof GroupVO.IntervalType )
                                {
                                    group.setIntervalType( (GroupVO.IntervalType)key );
                                    button.setIntervalType( (GroupVO.IntervalType)key );
                                }
                            }
                        };
                        final int valueType = group.getField().getValueType();
                        SortMenuButton button;
                        // The period column gets a button built from the group's time period and
                        // interval type, with a per-row id; the other column gets a sort-order
                        // button.
                        if( isPeriodColumn )
                            button = new SortMenuButton( groupingActionListener, group.getGroupingByTimePeriod(),
                                                         group.getIntervalType(), messages, valueType, "Row" + row );
                        else
                            button = new SortMenuButton( groupingActionListener, group.getSortOrder(), true, messages );
                        button.setClickToOpen( true );
                        button.setKeepAlive( false );
                        // Buttons are recreated on each render, so their enabled state is copied
                        // from the table every time.
                        button.setEnabled( groupsTable.isEnabled() );
                        return button;
                    }

                }

                return new Label( "" );
            }
        } );
        // Default widths for the normal layout; setPageData resets them for either mode.
        groupsTable.getColumnModel().getColumn( 0 ).setWidth( new Extent( 300 ) );
        groupsTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 20 ) );
        groupsTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );

        GridLayoutData buttonAlign = new GridLayoutData();
        buttonAlign.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        groupsTable.setLayoutData( buttonAlign );
        groupsTable.setRenderId( "GroupsTable" );

        // add table to right pane
        TableWrapper table = TableWrapper.create( groupsTable, messages.getMsg( "Groups.groups" ), null,
                                                  groupsTable.createSortButtons() );
        splitPane.add( table );

        add( splitPane );

        // drop target for adding groups by drag and drop
        ColumnSourcePane.DropTarget2 dropTarget = new ColumnSourcePane.DropTarget2()
        {
            @Override
            public void onDrop( VO vo )
            {
                if( vo instanceof FieldVO )
                {
                    // groups is read when the drop happens, so drops go into whichever list
                    // setUserChoices installed last.
                    groups.getVOList().add( new GroupVO( (FieldVO)vo ) );
                    groupsTable.getAdhocModel().fireTableDataChanged();
                }
            }

            @Override
            public String getTooltipKey()
            {
                return "shortcut.addGroup";
            }

            @Override
            public Component getTarget()
            {
                return (ContentPane)table;
            }

            @Override
            public ImageReference getIcon()
            {
                return visualLinkingIcon;
            }
        };
        columnList.addDropTarget( dropTarget );
    }

    /**
     * Linear search for the field's position in fields using equals; when the field is absent the
     * result is 0, so the selector shows the first field.
     */
    final int indexOfField( FieldVO field )
    {
        for( int i = 0; i < fields.getVOList().size(); i++ )
        {
            if( field.equals( fields.getVOList().get( i ) ) )
                return i;
        }
        return 0;
    }

    private ActionTableModel createTableModel()
    {
        // The model is backed directly by groups, so row count and contents follow the list
        // without copying.
        return new ColumnTableModel()
        {

            @Override
            public int getColumnCount()
            {
                return 5;
            }

            @Override
            public int getRemoveColumn()
            {
                // Ready reports have no remove column (-1); otherwise column 3 removes a row.
                return readyReport ? -1 : 3;
            }

            @Override
            public int getRowCount()
            {
                return groups.getSize();
            }

            @Override
            public Object getValueAt( int column, int row )
            {
                // Column 0 yields the group's field, which the renderer casts to FieldVO; the
                // other columns come from the base model.
                if( column == 0 )
                {
                    GroupVO group = getGroupAt( row );
                    return group == null ? null : group.getField();
                }
                return super.getValueAt( column, row );
            }

            @Override
            public void removeRow( final int row )
            {
                // Out-of-range rows are ignored rather than thrown.
                if( row < 0 || row >= getRowCount() )
                    return;
                groups.getVOList().remove( row );
                fireTableDataChanged();
            }

            @Override
            public int getSpan( int column, boolean horizontal )
            {
                return super.getSpan( column, horizontal, groups.getVOList() );
            }

        };
    }

    /**
     * Returns null for rows outside the list.
     */
    final GroupVO getGroupAt( int row )
    {
        if( row < 0 || row >= groups.getSize() )
            return null;
        return groups.getVOList().get( row );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( VO pageData )
    {
        // The page data is cast to the field list; columns are grouped in the left pane only
        // outside data view mode.
        fields = (VOList<FieldVO>)pageData;
        columnList.setItemsGrouped( fields.getVOList(), !host.isDataViewMode() );

        // Is this page used for a ready report ?
        Object prop = getProperty( "KEY_READY_REPORT" );
        // Any property value other than an XMLSerializableBoolean holding true leaves readyReport
        // false.
        readyReport = prop instanceof XMLSerializableBoolean && ( (XMLSerializableBoolean)prop ).getValue();
        // Cleared because row indexes from earlier renders may no longer match; the next render
        // fills it again.
        fieldSelectors.clear();
        if( readyReport )
        {
            // In ready-report mode column 1 holds the field selector and gets the wide width,
            // while column 0 keeps just an icon.
            groupsTable.getColumnModel().getColumn( 0 ).setWidth( new Extent( 20 ) );
            groupsTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 300 ) );
            groupsTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );
            // The identity check keeps repeated calls from removing and re-adding the same pane.
            if( splitPane.getComponent( 0 ) != restrictedPane )
            {
                splitPane.remove( 0 );
                splitPane.add( restrictedPane, 0 );
            }
        }
        else
        {
            groupsTable.getColumnModel().getColumn( 0 ).setWidth( new Extent( 300 ) );
            groupsTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 20 ) );
            groupsTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );
            if( splitPane.getComponent( 0 ) != columnList )
            {
                splitPane.remove( 0 );
                splitPane.add( columnList, 0 );
            }
        }
    }

    @Override
    public VO getUserChoices()
    {
        // Returns the live list the table edits, not a copy.
        return groups;
    }

    /**
     * @param userChoices the user choices to set
     */
    @Override
    public void setUserChoices( VO userChoices )
    {
        // A null choice or a null inner list is replaced by an empty one, so the table model and
        // drop target can always use getVOList.
        groups = (VOList<GroupVO>)userChoices;
        if( groups == null )
            groups = new VOList<GroupVO>();
        if( groups.getVOList() == null )
            groups.setVOList( new ArrayList<GroupVO>() );
        groupsTable.getAdhocModel().fireTableDataChanged();
    }

    private Component createRestrictedPane()
    {
        Grid grid = new Grid( 1 );
        // A height of 99 with unit 2 lets the hint grid fill the pane, so the centered label sits
        // in its middle.
        grid.setHeight( new Extent( 99, 2 ) );
        restrictedLabel = new Label( messages.getMsg( "Groups.Columns.Restricted" ) );
        restrictedLabel.setStyleName( AdHocStyle.labelHint.getName() );
        GridLayoutData gridLayoutData = new GridLayoutData();
        gridLayoutData.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        restrictedLabel.setLayoutData( gridLayoutData );
        grid.add( restrictedLabel );
        TableWrapper wrapper = TableWrapper.create( grid, messages.getMsg( "Columns.data" ), null );
        return wrapper;
    }

    /**
     * List model for the fields.
     * 
     * @see #fieldListModel
     */
    class FieldListModel extends DefaultListModel
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public Object get( int index )
        {
            // Reads straight from fields, so the selectors always show the current field list;
            // display names follow the data view mode.
            FieldVO fieldVO = fields.getVOList().get( index );
            return fieldVO.getDisplayName( getViewContext().isDataViewMode() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int size()
        {
            // An absent inner list counts as no fields.
            return fields.getVOList() != null ? fields.getVOList().size() : 0;
        }
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        // The action command is the row number set by the renderer; a non-numeric command ends the
        // handler without changes.
        int index = -1;
        try
        {
            index = Integer.parseInt( e.getActionCommand() );
        }
        catch( NumberFormatException pe )
        {
            return;
        }
        SelectField fieldSelector = fieldSelectors.get( index );
        GroupVO groupVO = groups.getVOList().get( index );
        // The selector's index maps directly into fields because FieldListModel lists them in the
        // same order; the row update then re-renders that row with the new field.
        groupVO.setField( fields.getVOList().get( fieldSelector.getSelectedIndex() ) );
        groupsTable.getAdhocModel().fireTableRowsUpdated( index, index );
    }
}
