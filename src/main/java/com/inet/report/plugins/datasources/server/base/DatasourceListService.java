package com.inet.report.plugins.datasources.server.base;

import com.inet.report.plugins.datasources.server.data.GetDatasourceListRequestData;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListResponseData;

import java.io.IOException;

/**
 * The datasource list for the web API handlers: reads the list request from the JSON body of the http request
 * ({@link #readRequest}) and returns the datasources matching its filter.
 */
public class DatasourceListService extends JsonRequestHandler<GetDatasourceListRequestData, GetDatasourceListResponseData>
{

    /**
     * Returns the data sources matching the filter of the request, sorted by title.
     *
     * @param request the request data
     * @return the matching data sources
     * @throws IOException thrown on reading errors
     * @see DatasourceListHandler#getDatasourceList(GetDatasourceListRequestData)
     */
    public GetDatasourceListResponseData getDatasourceList( GetDatasourceListRequestData request ) throws IOException
    {
        return new DatasourceListHandler().getDatasourceList( request );
    }
}
