/*
 * Builds a value key for cached database metadata from five strings: the datasource's
 * configuration name, the JDBC connection URL, and the catalog, schema and table names. create
 * fills the fields, and equals and hashCode both cover all five, so the key can be used in
 * hash-based maps. A null field matches only another null.
 */
package com.inet.report.database.metadata;

import com.inet.report.BaseUtils;
import com.inet.report.Datasource;

/**
 * MetadataCacheKey is used to identify an element of the database metadata
 */
public class MetadataCacheKey
{
    /**
     * Name of the Datasource
     */
    private String connectionName = null;
    
    /**
     * URL of the Database   
     */
    private String url = null;
    
    /**
     * Name of the Catalog
     */
    private String catalog = null;
    
    /**
     * Name of the Schema
     */
    private String schema = null;
    
    /**
     * Name of the Table
     */
    private String table = null;

    /**
     * Create a new MetadataCacheKey
     * 
     * @param datasource the Datasource     
     * @param catalog the Name of the Catalog
     * @param schema the Name of the Schema
     * @param table the Name of the Table
     * @return the new key
     */
    static public MetadataCacheKey create(Datasource datasource, String catalog, String schema, String table)
    {
        MetadataCacheKey key = new MetadataCacheKey();
        
        key.connectionName = datasource.getDataSourceConfigurationName();
        key.catalog = catalog;
        key.schema = schema;
        key.table = table;
        
        // Any Throwable raised while getting the connection or its metadata is logged as two
        // warnings. The key is still returned, with url left null.
        try
        {
            // getConnection is called twice, once here and once on the next line. If it returns
            // null, url stays null and the key is built from the names alone.
            if (datasource.getConnection() != null)
            {
                key.url = datasource.getConnection().getMetaData().getURL();
            }
        }
        catch (Throwable t)
        {
            BaseUtils.warning("[METADATACACHE] get connection URL failed.");
            BaseUtils.warning(t);
        }
        
        return key;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MetadataCacheKey))
        {
            return false;
        }
        
        MetadataCacheKey other = (MetadataCacheKey)obj;
        // Keys are equal only when all five fields match pairwise. A key with a null url therefore
        // differs from an otherwise identical key that carries a URL.
        if (equalStrings(this.connectionName, other.connectionName) &&
            equalStrings(this.url, other.url) &&
            equalStrings(this.catalog, other.catalog) &&
            equalStrings(this.schema, other.schema) &&
            equalStrings(this.table, other.table))
        {
            return true;
        }

        return false;
    }

    /**
     * A null first argument is equal only to a null second argument. Otherwise String.equals
     * decides, and it returns false for a null second argument.
     */
    private static boolean equalStrings(String firstString, String secondString)
    {
        if (firstString == null)
        {
            return secondString == null;
        }
        
        return firstString.equals(secondString);
    }

    @Override
    public int hashCode()
    {
        // The hash is the sum of the non-null field hashes, with each null adding 0. Addition may
        // wrap on overflow, which is harmless. Keys whose schema and table values are swapped hash
        // alike, but equals still separates them.
        int hcode = 0;
        if (this.catalog != null)
        {
            hcode += this.catalog.hashCode();
        }
        if (this.schema != null)
        {
            hcode += this.schema.hashCode();
        }
        if (this.table != null)
        {
            hcode += this.table.hashCode();
        }
        if (this.url != null)
        {
            hcode += this.url.hashCode();
        }
        if (this.connectionName != null)
        {
            hcode += this.connectionName.hashCode();
        }

        return hcode;
    }

    @Override
    public String toString()
    {
        // The output is tab-separated. Connection and table are always printed, even as "null",
        // while url, catalog and schema appear only when non-null. Example: connection "Sales" and
        // table "ORDERS" with the rest null give "connection=Sales\ttable=ORDERS".
        StringBuffer buffer = new StringBuffer();
        buffer.append("connection=");
        buffer.append(this.connectionName);
        buffer.append('\t');
        
        if (this.url != null)
        {
            buffer.append("url=");
            buffer.append(this.url);
            buffer.append('\t');
        }
        if (this.catalog != null)
        {
            buffer.append("catalog=");
            buffer.append(this.catalog);
            buffer.append('\t');
        }
        if (this.schema != null)
        {
            buffer.append("schema=");
            buffer.append(this.schema);
            buffer.append('\t');
        }
        buffer.append("table=");
        buffer.append(this.table);

        return buffer.toString();
    }

}
