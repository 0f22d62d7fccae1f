package com.inet.report;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.error.HasErrorCode;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.i18n.ReportErrorCode;

import java.sql.SQLException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

@InternalApi
public class ReportExceptionFactory {

    /**
     * Up to seven digits keeps Integer.parseInt within int range (at most 9999999). With find()
     * the bracketed number may stand anywhere in the text, and (?s) lets the trailing .* span line
     * breaks.
     */
    private static Pattern errorCodePattern = Pattern.compile("(?s)\\[(\\d{1,7})\\].*"); // (?s) matched dotall so that . matches also newlines

    /**
     * Create a {@link ReportException} based on an {@link ErrorCode} and some parameters.
     *
     * @param messageID the errorcode, e.g. <code>ReportErrorCode.customerNotFound</code>
     * @param parameters parameters to add to the message e.g. <code>customerNumber </code>
     * @return a fresh ReportException
     */
    public static @Nonnull ReportException createReportException( ErrorCode messageID, Object... parameters ) {
        String msg = messageID.getMsg( parameters );
        int errorCodeNumber = messageID.getErrorCodeNumber();
        return new ReportException( msg, errorCodeNumber );
    }

    /**
     * Create a ReportException for an OutOfMemoryError after running the garbage collector.
     * The message contains the total and free memory and the given location.
     *
     * @param loc
     *          the location where the error occurred.
     * @param th
     *          the exception Cause.
     * @return
     *        a fresh ReportException
     */
    public static @Nonnull ReportException createReportExceptionWithCauseOutOfMemoryError( final String loc, final Throwable th ) {
        Runtime runtime = Runtime.getRuntime();
        // The collector runs before the memory figures are read, so freeMemory includes space that
        // could be reclaimed.
        runtime.gc();
        return (ReportException)ReportExceptionFactory.createReportException( ReportErrorCode.outOfMemory,
            String.valueOf( runtime.totalMemory() ), String.valueOf( runtime.freeMemory() ), loc ).initCause( th );
    }

    /**
     * Creates an ReportException object based on <code>th</code>, if <code>th</code>
     * is a <code>ReportException</code> the original exception may be
     * returned.<br>
     * The message of the returned exception is built from <code>messageID</code> and
     * msgParameters if <code>th</code> is not handled specially.
     *
     * @param th th
     * @param messageID the errorcode, e.g. <code>ReportErrorCode.customerNotFound</code>
     * @param msgParameters a list of parameters to insert into the error message
     * @return an ReportException, either fresh or the old one
     */
    public static @Nonnull ReportException createReportExceptionWithCause( Throwable th, ErrorCode messageID,
            Object... msgParameters ) {
        if( th instanceof AccessDeniedException ) {
            ReportException ex = new ReportException( th.getMessage(), ((AccessDeniedException)th).getErrorCode() );
            ex.initCause( th );
            return ex;
        }
        if( th instanceof ReportException ) {
            int errorCode = ((ReportException)th).getErrorCode();
            if( errorCode == -601 ) {
                // don't modify -601
                return (ReportException)th;
            }
            ReportException rex = new ReportException( th.getMessage(), errorCode );

            // does both exception-trees end at the same position ?
            StackTraceElement[] stackTrace1 = th.getStackTrace();
            // Stack traces can be empty, so the comparison is skipped and th is wrapped in that
            // case.
            if( stackTrace1 != null && stackTrace1.length > 0 ) {
                StackTraceElement[] stackTrace2 = rex.getStackTrace();
                if( stackTrace2 != null && stackTrace2.length > 0 ) {
                    // Both traces are walked from the outermost frame while the frames are equal.
                    // Afterwards p2 is the deepest frame of the new trace that th does not share.
                    int p1 = stackTrace1.length-1;
                    int p2 = stackTrace2.length-1;
                    while( p1 >= 0 && p2 >= 0 && stackTrace1[p1].equals( stackTrace2[p2] ) ) {
                        p1--;
                        p2--;
                    }
                    // th is returned unwrapped if at most three frames of the new trace are
                    // unshared (p2 <= 2), or if ten or more outer frames are shared. Example: new
                    // length 20, p2 = 12 gives 13 unshared and 7 shared frames, so th is wrapped.
                    if( p2 <= 2 || stackTrace2.length - p2 > 10 ) {
                        return (ReportException)th;
                    }
                }
            }
            rex.initCause( th );
            return rex;
        } else if( th instanceof OutOfMemoryError ) {
            return ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "unknown", th );
        } else if( th instanceof InterruptedException ) {
            return (ReportException)ReportExceptionFactory.createReportException( ReportErrorCode.Interrupted ).initCause( th );
        } else if( th instanceof SQLException && messageID == ReportErrorCode.wrapException ) {
            SQLException sqlEx = (SQLException)th;
            String state = sqlEx.getSQLState();
            String code = String.valueOf( sqlEx.getErrorCode() );
            String message = sqlEx.getMessage();
            // Walks the getNextException chain and joins the messages with newlines. Null messages
            // are skipped, as is a message equal to the text collected so far.
            while( true ) {
                sqlEx = sqlEx.getNextException();
                if( sqlEx == null ) {
                    break;
                }
                String msNew = sqlEx.getMessage();
                if( msNew != null && !Objects.equals( message, msNew ) ) {
                    message = message + '\n' + msNew;
                }
            }
            return (ReportException)ReportExceptionFactory
                .createReportException( ReportErrorCode.SqlError, message, state, code ).initCause( th );

        } else if( th instanceof HasErrorCode ) {
            return (ReportException)new ReportException( th.getMessage(), ((HasErrorCode)th).getErrorCode() ).initCause( th );
        } else {
            // th may be null here. The exception is then built from messageID and msgParameters
            // with a null cause.
            String message = th == null ? null : th.getMessage();
            if( message != null && messageID == ReportErrorCode.wrapException ) {
                ErrorCode errorCodeObj = findErrorCode( message );
                if( errorCodeObj != null ) {
                    // message starts with an error code in brackets -> use the text after it
                    message = message.substring( message.indexOf( ']' ) + 1 ).trim();
                    return (ReportException)new ReportException( message, errorCodeObj.getErrorCodeNumber() ).initCause( th );
                }
            }
            return (ReportException)ReportExceptionFactory.createReportException( messageID, msgParameters ).initCause( th );
        }
    }

    /**
     * Creates a ReportException object based on <code>th</code>.
     *
     * @param th the throwable to wrap
     * @return an ReportException, either fresh or th
     */
    public static @Nonnull ReportException createReportExceptionWithCause( Throwable th ) {
        // th must not be null, because its class name and message become the parameters of
        // wrapException.
        return createReportExceptionWithCause( th, ReportErrorCode.wrapException, th.getClass().getName(), th.getMessage() );
    }

    /**
     * Extracts an error code from a message.
     *
     * @param message the message starting with an error code in brackets
     * @return a {@link ErrorCode} or null
     */
    private static ErrorCode findErrorCode( String message ) {
        Matcher matcher = errorCodePattern.matcher( message );
        if( matcher.lookingAt() ) {
            return ErrorCode.valueOf( Integer.parseInt( matcher.group( 1 ) ) );
        }
        return null;
    }
}
