/*
 * Lets the user build the report's list of groups, one GroupVO per table row, each grouping on a
 * field. A split pane shows the draggable field list on the left (or, for a ready report, a notice
 * that columns are restricted) and the groups table on the right. Dropping a FieldVO on the table
 * appends a group; setUserChoices loads an existing list and getUserChoices hands back that same
 * list. In ready-report mode each row gets a combo for swapping its field, and changes come back
 * through actionPerformed keyed by row number. setPageData supplies the available fields and the
 * mode, so it must run before rows with combos are rendered.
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
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.adhoc.AdhocWorkspace;
import com.inet.remote.gui.modules.adhoc.components.AdhocTable;
import com.inet.remote.gui.modules.adhoc.components.AdhocTableModel;
import com.inet.remote.gui.modules.adhoc.components.ColumnDragList;
import com.inet.remote.gui.modules.adhoc.components.RowTableModel;
import com.inet.remote.gui.modules.adhoc.components.ScrollWrapper;
import com.inet.remote.gui.style.AdHocStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import echopointng.MenuItem;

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

public class GroupsPage extends AdhocPage implements ActionListener
{

    private static final ResourceImageReference linkIcon = AdhocModule.loadImage( "t_visuallinking_16.gif" );

    /**
     * Also read inside the renderer to match the state of each menu to the table's enabled state.
     */
    AdhocTable table;

    /**
     * The live list of groups; the table model, the drop handler and getUserChoices all work on
     * this same object.
     */
    private VOList<GroupVO> groups = new VOList<GroupVO>( new ArrayList<GroupVO>() );

    private ColumnDragList columnSelector;

    private final AdhocWorkspace context;

    /**
     * Set by setPageData; switches the column layout, the widths, the renderer and the left pane.
     */
    boolean readyReport;

    private final MessageBundle bundle;

    private Label restrictedLabel;

    /**
     * The fields offered to the user, as given to setPageData; the combo models list them in this
     * order.
     */
    private VOList<FieldVO> pageData;

    /**
     * Holds each group's field as it was when setUserChoices loaded it, so later combo changes do
     * not alter which field the combo model prepends.
     */
    Map<GroupVO, FieldVO> groupFields = new HashMap<GroupVO, FieldVO>();

    /**
     * Shared combo model with no extra entry, used for rows whose original field is one of the
     * page fields.
     */
    private FieldListModel emptyModel = new FieldListModel();

    /**
     * The combo built for each row, keyed by row number, so actionPerformed can find the combo
     * that fired; cleared in setPageData.
     */
    Map<Integer, SelectField> fieldSelects = new HashMap<Integer, SelectField>();

    private PreventSelectionSplitPane splitPane;

    private Component restrictedView;

    public GroupsPage( MessageBundle bundle, AdhocWorkspace context )
    {
        super( PageType.Groups );
        this.bundle = bundle;
        this.context = context;

        splitPane = new PreventSelectionSplitPane();
        splitPane.setStyleName( AdHocStyle.splitDefault.getName() );
        splitPane.setResizable( true );
        splitPane.setSeparatorPosition( new Extent( 200 ) );

        columnSelector = new ColumnDragList( "Columns.data", "Columns.dragColumn", bundle, false );
        splitPane.add( columnSelector );

        // prepare the 'Restricted' view
        restrictedView = createRestrictedView();

        table = new AdhocTable( createTableModel(), bundle );
        table.setDefaultRenderer( Object.class, new TableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                // The menu columns shift right by one in ready mode: ready gives time period at 2
                // and sort at 3; otherwise time period is at 1 and sort at 2.
                final boolean timePeriodColumn = column == (readyReport ? 2 : 1);
                final boolean intervalColumn = column == (readyReport ? 2 : 1) + 1;
                if( column == 0 )
                {
                    // display the (full qualified) name of the field
                    FieldVO field = (FieldVO)value;
                    Label draggable;
                    // A ready report shows only the field icon here, because column 1 holds a
                    // combo that names the field.
                    if( readyReport )
                    {
                        draggable = new Label( ColumnDragList.getFieldIcon( field ) );
                    }
                    else
                    {
                        draggable = new Label( field.getDisplayName( getWorkspace().isDataViewMode() ), ColumnDragList.getFieldIcon( field ) );
                    }
                    draggable.setStyleName( "plain" );
                    return draggable;
                }

                if( readyReport && column == 1 )
                {
                    GroupVO group = getGroup( row );
                    FieldListModel model = getFieldModel( groupFields.get( group ) );
                    // A fresh combo on every render; its row number is the action command, which
                    // actionPerformed parses to find the row.
                    SelectField combo = new SelectField( model );

                    combo.setActionCommand( Integer.toString( row ) );
                    combo.addActionListener( GroupsPage.this );

                    // indexOf falls back to 0 when the field is not listed, so the combo then
                    // shows its first entry.
                    combo.setSelectedIndex( model.indexOf( group.getField() ) );
                    fieldSelects.put( Integer.valueOf( row ), combo );
                    return combo;
                }

                if( timePeriodColumn || intervalColumn )
                {
                    GroupVO group = getGroup( row );
                    // Groups on fields that hold no date or time get a blank icon instead of a
                    // time-period menu.
                    if( timePeriodColumn && !group.containsDateTimeField() )
                    {
                        return new Label( SortMenu.emptyIcon );
                    }

                    if( group != null )
                    {
                        // One listener serves both menus: the type of the item's value decides
                        // which group property changes, and the menu is updated too so its display
                        // stays in step with the group.
                        ActionListener sortListener = new ActionListener()
                        {
                            @Override
                            public void actionPerformed( ActionEvent e )
                            {
                                // the User clicked a menu-item, now find which one and execute 'sort'
                                MenuItem mi = (MenuItem)e.getSource();
                                Object value = mi.getAttribute( "KEY_VALUE" );
                                SortMenu menu = (SortMenu)mi.getRootMenu();
                                if( value instanceof GroupVO.SortOrder )
                                {
                                    group.setSortOrder( (GroupVO.SortOrder)value );
                                    menu.setSortOrder( (GroupVO.SortOrder)value );
                                }
                                else if( value instanceof GroupVO.TimePeriod )
                                {
                                    group.setGroupingByTimePeriod( (GroupVO.TimePeriod)value );
                                    menu.setTimePeriod( (GroupVO.TimePeriod)value );
                                }
                                else if( value instanceof GroupVO.IntervalType )
                                {
                                    group.setIntervalType( (GroupVO.IntervalType)value );
                                    menu.setIntervalType( (GroupVO.IntervalType)value );
                                }
                            }
                        };

                        int valueType = group.getField().getValueType();
                        SortMenu menu = null;
                        if( timePeriodColumn )
                        {
                            // The time-period column's menu carries the grouping period and
                            // interval type; the next column's menu carries only the sort order.
                            menu = new SortMenu( sortListener, group.getGroupingByTimePeriod(),
                                                 group.getIntervalType(), bundle, valueType, "Row" + row );
                        }
                        else
                        {
                            menu = new SortMenu( sortListener, group.getSortOrder(), true, bundle );
                        }
                        menu.setClickToOpen( true );
                        menu.setKeepAlive( false );
                        menu.setEnabled( GroupsPage.this.table.isEnabled() );
                        return menu;
                    }
                }
                // Columns with nothing to draw, and rows past the end of the list, get an empty
                // label.
                return new Label( "" );
            }
        } );
        // Widths for the normal layout; setPageData sets them again for whichever mode applies.
        table.getColumnModel().getColumn( 0 ).setWidth( new Extent( 300 ) );
        table.getColumnModel().getColumn( 1 ).setWidth( new Extent( 20 ) );
        table.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        table.setLayoutData( layoutData );

        table.setRenderId( "GroupsTable" );
        final ScrollWrapper scrollWrapper = ScrollWrapper.createWithToolbar( table, bundle.getMsg( "Groups.groups" ), null,
                                                                        table.getToolbar() );
        splitPane.add( scrollWrapper );
        add( splitPane );

        // support drop of columns into this table
        ColumnDragList.ColumnDropHandler handler = new ColumnDragList.ColumnDropHandler()
        {

            @Override
            public void onDrop( VO columnSource )
            {
                if( columnSource instanceof FieldVO )
                {
                    FieldVO field = (FieldVO)columnSource;
                    // The new group goes to the end with no entry in groupFields, so in ready mode
                    // its combo gets a model with no prepended field.
                    groups.getVOList().add( new GroupVO( field ) );
                    table.getAdhocModel().fireTableDataChanged();
                }
            }

            @Override
            public String getShortcutKey()
            {
                // just inform the User how to trigger a ColumnDrop
                return "shortcut.addGroup";
            }

            @Override
            public Component getDropTarget()
            {
                // Drops are accepted over the whole wrapper around the table, not just over the
                // table's rows.
                return (ContentPane)scrollWrapper;
            }

            @Override
            public ImageReference getIcon()
            {
                // just send back our drag-icon
                return linkIcon;
            }
        };
        // register the Class so that it can handle Drag-'n-Drop
        columnSelector.addDropHandler( handler );
    }

    private AdhocTableModel createTableModel()
    {
        // Five columns in all; only column 0 gets its value here, the others come from the base
        // model and are drawn by the renderer above.
        return new RowTableModel()
        {
            @Override
            public int getColumnCount()
            {
                return 5;
            }

            @Override
            public int getRemoveColumn()
            {
                // In normal mode column 3 is the remove column; ready reports return -1 here.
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
                if( column == 0 )
                {
                    GroupVO group = getGroup( row );
                    return group == null ? null : group.getField();
                }
                return super.getValueAt( column, row );
            }

            @Override
            public void removeRow( int delIndex )
            {
                // Out-of-range indexes are ignored rather than raising an error.
                if( delIndex < 0 || delIndex >= getRowCount() )
                {
                    return;
                }

                groups.getVOList().remove( delIndex );
                fireTableDataChanged();
            }

            @Override
            public int sortByColumn( int column, boolean ascending )
            {
                // Sorting reorders the live group list in place.
                return sortList( column, ascending, groups.getVOList() );
            }
        };
    }

    /**
     * return the current GroupVO for this index
     * 
     * @param row to look for
     * @return the current Field-GroupObject (may be null).
     */
    final GroupVO getGroup( int row )
    {
        // Returns null instead of throwing for rows outside the list, so the renderer can ask for
        // any row.
        if( row < 0 || row >= groups.getSize() )
        {
            return null;
        }
        return (GroupVO)groups.getVOList().get( row );
    }

    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.modules.adhoc.page.AdhocPage#setPageData(com.inet.adhoc.base.model.VO)
     */
    @Override
    public void setPageData( VO data )
    {
        // The page data is expected to be a list of FieldVO; the cast is unchecked.
        pageData = (VOList<FieldVO>)data;

        // only enable Drag-Columns when creating a new Report
        columnSelector.setFields( pageData.getVOList(), !context.isDataViewMode() );

        // check if a 'ready' report is requested
        Object param = getProperty( "KEY_READY_REPORT" );
        // Only a boolean property holding true selects ready mode; a missing property or another
        // type means a normal report.
        readyReport = (param instanceof XMLSerializableBoolean) && ((XMLSerializableBoolean)param).getValue();
        // remove all ComboBoxes
        fieldSelects.clear();

        if( readyReport )
        {
            // In ready mode column 0 holds only an icon, so it narrows while the combo column
            // widens.
            table.getColumnModel().getColumn( 0 ).setWidth( new Extent( 20 ) );
            table.getColumnModel().getColumn( 1 ).setWidth( new Extent( 300 ) );
            table.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );

            // change the views only if required
            if( splitPane.getComponent( 0 ) != restrictedView )
            {

                splitPane.remove( 0 );
                splitPane.add( restrictedView, 0 );
            }
        }
        else
        {
            table.getColumnModel().getColumn( 0 ).setWidth( new Extent( 300 ) );
            table.getColumnModel().getColumn( 1 ).setWidth( new Extent( 20 ) );
            table.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );

            // change the views only if required
            if( splitPane.getComponent( 0 ) != columnSelector )
            {
                splitPane.remove( 0 );
                splitPane.add( columnSelector, 0 );
            }
        }

        // reset the ListModel for the ComboBoxes
        emptyModel.update();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.modules.adhoc.page.AdhocPage#getUserChoices()
     */
    @Override
    public VO getUserChoices()
    {
        // The same list the table edits is returned, so the caller sees every later change.
        return groups;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.modules.adhoc.page.AdhocPage#setUserChoices(com.inet.adhoc.base.model.VO)
     */
    @Override
    public void setUserChoices( VO choices )
    {
        // The remembered fields are rebuilt from scratch for the new list.
        this.groups = (VOList<GroupVO>)choices;
        groupFields.clear();

        // A null choice or a null inner list becomes an empty list, so the table model and drop
        // handler never meet null.
        if( groups == null )
        {
            groups = new VOList<GroupVO>();
        }

        if( groups.getVOList() == null )
        {
            groups.setVOList( new ArrayList<GroupVO>() );
        }
        for( GroupVO groupVO : groups.getVOList() )
        {
            groupFields.put( groupVO, groupVO.getField() );
        }
        table.getAdhocModel().fireTableDataChanged();
    }

    /*
     * create the view that informs that the access to the columns is restricted.
     */
    private Component createRestrictedView()
    {
        Grid grid2 = new Grid( 1 );
        grid2.setHeight( new Extent( 99, Extent.PERCENT ) );

        restrictedLabel = new Label( bundle.getMsg( "Groups.Columns.Restricted" ) );
        restrictedLabel.setStyleName( AdHocStyle.labelHint.getName() );
        GridLayoutData layout = new GridLayoutData();
        layout.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        restrictedLabel.setLayoutData( layout );
        grid2.add( restrictedLabel );
        return ScrollWrapper.create( grid2, bundle.getMsg( "Columns.data" ), null );
    }

    /**
     * return (and init) the proper FieldListModel for the ComboBox.
     * 
     * @param field if it is part of the page data the shared model is returned, otherwise a new one.
     * @return the matching model
     */
    final FieldListModel getFieldModel( FieldVO field )
    {
        // No field, or no page data, means a private model built around the given field. Example:
        // page fields [A,B] with field A returns the shared model [A,B]; field C gets a new model
        // [C,A,B].
        if( field == null || pageData == null || pageData.getVOList().size() <= 0 )
        {
            FieldListModel model = new FieldListModel( field );
            model.update();
            return model;
        }
        for( FieldVO data : pageData.getVOList() )
        {
            if( data.equals( field ) )
            {
                return emptyModel;
            }
        }
        FieldListModel model = new FieldListModel( field );
        model.update();
        return model;
    }

    class FieldListModel extends DefaultListModel
    {

        /**
         * Default until update runs; update then sets it from the data-view mode and the fields'
         * table names.
         */
        private boolean showShortName = true;

        /**
         * True when selectedField is shown as an extra first entry because it is missing from the
         * page data.
         */
        private boolean includeSelected = false;

        private final FieldVO selectedField;

        public FieldListModel()
        {
            this( (FieldVO)null );
        }

        public FieldListModel( FieldVO selectedItem )
        {
            selectedField = selectedItem;
        }

        /**
         * update showShortName & includeSelected
         */
        public void update()
        {
            // Short names start from the data-view mode and are turned off once two adjacent page
            // fields name different table sources. Example: tables T, T, U switch them off at U.
            showShortName = getWorkspace().isDataViewMode();
            includeSelected = selectedField != null;
            if( pageData.getVOList().size() > 0 )
            {
                String tableName = null;
                for( FieldVO field : pageData.getVOList() )
                {
                    if( field.equals( selectedField ) )
                    {
                        // A selected field that is already among the page fields is not repeated
                        // at the top.
                        includeSelected = false;
                    }
                    if( tableName != null && !tableName.equals( field.getTableSourceName() ) )
                    {
                        showShortName &= false;
                    }
                    tableName = field.getTableSourceName();
                }
            }
            // else stick with the initialized
        }

        @Override
        public Object get( int index )
        {
            // The combo shows display names; callers that need the FieldVO itself use getFieldAt
            // with the same index.
            return getFieldAt( index ).getDisplayName( showShortName );
        }

        /**
         * @param index of the field to read
         * @return the field at this index (may be the prepended selectedField)
         */
        public FieldVO getFieldAt( int index )
        {
            if( includeSelected )
            {
                if( index == 0 )
                {
                    return selectedField;
                }
                else
                {
                    // Shifts past the prepended entry. Example: in [C,A,B] index 2 becomes 1 and
                    // returns B.
                    index--;
                }
            }
            return (FieldVO)pageData.getVOList().get( index );
        }

        /**
         * return the (corresponding) index in the ListModel
         * 
         * @param field to look for
         * @return the index of the field, or 0 if it was not found
         */
        public int indexOf( FieldVO field )
        {
            // Expects a non-null field; the prepended entry always sits at index 0.
            if( includeSelected && field.equals( selectedField ) )
            {
                return 0;
            }

            for( int i = 0; i < pageData.getVOList().size(); i++ )
            {
                if( field.equals( pageData.getVOList().get( i ) ) )
                {
                    // Adds one to page-data positions when the extra field comes first: A in
                    // [C,A,B] is page index 0, list index 1.
                    return i + (includeSelected ? 1 : 0);
                }
            }
            // A missing field maps to 0, the same index as the first entry.
            return 0;
        }

        @Override
        public int size()
        {
            // A null page list counts as zero fields; the prepended field adds one.
            return (pageData.getVOList() != null ? pageData.getVOList().size() : 0) + (includeSelected ? 1 : 0);
        }
    }

    /*
     * (non-Javadoc)
     * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        try
        {
            String action = e.getActionCommand();
            // The action command is the row number that the renderer stored; a non-numeric command
            // ends here in the catch below.
            int pos = Integer.parseInt( action );
            SelectField source = fieldSelects.get( Integer.valueOf( pos ) );

            // get the corresponding Field
            GroupVO group = groups.getVOList().get( pos );
            // The selected index maps back to a FieldVO through the combo's own model, because get
            // returns only display text.
            group.setField( ((FieldListModel)source.getModel()).getFieldAt( source.getSelectedIndex() ) );
            // Only the changed row is redrawn, which renders a new combo for that row in
            // fieldSelects.
            table.getAdhocModel().fireTableRowsUpdated( pos, pos );

        }
        catch( NumberFormatException e1 )
        {
            // no further actions required
        }
    }
}
