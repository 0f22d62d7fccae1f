package com.inet.lib.util;

/**
 * Small helpers about objects and the Java runtime.
 */
public class JavaUtils {

    private JavaUtils() {
    }

    /**
     * Compare two objects which can be null.
     *
     * @param obj1 the first object or null
     * @param obj2 the second object or null
     * @return true if both are null or obj1.equals(obj2)
     */
    public static boolean equals( Object obj1, Object obj2 ) {
        return obj1 == null ? obj2 == null : obj1.equals( obj2 );
    }

    /**
     * The specification version of the running Java, e.g. 1.8 for Java 8 or 21.0 for Java 21.
     *
     * @return the version number, 0 if it can not be determined
     */
    public static double getJavaVersion() {
        String version = System.getProperty( "java.specification.version", "" );
        try {
            return Double.parseDouble( version );
        } catch( NumberFormatException e ) {
            return 0;
        }
    }
}
