/*
 * Answers a web API list request with the datasources that DatasourceListService returns for the
 * request's filter data. handle reads that data from the body, falling back to default request
 * data when the body is missing or not valid JSON. It then converts each service entry into the
 * DatasourceWebAPIListEntry model, whose list the handler returns as its result.
 */
package com.inet.report.plugins.datasources.server.webapi;

import com.inet.lib.json.JsonException;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.report.plugins.datasources.server.base.DatasourceListService;
import com.inet.report.plugins.datasources.server.data.GetDatasourceListRequestData;
import com.inet.report.plugins.datasources.server.webapi.model.DatasourceWebAPIListEntry;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Handler to list all available datasources
 *
 */
@Tag(name = "Datasources", description = "Operations for managing datasources")
public class DatasourceListHandler extends RequestHandler<Void, List<DatasourceWebAPIListEntry>> {

    /**
     * The name passed to the base handler identifies this list endpoint among the handlers the
     * datasources extension registers.
     */
    public DatasourceListHandler() {
        super("list");
    }

    @Override
    public String getHelpPageKey() {
        return "datasources.api.list";
    }

    /**
     * Returns a list of all available datasources
     *
     * @param request the http request
     * @param response the http response
     * @param entity ignored
     * @param pathInfo ignored
     * @return a list with all available datasources
     * @throws IOException when the input stream can not be read
     */
    @Override
    @Operation(summary = "List all available datasources",
               description = "Returns a list of all datasources that are available to the current user")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved datasource list",
                 content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = DatasourceWebAPIListEntry.class))))
    public List<DatasourceWebAPIListEntry> handle(@Nullable HttpServletRequest request, @Nullable HttpServletResponse response,
                                                  @Nullable Void entity, boolean pathInfo) throws IOException {
        // A fresh service is created per call, so no state is shared between requests.
        DatasourceListService dataSourceListHandler = new DatasourceListService();
        // Default data is assigned first so the fallback below has a value to keep.
        GetDatasourceListRequestData requestData = new GetDatasourceListRequestData();
        try {
            // An EOFException (no body) or a JsonException (malformed body) is swallowed, and the
            // default request data is used instead. Other IOExceptions still propagate to the
            // caller.
            requestData = dataSourceListHandler.readRequest(request);
        } catch (EOFException | JsonException e) {
            // Use an empty GetDatasourceListRequestData
        }
        // Each service entry is mapped one by one through DatasourceWebAPIListEntry.from, keeping
        // the service's order. An empty service result gives an empty list, not null.
        return dataSourceListHandler.getDatasourceList(requestData).getDataEntries().stream().map(e -> DatasourceWebAPIListEntry.from(e)).collect(Collectors.toList());
    }

}
