package com.inet.report;

import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.ReportAccessDeniedException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Factory-Methods for creating instances of {@link ReportException}.
 */
public class ReportExceptionFactory {

    /**
     * Matches a message starting with 1 to 7 digits in square brackets; (?s) lets the rest span
     * lines.
     */
    private static Pattern ERROR_CODE_EXTRACTOR = Pattern.compile( "(?s)\\[(\\d{1,7})\\].*" );

    /**
     * If a error code of a {@link ReportException} is listed here, the stack trace of these exceptions should not be
     * shown to the user.
     */
    private static final int[] NO_STACK_ERROR_CODE = new int[] {
            ErrorCode.ClientNotAllowedToConnect.getErrorCodeNumber(),
            ErrorCode.repositoryDisabled.getErrorCodeNumber(),
            ErrorCode.remoteInterfaceDisabled.getErrorCodeNumber(), ErrorCode.forbidden.getErrorCodeNumber(),
            ErrorCode.remoteInterfaceOutdatedBrowser.getErrorCodeNumber()
            };

    static {
        // Sorted once at class load because isHideStackTraceToUser uses binarySearch, which needs
        // sorted input.
        Arrays.sort( NO_STACK_ERROR_CODE );
    }

    /**
     * Create a new {@link ReportException}.
     * 
     * @param ec the {@link ErrorCode}
     * @param args arguments for formatting the error message
     * @return the {@link ReportException}
     */
    public static ReportException createReportException( ErrorCode ec, Object... args ) {
        String m = formatMsg( ec, args );
        int code = ec.getErrorCodeNumber();
        return new ReportException( m, code );
    }

    /**
     * Build a translated message.
     * 
     * @param ec the error-code
     * @param args the message arguments
     * @return the translated message
     */
    public static String formatMsg( ErrorCode ec, Object... args ) {
        return Msg.getMsg( ec.name(), args );
    }

    /**
     * Create a new {@link ReportException}. This will also run the garbage collector to collect memory information.
     * 
     * @param restext a message to lookup in the resource file
     * @param e the exception that caused the outOfMemory-error
     * @return the ReportException
     */
    public static ReportException createReportExceptionWithCauseOutOfMemoryError( String restext, Throwable e ) {
        Runtime r = Runtime.getRuntime();
        // Asks for a collection first so the reported total and free memory reflect what can be
        // reclaimed.
        r.gc();
        Object[] args = new Object[] { String.valueOf( r.totalMemory() ), String.valueOf( r.freeMemory() ), restext };

        return createReportException( ErrorCode.outOfMemory, args ).setCause( e );
    }

    /**
     * Create a new {@link ReportException} caused by some other exception.
     * 
     * @param e the execption to track
     * @param ec the error code
     * @param args arguments to fill into the message template
     * @return the ReportException
     */
    public static ReportException createReportExceptionWithCause( Throwable e, ErrorCode ec, Object... args ) {
        if( e instanceof AccessDeniedException ) {
            return new ReportAccessDeniedException( ( AccessDeniedException ) e );
        } else if( e instanceof ReportAccessDeniedException ) {
            return ( ReportException ) e;
        } else if( e instanceof ReportException ) {
            int code = ( ( ReportException ) e ).getErrorCode();
            // Code -601 is passed through unchanged, with no new wrapper.
            if( code == -601 ) {
                return ( ReportException ) e;
            }
            ReportException re = new ReportException( e.getMessage(), code );
            StackTraceElement[] s = e.getStackTrace();
            if( s != null && s.length > 0 ) {
                StackTraceElement[] s2 = re.getStackTrace();
                if( s2 != null && s2.length > 0 ) {
                    // Both traces are walked from their outermost frame inward to find the frames
                    // they share.
                    int i = s.length - 1;
                    int i2 = s2.length - 1;
                    // skip the frames both stack traces have in common
                    while( i >= 0 && i2 >= 0 && s[i].equals( s2[i2] ) ) {
                        i--;
                        i2--;
                    }
                    // If the new trace adds at most two frames of its own, or shares more than ten
                    // with the original, the original exception is returned instead of a wrapper.
                    if( i2 <= 2 || s2.length - i2 > 10 ) {
                        return ( ReportException ) e; // report exception is already enough
                    }
                }
            }
            re.initCause( e );
            return re;

        } else if( e instanceof OutOfMemoryError ) {
            return ReportExceptionFactory.createReportExceptionWithCauseOutOfMemoryError( "unknown", e );
        } else if( e instanceof InterruptedException ) {
            return createReportException( ErrorCode.Interrupted ).setCause( e );
        } else if( e instanceof SQLException ) {
            SQLException sqle = ( SQLException ) e;
            return createReportException( ErrorCode.SqlError, e.getLocalizedMessage(), sqle.getSQLState(),
                                          String.valueOf( sqle.getErrorCode() ) ).setCause( e );
        } else if( e instanceof RepoURLException ) {
            return createReportException( ErrorCode.noActiveRepository );
        } else {
            String m = e != null ? e.getMessage() : null;
            // Only with wrapException is a leading "[code]" turned into the error code, and the
            // rest after the first ']' becomes the message.
            if( m != null && ec == ErrorCode.wrapException ) { // only replace wrapException, no interrupted
                ErrorCode code = extractErrorCode( m );
                if( code != null ) {
                    m = m.substring( m.indexOf( ']' ) + 1 ).trim();
                    return new ReportException( m, code.getErrorCodeNumber() ).setCause( e );
                }
            }
            return createReportException( ec, args ).setCause( e );
        }
    }

    /**
     * Creates a {@link ReportException} with default error code
     * 
     * @param e any exception
     * @return the new ReportException
     */
    public static ReportException createReportExceptionWithCause( Throwable e ) {
        ErrorCode ec = ErrorCode.wrapException;
        String m = e.getMessage();
        return createReportExceptionWithCause( e, ec, e.getClass().getName(), m );
    }

    /**
     * Extracts an error code in square brackets from the start of a message.
     * 
     * @param m the message
     * @return the error code or null if the message does not start with one
     */
    private static ErrorCode extractErrorCode( String m ) {
        Matcher matcher = ERROR_CODE_EXTRACTOR.matcher( m );
        if( matcher.lookingAt() ) {
            // Up to seven digits always fit into an int, so parseInt cannot overflow here.
            return ErrorCode.valueOf( Integer.parseInt( matcher.group( 1 ) ) );
        }
        return null;
    }

    /**
     * Returns true when the stack trace should not reported to the client.
     * 
     * @param e the exception
     * @return true when the stack trace should not reported to the client
     */
    public static boolean isHideStackTraceToUser( Throwable e ) {
        // Only ReportExceptions whose code is listed hide their stack trace; any other Throwable
        // returns false.
        return e instanceof ReportException
            && Arrays.binarySearch( NO_STACK_ERROR_CODE, ( ( ReportException ) e ).getErrorCode() ) >= 0;
    }
}
