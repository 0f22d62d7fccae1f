// Stand-in for the WebDAV server library milton 1.x (com.bradmcevoy.http), which no served artifact holds
// (io.milton 2.x has other packages and another API). It carries only the members the repository code uses.
package com.bradmcevoy.http;

/**
 * A property of a resource outside the WebDAV namespace.
 */
public interface CustomProperty {

    /**
     * @return the value
     */
    Object getTypedValue();

    /**
     * @return the value as text
     */
    String getFormattedValue();

    /**
     * @param formattedValue the new value as text
     */
    void setFormattedValue( String formattedValue );
}
