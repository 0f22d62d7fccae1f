package com.inet.report.database;

import com.inet.annotations.PublicApi;
import com.inet.logging.LogManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The table info result for a database. So the parameters name, catalog, schema and type are strict
 * parts of the {@link com.inet.report.TableSource} object that will be generated.
 */
@PublicApi
public class TableSourceInfo
{

  @Nullable
  private final String catalog;

  private final String schema;

  private final String table;

  private final String name;

  private final int type;

  /**
   * TYPE_TABLE.
   */
  public static final int TYPE_TABLE = 0;

  /**
   * TYPE_SYSTEM_TABLE.
   */
  public static final int TYPE_SYSTEM_TABLE = 1;

  /**
   * TYPE_VIEW.
   */
  public static final int TYPE_VIEW = 10;

  /**
   * TYPE_SPROC.
   */
  public static final int TYPE_SPROC = 20;

  /**
   * @see #getProcedureType()
   * @param catalog catalog
   * @param schema schema
   * @param table table
   * @param type table type, one of the types
   * @param procType ignored
   * @deprecated use
   *             {@link #TableSourceInfo(String, String, String, int)}
   */
  @Deprecated
  public TableSourceInfo( @Nullable String catalog, @Nullable String schema, @Nonnull String table,
                          int type, int procType )
  {
    this( catalog, schema, table, type );
    LogManager.deprecatedMessage();
  }

  /**
   * Parts are trimmed and joined with dots, skipping separators next to empty parts: catalog " db
   * ", schema "" and table "t" give "db.t".
   */
  public TableSourceInfo( @Nullable String catalog,
                          @Nullable String schema,
                          @Nonnull String table,
                          int type )
  {
    StringBuilder buffer = new StringBuilder();
    if( catalog != null )
    {
      catalog = catalog.trim();
      buffer.append( catalog );
    }
    if( schema != null )
    {
      schema = schema.trim();
      if( buffer.length() > 0 && schema.length() > 0 )
      {
        buffer.append( '.' );
      }
      buffer.append( schema );
    }
    // The table is checked only after the catalog and schema are handled; a null table always
    // throws.
    if( table == null )
    {
      throw new IllegalArgumentException( "null argument 'table'" );
    }
    table = table.trim();
    if( buffer.length() > 0 && table.length() > 0 )
    {
      buffer.append( '.' );
    }
    buffer.append( table );
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
    this.name = buffer.toString();
    this.type = type;
  }

  /**
   * <p>
   * Returns the name completely qualified in the form catalog.schema.table or just table if no
   * catalog or schema is defined.
   * </p>
   *
   * @return the name, not null
   */
  public String getName()
  {
    return name;
  }

  /**
   * <p>
   * Returns the part representing the catalog or null if it is not defined.
   * </p>
   *
   * @return the catalog
   */
  @Nullable
  public String getCatalog()
  {
    return catalog;
  }

  /**
   * <p>
   * Returns the part representing the schema or null if it is not defined.
   * </p>
   *
   * @return the schema
   */
  @Nullable
  public String getSchema()
  {
    return schema;
  }

  /**
   * <p>
   * Returns the part representing the table name.
   * </p>
   *
   * @return the table name, not null
   */
  public String getTable()
  {
    return table;
  }

  /**
   * <p>
   * Returns the type of the source, one of the TYPE_ constants.
   * </p>
   *
   * @return the type
   */
  public int getType()
  {
    return type;
  }

  /**
   * Returns the type of the procedure.
   *
   * @return always zero
   * @deprecated always zero is returned
   */
  @Deprecated
  public int getProcedureType()
  {
    LogManager.deprecatedMessage();
    return 0;
  }
}
