package com.inet.remote.gui.echo2;

import com.inet.http.PluginServlet;
import com.inet.remote.gui.MainRemoteApplication;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webcontainer.WebContainerServlet;

/**
 * Serves an Echo2 module of the web interface at the path of the module: each HTTP session gets its own
 * {@link MainRemoteApplication} that shows the module.
 */
public class EchoApplicationServlet extends WebContainerServlet implements PluginServlet
{

    private static final long serialVersionUID = 1L;

    private final String path;

    /**
     * Creates the servlet of a module.
     *
     * @param path the path of the module, e.g. "/repositorybrowser.embedded"
     */
    public EchoApplicationServlet( @Nonnull String path )
    {
        this.path = path;
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getPathSpec()
    {
        return path;
    }

    /**
     * The name of the servlet is the path of its module: Echo2 keeps the application of a session under the servlet
     * name, so each module has its own application in a session.
     *
     * @return the path of the module
     */
    @Override
    public String getServletName()
    {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationInstance newApplicationInstance()
    {
        return new MainRemoteApplication( path );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        super.service( request, response );
    }
}
