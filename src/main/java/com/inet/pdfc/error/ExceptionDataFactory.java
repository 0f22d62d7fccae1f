package com.inet.pdfc.error;

import com.inet.annotations.InternalApi;
import com.inet.error.HasErrorCode;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.annotation.Nonnull;

/**
 * Factory to transform exceptions to simple Exception DTO objects.
 */
@InternalApi
public class ExceptionDataFactory {

    /**
     * Create a DTO for a Throwable.
     *
     * @param e exception
     * @return ExceptionData object
     */
    public static ExceptionData createExceptionData( Throwable e ) {
        if (e == null) {
            return null;
        }
        // Taken from the outermost throwable before unwrapping, so the code of a wrapping
        // exception wins over the cause's.
        int errorCode = -1;
        if (e instanceof HasErrorCode) {
            errorCode = ((HasErrorCode)e).getErrorCode();
        }
        // search for the better error message
        while (e.getCause() != null && e.getCause() != e && !(e instanceof DocumentFactory.PasswordException)) {
            e = e.getCause();
        }
        String errorClass = e.getClass().getName();
        String errorMsg = describeThrowable(e);
        String stack = null;
        // License errors carry no stack trace in the DTO.
        if (!(e instanceof InvalidLicenseException)) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            stack = sw.toString();
        }
        return new ExceptionData(errorCode, errorClass, errorMsg, stack);
    }

    /**
     * Returns a better description of the specified Throwable.
     *
     * @param t Throwable to analyze
     * @return A better description.
     */
    private static final @Nonnull String describeThrowable(@Nonnull Throwable t) {
        String message = t.getMessage();
        try {
            if (t instanceof RuntimeException || t instanceof Error) {
                // RuntimeException and Errors can be bugs and the message is not always helpful.
                if (message == null || message.length() < 20) {
                    // no useful description
                    if (message == null) {
                        message = t.getClass().getSimpleName();
                    }
                    // determine a more helpful message based on the class and line number
                    StackTraceElement[] stackTrace = t.getStackTrace();
                    if (stackTrace.length > 0) {
                        StackTraceElement ste = stackTrace[0];
                        if (ste != null) {
                            message = message + " - at " + ste.getClassName() + "." + ste.getMethodName() + ":"
                                    + ste.getLineNumber();
                        }
                    }
                }
            }

            // Checked exceptions without an error code get a readable prefix from the class name,
            // e.g. "FileNotFoundException" gives "File Not Found: msg".
            if (!(t instanceof RuntimeException) && !(t instanceof HasErrorCode)) {
                // do some humanization of exception names
                String[] classNameParts = t.getClass().getSimpleName().split("(?<=[a-z])(?=[A-Z])"); // NonNLS
                StringBuilder sb = new StringBuilder();
                for (String s : classNameParts) {
                    if ("Exception".equals(s) || "Error".equals(s)) { //$NON-NLS-1$ //$NON-NLS-2$
                        continue;
                    }
                    if (s.endsWith("Exception")) {
                        s = s.substring(0, s.length() - "Exception".length());
                    }
                    sb.append(s).append(' ');
                }
                message = sb.toString().trim() + ": " + message;

            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Still null only for a checked exception with a code and no message; toString() then
        // gives a non-null text.
        if (message == null) {
            message = t.toString();
        }
        return message;
    }
}
