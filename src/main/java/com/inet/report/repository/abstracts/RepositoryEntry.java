package com.inet.report.repository.abstracts;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

/**
 * A representation of a entry in the repository named also as job within these services.
 */
public interface RepositoryEntry
{

    /**
     * Rename the entry.
     * @param title the new name
     * @return true, if the rename was successful.
     */
    boolean rename( String title );

    /**
     * Delete the entry.
     *
     * @return true, if the deletion was successful.
     */
    boolean delete();

    /**
     * @return true, when the file exists
     */
    boolean exists();

    /**
     * @return The creation date when possible. This could be null, in which case the last modified date should be used
     * instead.
     */
    Date getCreationDate();

    /**
     * @return The date of the last modification of the file or null, if not supported.
     */
    Date getLastModifiedDate();

    /**
     * Set the last modification of the file.
     * @param date The modification date of the file.
     */
    void setLastModifiedDate(Date date);

    /**
     * @return the data of the file
     */
    InputStream getDataStream();

    /**
     *
     * @param in The data to write to the file
     * @return true, when the store has been successful
     * @throws IOException thrown when the store has an unexpected error.
     */
    boolean setData(InputStream in) throws IOException;

    /**
     * @return the size of the file
     */
    long getSize();

    /**
     * Save the tags.
     * @param list The tags to save.
     * @return true, when the save was successful.
     */
    boolean saveTags(List<String> list);
    /**
     * @return the tag of the file if possible
     */
    List<String> getTags();


    /**
     * @return the name of the entry (file or folder)
     */
    public String getName();
}
