/*
 * Identifies a table description in the metadata cache by connection configuration name,
 * connection URL, catalog, schema and table name. create fills these fields and opens a connection
 * once to read its URL. A failure there is only logged and leaves the URL null. equals and
 * hashCode compare all five fields null-safely, so keys can be used in hash-based maps.
 */
package com.inet.report.database.metadata;

import com.inet.report.BaseUtils;
import com.inet.report.Datasource;

import java.sql.Connection;

/**
 * The key class for load table descriptions in the cache
 */
public class MetadataCacheKey
{
    private String connectionName = null;

    /**
     * Stays null when the datasource gives no connection or the lookup fails; such a key then
     * equals only keys that also have no URL.
     */
    private String url = null;

    private String catalog = null;

    private String schema = null;

    private String table = null;

    /**
     * @param datasource the datasource of the table
     * @param catalog the catalog of the table
     * @param schema the schema of the table
     * @param table the table name
     * @return the new key
     */
    public static MetadataCacheKey create( Datasource datasource, String catalog, String schema, String table )
    {
        MetadataCacheKey key = new MetadataCacheKey();
        key.connectionName = datasource.getDataSourceConfigurationName();
        key.catalog = catalog;
        key.schema = schema;
        key.table = table;
        // The connection is opened only to read its URL and is closed by try-with-resources; any
        // Throwable, including errors, is logged and the key is still returned.
        try
        {
            // try to get from driver
            try( Connection connection = datasource.getConnection() )
            {
                if( connection != null )
                {
                    key.url = connection.getMetaData().getURL();
                }
            }
        }
        catch( Throwable e )
        {
            BaseUtils.warning( "[METADATACACHE] get connection URL failed." );
            BaseUtils.printStackTrace( e );
        }
        return key;
    }

    @Override
    public boolean equals( Object obj )
    {
        // instanceof also rejects null, so equals(null) is false.
        if( !( obj instanceof MetadataCacheKey ) )
        {
            return false;
        }
        MetadataCacheKey metadataCacheKey = ( MetadataCacheKey )obj;
        if( !equals( connectionName, metadataCacheKey.connectionName ) )
        {
            return false;
        }
        if( !equals( url, metadataCacheKey.url ) )
        {
            return false;
        }

        if( !equals( catalog, metadataCacheKey.catalog ) )
        {
            return false;
        }

        if( !equals( schema, metadataCacheKey.schema ) )
        {
            return false;
        }

        if( !equals( table, metadataCacheKey.table ) )
        {
            return false;
        }
        return true;
    }

    /**
     * Null-safe comparison: two nulls count as equal, and null never equals a non-null string.
     */
    private static boolean equals( String left, String right )
    {
        if( left == null )
        {
            return right == null;
        }
        return left.equals( right );
    }

    @Override
    public int hashCode()
    {
        // Adds the hashes of the non-null fields; equal keys always get equal sums. The sum
        // ignores which field holds a value, so swapping schema and table gives the same hash, and
        // equals still tells them apart.
        int code = 0;
        if( catalog != null )
        {
            code += catalog.hashCode();
        }
        if( schema != null )
        {
            code += schema.hashCode();
        }
        if( table != null )
        {
            code += table.hashCode();
        }
        if( url != null )
        {
            code += url.hashCode();
        }
        if( connectionName != null )
        {
            code += connectionName.hashCode();
        }
        return code;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Connection and table are always printed, even when null; the other parts appear only
        // when set.
        sb.append( "connection=" ).append( connectionName ).append( '\t' );
        if( url != null )
        {
            sb.append( "url=" ).append( url ).append( '\t' );
        }
        if( catalog != null )
        {
            sb.append( "catalog=" ).append( catalog ).append( '\t' );
        }
        if( schema != null )
        {
            sb.append( "schema=" ).append( schema ).append( '\t' );
        }
        sb.append( "table=" ).append( table );
        return sb.toString();
    }

}
