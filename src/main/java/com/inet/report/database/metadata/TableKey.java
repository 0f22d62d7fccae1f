/*
 * Builds a value key for a table so it can serve in hashed collections: create reduces the data
 * source to one connection string, equals compares all four strings with null matching only null,
 * and hashCode sums their hashes.
 */
package com.inet.report.database.metadata;

import com.inet.report.Datasource;

//identifies a table by its connection, catalog, schema and table name
final public class TableKey
{
	private String connection=null;
	private String catalog=null;
	private String schema=null;
	private String table=null;
	
	//a null catalog or schema is left out of toString
	public static TableKey create(Datasource ds, String catalog, String schema, String table)
	{
		TableKey key = new TableKey();
		key.connection = describeConnection(ds);
		key.catalog = catalog;
		key.schema = schema;
		key.table = table;
		return key;
	}
	private static String describeConnection(Datasource ds)
	{
		// Uses the configuration name when it is non-empty; otherwise the labelled values are
		// joined with no separator, as in dll=Aurl=B.
		String name = ds.getDataSourceConfigurationName();
		if(name.length()!=0) return name;
		StringBuffer sb = new StringBuffer();
		sb.append("dll=");
		sb.append(ds.getDll());
		sb.append("url=");
		sb.append(ds.getUrl());
		sb.append("host=");
		sb.append(ds.getHost());
		sb.append("catalog=");
		sb.append(ds.getCatalog());
		sb.append("schema=");
		sb.append(ds.getSchema());
		sb.append("user=");
		sb.append(ds.getUsername());
		return sb.toString();
	}
	public final boolean equals(Object o)
	{
		if(!(o instanceof TableKey)) return false;
		TableKey t = (TableKey)o;
		if(sameString(connection,t.connection) && sameString(catalog,t.catalog) && sameString(schema,t.schema) && sameString(table,t.table))return true;
		return false;
	}
	private static boolean sameString(String a, String b)
	{
		if (a == null)
		{
		  if (b == null) return true;
		  return false;
		}
		return (a.equals(b));
	}
	public final int hashCode()
	{
		// A plain sum agrees with equals but ignores which field holds a value: keys with schema
		// and table swapped hash alike yet are unequal.
		int result = 0;
		if (catalog!=null) result+=catalog.hashCode();
		if (schema!=null) result+=schema.hashCode();
		if (table!=null) result+=table.hashCode();
		if (connection!=null) result+=connection.hashCode();
		return result;
	}
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("connection=");
		sb.append(connection);
		sb.append('\t');
		if(catalog!=null)
		{
		  sb.append("catalog=");
		  sb.append(catalog);
		  sb.append('\t');
		}
		if(schema!=null)
		{
			sb.append("schema=");
			sb.append(schema);
			sb.append('\t');
		}
			// Connection and table are always printed, a null appearing as the text null.
			sb.append("table=");
			sb.append(table);
		return sb.toString();
	}
};
