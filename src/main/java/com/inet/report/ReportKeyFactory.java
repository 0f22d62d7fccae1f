package com.inet.report;

import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.lib.util.EncodingFunctions;
import com.inet.report.util.ServerUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class converts a parameter list ( {@link Properties} ) or a parameter
 * list stored in a {@link String} to a unique report id ( {@link String} ).<br>
 *  All parameters which have no effect on the report output ( like
 * &amp;viewer=ActiveX) will not be part of that report id. Parameters with an
 * effect on the report are for example: report url, report parameters, export
 * format etc.
 */
public class ReportKeyFactory implements Serializable {

    private static final long serialVersionUID = -2072290316549073816L;

    /**
     * Key name of the password parameter. getKey compares against it with != (identity), so only a
     * key that is this same interned instance is skipped.
     */
    static final String password;

    private static final Comparator comp;

    private static final HashMap<String,String> notInKeys;

    static {
        comp = new Comp();
        password = "password";
        notInKeys = new HashMap<String,String>( 25 );
        notInKeys.put( "context", "context" );
        notInKeys.put( "grouptree", "grouptree" );
        notInKeys.put( "cmd", "cmd" );
        notInKeys.put( "init", "init" );
        notInKeys.put( "vgen", "vgen" );
        notInKeys.put( "locale", "locale" );
        notInKeys.put( "vfmt", "vfmt" );
        notInKeys.put( "page", "page" );
        notInKeys.put( "viewer", "viewer" );
        notInKeys.put( "pversion", "pversion" );
        notInKeys.put( "promptonrefresh", "promptonrefresh" );
        notInKeys.put( "incomplete_page", "incomplete_page" );
        notInKeys.put( "incomplete_page_count", "incomplete_page_count" );
        notInKeys.put( "ttl_info", "ttl_info" );
        notInKeys.put( "content", "content" );
        notInKeys.put( "http_server", "http_server" );
        notInKeys.put( "http_server_port", "http_server_port" );
        notInKeys.put( "http_server_base", "http_server_base" );
        notInKeys.put( "application_context", "application_context" );
        notInKeys.put( "selectprompt", "selectprompt" );
        notInKeys.put( "http_method", "http_method" );
        notInKeys.put( "http_url", "http_url" );
        notInKeys.put( "cookie", "cookie" );
        notInKeys.put( "clientadress", "clientadress" );
        notInKeys.put( "getscheduleinprocessreport", "getscheduleinprocessreport" );
        notInKeys.put( "PropertyChecker", "PropertyChecker" );
    }

    /**
     * Orders by hash code, descending, not alphabetically. Two distinct keys with equal hash codes
     * compare as equal, so their relative order is whatever the sort leaves. The order is stable
     * per string content, so equal parameter sets give the same sequence.
     */
    static class Comp implements Comparator {

        @Override
        @SuppressWarnings("boxing")
        public int compare( Object o0, Object o1 ) {
            if( o0.hashCode() < o1.hashCode() ) {
                return 1;
            }
            if( o0.hashCode() == o1.hashCode() ) {
                return 0;
            }
            return -1;
        }

    }

    public static boolean isNotInKeys( String key ) {
        return notInKeys.get( key ) != null;
    }

    /**
     * Creates a unique id for the given parameters. Equal parameters should
     * create the same id.
     *
     * @param props list with all parameters
     * @return the unique id. The format does not matter.
     * @see #getReportId()
     */
    public static String getRelevantParams( Properties props ) {
        return getRelevantParams( props, true );
    }

    /**
     * @see #getRelevantParams(Properties)
     * @param props the parameters
     * @return the id of the parameters. This id does not sort the values by
     *         parameter name,
     */
    public static String getRelevantParamsNoSort( Properties props ) {
        return getRelevantParams( props, false );
    }

    /**
     * When doSort is true the result is the report id: keys are sorted by comp, the password is
     * replaced by a one-way hash and the session web user name is appended. When false the keys
     * keep the enumeration order and the password is re-encrypted reversibly. Excluded keys never
     * appear. An empty Properties gives an empty string, or just "&user" when sorting.
     */
    private static String getRelevantParams( Properties props, boolean doSort ) {
        StringBuilder ret = new StringBuilder();
        // Sized for every key, but only the first s slots are filled, because excluded keys are
        // skipped.
        String[] strKeys = new String[props.size()];
        Enumeration enu = props.keys();
        int s = 0;
        int index;
        String key;
        while( enu.hasMoreElements() ) {
            // Assumes every key is a String. Any other key type throws ClassCastException.
            key = (String)enu.nextElement();
            if( notInKeys.get( key ) == null ) {
                strKeys[s++] = key;
            }
        }
        if( doSort ) {
            Arrays.sort( strKeys, 0, s, comp );
        }
        for( index = 0; index < s; index++ ) {
            key = strKeys[index];
            String value = props.getProperty( key, "" );
            // The stored password is decrypted first, so the id depends on the plain password and
            // not on one particular encrypted form of it.
            if( ReportKeyFactory.password.equalsIgnoreCase( key ) ) {
                value = BaseUtils.decrypt( value );
                if( doSort ) {
                    value = Utils.encryptOneWay( value );
                } else {
                    value = BaseUtils.encrypt( value );
                }
            }
            // The separator goes before every entry except the first. Skipped keys were already
            // removed, so no empty entries appear.
            if( index != 0 ) {
                ret.append( "&" );
            }
            if( doSort ) {
                ret.append( key );
            } else {
                ret.append( EncodingFunctions.encodeUrlParameter( key ) );
            }
            ret.append( "=" );
            ret.append( EncodingFunctions.encodeUrlParameter( value ) );
        }

        // Appending the user name keeps equal parameters from different web users on different
        // report ids. A null user or name adds nothing.
        if( doSort ) {
            WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
            if( webUserInfo != null ) {
                String webUserName = webUserInfo.getWebUserName();
                if( webUserName != null ) {
                    ret.append( "&" );
                    ret.append( webUserName );
                }
            }
        }

        return ret.toString();
    }

    /**
     * Builds key+value pairs with no separators, sorted by comp, leaving out the excluded keys.
     * Because the password check is by identity, a password key held in a different String
     * instance is still included.
     */
    static StringBuilder getKey( Properties props ) {
        StringBuilder ret = new StringBuilder();
        Object[] strKeys = new Object[props.size()];
        Enumeration enu = props.keys();
        int s = 0;
        Object key;
        while( enu.hasMoreElements() ) {
            key = enu.nextElement();
            if( ( key != password ) && ( notInKeys.get( key ) == null ) ) {
                strKeys[s++] = key;
            }
        }
        Arrays.sort( strKeys, 0, s, comp );
        for( int index = 0; index < s; index++ ) {
            ret.append( strKeys[index] ).append( props.get( strKeys[index] ) );
        }
        return ret;
    }

    private final Properties props;

    private String reportId;

    /**
     * Using this constructor you can create an object of a derived class which
     * doesn't need any internal properties
     */
    ReportKeyFactory() {
        props = null;
    }

    /**
     * Creates the instance which calculates the report id
     *
     * @param props the report parameters
     */
    public ReportKeyFactory( Properties props ) {
        this.props = props;
    }

    /**
     * Decodes the given parameter key and value like username, password or
     * similar.
     * @param input parameter key or value
     * @return the decoded input
     */
    static String decode(String input) {
        return decode( input, null );
    }

    /**
     * Decodes the given parameter key and value like username, password or
     * similar.
     * @param input parameter key or value
     * @param passwordKey as alternative to password property
     * @return the decoded input
     */
    static String decode(String input, String passwordKey) {
        return decode( input, passwordKey, false );
    }

    /**
     * Decodes the given parameter key and value like username, password or
     * similar.
     * @param input parameter key or value
     * @param passwordKey as alternative to password property
     * @param encodeIfSame passed on to the server side decoding
     * @return the decoded input
     */
    static String decode(String input, String passwordKey, boolean encodeIfSame) {
        return ServerUtils.decode( input, passwordKey, encodeIfSame);
    }

    /**
     * Decodes the internal prodived properties.
     * @param properties to decode
     */
    public static void decodeProps(Properties properties) {
        decodeProps(properties, false);
    }

    /**
     * Decode the internal provided properties. Keys are lower-cased, the
     * "content" parameter is kept unchanged.
     * @param properties to decode
     * @param encodeIfSame passed on to {@link #decode(String, String, boolean)}
     */
    static void decodeProps(Properties properties, boolean encodeIfSame) {
        // A new map is used because keys change (decoded and lower-cased) while iterating. Writing
        // back into properties during iteration would fail. If two keys decode to the same
        // lower-case name, the one iterated last wins.
        HashMap map = new HashMap();
        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
        while( it.hasNext() ) {
            Map.Entry<Object, Object> next = it.next();
            String key = (String)next.getKey();
            String value = (String)next.getValue();

            // "content" is kept verbatim, neither decoded nor lower-cased.
            if( "content".equals( key ) ) {
                map.put( key, value );
            } else {
                key = decode( key, null, encodeIfSame );
                value = decode( value, null, encodeIfSame );
                map.put( key.toLowerCase(), value );
            }
        }
        properties.clear();
        properties.putAll( map );
    }

    /**
     * Creates the instance which calculates the report id
     *
     * @param params the http/url parameters e.g. &amp;file=report.rpt&amp;tpl=fpcontrol.tpl
     */
    public ReportKeyFactory( String params ) {
        Properties tempProps = new Properties();
        Utils.saveParamsInternal( params, tempProps, true );
        // Parameters from a URL string are decoded and their keys lower-cased before the id is
        // built, so differently cased keys in the string map to the same property.
        decodeProps( tempProps );
        props = tempProps;
    }

    /**
     * Calculates the report id.
     * @return the report id
     */
    public String getReportId() {
        // Cached after the first call. Later changes to props, to the exclusion list or to the
        // session user do not change an id that has already been computed.
        if( reportId == null ) {
            reportId = getRelevantParams( props, true ).toString();
        }
        return reportId;
    }

    /**
     * Calculates the report name.
     * @return the report name
     */
    public String getReportName() {
        return getReportId();
    }

    /**
     * Gets the report properties
     *
     * @return the properties containing the original report parameters e.g.
     *         file, tpl, etc.
     */
    public Properties getProperties() {
        return props;
    }

    /**
     * Gets the output format as string.
     * <p>
     * Same as {@link #getExportFormat()}.
     * @return the output format
     */
    public String getOutputFormat() {
        return getFormat( props.getProperty( "export_fmt" ) );
    }

    /**
     * Gets the output format as string.
     * <p>
     * Same as {@link #getOutputFormat()}
     * @return the output format
     */
    public String getExportFormat() {
        return getFormat( props.getProperty( "export_fmt" ) );
    }

    /**
     * Returns the given format; if no "init" parameter is set, a suffix after
     * the last ':' is cut off.
     *
     * @param format the format as string
     * @return the resulting format
     */
    String getFormat( String format ) {
        if( format == null || format.length() == 0 ) {
            return format;
        }

        String export_fmt = format;
        String initParam = props.getProperty( "init", "" );

        // With a non-empty init parameter the format is returned whole. Otherwise a suffix is cut
        // off, for example "pdf:abc" gives "pdf" and "a:b:c" gives "a:b".
        if( initParam.length() > 0 ) {
            return export_fmt;
        }
        int separator = export_fmt.lastIndexOf( ':' );
        if( separator != -1 ) {
            export_fmt = export_fmt.substring( 0, separator );
        }

        return export_fmt;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getReportId();
    }

    /**
     * Sets a key for the reportId, or not.
     *
     * @param name not null
     * @param allow if true the parameter "name" will be part of the key, otherwise not.
     */
    public static void addAllowedKeyParameter( String name, boolean allow ) {
        if( allow ) {
            notInKeys.remove( name );
        } else {
            notInKeys.put( name, name );
        }
    }

    /**
     * Is this parameter part of the report id.
     *
     * @param name not null
     * @return true if the parameter "name" is allowed as key part
     */
    public static boolean isAllowedParameter( String name ) {
        return !notInKeys.containsKey( name );
    }
}
