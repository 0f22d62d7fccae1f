package com.inet.gwt.common.server;

import com.inet.report.SystemPermissionChecker;
import com.inet.report.config.structure.MsgAdmin;
import com.inet.report.permissions.WebUserInfoFactory;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that checks for each request if access is allowed for the requested module.
 */
public class ModuleAccessFilter {

    private ModuleLoader loader;

    /**
     * Create a new filter that uses the given loader to find the requested module.
     * 
     * @param loader the {@link ModuleLoader} implementation
     */
    public ModuleAccessFilter(ModuleLoader loader) {
        this.loader = loader;
    }

    /**
     * This is the logic for module access checks.
     * 
     * @param req information about the request
     * @param response the {@link HttpServletResponse}
     * @return true, if access to module is allowed, false otherwise
     * @throws IOException on communication error
     */
    public boolean checkAccess(HttpServletRequest req, HttpServletResponse response) throws IOException {
        IModule module = loader.findModule(req);
        // An unknown module is denied without writing anything; the caller must produce the
        // response.
        if (module == null) {
            return false;
        }
        // A module without a permission is open to every user.
        if (module.getPermission() != null) {
            if (!SystemPermissionChecker.checkAccess(WebUserInfoFactory.getSessionWebUserInfo(), module.getPermission())) {
                // The status must be set before the body is written, or it may be ignored.
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                ServletOutputStream stream = response.getOutputStream();
                String message = "Access to module '" + module.getName() + "' was denied, it requires the permission '"
                        + MsgAdmin.getInstance().getMsg(module.getPermission().getDisplayName()) + "'.";
                // Requests carrying a "serviceId" parameter get only the title, not HTML.
                String out = formatErrorMessage("403  Access denied", message, req.getParameterMap());
                // The bytes use the platform default charset.
                stream.write(out.getBytes());
                stream.close();
                return false;
            }
        }
        return true;
    }

    /**
     * Formats an error message with title and message text.
     * 
     * @param title the formatted header text
     * @param message the formatted message text
     * @param parameterMap the request parameters to determine if the message is send in HTML mode
     * @return the HTML encoded message, or only the title for service requests
     */
    public static String formatErrorMessage(String title, String message, Map<?, ?> parameterMap) {
        // Service requests get the bare title as plain text.
        if (parameterMap != null && parameterMap.containsKey("serviceId")) {
            return title;
        }
        // A null or empty message gives only the header, e.g. "<html><body><h1>403  Access
        // denied</h1></body></html>".
        String messageText = message == null || message.length() <= 0 ? "" : "<br>" + message;
        return "<html><body><h1>" + title + "</h1>" + messageText + "</body></html>";
    }
}
