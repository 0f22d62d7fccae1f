package com.inet.pdfc.comparisonapi;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.server.MultiPartRequestParser;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.stream.Collectors;

public class ComparisonUtils
{
    /**
     * Two minutes, which getTimeoutSeconds reports as 120 and waitForCompare2 turns into 600 polls
     * of 200 ms.
     */
    private static int timeoutMillis = 2 * 60 * 1000;

    /**
     * @return the timeout in seconds for waiting for a comparison. The compare path will wait for the comparison if the
     *         result type delivers a result, otherwise it will execute the compare in the background.
     */
    public static int getTimeoutSeconds()
    {
        return timeoutMillis / 1000;
    }

    /**
     * Validate the request parameter. Parameter with the key <code>optional</code> at the end are optional.
     * @param request the request to validate.
     * @param parameters the parameters of the http request
     * @return null if valid otherwise a error message is returned.
     */
    public static String validateParameters( MultiPartRequestParser request, String... parameters )
    {
        HashSet<String> allParameter = new HashSet<>();
        allParameter.addAll( request.getParameters().keySet() );
        // Multipart part names count as parameters too; unnamed or empty-named parts are dropped
        // so they never show up as unexpected extras.
        allParameter.addAll( request.getParts().stream().map( p -> p.getName() ).filter( n -> n != null && !n.isEmpty() ).collect( Collectors.toList() ) );
        for( String parameter : parameters )
        {
            // An optional entry is written as "name;optional": only the part before the semicolon
            // is removed, so an absent optional parameter is not an error and a present one is not
            // reported as extra.
            if( parameter.endsWith( "optional" ) )
            {
                allParameter.remove( parameter.split( ";" )[0] );
            }
            else if( !allParameter.remove( parameter ) )
            {
                return ComparisonAPIPlugin.MSG.getMsg( "error.missingGETParameter", parameter );
            }
        }
        // Whatever is left was sent but not declared, so unknown or duplicated-by-name parameters
        // make the request invalid.
        if( allParameter.size() != 0 )
        {
            return ComparisonAPIPlugin.MSG.getMsg( "error.toManyGETParameters", String.join( ", ", allParameter ) );
        }
        return null;
    }

    /**
     * @return persistence factory
     */
    public static PersistenceFactory getPersistenceFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    }

    /**
     * @return user persistence manager
     */
    public static UserPersistenceManager getUserPersistenceManager()
    {
        return ServerPluginManager.getInstance().getSingleInstance( UserPersistenceManager.class );
    }

    /**
     * @return profile persistence manager
     */
    public static ProfilePersistenceManager getProfilePersistenceManager()
    {
        return ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
    }

    /**
     * @return persistence with the given <code>id</code>.
     * @param guid comparison id
     * @throws IOException problem during the load of the persistence
     * @throws AccessDeniedException error if current user have no access to the persistence.
     */
    public static ComparePersistence getPersistence2( GUID guid ) throws IOException, AccessDeniedException
    {
        return getPersistenceFactory().getPersistence( guid );
    }

    /**
     * Wait until the comparison with the given id has the state {@link State#ERROR}, {@link State#CANCELED} or
     * {@link State#IDLE}. The current thread is blocked for a maximum of {@link #getTimeoutSeconds()} seconds.
     * @param guid the persistence to wait for the comparison
     * @throws IOException problem during the load of the persistence
     */
    public static void waitForCompare2( GUID guid ) throws IOException
    {
        // System access loads the persistence without the current user's permission check, unlike
        // getPersistence2.
        ComparePersistence comparePersistence = getPersistenceFactory().getPersistenceSystemAccess( guid );
        // 120000 ms / 200 gives 600 iterations of a 200 ms sleep, so the wait lasts at most about
        // two minutes.
        int limit = timeoutMillis / 200;
        // Returns at once if the persistence does not exist or can no longer execute.
        while( limit-- > 0 && comparePersistence != null && comparePersistence.canExecute() )
        {
            State state = comparePersistence.getCompareState().getState();
            if( state == State.ERROR || state == State.CANCELED || state == State.IDLE )
            {
                return;
            }
            try
            {
                Thread.sleep( 200 );
            }
            catch( InterruptedException e )
            {
                ComparisonAPIPlugin.LOGGER.error( "waitForCompare() has internal errors because the thread was interrupted" );
            }
        }
    }

    /**
     * Converts the given string into a byte array using UTF-8 encoding.
     *
     * @param val
     *            The string to be converted into byte value.
     * @return a byte array that represents the given input in UTF-8 encoding.
     *         If val is null then a empty array is returned.
     */
    public static byte[] toUtf8Bytes( String val )
    {
        if( val == null )
        {
            return new byte[0];
        }
        return val.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Create the redirect URL with the given <code>page</code>.
     * The page should start with <code>/</code>.
     * @param request the current request
     * @param page the page to redirect (start with <code>/</code>)
     * @return the redirect URL to the given page below the comparison api.
     */
    public static String createRedirectURL( HttpServletRequest request, String page )
    {
        if( page == null )
        {
            page = "/";
        }
        // Assumes a non-empty page; an empty string fails on charAt.
        if( page.charAt( 0 ) != '/' )
        {
            page = "/" + page;
        }
        // Built from host, port and context path as the proxy reports them, so the redirect stays
        // reachable from the client side of a reverse proxy.
        String APIBase = ProxyHttpServletRequest.getHttpServerPort( request ) + ProxyHttpServletRequest.getContextPath( request ) + "/api";
        String comparisonAPI = APIBase + "/comparison";
        comparisonAPI = ServletUtils.createRedirectURL( request, comparisonAPI + page );
        return comparisonAPI;
    }
}
