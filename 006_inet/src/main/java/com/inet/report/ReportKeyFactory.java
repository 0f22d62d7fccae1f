package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.report.util.ReservedParameters;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Used to create keys for identifying reports. This class can be used to generate statistical information about which reports
 * are run how often.
 */
@PublicApi
public class ReportKeyFactory implements Serializable {

    private final Properties properties;
    private String reportId;

    /**
     * Create a Report key factory.
     */
    ReportKeyFactory() {
        // properties stays null, so getOutputFormat and getExportFormat cannot be used on an
        // instance from this constructor.
        this.properties = null;
    }

    /**
     * Create a Report key factory for a given URL.
     *
     * @param url the URL whose parameters are parsed
     */
    public ReportKeyFactory( String url ) {
        Properties tmpProperties = new Properties();
        ReportServerSetup.parseParameters( url, tmpProperties, true );
        // Decoding also lowercases every key except "content".
        decodeProps( tmpProperties );
        this.properties = tmpProperties;
    }

    /**
     * The given object is kept, not copied. reportId is cached on first use, so later changes to
     * these properties do not change the id.
     */
    public ReportKeyFactory( Properties pProperties ) {
        properties = pProperties;
    }

    /**
     * Determines the relevant parameters (report specific parameters) for identifying the report.
     * i.e. weak server specific parameters will be filtered out.
     *
     * @param props properties containing all existing parameters
     * @return the reduced query String.
     */
    public static String getRelevantParams( Properties props ) {
        return ReservedParameters.buildQueryString( props, true, false );
    }

    /**
     * Determines the relevant parameters (report specific parameters) for identifying the report.
     * i.e. weak server specific parameters will be filtered out.
     *
     * @param props properties containing all existing parameters
     * @return The reduced query String.
     */
    public static String getRelevantParamsNoSort( Properties props ) {
        return ReservedParameters.buildQueryString( props, false, false );
    }

    /**
     * Concatenates the sorted keys and values of the properties, skipping the password and reserved keys.
     *
     * @param props the properties
     * @return the concatenated keys and values
     */
    static StringBuilder buildKeySource( Properties props ) {
        StringBuilder b = new StringBuilder();
        // The array is sized for all entries, but only the first count slots hold kept keys. Only
        // that range is sorted and appended.
        String[] keys = new String[props.size()];
        int count = 0;
        for( String key : props.stringPropertyNames() ) {
            if( !"password".equals( key ) && !ReservedParameters.isReservedKey( key ) ) {
                keys[count++] = key;
            }
        }
        Arrays.sort( keys, 0, count );
        for( int i = 0; i < count; i++ ) {
            b.append( keys[i] ).append( props.get( keys[i] ) );
        }
        return b;
    }

    /**
     * Decodes a URL encoded string
     *
     * @param dtext the encoded string
     * @return the decoded string
     */
    static String decode( String dtext ) {
        return com.inet.lib.util.EncodingFunctions.decodeUrlParameter( dtext );
    }

    /**
     * Reinterprets the string as UTF-8 bytes if possible and decodes <tt>"&amp;#123;"</tt> entities to characters in <code>str</code>.
     *
     * @param str source string
     * @return string with entity strings replaced by characters
     */
    private static String decodeHtmlEntities( String str ) {
        // A string whose chars all fit in one byte is treated as UTF-8 bytes read as Latin-1. For
        // example, the two chars 0xC3 0xA4 become "ä". Any char above 255 means no such
        // reinterpretation is possible.
        byte[] tmp = new byte[str.length()];
        for( int i = 0; i < str.length(); i++ ) {
            char chr = str.charAt( i );
            if( chr > 255 ) {
                tmp = null;
                break;
            }
            tmp[i] = (byte)chr;
        }
        String result;
        if( tmp != null ) {
            result = new String( tmp, StandardCharsets.UTF_8 );
            for( int i = 0; i < result.length(); i++ ) {
                // U+FFFD is what the UTF-8 decoder puts in for malformed bytes. A U+FFFD already
                // present in the input also causes the fallback.
                if( result.charAt( i ) == 0xFFFD ) {
                    // not valid UTF-8, keep the original
                    result = str;
                    break;
                }
            }
        } else {
            result = str;
        }
        // Only decimal entities are replaced, e.g. "&#65;" becomes "A". A non-numeric body such as
        // "&#x41;" fails parseInt and is left as it is. The cast to char keeps only the low 16
        // bits.
        for( int pos = 0; (pos = result.indexOf( "&#", pos )) >= 0; pos++ ) {
            int end = result.indexOf( ";", pos );
            if( end < 0 ) {
                break;
            }
            try {
                char chr = (char)Integer.parseInt( result.substring( pos + 2, end ) );
                result = result.substring( 0, pos ) + chr + result.substring( end + 1 );
            } catch( NumberFormatException ex ) {
                // not a numeric entity, skip it
            }
        }
        return result;
    }

    /**
     * decode all entries of the Properties to "real" values
     *
     * @param props the Properties
     */
    public static void decodeProps( Properties props ) {
        Map<String, String> newVals = new HashMap<>();
        for( Map.Entry<Object, Object> entry : props.entrySet() ) {
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            // The "content" entry keeps both its key and its value exactly as given.
            if( "content".equals( key ) ) {
                newVals.put( key, value );
            } else {
                newVals.put( decodeHtmlEntities( key ).toLowerCase(), decodeHtmlEntities( value ) );
            }
        }
        // The properties are rebuilt rather than updated in place, so a decoded or lowercased key
        // replaces its old form instead of being added beside it.
        props.clear();
        props.putAll( newVals );
    }

    /**
     * Get a unique ID for the report, based on the sorted relevant parameters.
     *
     * @return a unique ID for the given report
     */
    public String getReportId() {
        if( reportId == null ) {
            reportId = ReservedParameters.buildQueryString( properties, true, false ).toString();
        }
        return reportId;
    }

    /**
     * Get the name of the report. This is the same as {@link #getReportId()}.
     *
     * @return the name of the report
     */
    public String getReportName() {
        return getReportId();
    }

    /**
     * Gets the query parameters used to create this report.
     *
     * @return the parameters
     */
    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Get the output format of the report. A suffix after the last ':' is removed unless the "init" parameter is set.
     *
     * @return the output format
     */
    public String getOutputFormat() {
        return trimFormatSuffix( properties.getProperty( "export_fmt" ) );
    }

    /**
     * @return the exportFormat
     */
    public String getExportFormat() {
        return trimFormatSuffix( properties.getProperty( "export_fmt" ) );
    }

    String trimFormatSuffix( String exportFmt ) {
        // An empty format is returned as it is. A non-empty "init" parameter keeps any suffix.
        if( exportFmt == null || exportFmt.length() == 0 ) {
            return exportFmt;
        }
        String result = exportFmt;
        if( properties.getProperty( "init", "" ).length() > 0 ) {
            return result;
        }
        // Everything from the last ':' on is cut off, e.g. "pdf:x" becomes "pdf".
        int viewerIndex = result.lastIndexOf( ':' );
        if( viewerIndex != -1 ) {
            result = result.substring( 0, viewerIndex );
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getReportId();
    }
}
