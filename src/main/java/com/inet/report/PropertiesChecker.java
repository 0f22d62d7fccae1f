package com.inet.report;

import com.inet.annotations.PublicApi;

import java.util.Properties;

/**
 * Interface to implement Checkers to check the given properties against the server policy.
 */
@PublicApi
public interface PropertiesChecker {

    /**
     * Checks the configuration of a data source or loading a report against pre-defined rules. The implementer can
     * throw an exception to prevent the data source creation or report loading.
     *
     * @param connectConfiguration
     *            Batch properties
     * @param filter
     *            the filter can be used to examine what properties are used. Normally this are a database connection or
     *            a report.
     * @throws ReportException
     *             If the configuration fails a check.
     */
    void checkProperties( Properties connectConfiguration, Object filter ) throws ReportException;

    /**
     * Checks the configuration of a data source or loading a report against pre-defined rules. The implementer can
     * throw an exception to prevent the data source creation or report loading. This call has the engine as one more
     * argument.
     *
     * @param engine
     *            The engine
     * @param connectConfiguration
     *            Batch properties
     * @param filter
     *            the filter can be used to examine what properties are used. Normally this are a database connection or
     *            a report.
     * @throws ReportException
     *             If the configuration fails a check.
     */
    void checkProperties( Engine engine, Properties connectConfiguration, Object filter ) throws ReportException;

    /**
     * Checks the configuration if a report can be loaded for HTML export against pre-defined rules. The implementer can
     * throw an exception to prevent that the report is used for a HTML export.
     *
     * @param pageConfiguration
     *            Batch properties
     * @throws ReportException
     *             If the configuration fails a check.
     */
    void checkHtmlPageProperties( Properties pageConfiguration ) throws ReportException;
}
