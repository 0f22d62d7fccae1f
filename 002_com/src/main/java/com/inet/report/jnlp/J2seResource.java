/*
 * Holds a Java version and optional heap sizes and renders them as one self-closing j2se element
 * for the resources section of a JNLP file.
 */
package com.inet.report.jnlp;

/**
 * Represents a 'j2se' jnlp tag.
 *
 */
public class J2seResource implements JnlpResource
{
    private final String version;
    private final String initialHeapSize;
    private final String maxHeapSize;

    public J2seResource( String version, String initialHeapSize, String maxHeapSize)
    {
        this.version = version;
        this.initialHeapSize = initialHeapSize;
        this.maxHeapSize = maxHeapSize;
    }

    /**
     * The suffix argument is not used; each heap attribute is written only when its value is not
     * null.
     */
    @Override
    public String toJnlpXml( String suffix )
    {
        String xml = "<j2se version=\"" + version + "\" href=\"http://java.sun.com/products/autodl/j2se\"";
        if( initialHeapSize != null )
        {
            xml += " initial-heap-size=\"" + initialHeapSize + "\"";
        }
        if( maxHeapSize != null )
        {
            xml += " max-heap-size=\"" + maxHeapSize + "\"";
        }
        xml += "/>";
        return xml;
    }
}
