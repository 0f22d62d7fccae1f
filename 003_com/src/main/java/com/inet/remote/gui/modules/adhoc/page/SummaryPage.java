/*
 * Shows the user's chosen sums as a table in the right half of a split pane, with the left half
 * showing either a draggable column source or a hint panel. Dropping a field or group from the
 * column source onto the table appends a new SumVO to userChoices through the inner table model.
 * The model reads its rows straight from userChoices and keeps two parallel per-row lists,
 * listeners and cached cell components, which must stay index-aligned with the sum list.
 * setPageData picks the left pane, setUserChoices replaces the list and rebuilds the listeners,
 * and a row action opens a dialog whose result replaces that row.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocModule;
import com.inet.remote.gui.modules.adhoc.AdHocPanel;
import com.inet.remote.gui.modules.adhoc.components.ActionTable;
import com.inet.remote.gui.modules.adhoc.components.ColumnSourcePane;
import com.inet.remote.gui.modules.adhoc.components.ColumnTableModel;
import com.inet.remote.gui.modules.adhoc.components.FieldLabeler;
import com.inet.remote.gui.modules.adhoc.components.SumCalculator;
import com.inet.remote.gui.modules.adhoc.components.SumFieldDialog;
import com.inet.remote.gui.modules.adhoc.components.TableWrapper;
import com.inet.remote.gui.style.AdHocStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * UI for the summary page. Here the user can choose what sums shall be displayed in the table.
 * 
 */
public class SummaryPage extends AdhocPage
{
    private static final long serialVersionUID = 6242450145154283848L;

    /**
     * Reads its rows from userChoices, so it needs no data of its own and is ready before
     * setUserChoices is first called.
     */
    private SumTableModel tableModel = new SumTableModel();

    /**
     * Starts as an empty list so getRowCount and the drop handlers work before any choices are
     * set; it is the single store the table model reads and edits.
     */
    private VOList<SumVO> userChoices = new VOList<SumVO>( new ArrayList<SumVO>() );

    /**
     * Set by setPageData; editSum and the second-field fallback read the available fields from it,
     * so it must be set before a row is edited.
     */
    private SumPageDataVO pageData;

    private ActionTable sumTable;

    private SumCalculator sumCalculator;

    private final MessageBundle messages;

    private SplitPane splitPane;

    private Component emptyPanel;

    private ColumnSourcePane columnsEditor;

    /**
     * When true, the left pane shows the restricted hint instead of the column source, and
     * getValueAt returns null for column 2.
     */
    private boolean readyReport;

    /**
     * Created by createHintPanel and kept so setPageData can switch its text between the normal
     * and the restricted hint.
     */
    private Label hintLabel;

    private static final ResourceImageReference sumIcon = AdhocModule.getImageReference( "Sum.png" );

    private static final ResourceImageReference linkIcon = AdhocModule.getImageReference( "t_visuallinking_16.gif" );

    private final AdHocPanel context;

    /**
     * @param messages MessageBundle
     */
    public SummaryPage( MessageBundle messages, AdHocPanel context )
    {
        super( PageType.Summary );
        this.context = context;
        // Sums are formatted with the panel's locale, while addGroup uses the default locale.
        sumCalculator = new SumCalculator( messages, context.getLocale() );
        this.messages = messages;

        // Must run after messages is assigned, because createHintPanel reads it and also sets
        // hintLabel.
        emptyPanel = createHintPanel();
        columnsEditor = new ColumnSourcePane( "Columns.data", "Columns.dragColumn", messages, false );

        splitPane = new PreventSelectionSplitPane();
        splitPane.setResizable( true );
        splitPane.setSeparatorPosition( new Extent( 200 ) );
        splitPane.setStyleName( AdHocStyle.splitDefault.getName() );

        // Index 0 is the left pane; it starts as the hint panel and setPageData later swaps it for
        // the column source and back.
        splitPane.add( emptyPanel );

        sumTable = new ActionTable( tableModel, messages );
        sumTable.setHeaderVisible( true );
        sumTable.setStyleName( AdHocStyle.tableRollover.getName() );

        // Column names are message keys, so each header value is translated, and its tooltip comes
        // from the same key plus ".tooltip"; an empty name gives a blank label with no tooltip.
        sumTable.setDefaultHeaderRenderer( new TableCellRenderer()
        {

            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                String text = "";
                String tooltip = null;
                if( value != null && value.toString().length() > 0 )
                {
                    text = SummaryPage.this.messages.getMsg( value.toString() );
                    tooltip = SummaryPage.this.messages.getMsg( value.toString() + ".tooltip" );
                }
                Label label = new Label( text );
                if( tooltip != null )
                {
                    label.setToolTipText( tooltip );
                }
                label.setStyleName( "bold" );
                label.setLineWrap( false );
                return label;
            }
        } );
        // Column 0 reports SumVO as its class, so its cells are drawn by SumCellRenderer.
        sumTable.setDefaultRenderer( SumVO.class, new SumCellRenderer() );
        // the last column takes 99 percent of the width
        sumTable.getColumnModel().getColumn( sumTable.getAdhocModel().getColumnCount() - 1 ).setWidth( new Extent( 99, Extent.PERCENT ) );
        sumTable.setRenderId( "tableSums" );
        sumTable.setHeaderVisible( false );
        // The table is wrapped with the translated "Sums.Sums" title and the sort buttons the
        // table creates for itself.
        final TableWrapper tableWrapper = TableWrapper.create( sumTable, messages.getMsg( "Sums.Sums" ), //$NON-NLS-1$
                                                               null, sumTable.createSortButtons() );

        splitPane.add( tableWrapper );
        add( splitPane );

        // Registers the table wrapper as a drop target of the column source, so dragging a column
        // onto it calls onDrop.
        columnsEditor.addDropTarget( new ColumnSourcePane.DropTarget2()
        {

            @Override
            public ImageReference getIcon()
            {
                return linkIcon;
            }

            @Override
            public Component getTarget()
            {
                return tableWrapper;
            }

            @Override
            public String getTooltipKey()
            {
                return "shortcut.addSum";
            }

            @Override
            public void onDrop( VO vo )
            {
                //only field or group list
                if( vo instanceof FieldVO )
                {
                    // A field becomes a new sum built by the calculator; a group becomes a sum on
                    // the group itself. Any other VO type is ignored.
                    tableModel.addField( (FieldVO)vo );
                }
                if( vo instanceof GroupVO )
                {
                    tableModel.addGroup( (GroupVO)vo );
                }
            }
        } );
    }

    /**
     * Creates a new Hint Panel (shown if no column has been chosen)
     * 
     * @return Component
     */
    private Component createHintPanel()
    {
        // One column whose height is 99 percent, so the centred hint sits in the middle of the
        // pane.
        Grid grid = new Grid( 1 );
        grid.setHeight( new Extent( 99, Extent.PERCENT ) );

        hintLabel = new Label( messages.getMsg( "SumDialog.Columns.Hint" ) );
        hintLabel.setStyleName( AdHocStyle.labelHint.getName() );
        GridLayoutData data = new GridLayoutData();
        data.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        hintLabel.setLayoutData( data );
        grid.add( hintLabel );
        // Wrapped under the same "Columns.data" title as the column source, so swapping the two
        // keeps the heading.
        return TableWrapper.create( grid, messages.getMsg( "Columns.data" ), null );
    }

    @Override
    public void setPageData( VO pageData )
    {
        // A null value is accepted; it leads to an empty field list and the hint panel.
        this.pageData = (SumPageDataVO)pageData;

        List<VO> list = new ArrayList<VO>();
        if( this.pageData != null && this.pageData.getFields() != null )
        {
            list.addAll( this.pageData.getFields() );
        }
        // Fields are shown grouped except in data view mode.
        columnsEditor.setItemsGrouped( list, !context.isDataViewMode() );
        Object property = this.getProperty( "KEY_READY_REPORT" );
        // Only a boolean property holding true counts; a missing property or one of another type
        // leaves readyReport false.
        readyReport = property instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)property).getValue();

        // For example, three fields and no ready report show the column source; zero fields, or
        // any fields with a ready report, show the hint panel.
        if( list.size() > 0 && !readyReport )
        {
            // The identity checks skip the remove and re-add when the wanted pane is already
            // shown.
            if( splitPane.getComponent( 0 ) != columnsEditor )
            {
                splitPane.remove( 0 );
                splitPane.add( columnsEditor, 0 );
            }
        }
        else
        {
            // A ready report shows the restricted message, otherwise the plain hint to choose
            // columns.
            hintLabel.setText( readyReport ? messages.getMsg( "SumDialog.Columns.Restricted" )
                            : messages.getMsg( "SumDialog.Columns.Hint" ) );

            if( splitPane.getComponent( 0 ) != emptyPanel )
            {
                splitPane.remove( 0 );
                splitPane.add( emptyPanel, 0 );
            }
        }
    }

    @Override
    public VO getUserChoices()
    {
        return userChoices;
    }

    @Override
    public void setUserChoices( VO data )
    {
        // A null argument or a null inner list is replaced by an empty list, so the table model
        // never sees null.
        userChoices = (VOList<SumVO>)data;
        if( userChoices == null )
        {
            userChoices = new VOList<SumVO>( new ArrayList<SumVO>() );
        }
        if( userChoices.getVOList() == null )
        {
            userChoices.setVOList( new ArrayList<SumVO>() );
        }
        // Rebuilds one listener per sum for the new list before the table is told to redraw.
        tableModel.resetListeners();
        tableModel.fireTableDataChanged();
    }

    /**
     * Shows a dialog for editing sum rowIndex
     * 
     * @param rowIndex int
     */
    private void editSum( final int rowIndex )
    {
        List<SumVO> list = userChoices.getVOList();

        // Returns without opening a dialog when there is no list or the index fails this bound
        // check.
        if( list == null || rowIndex < 0 || rowIndex > list.size() )
        {
            return;
        }
        final SumVO original = list.get( rowIndex );

        final SumFieldDialog dialog = new SumFieldDialog( original, messages, getViewContext().getLocale(),
                                                          pageData.getFields(), list, getViewContext().isDataViewMode(),
                                                          false );
        dialog.setAutoNameEnabled( false );
        // Added to the content of the default window so it shows as a window pane over the page.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( dialog );

        dialog.addWindowPaneListener( new WindowPaneListener()
        {

            @Override
            public void windowPaneClosing( WindowPaneEvent e )
            {
                // Runs on every close of the dialog, including when nothing was changed.
                SumVO sum = dialog.getResult();

                // compare without the name
                String name = sum.getName();
                // The result's name is set to the original's for the equals call, so a rename
                // alone is caught by the separate name comparison. For example, renaming "Total"
                // to "Sum" with no other change fails equals on nothing but still differs by name.
                sum.setName( original.getName() );

                if( !sum.equals( original ) || !Objects.equals( name, original.getName() ) )
                {
                    sum.setName( name );
                    // Replaces the sum at the same index, so the row's listener stays valid; only
                    // its cached components are cleared.
                    userChoices.getVOList().set( rowIndex, sum );

                    ((SumTableModel)sumTable.getAdhocModel()).resetRowComponents( rowIndex );
                    sumTable.getAdhocModel().fireTableDataChanged();
                }
                else
                {
                    // check for required changes that are not visible in the VO

                    // e.g. when changing from summarize to difference, the second field is initially null
                    // no VO-equals can detect this change
                    if( original.getOperation().isSecondFieldRequired() && original.getSecondField() == null )
                    {
                        // The first candidate becomes the second field; if there is none it stays
                        // null, but the table is still redrawn.
                        List<FieldVO> fields = sumCalculator.getSecondFieldCandidates( pageData.getFields() );
                        if( fields != null && fields.size() > 0 )
                        {
                            original.setSecondField( fields.get( 0 ) );
                        }
                        sumTable.getAdhocModel().fireTableDataChanged();
                    }
                }
            }
        } );
    }

    /**
     * Renders a sum as a label.
     * 
     */
    private class SumCellRenderer implements TableCellRenderer
    {
        private static final long serialVersionUID = 2473484922474646598L;

        /**
         * One labeler is created per renderer and reused for every cell.
         */
        private FieldLabeler renderer = new FieldLabeler( false );

        @Override
        public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
        {
            VO vo = (VO)value;

            Label label = renderer.createLabel( vo );
            label.setLineWrap( false );
            label.setStyleName( "plain" );
            // render id per row
            label.setRenderId( "sumName" + row );
            // Render ids include the row index, so each row's label gets its own id, such as
            // "sumName2" for row 2.
            return label;
        }
    }

    /**
     * TableModel for the sums table.
     * 
     * 
     */
    private class SumTableModel extends ColumnTableModel
    {

        private static final long serialVersionUID = 6534672565488950793L;

        /**
         * A row button event with this command only refreshes its row; any other command removes
         * the row.
         */
        private static final String COMMAND_CHANGE = "change";

        /** Contains the ActionListeners for the row buttons */
        private List<ActionListener> listeners = new ArrayList<ActionListener>();

        /** Contains the rendered components of all cells */
        private List<Component[]> rowComponents = new ArrayList<Component[]>();

        /**
         * Creates a new ActionListener, adds and returns it.
         * 
         * @return ActionListener
         */
        private ActionListener createListener()
        {
            // Appended at the end, so a listener's position in the list is the row index it
            // serves.
            SumTableModel.RowActionListener result = new SumTableModel.RowActionListener();
            listeners.add( result );
            return result;
        }

        /**
         * Recreates the ActionListeners for all rows.
         */
        public void resetListeners()
        {
            // Creates one listener and one empty component array per current sum.
            listeners.clear();
            for( int i = 0; i < userChoices.getVOList().size(); i++ )
            {
                createListener();
                rowComponents.add( new Component[getColumnCount()] );
            }
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Class getColumnClass( int columnIndex )
        {
            // Column 0 holds the sum, columns 1 and 2 hold buttons, and column 3 is a filler that
            // takes 99 percent of the width.
            switch( columnIndex )
            {
                case 0:
                    return SumVO.class;
                case 1:
                    return Button.class;
                case 2:
                    return Button.class;
                default:
                    return Object.class;
            }
        }

        @Override
        public int getColumnCount()
        {
            // Four columns; the last one only fills the remaining width.
            return 4;
        }

        @Override
        public String getColumnName( int column )
        {
            switch( column )
            {
                case 0:
                    return "SumDialog.fieldname";
                default:
                    return "";
            }
        }

        @Override
        public int getRowCount()
        {
            return userChoices.getVOList().size();
        }

        @Override
        public Object getValueAt( int columnIndex, int rowIndex )
        {
            // Columns 0 to 2 all return the row's SumVO, and the last column returns an empty
            // string. Note that the column comes before the row in this signature.
            if( columnIndex < getColumnCount() - 1 )
            {

                if( SummaryPage.this.readyReport && columnIndex == 2 )
                {
                    return null;
                }

                List<SumVO> list = SummaryPage.this.userChoices.getVOList();

                // A row outside the list gives an empty string instead of throwing.
                if( rowIndex < 0 || rowIndex >= list.size() )
                {
                    return "";
                }
                return list.get( rowIndex );
            }
            else
            {
                return "";
            }
        }

        @Override
        public void removeRow( int rowIndex )
        {
            // The sum, its listener and its component array are removed at the same index, so the
            // three lists stay aligned; an index outside the rows is ignored.
            if( rowIndex >= 0 && rowIndex < getRowCount() )
            {
                SummaryPage.this.userChoices.getVOList().remove( rowIndex );
                listeners.remove( rowIndex );
                rowComponents.remove( rowIndex );
                fireTableRowsDeleted( rowIndex, rowIndex );
            }
        }

        /**
         * Creates a new entry for the list of all sums from field p and adds it to the list.
         * 
         * @param p the FieldVO to be added
         */
        public void addField( FieldVO p )
        {
            // The calculator receives the current list of sums together with the data view flag.
            SumVO res = sumCalculator.createSum( p, userChoices.getVOList(), getViewContext().isDataViewMode() );
            userChoices.getVOList().add( res );
            // The component array and the listener are appended before the insert event, so the
            // new row has both when it is drawn.
            rowComponents.add( new Component[getColumnCount()] );
            createListener();

            // The new sum is last, so with two existing rows the inserted row is index 2.
            fireTableRowsInserted( getRowCount() - 1, getRowCount() - 1 );
        }

        /**
         * Add the group as a sum on itself.
         * 
         * @param g the GroupVO to be added
         */
        public void addGroup( GroupVO g )
        {
            // The sum is built on the group's field with the default locale and then tied to the
            // group.
            SumVO res = new SumVO( g.getField(), Locale.getDefault(), getViewContext().isDataViewMode() );
            res.setGroup( g );
            userChoices.getVOList().add( res );
            rowComponents.add( new Component[getColumnCount()] );
            createListener();

            fireTableRowsInserted( getRowCount() - 1, getRowCount() - 1 );
        }

        /**
         * The ActionListener for the row buttons
         * 
         * 
         */
        private class RowActionListener implements ActionListener
        {
            private static final long serialVersionUID = -8732522358776888241L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Listeners do not override equals, so indexOf finds this exact instance; its
                // position is the current row even after earlier rows were removed.
                int index = listeners.indexOf( this );
                if( e.getActionCommand() == SumTableModel.COMMAND_CHANGE )
                {
                    fireTableRowsUpdated( index, index );
                }
                else
                {
                    removeRow( index );
                }
            }
        }

        @Override
        public int changeRow( int row, boolean remove )
        {
            // The same change is applied to the component cache and then to the sums, keeping them
            // aligned; the result of the change to the sum list is returned.
            changeEntry( row, remove, rowComponents );
            return changeEntry( row, remove, userChoices.getVOList() );
        }

        @Override
        public int getHeaderRowCount()
        {
            return 2;
        }

        @Override
        public int getFooterRowCount()
        {
            return 1;
        }

        @Override
        public void onRowAction( int row )
        {
            // A row action opens the edit dialog for that row.
            editSum( row );
        }

        @Override
        public ImageReference getIcon2()
        {
            return sumIcon;
        }

        @Override
        public String getTitle()
        {
            return messages.getMsg( "SumDialog.title" ); //$NON-NLS-1$
        }

        public void resetRowComponents( int rowIndex )
        {
            // Clears the cached components of the row, so an edited sum is drawn anew instead of
            // reusing the old cells.
            rowComponents.set( rowIndex, new Component[getColumnCount()] );
        }
    }
}
