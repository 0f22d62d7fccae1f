package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.handler.ReportState;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.TransferDispatcher;
import com.inet.adhoc.server.io.transfer.TransferException;
import com.inet.adhoc.server.io.transfer.WrappedTransferException;

import java.util.HashMap;

/**
 * PageRequestHandler is a {@link RequestHandler2} that answers a client's request for a page with the initialized page
 * of the server session.
 */
public class PageRequestHandler implements RequestHandler2
{

    private final ServerSession reportSession;

    private final TransferDispatcher pageTransferHandler;

    private final TransferContext pageUpdater;

    /**
     * Constructor
     *
     * @param reportSession
     *            The latest session.
     * @param pageUpdater
     *            the {@link TransferContext} giving access to the pages of the session
     * @param pageTransferHandler
     *            the {@link TransferDispatcher} used to initialize and filter the page
     */
    public PageRequestHandler( ServerSession reportSession, TransferContext pageUpdater,
            TransferDispatcher pageTransferHandler )
    {
        this.reportSession = reportSession;
        this.pageUpdater = pageUpdater;
        this.pageTransferHandler = pageTransferHandler;
    }

    /**
     * Handles the request and response and update the pages of the server session.
     *
     * @param request
     *            a request containing all information for server handling
     * @return the response with the changed page and the page list
     */
    public IResponse handleRequest( IRequest request ) throws ResponseException
    {
        PageType pageType = request.getCurrentPage().getPageType();
        HashMap additionalInfo = new HashMap();

        Page currentPage = reportSession.getPage( pageType );
        try
        {
            // The layout is checked only when the report page has a selection. A layout that has
            // been removed is signalled by an IllegalStateException whose message is an i18n key.
            if ( pageUpdater.getUserChoices( PageType.Report ) != null )
            {
                pageUpdater.checkLayout( reportSession.getHistoryCount(), null );
            }
        }
        catch ( IllegalStateException e )
        {
            // the selected layout is no longer available
            reportSession.getPage( PageType.Report ).setUserChoices( null ); // do not use a removed report by default
            reportSession.setHistoryCount( 0 );
            ErrorResponse errRequest =
                new ErrorResponse( request, Msg.getMsg( reportSession.getUserLocale(), e.getMessage() ) );
            // The exception message doubles as the error-code key, so the error code is attached
            // only when that key is a known code.
            ErrorCodes code = ErrorCodes.getCodeByKey( e.getMessage() );
            if ( code != null )
            {
                errRequest.setErrorCode( code.getErrorCode() );
            }
            return errRequest;
        }

        if ( currentPage != null )
        {
            try
            {
                pageTransferHandler.initPage( currentPage, pageUpdater, request.isRemoteDesignerRequest() );
            }
            catch ( TransferException e )
            {
                return new ErrorResponse( request, e.getCause(), e.getErrorCode(), reportSession.getUserLocale() );
            }
            catch ( WrappedTransferException e )
            {
                throw ResponseException.create( new ErrorResponse( request, e.getCause() ) );
            }

            // A report page without a selection has no current layout, so the ready state and
            // revision are added only for other pages or a selected report.
            if ( currentPage.getPageType() != PageType.Report || currentPage.getUserChoices() != null )
            {
                ReportState reportState = pageUpdater.getPageHolder().getInfo();
                additionalInfo.put( "KEY_READY_REPORT",
                                    new XMLSerializableBoolean( reportState.isReadyReport() ) );
                additionalInfo.put( "KEY_REVISION", new XMLSerializableInteger( Integer.toString( reportSession
                    .countPages( false ) ) ) );
            }
            // A copy is returned so that finalFilter and the response cannot change the page held
            // by the session.
            currentPage = currentPage.copy();
        }
        else
        {
            // An unknown page type falls back to a copy of the report page.
            currentPage = reportSession.getPage( PageType.Report ).copy();
        }
        pageTransferHandler.finalFilter( currentPage, additionalInfo, reportSession.getUserLocale() );
        return new Response( reportSession.getAvailablePageTypes(), currentPage, reportSession.getEnabledPageTypes(),
                             additionalInfo );
    }

}
