/*
 * Deletes a stored layout chosen on the Report page and, on success, clears the session's report
 * selection; every other outcome gets an error response.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.model.NumberVO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.LayoutCache.SessionLayouts;

/**
 * Removes a stored session on demand.
 */
public class RemoveSettingsHandler implements RequestHandler {

    private final SessionLayouts layoutCache;
    private final ISessionData session;

    /**
     * Creates a new handler.
     * @param layoutCache the cache for the layouts
     * @param session the session data of the client
     */
    public RemoveSettingsHandler(SessionLayouts layoutCache, ISessionData session) {
        this.layoutCache = layoutCache;
        this.session = session;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResponse handleRequest(IRequest request) throws ResponseException {
        // Only a Report page can name a stored layout, and its user choices must be a NumberVO;
        // any other or missing current page falls through to the error response.
        if (request.getCurrentPage() != null && request.getCurrentPage().getPageType() == PageType.Report) {
            NumberVO vo = (NumberVO)request.getCurrentPage().getUserChoices();
            int id = vo.getNumber().intValue();
            // Removal is attempted only when getLayoutID maps the number to a different id, and
            // the session is reset only when remove returns true. For example, id 5 with
            // getLayoutID(5) == 5 skips remove and yields the error.
            if (layoutCache.getLayoutID(id) != id && layoutCache.remove(id)) {
                session.setChosenReportType(0);
                session.getPage(PageType.Report).setUserChoices(null);
                return new Response();
            }
        }
        return new ErrorResponse(request, "The stored session could not be removed.");
    }

}
