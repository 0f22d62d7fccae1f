/*
 * Report exception carrying a message and a numeric code.
 */
package com.inet.report;

import com.inet.error.ErrorCode;

import java.io.Serializable;

/**
 * Subclass of ReportException that uses the ErrorCode mechanism.
 */
public class CodedReportException extends ReportException implements Serializable {

    CodedReportException(String msg, int code) {
        super( msg, code );
    }

    /**
     * Message comes from ec.getMsg(params); the code is the ErrorCode's number.
     */
    CodedReportException(ErrorCode ec, Object... params) {
        super( ec.getMsg( params ), ec.getErrorCodeNumber() );
    }
}
