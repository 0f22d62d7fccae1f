package com.inet.lib.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.annotations.InternalApi;

/**
 * Access to values of the Java VM that a restricted environment can deny.
 */
@InternalApi
public class SecurityUtils {

    /**
     * No instances.
     */
    private SecurityUtils() {
        // static only
    }

    /**
     * Get a system property. Where the environment denies the access, this is handled like a missing property.
     *
     * @param key the name of the property, for example "file.encoding"
     * @return the value or null if the property is not set or can not be read
     */
    @Nullable
    public static String getSystemProperty( @Nonnull String key ) {
        try {
            return System.getProperty( key );
        } catch( SecurityException ex ) {
            return null;
        }
    }
}
