package com.inet.adhoc.server.cache.intf;

import java.util.List;

/**
 * An interface for a directory
 */
public interface Folder extends Item {

    /**
     * @return List of the FileResources found in this folder
     */
    List<FileResource2> getFiles();

    /**
     * @return List of the Folders found in this folder
     */
    List<Folder> getFolders();

    /**
     * Read a file from this folder
     * 
     * @param name the name of the file
     * @return the file or null if the file cannot found
     */
    FileResource2 getFile( String name );

    /**
     * @return a access checker if this folder requires access rights or null
     */
    AccessChecker getAccessChecker();

    /**
     * Clear the content cache of the folder
     */
    void done();

}
