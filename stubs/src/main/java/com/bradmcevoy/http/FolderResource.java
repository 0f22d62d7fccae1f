// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A folder: it holds resources, takes new ones by PUT and MKCOL, and can be read, copied, moved and deleted.
 */
public interface FolderResource extends CollectionResource, CopyableResource, DeletableResource, GetableResource, MoveableResource,
                PropFindableResource {

    /**
     * @param newName the name of the new folder
     * @return the new folder, or null if it can not be made
     */
    CollectionResource createCollection( String newName );

    /**
     * Stores a new resource or replaces the content of the existing one.
     * @param newName the name of the resource
     * @param inputStream the content
     * @param length the length of the content, or null if unknown
     * @param contentType the content type, or null
     * @return the stored resource
     * @throws IOException if reading or storing fails
     */
    Resource createNew( String newName, InputStream inputStream, Long length, String contentType ) throws IOException;
}
