/*
 * Reloads the list of all data sources, stores it as the data of the session's Datasource page
 * when that page exists, and returns it in the response properties with an OK marker.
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
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.handler.DatasourcePageHandler;

import java.util.HashMap;

/**
 * The <code>UpdatedDatasourcesHandler</code> returns a copy of available
 * datasources.
 */

public class UpdatedDatasourcesHandler implements RequestHandler2 {

    /** The session to use */
    private final ServerSession server;

    /**
     * @param server the server
     */
    public UpdatedDatasourcesHandler(ServerSession server) {
        this.server = server;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IResponse handleRequest(IRequest req) {

        final HashMap<String, XMLSerializable> props = req.getProperties();

        // get updated vo's
        final VOList updatedDatasourceVOs =
            DatasourcePageHandler.getAllDatasourceVOs(req.isRemoteDesignerRequest());

        // update page
        final Page page = server.getPage(PageType.Datasource);
        // Without a Datasource page the session is left as is, and the response carries a null
        // page.
        if (page != null) {
            page.setPageData(updatedDatasourceVOs);
        }

        props.put(
            "KEY_RESPONSE",
            new XMLSerializableString("VALUE_RESPONSE_OK"));
        // The property holds the result of copy(), while the session page keeps the list just
        // loaded.
        props.put(
            "KEY_REQUEST_UPDATED_DATASOURCES",
            updatedDatasourceVOs.copy());

        return new Response(
            server.getAvailablePageTypes(), page, server.getEnabledPageTypes(), props);
    }
}
