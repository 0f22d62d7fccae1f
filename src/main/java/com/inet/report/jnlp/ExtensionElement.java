package com.inet.report.jnlp;

/**
 * Represent an "Extension" entry in a jnlp file.
 */
public class ExtensionElement implements JnlpElement
{
    private final String name;

    /**
     * Creates a new instance. The name is always the file name and "href" is always the (relative?) name + ".jnlp".
     * @param name the name of the extension.
     */
    public ExtensionElement( String name )
    {
        this.name = name;
    }

    /** {@inheritDoc} */
    public String toXml( String sessionExt )
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append( "<extension name=\"" ).append( name ).append( "\" href=\"" ).append( name );
        buffer.append( ".jnlp" ).append( sessionExt ).append( "\"/>" );
        return buffer.toString();
    }
}
