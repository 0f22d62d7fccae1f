package com.inet.report.remoteprinting;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Servlet of the remote printing module, also holding the permission for remote printing
 */
public class RemotePrintingPermissions extends AngularApplicationServlet {

    /**
     * Permission to use remote printing
     */
    public static final Permission PERMISSION = SystemPermissionManager.add("remote_printing", "reports", null, 5800,
        false, RemotePrintingPlugin.class);

    /**
     * Constructor
     */
    public RemotePrintingPermissions() {
        // The servlet is mounted at the module path "/serverprint", the same path PrintingModule
        // reports.
        super(RemotePrintingPlugin.MODULE_PATH);
    }

    /**
     * Serves the module page or a static resource of the module.
     *
     * @param req Request from the user
     * @param resp Response from thw server
     * @param path Path from which the request is called
     * @param querryParams querry params
     * @throws IOException if a I/O Excepetion occours
     */
    @Override
    public void handleGet(HttpServletRequest req, HttpServletResponse resp, String path,
                          HashMap<String, String> querryParams) throws IOException {
        // A null, blank or "/" path serves the module page. The trimmed form is used only for this
        // test.
        if (path == null || path.trim().isEmpty() || path.trim().equals("/")) {
            ModuleMetaData metadata = new ModuleMetaData(getPath(), getClass().getResource(
                "/com/inet/report/remoteprinting/resources/index.html"));
            metadata.setName(RemotePrintingPlugin.CLIENT_MSG.getMsg("remoteprinting.title"));
            metadata.addJsPath("remoteprinting.js");
            AngularContentService.serveTemplate(req, resp, null, metadata);
        } else {
            // Any other path is looked up under the module's resources folder as given, untrimmed.
            AngularContentService.serveStaticContent(req, resp, getClass().getResource(
                "/com/inet/report/remoteprinting/resources/" + path), getPath(), false);
        }
    }

}
