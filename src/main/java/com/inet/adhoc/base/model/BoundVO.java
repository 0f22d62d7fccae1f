package com.inet.adhoc.base.model;

import java.net.URL;

/**
 * A value object bound to data that has a name, a URL and a key.
 */
public abstract class BoundVO extends VO {


    /**
     * Determines the associated name
     * @return the name or the desired label
     */
    public abstract String getName();

    /**
     * Determines the URL of the associated data
     * @return URL of the assigned data
     */
    public abstract URL getURL();




    /**
     * Identifies the bound data.
     */
    public abstract Object getKey();
}
