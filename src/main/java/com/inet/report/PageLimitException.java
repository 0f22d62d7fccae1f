package com.inet.report;

import com.inet.report.i18n.ErrorCode;

import java.io.Serializable;

/**
 * This exception is thrown if the page limit or column limit per page is reached while processing the report.
 * Please note that this is NOT the page count! Pages can contain repeated headers and footers.
 * If you want to catch any exception that happen during the building page use ReportException.
 */
public class PageLimitException extends ReportException implements Serializable {

    /**
     * Message and numeric code are passed on unchanged.
     */
    PageLimitException(String message, int code) {
        super(message, code);
    }

    PageLimitException(ErrorCode errorCode, Object... args) {
        // The number is taken from the same ErrorCode as the message, so the two always match.
        super(ReportExceptionFactory.formatMsg(errorCode, args), errorCode.getErrorCodeNumber());
    }

}
