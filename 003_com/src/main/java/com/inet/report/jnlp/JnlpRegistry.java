package com.inet.report.jnlp;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of applications to start using the jnlp servlet
 *
 */
public class JnlpRegistry
{
    private static JnlpRegistry instance;

    private Map<String, JnlpDescriptor> descriptors = new HashMap<String, JnlpDescriptor>();

    private JnlpRegistry(){};

    /** Get the instance of the class.
     * @return the instance of the class.
     */
    public static synchronized JnlpRegistry getInstance()
    {
        if( instance == null )
        {
            instance = new JnlpRegistry();
            instance.initialize();
        }
        return instance;
    }

    private void initialize()
    {
        JnlpDescriptor desc = new JnlpDescriptor( "Acme Designer" );
        desc.addSecurityEntry( "<all-permissions/>" );
        desc.addResource( new J2seElement( "1.6+", "-Xms64m -Xmx256m" ) );
        desc.addResource( new JarElement( "../core/JnlpDesigner.jar", true, false ) );
        desc.setApplication( new ApplicationDescriptor( "com.inet.designer.jnlp.JnlpDesigner" ) );
        descriptors.put( "designer", desc );
    }

    /** Return a the descriptor specified by "name". If null is returned then the
     * request is for a nonexisting name.
     * @param name the name of the jnlp file.
     * @return the descriptor for the jnlp with the given name or null if it doesn't exist.
     */
    public JnlpDescriptor getDescriptor( String name )
    {
        return descriptors.get( name );
    }
}
