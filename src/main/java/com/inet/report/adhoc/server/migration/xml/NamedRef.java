package com.inet.report.adhoc.server.migration.xml;

/**
 * Reference to a named database object.
 */
public class NamedRef
{
    private String schema;

    private String catalog;

    private String name;

    /**
     * @param schema
     * @param catalog
     * @param name
     */
    public NamedRef( String schema, String catalog, String name )
    {
        // Only name is required; schema and catalog may be null.
        if( name == null )
        {
            throw new IllegalArgumentException( "null argument 'name'" );
        }
        this.schema = schema;
        this.catalog = catalog;
        this.name = name;
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return name;
    }
}
