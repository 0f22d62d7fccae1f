package com.inet.adhoc.server.visualdb;

import com.inet.report.Engine;

/**
 * Factory to get the one or other engine
 *
 */
public interface IVLCommandFactory
{

    /**
     * create the commands.
     * @param engine the engine optimized for the task
     * @return the commands
     * 
     * @throws CommandCreationException fails to get the commands
     */
    public IVLCommand create( Engine engine )
        throws CommandCreationException;
}
