/*
 * Page where the user builds a list of sums: the left pane of a split pane shows the draggable
 * data fields, or a hint when none may be used, and the right pane shows a table of the sums.
 * Fields or groups dropped on the table become new SumVO rows through SumTableModel, and opening a
 * row edits that sum in a SumEditDialog. The list `sums` is shared by the page and the model:
 * getUserChoices returns it, setUserChoices replaces it. The model keeps `sums`, its listeners and
 * its cached row components as parallel, index-aligned lists. setPageData supplies the fields and
 * decides which left-pane component is shown.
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
import com.inet.remote.gui.modules.adhoc.AdhocWorkspace;
import com.inet.remote.gui.modules.adhoc.components.AdhocTable;
import com.inet.remote.gui.modules.adhoc.components.ColumnDragList;
import com.inet.remote.gui.modules.adhoc.components.RowTableModel;
import com.inet.remote.gui.modules.adhoc.components.ScrollWrapper;
import com.inet.remote.gui.modules.adhoc.components.SumBuilder;
import com.inet.remote.gui.modules.adhoc.components.SumEditDialog;
import com.inet.remote.gui.modules.adhoc.components.SumLabelFactory;
import com.inet.remote.gui.style.AdHocStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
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
import nextapp.echo2.app.table.TableColumn;

/**
 * Page for sum building
 */
public class SummaryPage extends AdhocPage {

    private ColumnDragList columnList;

    private AdhocTable sumTable;

    private Component emptyColumnsPane; // Shown in left panel if no fields selected

    private SumTableModel tableModel = new SumTableModel();

    /**
     * The backing list for both the table rows and the page's user choices; it is replaced, not
     * copied, in setUserChoices.
     */
    private VOList<SumVO> sums = new VOList<SumVO>( new ArrayList<>() );

    private SumPageDataVO pageData;

    private final MessageBundle messages;

    private SumBuilder sumBuilder;

    private SplitPane splitPane;

    /**
     * True only when the page property "KEY_READY_REPORT" is an XMLSerializableBoolean holding
     * true. It then hides column 2 and swaps the field list for a restriction hint.
     */
    private boolean readyReport;

    /**
     * Kept so setPageData can switch its text between the normal hint and the restriction message.
     */
    private Label hintLabel;

    /**
     * icon for sums
     */
    private static final ResourceImageReference sumIcon = AdhocModule.loadImage( "Sum.png" );

    private static final ResourceImageReference linkIcon = AdhocModule.loadImage( "t_visuallinking_16.gif" );

    private final AdhocWorkspace pageContext;

    /**
     * Create a new page
     *
     * @param messages PageProperties messages
     * @param pageContext PageContext
     */
    public SummaryPage( MessageBundle messages, AdhocWorkspace pageContext )
    {
        super( PageType.Summary );
        this.pageContext = pageContext;
        this.sumBuilder = new SumBuilder( messages, pageContext.getLocale() );
        this.messages = messages;

        // The hint pane occupies the left side until setPageData supplies usable fields.
        emptyColumnsPane = createHintPanel();
        columnList = new ColumnDragList( "Columns.data", "Columns.dragColumn", messages, false );

        splitPane = new PreventSelectionSplitPane();
        splitPane.setResizable( true );
        splitPane.setSeparatorPosition( new Extent( 200 ) );
        splitPane.setStyleName( AdHocStyle.splitDefault.getName() );
        splitPane.add( emptyColumnsPane );

        sumTable = new AdhocTable( tableModel, messages );
        sumTable.setHeaderVisible( true );
        sumTable.setStyleName( AdHocStyle.tableRollover.getName() );
        // Each column name is used as a message key, and the key plus ".tooltip" gives the
        // tooltip. An empty or null name gives a blank header with no tooltip.
        sumTable.setDefaultHeaderRenderer( new TableCellRenderer()
        {

            @Override
            public Component getTableCellRendererComponent( Table arg0, Object arg1, int arg2, int arg3 )
            {
                String msgHeader = "";
                String msgToolTip = null;
                if( arg1 != null && arg1.toString().length() > 0 )
                {
                    msgHeader = messages.getMsg( arg1.toString() );
                    msgToolTip = messages.getMsg( arg1.toString() + ".tooltip" );
                }
                Label p = new Label( msgHeader );
                if( msgToolTip != null )
                {
                    p.setToolTipText( msgToolTip );
                }
                p.setStyleName( "bold" );
                p.setLineWrap( false );
                return p;
            }
        } );
        sumTable.setDefaultRenderer( SumVO.class, new SumNameRenderer() );
        // The last column (index 3 of the model's four) takes 99% of the width, so the other
        // columns shrink toward their content.
        TableColumn endAddEmptySpace = sumTable.getColumnModel().getColumn( sumTable.getRowModel().getColumnCount() - 1 );
        endAddEmptySpace.setWidth( new Extent( 99, Extent.PERCENT ) );
        sumTable.setRenderId( "tableSums" );
        sumTable.setHeaderVisible( false );
        ScrollWrapper scrollPane = ScrollWrapper.wrapWithActions( sumTable, messages.getMsg( "Sums.Sums" ), null,
                                                                          sumTable.getToolBar() );

        splitPane.add( scrollPane );

        add( splitPane );

        // Dropping a FieldVO adds a sum built by the SumBuilder, dropping a GroupVO adds a sum
        // bound to that group, and any other VO is ignored.
        columnList.setDropHandler( new ColumnDragList.ColumnDropHandler()
        {

            @Override
            public ImageReference getIcon()
            {
                return linkIcon;
            }

            @Override
            public Component getDropTarget()
            {
                // Assumes the wrapper returned by wrapWithActions is a ContentPane; otherwise this
                // cast throws.
                return (ContentPane)scrollPane;
            }

            @Override
            public String getShortcutKey()
            {
                return "shortcut.addSum";
            }

            @Override
            public void drop( VO s )
            {
                if( s instanceof FieldVO )
                {
                    tableModel.addField( (FieldVO)s );
                }
                if( s instanceof GroupVO )
                {
                    tableModel.addGroup( (GroupVO)s );
                }
            }
        } );
    }

    /**
     * Builds a one-column grid filled to 99% height with the hint label centred in it. The label
     * is stored in a field so its text can be changed later.
     */
    private Component createHintPanel()
    {
        Grid grid = new Grid( 1 );
        grid.setHeight( new Extent( 99, Extent.PERCENT ) );

        hintLabel = new Label( messages.getMsg( "SumDialog.Columns.Hint" ) );
        hintLabel.setStyleName( AdHocStyle.labelHint.getName() );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        hintLabel.setLayoutData( layoutData );
        grid.add( hintLabel );

        return ScrollWrapper.wrap( grid, messages.getMsg( "Columns.data" ), null );
    }

    /**
     * @see com.inet.remote.gui.modules.adhoc.page.AdhocPage#setPageData(com.inet.adhoc.base.model.VO)
     */
    @Override
    public void setPageData( VO data )
    {
        // A null data object or a null field list yields an empty field list. The fields are
        // copied into a new list before being handed to the column list.
        this.pageData = (SumPageDataVO)data;
        List<FieldVO> fields = new ArrayList<FieldVO>();
        if( pageData != null && pageData.getFields() != null )
        {
            fields.addAll( pageData.getFields() );
        }
        columnList.setFields( fields, !pageContext.isDataViewMode() );
        final Object xmlProperty = getProperty( "KEY_READY_REPORT" );
        readyReport = xmlProperty instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)xmlProperty).getValue();
        // Example: three fields and no ready-report flag show the draggable list; zero fields, or
        // the flag set, show the hint with the matching text.
        if( fields.size() > 0 && !readyReport )
        {
            // The child is swapped only when a different component is present, so repeated calls
            // do not rebuild the pane.
            if( splitPane.getComponent( 0 ) != columnList )
            {
                splitPane.remove( 0 );
                splitPane.add( columnList, 0 );
            }
        }
        else
        {
            hintLabel.setText( readyReport ? messages.getMsg( "SumDialog.Columns.Restricted" )
                : messages.getMsg( "SumDialog.Columns.Hint" ) );
            if( splitPane.getComponent( 0 ) != emptyColumnsPane )
            {
                splitPane.remove( 0 );
                splitPane.add( emptyColumnsPane, 0 );
            }
        }
    }

    /**
     * @see com.inet.remote.gui.modules.adhoc.page.AdhocPage#getUserChoices()
     */
    @Override
    public VO getUserChoices()
    {
        return sums;
    }

    /**
     * @see com.inet.remote.gui.modules.adhoc.page.AdhocPage#setUserChoices(com.inet.adhoc.base.model.VO)
     */
    @Override
    public void setUserChoices( VO data )
    {
        // A null list, or a list with a null inner list, is replaced by an empty one, so the model
        // can always call getVOList().size().
        sums = (VOList<SumVO>)data;
        if( sums == null )
        {
            sums = new VOList<SumVO>( new ArrayList<>() );
        }
        if( sums.getVOList() == null )
        {
            sums.setVOList( new ArrayList<>() );
        }
        // Creates one listener and one component slot per sum before the table redraws, keeping
        // them aligned with the new rows.
        tableModel.rebuildListeners();
        tableModel.fireTableDataChanged();
    }

    /**
     * Opens a non-modal-managed edit dialog on the default window for the sum at index. The result
     * is applied only when the dialog closes.
     */
    private void editSum( int index )
    {
        List<SumVO> sumVOs = sums.getVOList();
        if( sumVOs == null || index < 0 || index > sumVOs.size() )
        {
            return;
        }
        SumVO sum = sumVOs.get( index );
        // Remove is disabled because rows are deleted through the table's row actions, not through
        // the dialog.
        SumEditDialog dialog = new SumEditDialog( sum, messages, getWorkspace().getLocale(), pageData.getFields(),
                                                  sumVOs, getWorkspace().isDataViewMode(), false );
        dialog.setRemoveEnabled( false );
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( dialog );

        dialog.addWindowPaneListener( new WindowPaneListener()
        {

            @Override
            public void windowPaneClosing( WindowPaneEvent arg0 )
            {
                // The edited copy's name is swapped back temporarily, so equals compares
                // everything except the alias. A changed alias alone still counts as a change
                // through the second test.
                SumVO newSum = dialog.getSum();
                String newAlias = newSum.getName();
                // Compares with the alias temporarily reset, and checks the alias separately so a
                // rename alone is also stored; the new alias is restored before storing.
                newSum.setName( sum.getName() ); // set original name to recognize changes
                if( !newSum.equals( sum ) || !Objects.equals( newAlias, sum.getName() ) )
                {
                    newSum.setName( newAlias );
                    // The edited sum replaces the old one in place, and its cached components are
                    // discarded so the row is built again.
                    sums.getVOList().set( index, newSum );
                    ((SumTableModel)sumTable.getRowModel()).resetRowComponents( index );

                    sumTable.getRowModel().fireTableDataChanged();
                }
                else
                {
                    // When nothing changed but the operation needs a second field that is still
                    // missing, the first candidate from the SumBuilder is filled in. If there are
                    // no candidates, only the redraw happens.
                    if( sum.getOperation().isSecondFieldRequired() && sum.getSecondField() == null )
                    {
                        List<FieldVO> fields = sumBuilder.getSecondFields( pageData.getFields() );
                        if( fields != null && fields.size() > 0 )
                        {
                            sum.setSecondField( fields.get( 0 ) );
                        }
                        sumTable.getRowModel().fireTableDataChanged();
                    }
                }
            }
        } );
    }

    /**
     * Renders column 0. The last argument is the row index, so row 2 gets the render id
     * "sumName2", which keeps each row's label distinct.
     */
    private class SumNameRenderer implements TableCellRenderer
    {

        private SumLabelFactory labelRenderer = new SumLabelFactory( false );

        @Override
        public Component getTableCellRendererComponent( Table arg0, Object config, int arg2, int arg3 )
        {
            Label p = labelRenderer.createLabel( (VO)config );
            p.setLineWrap( false );
            p.setStyleName( "plain" );
            p.setRenderId( "sumName" + arg3 );
            return p;
        }
    }

    /**
     * Keeps `listeners` and `rowComponents` index-aligned with `sums`: adding, removing and
     * resetting a row touch the matching slot in each list.
     */
    private class SumTableModel extends RowTableModel
    {

        private List<ActionListener> listeners = new ArrayList<ActionListener>();

        private List<Component[]> rowComponents = new ArrayList<Component[]>();

        /**
         * The new listener is appended at the end. It later finds its row from its position in
         * `listeners`.
         */
        private ActionListener addListener()
        {
            ActionListener listener = new RowActionListener();
            listeners.add( listener );
            return listener;
        }

        /**
         * Called after the sum list is replaced, so there is one listener and one empty component
         * slot per sum.
         */
        public void rebuildListeners()
        {
            listeners.clear();
            for( int ii = 0; ii < sums.getVOList().size(); ii++ )
            {
                addListener();
                rowComponents.add( new Component[getColumnCount()] );
            }
        }

        /**
         * @see nextapp.echo2.app.table.TableModel#getColumnClass(int)
         */
        @Override
        public Class getColumnClass( int columnIndex )
        {
            // Column 0 holds the sum, drawn by SumNameRenderer. Columns 1 and 2 are button
            // columns. Column 3 is the stretched filler.
            switch( columnIndex )
            {
                case 0:
                    return SumVO.class;
                case 1:
                    return Button.class;
                case 2:
                    return Button.class;
            }
            return Object.class;
        }

        /**
         * @see nextapp.echo2.app.table.TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount()
        {
            return 4;
        }

        /**
         * @see nextapp.echo2.app.table.TableModel#getColumnName(int)
         */
        @Override
        public String getColumnName( int columnIndex )
        {
            // Only column 0 gets a name; the header renderer turns it into a localized title.
            switch( columnIndex )
            {
                case 0:
                    return "SumDialog.fieldname";
                default:
                    return "";
            }
        }

        /**
         * @see nextapp.echo2.app.table.TableModel#getRowCount()
         */
        @Override
        public int getRowCount()
        {
            return sums.getVOList().size();
        }

        /**
         * @see nextapp.echo2.app.table.TableModel#getValueAt(int, int)
         */
        @Override
        public Object getValueAt( int columnIndex, int rowIndex )
        {
            // Columns 0 to 2 all return the row's SumVO, except column 2 when readyReport is set,
            // which returns null. The filler column, or a row outside the list, gives "". For
            // example, with readyReport true, (2, 0) gives null and (3, 0) gives "".
            if( columnIndex < getColumnCount() - 1 )
            {
                if( readyReport && columnIndex == 2 )
                {
                    return null;
                }

                List<SumVO> sumList = sums.getVOList();
                if( rowIndex >= 0 && rowIndex < sumList.size() )
                {
                    return sumList.get( rowIndex );
                }
            }

            return "";
        }

        @Override
        public void removeRow( int row )
        {
            // Out-of-range rows are ignored. Otherwise the same index is removed from all three
            // lists before the deletion event is fired.
            if( row >= 0 && row < getRowCount() )
            {
                sums.getVOList().remove( row );
                listeners.remove( row );
                rowComponents.remove( row );
                fireTableRowsDeleted( row, row );
            }
        }

        public void addField( FieldVO field )
        {
            // The builder is given the existing sums and the data-view mode. The new row is
            // appended, so with two rows already present the insert event is for index 2.
            SumVO sum = sumBuilder.createSum( field, sums.getVOList(), getWorkspace().isDataViewMode() );
            sums.getVOList().add( sum );
            rowComponents.add( new Component[getColumnCount()] );
            addListener();
            fireTableRowsInserted( getRowCount() - 1, getRowCount() - 1 );
        }

        public void addGroup( GroupVO groupField )
        {
            // The sum is created with the JVM default locale and tied to the dropped group.
            SumVO sum = new SumVO( groupField.getField(), Locale.getDefault(), getWorkspace().isDataViewMode() );
            sum.setGroup( groupField );
            sums.getVOList().add( sum );
            rowComponents.add( new Component[getColumnCount()] );
            addListener();
            fireTableRowsInserted( getRowCount() - 1, getRowCount() - 1 );
        }

        private class RowActionListener implements ActionListener
        {

            /**
             * @see nextapp.echo2.app.event.ActionListener#actionPerformed(nextapp.echo2.app.event.ActionEvent)
             */
            @Override
            public void actionPerformed( ActionEvent arg0 )
            {
                // The row is this listener's position in `listeners`. The command "change" only
                // redraws that row; any other command removes it.
                int listenerIndex = listeners.indexOf( this );
                if( arg0.getActionCommand() == "change" )
                {
                    fireTableRowsUpdated( listenerIndex, listenerIndex );
                }
                else
                {
                    removeRow( listenerIndex );
                }
            }
        }

        @Override
        public int sortRows( int column, boolean ascending )
        {
            // rowComponents is sorted with the same column and direction before the sums. The
            // returned value comes from sorting the sums.
            sortList( column, ascending, rowComponents );
            return sortList( column, ascending, sums.getVOList() );
        }

        @Override
        public int getFixedColumnCount()
        {
            return 2;
        }

        @Override
        public int getFrozenRowCount()
        {
            return 1;
        }

        @Override
        public void openRow( int row )
        {
            // Opening a row edits its sum in the dialog.
            editSum( row );
        }

        @Override
        public ImageReference getTitleIcon()
        {
            return sumIcon;
        }

        @Override
        public String getTitle()
        {
            return messages.getMsg( "SumDialog.title" );
        }

        /**
         * Reset row component to reuse next time
         *
         * @param row row to reset
         */
        public void resetRowComponents( int row )
        {
            // A fresh empty array replaces the cached components for this row, so they are
            // recreated on the next render after the sum was replaced.
            rowComponents.set( row, new Component[getColumnCount()] );
        }
    }
}
