/*
 * Returns the details of one datasource whose GUID comes from the request path. It also carries
 * the validate sub-handler for that GUID. handle puts the GUID into an otherwise empty
 * DatasourceData and turns it into a temporary datasource configuration. It then converts that
 * configuration into the DatasourceWebAPIEntry returned to the caller. Nothing is saved.
 */
package com.inet.report.plugins.datasources.server.webapi.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceData;
import com.inet.report.plugins.datasources.server.webapi.model.DatasourceWebAPIEntry;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Handles all requests that work with {@link DatasourceConfiguration}s instances
 *
 */
@Tag(name = "Datasources", description = "Operations for managing datasources")
public class DatasourceGuidHandler extends RequestHandlerWithGUIDPathToken<Void, DatasourceWebAPIEntry> {

    /**
     * The name passed to the base GUID handler identifies this entry point within the datasources
     * extension.
     */
    public DatasourceGuidHandler() {
        super("datasource");
        // Registering the validate handler here nests it below this handler, so it receives the
        // same GUID as its parent path token.
        registerRequestHandler(new DatasourceValidateHandler());
    }

    @Override
    public String getHelpPageKey() {
        return "datasources.api.guid";
    }

    /**
     * Returns the datasource with the given ID
     *
     * @param request the http request
     * @param response the http response
     * @param entity ignored
     * @param guid the datasource id
     * @param pathInfo ignored
     * @return the datasource
     * @throws IOException if an I/O error occurs
     */
    @Override
    @Operation(summary = "Get datasource details by GUID",
               description = "Retrieves detailed information about a specific datasource identified by its GUID")
    @ApiResponse(responseCode = "200", description = "Successfully retrieved datasource details",
                 content = @Content(mediaType = "application/json", schema = @Schema(implementation = DatasourceWebAPIEntry.class)))
    public DatasourceWebAPIEntry handle(HttpServletRequest request, HttpServletResponse response, @Nullable Void entity,
                                        @Parameter(description = "GUID of the datasource to retrieve", required = true) @Nullable GUID guid,
                                        boolean pathInfo) throws IOException {
        // Only the ID is set on fresh data, so the configuration built below comes from the
        // datasource stored under that GUID rather than from request content.
        DatasourceData datasourceData = new DatasourceData();
        datasourceData.setDatasourceId(guid);
        // A temporary configuration is enough because the result is only converted to the web API
        // model, never stored. The argument passed is null.
        return DatasourceWebAPIEntry.fromDatasource(datasourceData.asTempDatasourceConfiguration(null));
    }
}
