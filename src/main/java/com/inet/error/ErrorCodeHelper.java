package com.inet.error;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.http.error.HttpFailedException;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.url.URLPermissionChecker;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * Helper class for the {@link ErrorCode} registry
 */
@InternalApi
public class ErrorCodeHelper
{
    /** The registry */
    static final HashMap<Integer, ErrorCode> registry = new HashMap<>();

    /** Codes that do not require a stacktrace */
    private static int[] noStackCodes =
        new int[]{ BaseErrorCode.forbidden.getErrorCodeNumber(), BaseErrorCode.InvalidOrigin.getErrorCodeNumber() };

    /** Codes that are server as HTTP 'Unauthorized' */
    private static int[] unauthorizedCodes = new int[]{ BaseErrorCode.UserLoginRequired.getErrorCodeNumber(),
                                                        BaseErrorCode.UserNotLoggedIn.getErrorCodeNumber() };

    /** Codes that are server as HTTP 'Forbidden' */
    private static int[] forbiddenCodes =
        new int[]{ BaseErrorCode.forbidden.getErrorCodeNumber(), BaseErrorCode.InvalidOrigin.getErrorCodeNumber() };

    /** Codes that are server as HTTP 'Not found' */
    private static int[] notFoundCodes = new int[]{ BaseErrorCode.AccessDeniedOrFileNotExists.getErrorCodeNumber() };

    /** Codes that are server as HTTP 'Service Unavailable' */
    private static int[] serviceUnavailableCodes = new int[]{ BaseErrorCode.ServiceUnavailable.getErrorCodeNumber() };

    /**
     * Register a enum ErrorCode
     * 
     * @param clazz the enum
     * @throws IllegalStateException if the a Code was already registered
     */
    public static <T extends Enum<?> & ErrorCode> void register( Class<? extends T> clazz ) throws IllegalStateException
    {
        // The registry is a plain HashMap without locking, so registration relies on enum class
        // initialization and is not guarded against concurrent readers.
        for( ErrorCode e : clazz.getEnumConstants() )
        {
            ErrorCode previous = registry.put( e.getErrorCodeNumber(), e );
            if( previous != null )
            {
                // Entries put before the duplicate stay registered, and the duplicate has already
                // replaced the previous entry.
                throw new IllegalStateException(
                    "Duplicate code: " + e.getErrorCodeNumber() + ", " + previous.getClass() + ", " + clazz );
            }
        }
    }

    /**
     * Add a error code for which the stack trace is hidden from the user.
     * 
     * @param errorCode the data to add
     */
    public static synchronized void addNoStackCode( ErrorCode errorCode )
    {
        // Each add method replaces the array reference instead of editing it, so readers without a
        // lock see either the old or the new complete array.
        noStackCodes = addCode( noStackCodes, errorCode );
    }

    /**
     * Add a error code that represents that the client want log into that resource.
     * 
     * @param errorCode the data to add
     */
    public static synchronized void addUnauthorizedCode( ErrorCode errorCode )
    {
        unauthorizedCodes = addCode( unauthorizedCodes, errorCode );
    }

    /**
     * Add a error code that represents that the access to that resource is forbidden.
     * 
     * @param errorCode the data to add
     */
    public static synchronized void addForbiddenCode( ErrorCode errorCode )
    {
        forbiddenCodes = addCode( forbiddenCodes, errorCode );
    }

    /**
     * Add a error code that represents that the resource was not found.
     * 
     * @param errorCode the data to add
     */
    public static synchronized void addNotFoundCode( ErrorCode errorCode )
    {
        notFoundCodes = addCode( notFoundCodes, errorCode );
    }

    /**
     * Add a error code that represents that the service is unavailable.
     * 
     * @param errorCode the data to add
     */
    public static synchronized void addServiceUnavailable( ErrorCode errorCode )
    {
        serviceUnavailableCodes = addCode( serviceUnavailableCodes, errorCode );
    }

    /**
     * Returns a new sorted array with the code added, or the given array if it contains the code already.
     * 
     * @param currentCodes the current code list to use
     * @param errorCode the data to add
     * @return the new current list
     */
    private static synchronized int[] addCode( int[] currentCodes, ErrorCode errorCode )
    {
        int intCode = errorCode.getErrorCodeNumber();
        // Every code array must stay sorted because all lookups use binarySearch; an unsorted
        // array gives wrong answers, not an exception.
        int index = Arrays.binarySearch( currentCodes, intCode );
        if( index < 0 )
        { // only if not previously set add it
            int oldLength = currentCodes.length;
            currentCodes = Arrays.copyOf( currentCodes, oldLength + 1 );
            currentCodes[oldLength] = intCode;
            // Sorting after appending keeps the binarySearch invariant, e.g. {-1503, -1502} plus
            // 1512 stays in that order, plus -2000 moves to the front.
            Arrays.sort( currentCodes );
        }
        return currentCodes;
    }

    /**
     * <p>
     * Checks if the stack trace of the Throwable should be hidden from the user.
     * </p>
     * <p>
     * The stack trace will be hidden in the situations:
     * </p>
     * <ol>
     * <li>the Throwable has a code that does not require a stack trace.</li>
     * <li>the request does not come from the local host.</li>
     * </ol>
     *
     * @param th the exception to check
     * @param req the current HTTP request or null
     * @return true if the stack trace should be hidden from the user
     */
    public static boolean isHideStackTraceToUser( @Nonnull Throwable th, @Nullable HttpServletRequest req )
    {
        if( th instanceof HasErrorCode )
        {
            int intCode = ( (HasErrorCode)th ).getErrorCode();
            // A code listed here hides the stack trace even for local requests.
            if( Arrays.binarySearch( noStackCodes, intCode ) >= 0 )
            {
                return true;
            }
        }

        if( req == null )
        { // for internal exception we see all errors always
            return false;
        }

        // is the user working on the server?
        // use the IP of the HTTP header 'X-Forwarded-For' to see the remote IP behind a proxy
        String forwardingAddresses = req.getHeader( "X-Forwarded-For" );
        // A forwarded header that is not local hides the trace even if the direct peer is local,
        // as with a local proxy.
        if( forwardingAddresses != null && !URLPermissionChecker.isLocalHost( forwardingAddresses ) )
        {
            return true;
        }
        if( URLPermissionChecker.isLocalHost( req.getRemoteAddr() ) )
        {
            return false;
        }
        // Any request that is neither forwarded-local nor from a local address hides the trace.
        return true;
    }

    /**
     * Is a exception a relevant "401: Unauthorized" error code that is got from the client.
     *
     * @param th the thrown exception
     * @return true if exception has a standard error code
     */
    public static boolean isUnauthorizedCode( Throwable th )
    {
        return matchesCodes( th, unauthorizedCodes );
    }

    /**
     * Is a exception a relevant "403: Forbidden" error code that is got from the client.
     *
     * @param th the thrown exception
     * @return true if exception has a standard error code
     */
    public static boolean isForbiddenCode( Throwable th )
    {
        return matchesCodes( th, forbiddenCodes );
    }

    /**
     * Is a exception a relevant "404: Not Found" error code that is got from the client.
     *
     * @param th the thrown exception
     * @return true if exception has a standard error code
     */
    public static boolean isNotFoundCode( Throwable th )
    {
        // FileNotFoundException counts as not found even without an error code.
        return matchesCodes( th, notFoundCodes ) || th instanceof FileNotFoundException;
    }

    /**
     * Is a exception a relevant "503: Service Unavailable" error code that is got from the client.
     *
     * @param th the thrown exception
     * @return true if exception has a standard error code
     */
    public static boolean isServiceUnavailable( Throwable th )
    {
        return matchesCodes( th, serviceUnavailableCodes );
    }

    /**
     * The internal implementation does return true if the throwable has an error code in a resource collection.
     *
     * @param th the exception
     * @param codesCollection the list of collections
     * @return true if the thrown exception has one of the error codes
     */
    private static boolean matchesCodes( Throwable th, int[] codesCollection )
    {
        if( !( th instanceof HasErrorCode ) )
        {
            return false;
        }
        int intCode = ( (HasErrorCode)th ).getErrorCode();
        // Uncoded throwables never match, so only HasErrorCode instances map to these statuses.
        return Arrays.binarySearch( codesCollection, intCode ) >= 0;
    }

    /**
     * Get the HTTP equivalent status code for a given throwable. If the throwable is already a HTTP exception it is that
     * status code, instead for example we get the know error code, or for unknown stuff we return a 500 InternalServer
     * error.
     * 
     * @param th the exception
     * @return the http status code
     */
    public static int getHttpStatusCode( Throwable th )
    {
        // The checks run in this order, so a code listed in several groups gets the first matching
        // status; 401 beats 404, 403 and 503.
        if( isUnauthorizedCode( th ) )
        {
            return 401;
        }
        if( isNotFoundCode( th ) )
        {
            return 404;
        }
        if( isForbiddenCode( th ) )
        {
            return 403;
        }
        if( isServiceUnavailable( th ) )
        {
            return 503;
        }
        // An HttpFailedException keeps its own status only when its code is in none of the lists
        // above.
        if( th instanceof HttpFailedException )
        {
            return ( (HttpFailedException)th ).getHttpStatusCode();
        }
        return 500;
    }

    /**
     * Returns the resource bundle for the package name of the provided class.
     * 
     * @param classOrPackage the package to search for strings or the class to get the package from. It can be null, then
     *            only the default resource is returned.
     * @param clazz the class for the language context, to get the correct classloader for Jar based plugins
     * @return the bundle
     */
    static ResourceBundle getResourceBundle( String classOrPackage, @Nullable Object clazz )
    {
        return LoaderUtils.getBundle( classOrPackage, ClientLocale.getThreadLocale(), clazz );
    }
}
