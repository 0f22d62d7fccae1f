package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.report.Engine;
import com.inet.report.ReportException;

/**
 *
 * Interface for handling a certain page(s)
 */
public interface PageHandler
{
    /**
     * Create the page(s), which this handler is managing
     *
     * @param engine the engine
     * @param reportState the current report state state
     * @return the page(s), can be <code>null</code>
     */
    Page createPage( Engine engine, ReportState reportState );

    /**
     * Fill the engine with the value from VO
     *
     * @param engine the engine
     * @param VO the vo
     * @param reportState the current report state state
     * @param pageSettings the page settings
     * @return the filled engine
     * @throws ReportException if there is an error
     */
    Engine fillEngine( Engine engine, VO VO, ReportState reportState, PageSettings pageSettings ) throws ReportException;
}
