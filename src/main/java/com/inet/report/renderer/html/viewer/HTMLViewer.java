package com.inet.report.renderer.html.viewer;

import com.inet.annotations.PublicApi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This API creates a html viewer as byte array that can be written to the {@link OutputStream} of a {@link HttpServletResponse}.
 */
@PublicApi
public interface HTMLViewer {

    /**
     * ConfigKey for registered scripts.
     */
    public static final String HTMLVIEWER_SCRIPTS = "htmlviewer.js";
    /**
     * ConfigKey for registered style sheets.
     */
    public static final String THEME_APP_KEY = "htmlviewer.styles.css";

    /**
     * Creates the HTML viewer data and sends it to the OutputStream. If no data could be created nothing will be
     * send.
     *
     * @param request the servlet API parameter
     * @param response the servlet API parameter
     * @param out a OutputStream to write the html data
     * @param viewerSettings properties to modify the HTML Viewer client side.
     * @throws IOException when there is a network or file problem
     */
    public void sendHtmlViewer( HttpServletRequest request, HttpServletResponse response, OutputStream out,
                                Properties viewerSettings ) throws IOException;
}
