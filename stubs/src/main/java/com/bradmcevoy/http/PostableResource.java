// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

import java.util.Map;

/**
 * A resource that accepts a POST of a form.
 */
public interface PostableResource extends Resource {

    /**
     * @param parameters the form parameters
     * @param files the uploaded files by field name
     * @return a URL to redirect to, or null to answer with the content of the resource
     */
    String processForm( Map<String, String> parameters, Map<String, FileItem> files );
}
