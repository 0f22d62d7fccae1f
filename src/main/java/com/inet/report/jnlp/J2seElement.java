package com.inet.report.jnlp;

/**
 * Represent a J2se element in a jnlp resource section.
 */
public class J2seElement implements JnlpElement
{
    private final String version;
    private final String javaVmArgs;

    /**
     * Creates a new instance that will use the Java version in "version" and starting the Jvm
     * with "javaVmArgs".
     * @param version the java version to use.
     * @param javaVmArgs command line arguments for the Jvm, null if no parameters should be set.
     */
    public J2seElement( String version, String javaVmArgs )
    {
        this.version = version;
        this.javaVmArgs = javaVmArgs;
    }

    /** {@inheritDoc} */
    public String toXml( String sessionExt )
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append( "<j2se" );
        buffer.append( " version=\"" ).append( version ).append( "\"" );
        buffer.append( " href=\"" ).append( "http://java.sun.com/products/autodl/j2se" ).append( "\"" );
        if( javaVmArgs != null )
        {
            buffer.append( " java-vm-args=\"" ).append( javaVmArgs ).append( "\"" );
        }
        buffer.append( "/>" );
        return buffer.toString();
    }
}
