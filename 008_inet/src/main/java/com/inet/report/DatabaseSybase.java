package com.inet.report;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class is needed to provide the functionality to build a correct query for <code>Sybase</code>. Otherwise the
 * default class <code>DataBase</code> is used.
 * 
 */
public class DatabaseSybase extends Database {

    /**
     * Get unchanged the column name.
     * 
     * @param tTables not used
     * @param columnName name to prepare
     * @return the input string
     */
    @Override
    protected String getSqlIdentifier( DatabaseTables tTables, String columnName, boolean reserved ) {
        // Sybase identifiers are never quoted here, whatever the simple flag.
        return columnName;
    }

    /**
     * Create an sql string for an table object
     * 
     * @param connection database connection
     * @param catalogName the catalog name
     * @param schemaName the schema name
     * @param tableName the plain table name without catalog and schema
     * @return the sql string
     * @throws SQLException if the database driver throws an exception
     */
    @Override
    public String createTableName( Connection connection, String catalogName, String schemaName, String tableName )
            throws SQLException {
        StringBuffer result = new StringBuffer();
        // A part is only prefixed when the driver supports it in data manipulation and several
        // catalogs or schemas exist; empty names are skipped.
        if( connection.getMetaData().supportsCatalogsInDataManipulation() && returnsMultipleCatalogs() ) {
            if( catalogName != null && catalogName.length() != 0 ) {
                result.append( catalogName ).append( '.' );
            }
        }
        if( connection.getMetaData().supportsSchemasInDataManipulation() && returnsMultipleSchemes() ) {
            if( schemaName != null && schemaName.length() != 0 ) {
                result.append( schemaName ).append( '.' );
            }
        }
        result.append( tableName );
        return result.toString();
    }

    /**
     * Scan the Parameterlist. A column type of 0 is replaced by the return value type for "RETURN_VALUE" and by the
     * input type otherwise.
     * 
     * @param resultSet the ResultSet of metadata.getProcedureColumns
     * @param list all parameter infos will be added in the list
     * @return true if the result set contains any row
     * @throws SQLException if a database driver error occures
     */
    @Override
    protected boolean scanSourceTypeParameter( ResultSet resultSet, Database.ParameterList list ) throws SQLException {
        list.clear();
        boolean found = false;
        while( resultSet.next() ) {
            found = true;
            // Columns 4, 5, 6 and 10 of getProcedureColumns are the name, column type, data type
            // and scale.
            String colname = resultSet.getString( 4 );
            int colype = resultSet.getInt( 5 );
            int datatype = resultSet.getInt( 6 );
            int digits = resultSet.getInt( 10 );

            // Type 0 (unknown) is changed to 5 (return) for RETURN_VALUE and to 1 (input) for any
            // other name.
            if( colype == 0 ) {
                // The match is case sensitive and a null column name throws here, unlike the
                // case-insensitive, null-safe check in getProcedureColumns.
                if( colname.equals( "RETURN_VALUE" ) ) {
                    colype = 5; // return value
                } else {
                    colype = 1; // input
                }
            }

            Parameter param = new Parameter( colname, colype, datatype, digits, isCursor( datatype ) );

            list.add( param );
        }
        return found;
    }

    /**
     * Gets the maximum aliasname length.
     * 
     * @see Database#getMaxAliasNameLength()
     */
    @Override
    public int getMaxAliasNameLength() {
        return 200;
    }

    /**
     * @see com.inet.report.Database#getTables(com.inet.report.Datasource, java.lang.String)
     */
    @Override
    public ResultSet getTables( final Datasource datasource, final String serverCatalog ) throws SQLException,
            ReportException {
        // A null schema pattern does not narrow the search by schema.
        return datasource.getConnection().getMetaData().getTables( serverCatalog, null, "%", null );
    }

    /**
     * Returns a ResultSet of columns used by the procedure or function
     * 
     * @param ds The Datasource to lookup
     * @param procedureCatalog The catalog of the procedure (may be null)
     * @param procedureSchema The schema of the procedure (may be null)
     * @param procedurePattern The procedure name
     * @return the ResultSet containing the columns used as parameters in the procedure
     * @throws SQLException Occurs if an error is raised by the JDBC Driver connection.
     * @throws ReportException if the database driver not supports a required method
     */
    @Override
    public ResultSet getProcedureColumns( final Datasource ds, final String procedureCatalog,
            final String procedureSchema, final String procedurePattern ) throws SQLException, ReportException {
        // a COLUMN_TYPE of 0 is set to the return value type for "RETURN_VALUE" and to the input type otherwise
        ResultSet result = super.getProcedureColumns( ds, procedureCatalog, procedureSchema, procedurePattern );
        if( result == null ) {
            return null;
        }
        // The rows are copied into a SimpleResultSet so column 5 can be rewritten, which a driver
        // result set may not allow.
        DatabaseMetaDataFactory.SimpleResultSet sResultSet = new DatabaseMetaDataFactory.SimpleResultSet( result );
        while( sResultSet.next() ) {
            int iType = sResultSet.getInt( 5 );
            String sName = sResultSet.getString( 4 );
            if( iType == 0 ) {
                if( sName != null && sName.equalsIgnoreCase( "RETURN_VALUE" ) ) {
                    sResultSet.setValue( new Integer( 5 ), 5 );
                } else {
                    sResultSet.setValue( new Integer( 1 ), 5 );
                }
            }
        }
        // set the cursor to the befor the first position 
        sResultSet.beforeFirst();

        return sResultSet;
    }

    /**
     * @see com.inet.report.Database#needQuote(java.lang.String)
     */
    @Override
    protected boolean needQuote( final String str ) {
        // Only the lower-case "message" is forced into quotes.
        if( "message".equals( str ) ) { // "message" is always quoted
            return true;
        }
        return super.needQuote( str );
    }
    /**
     * read the comments from an sybase database
     * 
     */
    @Override
    protected void findColumnLabels( final TableSource table ) {
        try {

            Connection connection = table.getDatasource().getConnection();
            String tablename = table.getDatabaseIdentifier();
            if( tablename.indexOf( '.' ) != -1 ) {
                tablename = tablename.substring( tablename.lastIndexOf( '.' ) + 1, tablename.length() );
            }

            PreparedStatement st = connection
                    .prepareStatement( "SELECT column_name,table_name, C.remarks FROM SYS.SYSCOLUMN C,SYS.SYSTABLE T WHERE C.table_id=t.table_id AND NOT c.remarks is null and table_name =?" );
            st.setString( 1, tablename );
            ResultSet res = st.executeQuery();

            DatabaseMetaDataFactory.SimpleResultSet result = new DatabaseMetaDataFactory.SimpleResultSet( res );

            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
            }

            final int colnameindex = 1;
            final int tablenameindex = 2;
            final int commentindex = 3;
            while( result.next() ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( result.getString( colnameindex ) + "\t\t" + result.getString( tablenameindex )
                            + "\t\t" + result.getString( commentindex ) );
                }
                // Column 1 is the column name, the same value as colnameindex.
                DatabaseField field = table.getDatabaseField( result.getString( 1 ) );
                if( field != null ) {
                    field.setColumnLabel( result.getString( commentindex ) );
                }
            }

        } catch( Exception de ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( de );
            }
        }

    }
}
