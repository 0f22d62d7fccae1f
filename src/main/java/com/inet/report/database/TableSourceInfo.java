package com.inet.report.database;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal class
 */
public class TableSourceInfo {

    @Nullable
    private final String catalog;
    private final String schema;
    private final String table;
    private final String name;
    private final int type;

    /**
     * The procedure type of this datatable
     */
    private final int procType;

    /**
     * This is a normal table
     */
    public static final int TYPE_TABLE = 0;

    /**
     * Only a system or temporary table
     */
    public static final int TYPE_SYSTEM_TABLE = 1;

    /**
     * This is a view or materialized view
     */
    public static final int TYPE_VIEW = 10;

    /**
     * This is stored procedure. The name is the name of the sproc.
     */
    public static final int TYPE_SPROC = 20;

    /**
     * Creates a new TableSourceInfo instance.
     *
     * @param catalog the catalog name in which the table or view is located, may be null
     * @param schema the schema name in which the table or view is located, may be null
     * @param table   the table name, must not be null
     * @param type    The type of this data table like TYPE_TABLE or TYPE_VIEW
     */
    public TableSourceInfo( @Nullable String catalog,
                            @Nullable String schema,
                            @Nonnull String table,
                            int type )
    {
        this( catalog, schema, table, type, 2 );
    }

    /**
     * Creates a new TableSourceInfo instance.
     *
     * @param catalog the catalog name in which the table or view is located, may be null
     * @param schema the schema name in which the table or view is located, may be null
     * @param table   the table name, must not be null
     * @param type    The type of this data table like TYPE_TABLE or TYPE_VIEW
     * @param procType the procedure type
     */
    public TableSourceInfo( @Nullable String catalog,
                            @Nullable String schema,
                            @Nonnull String table,
                            int type,
                            int procType )
    {
        StringBuilder sb = new StringBuilder();
        if (catalog != null) {
            catalog = catalog.trim();
            sb.append(catalog);
        }
        if (schema != null) {
            schema = schema.trim();
            if (sb.length() > 0 && !schema.isEmpty()) {
                sb.append('.');
            }
            sb.append(schema);
        }

        if( table == null )
        	throw new IllegalArgumentException("null argument 'table'");
        	
        table = table.trim();
        if ( sb.length() > 0 && !table.isEmpty() ) {
            sb.append('.');
        }
        sb.append(table);

        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = sb.toString();
        this.type = type;
        this.procType = procType;
    }

    /**
     * Returns the name of this structured table name, containing of catalog, schema and
     * the table name.
     *
     * @return the full table name, never null
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the catalog name from where the table is located. The result may null.
     *
     * @return the catalog name of the table
     */
    @Nullable
    public String getCatalog() {
        return catalog;
    }

    /**
     * Returns the schema name from where the table is located. The result may null.
     *
     * @return the schema name of the table
     */
    @Nullable
    public String getSchema() {
        return schema;
    }

    /**
     * Returns the table name
     *
     * @return the name of the table, never null
     */
    public String getTable()
    {
        return table;
    }

    /**
     * Returns the type of this data table like TYPE_TABLE or TYPE_VIEW
     *
     * @return the type
     */
    public int getType() {
        return type;
    }
    
    /**
     * Returns the type of this procedure
     * @return the procedure type
     */
    public int getProcedureType() {
    	return procType;
    }
}
