package com.inet.report.plugins.datasources.server.base;

import com.inet.lib.json.Json;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListRequestData;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;

/**
 * The datasource list for the web API handlers: reads the list request from the body of the http request and returns
 * the datasources matching its filter.
 */
public class DatasourceListService extends DatasourceListHandler
{

    /**
     * Reads the list request from the JSON body of the request.
     *
     * @param request the http request
     * @return the request data, an empty one for an empty body
     * @throws IOException if the body can not be read
     */
    public GetDatasourceListRequestData readRequest( HttpServletRequest request ) throws IOException
    {
        try( InputStream in = request.getInputStream() )
        {
            GetDatasourceListRequestData data = new Json().fromJson( in, GetDatasourceListRequestData.class );
            return data != null ? data : new GetDatasourceListRequestData();
        }
    }
}
