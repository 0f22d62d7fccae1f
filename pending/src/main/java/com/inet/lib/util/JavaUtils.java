package com.inet.lib.util;

/**
 * Helper functions around the Java runtime and plain Java objects.
 */
public class JavaUtils {

    /**
     * No instances.
     */
    private JavaUtils() {
    }

    /**
     * Returns the version of the running Java as number: major and minor version, for example 1.8 for Java 8 ("1.8.0_292")
     * and 17.0 for Java 17 ("17.0.2").
     *
     * @return the Java version, 0 if it can not be read
     */
    public static double getJavaVersion() {
        String version;
        try {
            version = System.getProperty( "java.specification.version" );
            if( version == null ) {
                version = System.getProperty( "java.version" );
            }
        } catch( SecurityException e ) {
            return 0;
        }
        if( version == null ) {
            return 0;
        }
        // keep only the leading "major.minor" digits
        int dots = 0;
        int end = 0;
        while( end < version.length() ) {
            char c = version.charAt( end );
            if( c == '.' ) {
                if( ++dots > 1 ) {
                    break;
                }
            } else if( c < '0' || c > '9' ) {
                break;
            }
            end++;
        }
        try {
            return Double.parseDouble( version.substring( 0, end ) );
        } catch( NumberFormatException e ) {
            return 0;
        }
    }

    /**
     * Compares two objects null safe.
     *
     * @param obj1 the first object, can be null
     * @param obj2 the second object, can be null
     * @return true if both are null or obj1.equals(obj2)
     */
    public static boolean equals( Object obj1, Object obj2 ) {
        return obj1 == null ? obj2 == null : obj1.equals( obj2 );
    }
}
