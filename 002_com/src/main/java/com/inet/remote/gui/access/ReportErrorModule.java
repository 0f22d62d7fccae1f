package com.inet.remote.gui.access;

import com.inet.remote.gui.BaseModule;
import com.inet.report.permissions.Permission;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportErrorModule extends BaseModule
{
    /**
     *  Create a instance of the ReportError module that register the error servlet at the path "/reporterror".
     */
    public ReportErrorModule()
    {
        // Object as the type means POST bodies are ignored, and handle returns null, so POST gives
        // an empty response. The servlet only serves the error page used by sendError.
        addServlet( new AngularServlet<Object>( "/reporterror" )
        {
            @Override
            public Object handle( HttpServletRequest req, HttpServletResponse resp, Object param )
            {
                // Null means writeJson writes no body.
                return null;
            }
        } );
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getName()
     */
    @Override
    public String getName()
    {
        return "ReportError";
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getPath()
     */
    @Override
    public String getPath()
    {
        // Must match the "/reporterror" strings in AngularServlet, which decide the status
        // handling and the failure fallback.
        return "/reporterror";
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getDescription()
     */
    @Override
    public String getDescription()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getIconUrl()
     */
    @Override
    public String getIconUrl()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.remote.gui.IModule#getBigIconUrl()
     */
    @Override
    public String getBigIconUrl()
    {
        return null;
    }

    @Override
    public boolean isInternal()
    {
        return true;
    }

    @Override
    public Permission getRequiredPermission() {
        return null;
    }

    @Override
    public void setLocale(Locale locale) {
    	// nothing to do
    }
}
