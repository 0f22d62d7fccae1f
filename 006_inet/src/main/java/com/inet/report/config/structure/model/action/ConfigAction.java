package com.inet.report.config.structure.model.action;

import com.inet.report.config.structure.model.properties.ConfigProperty;

import java.io.Serializable;

/**
 * Defines an action {@link ConfigProperty}s can execute to communicate with the
 * server.
 */
public interface ConfigAction<T extends Serializable> extends Serializable
{

    /**
     * run the action
     * 
     * @param prop is the property which fired the action
     * @return result of the execution of the action
     */
    public ActionResult run( ConfigProperty<T> prop );
}
