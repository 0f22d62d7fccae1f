package com.inet.shared.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {

    private int major;

    private int minor;

    private int build;

    private static final Pattern BUILD_PATTERN = Pattern.compile("^(\\d+).*");

    /**
     * Parses a dotted string into major, minor and build; parts after the third are ignored, and
     * missing parts count as 0, so "5" equals "5.0.0".
     */
    public Version( String version ) {
        String[] str = version.split( "\\." );
        major = getPartNr( str, 0 );
        minor = getPartNr( str, 1 );
        build = getPartNr( str, 2 );
    }

    /**
     * Only the build part may carry a trailing suffix; for "4.2.123-beta" the suffix is cut to
     * give build 123. Non-numeric major or minor parts become 0.
     */
    private int getPartNr( String[] str, int index ) {
        if( str.length <= index ) {
            return 0;
        }
        // The pattern needs leading digits, so a build part like "beta" is left as is and falls
        // through to the parse below.
        if( index == 2 ) {
            Matcher matcher = BUILD_PATTERN.matcher( str[index] );
            if( matcher.matches() ) {
                // This overwrites the array element so the parse below sees only the digits; the
                // array is local to the constructor.
                str[index] = matcher.group( 1 );
            }
        }
        try {
            return Integer.valueOf( str[index] );
        } catch( NumberFormatException e ) {
            // debug version
            if( str[index] != null && str[index].startsWith( "${jpp:build}" ) ) {
                return Integer.MAX_VALUE;
            }
        }
        return 0;
    }

    /**
     * Check if this version is equal or higher than <code>version</code>.
     * 
     * @param version the version to compare
     * @return true if this version is equal or higher than <code>version</code>
     */
    public boolean isHigherOrEquals( Version version ) {
        return compareTo( version ) >= 0;
    }

    /**
     * Check if this version is higher than <code>version</code>.
     * 
     * @param version the version to compare
     * @return true if this version is higher than <code>version</code>
     */
    public boolean isHigherThan( Version version ) {
        return compareTo( version ) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( Version version ) {
        if( major != version.major ) {
            return major - version.major;
        } else if( minor != version.minor ) {
            return minor - version.minor;
        }
        return build - version.build;
    }

    /**
     * The major part of this version.
     * 
     * @return the major
     */
    public int getMajor() {
        return major;
    }

    /**
     * The minor part of this version.
     * 
     * @return the minor
     */
    public int getMinor() {
        return minor;
    }

    /**
     * The build part of this version.
     * 
     * @return the build
     */
    public int getBuild() {
        return build;
    }
}
