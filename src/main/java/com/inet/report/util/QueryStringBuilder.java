package com.inet.report.util;

import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.Encryption;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Properties;

/**
 * Builds query strings from a properties file.
 *
 */
public class QueryStringBuilder
{

    /**
     * Gives a fixed order independent of Properties iteration, so equal parameter sets produce
     * equal cache keys; keys with equal hash codes keep no defined relative order.
     */
    static class HashCodeComparator implements Comparator<Object>
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( Object o1, Object o2 )
        {
            // orders by descending hash code
            if( o1.hashCode() < o2.hashCode() )
            {
                // Compares with relational operators instead of subtraction, avoiding int overflow
                // on extreme hash codes.
                return 1;
            }
            if( o1.hashCode() == o2.hashCode() )
            {
                return 0;
            }
            return -1;
        }

    }

    private static final Comparator<Object> hashCodeComparator = new HashCodeComparator();
    /**
     * Shared mutable static set changed by setReservedParameter; HashSet gives no synchronisation
     * for concurrent changes.
     */
    private static final HashSet<String> reservedParameters = new HashSet<>( 25 );
    static
    {
        // parameters that are important for the reports
        // update them with care
        reservedParameters.add( "context" );
        reservedParameters.add( "grouptree" );
        reservedParameters.add( "cmd" );
        reservedParameters.add( "init" );
        reservedParameters.add( "vgen" );
        reservedParameters.add( "locale" );
        reservedParameters.add( "vfmt" );
        reservedParameters.add( "page" );
        reservedParameters.add( "viewer" );
        reservedParameters.add( "pversion" );
        reservedParameters.add( "promptonrefresh" );
        reservedParameters.add( "incomplete_page" );
        reservedParameters.add( "incomplete_page_count" );
        reservedParameters.add( "ttl_info" );
        reservedParameters.add( "content" );
        reservedParameters.add( "http_server" );
        reservedParameters.add( "http_server_port" );
        reservedParameters.add( "http_server_base" );
        reservedParameters.add( "application_context" );
        reservedParameters.add( "selectprompt" );
        reservedParameters.add( "http_method" );
        reservedParameters.add( "http_url" );
        reservedParameters.add( "cookie" );
        reservedParameters.add( "clientadress" );
        reservedParameters.add( "getscheduleinprocessreport" );
        reservedParameters.add( "PropertyChecker" );
    }

    /**
     * Checks whether the parameter is reserved.
     *
     * @param parameterName the name to check
     * @return <code>true</code> if parameter is reserved
     */
    public static boolean isReservedParameter( String parameterName )
    {
        return reservedParameters.contains( parameterName );
    }

    /**
     * Creates a query string representation of the parameters stored in a properties file.
     *
     * @param props The properties file for which to create the query string
     * @param encodeParameters If <code>true</code> the parameters are sorted, the password is obfuscated, the keys are
     *            not URL-encoded and the name of the web user is appended, so that the query string can be used as a
     *            cache key. If <code>false</code> the keys are URL-encoded and the password stays encrypted.
     * @param overrideReserved If <code>true</code> reserved parameter will be included in the query, set it to
     *            <code>true</code> if a query string with the current state is needed.
     * @return The query string.
     */
    public static String buildQueryString( Properties props, boolean encodeParameters, boolean overrideReserved )
    {
        StringBuilder queryString = new StringBuilder();
        // Sized for all properties, while only the first index slots are filled and sorted.
        String[] sortedKeys = new String[props.size()];
        int index = 0;
        // collect the keys, skipping reserved ones unless they are overridden
        for( String key : props.stringPropertyNames() )
        {
            if( reservedParameters.contains( key ) && !overrideReserved )
            {
                continue;
            }

            sortedKeys[index++] = key;
        }
        if( encodeParameters )
        {
            Arrays.sort( sortedKeys, 0, index, hashCodeComparator );
        }

        for( int i = 0; i < index; i++ )
        {
            String key = sortedKeys[i];
            String value = props.getProperty( key, "" );
            // A password value is decrypted first, so it must hold text Encryption.decrypt
            // accepts.
            if( "password".equalsIgnoreCase( key ) )
            {
                String decrypted = Encryption.decrypt( value );

                if( encodeParameters )
                {
                    value = xorPassword( decrypted );
                }
                else
                {
                    value = Encryption.encrypt( decrypted );
                }
            }

            if( i != 0 )
            {
                queryString.append( "&" );
            }
            // Keys in the cache key form are not URL-encoded, so a key containing "&" or "=" is
            // ambiguous there.
            queryString.append( encodeParameters ? key : EncodingFunctions.encodeUrlParameter( key ) );
            queryString.append( "=" );
            queryString.append( EncodingFunctions.encodeUrlParameter( value ) );
        }

        // Appending the web user keeps the cached results of different users apart; the name is
        // appended raw without "=".
        if( encodeParameters )
        {
            // append web user login to query string, so that it will be part of query string used as caching key
            WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
            if( webUserInfo != null )
            {
                String webUserName = webUserInfo.getWebUserName();
                if( webUserName != null )
                {
                    queryString.append( "&" );
                    queryString.append( webUserName );
                }
            }
        }

        return queryString.toString();

    }

    /**
     * Adds a parameter to or removes it from the reserved parameter list.
     *
     * @param key The key to change.
     * @param delete If <code>true</code> the key is removed from the reserved parameter list, otherwise it is added.
     */
    public static void setReservedParameter( String key, boolean delete )
    {
        if( delete )
        {
            reservedParameters.remove( key );
        }
        else
        {
            reservedParameters.add( key );
        }
    }

    /**
     * XOR obfuscation for the password to prevent simple plain text search.
     *
     * @param text the text to obfuscate
     * @return the obfuscated string
     */
    private static String xorPassword( String text )
    {
        // Each output char is the running XOR of 'E' and all input chars so far, e.g. "AB" gives
        // 'E'^'A', then that ^'B'; equal inputs always produce equal outputs.
        if( text == null )
        {
            return null;
        }
        char[] c = new char[text.length()];
        char hash = 'E';
        for( int i = 0; i < text.length(); i++ )
        {
            c[i] = hash ^= text.charAt( i );
        }
        return new String( c );
    }
}
