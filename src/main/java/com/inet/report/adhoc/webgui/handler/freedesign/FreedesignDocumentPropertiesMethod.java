package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.error.ErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportDesignerSession;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignDocumentPropertiesRequest;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignPropertiesResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the document-level properties. The response contains the groups, the values
 * converted to the UI model and the mixed states.
 */
public class FreedesignDocumentPropertiesMethod extends ServiceMethod<FreedesignDocumentPropertiesRequest, FreedesignPropertiesResponse> {

    /**
     * Retrieves the document properties for the requested UI complexity.
     * Returns an expiry response if the session is no longer active; throws a client
     * error if the request is malformed.
     *
     * @param req     the current HTTP request
     * @param resp    the current HTTP response
     * @param request the request object containing the session ID and UI complexity
     * @return the properties, or an expiry response
     */
    public FreedesignPropertiesResponse getDocumentProperties(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable FreedesignDocumentPropertiesRequest request) {
        // Only a missing session ID is a client error. An unknown ID is answered with the expiry
        // response instead.
        if (request == null || StringFunctions.isEmpty(request.getSessionId())) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        String sessionId = request.getSessionId();

        // an unknown session is answered with the expiry response
        ReportDesignerSession session;
        try {
            // Unlike the attach method, an unknown session is not an error here. It only returns a
            // response flagged as expired.
            session = DesignerSessionManager.getInstance().get(sessionId);
        } catch (IllegalArgumentException e) {
            AdHocServerPlugin.LOGGER.debug(e);
            return new FreedesignPropertiesResponse(true);
        }

        Map<String, Object> values = new HashMap<>();
        // The groups are raw as the builder returns them and are passed through unchanged.
        List groups;
        HashSet<String> mixedStates;

        try {
            UIBuilder builder = session.createControlUI(request.getComplexity());
            groups = builder.getGroups();
            // The values start as the builder defaults in the server model and are then converted
            // in place to the UI model. The order matters, because the conversion reads the map it
            // rewrites.
            values.putAll(builder.getDefaultValues());
            builder.convertServerModelToUiModel(values);
            mixedStates = builder.getMixedStates();
        } catch (Throwable t) {
            // An expiry detected while the UI is built gives the same expiry response as an
            // unknown session. All other failures are rethrown.
            if (FreedesignSessionUtil.isSessionExpired(t)) {
                AdHocServerPlugin.LOGGER.debug(t);
                return new FreedesignPropertiesResponse(true);
            }
            throw ErrorCode.throwAny(t);
        }

        return new FreedesignPropertiesResponse(values, groups, mixedStates);
    }

    @Override
    public String getMethodName() {
        return "adhoc.freedesign.getdocumentproperties";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public FreedesignPropertiesResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable FreedesignDocumentPropertiesRequest data) throws IOException {
        return getDocumentProperties(req, resp, data);
    }
}
