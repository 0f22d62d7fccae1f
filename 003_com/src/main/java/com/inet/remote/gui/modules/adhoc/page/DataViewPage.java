/*
 * Builds an Echo2 wizard page that lists the available data views on the left and shows the fields
 * of the selected one on the right, with that view's description in a strip above. setPageData
 * fills the list from a VOList, and a row selection runs selectionListener, which refreshes the
 * description and the field table and announces the choice through a PROP_USER_DATA_CHANGE
 * property event. setUserChoices restores a selection by equality and replays the same listener,
 * while getUserChoices reads the selection back. When the host allows uploads, a CSV button sits
 * above the list, and an empty list is replaced by a hint panel.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.BoundVO;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdHocPanel;
import com.inet.remote.gui.modules.adhoc.components.ActionTable;
import com.inet.remote.gui.modules.adhoc.components.ActionTableModel;
import com.inet.remote.gui.modules.adhoc.components.ColumnSourcePane;
import com.inet.remote.gui.modules.adhoc.components.CsvUploadDialog;
import com.inet.remote.gui.modules.adhoc.components.FieldLabeler;
import com.inet.remote.gui.modules.adhoc.components.TableWrapper;
import com.inet.remote.gui.style.AdHocStyle;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.layout.SplitPaneLayoutData;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * Page allowing the user to select one of the provided data views.
 */
public class DataViewPage extends AdhocPage
{

    /**
     * Model of the right data view.
     */
    private class FieldTableModel extends ActionTableModel
    {

        /**
         * Replaced as a whole array by selectionListener and setUserChoices; while it is null the
         * table reports zero rows.
         */
        private FieldVO[] fields;// fields belonging to the data view selected at left side.

        /**
         * Constructor.
         */
        FieldTableModel()
        {
            super();
        }

        @Override
        public int getColumnCount()
        {
            // Column 0 carries the FieldVO and column 1 is left to ActionTableModel; column 1 is
            // the one given 99% width later.
            return 2;
        }

        @Override
        public int getRowCount()
        {
            return fields == null ? 0 : fields.length;
        }

        @Override
        public Object getValueAt( int column, int row )
        {
            // Only column 0 with a real row returns the field itself, which the renderer turns
            // into a label; row -1 and every other column are answered by the superclass.
            if( column == 0 && row != -1 )
            {
                return fields == null ? null : fields[row];
            }
            return super.getValueAt( column, row );
        }
    }

    /**
     * Wraps a DataViewVO so the list can show its localized name and URL, while getDataView
     * returns the wrapped object for selection lookups; copy and getKey delegate, so copy yields a
     * copy of the DataViewVO rather than a new DataViewItem.
     */
    private class DataViewItem extends BoundVO
    {
        private final DataViewVO dataView;

        public DataViewItem( DataViewVO dataView )
        {
            super();
            this.dataView = dataView;
        }

        public DataViewVO getDataView()
        {
            return dataView;
        }

        @Override
        public String getName()
        {
            // Resolved on every call with the current user locale, so the shown name follows that
            // locale.
            return dataView.getDisplayName( getUserLocale() );
        }

        @Override
        public URL getURL()
        {
            return dataView.getURL();
        }

        @Override
        public VO copy()
        {
            return dataView.copy();
        }

        @Override
        public Object getKey()
        {
            return dataView.getKey();
        }
    }

    /**
     * Read by the CSV dialog and by its closing listener, so it must be set before the button can
     * be clicked.
     */
    final AdHocPanel host;

    private ColumnSourcePane dataViewList; // allows selecting the data view (on the left)

    private ActionTable fieldsTable;// displays selected data view

    private FieldTableModel fieldModel; // model associated with the fieldsTable

    // hint shown instead of the data view list when no data views exist
    private Component emptyComponent;

    /**
     * Only created when upload is active; setPageData tests for null to skip the hint swap. Index
     * 0 holds csvButton and index 1 holds either the list or the hint panel.
     */
    private SplitPane splitPane;

    private Button csvButton;

    private Label descriptionLabel = new Label();

    /**
     * Kept in a field so setUserChoices can replay a selection through the same code path.
     */
    private ActionListener selectionListener;

    private Label hintLabel;

    /**
     * Constructor.
     * 
     * @param messages the message bundle containing the labels displayed.
     * @param host the AdHoc panel on which this page is included.
     */
    public DataViewPage( final MessageBundle messages, final AdHocPanel host )
    {
        super( PageType.DataView );
        this.host = host;
        fieldModel = new FieldTableModel();

        fieldsTable = new ActionTable( fieldModel, messages );
        dataViewList = new ColumnSourcePane( "Name", null, messages, true );
        emptyComponent = createHintPanel( messages );

        // Left and right splitter: the data view list sits in a 230 px resizable left pane and the
        // fields table goes on the right.
        SplitPane pnl = new PreventSelectionSplitPane();
        pnl.setSeparatorPosition( new Extent( 230, Extent.PX ) );
        pnl.setResizable( true );

        // With upload enabled, the list is nested under a 24 px pane holding the CSV button, so it
        // ends up at index 1 of splitPane.
        if( host.isUploadActive() )
        {
            splitPane = new SplitPane( 6 );
            splitPane.setStyleName( AdHocStyle.splitDefault.getName() );
            splitPane.setSeparatorPosition( new Extent( 24, Extent.PX ) );
            SplitPaneLayoutData layout = new SplitPaneLayoutData();
            layout.setAlignment( Alignment.ALIGN_BOTTOM );
            layout.setInsets( new Insets( 0 ) );
            csvButton = new Button( messages.getMsg( "csv.button" ) );
            csvButton.setHeight( new Extent( 18 ) );
            csvButton.setLayoutData( layout );
            csvButton.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
            csvButton.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    CsvUploadDialog csv = new CsvUploadDialog( DataViewPage.this.host, messages );
                    // Adding the dialog to the default window's content pane is what shows it as a
                    // window pane over the application.
                    ApplicationInstance.getActive().getDefaultWindow().getContent().add( csv );
                    csv.addWindowPaneListener( new WindowPaneListener()
                    {
                        @Override
                        public void windowPaneClosing( WindowPaneEvent e )
                        {
                            // On closing, the host gets an action whose command is the DataView
                            // page type name and whose source is this listener.
                            DataViewPage.this.host.actionPerformed( new ActionEvent( this, PageType.DataView.name() ) );
                        }
                    } );
                }
            } );
            csvButton.setStyleName( AdHocStyle.buttonCsvUpload.getName() );
            splitPane.add( csvButton );
            splitPane.add( dataViewList );
            pnl.add( splitPane );
        }
        else
        {
            pnl.add( dataViewList );
        }

        selectionListener = new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // A double click asks the view context to move to the next page instead of
                // refreshing the preview.
                if( "dblActionCommand".equals( e.getActionCommand() ) )
                {
                    getViewContext().actionPerformed( new ActionEvent( dataViewList, "ACTION_NEXT" ) );
                }
                else
                {
                    DataViewVO dataView = getSelectedDataView();
                    // No selection gives an empty description and an empty field array, so the
                    // right table shows no stale fields.
                    descriptionLabel.setText( dataView == null ? "" : dataView.getDisplayDescription( getUserLocale() ) );
                    fieldModel.fields = dataView == null ? new FieldVO[0]
                        : dataView.getFields().toArray( new FieldVO[0] );
                    fieldModel.fireTableDataChanged();
                    // The page type is passed as the old value and the newly selected view,
                    // possibly null, as the new value.
                    firePropertyChange( "PROP_USER_DATA_CHANGE", getPageType(), dataView );
                }
            }
        };
        dataViewList.addTableListener( selectionListener );

        // Renders only column 0 with a real row, as a plain non-wrapping label built by
        // FieldLabeler; other cells get null.
        fieldsTable.setDefaultRenderer( Object.class, new TableCellRenderer()
        {
            private FieldLabeler fieldLabeler = new FieldLabeler( false, messages ); // creates the label for a FieldVO.

            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                if( column == 0 && row != -1 )
                {
                    FieldVO field = (FieldVO)value;
                    Label label = fieldLabeler.createLabel( field );
                    label.setLineWrap( false );
                    label.setStyleName( "plain" );
                    return label;
                }
                return null;
            }
        } );
        fieldsTable.setWidth( new Extent( 99, Extent.PERCENT ) );
        // Giving column 1 99% of the width squeezes column 0, which holds the field label.
        fieldsTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 99, Extent.PERCENT ) );
        fieldsTable.setInsets( new Insets( 10, 0, 0, 0 ) );
        fieldsTable.setRenderId( "dataViewsTable" );
        pnl.add( TableWrapper.create( fieldsTable, messages.getMsg( "Columns.columns" ), null ) );
        pnl.setStyleName( AdHocStyle.splitDefault.getName() );
        // Outer split: a 60 px top area holds the bold Description caption and descriptionLabel,
        // with the list and field panes below.
        SplitPane split = new SplitPane( 6 );
        split.setSeparatorPosition( new Extent( 60, Extent.PX ) );
        ContentPane cp = new ContentPane();
        cp.setInsets( new Insets( 0, 5, 0, 0 ) );
        Column col = new Column();
        Label labelDescription = new Label( messages.getMsg( "Description" ) );
        labelDescription.setFont( new Font( Font.ARIAL, Font.BOLD, new Extent( 10, Extent.PT ) ) );
        col.add( labelDescription );
        col.add( descriptionLabel );
        cp.add( col );
        split.add( cp );
        split.add( pnl );
        add( split );
    }

    /**
     * Create the hint panel
     */
    private Component createHintPanel( MessageBundle messages )
    {
        Grid p = new Grid( 1 );
        p.setHeight( new Extent( 99, Extent.PERCENT ) );
        hintLabel = new Label( messages.getMsg( "DataView.hint" ) );
        hintLabel.setStyleName( AdHocStyle.labelHint.getName() );
        GridLayoutData gridLayout = new GridLayoutData();
        gridLayout.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        hintLabel.setLayoutData( gridLayout );
        p.add( hintLabel );
        // Wrapped with the same "Name" title as the list, so swapping it into splitPane keeps the
        // surrounding frame.
        return TableWrapper.create( p, "Name", null );
    }

    /**
     * Return the currently selected dataView.
     * 
     * @return the selected dataView or null if none.
     */
    public DataViewVO getSelectedDataView()
    {
        // The cast relies on setPageData storing only DataViewItem objects in the list.
        DataViewItem item = (DataViewItem)dataViewList.getSelectedVO();
        return item != null ? item.getDataView() : null;
    }

    /**
     * Set the state that this page must have.
     * 
     * @param data the page data.
     */
    @Override
    public void setPageData( VO data )
    {
        // data must be a VOList; any other VO fails here with a ClassCastException.
        List<DataViewVO> dataViews = ( (VOList)data ).getVOList();
        // The hint swap needs splitPane; without it, a null or empty list falls through to the
        // else branch and sets an empty item list.
        if( ( dataViews == null || dataViews.size() == 0 ) && splitPane != null )
        {
            // The identity check avoids removing and re-adding the hint panel when it is already
            // shown.
            if( splitPane.getComponent( 1 ) != emptyComponent )
            {
                splitPane.remove( 1 );
                splitPane.add( emptyComponent, 1 );
            }
        }
        else
        {
            // Puts the list back at index 1 if the hint panel had replaced it on an earlier empty
            // load.
            if( splitPane != null && splitPane.getComponent( 1 ) != dataViewList )
            {
                splitPane.remove( 1 );
                splitPane.add( dataViewList, 1 );
            }
            // Each call rebuilds the wrappers from scratch, one DataViewItem per DataViewVO, in
            // the given order.
            List<DataViewItem> list = new ArrayList<>();
            if( dataViews != null )
            {
                for( DataViewVO dataView : dataViews )
                {
                    list.add( new DataViewItem( dataView ) );
                }
            }
            dataViewList.setItems( list );
        }
    }

    /**
     * Selects the data view equal to the given choice, or clears the selection if there is none.
     * 
     * @param userChoices (of type VO).
     */
    @Override
    public void setUserChoices( VO userChoices )
    {
        if( userChoices != null )
        {
            int dataViewCount = dataViewList.getItemCount();
            for( int i = 0; i < dataViewCount; i++ )
            {
                // Compares against the wrapped DataViewVO, so the match rests on the equals of the
                // VO passed in; the first equal item wins.
                if( userChoices.equals( ( (DataViewItem)dataViewList.getItemAt( i ) ).getDataView() ) )
                {
                    dataViewList.setSelectedIndex( i );
                    if( selectionListener != null )
                    {
                        // Replaying with a command other than "dblActionCommand" refreshes the
                        // description, fields and property event as a click would, without moving
                        // to the next page.
                        selectionListener.actionPerformed( new ActionEvent( dataViewList, "actionCommand" ) );
                    }
                    return;
                }
            }
            // No item matched, so the field array is emptied and the selection is cleared below.
            fieldModel.fields = new FieldVO[0];
        }
        else
        {
            fieldModel.fields = new FieldVO[0];
            fieldModel.fireTableDataChanged();
        }
        // Reached both when no item matched and when userChoices is null; a match returns earlier.
        dataViewList.clearSelection();
    }

    /**
     * Return the current user choices on this page, that is the selected data view.
     * 
     * @return a VO containing the user choices.
     */
    @Override
    public VO getUserChoices()
    {
        // Gives null when nothing is selected, so a caller cannot tell "no choice" apart from an
        // empty list.
        return getSelectedDataView();
    }

}
