package com.inet.gwt.common.server;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * A MiscellaneousServlet can be registered to receive raw http calls. It will be loaded by the MiscellaneousHandler.
 *
 */
public abstract class MiscHttpServlet extends HttpServlet {

    /**
     * check if it is responsible for this request
     *
     * @param request the request
     * @return if it is responsible
     */
    public abstract boolean isResponsible(HttpServletRequest request);

}
