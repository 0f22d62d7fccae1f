/*
 * Supplies loggers to SLF4J: each factory creates one CRLogger and returns it for every requested
 * name.
 */
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public class CRLoggerFactory implements ILoggerFactory
{

    private Logger logger;

    public CRLoggerFactory()
    {
        logger = new CRLogger();
    }

    @Override
    public Logger getLogger(String name)
    {
      return logger;
    }

}
