package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.EncodingFunctions;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Factory class to create a report id. The report id is a unique and exact representation of the report definition.
 * <p>
 * The same report id can be created (produces equals report ids) for the same parameter set.
 */
@PublicApi
public class ReportKeyFactory implements Serializable {

    /**
     * The properties of the report.
     */
    private final Properties props;

    // the report id
    private String reportIdCache;


    /**
     * This is only for internal use.
     */
    ReportKeyFactory() {
        props = null;
    }

    /**
     * Creates report id for a report definition stored in the url like parameter string. All properties of the string
     * will be normalized.
     *
     * @param params the passed in report
     */
    public ReportKeyFactory( String params ) {
        Properties th = new Properties();
        // Parsed values are then decoded, so keys end up lowercased and entities are resolved.
        ReportStartup.parseParameters( params, th, true );
        decodeProps( th );
        this.props = th;
    }

    /**
     * Creates report from the passed in properties.
     *
     * @param props the passed in report
     */
    public ReportKeyFactory( Properties props ) {
        // Stored as given without decodeProps, so keys keep their case. The same object is shared
        // with the caller and returned by getProperties.
        this.props = props;
    }

    /**
     * Reduce properties to a sorted String.
     *
     * @param props Map with name value pairs which define the report.
     * @return String the String representation of the properties.
     */
    public static String getRelevantParams( Properties props ) {
        return com.inet.report.util.QueryStringBuilder.buildQueryString( props, true, false );
    }

    /**
     * Reduces properties to a String. The String is not sorted.
     *
     * @param props Map with name value pairs which define the report.
     * @return String the String representation of the properties.
     */
    public static String getRelevantParamsNoSort( Properties props ) {
        return com.inet.report.util.QueryStringBuilder.buildQueryString( props, false, false );
    }

    /**
     * Generate a sorted {@link StringBuilder} of the properties name-value. The 'password' parameter and reserved
     * parameters are removed.
     *
     * @param props the property
     * @return the sorted StringBuilder.
     */
    static StringBuilder buildSortedKeyString( Properties props ) {
        StringBuilder sb = new StringBuilder();
        // Sized for all entries, but skipped keys leave an unused tail, so only the first keyCount
        // slots are sorted and read.
        String[] keyStrings = new String[props.size()];

        int keyCount = 0;
        for( String key : props.stringPropertyNames() ) {
            if( "password".equals( key ) ) {
                continue;
            }
            if( com.inet.report.util.QueryStringBuilder.isReservedParameter( key ) ) {
                continue; // ignore reserved parameters
            }
            keyStrings[keyCount++] = key;
        }
        // A fixed key order makes equal property sets produce equal strings.
        Arrays.sort( keyStrings, 0, keyCount );
        for( int k = 0; k < keyCount; ++k ) {
            // Key and value are appended with no separator: {b=2, a=1} gives "a1b2".
            sb.append( keyStrings[k] ).append( props.get( keyStrings[k] ) );
        }

        return sb;
    }

    /**
     * Decode url parameter.
     *
     * @param param the url parameter
     * @return the decode url parameter
     */
    static String decode( String param ) {
        return EncodingFunctions.decodeUrlParameter( param );
    }

    /**
     * Convert numeric html entities to char and try to fix wrongly encoded UTF-8 strings.
     */
    private static String unescapeEntities( String orig ) {
        String s = orig;
        // Treats each char as a byte, in case the text is UTF-8 that was read as Latin-1. "Ã¼"
        // gives the bytes C3 BC, which decode to "ü". Any char above 255 rules this out, and the
        // original is kept.
        byte[] bytes = new byte[orig.length()];
        for( int i = 0; i < orig.length(); i++ ) {
            char ch = orig.charAt( i );
            if( ch <= 255 ) {
                bytes[i] = (byte)ch;
            } else {
                bytes = null;
                break;
            }
        }
        if( bytes != null ) {
            s = new String( bytes, StandardCharsets.UTF_8 );
            for( int i = 0; i < s.length(); i++ ) {
                // A replacement character means the bytes were not valid UTF-8, so the original
                // text is kept.
                if( s.charAt( i ) == '\uFFFD' ) {
                    s = orig;
                    break;
                }
            }
        }
        int pos = 0;
        for( ;; ) {
            // Only decimal entities are resolved: "&#65;" becomes "A". "&#x41;" fails to parse and
            // stays as it is. Values above 0xFFFF are truncated by the char cast.
            pos = s.indexOf( "&#", pos );
            if( pos < 0 ) {
                return s;
            }
            // len is the index of the ';', not a length.
            int len = s.indexOf( ";", pos );
            if( len < 0 ) {
                return s;
            }
            try {
                int value = Integer.parseInt( s.substring( pos + 2, len ) );
                char ch = (char)value;
                s = s.substring( 0, pos ) + ch + s.substring( len + 1 );
            } catch( NumberFormatException e ) {
                // ignored
            }
            // Moves past the replaced char, so "&#38;#65;" yields "&#65;", not "A".
            pos++;
        }
    }

    /**
     * Decode all property keys and values. HTML entities are decoded and keys are lowercased, except for the
     * 'content' property which is kept as it is.
     *
     * @param props the properties
     */
    public static void decodeProps( Properties props ) {
        Map<String, String> newMap = new HashMap<>();
        for( Map.Entry<Object, Object> entry : props.entrySet() ) {
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            // The "content" key and its value are copied untouched.
            if( "content".equals( key ) ) {
                newMap.put( key, value );
            } else {
                // Keys that differ only in case collapse to one entry; whichever is iterated last
                // wins.
                newMap.put( unescapeEntities( key ).toLowerCase(), unescapeEntities( value ) );
            }
        }
        // Rebuilt through a separate map because the keys change; changing props while iterating
        // its entries would fail.
        props.clear();
        props.putAll( newMap );
    }

    /**
     * Return the String representation of the report definitions.
     *
     * @return the String representation of the report id.
     */
    public String getReportId() {
        if( reportIdCache == null ) {
            // Computed once. Later changes to the shared properties do not change an id that is
            // already cached.
            reportIdCache = com.inet.report.util.QueryStringBuilder.buildQueryString( props, true, false ).toString();
        }
        return reportIdCache;
    }

    /**
     * Return a report name. This is the same as the report id.
     *
     * @return the report name.
     */
    public String getReportName() {
        return getReportId();
    }

    /**
     * Returns a reference to the properties of the report id.
     *
     * @return a reference to the properties.
     */
    public Properties getProperties() {
        return props;
    }

    /**
     * Returns the output format of the report definition.
     *
     * @return the output format of the report definition.
     */
    public String getOutputFormat() {
        return stripFormatSuffix( props.getProperty( "export_fmt" ) );
    }

    /**
     * Returns the export format of the report definition.
     *
     * @return the export format of the report definition.
     */
    public String getExportFormat() {
        return stripFormatSuffix( props.getProperty( "export_fmt" ) );
    }

    /**
     * Strips away the format Suffix (the parts behind the last ':').
     *
     * @param format The format String. May not be <code>null</code>
     * @return the striped format name or the original format name when properties contains "init"
     */
    String stripFormatSuffix( String format ) {
        if( format == null || format.length() == 0 ) {
            return format;
        }
        String result = format;
        // With an init parameter set, the format is returned unchanged.
        if( props.getProperty( "init", "" ).length() > 0 ) {
            return result; // do not strip the format when an init parameter is set
        }
        // "pdf:abc" becomes "pdf"; "a:b:c" becomes "a:b".
        int i = result.lastIndexOf( ':' );
        if( i != -1 ) {
            result = result.substring( 0, i );
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getReportId();
    }
}
