package com.inet.report.repository;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * A generic resource of the repository.
 */
public interface Resource2 extends Serializable
{

    /**
     * @param tag
     *            a tag.
     * @return true if the resource was tagged by the tag, otherwise false.
     */
    public boolean addTag( String tag );

    /**
     * @return The date when the resource output was created.
     */
    public Date getCreatedDate();

    /**
     * @return the uri of the resource
     */
    public URI getUri();

    /**
     * @return The date when the resource output was last modified.
     */
    public Date getLastModifiedDate();

    /**
     * Changes the last modified date of an resource.
     * 
     * @param newDate
     *            the new value for the modified date.
     */
    public void setLastModifiedDate( Date newDate );

    /**
     * @return the name of the resource.
     */
    public String getName();

    /**
     * @return The number of bytes of the resource.
     */
    public int getSize();

    /**
     * @return The tags of the resource.
     */
    public List<String> getTags();

    /**
     * @param tags
     *            the new tags
     * @return true if the tags were set; otherwise false.
     */
    public boolean setTags( List<String> tags );

    /**
     * Renames the resource.
     * 
     * @param newName
     *            the new name.
     * 
     * @return true if the resource was renamed; otherwise false.
     */
    public boolean rename( String newName );

    /**
     * Deletes a resource file.
     * 
     * @return boolean true if the report was removed successfully from the repository; otherwise false.
     */
    public boolean delete();

    /**
     * Removes a tag.
     * 
     * @param tag
     *            The tag.
     * @return true if the tag was removed; otherwise false.
     */
    public boolean removeTag( String tag );

    /**
     * Checks if the report resource is a valid resource or not.
     * 
     * @return true if the resource is valid, otherwise false.
     */
    public boolean isValid();

    /**
     * @return a thumbnail of the resource if existing; otherwise null.
     * @throws IOException
     *             on error
     * @throws MalformedURLException
     *             on error
     */
    public Image getThumbnail() throws MalformedURLException, IOException;

    /**
     * @param data
     *            the data to set.
     * @return true if the data was set; otherwise false.
     */
    public boolean setData( byte[] data );

    /**
     * @return the byte array of the resource.
     */
    public byte[] getData();

    /**
     * @return an InputStream to the content of the resource.
     */
    public InputStream getInputStream();

    /**
     * @return the parent folder of the resource file.
     */
    public Folder getParent();

    /**
     * @return true if the resource exists; otherwise false.
     */
    public boolean exists();

    /**
     * @return The number of bytes of the resource.
     */
    public long getLength();
}
