/*
 * Runs a two-step CSV import dialog in an Echo2 window. The constructor builds the first step,
 * where the user picks a file and an encoding. The upload callback reads the file into memory and
 * sends it to the workspace controller as a DataUpload request. The returned CSV properties feed
 * showResult, which swaps in delimiter and encoding selectors, an editable column preview and
 * OK/Cancel buttons. Selector changes resend the edited properties as a refresh, while OK sends
 * them once more and closes the dialog; csvProps, the select fields and nameFields are state the
 * listeners share between requests.
 */
package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ColumnDescription;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.adhoc.AdhocWorkspace;
import com.inet.remote.gui.style.AdHocStyle;

import echopointng.TableEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadListener;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.layout.ColumnLayoutData;
import nextapp.echo2.app.table.DefaultTableModel;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * A dialog to configure the CSV import
 */
public class CsvUploadDialog extends WindowPane implements UploadListener
{

    /**
     * Package-visible so that CancelListener can send its request through the same workspace.
     */
    final AdhocWorkspace controller;
    private final MessageBundle messages;

    private SelectField encodingSelect;

    private SelectField delimiterSelect;

    private Button okButton, cancelButton;

    private TableEx previewTable;

    /**
     * Holds the properties from the latest server response; ApplyListener edits and resends this
     * object, so it is null until the first upload has been answered.
     */
    private CSVPropsVO csvProps;

    private List<DelimiterItem> delimiterItems;

    /**
     * Maps each preview row index to the name TextField most recently rendered for it, so a later
     * render of the same row replaces the earlier entry.
     */
    private Map<Integer, TextField> nameFields = new HashMap<Integer, TextField>();

    private Map<Integer, SelectField> patternFields = new HashMap<Integer, SelectField>();
    
    /**
     * A single shared instance serves both selectors in the result step; the OK button gets its
     * own instance, and ApplyListener tells the two cases apart by the event source.
     */
    private ApplyListener applyListener = new ApplyListener();

    /**
     * @param controller the workspace
     * @param messages the messages bundle
     */
    public CsvUploadDialog( AdhocWorkspace controller, MessageBundle messages )
    {
        this.controller = controller;
        this.messages = messages;

        this.delimiterItems = new ArrayList<DelimiterItem>();
        // One item for every DELIMITER constant, built once, so findDelimiterItem can return the
        // same instance that the delimiter SelectField holds.
        for( CSVPropsVO.DELIMITER d : CSVPropsVO.DELIMITER.values() )
        {
            delimiterItems.add( new DelimiterItem( d ) );
        }
        buildUploadStep();
    }

    private void buildUploadStep()
    {
        setStyleName( AdHocStyle.windowDialog.getName() );

        setTitle( messages.getMsg( "csv.title" ) );
        setHeight( new Extent( 210 ) );
        setWidth( new Extent( 500 ) );

        Column content = new Column();
        content.setInsets( new Insets( 10 ) );
        content.setCellSpacing( new Extent( 5 ) );

        // This field outlives the first step: showResult reuses it in its grid, and its selection
        // at upload time sets the encoding sent with the file.
        encodingSelect = new SelectField( new String[]{"UTF-8", "cp1252"} );
        encodingSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        encodingSelect.setSelectedIndex( 0 );
        encodingSelect.setStyleName( AdHocStyle.defaultSelect.getName() );
        encodingSelect.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
            }
        } );

        UploadSelect fileUploadSelect = new UploadSelect();
        fileUploadSelect.setStyleName( AdHocStyle.pageBackground.getName() );
        fileUploadSelect.setHeight( new Extent( 40 ) );
        fileUploadSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        // Only this dialog is ever registered here, so the exception is not expected in practice.
        try
        {
            fileUploadSelect.addUploadListener( this );
        }
        catch( TooManyListenersException e1 )
        {
            //ignore
        }

        // The limit is in kilobytes; for example, a limit of 512 gives the label suffix " (max.
        // 512 kb):", while zero or a negative limit adds only the colon.
        content.add( createLabel( messages.getMsg( "csv.selectFile" ) + (controller.getUploadLimit() > 0
                        ? " (max. " + controller.getUploadLimit() + " kb):"
                        : ":") ) );
        content.add( fileUploadSelect );
        content.add( createLabel( messages.getMsg( "csv.selectEncoding" ) ) );
        content.add( encodingSelect );

        add( content );
    }

    /**
     * Replaces the upload step with the result step. It needs csvProps from a server response and
     * must run before any ApplyListener event, because it creates delimiterSelect, the buttons and
     * the preview table that those events read.
     */
    private void showResult( CSVPropsVO csvProps )
    {
        setHeight( new Extent( 370 ) );
        // Clearing the window first drops the upload step's components, including the
        // UploadSelect, before the split pane is added.
        removeAll();

        SplitPane splitPane = new SplitPane( 6, new Extent( 30 ) );
        splitPane.setStyleName( AdHocStyle.splitDefault.getName() );

        final Column content = new Column();
        content.setCellSpacing( new Extent( 5 ) );
        content.setInsets( new Insets( 10 ) );

        content.add( createLabel( messages.getMsg( "csv.result" ) ) );

        Grid grid = new Grid( 2 );
        content.add( grid );
        grid.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid.add( createLabel( messages.getMsg( "csv.delimiter" ) ) );
        delimiterSelect = new SelectField( delimiterItems.toArray() );
        delimiterSelect.setWidth( new Extent( 99, Extent.PERCENT ) );
        // If the returned separator matches no known delimiter, findDelimiterItem yields null and
        // nothing is preselected.
        delimiterSelect.setSelectedItem( findDelimiterItem( csvProps.getSeparator() ) );
        delimiterSelect.addActionListener( applyListener );
        delimiterSelect.setStyleName( AdHocStyle.defaultSelect.getName() );
        grid.add( delimiterSelect );

        grid.add( createLabel( messages.getMsg( "csv.encoding" ) ) );
        encodingSelect.setSelectedItem( csvProps.getEncoding() );
        // From this point, changing the encoding triggers a refresh request with the new value.
        encodingSelect.addActionListener( applyListener );
        encodingSelect.setStyleName( AdHocStyle.defaultSelect.getName() );
        grid.add( encodingSelect );

        final ColumnLayoutData layout = new ColumnLayoutData();
        layout.setAlignment( new Alignment( 4, 4 ) );

        content.add( createLabel( messages.getMsg( "csv.columns" ) ) );
        content.add( createPreviewTable( csvProps ) );

        okButton = new Button( messages.getMsg( "OK" ) );
        // A fresh ApplyListener is used so that its event source is okButton, which makes it send
        // the final request instead of a refresh.
        okButton.addActionListener( new ApplyListener() );
        okButton.setStyleName( AdHocStyle.buttonSmall.getName() );
        cancelButton = new Button( messages.getMsg( "Cancel" ) );
        cancelButton.setStyleName( AdHocStyle.buttonSmall.getName() );
        cancelButton.addActionListener( new CancelListener( this ) );
        Row buttonRow = new Row();
        buttonRow.setCellSpacing( new Extent( 5 ) );
        buttonRow.setLayoutData( layout );
        buttonRow.add( okButton );
        buttonRow.add( cancelButton );
        Column col = new Column();
        col.add( buttonRow );

        splitPane.add( col );
        splitPane.add( content );

        add( splitPane );
    }

    private Label createLabel( String msg )
    {
        Label label = new Label( msg );
        label.setStyleName( AdHocStyle.labelOnPageBG.getName() );
        return label;
    }

    /**
     * Linear search over the fixed delimiter list; returns null when no constant has the given
     * character.
     */
    private DelimiterItem findDelimiterItem( char delimiter )
    {
        for( DelimiterItem item : delimiterItems )
        {
            if( item.getDelimiter2().getDelimiter() == delimiter )
                return item;
        }
        return null;
    }

    @Override
    public void fileUpload( UploadEvent ev )
    {
        // The kilobyte limit is converted to bytes, for example 100 kb becomes 102400 bytes; a
        // negative limit means no cap, so Integer.MAX_VALUE is used.
        int maxSize = controller.getUploadLimit() >= 0 ? controller.getUploadLimit() * 1024 : Integer.MAX_VALUE;
        if( ev.getSize() > maxSize )
        {
            new MessageDialog(
                    messages.getMsg( "csv.error.title" ),
                    messages.getMsg( "csv.error.tooLarge" ),
                    2 );
            // The stream is closed even when the file is rejected, so the upload's input is
            // released before returning.
            try
            {
                ev.getInputStream().close();
            }
            catch( IOException e1 )
            {
                //ignore
            }
            return;
        }

        /*
         * file data read into buffer
         */
        InputStream in = ev.getInputStream();
        // The buffer is sized to the reported file size so that most files fit without the array
        // growing; the data is read in 16 KB chunks until read returns -1.
        ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream( ev.getSize() );
        byte[] buffer = new byte[1024 * 16];
        int read;
        try
        {
            while( (read = in.read( buffer )) >= 0 )
            {
                baos.write( buffer, 0, read );
            }
            in.close();
            baos.close();
        }
        catch( IOException e1 )
        {
            // On a read error the user sees the exception message, the stream is closed and no
            // request is sent, so the dialog stays on the upload step.
            new MessageDialog(
                    messages.getMsg( "csv.error.title" ),
                    messages.getMsg( "csv.error.general", e1.getMessage() ),
                    e1,
                    2 );
            try
            {
                ev.getInputStream().close();
            }
            catch( IOException e2 )
            {
                //ignore
            }
            return;
        }

        CSVPropsVO csvProps = new CSVPropsVO();
        csvProps.setCsvData( baos.toByteArray() );
        // The encoding chosen in the first step travels with the raw bytes; the response can
        // return a different value, which showResult then selects.
        csvProps.setEncoding( encodingSelect.getSelectedItem().toString() );
        String name = ev.getFileName();
        if( name != null )
        {
            // Only the part after the last separator is kept, for example "C:\data\sales.csv"
            // becomes "sales.csv"; a separator at index 0 alone is not stripped, because indexOf
            // must be greater than 0.
            if( name.indexOf( '/' ) > 0 )
            {
                name = name.substring( name.lastIndexOf( '/' ) + 1 );
            }
            if( name.indexOf( '\\' ) > 0 )
            {
                name = name.substring( name.lastIndexOf( '\\' ) + 1 );
            }
        }
        csvProps.setName( name );

        Request req = new Request( AHCommand.DataUpload, new Page( PageType.CSVData, csvProps, null ), null );

        controller.sendRequest( req, new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                IResponse res = (IResponse)e.getSource();
                // The response's current page holds the parsed properties, including the detected
                // columns, and these replace the local object before the result step is built.
                CsvUploadDialog.this.csvProps = (CSVPropsVO)res.getCurrentPage().getUserChoices();

                showResult( CsvUploadDialog.this.csvProps );
            }
        }, AHCommand.DataUpload.name(), false );
    }

    @Override
    public void invalidFileUpload( UploadEvent ev )
    {
        // Only an empty upload gets a message here; any other invalid upload returns silently.
        if( ev.getSize() == 0 )
        {
            new MessageDialog(
                    messages.getMsg( "csv.error.title" ),
                    messages.getMsg( ErrorCodes.uploadEmpty.getI18nKey() ),
                    2 );
            try
            {
                ev.getInputStream().close();
            }
            catch( IOException e1 )
            {
                //ignore
            }
            return;
        }
    }

    private Table createPreviewTable( CSVPropsVO csv )
    {
        // The field is kept so that a refresh can swap in a new model without rebuilding the
        // dialog.
        previewTable = new TableEx( new ColumnTableModel( csv ) );
    	
        // Renderers are chosen by column class: column 0 reports Integer and shows the type, and
        // column 1 reports String and shows the editable name.
        previewTable.setDefaultRenderer( Integer.class, new ColumnTypeRenderer() );
        previewTable.setDefaultRenderer( String.class, new ColumnNameRenderer() );


        // Each header cell is a disabled button, so it displays the column title but cannot be
        // clicked.
        previewTable.setDefaultHeaderRenderer( new TableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                Button button = new Button( value.toString() );
                button.setStyleName( AdHocStyle.buttonInTableHeader.getName() );
                button.setEnabled( false );
                return button;
            }
        } );

        previewTable.setStyleName( AdHocStyle.tableUpload.getName() );
        
        previewTable.setWidth(new Extent(99, Extent.PERCENT));
        return previewTable;
    }
    
    private class ApplyListener implements ActionListener
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            // Comparing the source tells the OK button apart from the selectors, and the outcome
            // decides both the request properties and what the response handler does.
            final boolean fromOk = e.getSource() == okButton;
            // Assumes showResult has run, since delimiterSelect and csvProps are only set there.
            csvProps.setSeparator( ((DelimiterItem)delimiterSelect.getSelectedItem()).getDelimiter2().getDelimiter() );
            csvProps.setEncoding( encodingSelect.getSelectedItem().toString() );
            List<ColumnDescription> cols = csvProps.getColumns();
            // Names are copied back by row index, up to the smaller of the column count and the
            // number of rendered fields; blank or whitespace-only text keeps the existing name,
            // and other text is trimmed, so " Total " becomes "Total".
            for( int i = 0; i < Math.min( cols.size(), nameFields.size() ); i++ )
            {
                TextField tf = nameFields.get( i );
                String s = tf.getText();
                if( s != null && s.trim().length() > 0 )
                    cols.get( i ).setName( s.trim() );
            }
            for( int i = 0; i < Math.min( cols.size(), patternFields.size() ); i++ )
            {
                SelectField sf = patternFields.get( i );
                if( sf != null )
                    cols.get( i ).setUsePattern( sf.getSelectedIndex() );
            }
            // A refresh request carries the REQUEST_REFRESH status under the KEY_UPLOAD_LIMIT key;
            // the OK request carries no properties map.
            Map props = null;
            if( !fromOk )
            {
                props = new HashMap();
                props.put( "KEY_UPLOAD_LIMIT", new XMLSerializableString( AHConstants.UploadStatus.REQUEST_REFRESH.name() ) );
            }
            Request req = new Request( AHCommand.DataUpload, new Page( PageType.CSVData, csvProps, null ), props );
            controller.sendRequest( req, new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    IResponse res = (IResponse)e.getSource();

                    // For a refresh, the response's properties replace csvProps and a new table
                    // model is built. The selectors are then set again, because the server may
                    // return a different separator or encoding from the one the user chose.
                    if( !fromOk )
                    {
                        csvProps = (CSVPropsVO)res.getCurrentPage().getUserChoices();
                        previewTable.setModel( new ColumnTableModel( csvProps ) );
                        delimiterSelect.setSelectedItem( findDelimiterItem( csvProps.getSeparator() ) );
                        encodingSelect.setSelectedItem( csvProps.getEncoding() );
                    }
                    else
                    {
                        // After OK the dialog is closed first, and then the workspace is told to
                        // show a page.
                        userClose();
                        controller.showPage( null, true );
                    }

                }
            }, AHCommand.DataUpload.name(), false );

        }
    }

    //*********************************************************************************
    // Helfer
    //*********************************************************************************
    /**Klasse für eine Spaltenbeschreibung in der Table*/
    private class ColumnTableModel extends DefaultTableModel
    {

        /**
         * Each table row is one ColumnDescription of the uploaded file; the list is taken from the
         * CSV properties, not copied.
         */
        private List<ColumnDescription> columns;

        /**
         * True once any column has a pattern list, and this adds a third table column.
         */
        private boolean hasPatterns;

        public ColumnTableModel( CSVPropsVO csv )
        {
            this.columns = csv.getColumns();

            if( columns != null )
            {
                for( ColumnDescription cd : columns )
                {
                    if( cd.getPatterns() != null )
                    {
                        hasPatterns = true;
                        break;
                    }
                }
            }
        }

        @Override
        public int getRowCount()
        {
            return columns != null ? columns.size() : 0;
        }

        @Override
        public int getColumnCount()
        {
            // Two columns (type and name) are shown, plus a third when any column has patterns.
            return hasPatterns ? 3 : 2;
        }

        @Override
        public Object getValueAt( int column, int row )
        {
            // The whole ColumnDescription is returned for every column of a row, and the renderer
            // picked by column class decides which part of it is displayed.
            if( row >= 0 && columns != null && row < columns.size() )
            {
                return columns.get( row );
            }
            else
            {
                return null;
            }
        }

        @Override
        public Class<?> getColumnClass( int column )
        {
            switch( column )
            {
                case 0:
                    return Integer.class;
                case 1:
                    return String.class;
                default:
                    return Date.class;
            }
        }

        @Override
        public String getColumnName( int column )
        {
            switch( column )
            {
                case 0:
                    return messages.getMsg( "store.upload.type" );
                case 1:
                    return messages.getMsg( "store.upload.name" );
                default:
                    return messages.getMsg( "store.upload.dateFormat" );
            }
        }
    }

    /** zum Auswählen der Spaltennamen des hochgeladenen CSV*/
    private class ColumnNameRenderer implements TableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent( Table table, final Object value, int column, final int row )
        {
            TextField t = new TextField();
            t.setText( ((ColumnDescription)value).getName() );
            t.setEnabled( true );
            t.setWidth( new Extent( 99, Extent.PERCENT ) );
            t.addActionListener( new ActionListener()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Pressing Enter in a name field moves focus to the next row's field, for
                    // example from row 2 to row 3; after the last row, no field is found and focus
                    // goes to the OK button.
                    TextField tf = nameFields.get( row + 1 );
                    if( tf != null )
                        ApplicationInstance.getActive().setFocusedComponent( tf );
                    else
                        ApplicationInstance.getActive().setFocusedComponent( okButton );
                }
            } );
            // Registering the field here lets ApplyListener read the edited name back by row index
            // when it sends a request.
            nameFields.put( row, t );

            return t;
        }
    }

    /** zur Anzeige des Spaltentyps des hochgeladenen CSV */
    private class ColumnTypeRenderer implements TableCellRenderer
    {

        @Override
        public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
        {

            ColumnDescription column2 = (ColumnDescription)value;
            int type = column2.getType();

            // The icon comes from ColumnDragList and the label text from the message key
            // "type.adhoc.nr" followed by the numeric type.
            ImageReference ref = ColumnDragList.getTypeIcon( type );
            Label l = new Label( messages.getMsg( "type.adhoc.nr" + type ), ref );
            l.setIconTextMargin( new Extent( 5 ) );
            l.setStyleName( "plain" );

            Column c = new Column();
            c.setInsets( new Insets( 5, 0, 5, 0 ) );
            c.add( l );
            return c;
        }
    }

    /** Klasse für Envelope-Items für den Delimiter des CSV */
    private class DelimiterItem
    {

        /**
         * Wraps a DELIMITER constant so the SelectField can show a localized label while the
         * listeners can still recover the delimiter character.
         */
        private final CSVPropsVO.DELIMITER delimiter;

        /**
         * @param d represents the DELIMITER 
         */
        public DelimiterItem( CSVPropsVO.DELIMITER d )
        {
            this.delimiter = d;
        }

        public CSVPropsVO.DELIMITER getDelimiter2()
        {
            return delimiter;
        }

        @Override
        public String toString()
        {
            // The SelectField displays this text, looked up under "delimiter." followed by the
            // constant's name.
            return messages.getMsg( "delimiter." + delimiter.name() );
        }
    }
}
