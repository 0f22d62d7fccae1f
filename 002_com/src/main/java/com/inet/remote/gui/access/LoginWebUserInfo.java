/*
 * Implements master-password login. transferClientLoginData serves the login page for plain page
 * requests, or the error page when no master password is configured. It answers POST, serviceId or
 * java2 viewer requests with a fixed 403 HTML body. transferFormularLoginData checks the submitted
 * "inputPassword" against the stored password and, on success, records "Administrator" as the user
 * name. isSystemAdministrator is true exactly while a name is recorded, and both methods re-read
 * the login configuration through LoginData when they need it.
 */
package com.inet.remote.gui.access;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.RequestErrorHandler;
import com.inet.shared.servlet.ContextPathRequestWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginWebUserInfo implements RemoteWebUserInfo {

    /**
     * Null means nobody is logged in. Within this class, only transferFormularLoginData sets it.
     */
    private String webUserName = null;

    @Override
    public String getWebUserName() {
        return webUserName;
    }

    @Override
    public boolean isWebUserInRole(String role) {
        // No roles are granted here; administrator status is reported only through
        // isSystemAdministrator.
        return false;
    }

    @Override
    public boolean isSystemAdministrator() {
        return webUserName != null;
    }

    @Override
    public void requestLoginData(HttpServletRequest request, HttpServletResponse response, Properties properties,
                                 RequestErrorHandler errorHandler) {
        // Only the request and response are passed on; the properties and error handler are not
        // consulted.
        transferClientLoginData(request, response);
    }

    @Override
    public void setLoginDelay(boolean delay) {
        // ignore

    }

    @Override
    public boolean transferClientLoginData(HttpServletRequest request, HttpServletResponse response) {
        // inLogin is never changed, so the method returns false in both branches.
        boolean inLogin = false;
        boolean isPOST = "POST".equals(request.getMethod());
        boolean hasServiceId = request.getParameter("serviceId") != null;
        boolean isViewerRequest = "java2".equals(request.getParameter("viewer"));

        // A page is served only when the request is not a POST, has no serviceId parameter and
        // does not ask for the java2 viewer. For example, a GET with viewer=java2 receives the 403
        // response.
        if (!isPOST && !hasServiceId && !isViewerRequest) {
            // show the login page, or the error page if no master password was configured
            String path = "/login";

            // The configuration is read again on each page request, so a password configured since
            // the last request is taken into account.
            LoginData loginData = LoginData.getLoginData();
            loginData.readLoginInformation();
            if (!loginData.isPasswordSet()) {
                path = "/loginerror";
            }
            // The request is wrapped only if it is not already a ContextPathRequestWrapper; an
            // existing wrapper is used as is.
            if (!(request instanceof ContextPathRequestWrapper)) {
                request = new ContextPathRequestWrapper(request);
            }
            Map<String, String> values = new HashMap<>();
            // base_path is the server base URL plus the effective context path plus "/remote/",
            // and it is handed to the served page as a template value.
            values.put("base_path",
                    ContextPathRequestWrapper.getServerBaseUrl(request)
                            + ContextPathRequestWrapper.getEffectiveContextPath(request) + "/remote/");
            AngularServlet.serveResource(request, response, path, values);
        } else {
            try {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setContentType("text/html");

                String MSG = "<html><head><title>Unauthorized</title></head><body><h1>403 Forbidden (Master password authentication required)</h1><p>You are not allowed to access this content. Please log in again.</p></body></html>";
                // The content length is taken from the UTF-8 byte count, so it matches exactly
                // what is written.
                byte[] ret = MSG.getBytes("UTF-8");
                response.setContentLength(ret.length);
                ServletOutputStream out = response.getOutputStream();
                out.write(ret);
                out.flush();
            } catch (IOException e) {
                // A write failure is only logged, and the method still returns false.
                BaseUtils.printStackTrace(e);
            }

        }
        return inLogin;
    }

    @Override
    public boolean transferFormularLoginData(HttpServletRequest request, HttpServletResponse response) {
        boolean correctPassword = true;
        String passwordField = "inputPassword";
        String password = request.getParameter(passwordField);

        // A missing password, or one shorter than 8 characters after trimming, is rejected without
        // reading the configuration. "  abc1234 " trims to 8 characters and is checked, but the
        // untrimmed value is what gets compared.
        if (password != null && password.trim().length() >= 8) {
            LoginData loginData = LoginData.getLoginData();
            loginData.readLoginInformation();
            // With no configured password the method returns false without changing webUserName
            // and without logging.
            if (!loginData.isPasswordSet()) {
                return false;
            }
            correctPassword = loginData.isCorrectPassword(password);
            if (correctPassword) {
                webUserName = "Administrator";
            } else {
                // A wrong password also clears any earlier successful login on this object.
                webUserName = null;
                BaseUtils.info("Login via Master Password failed! Wrong Password! Host: " + request.getRemoteHost());
            }
        } else {
            correctPassword = false;
            BaseUtils.info("Login via Master Password failed! Wrong Password! Host: " + request.getRemoteHost());
        }
        return correctPassword;
    }

}
