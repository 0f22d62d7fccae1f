package com.inet.adhoc.server.io;

import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ColumnDescription;
import com.inet.adhoc.base.model.DataViewVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.csvdata.Analyser;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache.LayoutSession;
import com.inet.adhoc.server.cache.impl.upload.UploadData;
import com.inet.adhoc.server.cache.impl.userstore.StorageException;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.TransferDispatcher;
import com.inet.adhoc.server.io.transfer.TransferException;
import com.inet.adhoc.server.io.transfer.WrappedTransferException;
import com.inet.adhoc.server.model.DataView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Handles requests of the CSV data page.
 */
public class CsvUploadRequestHandler implements RequestHandler2
{

    private final LayoutSession dataStore;

    private final ServerSession session;

    private final TransferDispatcher pageTransfer;

    private final TransferContext reportHolder;

    /**
     * Create a new RequestHandler.
     * 
     * @param dataStore the store
     * @param session the session
     * @param pageTransfer the page transfer
     * @param reportHolder the report holder
     */
    public CsvUploadRequestHandler( LayoutSession dataStore, ServerSession session, TransferDispatcher pageTransfer,
            TransferContext reportHolder )
    {
        this.dataStore = dataStore;
        this.session = session;
        this.pageTransfer = pageTransfer;
        this.reportHolder = reportHolder;
    }

    /**
     * Returns null when the current page is not the CSV data page. Otherwise it runs one step of
     * the upload wizard, chosen by the KEY_UPLOAD_LIMIT status and by whether the user choices
     * still carry CSV bytes.
     */
    @Override
    public IResponse handleRequest( IRequest request ) throws ResponseException
    {

        Page page = request.getCurrentPage();

        if( page == null || page.getPageType() != PageType.CSVData )
        {
            return null;
        }

        // Without CSV properties there is nothing to analyze. The staged upload is dropped and the
        // page is echoed back as COMPLETE, so the client leaves the upload flow.
        if( !( page.getUserChoices() instanceof CSVPropsVO ) )
        {
            try
            {
                // Passing null clears whatever the upload store held for this session.
                dataStore.uploadDocument( null );
            }
            catch( StorageException e )
            {
                // the response is sent anyway
            }
            HashMap<String, XMLSerializable> responseProperties = new HashMap<String, XMLSerializable>();
            responseProperties.put( "KEY_UPLOAD_LIMIT",
                    new XMLSerializableString( AHConstants.UploadStatus.COMPLETE.name() ) );
            return new Response( null, page.copy(), null, responseProperties );
        }

        // The cast is checked by the instanceof test above.
        CSVPropsVO props = (CSVPropsVO)page.getUserChoices();

        UploadData staged = null;

        // Refresh = true => the user wants to update the analyzed values
        // Complete = true => the complete selection was made
        boolean refresh = false;
        boolean complete = false;

        // A missing status or a status of any other type leaves both flags false, which is treated
        // like a fresh upload.
        if( request.getProperties() != null )
        {
            XMLSerializable value = (XMLSerializable)request.getProperties().get( "KEY_UPLOAD_LIMIT" );
            if( value instanceof XMLSerializableString )
            {
                // The two flags are mutually exclusive because each compares the same value
                // against a different status name.
                refresh = AHConstants.UploadStatus.REQUEST_REFRESH.name().equals( ( (XMLSerializableString)value ).getValue() );
                complete = AHConstants.UploadStatus.COMPLETE.name().equals( ( (XMLSerializableString)value ).getValue() );
            }
        }

        // The bytes come either from the request's user choices or from the upload store. Which
        // one depends on the step, as the branch comments explain.
        byte[] data;
        if( complete )
        {
            // complete = true => step 2 finished => data is in props
            data = props.getCsvData();
        }
        else
        {
            if( props.getCsvData() != null )
            {
                // refresh = true => step 1 refreshed => data is in props
                data = props.getCsvData();
            }
            else
            {
                // complete = false;
                // refresh = true => step 0.2 started => data is in upload store
                // complete = false;
                // refresh = false => step 0.1 started => data is in upload store
                staged = dataStore.getUpload();
                // The upload store is expected to hold an upload here. The result of getUpload()
                // is used without a null check.
                data = staged.getBytes();
            }
        }

        // An empty upload fails here, before any analyser is built, and the store is left
        // unchanged.
        if( data.length == 0 )
        {// can't analyze anything
            return new ErrorResponse( request, "Upload failed", true );
        }

        // Analyze the rows if the selection is complete or if new data without a refresh request is processed
        boolean analyze = complete || ( props.getCsvData() == null && !refresh );
        if( !analyze )
        {
            try
            {
                // store the raw data until the user confirms the settings
                staged = buildUploadData( props, data, staged, false );
                // The raw bytes are kept in the store, not the parsed rows, so a later refresh or
                // completion can re-analyze them with changed settings.
                dataStore.uploadDocument( staged );
                // ask the user to confirm the analyzed settings
                props.setEncoding( staged.getEncoding() );
                props.setSeparator( staged.getSeparator() );
                props.setColumns( Arrays.asList( staged.getColumns() ) );

                HashMap<String, XMLSerializable> responseProperties = new HashMap<String, XMLSerializable>();
                responseProperties.put( "KEY_UPLOAD_LIMIT", new XMLSerializableString(
                        AHConstants.UploadStatus.PLEASE_CONFIRM.name() ) );
                // The bytes are cleared after building the staged data so the response page copy
                // does not send the file back to the client.
                props.setCsvData( null );
                return new Response( null, page.copy(), null, responseProperties );
            }
            catch( StorageException e )
            {
                return new ErrorResponse( request, "Upload failed", true );
            }
        }

        // Rows are persisted and the raw bytes are dropped from the staged data, as
        // buildUploadData does when persistRows is true.
        staged = buildUploadData( props, data, staged, true );

        // The data view is derived from the staged columns, so it must be built after
        // buildUploadData has set the column names and types.
        staged.setDataView( createDataView( staged.getFieldNames(), staged.getColumnTypes(), staged.getName() ) );

        // store the data and the new data view
        try
        {
            // The store must hold the new data before the DataView page is rebuilt from it.
            dataStore.uploadDocument( staged );

            Page targetPage = session.getPage( PageType.DataView );
            if( targetPage != null )
            {
                // set changes and clear the page cache
                // reset old page data
                targetPage.setPageData( null );
                try
                {
                    pageTransfer.initPage( targetPage, reportHolder, request.isRemoteDesignerRequest() );
                    pageTransfer.applyChangesToPage( targetPage, staged.getDataView(), reportHolder );
                    // The new data view becomes the page's selection, so the DataView page shows
                    // the uploaded fields as chosen.
                    targetPage.setUserChoices( staged.getDataView() );
                }
                catch( TransferException e )
                {
                    return new ErrorResponse( request, e.getCause(), e.getErrorCode(), session.getUserLocale() );
                }
                catch( WrappedTransferException e )
                {
                    return new ErrorResponse( request, e.getCause() );
                }
            }
        }
        catch( StorageException e )
        {
            return new ErrorResponse( request, "Upload failed", true );
        }

        // On the first pass the analyzed settings are sent back with COMPLETE so the client can
        // show them. Once the selection is complete, the client is moved on to the DataView page
        // with the full page lists.
        if( !complete )
        {
            // response with the analyzed settings
            props.setEncoding( staged.getEncoding() );
            props.setSeparator( staged.getSeparator() );
            props.setColumns( Arrays.asList( staged.getColumns() ) );

            HashMap<String, XMLSerializable> responseProperties = new HashMap<String, XMLSerializable>();
            responseProperties.put( "KEY_UPLOAD_LIMIT",
                    new XMLSerializableString( AHConstants.UploadStatus.COMPLETE.name() ) );

            // don't return the data in the response
            props.setCsvData( null );

            return new Response( null, page.copy(), null, responseProperties );
        }
        else
        {
            // response with new data for step 2, step 0.2
            return new Response( session.getAvailablePageTypes(), session.getPage( PageType.DataView ),
                    session.getEnabledPageTypes(), new HashMap<String, XMLSerializable>() );
        }
    }

    /**
     * 
     * @param props The CSV user choices. The name and column names are preserved.
     * @param data The CSV data
     * @param staged The stored upload data which is preserved (name/value mappings), if existing.
     * @param persistRows true to persist the analyzed rows, false to persist the data.
     * @return A new or updated upload data.
     */
    private UploadData buildUploadData( CSVPropsVO props, byte[] data, UploadData staged, boolean persistRows )
    {
        // UTF-8 is used when the user has not chosen an encoding. The chosen encoding is also
        // written to the staged data, so a later pass decodes the bytes the same way.
        String encoding = props.getEncoding() != null ? props.getEncoding() : "UTF-8";
        Analyser a = createAnalyser( data, encoding, props.getSeparator(), props.getUsedDatePatterns() );
        // An existing staged upload is updated in place, keeping the values it already holds. Only
        // the fields set below are replaced.
        if( staged == null )
        {
            staged = new UploadData();
        }
        staged.setEncoding( encoding );
        staged.setSeparator( a.getDelimiter() );
        final String[] columnNames = a.getHeaders();
        final int[] columnTypes = a.getColumnTypes();

        List<ColumnDescription> columns = new ArrayList<ColumnDescription>();
        final List<ColumnDescription> presetColumns = props.getColumns();
        // Column names the user has already edited win by position. Detected headers fill only
        // positions past the end of the preset list. For example, 2 preset names and 4 detected
        // columns give 2 kept names and 2 detected ones.
        for( int i = 0; i < columnNames.length; i++ )
        {
            ColumnDescription column = new ColumnDescription();
            if( presetColumns != null && presetColumns.size() > i )
            {
                column.setName( presetColumns.get( i ).getName() );
            }
            else
            {
                column.setName( columnNames[i] );
            }
            // Types always come from the analyser, even when the name is preset.
            column.setType( columnTypes[i] );
            columns.add( column );
        }
        staged.setColumns( columns.toArray( new ColumnDescription[columns.size()] ) );
        // A null name keeps the name already on the staged data.
        if( props.getName() != null )
        {
            staged.setName( props.getName() );
        }
        if( !persistRows )
        {
            staged.setBytes( data );
        }
        else
        {
            staged.setBytes( (byte[])null );
            // With no parsed rows the staged values are left as they were.
            if( a.getRows() != null )
            {
                staged.setValues( a.getRows().toArray( new Object[0][0] ) );
            }
        }
        return staged;
    }

    /**
     * A separator of 0 means none was chosen, so the analyser detects the delimiter itself.
     */
    private Analyser createAnalyser( byte[] data, String encoding, char separator, String[] usedDatePatterns )
    {
        Analyser a;
        if( separator != 0 )
        {
            a = new Analyser( data, session.getUserLocale(), encoding, separator, usedDatePatterns );
        }
        else
        {
            a = new Analyser( data, session.getUserLocale(), encoding );
        }
        return a;
    }

    /**
     * Generate a {@link DataViewVO} based on the columns and the fieldTypes of the CSV data.
     * 
     * @param columns Array of the column names
     * @param fieldTypes Array of the corresponding field types
     * @param viewName preserves a name - if null or empty, 'UserDataViewName' is taken.
     * @return New DataViewVO
     */
    public DataViewVO createDataView( String[] columns, int[] fieldTypes, String viewName )
    {
        if( columns == null )
        {
            throw new IllegalArgumentException( "Parameter 'columns' is null." );
        }
        if( fieldTypes == null )
        {
            throw new IllegalArgumentException( "Parameter 'fieldTypes' is null." );
        }
        if( columns.length != fieldTypes.length )
        {
            throw new IllegalArgumentException( "The count of column names is not equal to the count of column value types" );
        }
        DataViewVO dataView = null;

        // A blank name, such as one of only spaces, also falls back to the default name.
        if( viewName == null || viewName.trim().length() <= 0 )
        {
            viewName = "UserDataViewName";
        }
        dataView = new DataView( viewName, "UserDataViewDescription" );
        List<FieldVO> fields = new ArrayList<FieldVO>( columns.length );
        for( int i = 0; i < columns.length; i++ )
        {
            // Each field is bound to the "csv" source with the type at the same index as its name.
            fields.add( new FieldVO( columns[i], "csv", fieldTypes[i] ) );
        }
        dataView.setFields( fields );
        return dataView;
    }

}
