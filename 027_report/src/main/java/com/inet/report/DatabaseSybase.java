package com.inet.report;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class is used for Sybase databases.<br>
 */
public class DatabaseSybase extends Database {
    /**
     * This method returns the identifier unchanged.
     * 
     * @param databaseTables The DatabaseTables object with all needed settings
     * @param identifier     The name to enclode
     * @param single         If the Database wants to enclode the table name and column name in a single identifier
     * @return The identifier
     */
    public String getSqlIdentifier( DatabaseTables databaseTables, final String identifier, final boolean single ) {
        // Identifiers are never quoted for this database, whatever the value of single.
        return identifier;
    }

    /**
     * Function to return the TableName in the correct format for the database. It's important that this method isn't
     * overwritten for databases that return more then one layer.<br>
     * A example for this is that SqlServer returns Catalog and Owner so the correct format is "Catalog.Owner.Table".
     * 
     * @param con     The connection to the database
     * @param catalog The name of the catalog for the table
     * @param schema  The name of the schema for the table
     * @param table   The name of the table
     * @return The name is formated as needed by the database
     * @throws SQLException
     */
    public String createTableName( final Connection con, String catalog, String schema, String table ) throws SQLException {
        // variable holder
        StringBuffer tn = new StringBuffer();

        // build tablename with owner and catalog (if needed)
        if( con.getMetaData().supportsCatalogsInDataManipulation() && returnsMultipleCatalogs() //
                                                                                                            && catalog != null && catalog.length() != 0 ) {
            // The catalog prefix is written only when the driver supports catalogs in data
            // manipulation, returnsMultipleCatalogs is true, and catalog is non-empty. When
            // everything is present the result looks like cat.owner.tab.
            tn.append( catalog ).append( '.' );
        }

        // The schema prefix follows the same three conditions; if any one fails, the prefix is
        // left out.
        if( con.getMetaData().supportsSchemasInDataManipulation() && returnsMultipleSchemes() && schema != null && schema.length() != 0 ) {
            tn.append( schema ).append( '.' );
        }

        tn.append( table );

        return tn.toString();
    }

    /**
     * This method reads all parameters from the given <code>ResultSet</code> and add theses parameters to the
     * <code>parameterList</code>. This code is database specific. <br>
     * This method should be called only after a <code>getHeader</code>-Command.
     * 
     * @param parameter     The <code>ResultSet</code> with the parameter definition
     * @param parameterList The ParameterList where to add the parameters.
     * @return <code>false</code> if no sp parameter is given, otherwise <code>true</code>
     * @throws SQLException
     */
    final boolean loadParameters( final ResultSet parameter, final ParameterList parameterList ) throws SQLException {
        // Previous entries are removed even when the ResultSet turns out to be empty.
        parameterList.clear();
        boolean hasParam = false;
        while( parameter.next() ) { // iterate over all columns that can be parameter
            hasParam = true;

            // read informations
            final String parName = parameter.getString( 4 );
            // The column positions follow the JDBC procedure-column layout: 4 is the name, 5 the
            // kind and 6 the SQL type. Column 10 is passed on as size.
            int parType = parameter.getInt( 5 );
            final int sqlType = parameter.getInt( 6 );
            final int size = parameter.getInt( 10 );

            // create right parameter
            if( parType == DatabaseMetaData.procedureColumnUnknown ) {
                // An unknown kind is resolved by name. Exactly RETURN_VALUE, compared
                // case-sensitively, becomes the return value; any other name becomes an IN
                // parameter. parName is expected to be non-null here.
                if( parName.equals( "RETURN_VALUE" ) ) { // NON-NLS
                    parType = DatabaseMetaData.procedureColumnReturn;
                } else {
                    parType = DatabaseMetaData.procedureColumnIn;
                }
            }
            parameterList.add( new Parameter( parName, parType, sqlType, size, isCursor( sqlType ) ) );
        }
        return hasParam;
    }

    /**
     * This method returns the max len of the alias.
     * 
     * @return the max length of the alias
     */
    public int getMaxAliasNameLength() {
        return 200;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.report.Database#getTables(com.inet.report.Datasource, java.lang.String)
     */
    @Override
    public ResultSet getTables( final Datasource ds, final String catalog ) throws SQLException, ReportException {
        // A null schema means the listing is not narrowed by schema.
        ResultSet all = ds.getConnection().getMetaData().getTables( catalog, null, "%", null );
        return all;
    }

    /**
     * Returns a ResultSet. This ResultSet contains description and additional informations for each procedure available
     * on the database server that matches the passed parameter.<br />
     * <i>Offers the possibility to make own overwrites of the declarations and add additional infos.</i>
     * 
     * @param datasource  the Datasource
     * @param catalog     the catalog
     * @param schema      pattern
     * @param procName    procedure name
     * @return a <code>ResultSet</code> object with descriptions of available procedures.
     * @throws SQLException if a database access error occur.
     * @throws ReportException
     */
    public ResultSet getProcedureColumns( Datasource datasource, String catalog, String schema, String procName ) throws SQLException, ReportException {
        // If the inherited lookup returns null, this method returns null as well.
        final ResultSet rs = super.getProcedureColumns( datasource, catalog, schema, procName );
        if( rs == null ) {
            return null;
        }
        // The rows are wrapped so that column 5 can be rewritten in place.
        final DatabaseMetaDataFactory.SimpleResultSet parameter = new DatabaseMetaDataFactory.SimpleResultSet( rs );
        while( parameter.next() ) { // iterate over all columns that can be parameter
            // read informations
            int parType = parameter.getInt( 5 );
            final String parName = parameter.getString( 4 );

            // create right parameter
            if( parType == DatabaseMetaData.procedureColumnUnknown ) {
                // In this method the name check ignores case and tolerates a null name.
                if( parName != null && parName.equalsIgnoreCase( "RETURN_VALUE" ) ) { // NON-NLS
                    parameter.setValueAt( new Integer( DatabaseMetaData.procedureColumnReturn ), 5 );
                } else {
                    parameter.setValueAt( new Integer( DatabaseMetaData.procedureColumnIn ), 5 );
                }
            }
        }
        // The set is rewound so the caller reads every row from the start after this pass.
        parameter.beforeFirst();
        return parameter;
    }

    /**
     * Tells if the DatabaseField is allowed as alias.
     * 
     * @param name the alias
     * @return true if the identifier is allowed as alias, otherwise false
     */
    final boolean isAliasAllowed( final String name ) {
        // The alias "message" is always accepted, and the inherited checks are skipped for it.
        if( "message".equals( name ) ) {
            return true;
        } else {
            return super.isAliasAllowed( name );
        }
    }

    /**
     * load comments to columns
     * 
     * @param table The TableSource with columns
     */
    final void loadColumnComments( TableSource table ) {
        String sql;
        try {
            final Connection con = table.getDatasource().getConnection();

            // load comment from database
            String additionalTrimmed = table.getDatabaseIdentifier();
            // Only the last dot-separated part is used as the table name.
            if( additionalTrimmed.indexOf( (int)'.' ) != -1 ) {
                additionalTrimmed = additionalTrimmed.substring( additionalTrimmed.lastIndexOf( (int)'.' ) + 1, additionalTrimmed.length() );
            }

            // Only columns with non-null remarks are returned. The table is matched by its bare
            // name.
            sql = new StringBuffer()
                    .append( "SELECT " )
                    .append( "column_name," )
                    .append( "table_name, C.remarks " )
                    .append( "FROM " )
                    .append( "SYS.SYSCOLUMN C," )
                    .append( "SYS.SYSTABLE T " )
                    .append( "WHERE " )
                    .append( "C.table_id=t.table_id " )
                    .append( "AND NOT c.remarks is null " )
                    .append( "and table_name =?" )
                    .toString();
            final PreparedStatement stmtColum = con.prepareStatement( sql );
            stmtColum.setString( 1, additionalTrimmed );
            final ResultSet rs = stmtColum.executeQuery();
            ResultSet cached = new DatabaseMetaDataFactory.SimpleResultSet( rs );
            if( ReportLogger.isDetailEnabled() ) {
                ReportLogger.logDebug( (Object)"search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
            }
            while( cached.next() ) {
                if( ReportLogger.isDetailEnabled() ) {
                    ReportLogger.logDebug( (Object)new StringBuffer().append( cached.getString( 1 ) ).append( "\t\t" ).append( cached.getString( 2 ) ).append( "\t\t" ).append( cached.getString( 3 ) ).toString() );
                }
                DatabaseField column = table.getDatabaseField( cached.getString( 1 ) );
                if( column != null ) {
                    column.setColumnLabel( cached.getString( 3 ) );
                }
            }
        } catch( Exception e ) {
            if( ReportLogger.isDetailEnabled() ) {
                ReportLogger.logDebug( (Object)e );
            }
        }
    }

}
