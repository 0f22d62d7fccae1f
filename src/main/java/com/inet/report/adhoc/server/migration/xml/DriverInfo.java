package com.inet.report.adhoc.server.migration.xml;

import org.w3c.dom.Element;

/**
 * Stores a named driver definition.
 */
public class DriverInfo extends XmlElementReader
{
    private String name;

    private String driver;

    /**
     * Leaves both fields null until parse fills them.
     */
    DriverInfo()
    {
    }


    /**
     * Creates new instance.
     *
     * @param name String name
     * @param driver String driver
     */
    public DriverInfo( final String name, final String driver )
    {
        if( name == null || name.length() == 0 )
        {
            // An empty name is rejected too, although the message only mentions null.
            throw new IllegalArgumentException( "name is null" );
        }
        this.name = name;
        // A null driver is stored as empty.
        this.driver = driver == null ? "" : driver;
    }

    /**
     * Returns a driver name.
     *
     * @return String name
     */
    public String getName()
    {
        return name;
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        // parse bypasses the constructor checks; a missing attribute gives an empty name.
        name = importNode.getAttribute( AttributeName.name.name() );
        driver = importNode.getAttribute( AttributeName.driver.name() );
    }
}
