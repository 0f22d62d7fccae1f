/*
 * Provides the ad hoc reporting page where users build row filters by dropping data fields from a
 * column list onto a table of filter expressions. The edited FilterVO holds groups of expressions.
 * getRow, setExpr and the table model's removeRow map a flat table row onto a position in those
 * groups by walking them in order. Each rendered row gets an operator drop-down, whose choice
 * swaps in a new Expr, and one or two value editors that write straight into the expression's
 * ExprValue as the user types. getUserChoices hands back only expressions that pass isValid, and
 * setUserChoices replaces the edited filter unless its formula string matches those choices.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.ExprValue;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.echo2.DateField;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.adhoc.AdhocWorkspace;
import com.inet.remote.gui.modules.adhoc.components.AdhocTable;
import com.inet.remote.gui.modules.adhoc.components.AdhocTableModel;
import com.inet.remote.gui.modules.adhoc.components.ColumnDragList;
import com.inet.remote.gui.modules.adhoc.components.ScrollWrapper;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.DirectHtml;
import echopointng.MenuBar;
import echopointng.MenuButton;
import echopointng.MenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.DocumentEvent;
import nextapp.echo2.app.event.DocumentListener;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * Page that contains the Filter feature of ad hoc reporting.
 * 
 */
public class FilterPage extends AdhocPage {

    /**
     * Icon for the drop target that adds a filter; the drop handler's getIcon returns it.
     */
    private static final ResourceImageReference visualLinkingIcon =
            AdhocModule.loadImage("t_visuallinking_16.gif");

    /**
     * Maps each operator to a two-element array of its localized label (String) and its icon
     * (ImageReference). OperatorMenu casts both entries by position, so the current operator and
     * every operator a field can offer need an entry here, or the menu lookup yields null.
     */
    private HashMap<Op, Object[]> operatorMap = new HashMap<Op, Object[]>();

    /**
     * Background for invalid entries.
     */
    public static final Color invalidColor = new Color(0xff, 0xb3, 0xb3);

    /**
     * Package-private so the operator listener inside the renderer can fire a data change through
     * FilterPage.this.table.
     */
    AdhocTable table;

    /**
     * The filter being edited. Its getFilter() holds a list of VOLists, and table rows are
     * numbered across those lists one after another. setFilter replaces a null argument with an
     * empty FilterVO, so this field is never null.
     */
    private FilterVO filter = new FilterVO();

    /**
     * Left-hand list of fields that can be dragged onto the filter table; setPageData fills it.
     */
    private ColumnDragList columns;

    /**
     * Workspace queried for data view mode, which decides how field names are shown and what
     * setPageData passes to the column list.
     */
    private final AdhocWorkspace module;

    /**
     * The constructor.
     * 
     * @param messages messages
     * @param workspace the central ad hoc workspace
     */
    public FilterPage( final MessageBundle messages, final AdhocWorkspace workspace ) {
        super( PageType.Filter );

        this.module = workspace;

        // Fills operatorMap before any OperatorMenu is built, since buildMenu reads it for the
        // button and for every menu item; the labels come from the message bundle passed to this
        // constructor.
        if( operatorMap.isEmpty() ) {
            operatorMap.put( Op.OP_EQUAL,
                             new Object[] { messages.getMsg( "Filter.equal" ),
                                            AdhocModule.loadImage( "JoinOp_EQ.png" ) } );
            operatorMap.put( Op.OP_NOT_EQUAL,
                             new Object[] { messages.getMsg( "Filter.not_equal" ),
                                            AdhocModule.loadImage( "JoinOp_NE.png" ) } );
            operatorMap.put( Op.OP_GREATER_THAN,
                             new Object[] { messages.getMsg( "Filter.greater_than" ),
                                            AdhocModule.loadImage( "JoinOp_GET.png" ) } );
            operatorMap.put( Op.OP_GREATER,
                             new Object[] { messages.getMsg( "Filter.greater" ),
                                            AdhocModule.loadImage( "JoinOp_GT.png" ) } );
            operatorMap.put( Op.OP_LESS_THAN,
                             new Object[] { messages.getMsg( "Filter.less_than" ),
                                            AdhocModule.loadImage( "JoinOp_LET.png" ) } );
            operatorMap.put( Op.OP_LESS,
                             new Object[] { messages.getMsg( "Filter.less" ),
                                            AdhocModule.loadImage( "JoinOp_LT.png" ) } );
            operatorMap.put( Op.OP_CONTAINS,
                             new Object[] { messages.getMsg( "Filter.contains" ),
                                            AdhocModule.loadImage( "FilterOp_LIKE.png" ) } );
            operatorMap.put( Op.OP_CONTAINS_NOT,
                             new Object[] { messages.getMsg( "Filter.contains_not" ),
                                            AdhocModule.loadImage( "FilterOp_LIKE_not.png" ) } );
            operatorMap.put( Op.OP_BETWEEN,
                             new Object[] { messages.getMsg( "Filter.between" ),
                                            AdhocModule.loadImage( "FilterOp_IN.png" ) } );
            operatorMap.put( Op.OP_NULL,
                             new Object[] { messages.getMsg( "Filter.null" ),
                                            AdhocModule.loadImage( "FilterOp_ISNULL.png" ) } );
            operatorMap.put( Op.OP_NOT_NULL,
                             new Object[] { messages.getMsg( "Filter.not_null" ),
                                            AdhocModule.loadImage( "FilterOp_NOTNULL.png" ) } );
            operatorMap.put( Op.OP_STARTS_WITH,
                             new Object[] { messages.getMsg( "Filter.starts_with" ),
                                            AdhocModule.loadImage( "FilterOp_STARTSWITH.png" ) } );
            operatorMap.put( Op.OP_STARTS_WITH_NOT, new Object[] {
                                                                   messages.getMsg( "Filter.starts_with_not" ),
                                                                   AdhocModule.loadImage( "FilterOp_STARTSWITH_not.png" ) } );
            operatorMap.put( Op.OP_ENDS_WITH,
                             new Object[] { messages.getMsg( "Filter.ends_with" ),
                                            AdhocModule.loadImage( "FilterOp_ENDSWITH.png" ) } );
            operatorMap.put( Op.OP_ENDS_WITH_NOT, new Object[] {
                                                                 messages.getMsg( "Filter.ends_with_not" ),
                                                                 AdhocModule.loadImage( "FilterOp_ENDSWITH_not.png" ) } );
            operatorMap.put( Op.OP_TRUE,
                             new Object[] { messages.getMsg( "Filter.true" ),
                                            AdhocModule.loadImage( "FilterOp_TRUE.png" ) } );
            operatorMap.put( Op.OP_FALSE,
                             new Object[] { messages.getMsg( "Filter.false" ),
                                            AdhocModule.loadImage( "FilterOp_FALSE.png" ) } );
        }

        columns = new ColumnDragList( "Columns.data", "Columns.dragColumn", messages, false );
        // The model from createTable reads its rows straight from the filter field, so no separate
        // copy of the data has to be kept in sync.
        table = new AdhocTable( createTable(), messages );
        SplitPane splitpane = new SplitPane();
        // The column list starts 200 pixels wide, and the user can drag the divider.
        splitpane.setSeparatorPosition( new Extent( 200 ) );
        splitpane.setResizable( true );

        splitpane.add( columns );

        // Builds a fresh component for each cell on every render: column 0 shows the field or an
        // "or" label, column 1 the operator menu, and column 2 the value editors. Any other column
        // gets null from this renderer.
        table.setDefaultRenderer( Object.class, new TableCellRenderer() {

            public Component getTableCellRendererComponent( Table table, Object value, int column, int row ) {
                // Column 3 is the model's expression column and is skipped here; the cast below
                // relies on every other cell value being a FilterRow.
                if( column != 3 ) {
                    FilterRow filterRow = (FilterRow)value;
                    if( column == 0 ) {
                        // Rows after the first in their group show only a right-aligned "or"
                        // label, without the field name.
                        if( filterRow.orRow ) {
                            Label label = new Label( messages.getMsg( "Filter.or" ) );
                            label.setStyleName( "plain" );
                            Row ret = new Row();
                            ret.setAlignment( Alignment.ALIGN_RIGHT );
                            ret.add( label );
                            return ret;
                        }
                        FieldVO field = filterRow.expr.getField();
                        // The display name depends on data view mode. It is read at render time,
                        // so a mode switch shows on the next redraw.
                        Label label = new Label( field.getDisplayName( getWorkspace().isDataViewMode() ),
                                                 ColumnDragList.iconFor( field ) );
                        label.setStyleName( "plain" );
                        return label;
                    } else if( column == 1 ) {
                        // Only operators valid for the field's value type are offered.
                        Op[] ops = Op.getOperators( filterRow.expr.getField().getValueType() );
                        ActionListener al = new ActionListener() {

                            // The listener keeps the row item and index captured at render time;
                            // every data change re-renders the table, so each new listener gets
                            // the current index.
                            final FilterRow rowItem = filterRow;

                            final int rowIndexValue = row;

                            @Override
                            public void actionPerformed( ActionEvent e ) {
                                Op newOp = (Op)( (MenuItem)e.getSource() ).getAttribute( "KEY_VALUE" );
                                Expr oldExpr = rowItem.expr;
                                // Choosing the operator already in use does nothing. Otherwise a
                                // new Expr keeps the field and value but takes the new operator,
                                // and the redraw may then show a different number of value
                                // editors, because FilterRow takes its count from the operator.
                                if( !oldExpr.getOp().equals( newOp ) ) {
                                    Expr newExpr = new Expr( oldExpr.getField(), newOp, oldExpr.getValue() );
                                    setExpr( rowIndexValue, newExpr );
                                    FilterPage.this.table.getAdhocModel().fireTableDataChanged();
                                }
                            }
                        };

                        OperatorMenu ret = new OperatorMenu( al, filterRow.expr.getOp(), ops );
                        ret.setWidth( new Extent( 150 ) );
                        return ret;

                    } else if( column == 2 ) {
                        // The operator decides how many values are needed. With 0 the row stays
                        // empty, with 1 it gets one editor for value1, and with 2 it gets editors
                        // for value1 and value2. For example, a two-value operator shows two
                        // 150-pixel inputs 10 pixels apart.
                        int valueCount = filterRow.valueCount;
                        Row valuesRow = new Row();
                        if( valueCount > 0 ) {
                            Component input = filterRow.createEditor( true );
                            valuesRow.add( input );
                        }
                        if( valueCount > 1 ) {
                            Component input = filterRow.createEditor( false );
                            valuesRow.add( input );
                        }
                        valuesRow.setCellSpacing( new Extent( 10 ) );
                        return valuesRow;
                    }

                }

                return null;
            }
        } );
        // The last column takes 99 percent of the width, so the columns before it keep their
        // natural size.
        table.getColumnModel().getColumn( 4 ).setWidth( new Extent( 99, Extent.PERCENT ) );

        Column column = new Column();
        column.setRenderId( "tableSpacer" );
        column.add( table );
        // A fixed 280-pixel block below the table leaves empty space beneath the last row inside
        // the scroll area.
        column.add( new DirectHtml( "<div style=\"height:280px\"></div>" ) );
        // The wrapped column, titled with the Filter.filter message, is also the drop target that
        // getComponent returns.
        final ScrollWrapper ts = ScrollWrapper.wrap( column, messages.getMsg( "Filter.filter" ), null );
        splitpane.add( ts );
        splitpane.setStyleName( AdHocStyle.splitDefault.getName() );
        add( splitpane );
        ColumnDragList.ColumnDropHandler dropHandler = new ColumnDragList.ColumnDropHandler() {

            @Override
            public void drop( VO column ) {
                // Drops of anything that is not a FieldVO are ignored.
                if( column instanceof FieldVO ) {

                    final FieldVO field = (FieldVO)column;

                    Op[] ops = Op.getOperators( field.getValueType() );

                    // A new expression starts with the first operator offered for the field's
                    // value type and an empty value. isValid accepts it only if that operator
                    // needs no values or the field counts as text.
                    filter.add( new Expr( field, ops[0], new ExprValue() ) );
                    table.getAdhocModel().fireTableDataChanged();
                }
            }

            @Override
            public String getLabelKey() {
                // Message key for the drop target's label.
                return "shortcut.addFilter";
            }

            @Override
            public Component getComponent() {
                return ts;
            }

            @Override
            public ImageReference getIcon() {
                return visualLinkingIcon;
            }
        };
        columns.addDropHandler( dropHandler );
    }

    /**
     * Per-render view of one filter expression: the expression itself, whether it follows another
     * in its group, and how many values its operator needs.
     */
    class FilterRow {

        boolean orRow;

        Expr expr;

        int valueCount;

        public FilterRow( final Expr expr, boolean orRow ) {
            this.expr = expr;
            this.orRow = orRow;
            // valueCount is fixed at construction, so an operator change needs a new FilterRow,
            // which getRow builds on every call.
            valueCount = expr.getOp().getRequiredValueCount();
        }

        /**
         * Value types 0 and 5 get a text input whose content is checked with isNumeric.
         */
        boolean isNumericType() {
            int vt = expr.getField().getValueType();
            return vt == 0 || vt == 5;
        }

        /**
         * Value types 2, 3 and 4 are edited with a DateField.
         */
        boolean isDateType() {
            int vt = expr.getField().getValueType();
            return vt == 2 || vt == 3 || vt == 4;
        }

        /**
         * Every value type not matched above, including any not listed here, is treated as text.
         */
        boolean isTextType() {
            return !isNumericType() && !isDateType();
        }

        /**
         * Builds the editor for value1 when primary is true, otherwise for value2. Text and
         * numeric fields get a TextField and date fields get a DateField. Each edit is written
         * into the shared expression at once, so no separate save step exists.
         */
        Component createEditor( final boolean primary ) {

            Object value = primary ? expr.getValue().getValue1() : expr.getValue().getValue2();

            if( isTextType() || isNumericType() ) {
                final TextField field = new TextField();
                field.getDocument().addDocumentListener( new DocumentListener() {

                    @Override
                    public void documentUpdate( DocumentEvent e ) {
                        String text = field.getText();
                        // The raw text is stored even for numeric fields; isValid parses it later.
                        if( primary ) {
                            expr.getValue().setValue1( text );
                        } else {
                            expr.getValue().setValue2( text );
                        }
                        if( isNumericType() ) {
                            // The background only marks unparseable input; the text has already
                            // been stored.
                            field.setBackground( isNumeric( text ) ? Color.WHITE : invalidColor );
                        }
                    }

                } );

                field.setText( value == null ? "" : value.toString() );
                // A single value gets 310 pixels, and two values get 150 pixels each.
                field.setWidth( new Extent( valueCount == 1 ? 310 : 150 ) );
                return field;
            } else if( isDateType() ) {
                final DateField dateField = new DateField();
                dateField.setTextInputEnabled( true );
                // Takes the DateField's first child as its text input, so that typing can be
                // watched directly.
                final TextField textField = (TextField)dateField.getComponent( 0 );
                textField.getDocument().addDocumentListener( new DocumentListener() {

                    @Override
                    public void documentUpdate( DocumentEvent e ) {
                        Date d = dateField.getDate();
                        String text = textField.getText();
                        // A parsed Date is stored. Text that DateField cannot parse is stored as a
                        // String, which isValid rejects because it checks for Date instances.
                        boolean valid = d != null;

                        if( primary ) {
                            expr.getValue().setValue1( valid ? d : text );
                        } else {
                            expr.getValue().setValue2( valid ? d : text );
                        }
                        textField.setBackground( valid ? Color.WHITE : invalidColor );

                    }
                } );
                // A stored Date goes through setDate. A stored string from an earlier unparsed
                // entry is put back as text, so the user sees what they typed.
                if( value instanceof Date ) {
                    dateField.setDate( (Date)value );
                } else {
                    textField.setText( value == null ? "" : value.toString() );
                }
                dateField.setWidth( new Extent( valueCount == 1 ? 310 : 150 ) );
                return dateField;
            }
            return null;
        }
    }

    /**
     * Maps a flat table row to its expression by walking the groups in order and subtracting each
     * group's size until the index falls inside one. Example: with groups of sizes 2 and 3, row 3
     * is not below 2, so it becomes 1, which is below 3. That gives index 1 of the second group,
     * marked as an or row. Returns null when the index is at or past filter.getSize() or no group
     * contains it.
     */
    FilterRow getRow( int row ) {
        int filterSize = filter.getSize();
        if( filterSize > 0 && row < filterSize ) {
            for( VOList orList : filter.getFilter().getVOList() ) {
                int size = orList.getSize();
                if( row < size ) {
                    Expr expr = (Expr)orList.getVOList().get( row );
                    return new FilterRow( expr, row > 0 ? true : false );
                }
                row -= size;
            }
        }
        return null;

    }

    /**
     * Same group walk as getRow, but replaces the expression in place; an index outside all groups
     * changes nothing.
     */
    void setExpr( int row, Expr expr ) {
        int filterSize = filter.getSize();
        if( filterSize > 0 && row < filterSize ) {
            for( VOList orList : filter.getFilter().getVOList() ) {
                int size = orList.getSize();
                if( row < size ) {
                    orList.getVOList().set( row, expr );
                    return;
                }
                row -= size;
            }
        }
        return;

    }

    /**
     * Model with five columns, column 3 being the expression column. The row count comes from
     * filter.getSize(), so fireTableDataChanged after any change to the filter is enough to
     * refresh.
     */
    private AdhocTableModel createTable() {
        return new AdhocTableModel() {

            @Override
            public int getColumnCount() {
                return 5;
            }

            @Override
            public int getExpressionColumn() {
                return 3;
            }

            @Override
            public int getRowCount() {
                return filter.getSize();
            }

            @Override
            public Object getValueAt( int row, int column ) {
                if( row != getExpressionColumn() ) {
                    return getRow( column );
                }
                return super.getValueAt( row, column );

            }

            @Override
            public void removeRow( int row ) {
                int filterSize = filter.getSize();
                if( filterSize > 0 && row < filterSize ) {
                    for( VOList orList : filter.getFilter().getVOList() ) {
                        int size = orList.getSize();
                        if( row < size ) {
                            orList.getVOList().remove( row );
                            this.fireTableDataChanged();
                            return;
                        }
                        row -= size;
                    }
                }
            }

        };
    }

    @Override
    public void setPageData( VO data ) {
        List<FieldVO> fieldList = new ArrayList<FieldVO>();
        VOList columnList = (VOList)data;
        if( columnList != null && columnList.getVOList() != null ) {
            for( FieldVO field : (List<FieldVO>)columnList.getVOList() ) {
                int vt = field.getValueType();
                switch( vt ) {
                    // Both listed value types skip the add; every other type falls through to it.
                    case -1:// fall through
                    case 8:
                        continue;
                    default:
                }

                fieldList.add( field );

            }
        }
        columns.setColumns( fieldList, !module.isDataViewMode() );

    }

    @Override
    public VO getUserChoices() {
        FilterVO resultFilter = new FilterVO();

        for( VOList orList : filter.getFilter().getVOList() ) {
            for( Expr expr : (List<Expr>)orList.getVOList() ) {
                if( isValid( expr ) ) {
                    resultFilter.add( expr );
                }
            }
        }

        return resultFilter;
    }

    /**
     * Decides whether an expression is complete enough to pass on. Operators needing no value and
     * text-typed fields always pass. The rest need expr.isValid(), then one value per required
     * slot that parses as a number (numeric) or is a Date (date). Example: a numeric two-value
     * expression with "5" and "x" fails on the second value.
     */
    private boolean isValid( Expr expr ) {
        // The or flag plays no part here; the FilterRow only supplies the type checks and the
        // value count.
        FilterRow filterRow = new FilterRow( expr, true );
        int valueCount = filterRow.valueCount;
        boolean hasData = expr.isValid();

        if( valueCount == 0 || filterRow.isTextType() ) {
            return true;
        }

        if( !hasData ) {
            return false;
        }

        if( filterRow.isNumericType() ) {
            boolean valid = isNumeric( expr.getValue().getValue1() );
            if( valueCount > 1 ) {
                valid = valid && isNumeric( expr.getValue().getValue2() );
            }
            return valid;
        }

        boolean valid = expr.getValue().getValue1() instanceof Date;
        if( valueCount > 1 ) {
            valid = valid && expr.getValue().getValue2() instanceof Date;
        }
        return valid;
    }

    /**
     * Returns true if the value is a valid number.
     *
     * @param value Any object
     * @return true if value is a Number or value.toString() parses as decimal string
     */
    private static boolean isNumeric( Object value ) {
        if( value == null ) {
            return false;
        } else if( value instanceof Number ) {
            return true;
        } else {
            try {
                // Accepts any text Double.parseDouble accepts, so "1e3" and " 4.5 " both count as
                // numeric.
                Double.parseDouble( value.toString() );
                return true;
            } catch( NumberFormatException e ) {
                return false;
            }
        }
    }

    private void setFilter( FilterVO newFilter ) {
        // A null argument becomes an empty filter, so the table model and the row walkers never
        // see null.
        this.filter = newFilter == null ? new FilterVO() : newFilter;
    }

    @Override
    public void setUserChoices( VO data ) {
        FilterVO newFilter = (FilterVO)data;
        if( newFilter != null && newFilter.toFormulaString().equals( ( (FilterVO)getUserChoices() ).toFormulaString() ) ) {
            return;
        }
        setFilter( newFilter );
    }

    /**
     * Drop-down for one row's operator: a menu bar holding a single button labeled with the
     * current operator, whose items list the allowed operators.
     */
    class OperatorMenu extends MenuBar {

        private ActionListener listener;

        private Op op;

        public OperatorMenu( ActionListener listener, Op op, Op[] ops ) {
            super();
            this.listener = listener;
            this.op = op;
            setStyleName( AdHocStyle.defaultDropDownButton.getName() );
            setMenuAlwaysOnTop( true );
            setOpenOption( 1 );
            buildMenu( ops );
        }

        private void buildMenu( Op[] ops ) {
            setInsets( new Insets( 0 ) );

            Object[] opDetail = operatorMap.get( this.op );
            MenuButton item =
                    new MenuButton( (String)opDetail[0], (ImageReference)opDetail[1] );
            item.setMenuAlwaysOnTop( true );
            item.setOpenOption( 1 );
            item.setStyleName( AdHocStyle.defaultDropDownButton.getName() );
            for( Op string : ops ) {
                opDetail = operatorMap.get( string );
                MenuItem child =
                        new MenuItem( (String)opDetail[0], (ImageReference)opDetail[1] );
                child.addActionListener( listener );
                // Each item carries its operator under "KEY_VALUE", and the renderer's listener
                // reads it back to learn the choice.
                child.setAttribute( "KEY_VALUE", string );
                child.setStyleName( AdHocStyle.defaultDropDown.getName() );
                item.add( child );
            }
            this.add( item );

        }

    }

}
