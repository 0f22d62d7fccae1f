package com.inet.adhoc.server.io;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.SessionLayouts;
import com.inet.adhoc.server.handler.IEngineCreator;

import java.io.Serializable;

/**
 * Creates the request handlers for a session.
 *
 */
public interface RequestHandlerFactory extends Serializable{

    /**
     * Creates the request handler for the given session and command.
     * @param session the session data.
     * @param entity the command to handle.
     * @param engineCreator the engine creator.
     * @param isReadOnly a flag for the created handler.
     * @return the request handler.
     */
    RequestHandler createHandler( ISessionData session, AHCommand entity, IEngineCreator engineCreator, boolean isReadOnly );

    /**
     * Sets the layouts.
     * @param layouts the layouts
     */
    void setLayouts( SessionLayouts layouts );
}
