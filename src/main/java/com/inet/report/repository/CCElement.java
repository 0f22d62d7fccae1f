package com.inet.report.repository;

import java.net.URI;

/**
 * Common interface for {@link CCFolder} and {@link CCResource}.
 */
public interface CCElement {
    /**
     * Deletes this element from the repository.
     *
     * @return True, when deleted. False, when deleting not possible.
     */
    boolean delete();

    /**
     * Renames this element.
     *
     * @param name the new name for this element
     * @return <tt>true</tt> on success.
     */
    boolean rename(String name);

    /**
     * Gets the name of this element.
     *
     * @return the name of this element.
     */
    String getName();

    /**
     * Returns the location of this {@link CCResource} or {@link CCFolder}.
     *
     * @return the location URI
     */
    URI getLocation();

    /**
     * Gets the parent folder of this element.
     *
     * @return the parent folder, null is this is a root folder.
     */
    CCFolder getParent();

    /**
     * Returns true, when this element exist in the repository.
     * 
     * @return true, if this element exists.
     */
    boolean exists();

    /**
     * Gets the relative path of this element. The Path contains only "/" as a separator char and start with "/".
     * "/" represents the root folder.
     *
     * @return the relative path
     */
    String getRelativePath();

}
