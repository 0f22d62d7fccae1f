/*
 * Builds and compares cache keys for table metadata. A key joins five strings: the configuration
 * name, the JDBC URL, the catalog, the schema and the table. The static factory reads the URL from
 * the datasource's live connection, and closes that connection again if it was not already open.
 * equals and hashCode both use all five fields, and null counts as a value, so two keys built from
 * the same datasource and names land in the same cache slot.
 */
package com.inet.report.database.metadata;

import com.inet.report.BaseUtils;
import com.inet.report.Datasource;

/**
 * Key to identify different tables in metadata cache.
 *
 *
 */
public class MetaDataKey
{
    /**
     * Comes from the datasource's configuration name. Two configurations pointing at one database
     * therefore produce different keys.
     */
    private String connectionKey = null;
    /**
     * This stays null when no connection was available or reading the URL failed. A null URL only
     * matches another null URL.
     */
    private String url           = null;
    private String catalog       = null;
    private String schema        = null;
    private String table         = null;

    /**
     * Create MetaDataKey.
     *
     * @param datasource the datasource
     * @param catalog the catalog
     * @param schema the schema
     * @param table the table
     * @return MetaDataKey
     */
    public static MetaDataKey create( Datasource datasource, String catalog, String schema, String table )
    {
        MetaDataKey metaDataKey = new MetaDataKey();
        // This is set before the try block, so the key carries the configuration name and table
        // names even if reading the URL throws.
        metaDataKey.connectionKey = datasource.getDataSourceConfigurationName();
        metaDataKey.catalog = catalog;
        metaDataKey.schema = schema;
        metaDataKey.table = table;
        try
        {
            // The connection state is recorded before getConnection is called, because
            // getConnection may open one. Only a connection that this call opened is closed
            // afterwards, which leaves a caller's open connection in place.
            boolean includedInTrans = datasource.hasValidConnection();
            if( datasource.getConnection() != null )
            {
                metaDataKey.url = datasource.getConnection().getMetaData().getURL();
            }
            if( !includedInTrans )
            {
                datasource.closeConnection();
            }
        }
        catch( Throwable t )
        {
            // Any failure, including an Error, is logged and swallowed. The key is still returned,
            // with url left null.
            BaseUtils.warning( "[METADATACACHE] get connection URL failed." );
            BaseUtils.printStackTrace( t );
        }
        return metaDataKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof MetaDataKey ) )
        {
            return false;
        }
        MetaDataKey metaDataKey = (MetaDataKey)obj;
        // All five fields must match. The static helper treats null as equal only to null, so a
        // key with a null schema never equals one whose schema is an empty string.
        if( equals( connectionKey, metaDataKey.connectionKey ) && equals( url, metaDataKey.url )
            && equals( catalog, metaDataKey.catalog ) && equals( schema, metaDataKey.schema )
            && equals( table, metaDataKey.table ) )
        {
            return true;
        }
        return false;
    }

    /**
    * Returns true if both parameters are equal.
    *
    * @param s1 the first string
    * @param s2 the second string
    * @return true if both parameters are equal
    */
    private static boolean equals( String s1, String s2 )
    {
        if( s1 == null )
        {
            return s2 == null;
        }

        return s1.equals( s2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // This sums the hash codes of the non-null fields, which keeps it consistent with equals.
        // The sum ignores which field holds a value, so catalog "a" with schema "b" hashes the
        // same as catalog "b" with schema "a", even though the keys are not equal.
        int ret = 0;
        if( catalog != null )
        {
            ret += catalog.hashCode();
        }
        if( schema != null )
        {
            ret += schema.hashCode();
        }
        if( table != null )
        {
            ret += table.hashCode();
        }
        if( url != null )
        {
            ret += url.hashCode();
        }
        if( connectionKey != null )
        {
            ret += connectionKey.hashCode();
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        // The connection and table entries are always written, so a null shows up as
        // "connection=null" or "table=null". The URL, catalog and schema entries are left out when
        // null. Entries are separated by tabs.
        b.append( "connection=" );
        b.append( connectionKey );
        b.append( '\t' );
        if( url != null )
        {
            b.append( "url=" );
            b.append( url );
            b.append( '\t' );
        }
        if( catalog != null )
        {
            b.append( "catalog=" );
            b.append( catalog );
            b.append( '\t' );
        }
        if( schema != null )
        {
            b.append( "schema=" );
            b.append( schema );
            b.append( '\t' );
        }
        b.append( "table=" );
        b.append( table );
        return b.toString();
    }
}
