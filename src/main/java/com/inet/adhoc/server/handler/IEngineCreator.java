package com.inet.adhoc.server.handler;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.EngineFactory;

import java.io.Serializable;
import java.util.Properties;

/**
 * The interface for all AdHoc engine creators.
 */
public interface IEngineCreator extends EngineFactory, Serializable {

    /** {@inheritDoc} */
    @Override
    Engine createEngine( Properties properties ) throws ReportException;
}
