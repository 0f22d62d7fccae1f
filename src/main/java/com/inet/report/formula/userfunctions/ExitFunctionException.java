package com.inet.report.formula.userfunctions;

import com.inet.report.ReportException;

/**
 * This Exception follows a exit function command in formula user function calls.
 */
public class ExitFunctionException extends ReportException {

    /**
     * ExitFunctionException Constructor.
     */
    public ExitFunctionException() {
        // Carries error code 0; it is thrown to leave a user function early, not to report a
        // failure.
        super("ExitFunctionException", 0);
    }
}
