package com.inet.report;

import com.inet.report.permissions.PathPermissionException;
import com.inet.report.permissions.PermissionDeniedException;

/**
 * Factory methods for ReportException. The variants that take fewer arguments pass null for the
 * unused message arguments, and a null bundle means the static bundle is used.
 */
public class ReportExceptions {

    public static ReportException createException( ReportMessageBundle bundle, String msgKey ) {
        return createExceptionWith3Args( bundle, msgKey, null, null, null );
    }

    public static ReportException createExceptionForMessage( String msgKey ) {
        return createExceptionWith3Args( null, msgKey, null, null, null );
    }

    public static ReportException createExceptionWithArg( ReportMessageBundle bundle, String msgKey, Object arg ) {
        return createExceptionWith3Args( bundle, msgKey, arg, null, null );
    }

    public static ReportException createExceptionWithArgNoContext( String msgKey, Object arg ) {
        return createExceptionWith3Args( null, msgKey, arg, null, null );
    }

    public static ReportException createExceptionWith2Args( ReportMessageBundle bundle, String msgKey, Object arg1, Object arg2 ) {
        return createExceptionWith3Args( bundle, msgKey, arg1, arg2, null );
    }

    public static ReportException createExceptionWith2ArgsNoContext( String msgKey, Object arg1, Object arg2 ) {
        return createExceptionWith3Args( null, msgKey, arg1, arg2, null );
    }

    public static ReportException createExceptionWith3Args( ReportMessageBundle bundle, String msgKey, Object arg1, Object arg2, Object arg3 ) {
        // There are always three argument slots, and unused ones stay null.
        Object[] msgArgs = new Object[3];
        msgArgs[0] = arg1;
        msgArgs[1] = arg2;
        msgArgs[2] = arg3;
        return createExceptionFromArgs( msgKey, msgArgs, bundle );

    }

    /**
     * @param msgKey
     * @param msgArgs
     * @param bundle
     * @return ReportException
     */
    public static ReportException createExceptionFromArgs( String msgKey, Object[] msgArgs, ReportMessageBundle bundle ) {
        String msg = formatMessage( msgKey, msgArgs, bundle );
        // The error code is looked up by the message key. If the key is unknown, the code is 0.
        int errorCode = ReportMessageBundle.getMsgNumber( msgKey );
        return new ReportException( msg, errorCode );
    }

    /**
     * Format the message for the given key. Uses the static message bundle if no bundle is given and returns the key
     * itself if no bundle is available.
     *
     * @param msgKey
     * @param msgArgs
     * @param bundle
     * @return the message
     */
    public static String formatMessage( String msgKey, Object[] msgArgs, ReportMessageBundle bundle ) {
        String msg;
        // The static bundle is asked for its concrete instance. If no static bundle is set, the
        // key itself becomes the message.
        if( bundle == null ) {
            bundle = ReportMessageBundle.getStaticInstance();
            if( bundle != null ) {
                bundle = bundle.getInstance();
            }
        }
        if( bundle != null ) {
            msg = bundle.getMsg( msgKey, msgArgs );
        } else {
            msg = msgKey;
        }
        return msg;
    }

    /**
     * Create a new Exception with given message key for message and exception, that shall be added as cause.
     *
     * @param msgKey
     *            the message key for the message
     * @param cause
     *            exception to be set as cause
     *
     * @return the new Exception
     */
    public static ReportException createExceptionWithCause( String msgKey, Throwable cause ) {
        ReportException e = createException( null, msgKey );
        return e.setCause( cause );
    }

    /**
     * Create a new Exception with given message key and argument for message, and exception, that shall be added as
     * cause.
     *
     * @param msgKey
     *            the message key for the message
     * @param arg
     *            additional argument for the message
     * @param cause
     *            exception to be set as cause
     *
     * @return the new Exception
     */
    public static ReportException createExceptionWithCauseArg( ReportMessageBundle bundle, String msgKey, Object arg, Throwable cause ) {
        ReportException e = createExceptionWithArg( bundle, msgKey, arg ) ;
        return e.setCause( cause );
    }

    /**
     * similar to method createExceptionWithCauseArg, but uses the static ReportMessageBundle.
     */
    public static ReportException createExceptionWithCauseArgNoContext( String msgKey, Object arg, Throwable cause ) {
        ReportException e = createExceptionWithArg( null, msgKey, arg );
        return e.setCause( cause );
    }

    /**
     * Create a new Exception with given message key and arguments for message, and exception, that shall be added as
     * cause.
     *
     * @param msgKey
     *            the message key for the message
     * @param arg1
     *            first additional argument for the message
     * @param arg2
     *            second additional argument for the message
     * @param cause
     *            exception to be set as cause
     *
     * @return the new Exception
     */
    public static ReportException createExceptionWithCause2Args( ReportMessageBundle bundle, String msgKey, Object arg1, Object arg2, Throwable cause ) {
        ReportException e = createExceptionWith2Args( bundle, msgKey, arg1, arg2 );
        return e.setCause( cause );
    }

    /**
     * @param msgKey
     * @param arg1
     * @param arg2
     * @param arg3
     * @param cause
     * @return the new Exception
     */
    public static ReportException createExceptionWithCause3Args( ReportMessageBundle bundle, String msgKey, Object arg1, Object arg2, Object arg3, Throwable cause ) {
        ReportException e = createExceptionWith3Args( bundle, msgKey, arg1, arg2, arg3 );
        return e.setCause( cause );
    }

    /**
     * Create an Exception with additional information about Memory for an OutOfMemoryError.
     *
     * @param bundle ReportMessageBundle
     * @param msgKey msgKey
     * @param error
     * @return Exception
     */
    public static ReportException createOutOfMemoryException( ReportMessageBundle bundle, String msgKey, OutOfMemoryError error ) {
        Runtime runtime = Runtime.getRuntime();
        // Running GC first makes the reported total and free memory reflect what can actually be
        // reclaimed.
        runtime.gc();
        return createExceptionWithCause3Args( bundle, "outOfMemory", String.valueOf( runtime.totalMemory() ), String.valueOf( runtime.freeMemory() ), msgKey, error );
    }

    /**
     * Convert the given Throwable into a ReportException. Depending on the stack traces the given ReportException is
     * returned or wrapped with a new ReportException, other Throwables are wrapped.
     *
     * @param bundle
     *            the message bundle
     * @param detectedException
     *            exception to be checked for ReportException
     * @return the compatible ReportException
     */
    public static ReportException wrapException( ReportMessageBundle bundle, Throwable detectedException ) {
        if( detectedException instanceof PermissionDeniedException ) {
            // A denied permission is turned into a not-logged-in path exception that carries the
            // same URL.
            return new PathPermissionException( "UserNotLoggedIn", ( (PermissionDeniedException)detectedException ).getUrl() );
        } else if( detectedException instanceof PathPermissionException ) {
            return (ReportException)detectedException;
        } else if( detectedException instanceof ReportException ) {
            int errorCode = ( (ReportException)detectedException ).getErrorCode();

            // Error code -601 is always passed through unchanged.
            if( errorCode == -601 ) {
                return (ReportException)detectedException;
            }

            // The exception is rewrapped so that the trace also shows where the rewrap happened.
            // The original is kept as the cause.
            ReportException re = new ReportException( detectedException.getMessage(), errorCode );
            StackTraceElement[] stack = detectedException.getStackTrace();

            if( stack != null && stack.length > 0 ) {
                StackTraceElement[] settedStack = re.getStackTrace();
                if( settedStack != null && settedStack.length > 0 ) {
                    // skip the common tail of both stack traces
                    int stackIndex = stack.length - 1;
                    int settedStackIndex = settedStack.length - 1;
                    while( stackIndex >= 0 && settedStackIndex >= 0 && stack[stackIndex].equals( settedStack[settedStackIndex] ) ) {
                        stackIndex--;
                        settedStackIndex--;
                    }
                    // The original is kept as it is when the two traces differ only near the top
                    // of the new one, or when more than 10 frames are shared.
                    if( settedStackIndex <= 2 || settedStack.length - settedStackIndex > 10 ) {
                        return (ReportException)detectedException;
                    }
                }
            }
            re.initCause( detectedException );
            return re;
        } else if( detectedException instanceof OutOfMemoryError ) {
            return createOutOfMemoryException( bundle, "unknown", (OutOfMemoryError)detectedException );
        }
        // Any other Throwable is wrapped under the wrapException key, using its class name and
        // message as the arguments.
        return createExceptionWithCause2Args( bundle, "wrapException", detectedException.getClass().getName(), detectedException.getMessage(), detectedException );
    }

    /**
     * similar to method wrapException, but uses the static ReportMessageBundle.
     */
    public static ReportException wrapExceptionNoContext( Throwable detectedException ) {
        return wrapException( null, detectedException );
    }

}
