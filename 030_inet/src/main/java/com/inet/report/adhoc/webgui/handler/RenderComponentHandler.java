package com.inet.report.adhoc.webgui.handler;

import com.inet.annotations.JsonData;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.AdHocServerApi;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.RenderListener;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.handler.data.RenderComponentRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Service method, that renders the given component and pushes the output to the client.
 *
 */
public class RenderComponentHandler extends ServiceMethod<RenderComponentRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.rendercomponent";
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
    public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, RenderComponentRequest object)
            throws IOException {
        return renderComponent(request, response, (RenderComponentRequest)object);
    }

    /**
     * Renders the ad hoc component on server side. The result will be pushed to the client via a websocket.
     *
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param renderRequest the data of the render component data
     * @return always null
     * @throws IOException if a websocket request error occurs
     */
    public Void renderComponent(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                RenderComponentRequest renderRequest) throws IOException {
        final String clientId = renderRequest.getClientId();
        final String theme = renderRequest.getTheme();
        final GUID componentId = renderRequest.getComponentId();
        final String type = renderRequest.getComponentType();
        final Map<String, String> properties = renderRequest.getProperties();
        // The limit is at least 1000, plus 1000 more when more data is requested. Limit 200
        // without more data gives 1000, and limit 1500 with more data gives 2500.
        final int limit = Math.max(renderRequest.getLimit(), 1000) + (renderRequest.isMoreData() ? 1000 : 0);
        // All output reaches the client through websocket events addressed to clientId. The HTTP
        // response carries nothing.
        RenderListener renderListener = new RenderListener() {

            @Override
            public void onResult( final @Nonnull String result, boolean isPartial) {

                // Push the rendered output to the client
                RenderResult renderResult = new RenderResult(componentId, result, limit, isPartial);
                WebSocketEventHandler.getInstance().sendEvent(clientId,
                        () -> new WebSocketEventData("adhoc.render.result", renderResult));
            }

            @Override
            public void onProgress( final double progress ) {

                // Push the progress to the client
                RenderProgress renderProgress = new RenderProgress(componentId, progress);
                WebSocketEventHandler.getInstance().sendEvent(clientId,
                        () -> new WebSocketEventData("adhoc.render.progress", renderProgress));
            }

            @Override
            public void onError( final @Nonnull Throwable ex ) {

                RenderError renderError;
                // A validation failure is logged only at debug level. Its key is sent as the
                // control key, so the client can relate the error to a control.
                if (ex instanceof ValidationException) {
                    // That is still a user caused error
                    AdHocServerPlugin.LOGGER.debug(ex);
                    String message = ex.getMessage();
                    // RenderError requires a non-null message, so a missing one becomes an empty
                    // string.
                    if (message == null) {
                        message = "";
                    }
                    renderError = new RenderError(componentId, ((ValidationException)ex).getKey(), message);
                } else {
                    // Other failures are logged as errors and sent without a control key, with a
                    // user-friendly message.
                    AdHocServerPlugin.LOGGER.error(ex);
                    String message = StringFunctions.getUserFriendlyErrorMessage(ex);
                    renderError = new RenderError(componentId, null, message);
                }

                // Push the error to the client
                WebSocketEventHandler.getInstance().sendEvent(clientId,
                        () -> new WebSocketEventData("adhoc.render.error", renderError));
            }
        };

        // Failures while building the definition or starting the render go through onError.
        // Synchronous and reported errors therefore reach the client the same way, and the method
        // still returns null.
        try {
            // Do the rendering on server side
            AdHocDefinition adHocDefinition = ComponentSettings.toServerModel(componentId, type, properties, true);
            AdHocServerApi.RENDERER.renderAsHTML(adHocDefinition, theme, limit, renderListener);
        } catch (Throwable ex) {
            renderListener.onError(ex);
        }
        return null;
    }

    /**
     * A class that contains the result of an render progress.
     */
    @JsonData
    public static class RenderProgress {

        private GUID componentId;
        private double progress;

        /**
         * Constructs a new {@link RenderProgress}
         */
        public RenderProgress(GUID componentId, double progress) {
            this.componentId = componentId;
            this.progress = progress;
        }

    }

    /**
     * A class that contains the error of an render process.
     */
    @JsonData
    public static class RenderError {

        private GUID componentId;
        private String controlKey;
        @Nonnull
        private String errorMessage;

        /**
         * Constructs a new {@link RenderError}
         */
        public RenderError(GUID componentId, String controlKey, @Nonnull String errorMessage) {
            this.componentId = componentId;
            this.controlKey = controlKey;
            this.errorMessage = errorMessage;
        }

    }

    /**
     * A class that contains the rendered HTML output of an ad hoc component and information which elements were not rendered.
     */
    @JsonData
    public static class RenderResult {

        private GUID componentId;
        @Nonnull
        private String componentHTML;

        private int limit;

        private boolean partial;

        /**
         * Constructs a new {@link RenderResult}
         */
        public RenderResult(GUID componentId, @Nonnull String componentHTML, int limit, boolean partial) {
            this.componentId = componentId;
            this.componentHTML = componentHTML;
            this.limit = limit;
            this.partial = partial;
        }

    }

}
