package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.error.HasErrorCode;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Factory that creates different kind {@link ReportException ReportExceptions}.
 *
 */
@InternalApi
public class ReportExceptionFactory {

    /**
     * {@link Pattern} to extract an error code number written in square brackets in a message.
     */
    private static Pattern errorCodePattern = Pattern.compile("(?s)\\[(\\d{1,7})\\].*");

    /**
     * Kept in ascending order by the static block below, because isHideStackTraceToUser looks
     * codes up with a binary search.
     */
    private static final int[] hiddenErrorCodes =
    {
        ErrorCode.ClientNotAllowedToConnect.getErrorCodeNumber(), ErrorCode.repositoryDisabled.getErrorCodeNumber(),
        ErrorCode.remoteInterfaceDisabled.getErrorCodeNumber(), ErrorCode.forbidden.getErrorCodeNumber(),
        ErrorCode.remoteInterfaceOutdatedBrowser.getErrorCodeNumber()
    };

    static {
        // Arrays.binarySearch gives undefined results on an unsorted array, and the order of the
        // literal above is not guaranteed to be ascending.
        Arrays.sort(hiddenErrorCodes);
    }

    /**
     * Creates a {@link ReportException} with the localized message of the given error code and the given parameters.
     *
     * @param messageID the error code of the message
     * @param parameters for the error string. These are set to replace the %0% etc. in the format string.
     * @return {@link ReportException} initialized with errorMsg and errorCode
     */
    @Nonnull
    public static ReportException createReportException(ErrorCode messageID, Object... parameters) {
        String s = formatMsg(messageID, parameters);
        int errorCodeNumber = messageID.getErrorCodeNumber();
        return new ReportException(s, errorCodeNumber);
    }

    /**
     * Format a message id to a localized String.
     *
     * @param idAsString the message id.
     * @param msgParameter a list (as Object[]) of message parameter.
     *
     * @return the formatted string.
     */
    public static String formatMsg(ErrorCode idAsString, Object... msgParameter) {
        return Msg.getMsg(idAsString.name(), msgParameter);
    }

    /**
     * Creates an Exception when no more memory is available.
     *
     * @param loc Where the problem occurs
     * @param th the throwable as cause of the report exception
     * @return the exception
     */
    @Nonnull
    public static ReportException createReportExceptionWithCauseOutOfMemoryError(String loc, Throwable th) {
        Runtime runtime = Runtime.getRuntime();
        // Requests a collection first so the reported free memory leaves out garbage that could be
        // reclaimed, as far as the JVM honours the request.
        runtime.gc();
        Object[] os = new Object[]
        {
            String.valueOf(runtime.totalMemory()), String.valueOf(runtime.freeMemory()), loc
        };
        return (ReportException) createReportException(ErrorCode.outOfMemory, os).initCause(th);
    }

    /**
     * Creates a new ReportException with the given cause and the given error message.<br>
     * Depending on the type of the cause, the cause itself may be returned or a more specific exception may be
     * created from it.
     *
     * @param cause the cause of the new ReportException
     * @param messageID the error message
     * @param msgParameters additional parameters for the report exception
     * @return The created ReportException with the given cause
     */
    @Nonnull
    public static ReportException createReportExceptionWithCause(Throwable cause, ErrorCode messageID, Object... msgParameters) {
        // The access-denied type is kept by wrapping, so callers can still tell it apart from a
        // generic failure.
        if( cause instanceof AccessDeniedException ) {
            return new ReportAccessDeniedException( (AccessDeniedException)cause);
        }
        // Must stay before the ReportException branch, which would otherwise re-wrap it as a plain
        // ReportException and lose its type.
        if (cause instanceof ReportAccessDeniedException) {
            return (ReportException) cause;
        }

        if( cause instanceof ReportException ) {

            int errorCode = ( (ReportException)cause ).getErrorCode();

            // Error code -601 is always passed through unchanged, with no wrapper.
            if (errorCode == -601) {
                return (ReportException)cause;
            }
            // Created here only so its stack trace captures the current call site for the
            // comparison below.
            ReportException reportExceptionLocal = new ReportException(cause.getMessage(), errorCode);
            /**
             * Check if stacktrace is compatible close enough to cause.
             *
             * If not return cause directly.
             */
            StackTraceElement[] stackTraceCause = cause.getStackTrace();
            if (stackTraceCause != null && stackTraceCause.length > 0) {
                StackTraceElement[] stackTraceLocal = reportExceptionLocal.getStackTrace();

                if (stackTraceLocal != null && stackTraceLocal.length > 0) {
                    // Walks both traces from the outermost frame inward while frames match; iLocal
                    // ends on the innermost local frame not shared with the cause, or -1.
                    int iCause = stackTraceCause.length - 1;
                    int iLocal = stackTraceLocal.length - 1;
                    for (; iCause >= 0 && iLocal >= 0 && stackTraceCause[iCause].equals(stackTraceLocal[iLocal]); iCause--, iLocal--);
                    // Example: a local trace of 20 frames sharing 12 with the cause gives iLocal 7
                    // and 20 - 7 = 13 > 10, so the cause is returned. Sharing only 5 frames gives
                    // 20 - 14 = 6, so the cause is wrapped.
                    if ((iLocal <= 2) || ((stackTraceLocal.length - iLocal) > 10)) {
                        return (ReportException)cause;
                    }
                }
            }
            // Same message and code as the cause, with the current stack, and the original chained
            // as the cause.
            return (ReportException)reportExceptionLocal.initCause(cause);
        }

        if (cause instanceof OutOfMemoryError) {
            return createReportExceptionWithCauseOutOfMemoryError("unknown", cause);
        }

        if( cause instanceof InterruptedException ) {
            return (ReportException)createReportException(ErrorCode.Interrupted).initCause(cause);
        }

        // Only the generic wrapException request is rewritten; a specific messageID keeps its own
        // text.
        if (cause instanceof SQLException && messageID == ErrorCode.wrapException) {
            SQLException sqlEx = (SQLException)cause;
            /**
             * JDBC will throw several exception in response to a single method call;
             * in this case, the SQLException instances will be chained together.
             */
            String sqlState = sqlEx.getSQLState();
            String errCd = String.valueOf( sqlEx.getErrorCode() );
            String sqlMsg = sqlEx.getMessage();
            // SQLState and vendor code come from the first exception only. A chained message is
            // skipped only when it equals all the text collected so far.
            for( ;; ) {
                sqlEx = sqlEx.getNextException();
                if( sqlEx == null )
                    break;
                String msg = sqlEx.getMessage();
                if( !Objects.equals(sqlMsg, msg) )
                    sqlMsg += '\n' + msg;
            }
            return (ReportException) createReportException(ErrorCode.SqlError, sqlMsg, sqlState, errCd).initCause( cause );
        }
        // The message and code of the cause are copied as they are.
        if( cause instanceof HasErrorCode ) {
            return (ReportException)new ReportException( cause.getMessage(), ( (HasErrorCode)cause ).getErrorCode() ).initCause( cause );
        }

        String causeMsg = cause != null ? cause.getMessage() : null;
        // Only for the generic wrapException: a message such as "[4012] Bad input" becomes code
        // 4012 with message "Bad input".
        if (causeMsg != null && messageID == ErrorCode.wrapException) {
            ErrorCode causeErrorCode = findErrorCode( causeMsg );
            if( causeErrorCode != null ) {
                // Takes the text after the first ']' and trims it.
                String extractedMsg = causeMsg.substring( causeMsg.indexOf( ']' ) + 1 ).trim();
                return (ReportException)new ReportException( extractedMsg, causeErrorCode.getErrorCodeNumber() ).initCause( cause );
            }
        }
        return (ReportException) createReportException(messageID, msgParameters).initCause(cause);
    }

    /**
     * Create a {@link ReportException} from a throwable with the generic ErrorCode.wrapException message.
     *
     * @param th the throwable
     * @return the created ReportException.
     */
    @Nonnull
    public static ReportException createReportExceptionWithCause(Throwable th) {
        ErrorCode messageId = ErrorCode.wrapException;
        String thMsg = th.getMessage();
        // th must not be null. Its class name and message fill the parameters of the wrapException
        // message.
        return createReportExceptionWithCause(th, messageId, th.getClass().getName(), thMsg);
    }

    /**
     * Finds the ErrorCode of a message that starts with an error code number like [xxxx].
     *
     * @param message the message
     * @return the found ErrorCode object or <code>null</code> if the message does not start with an error code number.
     */
    private static ErrorCode findErrorCode(String message) {
        Matcher matcher = errorCodePattern.matcher(message);
        if( matcher.lookingAt() ) {
            // At most 7 digits are matched, so at most 9,999,999, and parseInt cannot overflow.
            return ErrorCode.valueOf(Integer.parseInt( matcher.group( 1 ) ) );
        }
        return null;
    }

    /**
     * Is the display of the stack trace forbidden for the provided exception.
     *
     * @param throwable the <code>Throwable</code> to check if the stack should be displayed.
     * @return <code>true</code> if the stack trace should not be displayed.
     */
    public static boolean isHideStackTraceToUser( Throwable throwable ) {
        // Anything that is not a ReportException always returns false.
        return throwable instanceof ReportException && Arrays.binarySearch( hiddenErrorCodes, ( (ReportException)throwable ).getErrorCode() ) >= 0;
    }
}
