package com.inet.report.plugins.datasources.server.webapi.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.report.plugins.datasources.server.base.DatasourceValidator;
import com.inet.report.plugins.datasources.server.data.SaveOrValidateDatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.ValidateResponseData;
import com.inet.report.plugins.datasources.server.data.datasource.DatasourceData;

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
 * Handles request to validate a single {@link DatasourceConfiguration} instance by ID.
 *
 */
@Tag(name = "Datasources", description = "Operations for managing datasources")
public class DatasourceValidateHandler extends RequestHandler.WithParentPathToken<Void, ValidateResponseData, GUID> {

    /**
     * Registered as a child of the GUID handler, so the GUID in the parent path token arrives as
     * the guid parameter.
     */
    public DatasourceValidateHandler() {
        super("validate");
    }

    @Override
    public String getHelpPageKey() {
        return "datasources.api.guid.validate";
    }

    /**
     * Validates a datasource by its ID
     *
     * @param request the http request
     * @param response the http response
     * @param entity ignored
     * @param guid the datasource id
     * @param pathInfo ignored
     * @return the validation result for the given datasource
     * @throws IOException if an I/O error occurs
     */
    @Override
    @Operation(summary = "Validate a datasource",
               description = "Validates a datasource configuration identified by its GUID")
    @ApiResponse(responseCode = "200", description = "Validation result",
                 content = @Content(mediaType = "application/json", schema = @Schema(implementation = ValidateResponseData.class)))
    public ValidateResponseData handle(HttpServletRequest request, HttpServletResponse response, @Nullable Void entity,
                                       @Parameter(description = "GUID of the datasource to validate", required = true) @Nullable GUID guid,
                                       boolean pathInfo) throws IOException {
        DatasourceValidator validator = new DatasourceValidator();

        // validate the stored datasource with an empty datasource data
        SaveOrValidateDatasourceRequestData data = new SaveOrValidateDatasourceRequestData();
        // An empty DatasourceData is set together with the source id, so validation runs on the
        // stored datasource without applying any client changes.
        data.setDatasourceData(new DatasourceData());
        // The guid may be null; it is passed to the validator unchecked.
        data.setSourceDatasourceId(guid);
        return validator.validate(data);
    }
}
