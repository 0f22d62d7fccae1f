package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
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
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.cache.impl.upload.UploadData;
import com.inet.adhoc.server.cache.impl.userstore.UserStoreException;
import com.inet.adhoc.server.io.transfer.PageLoadException;
import com.inet.adhoc.server.io.transfer.PageTransferManager;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.TransferException;
import com.inet.adhoc.server.model.DataViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Request handler for processing the CSV data and setting up the data upload dialog.
 */
public class DataUploadHandler implements RequestHandler
{

    private final LayoutCache.SessionLayouts cache;

    private final PageTransferManager pageTransferer;

    private final TransferContext transferContext;

    private final ISessionData sessionData;

    /**
     * Creates a new handler for processing the CSV data and setting up the data upload
     * dialog.
     * 
     * @param cache the session layout cache storing the upload data
     * @param sessionData session currently used
     * @param pageTransferer used for the transfer of the page data
     * @param transferContext the context used for the page transfer
     */
    public DataUploadHandler( final LayoutCache.SessionLayouts cache,
                              final ISessionData sessionData,
                              final PageTransferManager pageTransferer,
                              final TransferContext transferContext )
    {
        this.cache = cache;
        this.sessionData = sessionData;
        this.pageTransferer = pageTransferer;
        this.transferContext = transferContext;
    }

    /**
     * Processes the DataUpload page and updates the CSVPropsVO and the upload data
     * in the cache.
     * The data fields and datatypes are used to fill the DataViewVO. The DataView page
     * is updated with the new DataViewVO.
     * <p>
     * After the analyzing some corrections may be necessary. These corrections could be used
     * for a new analyzing.
     * In this case the request object contains the RequestProperty: KEY_UPLOAD_LIMIT = XMLSerializableString(REQUEST_REFRESH)
     * </p>
     * 
     * @param request send from client and contains the client informations
     * @return the response.
     * @throws ResponseException not used
     * @see com.inet.adhoc.server.io.RequestHandler#handleRequest(com.inet.adhoc.io.IRequest)
     */
    @Override
    public IResponse handleRequest( final IRequest request )
        throws ResponseException
    {
        Page currentPage = request.getCurrentPage();
        // Only CSVData pages are handled here. A missing page or any other page type makes this
        // handler return null.
        if( currentPage != null && currentPage.getPageType() == PageType.CSVData )
        {
            if( currentPage.getUserChoices() instanceof CSVPropsVO )
            {
                CSVPropsVO csvProps = (CSVPropsVO)currentPage.getUserChoices();
                UploadData upload = null;

                // KEY_UPLOAD_LIMIT is true if the client user request to analyse the data with the current changes in the userchoices
                boolean requestRefresh = false;
                // KEY_UPLOAD_LIMIT is true if the the analysing of the data must be finished (data preview)
                boolean setCompleteUpload = false;
                HashMap properties = request.getProperties();
                if( properties != null )
                {
                    XMLSerializable keyUploadLimit = (XMLSerializable)properties.get( "KEY_UPLOAD_LIMIT" );
                    if( keyUploadLimit instanceof XMLSerializableString )
                    {
                        // Both flags come from the same string value, so at most one of them is
                        // true. A property that is absent, or not a string, leaves both false.
                        requestRefresh = AHConstants.UploadStatus.REQUEST_REFRESH.name().equals(
                                                                                     ((XMLSerializableString)keyUploadLimit).getValue() );
                        setCompleteUpload = AHConstants.UploadStatus.COMPLETE.name().equals(
                                                                                 ((XMLSerializableString)keyUploadLimit).getValue() );

                    }
                }

                byte[] rawData;

                if( setCompleteUpload )
                {
                    rawData = csvProps.getCsvData();
                    if( rawData == null )
                    {
                        upload = cache.getUpload();
                        rawData = upload.getRawData();
                    }
                }
                else if( csvProps.getCsvData() != null )
                {
                    rawData = csvProps.getCsvData();
                }
                else
                {
                    // With neither completion nor new bytes in the request, the data comes from
                    // the upload cached by an earlier analyse-only pass. That pass stored the raw
                    // bytes through buildUploadData with populateRows false.
                    upload = cache.getUpload();
                    rawData = upload.getRawData();
                }

                // check data
                if( rawData.length == 0 )
                {
                    return new ErrorResponse( request, null, ErrorCodes.errorUserUploadFailed, sessionData.getUserLocale() );
                }

                // if the upload is not to be completed and new data or a refresh was requested, the data is only
                // analysed and the settings are returned to the client for a confirmation or correction.
                boolean doAnalyseOnly = !setCompleteUpload && (csvProps.getCsvData() != null || requestRefresh);

                AHConstants.UploadStatus status;
                if( doAnalyseOnly )
                {
                    try
                    {
                        // Passing false keeps the raw bytes in the upload, so a later refresh or
                        // completion can read them from the cache again.
                        upload = buildUploadData( csvProps, rawData, upload, false );
                        cache.storeUpload( upload );
                    }
                    catch( UserStoreException e )
                    {
                        // The analysis is not cached on failure. The error carries the store's
                        // code and parameters.
                        return new ErrorResponse( request, e.getCause(), e.getErrorCode(), sessionData.getUserLocale(), e.getParams() );
                    }

                    // send answer to the user
                    status = AHConstants.UploadStatus.PLEASE_CONFIRM;
                }
                else
                {
                    // now reset the DataView page and fill it with the new data view
                    upload = buildUploadData( csvProps, rawData, upload, true );

                    DataViewVO dataView = createDataView( upload.getFieldNames(), upload.getValueTypes(),
                                                          upload.getName() );
                    upload.setDataView( dataView );

                    try
                    {
                        // update the cache data
                        cache.storeUpload( upload );
                        // update the dataview
                        Page dataViewPage = sessionData.getPage( PageType.DataView );
                        if( dataViewPage != null )
                        {
                            // Clearing the page data first makes prepare and init rebuild the
                            // DataView page from scratch. The new data view is applied only after
                            // that.
                            dataViewPage.setPageData( null );
                            try
                            {
                                pageTransferer.preparePage( dataViewPage, transferContext,
                                                            request.isRemoteDesignerRequest() );
                                pageTransferer.initPage( dataViewPage, transferContext, request.isRemoteDesignerRequest() );
                                pageTransferer.applyChangesToPage( dataViewPage, upload.getDataView(), transferContext );
                                dataViewPage.setUserChoices( upload.getDataView() );
                            }
                            catch( TransferException e )
                            {
                                return new ErrorResponse( request, e.getCause(), e.getErrorCode(), sessionData.getUserLocale() );
                            }
                            catch( PageLoadException e )
                            {
                                return new ErrorResponse( request, e.getCause() );
                            }
                        }
                    }
                    catch( UserStoreException e )
                    {
                        return new ErrorResponse( request, e.getCause(), e.getErrorCode(), sessionData.getUserLocale(), e.getParams() );
                    }
                    status = AHConstants.UploadStatus.COMPLETE;
                }

                // When the request did not ask for completion, the detected encoding, separator
                // and columns go back on a copy of the current page. The status says whether the
                // client must confirm (PLEASE_CONFIRM) or the upload is done (COMPLETE).
                if( !setCompleteUpload )
                {
                    // create response
                    // fill/update the CSVPropsVO
                    csvProps.setEncoding( upload.getEncoding() );
                    csvProps.setSeparator( upload.getSeparator() );
                    csvProps.setColumns( Arrays.asList( upload.getColumns() ) );

                    HashMap responseProps = new HashMap();
                    responseProps.put( "KEY_UPLOAD_LIMIT", new XMLSerializableString(
                                                                                                status.name() ) );

                    // The copy then carries no raw bytes back to the client. A following request
                    // without bytes reads the cached upload instead.
                    csvProps.setCsvData( null );
                    return new Response( null, currentPage.copy(), null, responseProps );

                }
                else
                {
                    // Completion moves the client to the DataView page, using the session's
                    // available and enabled page types.
                    return new Response( sessionData.getAvailablePageTypes(), sessionData.getPage( PageType.DataView ),
                                         sessionData.getEnabledPageTypes(), new HashMap() );
                }
            }

            // clear the stored upload
            try
            {
                // User choices that are not CSVPropsVO discard any stored upload. A failure to
                // clear is ignored, and the client is still told COMPLETE.
                cache.storeUpload( (UploadData)null );
            }
            catch( UserStoreException e )
            {
                // ignored
            }
            HashMap responseProps = new HashMap();
            responseProps.put( "KEY_UPLOAD_LIMIT", new XMLSerializableString( 
                                                                                         AHConstants.UploadStatus.COMPLETE.name() ) );
            return new Response( null, currentPage.copy(), null, responseProps );
        }
        else
        {
            return null;
        }
    }

    /**
     * Builds/updates the upload data
     * 
     * @param csvProps the DataUpload page userchoices
     * @param rawData the raw csv data
     * @param upload the upload data to fill, or null to create a new one
     * @param populateRows indicates to populate the upload rows with the CSV data
     * @return the filled upload data
     */
    private UploadData buildUploadData( CSVPropsVO csvProps, byte[] rawData, UploadData upload, boolean populateRows )
    {
        // encoding not given -> default encoding
        String csvEncoding = csvProps.getEncoding() != null ? csvProps.getEncoding() : "UTF-8";

        // An explicit separator of 0 makes the analyser detect the delimiter. The detected or
        // given value is then stored.
        Analyser analyser = createAnalyser( rawData, csvEncoding, csvProps.getSeparator(), csvProps.getUsedDatePatterns() );
        //Prepare upload data
        if( upload == null )
        {
            upload = new UploadData();
        }
        upload.setEncoding( csvEncoding );
        upload.setSeparator( analyser.getDelimiter() );
        // convert the analyse results to column descriptions
        String[] columnNames = analyser.getHeaders();
        int[] valueTypes = analyser.getColumnTypes();
        List<ColumnDescription> columns = new ArrayList<ColumnDescription>();
        List<ColumnDescription> existingColumns = csvProps.getColumns();
        for( int i = 0; i < columnNames.length; i++ )
        {
            ColumnDescription column = new ColumnDescription();

            // Column names the client already has win by position, so renamed columns survive a
            // re-analysis. Types always come from the new analysis. For example, 2 existing
            // columns against 3 detected keep the 2 old names plus the third detected header, and
            // extra existing entries are ignored.
            if( existingColumns != null && existingColumns.size() > i )
            {
                column.setName( existingColumns.get( i ).getName() );
            }
            else
            {
                column.setName( columnNames[i] );
            }
            column.setType( valueTypes[i] );
            columns.add( column );
        }

        upload.setColumns( columns.toArray( new ColumnDescription[columns.size()] ) );

        // A null name leaves any name already in the reused upload unchanged.
        if( csvProps.getName() != null )
        {
            upload.setName( csvProps.getName() );
        }

        if( populateRows )
        {
            upload.setRawData( (byte[])null );
            // add the rows to the upload data if required
            if( analyser.getRows() != null )
            {
                // The rows are stored only when the analyser produced any. Otherwise the rows set
                // earlier stay as they were.
                upload.setRows( analyser.getRows().toArray( new Object[0][0] ) );
            }
        }
        else
        {
            upload.setRawData( rawData );
        }
        return upload;
    }

    private Analyser createAnalyser( byte[] rawData, String csvEncoding, char csvDelimiter, String[] usedDatePattern )
    {
        Analyser analyser;
        // a delimiter of 0 lets the analyser detect the delimiter
        if( csvDelimiter != 0 )
        {
            analyser = new Analyser( rawData, sessionData.getUserLocale(), csvEncoding,
                                     csvDelimiter, usedDatePattern );
        }
        else
        {
            analyser = new Analyser( rawData, sessionData.getUserLocale(), csvEncoding );
        }
        return analyser;
    }

    /**
     * Create the DataViewVO for the CSV-Upload
     *
     * @param columns The List of column names
     * @param fieldTypes the datatypes of the fields. This data types must be fit to the columns
     * @param name The name of the DataViewVO, a default name is used if it is null or blank
     * @return The DataViewVO
     */
    public DataViewVO createDataView( String[] columns, int[] fieldTypes, String name )
    {
        // Callers must pass two non-null arrays of equal length. Each index pairs a name with its
        // type, so {"a","b"} with two types gives two "csv" fields in that order.
        if( columns == null )
            throw new IllegalArgumentException( "Parameter 'columns' is null." );
        if( fieldTypes == null )
            throw new IllegalArgumentException( "Parameter 'fieldTypes' is null." );
        if( columns.length != fieldTypes.length )
            throw new IllegalArgumentException(
                                                "The count of column names is not equal to the count of column value types" );
        // Prepare dataView
        DataViewVO dataViewVO = null;
        // A null, empty or whitespace-only name falls back to the fixed default name.
        if( name == null || name.trim().length() <= 0 )
        {
            name = "UserDataViewName";
        }
        dataViewVO = new DataViewModel( name, "UserDataViewDescription" );
        List<FieldVO> fieldList = new ArrayList<FieldVO>( columns.length );
        for( int i = 0; i < columns.length; i++ )
        {
            fieldList.add( new FieldVO( columns[i], "csv", fieldTypes[i] ) );
        }
        dataViewVO.setFields( fieldList );
        return dataViewVO;
    }

}
