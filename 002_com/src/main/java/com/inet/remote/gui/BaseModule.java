package com.inet.remote.gui;

import com.inet.remote.gui.access.AngularServlet;

import nextapp.echo2.app.ContentPane;

/**
 * Abstract impl of a module.
 * <p>
 * The module type returned by {@link #getType()} is always {@link TYPE#ANGULAR}.
 * </p>
 */
public abstract class BaseModule implements IModule
{

    /**
     * When this is null, the servlet does not serve the module as Angular and passes the request
     * on.
     */
    private AngularServlet<?> accessHandler;

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentPane getContent(ModuleManager moduleManager)
    {
        // angular modules have no content pane
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TYPE getType()
    {
        return TYPE.ANGULAR;
    }

    /**
     * The module specific handler to get angular modules.
     * 
     * @param accessHandler the accessHandler to set
     */
    public void setAccessHandler(AngularServlet<?> accessHandler)
    {
        this.accessHandler = accessHandler;
    }

    /**
     * The module specific handler to get angular modules.
     * 
     * @return the accessHandler
     */
    public AngularServlet<?> getAccessHandler()
    {
        return accessHandler;
    }

}
