package com.inet.lib.util;

import com.inet.annotations.InternalApi;

/**
 * Detects whether the code runs as a .NET assembly converted from Java bytecode. In such a runtime the .NET classes are
 * visible under the package prefix "cli.", and the public method names of the converted API start with an upper case
 * letter.
 */
@InternalApi
public class DotNetUtils {

    /**
     * The result of the detection, it can not change while the VM runs.
     */
    private static final boolean IS_DOT_NET = detect();

    /**
     * No instances.
     */
    private DotNetUtils() {
        // static only
    }

    /**
     * Check if this runs on .NET.
     *
     * @return true, if the .NET runtime classes are available
     */
    public static boolean isDotNet() {
        return IS_DOT_NET;
    }

    /**
     * Look for the .NET environment class as a converted runtime shows it to Java code.
     *
     * @return true, if found
     */
    private static boolean detect() {
        try {
            Class.forName( "cli.System.Environment", false, DotNetUtils.class.getClassLoader() );
            return true;
        } catch( ClassNotFoundException | LinkageError | SecurityException ex ) {
            return false;
        }
    }
}
