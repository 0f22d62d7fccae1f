package com.inet.report.plugins.datasources.server.handler;

import com.inet.report.plugins.datasources.server.base.DatasourceValidator;
import com.inet.report.plugins.datasources.server.data.SaveOrValidateDatasourceRequestData;
import com.inet.report.plugins.datasources.server.data.ValidateResponseData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Service method that is used to build the response data when a datasource is validated.
 *
 */
public class ValidateDatasourceHandler extends BaseServiceMethod<SaveOrValidateDatasourceRequestData, ValidateResponseData> {

    @Override
    public String getMethodName() {
        return "validate-datasource";
    }

    /**
     * Validates a datasource based on the given request data and returns ValidateResponseData once finished.
     *
     * @param httpServletRequest request
     * @param httpServletResponse response
     * @param data request data
     * @return response data
     * @throws IOException casued by HttpServletResponse
     */
    public ValidateResponseData validate(@Nonnull HttpServletRequest httpServletRequest,
                                         @Nonnull HttpServletResponse httpServletResponse,
                                         SaveOrValidateDatasourceRequestData data)
            throws IOException {
        // A new validator is created per call, so no state is shared between requests.
        return new DatasourceValidator().validate(data);
    }

    @Override
    public ValidateResponseData invoke(@Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse, SaveOrValidateDatasourceRequestData data)
            throws IOException {
        // The untyped argument must be a SaveOrValidateDatasourceRequestData, the same type used
        // by the save handler.
        return validate(httpServletRequest, httpServletResponse, data);
    }

}
