/*
 * Refreshes the session page of the type named by the request and returns it along with the
 * available and enabled page types and some extra properties. When a report is selected, it first
 * checks the chosen layout and clears that selection if the check fails. It then has the page
 * transfer manager prepare and initialise the page, and filters the page that is sent back.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableInteger;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.handler.PageInfo;
import com.inet.adhoc.server.io.transfer.PageLoadException;
import com.inet.adhoc.server.io.transfer.PageTransferManager;
import com.inet.adhoc.server.io.transfer.TransferContext;
import com.inet.adhoc.server.io.transfer.TransferException;

import java.util.HashMap;

/**
 * IO handler for updating the current page.
 */
public class UpdatePageHandler implements RequestHandler {

    private final ISessionData session;

    private final TransferContext pageUpdater;

    private final PageTransferManager pageTransfer;

    /**
     * Creates a new handler.
     * @param session the session data of the client
     * @param pageUpdater the page updater
     * @param pageTransfer the page transfer
     */
    public UpdatePageHandler( ISessionData session , TransferContext pageUpdater, PageTransferManager pageTransfer)
    {
        this.session = session;
        this.pageUpdater = pageUpdater;
        this.pageTransfer = pageTransfer;

    }

    @Override
    public IResponse handleRequest( IRequest request ) throws ResponseException {
        // The request must carry a current page; its type selects which session page gets
        // refreshed.
        PageType pageType = request.getCurrentPage().getPageType();
        HashMap<String, XMLSerializable> properties = new HashMap<String, XMLSerializable>();
        Page response = null;

        Page page = session.getPage( pageType );
        try {
            // check the chosen layout if a report was selected
            if(pageUpdater.getUserChoices( PageType.Report ) != null ) {
                // An IllegalStateException from this check carries a message key, which is used
                // both to look up the localised text and to find the matching error code.
                pageUpdater.checkLayout( session.getChosenReportType(), null );
            }
        } catch( IllegalStateException e ) {
            // reset the report selection and return the error message
            session.getPage( PageType.Report ).setUserChoices( null );
            // Setting the chosen report type to 0 along with the Report choices means later
            // requests see no report selected.
            session.setChosenReportType( 0 );
            ErrorResponse errorResponse = new ErrorResponse(request, Msg.getMsg( session.getUserLocale(),e.getMessage()));
            ErrorCodes errorCode = ErrorCodes.getCodeByKey( e.getMessage() );
            // A key with no known error code leaves the response without one.
            if(errorCode != null)
            {
                errorResponse.setErrorCode( errorCode.getErrorCode() );
            }
            return errorResponse;
        }


        if( page != null ) {
            try {
                // preparePage runs before initPage on the same updater; a TransferException keeps
                // its error code, while a PageLoadException is rethrown as a ResponseException.
                pageTransfer.preparePage(page, pageUpdater, request.isRemoteDesignerRequest());
                pageTransfer.initPage(page, pageUpdater, request.isRemoteDesignerRequest());
            } catch (TransferException e) {
                return new ErrorResponse(request, e.getCause(), e.getErrorCode(), session.getUserLocale());
            } catch (PageLoadException e) {
                throw ResponseException.create(new ErrorResponse(request, e.getCause()));
            }
            // The ready-report and revision properties are added for every page except a Report
            // page without user choices.
            if(page.getPageType() != PageType.Report || page.getUserChoices() != null) {
                PageInfo info = pageUpdater.getPageHolder().getInfo();
                properties.put( "KEY_READY_REPORT", new XMLSerializableBoolean( info.isReadyReport()) ); //$NON-NLS-1$
                properties.put( "KEY_REVISION", new XMLSerializableInteger( Integer.toString( session.getRevision(false) ) )); //$NON-NLS-1$
            }
            response = page.copy();

        } else {
            // When the session has no page of this type, the Report page is sent instead, without
            // any preparation.
            response = session.getPage( PageType.Report ).copy();
        }

        // Runs in both branches, on the returned page and the property map, using the session
        // locale.
        pageTransfer.finalFilter(response, properties, session.getUserLocale());
        return new Response( session.getAvailablePageTypes(), response, session.getEnabledPageTypes(), properties  );
    }
}
