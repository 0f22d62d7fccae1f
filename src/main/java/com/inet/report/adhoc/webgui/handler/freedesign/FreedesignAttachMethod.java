package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportRenderingUpdate;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignAttachRequest;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignSessionResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Attaches an existing designer session to the requesting client and returns the full
 * document state.
 */
public class FreedesignAttachMethod extends ServiceMethod<FreedesignAttachRequest, FreedesignSessionResponse> {

    /**
     * Verifies that both the client ID and session ID are provided, registers the client
     * for the session, and returns the full document state. If the session is no longer
     * known, a session expired error is thrown.
     *
     * @param req     the current HTTP request
     * @param resp    the current HTTP response
     * @param request the attach request containing the client ID and session ID
     * @return the session ID and full document state
     */
    public FreedesignSessionResponse attach(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable FreedesignAttachRequest request) {
        // Both IDs are checked before the session manager is touched, so a malformed request never
        // registers anything. A null request is reported the same way as a missing client ID.
        String clientId = request == null ? null : request.getClientId();
        if (clientId == null || clientId.isEmpty()) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        String sessionId = request == null ? null : request.getSessionId();
        if (sessionId == null || sessionId.isEmpty()) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }

        // Registering the client comes before reading the result, so the returned state belongs to
        // a session this client is now attached to.
        DesignerSessionManager manager = DesignerSessionManager.getInstance();
        try {
            manager.registerClient(clientId, sessionId);
        } catch (IllegalArgumentException e) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.sessionexpired"));
        }
        ReportRenderingUpdate tree = manager.getFullResult(sessionId);
        return new FreedesignSessionResponse(sessionId, tree);
    }

    @Override
    public String getMethodName() {
        return "adhoc.freedesign.attach";
    }

    @Override
    public short getMethodType() {
        // Same method type as the other Free Design service methods in this package.
        return 1;
    }

    @Override
    public FreedesignSessionResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable FreedesignAttachRequest data) throws IOException {
        return attach(req, resp, data);
    }
}
