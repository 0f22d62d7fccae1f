package com.inet.report.adhoc.webgui.handler;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.handler.data.AdHocComponent;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Copies a adhoc component. The new ID will be set.
 */
public class CopyHandler extends ServiceMethod<CopyHandler.CopyRequest, CopyHandler.CopyResponse> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.copy";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CopyHandler.CopyResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                         @Nonnull CopyHandler.CopyRequest object) throws IOException {
        // The framework passes the deserialized CopyRequest as a plain Object.
        final CopyRequest copyRequest = object;
        return copyComponent(request, response, copyRequest);
    }

    /**
     * Performs copy operation for adhoc component.
     *
     * @param request {@link HttpServletRequest}
     * @param response the {@link HttpServletResponse}
     * @param copyRequest the data of the copy data
     * @return the data that is responded to the client
     * @throws IOException if a data request error occurs
     */
    public CopyResponse copyComponent(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                      @Nonnull CopyRequest copyRequest) throws IOException {
        // The properties are still in the UI form of the source type, so they are parsed with
        // oldType first. The new ID is applied here, so the copy never carries the source
        // component's ID.
        final AdHocDefinition definition =
                ComponentSettings.toServerModel(copyRequest.newID, copyRequest.oldType, copyRequest.properties, false);
        // Only after parsing can the definition be converted to the target type.
        final AdHocDefinition newDef = ComponentSettings.convertComponentType(definition, copyRequest.newType);

        final CopyResponse copyResponse = new CopyResponse();
        // The converted definition goes back to the UI form, so the client gets properties that
        // fit newType.
        final Map<String, String> clientModel = ComponentSettings.toUiModel(newDef);
        copyResponse.component = new AdHocComponent(copyRequest.newID, copyRequest.newType, clientModel);
        return copyResponse;
    }

    /**
     * The response of the client.
     */
    @JsonData
    static class CopyResponse {
        private AdHocComponent component;
    }

    /**
     * The request of the client.
     */
    @JsonData
    static class CopyRequest {
        /**
         * This holds the source component's UI properties, as produced for oldType.
         */
        private Map<String, String> properties;
        private GUID newID;
        private String oldType;
        private String newType;
    }
}
