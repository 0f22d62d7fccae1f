package com.inet.report.jnlp;

/**
 * Represent a jar entry in the resources section of the jnlp file.
 */
public class JarElement implements JnlpElement
{
    private final String href;
    private final boolean mainJar;
    private final boolean lazyDownload;

    /**
     * Creates a new instance with a "href" entry for the jar and default main=false and download=lazy.
     * @param href the href to the jar.
     */
    public JarElement( String href )
    {
        this( href, false, true );
    }

    /**
     * Creates a new instance.
     * @param href      the href to the jar.
     * @param mainJar   the value of the main attribute.
     * @param lazyDownload if true the download is set to lazy, eager otherwise.
     */
    public JarElement( String href, boolean mainJar, boolean lazyDownload )
    {
        this.href = href;
        this.mainJar = mainJar;
        this.lazyDownload = lazyDownload;
    }

    /** {@inheritDoc} */
    public String toXml( String sessionExt )
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append( "<jar" );
        buffer.append( " href=\"" ).append( href ).append( "\"" );
        buffer.append( " main=\"" ).append( mainJar ).append( "\"" );
        buffer.append( " download=\"" ).append( lazyDownload ? "lazy" : "eager" ).append( "\"" );
        buffer.append( "/>" );
        return buffer.toString();
    }
}
