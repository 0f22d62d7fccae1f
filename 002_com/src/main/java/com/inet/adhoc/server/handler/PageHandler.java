package com.inet.adhoc.server.handler;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.report.Engine;
import com.inet.report.ReportException;

/**
 * Builds one UI page type from the report engine and writes the user's choices for that page back
 * into the engine.
 */
public interface PageHandler
{

    /**
     * Creates a new UI-Page. Should return null if this isn't possible with this PageHandler.
     * 
     * @param engine
     *            the engine
     * @param info
     *            information about the current AdHoc processing
     * @return the new page, a page for the sum page or null, if the report doesn't matches the page
     */
    public Page createPage( Engine engine, PageInfo info );

    /**
     * Set the data in the engine object, according to the given VO.
     * 
     * @param engine
     *            the engine to fill
     * @param pageVO
     *            the VO
     * @param info
     *            the PageInfo
     * @param dataInfo
     *            information about the current report during the report creation after the data are set
     * @return the filled engine
     * @throws ReportException
     *             exception
     */
    public Engine fillEngine( Engine engine, VO pageVO, PageInfo info, DataInfo dataInfo ) throws ReportException;

}
