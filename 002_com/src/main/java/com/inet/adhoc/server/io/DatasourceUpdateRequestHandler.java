/*
 * Handles a request to refresh the data sources: it fetches the full data source list and stores
 * it as page data on the session's data source page when that page exists. It then answers with an
 * OK marker and a copy of the list, both placed in the request's own property map.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.handler.DatasourcePageHandler;

import java.util.HashMap;

/**
 * Reloads all data sources, sets them to the data source page and returns them in the response.
 */
public class DatasourceUpdateRequestHandler implements RequestHandler {
    private final ISessionData session;

    public DatasourceUpdateRequestHandler( ISessionData session ){
        this.session = session;
    }

    @Override
    public IResponse handleRequest( IRequest request ) {
        HashMap<String, XMLSerializable> properties = request.getProperties();
        VOList allDatasourceVOs = DatasourcePageHandler.getAllDatasourceVOs(request.isRemoteDesignerRequest() );
        Page datasourcePage = session.getPage(PageType.Datasource);
        if(datasourcePage != null){
            // Without a data source page in the session, the list is only returned in the
            // properties, and the response carries a null page.
            datasourcePage.setPageData(allDatasourceVOs);
        }
        properties.put( "KEY_RESPONSE", new XMLSerializableString( "VALUE_RESPONSE_OK" ) );
        // a copy of the updated data sources is sent with the response
        properties.put( "KEY_REQUEST_UPDATED_DATASOURCES", allDatasourceVOs.copy() );
        return new Response( session.getAvailablePageTypes(), datasourcePage, session.getEnabledPageTypes(), properties );
    }
}
