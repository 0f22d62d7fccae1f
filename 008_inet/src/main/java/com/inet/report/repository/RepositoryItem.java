package com.inet.report.repository;

import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Date;
import java.util.List;

/**
 * An item of a repository.
 */
public interface RepositoryItem {
    /**
     * Whether the item is public.
     */
    public boolean isPublic();

    public boolean addTag( String tag );

    public Date getCreated();

    /**
     * Sets the creation date.
     * 
     * @param date
     */
    public void setCreated( Date date );

    /**
     * @return the URI of this item.
     */
    public URI getUri();

    public Date getLastModified();

    /**
     * @return the name of this item
     */
    public String getName();

    /**
     * The tags of this item.
     */
    public List getTags();

    /**
     * Replaces the tags of this item.
     * @param l
     */
    public boolean setTags( List l );

    /**
     * @param targetItem
     */
    public boolean setName( String targetItem );

    /**
     *
     * @return the byte array of this item.
     */
    public byte[] getContent();

    public boolean removeTag( String tag );

    /**
     * @return true for a read-only item.
     */
    public boolean isReadOnly();

    /**
     * Returns false if the item cannot be loaded.
     */
    public boolean canOpen();

    /**
     * @return the thumbnail of this item or null.
     */
    public Image getThumbnail2() throws MalformedURLException, IOException;

    /**
     * Replaces the content; AbstractRepositoryItem rejects null.
     */
    public boolean setContent( byte[] content );

    /**
     * @return the folder of this item.
     */
    public RepositoryFolder getParent();

    /**
     * @return the size of the content of this item or -1.
     */
    public long getSize();
}
