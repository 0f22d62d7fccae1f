package com.inet.report.cache;

import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * Exception that is thrown if a page is accessed, that is higher than the total page count (BaseCache#getPageAndWait(com.inet.report.cache.ReportCacheKey,
 * int, int))
 */
public class PageOutOfRangeException extends ReportException {

    private int page;

    private int pageCount;

    /**
     * @param page      aktuelle Seite
     * @param pageCount Seitenanzahl
     */
    public PageOutOfRangeException( int page, int pageCount) {
        // Both numbers are shown in the message as decimal strings.
        super( Msg.getMsg( ErrorCode.PageOutOfRange.name(), String.valueOf( page ), String.valueOf( pageCount ) ), ErrorCode.PageOutOfRange.getErrorCodeNumber());
        this.page = page;
        this.pageCount = pageCount;
    }

    /**
     * @return int
     */
    public final int getPage() {
        return page;
    }

    /**
     * @return int
     */
    public final int getPageCount() {
        return pageCount;
    }

}
