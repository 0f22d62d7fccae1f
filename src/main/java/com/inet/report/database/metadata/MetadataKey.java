/*
 * Key that identifies cached metadata for one table path on one connection. create fills the
 * configuration name, catalog, schema and table and, when the datasource has a connection, the
 * JDBC URL taken from its metadata. equals and hashCode use all five fields with null treated as a
 * value, so equal keys hash alike and can serve as map keys.
 */
package com.inet.report.database.metadata;

import com.inet.report.BaseUtils;
import com.inet.report.Datasource;

/**
 * The key for the meta data cache.
 */
public class MetadataKey {

    private String connectionName = null;
    private String url = null;
    private String catalog = null;
    private String schema = null;
    private String table = null;

    /**
     * Create a MetadataKey for the given datasource and table path
     *
     * @param datasource the datasource
     * @param catalog the catalog name
     * @param schema the schema name
     * @param table the table name
     * @return the MetadataKey
     */
    public static MetadataKey create( Datasource datasource, String catalog, String schema, String table ) {
        MetadataKey mk = new MetadataKey();
        mk.connectionName = datasource.getDataSourceConfigurationName();
        mk.catalog = catalog;
        mk.schema = schema;
        mk.table = table;
        try {
            // If reading the URL throws, the failure is logged and the key is still returned with
            // url null, so it then matches only keys whose url is also null.
            if (datasource.getConnection() != null) {
                mk.url = datasource.getConnection().getMetaData().getURL();
            }
        } catch (Throwable e) {
            BaseUtils.warning("[METADATACACHE] get connection URL failed.");
            BaseUtils.printStackTrace(e);
        }
        return mk;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object obj ) {
        if (!(obj instanceof MetadataKey)) {
            return false;
        }

        MetadataKey mk = (MetadataKey)obj;

        if (equals(connectionName, mk.connectionName) && equals(url, mk.url)) {
            if (equals(catalog, mk.catalog) && equals(schema, mk.schema) && equals(table, mk.table)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Null-safe: two nulls are equal, and null never equals a non-null string.
     */
    private static boolean equals( String s1, String s2 ) {
        if (s1 == null) {
            return s2 == null;
        }

        return s1.equals(s2);
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {

        // Sums the field hashes, with null adding 0; the sum ignores field order, so schema "a"
        // with table "b" and schema "b" with table "a" share a hash, while equals still tells them
        // apart.
        int c = 0;

        if (catalog != null) {
            c += catalog.hashCode();
        }
        if (schema != null) {
            c += schema.hashCode();
        }
        if (table != null) {
            c += table.hashCode();
        }
        if (url != null) {
            c += url.hashCode();
        }
        if (connectionName != null) {
            c += connectionName.hashCode();
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Connection and table are always written, as "null" when unset; url, catalog and schema
        // appear only when set, each followed by a tab.
        StringBuffer sb = new StringBuffer();
        sb.append("connection=");
        sb.append(connectionName);
        sb.append('\t');

        if (url != null) {
            sb.append("url=");
            sb.append(url);
            sb.append('\t');
        }

        if (catalog != null) {
            sb.append("catalog=");
            sb.append(catalog);
            sb.append('\t');
        }

        if (schema != null) {
            sb.append("schema=");
            sb.append(schema);
            sb.append('\t');
        }

        sb.append("table=");
        sb.append(table);

        return sb.toString();
    }

}
