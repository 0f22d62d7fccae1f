package com.inet.report.repository.abstracts;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The storage side of a resource. An {@link AbstractResource} checks permissions and fires events; it reads and
 * writes the data, tags and times of the resource through this interface.
 */
public interface CCResourceImpl
{
    /**
     * Renames the resource in the store.
     * @param name the new name
     * @return true if renamed
     */
    public boolean rename( String name );

    /**
     * Deletes the resource from the store.
     * @return true if deleted
     */
    public boolean delete();

    /**
     * @return true if the resource exists in the store
     */
    public boolean exists();

    /**
     * @return the creation time in milliseconds
     */
    public long getCreationTime();

    /**
     * @return the time of the last modification in milliseconds
     */
    public long getLastModified();

    /**
     * Sets the time of the last modification.
     * @param time the time in milliseconds
     */
    public void setLastModified( long time );

    /**
     * @return a stream with the data of the resource, or null if it can not be read
     */
    public InputStream getInputStream();

    /**
     * Stores the tags of the resource.
     * @param tags the tags
     * @return true if stored
     */
    public boolean setTags( List<String> tags );

    /**
     * @return the tags of the resource, never null
     */
    public List<String> getTags();

    /**
     * Writes the data of the resource.
     * @param in the new data
     * @return true if written
     * @throws IOException if writing fails
     */
    public boolean save( InputStream in ) throws IOException;

    /**
     * @return the size of the data in bytes
     */
    public long getSize();

    /**
     * @return the name of the resource
     */
    public String getName();
}
