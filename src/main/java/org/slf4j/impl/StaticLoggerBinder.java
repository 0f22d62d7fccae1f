/*
 * Binds SLF4J to CRLogger: one binder is created when the class loads and holds a single
 * CRLoggerFactory, which SLF4J reaches through getSingleton and then getLoggerFactory, while
 * getLoggerFactoryClassStr reports that factory's class name.
 */
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

public class StaticLoggerBinder implements LoggerFactoryBinder {

    private static StaticLoggerBinder instance = new StaticLoggerBinder();

    private final ILoggerFactory loggerFactory;

    private StaticLoggerBinder()
    {
        loggerFactory = new CRLoggerFactory();
    }
    /**
     * Return the singleton of this class.
     *
     * @return the StaticLoggerBinder singleton
     */
    final public static StaticLoggerBinder getSingleton() {
        return instance;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return CRLoggerFactory.class.getName();
    }

}
