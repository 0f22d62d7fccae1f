package com.inet.report.cache;

import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;

/**
 * This exceptions is supposed to be thrown, if the viewer
 * requests pages in a page range not yet rendered.
 */
public class PageOutOfRangeException
    extends ReportException
{

    private int pageCount;
    private int page;

    /**
     * Creates a PageOutOfRangeException object.
     *
     * @param page
     * @param pageCount
     */
    public PageOutOfRangeException( int page, int pageCount )
    {
        // The message is built from both numbers, and both are kept so callers can read them back
        // through the getters.
        super( Msg.getMsg( ErrorCode.PageOutOfRange.name(),
                           String.valueOf( page ), String.valueOf( pageCount ) ),
               ErrorCode.PageOutOfRange.getErrorCodeNumber() );
        this.page = page;
        this.pageCount = pageCount;
    }

    public final int getPage()
    {
        return page;
    }

    public final int getPageCount()
    {
        return pageCount;
    }
}
