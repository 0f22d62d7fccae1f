package com.inet.report.repository;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The implementations of this interface should generate uniquely identifiable objects for the files and folders
 * encountered in a persistent storage and provide convenient access to those objects through functions to
 * add/remove/find and browse children CCResources.
 * 
 */
public interface CCResource extends CCElement, Serializable
{

    /**
     * Returns the creation date (if any) of the resource. If it can't or has not been loaded yet null will be
     * returned.
     * 
     * @return the creation date or null if the date is not loaded
     */
    public Date getCreationDate();

    /**
     * Returns the date the resource was last modified.
     *
     * @return The last modification date, or null if the resource's modification date is unavailable
     */
    public Date getLastModifiedDate();

    /**
     * Set the last modification time of the target file to the specified date. This may be possible only for filesystem
     * repositories.
     *
     * @param date the new date
     */
    public void setLastModifiedDate( Date date );

    /**
     * Gets the size of this resource.
     * 
     * @return the size
     */
    public long getSize();

    /**
     * Returns a list of all tags associated with this object, or a list that holds an empty tag. <br>
     * Subsequent changes to this list are not registered in the actual context of the CCResource object. Use setTags or
     * removeTag or addTag methods instead, as they persist the tags in a way that ensures their subsequent access
     * through getTags().
     * 
     * @return New List object holding tags associated with this resource object or a list that holds an empty tag if
     *         this resource does not have associated tags
     */
    public List<String> getTags();

    /**
     * Replace all tags of this target with the new values given
     * 
     * @param tags - the tags to set
     * @return true if the tags could be set completely
     */
    public boolean setTags( List<String> tags );

    /**
     * Associates an additional tag to this object.
     * 
     * @param tagName The new tag to associate with this resource
     * @return false if the tag could not be added e.g. because a tag with the same value is already associated with the
     *         current resource
     */
    public boolean addTag( String tagName );

    /**
     * Removed a tag from this object.
     * 
     * @param tagName The tag to remove from this resource
     * @return false if this object is not associated with the tag specified
     */
    public boolean removeTag( String tagName );

    /**
     * Returns a thumbnail image for resources like reports that can provide a small sample of their page/screen
     * contents.
     * 
     * @return The thumbnail image
     */
    public Image getThumbnail() throws MalformedURLException, java.io.IOException;

    /**
     * Replace the contents of the resource with this InputStream
     * 
     * @param inputStream The new contents for the resource
     * @return true if the contents could be replaced successfully
     */
    public boolean setData( InputStream inputStream ) throws IOException;

    /**
     * @return an InputStream that contains the file content or null if none
     */
    public InputStream getDataStream();

    /**
     * Copy this resource to the specified target location.
     * 
     * @param targetFolder the target to copy to
     * @return true if the operation ended successfully.
     */
    public boolean copyTo( CCFolder targetFolder );

    /**
     * @return true if this resource is readable.
     */
    public boolean isReadable();

    /**
     * @return true if this resource is executable.
     */
    public boolean isExecutable();

    /**
     * @return true if this resource is writable.
     */
    public boolean isWritable();

    /**
     * Compares the Repository element according to their names.
     */
    public static final Comparator<CCResource> COMPARATOR = new Comparator() {

        public int compareResources( CCResource res1, CCResource res2 )
        {
            // Both names must be non-null; a null name on either side throws a
            // NullPointerException.
            return res1.getName().compareToIgnoreCase( res2.getName() );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( Object res1, Object res2 )
        {
            // The comparator is declared raw, so every element must be a CCResource or the cast
            // fails.
            return compareResources( (CCResource)res1, (CCResource)res2 );
        }

    };

}
