/*
 * Serves static resources through a servlet. Each request sets the message locale from the request
 * and gathers the request properties, including server data. It then stores the servlet path plus
 * path info, without the leading slash, under "report", and passes everything to the shared
 * resource handler.
 */
package com.inet.report;

import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.util.ServletConfigLoader;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  A servlet for delivering static ressources like images, HMTL-pages, JSP,..
 *  as a Servlet (using the ServletOuputStream).
 */

public class StaticServlet extends HttpServlet {

    /**
     * Services a request from the browser.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        LocalizedMessages.setLocaleFromRequest(req);
        Properties requestProps = ServletConfigLoader.getRequestProperties(req);
        ServletConfigLoader.putRequestServer(req, requestProps);
        String pathInfo = req.getPathInfo();
        // Missing path info is treated as "/", so servlet path "/images" yields "images/" rather
        // than failing.
        if (pathInfo == null) {
            pathInfo = "/";
        }
        String path = req.getServletPath() + pathInfo;
        requestProps.put("report", path.substring(1));
        ReportRequestHandler.serveResource(this, req, res, requestProps);
    }

}
