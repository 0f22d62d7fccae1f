package com.inet.gwt.common.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Param class to filter directories|files|both depending on path's and special attributes
 */
public abstract class PathFilter {

    private static Map<String, PathFilter> filters = new HashMap<String, PathFilter>();

    private PathFilter parent;

    /**
     * @param parent the filter that is asked if this filter does not match, can be null
     */
    public PathFilter(PathFilter parent) {
        this.parent = parent;
    }

    /**
     * Return the filter matching to the key
     * 
     * @param key the unique key of the filter
     * @return the filter
     */
    public static PathFilter getFilter(String key) {
        PathFilter pathFilter = filters.get(key);
        if (pathFilter == null) {
            pathFilter = new PathFilter(null) {

                @Override
                protected boolean matches(String path) {
                    return true;
                }
            };
        }
        return pathFilter;
    }

    /**
     * @param key the unique key
     * @param filter the filter to register
     */
    public static void registerFilter(String key, PathFilter filter) {
        filters.put(key, filter);
    }

    /**
     * Check if Filter matches path
     * 
     * @param path path to check
     * @return true if ok else false
     */
    public final boolean accepts(String path) {
        if (matches(path)) {
            return true;
        } else if (parent != null) {
            return parent.accepts(path);
        }
        return false;
    }

    /**
     * Check if Filter matches path
     * 
     * @param path path to check
     * @return true if ok else false
     */
    protected abstract boolean matches(String path);

}
