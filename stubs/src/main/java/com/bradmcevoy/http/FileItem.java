// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.io.InputStream;

/**
 * A file uploaded with a form.
 */
public interface FileItem {

    /**
     * @return the content type as the client sent it
     */
    String getContentType();

    /**
     * @return the name of the form field
     */
    String getFieldName();

    /**
     * @return the content
     */
    InputStream getInputStream();

    /**
     * @return the file name as the client sent it
     */
    String getName();

    /**
     * @return the length of the content
     */
    long getSize();
}
