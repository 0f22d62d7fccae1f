// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * A resource with properties in its own namespace.
 */
public interface CustomPropertyResource extends Resource {

    /**
     * @param name the local name of the property
     * @return the property, or null if the resource has none of this name
     */
    CustomProperty getProperty( String name );

    /**
     * @return the namespace of the properties
     */
    String getNameSpaceURI();
}
