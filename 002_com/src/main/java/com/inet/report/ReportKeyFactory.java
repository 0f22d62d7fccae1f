package com.inet.report;

import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The KeyFactory creates an id for a report. The id could be used in a cache.
 * Create the ReportKeyFactory from report properties.
 */
public class ReportKeyFactory implements Serializable {

    /**
     * Use hashComparator for sorting the parameter names.
     */
    private final static Comparator hashComparator = new HashCodeComparator();

    /**
     * Comparator to sort by their hash code.
     */
    static class HashCodeComparator implements Comparator {
        @Override
        public int compare( Object o1, Object o2 )
        {
            if( o1.hashCode() < o2.hashCode() )
            {
                return 1;
            }
            else if( o1.hashCode() == o2.hashCode() )
            {
                return 0;
            }
            return -1;
        }
    }

    /**
     * The disallowedKeys is a map of all properties that are not relevant by creating the report id.
     */
    private final static HashMap disallowedKeys;


    private final Properties props;

    /*
     * The report id
     */
    private String reportId;

    /**
     * static initializer for the constant disallowedKeys
     */
    static
    {
        disallowedKeys = new HashMap( 25 );
        disallowedKeys.put( "context", "context" );
        disallowedKeys.put( "grouptree", "grouptree" );
        disallowedKeys.put( "cmd", "cmd" );
        disallowedKeys.put( "init", "init" );
        disallowedKeys.put( "vgen", "vgen" );
        disallowedKeys.put( "locale", "locale" );
        disallowedKeys.put( "vfmt", "vfmt" );
        disallowedKeys.put( "page", "page" );
        disallowedKeys.put( "viewer", "viewer" );
        disallowedKeys.put( "pversion", "pversion" );
        disallowedKeys.put( "promptonrefresh", "promptonrefresh" );
        disallowedKeys.put( "incomplete_page", "incomplete_page" );
        disallowedKeys.put( "incomplete_page_count", "incomplete_page_count" );
        disallowedKeys.put( "ttl_info", "ttl_info" );
        disallowedKeys.put( "content", "content" );
        disallowedKeys.put( "http_server", "http_server" );
        disallowedKeys.put( "http_server_port", "http_server_port" );
        disallowedKeys.put( "http_server_base", "http_server_base" );
        disallowedKeys.put( "application_context", "application_context" );
        disallowedKeys.put( "selectprompt", "selectprompt" );
        disallowedKeys.put( "http_method", "http_method" );
        disallowedKeys.put( "http_url", "http_url" );
        disallowedKeys.put( "cookie", "cookie" );
        disallowedKeys.put( "clientadress", "clientadress" );
        disallowedKeys.put( "getscheduleinprocessreport", "getscheduleinprocessreport" );
        disallowedKeys.put( "PropertyChecker", "PropertyChecker" );
    }

    /**
     * Dummy for subclasses
     */
    ReportKeyFactory()
    {
        props = null;
    }

    /**
     * Build a parameter string from properties.
     * 
     * @param props Properties
     * @return URL parameter string.
     */
    public static String getRelevantParams( Properties props )
    {
        return buildParams( props, true );
    }

    /**
     * Return a parameter string with the unsorted properties and encoded keys.
     * 
     * @return relevant-property-string
     * @param props Properties
     */
    public static String getRelevantParamsNoSort( Properties props )
    {
        return buildParams( props, false );
    }

    /**
     * Build a parameter string from properties.
     * 
     * @param props the Properties that should be converted to parameter string
     * @param sort - true for sort key and false else.
     * @return parameter string.
     */
    private static String buildParams( Properties props, boolean sort )
    {
        StringBuffer params = new StringBuffer();
        String key[] = new String[props.size()];
        int s = 0;
        for( Enumeration e = props.keys(); e.hasMoreElements(); )
        {
            String obj = (String) e.nextElement();
            if( disallowedKeys.get( obj ) == null )
            {
                key[s++] = obj;
            }
        }
        if( sort )
        {
            Arrays.sort( key, 0, s, hashComparator );
        }

        for( int i = 0; i < s; i++ )
        {
            String obj = key[i];
            String value = props.getProperty( obj, "" );
            if( "password".equalsIgnoreCase( obj ) )
            {
                String password = BaseUtils.decrypt( value );
                if( sort )
                {
                    password = EngineInfo.maskPassword( password );
                }
                else
                {
                    password = BaseUtils.encrypt( password );
                }
                value = password;
            }

            if( i != 0 )
            {
                params.append( '&' );
            }
            params.append( sort ? obj : encode( obj ) );
            params.append( '=' );
            params.append( encode( value ) );
        }

        // the web user name is part of the id, so different users get different ids
        if( sort )
        {
            WebUserInfo info = WebUserInfoFactory.getSessionWebUserInfo();
            if( info != null )
            {
                String name = info.getWebUserName();
                if( name != null )
                {
                    params.append( '&' );
                    params.append( name );
                }
            }
        }

        return params.toString();
    }

    /**
     * Concatenates the sorted relevant keys and values, without the password.
     */
    static StringBuffer concatParams( Properties props )
    {
        StringBuffer id = new StringBuffer();
        Object key[] = new Object[props.size()];
        int s = 0;
        for( Enumeration e = props.keys(); e.hasMoreElements(); )
        {
            Object obj = e.nextElement();
            if( !"password".equals( obj ) && disallowedKeys.get( obj ) == null )
            {
                key[s++] = obj;
            }
        }
        Arrays.sort( key, 0, s, hashComparator );
        for( int i = 0; i < s; i++ )
        {
            id.append( key[i] ).append( props.get( key[i] ) );
        }
        return id;
    }

    /**
     * Create a new ReportKeyFactory.
     * 
     * @param paramDecoder the report properties.
     *            The properties are changed, so it should not be used in other contexts!
     */
    public ReportKeyFactory( Properties paramDecoder )
    {
        props = paramDecoder;
    }

    /**
     * Short method to decode a parameter key or value.
     * 
     * @param text the parameter text
     * @return decoded text
     */
    static String decode( String text )
    {
        return decode( text, null );
    }

    /**
     * Short method to decode a parameter key or value.
     * 
     * @param text the parameter text
     * @param charset The current charset.
     * @return decoded text
     */
    static String decode( String text, String charset )
    {
        return decodeParam( text, charset, false );
    }

    /**
     * Short method to decode a parameter key or value.
     * 
     * @param text - Text to be decoded
     * @param charset - encoding charset
     * @param ignoreInvalidUnicode true, if an invalid Unicode string should be ignored
     * @return The decoded text.
     */
    static String decodeParam( String text, String charset, boolean ignoreInvalidUnicode )
    {
        return com.inet.shared.servlet.ServletCodec.decode( text, charset, ignoreInvalidUnicode );
    }

    /**
     * Short method to encode a parameter key or value.
     * 
     * @param text the parameter text
     * @return encoded text
     */
    static String encode( String text )
    {
        return com.inet.shared.servlet.ServletCodec.encode( text );
    }

    /**
     * Short method to encode a parameter key or value.
     * 
     * @param text the parameter text
     * @param charset a specific charset to use
     * @return encoded text
     */
    static String encodeParam( String text, String charset )
    {
        return com.inet.shared.servlet.ServletCodec.encode( text, charset );
    }

    /**
     * Decode the parameter with the character encoding specified by the property charset.
     * Also removes the encoding from the keys.
     * 
     * @param properties the properties to decode
     */
    public static void decodeProps( Properties properties )
    {
        decodePropertyValues( properties, false );
    }

    /**
     * Decode the parameter with the character encoding specified by the property charset.
     * Also removes the encoding from the keys. The keys are converted to lower case.
     * 
     * @param props the properties to decode
     * @param ignoreInvalidUnicode true, if an invalid Unicode string should be ignored
     */
    static void decodePropertyValues( Properties props, final boolean ignoreInvalidUnicode )
    {
        HashMap map = new HashMap();
        String charset = props.getProperty( "charset" );
        for( Map.Entry entry : props.entrySet() )
        {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if( "content".equals( key ) )
            {
                map.put( key, value );
            }
            else
            {
                map.put( decodeParam( key, charset, ignoreInvalidUnicode ).toLowerCase(),
                         decodeParam( value, charset, ignoreInvalidUnicode ) );
            }
        }
        props.clear();
        props.putAll( map );
    }

    /**
     * Create a new ReportKeyFactory.
     * The method will init the Factory with the properties that are in the URL-String
     * 
     * @param url The parameter for a report
     */
    public ReportKeyFactory( String url )
    {
        Properties properties = new Properties();
        EngineInfo.parseParams( url, properties, true );
        decodeProps( properties );
        props = properties;
    }

    /**
     * Get the ID for the report.
     * 
     * @return The report id.
     */
    public String getReportId()
    {
        if( reportId == null )
        {
            reportId = buildParams( props, true ).toString();
        }
        return reportId;
    }

    /**
     * Get the ID for the report.
     * This method is identical to {@link #getReportId()}.
     * 
     * @return The report id.
     */
    public String getReportName()
    {
        return getReportId();
    }

    /**
     * Get the report properties
     * 
     * @return props
     */
    public Properties getProperties()
    {
        return props;
    }

    /**
     * Get the "export format"-parameter from properties.
     * Same as {@link #getExportFormat()}.
     * 
     * @return The report format.
     */
    public String getOutputFormat()
    {
        return stripFormatSuffix( props.getProperty( "export_fmt" ) );
    }

    /**
     * Get the "export format"-parameter from properties.
     * Additional information behind the last ':' is removed.
     * 
     * @return The report format.
     */
    public String getExportFormat()
    {
        return stripFormatSuffix( props.getProperty( "export_fmt" ) );
    }

    /**
     * Remove all characters behind a last occurrence of ':' in the format string,
     * unless the property init is set.
     * 
     * @param aFormat The format from property or anything else
     * @return The format without the characters behind the last ':'.
     */
    String stripFormatSuffix( String aFormat )
    {
        if( aFormat == null || aFormat.length() == 0 )
        {
            return aFormat;
        }
        String format = aFormat;
        if( props.getProperty( "init", "" ).length() > 0 )
        {
            return format;
        }
        // the additional information behind the last ':' is ignored by this factory
        int extensionPos = format.lastIndexOf( ':' );
        if( extensionPos != -1 )
        {
            format = format.substring( 0, extensionPos );
        }
        return format;
    }

    /**
     * Return the Report Id from {@link #getReportId()}
     * 
     * @return The Report Id
     */
    @Override
    public String toString()
    {
        return getReportId();
    }

    /**
     * Allows or forbids a parameter for the report id.
     * 
     * @param key the new parameter key or null
     * @param allow true, then the parameter will be allowed and if contained in the report url, not ignored for the report
     *            id. If false, the parameter will be forbidden, so ignored in the report id.
     */
    public static void addAllowedKeyParameter( String key, boolean allow )
    {
        if( allow )
        {
            disallowedKeys.remove( key );
        }
        else
        {
            disallowedKeys.put( key, key );
        }
    }

    /**
     * Check if a given parameter is forbidden and will ignored for the report id.
     * 
     * @param key the parameter to check
     * @return true, if it is allowed {@link #disallowedKeys}
     */
    public static boolean isAllowedParameter( String key )
    {
        return !disallowedKeys.containsKey( key );
    }
}
