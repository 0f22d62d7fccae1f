/*
 * Builds the ad hoc filter page as a split pane, with a list of draggable fields on the left and a
 * table of filter expressions on the right. Dropping a field adds an Expr that uses the first
 * operator allowed for its value type. The table model flattens the FilterVO's nested expression
 * lists into one run of row indices. The renderer turns each row into a name or "or" label, an
 * operator drop-down and zero to two value editors, and those editors write typed input straight
 * back into the row's ExprValue. getUserChoices returns only expressions that pass isExprValid,
 * and setUserChoices replaces the filter only when its formula string differs from that result.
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
import com.inet.remote.gui.echo2.DateField2;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdHocPanel;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.adhoc.components.ActionTable;
import com.inet.remote.gui.modules.adhoc.components.ActionTableModel;
import com.inet.remote.gui.modules.adhoc.components.ColumnSourcePane;
import com.inet.remote.gui.modules.adhoc.components.TableWrapper;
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
import nextapp.echo2.app.ContentPane;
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
 * Defines a filter. The selections users can make are {@link VO}s.
 *
 */
public class FilterPage extends AdhocPage {

  private final static ResourceImageReference linkIcon  = AdhocModule.getImageReference( "t_visuallinking_16.gif" );

  /**
   * Maps each Op to a two-element array holding the localized label (String) at index 0 and its
   * icon (ImageReference) at index 1. OperatorMenu casts both entries by position, so every
   * operator it shows must have an entry here.
   */
  private HashMap<Op, Object[]>               operatorInfo = new HashMap<Op, Object[]>();
  /**
   * Attribute key under which each operator menu item stores its Op, so the row's action listener
   * can read back which operator was chosen.
   */
  public static final String                  KEY_VALUE    = "KEY_VALUE";

  /**
   * Background used by the value editors when the typed text cannot be read as a date, or as a
   * number for value types 0 and 5.
   */
  public static final Color                   invalidColor = new Color( 255, 179, 179 );

  /**
   * The operator menu. Displays and edits the filter drop down part of the filter row.
   * Dragging fields out of the list of fields creates a row in the table with the drop down and is set to the
   * first operator according to the value type of the field.
   */
  class OperatorMenu extends MenuBar {
    private Op               operator;
    private ActionListener   listener;

    /**
     * The listener is shared by all items, and the operator passed in becomes the label and icon
     * of the closed drop-down button.
     */
    public OperatorMenu( ActionListener listener, Op operator, Op[] aOperators ) {
      this.listener = listener;
      this.operator = operator;
      setStyleName( AdHocStyle.defaultDropDownButton.getName() );
      setMenuAlwaysOnTop( true );
      setOpenOption( 1 );
      buildMenu( aOperators );
    }

    /**
     * The top-level button shows the current operator, and one item is added under it for each
     * allowed operator, in the order Op.getOperators returned them.
     */
    private void buildMenu( Op[] aOperators ) {
      setInsets( new Insets( 0 ) );
      Object[] info = operatorInfo.get( operator );
      MenuButton mbutton = new MenuButton( (String)info[0], (ImageReference)info[1] );
      mbutton.setMenuAlwaysOnTop( true );
      mbutton.setOpenOption( 1 );
      mbutton.setStyleName( AdHocStyle.defaultDropDownButton.getName() );
      for( Op oper : aOperators ) {
        info = operatorInfo.get( oper );
        MenuItem mhelp = new MenuItem( (String)info[0], (ImageReference)info[1] );
        mhelp.addActionListener( listener );
        mhelp.setAttribute( KEY_VALUE, oper );
        mhelp.setStyleName( AdHocStyle.defaultDropDown.getName() );
        mbutton.add( mhelp );
      }
      add( mbutton );
    }
  }

  /**
   * Contains the data represented by a row in the table.
   * Creates the editors (TextField or DateField) to edit values in the filter row.
   * Has methods that return the type of the data and whether or not the column or filter it belongs to has "or" or "and" selected.
   */
  class FilterRow {
    /**
     * True when this expression is not the first in its VOList; column 0 then shows the localized
     * "or" label instead of the field name.
     */
    boolean isOr;
    Expr expr;
    /**
     * Number of value editors the row needs, taken from the operator. With 0 no editor is drawn,
     * with 1 one editor, and with 2 (as for a between operator) two.
     */
    int valueCount;

    public FilterRow( Expr aExpr, boolean aIsOr ) {
      expr = aExpr;
      isOr = aIsOr;
      valueCount = expr.getOp().getRequiredValueCount();
    }

    /**
     * Value types 0 and 5 take a plain text editor but are validated with isNumeric, both while
     * typing and in isExprValid.
     */
    boolean isTextType() {
      int valueType = expr.getField().getValueType();
      return valueType == 0 || valueType == 5;
    }

    boolean isDateType() {
      int valueType = expr.getField().getValueType();
      return valueType == 2 || valueType == 3
             || valueType == 4;
    }

    boolean isPlainType() {
      return !isTextType() && !isDateType();
    }

    /**
     * Builds the editor for value1 when first is true and for value2 otherwise. The condition
     * below holds exactly for the value types accepted by isDateType, and every other type falls
     * through to a plain TextField.
     */
    Component createEditor( boolean first ) {
      final Object value = first ? expr.getValue().getValue1() : expr.getValue().getValue2();
      final TextField field;
      if( !isPlainType() && !isTextType() ) {
        //DateFields
        DateField2 df = new DateField2();
        // Only the DateField2's inner TextField (child 0) gets the document listener; the
        // DateField2 itself is what is returned and placed in the row.
        df.setIncludeTime( true );
        field = (TextField)df.getComponent( 0 );
        field.getDocument().addDocumentListener( new DocumentListener() {
          public void documentUpdate( DocumentEvent e ) {
            Date date = df.getDate();
            String string = field.getText();
            // When DateField2 can parse the text, the Date is stored; otherwise the raw string is
            // stored. The string later fails isExprValid's Date check, so that expression is left
            // out of getUserChoices.
            boolean method = date != null;
            if( first ) {
              expr.getValue().setValue1( method ? date : string );
            } else {
              expr.getValue().setValue2( method ? date : string );
            }
            field.setBackground( method ? Color.WHITE : invalidColor );
          }
        } );
        // Shows an existing Date through the picker, and anything else (such as a string stored
        // from an unparsed entry) as text. A null value becomes an empty field.
        if( value instanceof Date ) {
          df.setDate( (Date)value );
        } else {
          field.setText( value == null ? "" : value.toString() );
        }
        // One editor gets 310 pixels. Two get 150 each, and with the row's 10 pixel cell spacing
        // they fill the same 150 + 10 + 150 = 310.
        df.setWidth( new Extent( valueCount == 1 ? 310 : 150 ) );
        return df;
      }

      // Non-date types store the raw text as typed and never convert it to a number here.
      field = new TextField();
      field.getDocument().addDocumentListener( new DocumentListener() {
        public void documentUpdate( DocumentEvent e ) {
          String string = field.getText();
          if( first ) {
            expr.getValue().setValue1( string );
          } else {
            expr.getValue().setValue2( string );
          }
          // Only value types 0 and 5 get a colour check, for example "12.5" stays white and "abc"
          // turns red. Other plain types are never tinted.
          if( isTextType() ) {
            field.setBackground( isNumeric( string ) ? Color.WHITE : invalidColor );
          }
        }
      } );
      field.setText( value == null ? "" : value.toString() );
      field.setWidth( new Extent( valueCount == 1 ? 310 : 150 ) );
      return field;
    }

  }

  private final AdHocPanel context;
  /**
   * Its model and renderer both read rows back out of filter through getFilterRow.
   */
  ActionTable               table;
  /**
   * The live expression tree that editors, the operator menu and row removal change in place.
   * setFilter replaces it, turning null into an empty FilterVO.
   */
  private FilterVO          filter = new FilterVO();
  private ColumnSourcePane  columnList;

  public FilterPage( final MessageBundle messages, final AdHocPanel context ) {
    super( PageType.Filter );
    this.context = context;
    // Pairs each operator with its message key text and icon; these pairs are copied into
    // operatorInfo just below.
    final Object[][] dialogTypes = { { Op.OP_EQUAL, new Object[]{ messages.getMsg( "Filter.equal" ), AdhocModule.getImageReference( "JoinOp_EQ.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_NOT_EQUAL, new Object[]{ messages.getMsg( "Filter.not_equal" ), AdhocModule.getImageReference( "JoinOp_NE.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_GREATER_THAN,
                                      new Object[]{ messages.getMsg( "Filter.greater_than" ), AdhocModule.getImageReference( "JoinOp_GET.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_GREATER, new Object[]{ messages.getMsg( "Filter.greater" ), AdhocModule.getImageReference( "JoinOp_GT.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_LESS_THAN, new Object[]{ messages.getMsg( "Filter.less_than" ), AdhocModule.getImageReference( "JoinOp_LET.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_LESS, new Object[]{ messages.getMsg( "Filter.less" ), AdhocModule.getImageReference( "JoinOp_LT.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_CONTAINS,
                                      new Object[]{ messages.getMsg( "Filter.contains" ), AdhocModule.getImageReference( "FilterOp_LIKE.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_CONTAINS_NOT,
                                      new Object[]{ messages.getMsg( "Filter.contains_not" ), AdhocModule.getImageReference( "FilterOp_LIKE_not.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_BETWEEN, new Object[]{ messages.getMsg( "Filter.between" ), AdhocModule.getImageReference( "FilterOp_IN.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_NULL, new Object[]{ messages.getMsg( "Filter.null" ), AdhocModule.getImageReference( "FilterOp_ISNULL.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_NOT_NULL,
                                      new Object[]{ messages.getMsg( "Filter.not_null" ), AdhocModule.getImageReference( "FilterOp_NOTNULL.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_STARTS_WITH,
                                      new Object[]{ messages.getMsg( "Filter.starts_with" ), AdhocModule.getImageReference( "FilterOp_STARTSWITH.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_STARTS_WITH_NOT,
                                      new Object[]{ messages.getMsg( "Filter.starts_with_not" ), AdhocModule.getImageReference( "FilterOp_STARTSWITH_not.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_ENDS_WITH,
                                      new Object[]{ messages.getMsg( "Filter.ends_with" ), AdhocModule.getImageReference( "FilterOp_ENDSWITH.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_ENDS_WITH_NOT,
                                      new Object[]{ messages.getMsg( "Filter.ends_with_not" ), AdhocModule.getImageReference( "FilterOp_ENDSWITH_not.png" ) } }, //$NON-NLS-1$

                                     { Op.OP_TRUE, new Object[]{ messages.getMsg( "Filter.true" ), AdhocModule.getImageReference( "FilterOp_TRUE.png" ) } }, //$NON-NLS-1$
                                     { Op.OP_FALSE, new Object[]{ messages.getMsg( "Filter.false" ), AdhocModule.getImageReference( "FilterOp_FALSE.png" ) } } //$NON-NLS-1$
  };
    // operatorInfo is an instance field that starts empty, so this copy runs once when each page
    // is built.
    if( operatorInfo.isEmpty() ) {
      for( Object[] oper : dialogTypes ) {
        operatorInfo.put( (Op)oper[0], (Object[])oper[1] );
      }
    }

    columnList = new ColumnSourcePane( "Columns.data", "Columns.dragColumn", messages, false );
    table = new ActionTable( createTableModel(), messages );

    SplitPane split = new SplitPane();
    // The field list starts 200 pixels wide, and the user may drag the divider.
    split.setSeparatorPosition( new Extent( 200 ) );
    split.setResizable( true );
    split.add( columnList );
    // One renderer serves every column: column 0 shows the name or "or" label, column 1 the
    // operator menu, column 2 the value editors. Columns 3 and 4 get no component from it.
    table.setDefaultRenderer( Object.class, new TableCellRenderer() {

      public Component getTableCellRendererComponent( Table aTable, Object value, int column, final int rowIndex ) {
        // Returning null before the FilterRow cast matters because getValueAt returns the model's
        // own value for this column, not a FilterRow.
        if( column == 3 ) { // the action column is handled by the table model and does not need to be rendered
          return null;
        }
        final FilterRow filterRow = (FilterRow)value;
        if( column == 0 ) {
          //text. the first column displays the names of the items
          if( filterRow.isOr ) {
            Label label = new Label( messages.getMsg( "Filter.or" ) );
            label.setStyleName( "plain" );
            Row row = new Row();
            row.setAlignment( Alignment.ALIGN_RIGHT );
            row.add( label );
            return row;
          }
          FieldVO field = filterRow.expr.getField();
          Label label = new Label( field.getDisplayName( getViewContext().isDataViewMode() ), ColumnSourcePane.getFieldIcon( field ) );
          label.setStyleName( "plain" );
          return label;
        }
        // The operator list follows the field's value type, so a field only offers operators
        // Op.getOperators allows for it.
        if( column == 1 ) {
          //operator drop down
          Op[] ops = Op.getOperators( filterRow.expr.getField().getValueType() );
          //The ActionListener is required for being able to edit the rows values.
          //Selecting an entry in the dropdown replaces the expression of the row with one using the selected operator.
          ActionListener listener = new ActionListener() {
            public void actionPerformed( ActionEvent event ) {
              // Reads back the Op stored under KEY_VALUE by OperatorMenu.buildMenu.
              Op newOp = (Op)( (MenuItem)event.getSource() ).getAttribute( FilterPage.KEY_VALUE );
              Expr expr = filterRow.expr;
              // Picking the operator already in use changes nothing. Otherwise a new Expr keeps
              // the same field and ExprValue, so values already typed survive the switch.
              if( !expr.getOp().equals( newOp ) ) {
                Expr reExpr = new Expr( expr.getField(), newOp, expr.getValue() );
                setFilterExpr( rowIndex, reExpr );
                // Redrawing makes getFilterRow build a fresh FilterRow, whose valueCount follows
                // the new operator. A switch to a two-value operator therefore adds a second
                // editor.
                table.getAdhocModel().fireTableDataChanged();
              }
            }
          };
          OperatorMenu menu = new OperatorMenu( listener, filterRow.expr.getOp(), ops );
          menu.setWidth( new Extent( 150 ) );
          return menu;
        }
        if( column == 2 ) {
          // Zero values (e.g. for a null test) leave the row empty.
          int valueCount = filterRow.valueCount;
          Row row = new Row();
          if( valueCount > 0 ) {
            row.add( filterRow.createEditor( true ) );
          }
          if( valueCount > 1 ) {
            row.add( filterRow.createEditor( false ) );
          }
          row.setCellSpacing( new Extent( 10 ) );
          return row;
        }
        return null;
      }
    } );
    // Column 4 carries no content and takes 99 percent of the width, so the other columns keep
    // their own sizes.
    table.getColumnModel().getColumn( 4 ).setWidth( new Extent( 99, Extent.PERCENT ) );
    Column col = new Column();
    col.setRenderId( "tableSpacer" );
    col.add( table );
    // Keeps a fixed 280 pixel empty area below the table inside the scrolling wrapper.
    col.add( new DirectHtml( "<div style=\"height:280px\"></div>" ) );

    final TableWrapper tableWrapper = TableWrapper.create( col, messages.getMsg( "Filter.filter" ), null );
    split.add( tableWrapper );
    split.setStyleName( AdHocStyle.splitDefault.getName() );
    add( split );
    ColumnSourcePane.DropTarget2 dropTarget2 = new ColumnSourcePane.DropTarget2() {

      /**
       * Adds a filter row for a dropped field.
       */
      public void onDrop( VO aVO ) {
        // Only FieldVO drops are handled; any other VO is ignored.
        if( aVO instanceof FieldVO ) {
          FieldVO field = (FieldVO)aVO;
          Op[] ops = Op.getOperators( field.getValueType() );
          // The new expression starts with the first allowed operator and an empty ExprValue, so
          // it stays out of getUserChoices until its values pass isExprValid.
          filter.add( new Expr( field, ops[0], new ExprValue() ) );
          table.getAdhocModel().fireTableDataChanged();
        }
      }

      public String getTooltipKey() {
        return "shortcut.addFilter";
      }

      public Component getTarget() {
        // The drop area is the whole wrapper around the table, which is cast to ContentPane here.
        return (ContentPane)tableWrapper;
      }

      public ImageReference getIcon() {
        return linkIcon;
      }
    };
    columnList.addDropTarget( dropTarget2 );
  }

  /**
   * Returns the row in the given position.
   *
   * @param rowIndex current row.
   * @return the FilterRow in that position.
   */
  FilterRow getFilterRow( int rowIndex ) {
    // Table rows number the expressions of all VOLists one after another. Each list's size is
    // subtracted until the index falls inside a list, so with lists of sizes 2 and 3, row 3
    // becomes index 1 of the second list.
    int size = filter.getSize();
    if( size > 0 && rowIndex < size ) {
      for( VOList filterList : filter.getFilter().getVOList() ) {
        int fSize = filterList.getSize();
        if( rowIndex < fSize ) {
          Expr expr = (Expr)filterList.getVOList().get( rowIndex );
          // The position inside its own list decides isOr: with those sizes, row 2 is index 0 of
          // the second list and gets the field name, while row 3 gets "or".
          return new FilterRow( expr, rowIndex > 0 );
        }
        rowIndex -= fSize;
      }
    }
    // Indexes outside the filter, or an empty filter, give null.
    return null;
  }

  /**
   * Sets the expression in the given position.
   *
   * @param rowIndex current row
   * @param expr the expression in that filter.
   */
  void setFilterExpr( int rowIndex, Expr expr ) {
    // Uses the same flattened indexing as getFilterRow, replacing the Expr in place so the list
    // order stays the same. Indexes outside the filter change nothing.
    int size = filter.getSize();
    if( size > 0 && rowIndex < size ) {
      for( VOList filterList : filter.getFilter().getVOList() ) {
        int fSize = filterList.getSize();
        if( rowIndex < fSize ) {
          filterList.getVOList().set( rowIndex, expr );
          return;
        }
        rowIndex -= fSize;
      }
    }
    return;
  }

  /**
   * Column 3 is the remove column, whose cell value and action come from ActionTableModel; every
   * other column gets the same FilterRow for the row.
   */
  private ActionTableModel createTableModel() {
    return new ActionTableModel() {

      @Override
      public int getColumnCount() {
        return 5;
      }

      @Override
      public int getRemoveColumn() {
        return 3;
      }

      @Override
      public int getRowCount() {
        return filter.getSize();
      }

      @Override
      public Object getValueAt( int columnIndex, int rowIndex ) {
        if( columnIndex == getRemoveColumn() ) {
          return super.getValueAt( columnIndex, rowIndex );
        }
        return getFilterRow( rowIndex );
      }

      @Override
      public void removeRow( int rowIndex ) {
        // Removes by the same flattened index as getFilterRow, then redraws so the later rows
        // shift up.
        int size = filter.getSize();
        if( size > 0 && rowIndex < size ) {
          for( VOList filterList : filter.getFilter().getVOList() ) {
            int fSize = filterList.getSize();
            if( rowIndex < fSize ) {
              filterList.getVOList().remove( rowIndex );
              fireTableDataChanged();
              return;
            }
            rowIndex -= fSize;
          }
        }
      }

    };

  }

  /**
   * Fills the field list from a VOList of FieldVOs, skipping value types -1 and 8. The list is
   * grouped only when the context is not in data view mode.
   */
  @Override
  public void setPageData( VO aPageData ) {
    VOList fields = (VOList)aPageData;
    List<FieldVO> fieldList = new ArrayList<FieldVO>();
    if( fields != null && fields.getVOList() != null ) {
      for( FieldVO field : (List<FieldVO>)fields.getVOList() ) {
        switch( field.getValueType() ) {
          case -1:
          case 8:
            // do not list those types of fields
            break;
          default:
            fieldList.add( field );
        }
      }
    }
    columnList.setItemsGrouped( fieldList, !context.isDataViewMode() );
  }

  /**
   * Copies only expressions that pass isExprValid into a new FilterVO, so the table can hold
   * unfinished rows without them reaching the result. Each Expr is added to the copy one at a
   * time.
   */
  @Override
  public VO getUserChoices() {
    FilterVO filterTemp = new FilterVO();
    for( VOList list : filter.getFilter().getVOList() ) {
      for( Expr expr : (List<Expr>)list.getVOList() ) {
        if( isExprValid( expr ) ) {
          filterTemp.add( expr );
        }
      }
    }
    return filterTemp;
  }

  /**
   * Builds a throwaway FilterRow only to reuse its valueCount and type tests.
   */
  private boolean isExprValid( Expr aExpr ) {
    FilterRow filterRow = new FilterRow( aExpr, true );
    int valueCount = filterRow.valueCount;
    boolean valid = aExpr.isValid();
    // Operators with no values and plain value types are accepted here without even consulting
    // Expr.isValid.
    if( valueCount == 0 || filterRow.isPlainType() ) {
      return true;
    } else if( !valid ) {
      return false;
    } else if( filterRow.isTextType() ) {
      // Types 0 and 5 need value1 to be numeric, and value2 as well for two-value operators. For
      // example a between with "1" and "x" is rejected.
      boolean validOr = isNumeric( aExpr.getValue().getValue1() );
      if( valueCount > 1 ) {
        validOr &= isNumeric( aExpr.getValue().getValue2() );
      }
      return validOr;
    }
    // Date types need real Date objects, so a string the picker could not parse fails the check.
    boolean validDate = aExpr.getValue().getValue1() instanceof Date;
    if( valueCount > 1 ) {
      validDate &= aExpr.getValue().getValue2() instanceof Date;
    }
    return validDate;
  }

  /**
   * A Number passes directly. Anything else passes only if its toString parses as a double, so
   * "1e3" and "-4.5" pass while "", "abc" and null fail.
   */
  private boolean isNumeric( Object value ) {
    if( value == null ) {
      return false;
    }
    if( value instanceof Number ) {
      return true;
    }
    try {
      Double.parseDouble( value.toString() );
    } catch( NumberFormatException e ) {
      return false;
    }
    return true;
  }

  /**
   * Null becomes a fresh empty filter, so later code never has to check filter for null.
   */
  private void setFilter( FilterVO aFilterVO ) {
    filter = aFilterVO == null ? new FilterVO() : aFilterVO;
  }

  /**
   * Replaces the filter when the incoming one is null, or when its formula string differs from the
   * current valid choices. An equal incoming filter keeps the existing rows, including unfinished
   * ones that getUserChoices leaves out.
   */
  @Override
  public void setUserChoices( VO aUserChoices ) {
    FilterVO newFilter = (FilterVO)aUserChoices;
    if( newFilter == null || !newFilter.toFormulaString().equals( ( (FilterVO)getUserChoices() ).toFormulaString() ) ) {
      setFilter( newFilter );
    }
  }
}
