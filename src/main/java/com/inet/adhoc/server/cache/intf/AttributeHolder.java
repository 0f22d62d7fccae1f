package com.inet.adhoc.server.cache.intf;

/**
 * Default attribute holder
 */
public interface AttributeHolder {
    /**
     * Get the value of the attribute
     * 
     * @param name The attribute name
     * @return The value or null
     */
    public Object getAttribute( String name );

    /**
     * Set a value under the specific name
     * 
     * @param name the name
     * @param value The value
     */
    public void setAttribute( String name, Object value );

    /**
     * Remove the value
     * 
     * @param name the name
     */
    public void removeAttribute( String name );
}
