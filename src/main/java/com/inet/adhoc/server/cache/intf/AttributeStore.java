package com.inet.adhoc.server.cache.intf;

/**
 * Interface for reading and writing data into the session attributes.
 * 
 */
public interface AttributeStore
{

    /**
     * Get the value of an attribute.
     * 
     * @param name
     * @return
     */
    public Object getAttribute( String name );

    /**
     * Set the value of an attribute.
     * 
     * @param name
     * @param value
     */
    public void setAttribute( String name, Object value );

    /**
     * Remove an attribute value.
     * 
     * @param name
     */
    public void removeAttribute( String name );

}
