package com.inet.adhoc.io;

import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.List;
import java.util.Locale;

/**
 * Creates the requests that an ad hoc client sends to the ad hoc server.
 */
public interface IRequestFactory {

    /**
     * @param locale the locale of the client, null for the default locale
     * @return the request that starts a session and asks for the first page
     */
    IRequest createInitRequest( Locale locale );

    /**
     * @param pageToBeShown the page to show next
     * @param currentPageType the page the user is on
     * @param pageData the choices of the user on the current page
     * @param preview true to ask only which pages are available
     * @return the request for a page
     */
    IRequest createPageRequest( PageType pageToBeShown, PageType currentPageType, VO pageData, boolean preview );

    /**
     * @param tablesource the table source whose details are asked for
     * @param existingTablesources the table sources already chosen
     * @return the request for the details of a table source
     */
    IRequest createTablesourceDetailRequest( TableSourceVO tablesource, List<TableSourceVO> existingTablesources );

    /**
     * @param methodName the viewer method to call
     * @param selectedRenderData the index of the render data
     * @param parameters the parameters of the method
     * @return the request for the viewer
     */
    IRequest createViewerRequest( String methodName, int selectedRenderData, XMLSerializable... parameters );

    /**
     * @return the request for the current data sources
     */
    IRequest createUpdateDatsourcesRequest();

    /**
     * @param pageTypeToBeReloaded the page to reload
     * @return the request that reloads a page
     */
    IRequest createReloadRequest( PageType pageTypeToBeReloaded );
}
