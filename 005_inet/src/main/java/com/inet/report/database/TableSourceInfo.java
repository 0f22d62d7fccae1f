package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.logging.LogManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Information about a TableSource.
 *
 * @see DataFactory#getTableSourceInfos(Datasource, String)
 */
@PublicApi
public class TableSourceInfo
{

    @Nullable
    private final String catalog;

    private final String schema;

    private final String table;

    private final String name;

    /**
     * Holds one of the TYPE_ constants. Their values are not consecutive, so compare against the
     * constants rather than checking a range.
     */
    private final int type;

    /**
     * See {@link #getType()}.
     */
    public static final int TYPE_TABLE = 0;

    /**
     * See {@link #getType()}.
     */
    public static final int TYPE_SYSTEM_TABLE = 1;

    /**
     * See {@link #getType()}.
     */
    public static final int TYPE_VIEW = 10;

    /**
     * See {@link #getType()}.
     */
    public static final int TYPE_SPROC = 20;

    /**
     *
     * @param catalog The catalog where the object is located (maybe <code>null</code>)
     * @param schema The database schema with the table/view/procedure (maybe <code>null</code>)
     * @param table The name of the table, view or stored procedure.
     * @param type one of {@link #TYPE_TABLE}|{@link #TYPE_SYSTEM_TABLE}|{@link #TYPE_VIEW} or {@link #TYPE_SPROC}
     * @param procedureType no longer used.
     * @deprecated This type will be ignored use {@link #TableSourceInfo(String, String, String, int)}.
     */
    @Deprecated
    public TableSourceInfo( @Nullable String catalog,
                            @Nullable String schema,
                            @Nonnull String table,
                            int type,
                            int procedureType )
    {
        this( catalog, schema, table, type );
        // Delegates first, so the procedure type has no effect on the instance. This constructor
        // only adds the deprecation log.
        LogManager.deprecatedMessage();
    }

    /**
     * @param catalog The catalog where the object is located (maybe <code>null</code>)
     * @param schema The database schema with the table/view/procedure (maybe <code>null</code>)
     * @param table The name of the table, view or stored procedure.
     * @param type one of {@link #TYPE_TABLE}|{@link #TYPE_SYSTEM_TABLE}|{@link #TYPE_VIEW} or {@link #TYPE_SPROC}
     */
    public TableSourceInfo( @Nullable String catalog, @Nullable String schema, @Nonnull String table, int type )
    {
        // Builds the qualified name from trimmed parts, with a dot only between non-empty parts.
        // Catalog "db", schema "dbo" and table "t" give "db.dbo.t", and a null catalog and schema
        // give just "t".
        StringBuilder buf = new StringBuilder();
        if( catalog != null )
        {
            catalog = catalog.trim();
            buf.append( catalog );
        }
        if( schema != null )
        {
            schema = schema.trim();
            // An empty schema adds no dot, so catalog "db", schema "" and table "t" give "db.t".
            if( buf.length() > 0 && schema.length() > 0 )
            {
                buf.append( '.' );
            }
            buf.append( schema );
        }
        // The table is checked before any field is assigned, so no instance is built with a null
        // table.
        if( table == null )
        {
            throw new IllegalArgumentException( "null argument 'table'" );
        }
        table = table.trim();
        if( buf.length() > 0 && table.length() > 0 )
        {
            buf.append( '.' );
        }
        buf.append( table );
        // The stored parts are trimmed as well, so getCatalog, getSchema and getTable match the
        // pieces of getName.
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = buf.toString();
        this.type = type;
    }

    /**
     * Gets the qualified name of the table source.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the catalog where the table source is located
     *
     * @return the catalog or <code>null</code> if unknown
     */
    @Nullable
    public String getCatalog()
    {
        return catalog;
    }

    /**
     * Returns in which database schema the table source is located
     *
     * @return the schema or <code>null</code> if unknown
     *
     */
    @Nullable
    public String getSchema()
    {
        return schema;
    }

    /**
     * Gets the unqualified name of the table source. This is the plain name without catalog or
     * schema qualifiers.
     *
     * @return the table
     */
    public String getTable()
    {
        return table;
    }

    /**
     * Gets the type of the table source. This will be one of {@link #TYPE_TABLE}|{@link #TYPE_SYSTEM_TABLE}|
     * {@link #TYPE_VIEW} or {@link #TYPE_SPROC}.
     *
     * @return the type
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return always 0
     * @deprecated no longer used.
     */
    @Deprecated
    public int getProcedureType()
    {
        LogManager.deprecatedMessage();
        // Always 0, whatever was passed to the constructor.
        return 0;
    }

}
