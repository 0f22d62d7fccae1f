package com.inet.report.util;

import com.inet.id.GUID;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.Encryption;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Utility class for all access to the reserved URL parameters.
 *
 */
public class UrlParams
{
    /**
     * A comparator used to sort the properties in the buildQueryString
     * method.
     */
    private static final Comparator<Object> hashComparator =
            new HashCodeComparator();

    /**
     * A set of params which are not used for prompts. These properties are
     * core properties.
     */
    private static final HashSet<String> reservedParams =
            new HashSet<String>( 25 );

    /**
     * Name matching is case-sensitive, and "PropertyChecker" is the only entry in mixed case.
     */
    static
    {
        reservedParams.add( "context" );
        reservedParams.add( "grouptree" );
        reservedParams.add( "cmd" );
        reservedParams.add( "init" );
        reservedParams.add( "vgen" );
        reservedParams.add( "locale" );
        reservedParams.add( "vfmt" );
        reservedParams.add( "page" );
        reservedParams.add( "viewer" );
        reservedParams.add( "pversion" );
        reservedParams.add( "promptonrefresh" );
        reservedParams.add( "incomplete_page" );
        reservedParams.add( "incomplete_page_count" );
        reservedParams.add( "ttl_info" );
        reservedParams.add( "content" );
        reservedParams.add( "http_server" );
        reservedParams.add( "http_server_port" );
        reservedParams.add( "http_server_base" );
        reservedParams.add( "application_context" );
        reservedParams.add( "selectprompt" );
        reservedParams.add( "http_method" );
        reservedParams.add( "http_url" );
        reservedParams.add( "cookie" );
        reservedParams.add( "getscheduleinprocessreport" );
        reservedParams.add( "PropertyChecker" );
    }

    /**
     * Return true, if the given param is a internally used param.
     * @param param the parameter name.
     * @return true if the param is a internally used one.
     */
    public static boolean isReservedParam( String param )
    {
        return reservedParams.contains( param );
    }

    /**
     * Encode the given properties using the query string format,
     * optionally sorting the properties, excluding internally reserved params
     * and decrypting the password with a simple perturbation method
     * before we generate the string. This method can be used to get the input
     * as it is needed for a prefetch call or the RenderFactory.
     *
     * @param prompts               the properties to serialize.
     * @param canonicalEncoding     if true, sort the properties, don't encrypt
     *                              the password and append the current user account ID,
     *                              otherwise equal to #encodeUrlParameter.
     * @param includeSystemPrompts  if true ignore the reserved prompt names
     *
     * @return the query string.
     */
    public static String buildQueryString(
            Properties prompts,
            boolean canonicalEncoding,
            boolean includeSystemPrompts )
    {
        StringBuilder b = new StringBuilder();
        // Sized to hold every key, and only the first index slots get filled.
        Set<String> names = prompts.stringPropertyNames();
        String[] keys = new String[names.size()];
        int index = 0;
        for( String key : names )
        {
            if( reservedParams.contains( key ) )
            {
                if( includeSystemPrompts )
                {
                    keys[index++] = key;
                }
            }
            else
            {
                keys[index++] = key;
            }
        }

        int length = index;
        if( canonicalEncoding )
        {
            // Sorting by descending key hashCode gives a fixed order for the same key set,
            // regardless of the order of the Properties, so equal inputs give equal strings.
            Arrays.sort( keys, 0, length, hashComparator );
        }
        for( index = 0; index < length; index++ )
        {
            String key = keys[index];
            String value = prompts.getProperty( key, "" );

            // The stored password is decrypted first. The canonical form then scrambles it and the
            // URL form re-encrypts it.
            if( "password".equalsIgnoreCase( key ) )
            {
                value = Encryption.decrypt( value );
                value = canonicalEncoding
                        ? scramblePassword( value ) : Encryption.encrypt( value );
            }
            if( index != 0 )
            {
                b.append( '&' );
            }
            // Canonical keys are not URL-encoded, while values always are.
            b.append( canonicalEncoding ? key : EncodingFunctions.encodeUrlParameter( key ) );
            b.append( '=' );
            b.append( EncodingFunctions.encodeUrlParameter( value ) );
        }
        if( canonicalEncoding )
        {
            GUID userAccountID = UserManager.getInstance().getCurrentUserAccountID();
            if( userAccountID != null )
            {
                // Appended as a bare value without a key, so that results for different user
                // accounts differ.
                b.append( '&' ).append( userAccountID.toString() );
            }
        }
        return b.toString();
    }

    /**
     * Set or remove a param to the list of reserved parameter.
     * @param param the parameter.
     * @param remove true to remove the parameter.
     */
    public static void setReservedParam( String param, boolean remove )
    {
        // This changes the shared static set for all callers, and the HashSet is not synchronized.
        if( remove )
        {
            reservedParams.remove( param );
        }
        else
        {
            reservedParams.add( param );
        }
    }

    /**
     * Perform a simple scrambling of the password.
     *
     * @param password the cleartext password
     * @return the scrambled password
     */
    private static String scramblePassword( String password )
    {
        if( password == null )
        {
            return null;
        }
        char[] buffer = new char[password.length()];
        char scrambleKey = 'E';
        for( int i = 0; i < password.length(); i++ )
        {
            // Each output char is the XOR of 'E' with all input chars so far, for example "ab"
            // gives 'E'^'a', then that value ^'b'.
            scrambleKey = ( char )( scrambleKey ^ password.charAt( i ) );
            buffer[i] = scrambleKey;
        }

        return new String( buffer );
    }

    /**
     * A comparator the sort the entrys after the hashcode.
     */
    static class HashCodeComparator implements Comparator<Object>
    {
        @Override
        public int compare( Object o1, Object o2 )
        {
            // Sorts in descending hash order. Distinct keys with equal hashes compare as equal,
            // and a stable sort keeps their encounter order.
            if( o1.hashCode() < o2.hashCode() )
            {
                return 1;
            }
            if( o1.hashCode() == o2.hashCode() )
            {
                return 0;
            }
            return -1;
        }
    }
}
