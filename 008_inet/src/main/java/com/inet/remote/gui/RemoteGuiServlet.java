package com.inet.remote.gui;

import com.inet.report.ReportConfig;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * This is the servlet endpoint for all requests to the Remote-Interface.
 */
public class RemoteGuiServlet extends RemoteInterfaceServlet {

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        super.init( config );
        ReportConfig.reloadConfiguration();
    }

}
