package com.inet.adhoc.server.io;

import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache;

/**
 * RemoveSessionHandler is a {@link RequestHandler2} that removes a stored session selected on the report page.
 */
public class RemoveSessionHandler implements RequestHandler2
{

    private final LayoutCache.LayoutSession sessionStore;

    private final ServerSession reportSession;

    /**
     * Constructor
     *
     * @param sessionStore
     *            the stored session
     * @param reportSession
     *            The latest session.
     */
    public RemoveSessionHandler( LayoutCache.LayoutSession sessionStore, ServerSession reportSession )
    {
        this.sessionStore = sessionStore;
        this.reportSession = reportSession;
    }

    /**
     * Removes the stored session whose index is the user choice of the report page.
     *
     * @param request
     *            the request with the report page as current page
     * @return an empty response on success, otherwise an error response
     */
    public IResponse handleRequest( IRequest request ) throws ResponseException
    {
        // Only a request made from the report page carries a stored-session index as its user
        // choices; any other page falls through to the error response.
        if ( request.getCurrentPage() != null && request.getCurrentPage().getPageType() == PageType.Report )
        {
            int index = ( (NumberVO)request.getCurrentPage().getUserChoices() ).getNumber().intValue();
            // The removal is attempted only when the store maps the index to a different layout
            // ID; when getLayoutID returns the index itself, nothing is removed and the error
            // response is returned.
            if ( sessionStore.getLayoutID( index ) != index && sessionStore.remove( index ) )
            {
                // The removed session may be the one the report page points at, so the history
                // count is reset to 0 and the report selection is cleared.
                reportSession.setHistoryCount( 0 );
                reportSession.getPage( PageType.Report ).setUserChoices( null ); // do not use a removed report by
                                                                                 // default
                return new Response();
            }
        }
        return new ErrorResponse( request, "The stored session could not be removed." );
    }

}
