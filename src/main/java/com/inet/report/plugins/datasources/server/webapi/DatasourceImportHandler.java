package com.inet.report.plugins.datasources.server.webapi;

import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.report.plugins.datasources.server.base.DatasourceImporter;
import com.inet.report.plugins.datasources.server.data.DatasourcesAsListResponseData;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for the import of datasources
 *
 */
@Tag(name = "Datasources", description = "Operations for managing datasources")
public class DatasourceImportHandler extends RequestHandler<Void, Void> {

    /**
     * Registers this handler under the path token "import", which becomes part of the endpoint
     * URL.
     */
    public DatasourceImportHandler() {
        super("import");
    }

    @Override
    public String getHelpPageKey() {
        return "datasources.api.import";
    }

    /**
     * Imports datasources from the uploaded files
     *
     * @param request the http request
     * @param response the http response
     * @param entity ignored
     * @param pathInfo if true, no import is performed and an empty list is written
     * @return null
     * @throws IOException when the input stream can not be read
     */
    @Override
    @Operation(summary = "Import datasources", description = "Import datasources from a properties or zip file")
    @RequestBody(required = true,
            content = {@Content(mediaType = "application/zip"),
                    @Content(mediaType = "application/x-properties")})
    @ApiResponse(responseCode = "200", description = "Successfully imported datasources",
                 content = @Content(mediaType = "application/json", schema = @Schema(implementation = DatasourcesAsListResponseData.class)))
    public Void handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                       @Nullable Void entity, boolean pathInfo) throws IOException {
        // Default result is an empty list, so a JSON array is written even when no import runs.
        DatasourcesAsListResponseData importerDatasources = new DatasourcesAsListResponseData(Collections.emptyList());
        // When pathInfo is true the upload is not read at all and the response is an empty JSON
        // array.
        if (!pathInfo) {
            DatasourceImporter datasourceImporter = new DatasourceImporter();
            importerDatasources = datasourceImporter.importDatasources(request);
        }
        // Only the datasource list is serialized, not the wrapper object, so clients receive a
        // bare array.
        ResponseWriter.json(response, importerDatasources.getDatasources());
        return null;
    }

}
