package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.BoundVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.remote.gui.echo2.DoubleClickDragSource;
import com.inet.remote.gui.echo2.DoubleClickTable;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.style.AdHocStyle;
import com.inet.report.BaseUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.TableLayoutData;
import nextapp.echo2.app.list.ListSelectionModel;
import nextapp.echo2.app.table.AbstractTableModel;
import nextapp.echo2.app.table.TableCellRenderer;
import nextapp.echo2.extras.app.DragSource;
import nextapp.echo2.extras.app.event.DropEvent;
import nextapp.echo2.extras.app.event.DropListener;

/**
 * Table with fields, groups and sums, grouped by their source, and buttons for adding them to drop targets.
 */
public class ColumnSourcePane extends ContentPane implements ActionListener, DropListener {

    private static final long serialVersionUID = 5303955559883546358L;

    public static final ImageReference iconNumber = AdhocModule.getImageReference( "f_n_16.png" );

    public static final ImageReference iconString = AdhocModule.getImageReference( "f_s_16.png" );

    public static final ImageReference iconDate = AdhocModule.getImageReference( "f_d_16.png" );

    public static final ImageReference iconTime = AdhocModule.getImageReference( "f_t_16.png" );

    public static final ImageReference iconDateTime = AdhocModule.getImageReference( "f_dt_16.png" );

    public static final ImageReference iconCurrency = AdhocModule.getImageReference( "f_cur_16.png" );

    public static final ImageReference iconBoolean = AdhocModule.getImageReference( "f_b_16.png" );

    public static final ImageReference iconBinary = AdhocModule.getImageReference( "f_bin_16.png" );

    public static final ImageReference iconUnknown = AdhocModule.getImageReference( "f_unknown_16.png" );

    public static final ImageReference iconTrash = AdhocModule.getImageReference( "Trash.png" );

    public static final ImageReference iconSort = AdhocModule.getImageReference( "Sort.png" );

    public static final ImageReference iconEmpty = AdhocModule.getImageReference( "empty.png" );

    private static final String PROPERTY_ID = "RowColID";

    private Table table;

    private List<DropTarget2> dropTargets = new ArrayList<>();

    private List<FieldGroup> groups = new ArrayList<>();

    private DropTarget2 defaultTarget = null;

    /**
     * List of VOs shown under a common title.
     */
    private static class FieldGroup extends ArrayList<VO> implements Comparable<FieldGroup> {
        private static final long serialVersionUID = -109045652112641418L;

        private String title;

        /**
         * Create a group.
         * 
         * @param title group name
         */
        public FieldGroup( String title ) {
            this.title = title;
        }

        /**
         * Return the group name.
         * 
         * @return the name, not null
         */
        public String getTitle() {
            return title;
        }

        @Override
        public int hashCode() {
            return title.hashCode();
        }

        @Override
        public boolean equals( Object obj ) {
            if( obj instanceof FieldGroup ) {
                FieldGroup other = (FieldGroup)obj;
                if( !title.equals( other.title ) ) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public int compareTo( FieldGroup o ) {
            return title.compareTo( o.title );
        }

    }

    /**
     * Target that receives the VOs of this table.
     */
    public interface DropTarget2 {

        /**
         * execute drop action
         * 
         * @param vo the VO that was dropped.
         */
        void onDrop( VO vo );

        /**
         * @return the drop target
         */
        Component getTarget();

        /**
         * @return the icon in the row.
         */
        ImageReference getIcon();

        /**
         * @return the tooltip for the icon in the row
         */
        String getTooltipKey();
    }

    /**
     * Base implementation of {@link DropTarget2} without target component, icon and tooltip.
     */
    public abstract static class AbstractDropTarget implements DropTarget2 {

        @Override
        public Component getTarget() {
            return null;
        }

        @Override
        public ImageReference getIcon() {
            return null;
        }

        @Override
        public String getTooltipKey() {
            return null;
        }
    }

    private final MessageBundle messages;

    /**
     * @param titleKey bundle key of the table title
     * @param tooltipKey bundle key of the tooltip of the title
     * @param messages the message bundle
     * @param doubleClickDrag true, if the cells support a double click and drag in one action
     */
    public ColumnSourcePane( String titleKey, String tooltipKey, MessageBundle messages, boolean doubleClickDrag ) {
        this.messages = messages;
        if( doubleClickDrag ) {
            // The double click table sends "dblActionCommand" on a double click; actionPerformed
            // ignores its other table events.
            table = new DoubleClickTable( new ColumnTableModel() );
        } else {
            table = new Table( new ColumnTableModel() );
        }
        table.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Selection stays off until addTableListener registers a listener, so getSelectedVO
        // returns null before that.
        table.setSelectionEnabled( false );
        table.setEnabled( true );
        table.setStyleName( AdHocStyle.tableRollover.getName() );
        // Column 0 reports VO.class and every button column reports Button.class, so these two
        // renderers cover all cells.
        table.setDefaultRenderer( VO.class, new DraggableCellRenderer() );
        table.setDefaultRenderer( Button.class, new ButtonCellRenderer2() );
        table.setHeaderVisible( false );
        table.addActionListener( this );
        table.setRenderId( "columnSourceTable" );
        String title = titleKey == null ? null : messages.getMsg( titleKey );
        // A null tooltip key yields a null hint, and TableWrapper then adds the table without the
        // hint row.
        String tooltip = tooltipKey != null ? messages.getMsg( tooltipKey ) : tooltipKey;
        Component component = TableWrapper.create( table, title, tooltip );
        add( component );
        setRenderId( "columnSource" );
    }

    /**
     * Add optional listener that is fired if the column table is clicked. The
     * method {@link ActionEvent#getActionCommand()} of will return "dblActionCommand"
     * if the user did a double click in the event source.
     * 
     * @param listener the listener
     */
    public void addTableListener( ActionListener listener ) {
        if( listener != null ) {
            // Only a non-null listener turns selection on; a null listener is still passed to
            // addActionListener below.
            table.setSelectionEnabled( true );
        }
        table.addActionListener( listener );
    }

    /**
     * Remove all selections in the table.
     */
    public void clearSelection() {
        table.getSelectionModel().clearSelection();
    }

    /**
     * If the model select a row and set the selection enabled, the method return the VO of the selected entry
     * 
     * @return the selected VO. Return null if the selection enabled value is false or if no selection is set;
     */
    public VO getSelectedVO() {
        if( !table.isSelectionEnabled() ) {
            return null;
        }
        int index = table.getSelectionModel().getMinSelectedIndex();
        if( index >= 0 ) {
            Object value = getItemAt( index );
            if( value instanceof VO ) {
                return (VO)value;
            }
        }
        return null;
    }

    /**
     * Set selected table row
     * 
     * @param row index of the row to select
     */
    public void setSelectedIndex( int row ) {
        table.getSelectionModel().setSelectedIndex( row, true );
    }

    /**
     * Get icon for the field based on type
     * 
     * @param field the field, not null
     * @return the icon
     */
    public static ImageReference getFieldIcon( FieldVO field ) {
        return getIconByType( field.getValueType() );
    }

    /**
     * Get the icon for the type of {@link com.inet.adhoc.base.model.FieldVO#getValueType()}.
     * 
     * @param valueType the value type of the field
     * @return the icon, not null
     */
    public static ImageReference getIconByType( int valueType ) {
        switch( valueType ) {
        case 0:
            return ColumnSourcePane.iconNumber;
        case 1:
            return ColumnSourcePane.iconString;
        case 2:
            return ColumnSourcePane.iconDate;
        case 3:
            return ColumnSourcePane.iconTime;
        case 4:
            return ColumnSourcePane.iconDateTime;
        case 5:
            return ColumnSourcePane.iconCurrency;
        case 6:
            return ColumnSourcePane.iconBoolean;
        case 7:
            return ColumnSourcePane.iconBinary;
        }
        return ColumnSourcePane.iconUnknown;
    }

    /**
     * Set the data list of this table. The elements of the list will be automatically grouped by the type.
     * The list should contains elements of the type {@link FieldVO} {@link SumVO} {@link MailingLabelVO}
     * {@link GroupVO} or elements of {@link BoundVO}.
     * 
     * @param data the list, can be null
     */
    public void setItems( List<? extends VO> data ) {
        // regroup returns early on null or empty data, but the model is still refreshed so the
        // table shows no rows.
        regroup( data );
        ( (ColumnTableModel)table.getModel() ).fireTableDataChanged();
    }

    /**
     * Set the data list of this table and layout the elements with groups depended on the type.
     * 
     * @param data the list, can be null or empty
     * @param groupVOs if true, then each VO type becomes a group. If false, then VOs are shown without groups
     */
    public void setItemsGrouped( List<? extends VO> data, boolean groupVOs ) {
        if( groupVOs ) {
            regroup( data );
        } else {
            groups.clear();
            if( data == null || data.size() == 0 ) {
                ( (ColumnTableModel)table.getModel() ).fireTableDataChanged();
                return;
            }
            // A single group never renders its title row, so the empty title is not shown.
            FieldGroup flat = new FieldGroup( "" );
            flat.addAll( data );
            groups.add( flat );
        }
        ( (ColumnTableModel)table.getModel() ).fireTableDataChanged();
    }

    /**
     * Group by tables or groups.
     *
     * @param data the VOs to group, can be null or empty
     */
    private void regroup( List<? extends VO> data ) {
        groups.clear();
        if( data == null || data.size() == 0 ) {
            return;
        }

        FieldGroup groupGroupList = new FieldGroup( messages.getMsg( "Groups.groups" ) );

        FieldGroup sums = new FieldGroup( messages.getMsg( "Sums.Sums" ) );

        FieldGroup predef = new FieldGroup( messages.getMsg( "Column.predefined" ) );
        // TreeMap keeps table groups sorted by table name, so tables appear in alphabetical order.
        SortedMap<String, FieldGroup> tables = new TreeMap<>();

        for( VO vo : data ) {
            if( vo instanceof FieldVO ) {
                FieldVO field = (FieldVO)vo;
                String tablename = field.getTableSourceName();
                if( tablename == null ) {
                    predef.add( vo );
                    continue;
                }
                FieldGroup fields = tables.get( tablename );
                if( fields == null ) {
                    fields = new FieldGroup( tablename );
                    tables.put( tablename, fields );
                }
                fields.add( field );
                continue;
            } else if( vo instanceof SumVO ) {
                sums.add( vo );
                continue;
            } else if( vo instanceof GroupVO ) {
                groupGroupList.add( vo );
                continue;
            } else if( vo instanceof MailingLabelVO ) {
                predef.add( vo );
                continue;
            } else if( vo instanceof BoundVO ) {
                predef.add( vo );
                continue;
            }
        }
        // Group order is fixed: predefined, tables, groups, then sums. Empty groups get no title
        // row.
        if( predef.size() > 0 ) {
            groups.add( predef );
        }
        if( tables.size() > 0 ) {
            groups.addAll( tables.values() );
        }
        if( groupGroupList.size() > 0 ) {
            groups.add( groupGroupList );
        }
        if( sums.size() > 0 ) {
            groups.add( sums );
        }
    }

    /**
     * Returns the table item at the row. If this table has more than one group, then additional to the items the
     * group names are shown as group rows. 0 .. n-1;<br>
     * <li>With more than one group, the header row of a group returns the title of the group.<br>
     * <br>
     * <li>With a single group, only the {@link VO} elements of that group are returned as items.
     * 
     * @param row the index of the table start with 0.
     * @return the element, can be a Group name string or a {@link VO} element. Can be null if row is illegal.
     */
    public Object getItemAt( int row ) {
        if( groups.size() == 0 ) {
            return null;
        }
        if( groups.size() == 1 ) {
            FieldGroup group = groups.get( 0 );
            // With one group, rows map straight to its items and no title row is counted.
            return row >= 0 && row < group.size() ? group.get( row ) : null;
        }
        // Each group takes its title row plus its items. Example: groups of 2 and 3 items give
        // rows 0 title, 1-2 items, 3 title, 4-6 items.
        int start = 0;
        for( FieldGroup group : groups ) {
            if( row == start ) {
                return group.getTitle();
            }
            // The row is relative to the item after the title. If it is past this group, it moves
            // on to the next group's title.
            if( row - ( start + 1 ) < group.size() ) {
                return group.get( row - ( start + 1 ) );
            }
            start += group.size() + 1;
        }
        return null;
    }

    /**
     * Returns the count of items.
     * 
     * @return the count of items.
     * @see #getItemAt(int)
     */
    public int getItemCount() {
        if( groups.size() == 0 ) {
            return 0;
        }
        if( groups.size() == 1 ) {
            return groups.get( 0 ).size();
        }
        // Keep this count in step with getItemAt: one extra row per group, only when there is more
        // than one group.
        int count = 0;
        for( FieldGroup group : groups ) {
            count += group.size() + 1;
        }
        return count;
    }

    /**
     * Add a drop target. Each drop target gets its own button column in the table.
     * 
     * @param target the target of the drop action
     */
    public void addDropTarget( DropTarget2 target ) {
        dropTargets.add( target );
        ColumnTableModel model = (ColumnTableModel)table.getModel();
        // The structure change rebuilds the columns, so widths must be set again after it. Column
        // 0, the label column, keeps its width.
        model.fireTableStructureChanged();
        for( int i = 1; i < model.getColumnCount(); i++ ) {
            table.getColumnModel().getColumn( i ).setWidth( new Extent( 20 ) );
        }
    }

    /**
     * Encodes cell coordinates as "column:row". decodeButtonId parses this back into x and y.
     */
    private String buttonId( int column, int row ) {
        return column + ":" + row;
    }

    private Point decodeButtonId( String id ) {
        Point coordinate = new Point();
        String[] split = id.split( ":" );
        try {
            coordinate.x = Integer.parseInt( split[0] );
            coordinate.y = Integer.parseInt( split[1] );
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e.getClass().getSimpleName() + ": " + e.getMessage()
                    + ", while decoding ColumnSource ButtonID" );
            }
        }
        return coordinate;
    }

    private class DraggableCellRenderer implements TableCellRenderer {
        private static final long serialVersionUID = -2237358386157778804L;

        private FieldLabeler formatter = new FieldLabeler( false, messages );

        @Override
        public Component getTableCellRendererComponent( Table table, Object value, int column, int row ) {
            if( !( value instanceof VO ) ) {
                // Non-VO values are group title strings; they render bold and centred, with no
                // drag or action.
                Label label = new Label( value.toString() );
                TableLayoutData layout = new TableLayoutData();
                layout.setAlignment( new Alignment( Alignment.CENTER, Alignment.TOP ) );
                label.setLayoutData( layout );
                label.setStyleName( "bold" );
                label.setLineWrap( false );
                return label;
            }

            Label label = formatter.createLabel( (VO)value );
            label.setStyleName( "plain" );
            label.setLineWrap( false );
            // The row stored here is what dropPerformed and actionPerformed later use to find the
            // VO again through getItemAt.
            label.setProperty( PROPERTY_ID, buttonId( column, row ) );
            // Dragging is offered only when targets exist; each target's component is registered
            // as a place to drop.
            if( dropTargets.size() > 0 ) {
                DoubleClickDragSource component = new DoubleClickDragSource( label );
                component.addDropTargetListener( ColumnSourcePane.this );
                component.addActionListener( ColumnSourcePane.this );
                component.setProperty( PROPERTY_ID, buttonId( column, row ) );
                for( DropTarget2 dropTarget : dropTargets ) {
                    component.addDropTarget( dropTarget.getTarget() );
                }
                return component;
            }
            return label;
        }
    }

    private class ButtonCellRenderer2 implements TableCellRenderer {

        private static final long serialVersionUID = 8463287696520275138L;

        private FieldLabeler formatter = new FieldLabeler( false, messages );

        @Override
        public Component getTableCellRendererComponent( Table table, Object value, int column, int row ) {
            if( !( value instanceof VO ) ) {
                // Title rows and empty cells get no button.
                return null;
            }

            // Button columns start at 1, so column n maps to drop target n-1.
            DropTarget2 dropTarget = dropTargets.get( column - 1 );

            Component c = dropTarget.getTarget();
            if( c != null && c.isEnabled() ) {
                Button button = new Button( dropTarget.getIcon() );
                button.setStyleName( AdHocStyle.buttonAddColumn.getName() );
                button.setProperty( PROPERTY_ID, buttonId( column, row ) );

                String toolTip = messages.getMsg( dropTarget.getTooltipKey(), formatter.getTooltipArgs( (VO)value ) );
                button.setToolTipText( toolTip );
                button.addActionListener( ColumnSourcePane.this );
                button.setRenderId( "btn" + column + "x" + row );
                return button;
            }
            // A disabled or missing target shows an empty placeholder icon, so the column width
            // stays stable.
            return new Label( iconEmpty );
        }
    }

    private class ColumnTableModel extends AbstractTableModel {

        private static final long serialVersionUID = -5593856499926387503L;

        @Override
        public int getColumnCount() {
            return dropTargets.size() + 1;
        }

        @Override
        public int getRowCount() {
            return getItemCount();
        }

        @Override
        public Class<?> getColumnClass( int columnIndex ) {
            return columnIndex == 0 ? VO.class : Button.class;
        }

        @Override
        public Object getValueAt( int col, int row ) {
            return getItemAt( row );
        }
    }

    @Override
    public void dropPerformed( DropEvent event ) {
        if( event.getSource() instanceof DragSource && event.getTarget() instanceof Component ) {
            DragSource drag = (DragSource)event.getSource();
            Component component = drag.getComponent( 0 );
            // The dragged component is the label wrapped by DoubleClickDragSource, which carries
            // the "column:row" id.
            Point coordinate = decodeButtonId( (String)component.getProperty( PROPERTY_ID ) );
            Object item = getItemAt( coordinate.y );
            if( !( item instanceof VO ) ) {
                return;
            }
            VO field = (VO)item;
            for( DropTarget2 dropTarget : dropTargets ) {
                // Matching is by identity of the target component; the drop is applied only while
                // that component is enabled.
                if( dropTarget.getTarget() == event.getTarget() ) {
                    if( dropTarget.getTarget().isEnabled() ) {
                        dropTarget.onDrop( field );
                    }
                }
            }
        }
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( !( source instanceof Component ) ) {
            return;
        }
        // On a double click table, single clicks are ignored; only the double click command
        // selects a VO.
        if( source instanceof DoubleClickTable && !"dblActionCommand".equals( e.getActionCommand() ) ) {
            return;
        }
        String id = (String)( (Component)source ).getProperty( ColumnSourcePane.PROPERTY_ID );

        VO field = null;
        Point coordinate;
        // No id means the event came from the table itself. The selected row is used, with column
        // 0, which means the default target.
        if( id == null ) {
            field = getSelectedVO();
            if( table.getSelectionModel() == null ) {
                return;
            }
            coordinate = new Point( 0, table.getSelectionModel().getMinSelectedIndex() );
        } else {
            coordinate = decodeButtonId( id );
            Object item = getItemAt( coordinate.y );
            if( !( item instanceof VO ) ) {
                return;
            }
            field = (VO)item;
        }
        if( field == null ) {
            return;
        }
        DropTarget2 dropTarget = null;
        // Column 0 is a click or double click on the label. It goes to the default target, or the
        // first added target when none is set.
        if( coordinate.x == 0 ) {
            if( defaultTarget != null ) {
                dropTarget = defaultTarget;
            } else {
                dropTarget = dropTargets.size() > 0 ? dropTargets.get( 0 ) : null;
            }
        } else {
            // Button columns map to dropTargets.get(x - 1).
            dropTarget = dropTargets.size() > 0 ? dropTargets.get( coordinate.x - 1 ) : null;
        }
        // A target without a component, such as one based on AbstractDropTarget, always accepts.
        // Otherwise its component must be enabled.
        if( dropTarget != null && ( dropTarget.getTarget() == null || dropTarget.getTarget().isEnabled() ) ) {
            dropTarget.onDrop( field );
        }
    }

    /**
     * Set a {@link DropTarget2}, that accepts VOs with a single click in any table element on the selected table row.
     * If this target is not set, then the first added {@link DropTarget2} is used as target.
     * 
     * @param target the target
     */
    public void setDefaultTarget( DropTarget2 target ) {
        this.defaultTarget = target;
    }

    /**
     * Convenience method for firing a refresh of the table model
     */
    public void refresh() {
        ( (ColumnTableModel)table.getModel() ).fireTableDataChanged();
    }
}
