/*
 * Adapts the generic database layer to Informix. It splits source names of the form
 * "catalog:schema.table" (or "catalog@...") into their three parts and rebuilds them with the
 * datasource's catalog and schema before getSqlIdentifier turns them into SQL identifiers. Stored
 * procedure result columns without a usable name get generated names "(expression):n", both when
 * procedure metadata is read and when columns are mapped. scanSourceType then treats any source
 * holding such names as a procedure. It also sets "||" as the concatenation operator and an alias
 * limit of 18.
 */
package com.inet.report;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Informix specific Database implementation
 */
public class DatabaseInformix extends Database
{

    private static final long serialVersionUID = 3842929347458845980L;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String[] parseSourceName( String sourceName )
    {
        // Returns {catalog, schema, table}; the catalog is the text before the first "@", else
        // before the first ":". For "db:owner.orders", colonIdx is 2 and dotIdx is 8, giving
        // {"db", "owner", "orders"}.
        String[] names = new String[3];
        names[0] = null;
        int sepIdx = sourceName.indexOf( "@" );
        if( sepIdx != -1 )
        {
            names[0] = sourceName.substring( 0, sepIdx );
        }
        int colonIdx = sourceName.indexOf( ":" );
        if( colonIdx != -1 && names[0] == null )
        {
            names[0] = sourceName.substring( 0, colonIdx );
        }
        if( names[0] == null )
        {
            // With no catalog the schema starts at index 0, so "owner.orders" gives schema "owner"
            // (substring 0 to 5) and table "orders".
            colonIdx = 0;
        }

        names[1] = null;
        int postfix;
        int dotIdx = sourceName.indexOf( "." );
        if( dotIdx != -1 && dotIdx > colonIdx )
        {
            // Skips the colon itself when a catalog precedes the schema.
            postfix = colonIdx == 0 ? colonIdx : colonIdx + 1;
            names[1] = sourceName.substring( postfix, dotIdx );
        }
        names[2] = null;
        // With no dot, the table is the rest after the catalog colon, or else the whole string,
        // e.g. "orders" gives {null, null, "orders"}.
        int tableIdx = dotIdx == -1 && names[0] != null ? colonIdx : dotIdx;
        if( sourceName.length() > tableIdx )
        {
            names[2] = sourceName.substring( tableIdx + 1 );
        }
        return names;

    }

    /**
     * @see Database#getProcedureColumns(Datasource, String, String, String)
     */
    @Override
    public ResultSet getProcedureColumns( Datasource ds, String catalog, String schemaPattern,
										  String columnNamePattern )
									        throws SQLException, ReportException
									        {
        ResultSet rs = null;
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "[DB] getProcedureColumns " + catalog + " " + schemaPattern + " " + columnNamePattern );
        try
        {
            // Asks the base class first with the given catalog and schema patterns.
            rs = super.getProcedureColumns( ds, catalog, schemaPattern, columnNamePattern );
        }
        catch( Exception e )
        {
            BaseUtils.error( "[DB] getProcedureColumns exception occurs:" );
            BaseUtils.printStackTrace( e );
            // If that call throws, it is retried once with catalog and schema set to null. A
            // second failure propagates to the caller.
            rs = super.getProcedureColumns( ds, null, null, columnNamePattern );
        }

        // Wraps the result so rows can be rewritten in place before the caller sees them.
        DatabaseMetaDataFactory.ResultSetReader rsr = new DatabaseMetaDataFactory.ResultSetReader( rs );

        if( BaseUtils.isDebug() )
            BaseUtils.debug( "patch ResultSet of getProcedureColumns." );
        while( rsr.next() )
        {
            // Column 4 of a JDBC getProcedureColumns result is the column name.
            String cname = rsr.getString( 4 );
            if( BaseUtils.isDebug() )
            {
                if( cname == null )
                    BaseUtils.debug( "[DB] row name is null" );
                else
                    BaseUtils.debug( "[DB] row name:" + cname );
            }
            // Names that are missing, or that are the literal text "null", are replaced by a
            // generated name based on the row number. For example, row 3 becomes "(expression):3".
            if( cname == null || cname.equals( "null" ) )
            {
                cname = COLUMN_NAME + ":" + rsr.getRow();
                rsr.updateString( cname, 4 );
                if( BaseUtils.isDebug() )
                    BaseUtils.debug( "row " + rsr.getRow() + "  -> " + cname );
            }
        }
        // Rewinds after the patch loop so the caller starts reading at the first row.
        rsr.beforeFirst();
        return rsr;
    }

    /**
     * Prefix of generated column names; getProcedureColumns, getDatabaseFieldShortNameOfColumnName
     * and scanSourceType all rely on it.
     */
    static final String COLUMN_NAME = "(expression)";

    /**
     * @see Database#scanIdentifierQuoteString(Datasource)
     */
    @Override
    protected void scanIdentifierQuoteString( Datasource ds ) throws SQLException, ReportException
    {
        DatabaseMetaData dmd = ds.getConnection().getMetaData();
        String identifierQuoteString = null;
        identifierQuoteString = configuration.getIdentifierQuoteString();
        identifierQuoteString = dmd.getIdentifierQuoteString();
        if( identifierQuoteString == null || identifierQuoteString.trim().length() == 0 )
        {
            identifierQuoteString = "\"";
        }
        // Reads the remaining driver settings from the connection's metadata.
        scanMetaData( dmd, true, true );
    }

    /**
     * 
     * @see Database#getDatabaseFieldShortNameOfColumnName(String, String, int, TableSource, int)
     */
    @Override
    protected String getDatabaseFieldShortNameOfColumnName( String columnName, String fieldName, int type,
														    TableSource tableSource, int colIdx )
        { 
        // A real column name is returned unchanged. A null or empty name, or one equal to the bare
        // prefix, falls back to a name chosen by position.
        if( columnName != null && columnName.length() != 0 && !columnName.equalsIgnoreCase( COLUMN_NAME ) )
        {
            return columnName;
        }
        Object tempColumnName;
        if( tableSource.getColumnCount() <= colIdx )
        {
            //index beyond the known columns: generate a name
            tempColumnName = COLUMN_NAME + ":" + colIdx;
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "New Stored Procedure column \"" + columnName + "\" -> " + tempColumnName );
        }
        else
        {
            // Within the known columns, the name the table source already holds at that index is
            // reused.
            tempColumnName = tableSource.getColumnName( colIdx );
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "Stored Procedure column \"" + columnName + "\" -> " + tempColumnName );
        }
        return (String)tempColumnName;
    }

    /**
     * 
     * @see Database#getAddOp()
     */
    @Override
    public String getAddOp()
    {
        return "||";
    }

    /**
     * @see Database#sqlConcat(Object, Object)
     */
    @Override
    public String sqlConcat( Object first, Object second )
    {
        // If either operand is a String, both are joined with the Informix operator, so "a" and 1
        // give "a||1". Other operand types go to the base class.
        if( ( first instanceof String ) || ( second instanceof String ) )
            return first + "||" + second;

        return super.sqlConcat( first, second );
    }

    /**
     * @see Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength()
    {
        // Alias names generated for this database are kept to at most 18 characters.
        return 18;
    }

    /**
     * @see Database#scanSourceType(TableSource, Database.ProcedureInfo, boolean)
     */
    @Override
    protected boolean scanSourceType( TableSource dt, ProcedureInfo pi, boolean errorIfNotFound )
        throws SQLException, ReportException
    {
        // The base class is asked first. Only if it does not recognise the source are the column
        // names searched for the generated prefix.
        boolean result = super.scanSourceType( dt, pi, errorIfNotFound );
        if( !result )
        {
            String colName = COLUMN_NAME + ":";
            for( int i = 0; i < dt.getColumnCount(); i++ )
            {
                // One column named like "(expression):2" is enough to treat the source as a stored
                // procedure.
                if( dt.getColumnName( i ).indexOf( colName ) > -1 )
                {
                    result = true;
                    break;
                }
            }
        }
        if( result )
        {
            if( BaseUtils.isDebug() )
                BaseUtils.debug( "[DB] is a Informix SP" );
            return true;
        }
        return false;
    }

    /**
     * @see Database#getSourceNameWithChange
     */
    @Override
    String getSourceNameWithChange( TableSource tSource, boolean createAlias )
    {
        Datasource ds = tSource.getDatasource();
        DatabaseTables dbTables = ds.getEngine().reportContext.getTables();

        String oldDbId = tSource.getDatabaseIdentifier();
        // The stored identifier is split so the catalog and schema can be swapped independently.
        String[] names = parseSourceName( oldDbId );
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "[DB] getSourceNameWithChange catalog " + names[0] + " schema " + names[1] + " table "
                             + names[2] );
        if( ds.usesSchema() || ds.usesCatalog() )
        {
            StringBuffer newDbId = new StringBuffer();
            // The catalog is replaced only when the old name already had one, so a name without a
            // catalog never gains one.
            if( ds.usesCatalog() && names[0] != null )
                names[0] = ds.getCatalog();
            // The schema is always replaced when the datasource uses schemas, even if the
            // datasource returns null for it.
            if( ds.usesSchema() )
                names[1] = ds.getSchema();

            if( names[0] != null )
                newDbId.append( names[0] );
            // A colon follows a catalog and a dot a schema, e.g. catalog "db" and schema "owner"
            // give "db:owner.orders"; with both null only the table name remains.
            if( newDbId.length() > 0 )
                newDbId.append( ':' );

            if( names[1] != null )
                newDbId.append( names[1] );
            // The dot is added only for a non-empty schema, so an empty schema leaves just the
            // table name after any catalog colon.
            if( names[1] != null && names[1].length() > 0 )
                newDbId.append( '.' );
            newDbId.append( names[2] );
            oldDbId = newDbId.toString();
        }
        else
        {
            // tables of the informix schema keep their full name, all others only the table name
            if( !"informix".equalsIgnoreCase( names[1] ) )
                oldDbId = names[names.length - 1];
        }
        if( BaseUtils.isDebug() )
            BaseUtils.debug( "[DB] getSourceNameWithChange result: " + oldDbId );
        // The rewritten name is turned into the final SQL identifier, with an alias created when
        // createAlias is set.
        return getSqlIdentifier( dbTables, oldDbId, createAlias );
    }
}
