package com.inet.report.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Comparator;
import java.util.List;

/**
 * This interface represents a resource within a folder of a {@link Repository}. A resource can be a report or any
 * file.
 */
public interface CCResource extends CCElement, Serializable {

    /**
     * Comparator that sorts resources by name
     */
    public static final Comparator<CCResource> COMPARATOR = new Comparator<CCResource>() {
        // Sorts by name ignoring case. Unlike CCFolder.COMPARATOR, this has no null handling: a
        // null resource or a null name throws NullPointerException.
        public int compare( CCResource o1, CCResource o2 )
        {
            // Names that differ only in case compare as 0. A sorted set or sorted map built with
            // this comparator would therefore keep only one of "Report" and "report".
            return o1.getName().compareToIgnoreCase( o2.getName() );
        }
    };

    /**
     * Adds a tag to the resources tags.
     *
     * @param tag the tag to add
     * @return true if adding tag was successful
     */
    boolean addTag( String tag );

    /**
     * Returns the time when the resource was created in milliseconds since January 1, 1970, 00:00:00 GMT.
     *
     * @return the time when it was created
     */
    long getCreationDate();

    /**
     * Returns the time of the last modification in milliseconds since January 1, 1970, 00:00:00 GMT.
     *
     * @return the time of the last modification in milliseconds since January 1, 1970, 00:00:00 GMT.
     */
    long getLastModifiedDate();

    /**
     * Sets the time of the last modification to the specific date in milliseconds since January 1, 1970, 00:00:00 GMT.
     *
     * @param date the last modification date
     */
    void setLastModifiedDate( long date );

    /**
     * Returns the amount of bytes in the resource.
     *
     * @return the amount of bytes in the resource
     */
    long getSize();

    /**
     * Returns the resources declared tags.
     *
     * @return the resources tags
     */
    List<String> getTags();

    /**
     * Sets new tags of the resource.
     *
     * @param tags tags to set for this resource.
     * @return true if successful
     */
    boolean setTags( List<String> tags );

    /**
     * Removes a tag from the resources tags.
     *
     * @param tag tag to remove
     * @return true if removing was successful
     */
    boolean removeTag( String tag );

    /**
     * Generate a preview of the resource when this is a report.
     *
     * @return a preview image of the report
     * @throws MalformedURLException if a URL is malformed
     * @throws IOException When I/O exception occurs while access the report file or generating the preview
     */
    byte[] getThumbnail() throws MalformedURLException, IOException;

    /**
     * Sets data of the resource. If data can not be set then <tt>false</tt> is returned.
     *
     * @param dataStream the data of the resource
     * @return true if setting data was successful, else false
     * @throws IOException if an IO problem occurs
     */
    boolean setData( InputStream dataStream ) throws IOException;

    /**
     * Copies the resource to another {@link CCFolder}.
     *
     * @param target the target folder
     * @return true on success
     */
    boolean copyTo( CCFolder target );

    /**
     * Returns true, if this resource is readable.
     *
     * @return true, if this resource is readable, otherwise false
     */
    boolean isReadable();

    /**
     * Returns true, if this resource is executable.
     *
     * @return true, if this resource is executable, otherwise false
     */
    boolean isExecutable();

    /**
     * Returns true, if this resource is writable.
     *
     * @return true, if this resource is writable, otherwise false
     */
    boolean isWritable();

    /**
     * Returns the resources stream
     *
     * @param buffered If true returns a buffered stream otherwise a plain {@link InputStream} (if
     *            possible) is returned.<br />
     *            The returned InputStream must be closed when unused.
     * @return stream of the resource, <code>null</code> if resource does not exist or it cannot be read for any reason.
     */
    InputStream getDataStream( boolean buffered );
}
