package com.inet.report.jnlp;

/**
 * Describes a element that can be placed inside a resource section of the jnlp file.
 */
public interface JnlpElement
{
    /**
     * Get xml representation for the element in the jnlp file.
     * @param sessionExt session extension for URL path
     * @return xml representing the element in the jnlp file.
     */
    public String toXml( String sessionExt );
}
