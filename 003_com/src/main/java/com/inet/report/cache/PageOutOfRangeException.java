/*
 * Reports a request for a page the cache cannot supply. It keeps the page asked for and the page
 * count known at that point, both readable by callers and both inserted into the localized
 * message.
 */
package com.inet.report.cache;

import com.inet.report.ReportException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;

public class PageOutOfRangeException extends ReportException {
	private int page;

	/**
	 * The count given by the thrower, such as the rendered pages or the list size minus one.
	 */
	private int pageCount;

	public PageOutOfRangeException( int page, int pageCount ) {
		super( LocalizedMessages.getMsg( ErrorCode.PageOutOfRange.name(), String.valueOf( page ),
				String.valueOf( pageCount ) ), ErrorCode.PageOutOfRange.getErrorCodeNumber() );
		this.page= page;
		this.pageCount= pageCount;
	}

	public final int getPage() {
		return page;
	}

	public final int getPageCount() {
		return pageCount;
	}

}
