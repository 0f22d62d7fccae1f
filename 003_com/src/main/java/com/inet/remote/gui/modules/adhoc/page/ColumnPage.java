/*
 * Builds an Echo2 page where the user picks report columns and sort fields by dropping fields from
 * a source pane onto two action tables, with a ruler panel above for the column layout. Both table
 * models read and write the shared ColumnVO userChoices, and every column add, remove and move is
 * also applied to the ruler, so tables, ruler and getUserChoices stay in step. setPageData fills
 * the source pane, setUserChoices replaces the choices and shows or hides the ruler, and
 * getUserChoices copies the ruler layout back before returning it. The page also listens to the
 * ruler and switches the column hint when the ruler's validity changes.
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
import java.util.Iterator;
import java.util.List;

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
 * Implements RulerListener so that layoutPanel, once buildLayout registers this page, calls
 * onChanged whenever the ruler changes.
 */
public class ColumnPage extends AdhocPage implements RulerPanel.RulerListener {
    /**
     * Pixel height of the top pane holding the ruler; setUserChoices uses it again to restore that
     * pane after hiding it.
     */
    private static final int RULER_HEIGHT = 50;

    private ColumnSourcePane dataPanel;

    ActionTable columnTable;

    private ActionTable sortTable;

    MessageBundle messages;

    /**
     * Shared state behind both tables and the drop handlers. The anonymous models and renderers
     * read it through the outer instance, so they see the new object after setUserChoices replaces
     * it.
     */
    private ColumnVO userChoices = new ColumnVO();

    private final AdHocPanel modeProvider;

    private RulerPanel layoutPanel;

    /**
     * Holds layoutPanel only while the layout is shown; setUserChoices uses its component count as
     * the shown or hidden flag.
     */
    private ContentPane layoutContainer = new ContentPane();

    private SplitPane mainSplit;

    private TableWrapper columnsPanel;

    /**
     * layoutPanel must exist before buildLayout, which adds it to the container and registers this
     * page as its listener.
     */
    public ColumnPage( MessageBundle messages, AdHocPanel modeProvider ) {
        super( PageType.Column );
        this.messages = messages;
        this.modeProvider = modeProvider;
        layoutPanel = new RulerPanel( messages );
        buildLayout();
    }

    private void buildLayout() {
        // init Layout
        SplitPane southSplit = new PreventSelectionSplitPane();
        southSplit.setOrientation( 3 );

        // create DataPanel
        dataPanel = new ColumnSourcePane( "Columns.data", "Columns.dragColumn", messages, false );

        // Gives the field source pane 250 pixels on the left; rightSplit gets the rest and splits
        // it again at 450 between columns and sorting.
        southSplit.setSeparatorPosition( new Extent( 250 ) );
        southSplit.setResizable( true );
        southSplit.setStyleName( AdHocStyle.splitDefault.getName() );
        southSplit.add( dataPanel );

        // create the other 2 columns
        SplitPane rightSplit = new PreventSelectionSplitPane();
        rightSplit.setOrientation( 3 );
        rightSplit.setSeparatorPosition( new Extent( 450 ) );
        rightSplit.setResizable( true );
        rightSplit.setStyleName( AdHocStyle.splitDefault.getName() );
        southSplit.add( rightSplit );

        // Create the tables
        columnTable = new ActionTable( createColumnModel(), messages );
        sortTable = new ActionTable( createSortModel(), messages );

        columnTable.setInsets( new Insets( 2, 0, 0, 0 ) );
        sortTable.setInsets( new Insets( 2, 0, 0, 0 ) );

        // Column 1 holds the format select and column 2 is the remove column reported by both
        // models, hence the narrow width.
        columnTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 180 ) );
        columnTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );

        sortTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 20 ) );
        sortTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );

        sortTable.setRenderId( "tableSorting" );
        columnTable.setRenderId( "tableColumns" );

        // set column renderer
        columnTable.setDefaultRenderer( Object.class, new TableCellRenderer() {
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row ) {
                final FormattedFieldVO vo = (FormattedFieldVO)value;
                if( column == 0 ) {
                    FieldVO fvo = vo.getField();

                    Label label = new Label( fvo.getDisplayName( getAdHocPanel().isDataViewMode() ), ColumnSourcePane.getFieldIcon( fvo ) );
                    label.setStyleName( "plain" );
                    return label;
                }
                if( column == 1 ) {
                    int valueType = vo.getField().getValueType();

                    if( FormattedFieldVO.allowMulitpleFormat( valueType ) ) {
                        int format = vo.getFormat();
                        int[] allowedFormats = FormattedFieldVO.getAllowedFormats( valueType );

                        // Writes the chosen code into the captured row object and refreshes the
                        // table, which renders a new FormatSelect with that format preselected.
                        ActionListener formatListener = new ActionListener() {
                            public void actionPerformed( ActionEvent e ) {
                                FormatSelect sel = (FormatSelect)e.getSource();
                                vo.setFormat( sel.selectedFormat() );
                                columnTable.getAdhocModel().fireTableDataChanged();
                            }
                        };

                        return new FormatSelect( formatListener, format, valueType, allowedFormats );
                    }
                }
                return new Label( "" );
            }
        } );

        // set sort render
        sortTable.setDefaultRenderer( Object.class, new TableCellRenderer() {
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row ) {
                final SortVO vo = (SortVO)value;
                if( column == 0 ) {
                    FieldVO fvo = vo.getField();

                    Label label = new Label( fvo.getDisplayName( getAdHocPanel().isDataViewMode() ), ColumnSourcePane.getFieldIcon( fvo ) );
                    label.setStyleName( "plain" );
                    return label;
                }
                if( column == 1 ) {
                    ActionListener formatListener = new ActionListener() {
                        // The chosen order comes from the menu item's KEY_VALUE attribute; both
                        // the row object and the root button are updated, so the button shows the
                        // new order without a table refresh.
                        public void actionPerformed( ActionEvent e ) {
                            MenuItem source = (MenuItem)e.getSource();
                            Object order = source.getAttribute( "KEY_VALUE" );

                            final SortMenuButton btn = (SortMenuButton)(Object)source.getRootMenu();
                            vo.setSortOrder( (GroupVO.SortOrder)order );
                            btn.setSortOrder( (GroupVO.SortOrder)order );
                        }
                    };

                    return new SortMenuButton( formatListener, vo.getSortOrder(), false, messages );
                }
                return new Label( "" );
            }
        } );

        // Setup Layout
        columnsPanel = TableWrapper.create( columnTable, messages.getMsg( "Columns.columns" ), messages.getMsg( "Columns.dropData" ),
                                            columnTable.createSortButtons() );
        TableWrapper gbPane2 = TableWrapper.create( sortTable, messages.getMsg( "Columns.sorting" ), messages.getMsg( "Columns.dropData" ),
                                                    sortTable.createSortButtons() );
        rightSplit.add( columnsPanel );
        rightSplit.add( gbPane2 );

        // add shortcuts
        addShortcut( AdhocModule.getImageReference( "t_visuallinking_16.gif" ), columnsPanel, "shortcut.addColumn", columnTable );
        addShortcut( SortMenuButton.sortIcon, gbPane2, "shortcut.addSort", sortTable );

        // Top pane is the ruler container at RULER_HEIGHT, bottom pane holds the three-part split
        // below it.
        mainSplit = new SplitPane( 6, new Extent( RULER_HEIGHT ) );
        // The ruler starts visible; setUserChoices removes it later if no active layout is given.
        layoutContainer.add( layoutPanel );
        mainSplit.add( layoutContainer );
        mainSplit.add( southSplit );

        layoutPanel.addChangeListener( this );

        add( mainSplit );
        setRenderId( "columnPage" );
    }

    /**
     * Creates a drop target whose onDrop handles only FieldVO values and branches on which table
     * it was given.
     */
    private void addShortcut( final ImageReference icon, final Component component, final String key, final ActionTable table ) {
        dataPanel.addDropTarget( new ColumnSourcePane.DropTarget2() {
            public ImageReference getIcon() {
                return icon;
            }

            public Component getTarget() {
                return component;
            }

            public String getTooltipKey() {
                return key;
            }

            public void onDrop( VO vo ) {
                if( vo instanceof FieldVO ) {
                    FieldVO fvo = (FieldVO)vo;
                    if( table == columnTable ) {
                        // Format -1 is passed as is. The same field may be added to the columns
                        // more than once, and each add also appends a column to the ruler so the
                        // ruler indexes match the list.
                        userChoices.getColumns().add( new FormattedFieldVO( fvo, -1 ) );
                        table.getAdhocModel().fireTableDataChanged();
                        layoutPanel.addColumn( fvo.getDisplayName( true ) );
                    } else if( table == sortTable ) {
                        List<SortVO> sortColumns = userChoices.getSortFields();
                        // Sort fields stay unique: a field equal to an existing sort field is
                        // ignored, so dropping it twice leaves one row.
                        for( Iterator iterator = sortColumns.iterator(); iterator.hasNext(); ) {
                            SortVO sort = (SortVO)iterator.next();
                            if( sort.getField().equals( fvo ) ) {
                                // already exists...
                                return;
                            }
                        }
                        sortColumns.add( new SortVO( fvo ) );
                        table.getAdhocModel().fireTableDataChanged();
                    }
                }
            }
        } );
    }

    /**
     * Rows map one to one onto userChoices.getColumns(); row indexes are the same ones the ruler
     * uses for its columns.
     */
    private ActionTableModel createColumnModel() {
        return new ColumnTableModel() {
            /**
             * {@inheritDoc}
             */
            @Override
            public int getColumnCount() {
                return 3;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRemoveColumn() {
                return 2;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRowCount() {
                return userChoices.getColumns().size();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object getValueAt( int column, int row ) {
                return userChoices.getColumns().get( row );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void removeRow( int row ) {
                // The index check keeps an out-of-range row from throwing on the list; the ruler
                // is then given the same row index.
                if( row >= 0 && row < getRowCount() ) {
                    userChoices.getColumns().remove( row );
                    fireTableDataChanged();
                }
                layoutPanel.removeColumn( row );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int moveRow( int row, boolean up ) {
                // moveRowInList returns the row's resulting index; an equal result counts as no
                // move. Otherwise the ruler swaps the row with its neighbour, for example row 2
                // moved up swaps ruler columns 2 and 1.
                int result = super.moveRowInList( row, up, userChoices.getColumns() );
                if( result != row ) {
                    layoutPanel.swapColumns( row, row + (up ? -1 : 1) );
                }
                return result;
            }
        };
    }

    /**
     * Same structure over userChoices.getSortFields(), but sort rows have no ruler counterpart, so
     * removes and moves touch only the list.
     */
    private ActionTableModel createSortModel() {
        return new ColumnTableModel() {
            /**
             * {@inheritDoc}
             */
            @Override
            public int getColumnCount() {
                return 3;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRemoveColumn() {
                return 2;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int getRowCount() {
                return userChoices.getSortFields().size();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public Object getValueAt( int column, int row ) {
                return userChoices.getSortFields().get( row );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void removeRow( int row ) {
                if( row >= 0 && row < getRowCount() ) {
                    userChoices.getSortFields().remove( row );
                    fireTableDataChanged();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public int moveRow( int row, boolean up ) {
                return super.moveRowInList( row, up, userChoices.getSortFields() );
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPageData( VO data ) {
        // A null argument or a null inner list gives an empty field list instead of an exception;
        // the list is copied into a new ArrayList before it goes to the source pane.
        VOList uniqueFields = (VOList)data;
        List fields = new ArrayList<>();
        if( uniqueFields != null && uniqueFields.getVOList() != null ) {
            fields.addAll( uniqueFields.getVOList() );
        }

        // Fields are shown grouped only when the panel is not in data view mode.
        dataPanel.setItemsGrouped( fields, !modeProvider.isDataViewMode() );

        Object property = getProperty( "KEY_READY_REPORT" );
        // The flag counts as set only if the property is an XMLSerializableBoolean holding true;
        // any other value or a missing property leaves the column table enabled.
        boolean readyReport = property instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)property).getValue();
        columnTable.setEnabled( !readyReport );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO data ) {
        // init userChoices
        ColumnVO vo = (ColumnVO)data;
        // A null argument empties the current object in place, while a non-null one replaces it;
        // the ruler is loaded only when the new choices carry a layout.
        if( vo == null ) {
            userChoices.clear();
        } else {
            userChoices = vo;
            userChoices.setColumnListEnabled( userChoices.isColumnListEnabled() );
            if( userChoices.getLayoutVO() != null ) {
                layoutPanel.setLayout( userChoices.getLayoutVO(), userChoices.getColumns() );
            }
        }

        // The ruler is shown only for a present and active layout. The component count check makes
        // add and remove happen once per state change, and a separator of 0 collapses the top
        // pane.
        if( userChoices.getLayoutVO() != null && userChoices.getLayoutVO().isActive() ) {
            // update layoutcontainer
            if( layoutContainer.getComponentCount() == 0 ) {
                // add it!
                layoutContainer.add( layoutPanel );
                mainSplit.setSeparatorPosition( new Extent( RULER_HEIGHT ) );
            }
        } else {
            // update layoutcontainer
            if( layoutContainer.getComponentCount() > 0 ) {
                // remove it
                layoutContainer.removeAll();
                mainSplit.setSeparatorPosition( new Extent( 0 ) );
            }
        }

        Object property = getProperty( "KEY_READY_REPORT" );
        boolean readyReport = property instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)property).getValue();

        // A ready report locks both the column wrapper and the column table; otherwise both are
        // re-enabled, undoing any earlier lock.
        if( readyReport ) {
            columnsPanel.setEnabled( false );
            columnTable.setEnabled( false );
        } else {
            columnsPanel.setEnabled( true );
            columnTable.setEnabled( true );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices() {
        // Copies the ruler state back only when the choices already carry a layout, so choices
        // without one keep a null layout.
        if( userChoices.getLayoutVO() != null ) {
            userChoices.setLayoutVO( layoutPanel.getLayout() );
        }
        return userChoices;
    }

    /**
     * Drop-down of format names for one cell; shownFormats maps each list index to its format
     * code, since some allowed codes are filtered out and list indexes then differ from positions
     * in allowedFormats.
     */
    class FormatSelect extends SelectField {
        private int format;

        private int valueType;

        private final int[] allowedFormats;

        private final List<Integer> shownFormats = new ArrayList<Integer>();

        /**
         * @param listener
         * @param format
         * @param valueType
         * @param allowedFormats
         */
        public FormatSelect( ActionListener listener, int format, int valueType, int[] allowedFormats ) {
            this.format = format;
            this.valueType = valueType;
            this.allowedFormats = allowedFormats;
            setStyleName( AdHocStyle.defaultSelect.getName() );
            addActionListener( listener );
            populateFormats();
        }

        public int selectedFormat() {
            // Converts the selected list index back to a format code through shownFormats.
            return shownFormats.get( getSelectedIndex() );
        }

        private void populateFormats() {
            setInsets( new Insets( 0 ) );
            // If the current format is not among the shown entries, the first shown entry stays
            // selected.
            int selected = 0;
            for( int a = 0; a < allowedFormats.length; a++ ) {
                int fmt = allowedFormats[a];
                boolean add = true;

                // some formats are not offered for the value types 2 and 3
                if( valueType == 2 ) {
                    if( fmt == 10 || fmt == 11 || fmt == 12 )
                        add = false;
                } else if( valueType == 3 ) {
                    if( fmt == 13 || fmt == 14 || fmt == 15 )
                        add = false;
                }

                if( add ) {
                    ((DefaultListModel)getModel()).add( messages.getMsg( FormattedFieldVO.getI18nKey( fmt, valueType ) ) );
                    shownFormats.add( fmt );
                    if( fmt == format ) {
                        selected = shownFormats.size() - 1;
                    }
                }
            }
            setSelectedIndex( selected );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onChanged() {
        // Changes the hint only on a transition: valid to invalid shows the ruler error, invalid
        // to valid restores the drop hint, and repeated calls in the same state do nothing.
        final boolean isValid = layoutPanel.isValid();
        if( isValid && !rulerValid ) {
            columnsPanel.setHint( messages.getMsg( "Columns.dropData" ), false );
        }
        if( !isValid && rulerValid ) {
            columnsPanel.setHint( messages.getMsg( "Columns.rulerError" ), true );
        }
        rulerValid = isValid;
    }

    /**
     * Starts true so the first invalid ruler state counts as a transition and shows the error
     * hint.
     */
    private boolean rulerValid = true;

}
