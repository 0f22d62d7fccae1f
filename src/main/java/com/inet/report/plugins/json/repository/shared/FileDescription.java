package com.inet.report.plugins.json.repository.shared;

import com.inet.annotations.JsonData;

/**
 * Description of a repository file as sent to the designer.
 */
@JsonData
public class FileDescription {

    private String name;

    private long   size;

    private long   lastModified;

    private int    permission;

    /**
     * only for deserialization
     */
    FileDescription() {
        // fields are set by the JSON reader
    }

    /**
     * Creates a description.
     *
     * @param name the name of the file
     * @param size the size of the file in bytes
     * @param lastModified the time of the last change in milliseconds
     * @param permission the permission of the file as given by its folder
     */
    public FileDescription( String name, long size, long lastModified, int permission ) {
        this.name = name;
        this.size = size;
        this.lastModified = lastModified;
        this.permission = permission;
    }

    /**
     * Returns the name of the file.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the size of the file in bytes.
     *
     * @return the size
     */
    public long getSize() {
        return size;
    }

    /**
     * Returns the time of the last change in milliseconds.
     *
     * @return the time of the last change
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Returns the permission of the file as given by its folder.
     *
     * @return the permission
     */
    public int getPermission() {
        return permission;
    }
}
