package com.inet.report;

import com.inet.report.i18n.Msg;

import java.io.Serializable;

/**
 * This exception is thrown by an Engine method when some generic problem or
 * other error occurs.
 */
public final class LocalizedReportException extends ReportException implements Serializable {
    LocalizedReportException(String message, int errorNumber) {
        super(message, errorNumber);
    }

    /**
     * Constructor for a localised exception.
     * @param key
     * @param params
     * @param msg
     */
    LocalizedReportException(String key, Object[] params, Msg msg) {
        // The error number comes from the key itself, not from the formatted text.
        super(Msg.getMsg(key, params), Msg.getMsgNumber(key));
    }
}
