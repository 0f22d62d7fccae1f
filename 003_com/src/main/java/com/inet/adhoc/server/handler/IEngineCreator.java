package com.inet.adhoc.server.handler;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.EngineFactory;

import java.io.Serializable;
import java.util.Properties;

/**
 * Creates {@link Engine} instances
 */
public interface IEngineCreator extends EngineFactory, Serializable {

    /**
     * Creates a new {@link Engine}
     * 
     * @param properties using in creation process of the {@link Engine}
     * @return {@link Engine} depending on properties
     * @throws ReportException if creating {@link Engine} failed
     */
    public Engine createEngine(Properties properties) throws ReportException;

}
