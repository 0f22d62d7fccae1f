package com.inet.adhoc.base.model;

/**
 * This is the base class for path structures to identify database entries uniquely.
 */
public class DatabaseEntryPath implements Copyable<DatabaseEntryPath>, Comparable<DatabaseEntryPath>
{

    /**
     * the name of the catalog (the "parent" entry); may be <b>null</b>
     */
    private String catalog;

    /**
     * the name of the schema; may be <b>null</b>
     */
    private String schema;

    /**
     * the name of the entry (not null)
     */
    private String name;

    /**
     * Creates a new database entry path
     * @param catalog name of the catalog; may be <b>null</b>
     * @param schema name of the schema; may be <b>null</b>
     * @param name name of the entry
     */
    public DatabaseEntryPath( String catalog, String schema, String name )
    {
        // Catalog and schema may be null, but the name must be set.
        if( name == null )
            throw new IllegalArgumentException( "null argument 'name'" );
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    /**
     * The name of the catalog. May be <b>null</b>.
     * @return The name of the catalog. Only null if it is not assigned.
     */
    public String getCatalog()
    {
        return catalog;
    }

    /**
     * The name of the schema. May be null.
     * @return The name of the schema. Only null if it is not assigned.
     */
    public String getSchema()
    {
        return schema;
    }

    /**
     * The name (of the table, procedure, ...)
     * @return The name (of the table, procedure, ...)
     */
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( DatabaseEntryPath other )
    {
        // The order is by catalog, then schema, then name; the first part that differs decides.
        int result = ModelFactory.compare( catalog, other.catalog );
        if( result != 0 )
            return result;
        result = ModelFactory.compare( schema, other.schema );
        if( result != 0 )
            return result;
        return ModelFactory.compare( name, other.name );
    }

    /**
     * {@inheritDoc}
     */
    public DatabaseEntryPath copy()
    {
        return new DatabaseEntryPath( catalog, schema, name );
    }

    /**
     * The absolute name of the entry. Example: catalog.schema.name
     * <p>
     * The missing parts will not be in the name.
     * @return the name of the entry
     */
    public String getFullName()
    {
        return concatName( catalog, schema, name );
    }

    /**
     * Concat all parts of a path to a full path string. Example: catalog.schema.name
     * <p>
     * The missing parts will not be in the name.
     * @param catalog The catalog part.
     * @param schema The schema part.
     * @param name The name part.
     * @return the full path. Example: catalog.schema.name
     */
    public static String concatName( String catalog, String schema, String name )
    {
        // Parts that are null are skipped, and a dot is placed only between parts that are
        // present. For example, (null, "dbo", "T") gives "dbo.T" and (null, null, "T") gives "T".
        // An empty string is not skipped: ("", null, "T") gives "T", but ("C", "", "T") gives
        // "C..T".
        StringBuffer sb = new StringBuffer();
        if( catalog != null )
        {
            sb.append( catalog );
        }
        if( schema != null )
        {
            if( sb.length() != 0 )
            {
                sb.append( '.' );
            }
            sb.append( schema );
        }
        if( name != null )
        {
            if( sb.length() != 0 )
            {
                sb.append( '.' );
            }
            sb.append( name );
        }
        return sb.toString();
    }

}
