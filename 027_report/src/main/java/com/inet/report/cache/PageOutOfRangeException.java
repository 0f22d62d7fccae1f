package com.inet.report.cache;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.i18n.Msg;

/**
 * an exception for DatabaseCache occurs if we try to get a nonexistent page
 */
public class PageOutOfRangeException extends ReportException {

    /** detail-information about this exception */
    private int page = 0, pageCount = 0;

    /**
     * Create a new instance
     *
     * @param page the invalid page
     * @param pageCount the number of pages available
     */
    public PageOutOfRangeException( int page, int pageCount ) {
        super(null, Integer.MAX_VALUE);
        this.page = page;
        this.pageCount = pageCount;
        String token = "PageOutOfRange";
        this.messageId = Msg.getMsgNumber(token);
        Object[] param = new Object[2];
        param[0] = String.valueOf(page);
        param[1] = String.valueOf(pageCount);
        msg = Engine.getMsgStatic().getMsg(token, param);
    }
    
    /**
     * getter for "page"
     *
     * @return the invaild page
     */
    public final int getPage() {
        return this.page;
    }
    
    /**
     * getter for "pageCount"
     *
     * @return the number of pages
     */
    public final int getPageCount() {
        return this.pageCount;
    }
}
