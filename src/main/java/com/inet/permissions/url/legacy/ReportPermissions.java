package com.inet.permissions.url.legacy;

import com.inet.annotations.InternalApi;

/**
 * The legacy report permission bitmasks.
 */
@Deprecated
@InternalApi
public class ReportPermissions {

    /**
     * Bitmask for no permission
     */
    public static final int TYPE_NONE = 0;

    /**
     * Bitmask for the right to execute an operation (E.g. executing a report)
     */
    public static final int TYPE_EXECUTE = 1 << 0;

    /**
     * Bitmask for the right to write data (E.g. if you are allowed to delete a report)
     */
    public static final int TYPE_WRITE = 1 << 1;

    /**
     * Bitmask for the right to read data (E.g. by editing a report)
     */
    public static final int TYPE_READ = 1 << 2;

    /**
     * Bitmask for all rights <br>
     * (TYPE_EXECUTE | TYPE_WRITE | TYPE_READ)
     */
    public static final int TYPE_ALL = TYPE_EXECUTE | TYPE_WRITE | TYPE_READ;

    /**
     * Package-private mutable flag with no reads in this class.
     */
    static boolean enabled = true;

}
