package com.inet.remote.gui;

import com.inet.adhoc.server.AHRequestHandlerFactory;
import com.inet.report.EngineInfo;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * The entry point of our reportserver web application.
 */
public class RemoteGuiServlet extends RemoteInterfaceServlet {

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        EngineInfo.initialize();
        try {
            // Touching the AdHoc factory at startup is optional; a LinkageError means the AdHoc
            // classes are missing and startup goes on without them.
            AHRequestHandlerFactory.getInstance(false, true);
        } catch (LinkageError e) {
            // AdHoc is not available
        }
    }
}
