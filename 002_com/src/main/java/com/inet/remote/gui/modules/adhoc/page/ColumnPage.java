/*
 * Builds and runs an ad hoc report page where fields from a drag list are picked as report columns
 * and sort fields, with a ruler above them. One shared ColumnVO, held in `choices`, backs both
 * table models, the renderers and the drop handlers. The models read it on every call, so
 * replacing it in setUserChoices is seen at once. The ruler is kept in step with the column list
 * on each add, remove and move, and getUserChoices writes its layout back into `choices`.
 * setPageData fills the field list, while setUserChoices loads saved choices and shows or hides
 * the ruler.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.ColumnVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.FormattedFieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SortVO;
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
import java.util.List;

import echopointng.MenuItem;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * An adhoc page to maintain colum and sort selection.
 * 
 */
public class ColumnPage extends AdhocPage implements ColumnRuler.RulerListener
{
    /**
     * The list of available columns.
     */
    private ColumnDragList columnPicker;

    /**
     * The table for all selected columns
     */
    AdhocTable columnTable;
    
    /**
     * The current column choices.
     */
    private ColumnVO choices = new ColumnVO();
    
    /**
     * The container that keeps all sort information.
     */
    private AdhocTable sortTable;
    
    /**
     * {@link MessageBundle} to internationalize text.
     */
    MessageBundle messages;
    
    /**
     * The view mode to identify data view mode.
     */
    private final AdhocWorkspace mode;
    
    /**
     * Mirrors the selected column list; addField, removeRow and moveRow each update it alongside
     * the table so its columns match the table rows in position.
     */
    private ColumnRuler ruler;
    
    /**
     * Holds the ruler while a layout is active; setUserChoices empties it to hide the ruler and
     * adds the ruler back to show it.
     */
    private ContentPane rulerPane = new ContentPane();
    
    /**
     * Top pane is the ruler area; setUserChoices sets its separator to 50 to show the ruler or 0
     * to collapse it.
     */
    private SplitPane splitPane;
    
    /**
     * Kept as a field because rulerChanged writes messages into it and setUserChoices enables or
     * disables it.
     */
    private ScrollWrapper columnsBox;
    
    /**
     * Last ruler validity seen by rulerChanged, so its message changes only on a transition; it
     * starts true because the page starts with the normal message.
     */
    private boolean rulerValid = true;

    public ColumnPage( MessageBundle messages, AdhocWorkspace mode )
    {
        super( PageType.Column );
        this.messages = messages;
        this.mode = mode;
        // The ruler must exist before createLayout, which adds it to rulerPane, registers this
        // page as its listener and builds models that call it.
        ruler = new ColumnRuler(messages);
        createLayout();
    }

    /**
     * Create the page layout: the ruler, the list of fields and the tables for columns and sortings.
     */
    private void createLayout()
    {
        SplitPane verticalSeparator = new PreventSelectionSplitPane();
        verticalSeparator.setOrientation( 3 );
        
        // First column: list of all available fields.
        columnPicker = new ColumnDragList( "Columns.data", "Columns.dragColumn", messages, false  );
        
        verticalSeparator.setSeparatorPosition(new Extent(250));
        verticalSeparator.setResizable( true );
        verticalSeparator.setStyleName(AdHocStyle.splitDefault.getName());
        verticalSeparator.add( columnPicker );
        
        // Second column: selected columns and sortings.
        SplitPane horizontalSeperator = new PreventSelectionSplitPane();
        
        horizontalSeperator.setOrientation( 3 );
        horizontalSeperator.setSeparatorPosition( new Extent( 450 ) );
        horizontalSeperator.setResizable( true );
        horizontalSeperator.setStyleName( AdHocStyle.splitDefault.getName() );
        verticalSeparator.add( horizontalSeperator );
        
        // tables for the selected columns and the sortings
        columnTable = new AdhocTable( createColumnModel(), messages );
        sortTable = new AdhocTable( createSortModel(), messages );
        columnTable.setInsets( new Insets( 2, 0, 0, 0 ) );
        sortTable.setInsets( new Insets( 2, 0, 0, 0 ) );
        // Column 1 holds the format selector and gets the wide width; column 2 is the action
        // column of both models and stays narrow.
        columnTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 180 ) );
        columnTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );
        sortTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 20 ) );
        sortTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );
        sortTable.setRenderId( "tableSorting" );
        columnTable.setRenderId( "tableColumns" );
        // getValueAt returns the whole FormattedFieldVO for every cell, so this renderer picks
        // what to show from the column index. Column 0 shows name and icon, column 1 shows a
        // format selector when the value type allows more than one format, and every other case
        // gets an empty label.
        columnTable.setDefaultRenderer( Object.class, new TableCellRenderer()
          { 
                @Override
                public Component getTableCellRendererComponent( Table table, Object value, int column, int row)
                {
                    final FormattedFieldVO vo = (FormattedFieldVO)value;
                    if(column == 0) {
                        FieldVO fVo = vo.getField();
                        Label result =  new Label(fVo.getDisplayName( getWorkspace().isDataViewMode() ), ColumnDragList.getFieldIcon( fVo ) );
                        result.setStyleName( "plain" );
                        return result;
                    } else if(column == 1) {
                        int type = vo.getField().getValueType();
                        if(FormattedFieldVO.allowMulitpleFormat( type )) {
                            int value1 = vo.getFormat();
                            int[] allowedFormats = FormattedFieldVO.getAllowedFormats( type );
                            // Writes the chosen format straight into this row's FormattedFieldVO,
                            // which lives in `choices`, then refreshes the table so the row is
                            // rebuilt with the new format.
                            ActionListener l = new ActionListener()
                            {
                                @Override
                                public void actionPerformed( ActionEvent actionevent )
                                {
                                    FormatSelect select = (FormatSelect)actionevent.getSource();
                                    vo.setFormat( select.getSelectedFormat() );
                                    columnTable.getAdhocModel().fireTableDataChanged();
                                }
                            };
                            return new FormatSelect( l, value1, type, allowedFormats );
                        }
                    }
                    return new Label("");
                }
         } );
        // Same pattern as the column renderer, with each cell receiving the row's SortVO; column 1
        // shows a sort menu built from the current sort order.
        sortTable.setDefaultRenderer( Object.class, new TableCellRenderer()
                { 
                      @Override
                      public Component getTableCellRendererComponent( Table table, Object value, int column, int row)
                      {
                          final SortVO vo = (SortVO)value;
                          if(column == 0) {
                              FieldVO fVo = vo.getField();
                              Label result =  new Label(fVo.getDisplayName( getWorkspace().isDataViewMode() ), ColumnDragList.getFieldIcon( fVo ) );
                              result.setStyleName( "plain" );
                              return result;
                          } else if(column == 1) {
                              ActionListener l = new ActionListener()
                              {
                                  
                                  @Override
                                  public void actionPerformed( ActionEvent actionevent )
                                  {
                                      // The chosen order is carried in the menu item's KEY_VALUE
                                      // attribute. It is stored in the SortVO and also pushed to
                                      // the root SortMenu so the visible menu shows the new order
                                      // without a table refresh.
                                      MenuItem item = (MenuItem)actionevent.getSource();
                                      Object value = item.getAttribute( "KEY_VALUE" );
                                      SortMenu superMenu = (SortMenu)item.getRootMenu();
                                      vo.setSortOrder( (GroupVO.SortOrder)value );
                                      superMenu.setSortOrder( (GroupVO.SortOrder)value );
                                  }
                              };
                              GroupVO.SortOrder order = vo.getSortOrder();
                              return new SortMenu( l, order, false, messages );
                          }
                          return new Label("");
                      }
               } );
        
        // Icons shown for the two shortcuts registered below, one per target table.
        ImageReference columnImage = AdhocModule.loadImage( "t_visuallinking_16.gif" );
        ImageReference sortImage = SortMenu.sortIcon;
        
        columnsBox = ScrollWrapper.create( 
                columnTable, 
                messages.getMsg( "Columns.columns" ),
                messages.getMsg( "Columns.dropData" ),                 
                columnTable.getControls() );
        ScrollWrapper sortingBox = ScrollWrapper.create(
                sortTable,
                messages.getMsg( "Columns.sorting" ), 
                messages.getMsg( "Columns.dropData" ), 
                sortTable.getControls() );
        horizontalSeperator.add( columnsBox );
        horizontalSeperator.add( sortingBox );
        
        // Each shortcut registers a drop handler at the field list; the table passed in decides
        // which list in `choices` receives the field.
        addShortcut( columnImage, columnsBox, "shortcut.addColumn", columnTable );
        addShortcut( sortImage, sortingBox, "shortcut.addSort", sortTable );
        
        // Outer split places the ruler pane above the field list and tables, with 50 as the
        // initial size of the ruler area.
        splitPane = new SplitPane(6, new Extent( 50 ));
        rulerPane.add( ruler );
        splitPane.add( rulerPane);
        splitPane.add( verticalSeparator );
        // From here on ruler changes call rulerChanged, which updates the message of the columns
        // box.
        ruler.setRulerListener( this);
        this.add( splitPane );
        
        setRenderId( "columnPage" );
    }

    /**
     * Registers a handler at the field list that adds a field to the given table.
     */
    private void addShortcut( final ImageReference icon, final Component component, 
            final String shortcutKey,
            final AdhocTable table )
    {
        // Handler returned to the field list for one target; its icon, target and key come from
        // the arguments captured here.
        ColumnDragList.ColumnDropHandler handler = new ColumnDragList.ColumnDropHandler()
        {
            
            @Override
            public ImageReference getIcon()
            {
                return icon;
            }
            
            @Override
            public Component getTarget()
            {
                return component;
            }
            
            @Override
            public String getShortcutKey()
            {
                return shortcutKey;
            }
            
            @Override
            public void addField( VO column )
            {
                // Only FieldVO values can become columns or sort fields; any other VO is ignored.
                if(!(column instanceof FieldVO)) {
                    return;
                }
                FieldVO fieldVO = (FieldVO)column;
                // The target list is chosen by comparing the table reference with the two page
                // tables; a table that is neither adds nothing.
                if(table == columnTable) {
                    // Columns may repeat, and a new column starts with format -1. The ruler gets
                    // the display name with `true` as the argument, whatever the current view mode
                    // is.
                    choices.getColumns().add( new FormattedFieldVO( fieldVO, -1) );
                    table.getAdhocModel().fireTableDataChanged();
                    ruler.addColumn( fieldVO.getDisplayName( true ) );
                } else if(table == sortTable) {
                    // Unlike columns, a field already in the sort list is rejected, compared with
                    // FieldVO.equals, so each field is sorted at most once.
                    List<SortVO> sortFields = choices.getSortFields();
                    for( SortVO sortVO : sortFields )
                    {
                        if(sortVO.getField().equals( fieldVO )) {
                            // if this column is already on the list, do nothing 
                            return;
                        }
                    }
                    sortFields.add( new SortVO( fieldVO ) );
                    table.getAdhocModel().fireTableDataChanged();
                }
            }
        };
        columnPicker.addDropHandler( handler );
    }

    /**
     * @return {@link AdhocTableModel} to display the report colums.
     */
    private AdhocTableModel createColumnModel()
    {
        // Rows are the entries of choices.getColumns(); getValueAt ignores the column and returns
        // the row object, which the renderer splits into cells.
        return new RowTableModel()
        {

            @Override
            public int getColumnCount()
            {
                return 3;
            }
            
            @Override
            public int getActionColumn()
            {
                return 2;
            }
            
            @Override
            public int getRowCount()
            {
                return choices.getColumns().size();
            }

            @Override
            public Object getValueAt( int column, int row )
            {
                return choices.getColumns().get( row );
            }

            @Override
            public void removeRow( int row )
            {
                // Out-of-range rows leave the column list unchanged; a valid row is removed and
                // the table is refreshed.
                if(row >= 0 && row < getRowCount() ) {
                    choices.getColumns().remove( row );
                    fireTableDataChanged();
                }
                // The ruler is told to drop the same index so its columns stay aligned with the
                // table rows.
                ruler.removeColumn( row );
            }

            @Override
            public int moveRow( int index, boolean upwards )
            {
                // moveItem returns the row's new index; when it is unchanged, for example at the
                // top when moving up, the ruler is left alone. For example, moving row 3 upwards
                // gives result 2, and the ruler moves column 3 to 2.
                int result = moveItem(index, upwards, choices.getColumns() );
                if(result != index) {
                    ruler.moveColumn( index, index + (upwards? -1 : 1) );
                }
                return result;
            }
        };
    }

    /**
     * @return {@link AdhocTableModel} to display the report sortings.
     */
    private AdhocTableModel createSortModel()
    {
        // Rows are the entries of choices.getSortFields(). Unlike the column model, it has no
        // ruler, so removing and moving only touch the sort list.
        return new RowTableModel()
        {
            
            @Override
            public int getColumnCount()
            {
                return 3;
            }
            
            @Override
            public int getActionColumn()
            {
                return 2;
            }
            
            @Override
            public int getRowCount()
            {
                return choices.getSortFields().size();
            }
            
            @Override
            public Object getValueAt( int column, int row )
            {
                return choices.getSortFields().get( row );
            }
            
            @Override
            public void removeRow( int row )
            {
                if(row >= 0 && row < getRowCount() ) {
                    choices.getSortFields().remove( row );
                    fireTableDataChanged();
                }
            }
            
            @Override
            public int moveRow( int index, boolean upwards )
            {
                return moveItem(index, upwards, choices.getSortFields() );
            }
        };
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( VO pageData )
    {
        // A null page data or a null inner list gives the field list an empty list. The copy
        // passed on is a fresh ArrayList.
        VOList colums = (VOList)pageData;
        ArrayList<VO> columnList = new ArrayList<VO>();
        if(colums != null && colums.getVOList() != null) {
            columnList.addAll(colums.getVOList());
        }
        // The second argument is the inverse of the workspace data view mode.
        columnPicker.setFields( columnList, !mode.isDataViewMode());
        Object value = getProperty( "KEY_READY_REPORT" );
        // Only a property that is an XMLSerializableBoolean holding true counts as a ready report;
        // a missing property or any other type leaves the column table enabled.
        boolean isReadyReport = (value instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)value).getValue());
        columnTable.setEnabled( !isReadyReport );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO userChoices )
    {
        // A null argument clears the current choices in place and refreshes neither table.
        // Otherwise the given object replaces `choices`.
        ColumnVO columnVO = (ColumnVO)userChoices;
        if(columnVO == null) {
            choices.clear();
        } else {
            // The difference is checked against the old choices before they are replaced, so the
            // tables are refreshed only when the new choices differ.
            boolean fire = !columnVO.equals( choices );
            choices = columnVO;
            choices.setColumnListEnabled( choices.isColumnListEnabled() );
            if( choices.getLayoutVO() != null )
            {
                // The ruler is rebuilt from the saved layout and the new column list only when a
                // layout exists; otherwise it keeps its previous state.
                ruler.setLayout( choices.getLayoutVO(), choices.getColumns() );
            }
            if(fire) {
                columnTable.getAdhocModel().fireTableDataChanged();
                sortTable.getAdhocModel().fireTableDataChanged();
            }
        }
        // The ruler is shown only for an active layout. The component count checks keep it from
        // being added twice or removed when it is already absent.
        if( choices.getLayoutVO() != null && choices.getLayoutVO().isActive() )
        {
            if( rulerPane.getComponentCount() == 0 )
            {
                rulerPane.add( ruler );
                splitPane.setSeparatorPosition( new Extent( 50 ) );
            }
        }
        else
        {
            if( rulerPane.getComponentCount() > 0 )
            {
                rulerPane.removeAll();
                splitPane.setSeparatorPosition( new Extent( 0 ) );
            }
        }
        // A ready report disables both the columns box and the column table; any other case
        // enables both. The sort table is not affected.
        Object value = getProperty( "KEY_READY_REPORT" );
        boolean isReadyReport = (value instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)value).getValue());
        if( isReadyReport )
        {
            columnsBox.setEnabled( false );
            columnTable.setEnabled( false );
        }
        else
        {
            columnsBox.setEnabled( true );
            columnTable.setEnabled( true );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices()
    {
        // The ruler's layout is written back only when the choices already carry a layout. The
        // returned object is the same one the tables edit.
        if( choices.getLayoutVO() != null )
        {
            choices.setLayoutVO( ruler.getLayout() );
        }
        return choices;
    }
    
    /**
     * Drop-down of display formats for one value type. shownFormats maps each list index back to
     * its format, because some allowed formats are skipped and list indexes then differ from
     * positions in allowedFormats.
     */
    class FormatSelect extends SelectField {
        private int currentFormat;
        private int valueType;
        private final int[] allowedFormats;
        private final List<Integer> shownFormats = new ArrayList<Integer>();
        
        public FormatSelect( ActionListener l, int value, int type, int[] allowedFormats )
        {
            super();
            this.currentFormat = value;
            this.valueType = type;
            this.allowedFormats = allowedFormats;
            this.setStyleName( AdHocStyle.defaultSelect.getName() );
            addActionListener( l );
            populateItems();
        }
        
        /**
         * @return the current selection.
         */
        public int getSelectedFormat()
        {
            // The selected index is mapped back through the formats shown in the list to the
            // format value.
            return shownFormats.get( getSelectedIndex() );
        }

        /**
         * Fill the model with display names from the messages.
         */
        private void populateItems()
        {
            setInsets( new Insets( 0 ) );
            int selectedIndex = 0;
            for( int i = 0; i < allowedFormats.length; i++ )
            {
                int value = allowedFormats[i];
                // For value type 2, formats 10 to 12 are skipped, and for type 3, formats 13 to
                // 15. For example, type 2 with allowed formats {1, 10, 4} shows 1 and 4, so
                // shownFormats is [1, 4].
                if((valueType == 2 && (value == 10 || value == 11 || value == 12)) 
                        || (valueType == 3 && (value == 13 || value == 14 || value == 15 ))) {
                    continue;
                }
                String displayName = messages.getMsg( FormattedFieldVO.getI18nKey( value, valueType ) );
                ((DefaultListModel)getModel()).add( displayName );
                shownFormats.add( value );
                // Remembers the list position of the current format. With shownFormats [1, 4] and
                // current format 4, selectedIndex becomes 1, and getSelectedFormat later maps
                // index 1 back to 4.
                if(value == currentFormat) {
                    selectedIndex = shownFormats.size() - 1;
                }
            }
            // When the current format is not shown, for example -1 for a newly added column, the
            // first entry is selected.
            setSelectedIndex( selectedIndex );
        }
        
    }

    /**
     * Swaps the columns box message only when validity changes. Going from valid to invalid shows
     * Columns.rulerError with the flag true, and going back restores Columns.dropData. Repeated
     * calls with the same validity change nothing.
     */
    @Override
    public void rulerChanged()
    {
        boolean isValid = ruler.isValid();
        if( isValid && !rulerValid )
        {
            columnsBox.setMessage( messages.getMsg( "Columns.dropData" ), false );
        }
        if( !isValid && rulerValid )
        {
            columnsBox.setMessage( messages.getMsg( "Columns.rulerError" ), true );
        }
        rulerValid = isValid;
    }
    
}
