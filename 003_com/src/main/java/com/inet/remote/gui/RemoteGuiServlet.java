package com.inet.remote.gui;

import com.inet.adhoc.server.AHRequestHandlerFactory;
import com.inet.report.CrossTabColorUtil;
import com.inet.report.util.ServletConfigLoader;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * This servlet bridges the echo gui with the servlet mechanism.
 */
public class RemoteGuiServlet extends RemoteInterfaceServlet
{

    /**
     * The serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig servletConfig ) throws ServletException
    {
        super.init( servletConfig );
        ServletConfigLoader.initConfiguration( servletConfig );
        CrossTabColorUtil.init();
        try
        {
            AHRequestHandlerFactory.getInstance( false, true );
        }
        catch( LinkageError e )
        {
            // not available in this context
        }
    }
}
