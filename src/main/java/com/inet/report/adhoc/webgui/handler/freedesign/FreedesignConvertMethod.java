package com.inet.report.adhoc.webgui.handler.freedesign;

import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.designer.DesignerSessionManager;
import com.inet.report.adhoc.designer.ReportRenderingUpdate;
import com.inet.report.adhoc.webgui.handler.data.AdHocReportDescription;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignConvertRequest;
import com.inet.report.adhoc.webgui.handler.freedesign.data.FreedesignSessionResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts an AdHoc report into a new Free Design editor session.
 * If the request contains a report description, the session is created by converting
 * that description; otherwise an empty session is created. The server responds with
 * the session ID and the full document state.
 */
public class FreedesignConvertMethod extends ServiceMethod<FreedesignConvertRequest, FreedesignSessionResponse> {

    /**
     * Creates a new session, either by converting the supplied report description
     * or by starting an empty one, and returns the resulting session ID and document
     * state.
     *
     * @param req     the current HTTP request
     * @param resp    the current HTTP response
     * @param request the convert request, optionally containing the report to convert
     * @return the session ID and full document state
     * @throws IOException if an I/O error occurs
     */
    public FreedesignSessionResponse convert(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable FreedesignConvertRequest request) throws IOException {

        // Only the client ID is required. A missing report is not an error and leads to an empty
        // session.
        String clientId = request == null ? null : request.getClientId();
        if (clientId == null || clientId.isEmpty()) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.freedesign.error.invalidrequest"));
        }
        DesignerSessionManager manager = DesignerSessionManager.getInstance();
        AdHocReportDescription report = request == null ? null : request.getReport();

        // The new session is bound to the given client ID. Both branches return the ID that is
        // then used to fetch the initial state.
        String sessionId = (report != null)
                ? manager.createSessionFromAdHoc(clientId, report)
                : manager.createNewEmptySession(clientId);

        // The full state is sent so the client can render the new session without another round
        // trip.
        ReportRenderingUpdate tree = manager.getFullResult(sessionId);
        return new FreedesignSessionResponse(sessionId, tree);
    }

    @Override
    public String getMethodName() {
        return "adhoc.freedesign.convert";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public FreedesignSessionResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable FreedesignConvertRequest data) throws IOException {
        return convert(req, resp, data);
    }
}
