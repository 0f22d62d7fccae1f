package com.inet.adhoc.server.io;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.server.ServerSession;
import com.inet.adhoc.server.cache.LayoutCache;
import com.inet.adhoc.server.handler.IEngineCreator;

import java.io.Serializable;

/**
 * A source for request handlers.
 */
public interface HandlerFactory extends Serializable
{
    /**
     * Creates the handler for the given command.
     *
     * @param server the server
     * @param command the command
     * @param server2 the engine creator
     * @return the handler
     * @throws IllegalStateException for unknown commands
     */
    public RequestHandler2 createHandler(ServerSession server, AHCommand command, IEngineCreator server2);

    /**
     * Set the cache for this session.
     *
     * @param layoutSession the cache for this session.
     */
    public void setCache( LayoutCache.LayoutSession layoutSession );
}
