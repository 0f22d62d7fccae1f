/*
 * Handles "/logout" requests. When the request data asks for a logout, the session's "WebUserInfo"
 * attribute is removed and the session is invalidated. In every case the reply carries the server
 * base URL plus the effective context path as the redirect target.
 */
package com.inet.remote.gui.access;

import com.inet.shared.servlet.ContextPathRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Handled the request to logout.
 */
public class LogoutRequestHandler extends AngularServlet<LogoutRequestData> {

    /**
     * Creates a new request handler.
     */
    public LogoutRequestHandler() {
        super("/logout");
    }

    @Override
    public Object handle(HttpServletRequest req, HttpServletResponse resp, LogoutRequestData requestData) {
        if (requestData.isLogout()) {
            // getSession(true) creates a session if none exists, so the session is never null
            // here.
            HttpSession session = req.getSession(true);

            session.removeAttribute("WebUserInfo");
            session.invalidate();
        }

        // The redirect target is built even when no logout was requested, for example the base URL
        // followed by "/app".
        return new LogoutResponseData(ContextPathRequestWrapper.getServerBaseUrl(req)
                + ContextPathRequestWrapper.getEffectiveContextPath(req));
    }
}
