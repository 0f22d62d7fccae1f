/*
 * Adapts the generic Database to Sybase. Identifiers go into SQL unquoted. Table names get catalog
 * and owner prefixes only where both the driver and this class allow them. Procedure parameters
 * whose kind is unknown are reclassified as return value or input, both when scanning parameters
 * and when listing procedure columns. Tables are listed across all owners, and column labels come
 * from the remarks in the system catalog.
 */
package com.inet.report;

import com.inet.report.database.DatabaseUtils;
import com.inet.report.database.SimpleResultSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Wrapper for the Sybase database.
 * 
 */
public class DatabaseSybase extends Database {

    private static final long serialVersionUID = 5415039309636663872L;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSqlIdentifier( DatabaseTables tables, String dbIdentifier, boolean wholeStatement ) {
        // Identifiers are returned exactly as given, with no quoting or splitting at dots.
        return dbIdentifier;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String createTableName( Connection con, String catalog, String owner, String tableName ) throws SQLException {
        // A prefix is added only when the driver supports it in data manipulation,
        // returnsMultipleCatalogs or returnsMultipleSchemes is true, and the part is non-empty:
        // catalog "db", owner "dbo", table "t" gives "db.dbo.t", or just "t" when neither applies.
        StringBuilder sb = new StringBuilder();
        if( con.getMetaData().supportsCatalogsInDataManipulation() && returnsMultipleCatalogs() && catalog != null && catalog.length() != 0 ) {
            sb.append( catalog ).append( '.' );
        }
        if( con.getMetaData().supportsSchemasInDataManipulation() && returnsMultipleSchemes() && owner != null && owner.length() != 0 ) {
            sb.append( owner ).append( '.' );
        }
        sb.append( tableName );
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean scanSourceTypeParameter( ResultSet rs, Database.ParameterList paramList ) throws SQLException {
        // The list is cleared first so it holds only this result set's rows; the result is false
        // when there are none.
        paramList.clear();
        boolean ret = false; // flag, if we receives some rows
        while( rs.next() ) {
            ret = true;
            String name = rs.getString( 4 );
            int columnType = rs.getInt( 5 );
            int type = rs.getInt( 6 );
            int nullAllowed = rs.getInt( 10 );
            // Columns 4 to 6 are read as parameter name, parameter kind and SQL type; an unknown
            // kind becomes a return value when the name is exactly "RETURN_VALUE" and an input
            // otherwise.
            if( columnType == DatabaseMetaData.procedureColumnUnknown ) {
                if( name.equals( "RETURN_VALUE" ) ) {
                    columnType = DatabaseMetaData.procedureColumnReturn;
                } else {
                    columnType = DatabaseMetaData.procedureColumnIn;
                }
            }
            paramList.addElement( new Parameter( name, columnType, type, nullAllowed, isCursor( type ) ) );
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength() {
        return 200;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getTables( Datasource datasource, String catalog ) throws SQLException, ReportException {
        // A null schema pattern leaves the schema out of the JDBC search, so tables of all owners
        // are listed.
        return datasource.getConnection().getMetaData().getTables( catalog, null, "%", null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ResultSet getProcedureColumns( Datasource datasource, String catalog, String owner, String procedureName )
            throws SQLException, ReportException {
        ResultSet originRS = super.getProcedureColumns( datasource, catalog, owner, procedureName );
        if( originRS == null ) {
            return null;
        }
        // The rows are edited in place through getAllRows, and this wrapper is returned instead of
        // the original result set.
        SimpleResultSet out = new SimpleResultSet( originRS );
        // the column type may be unknown, so set it ourself
        List<Object[]> rows = out.getAllRows();
        for( int i = 0; i < rows.size(); i++ ) {
            Object[] row = rows.get( i );
            Object type = row[4];
            // The fifth value is the parameter kind; a null counts as 0, the value of
            // procedureColumnUnknown, and a non-numeric value throws NumberFormatException.
            int type_i = type != null ? Integer.parseInt(type.toString()) : 0;
            if( type_i == DatabaseMetaData.procedureColumnUnknown ) {
                String columnName = (String)row[3];
                // Unlike scanSourceTypeParameter, this name match ignores case, and a null name is
                // treated as an input.
                if( columnName == null || !columnName.equalsIgnoreCase( "RETURN_VALUE" ) ) {
                    row[4] = DatabaseMetaData.procedureColumnIn;
                } else {
                    row[4] = DatabaseMetaData.procedureColumnReturn;
                }
            }
        }
        return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean needQuote( String dbIdentifier ) {
        // Only the exact lowercase word "message" is forced into quotes; anything else follows the
        // base rule.
        if( "message".equals( dbIdentifier ) ) {
            return true;
        }
        return super.needQuote( dbIdentifier );
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void findColumnLabels( TableSource table ) {
        // Labels are the non-null remarks of SYS.SYSCOLUMN joined to SYS.SYSTABLE, selected by the
        // bare table name after the last dot; any failure is only logged in debug mode.
        try {
            // only plain tables (type 1) have column labels
            if( table.getType() != 1 ) {
                return;
            }
            Connection connection = table.getDatasource().getConnection();
            // get the search string
            String sTableName = table.getDatabaseIdentifier();
            if( sTableName.indexOf( '.' ) != -1 ) {
                sTableName = sTableName.substring( sTableName.lastIndexOf( '.' ) + 1, sTableName.length() );
            }
            // escape single quotes for the SQL string literal
            sTableName = sTableName.replace( "'", "''" );

            String query = "SELECT column_name,table_name, C.remarks "+
                           "FROM SYS.SYSCOLUMN C,SYS.SYSTABLE T "+
                           "WHERE C.table_id=t.table_id "+
                           "AND NOT c.remarks is null "+
                           "and table_name ='"+sTableName+"'";

            ResultSet rs = DatabaseUtils.executeQuery( connection.createStatement(), query, null );
            rs = new SimpleResultSet( rs );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
            }
            while( rs.next() ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( rs.getString( 1 ) + "\t\t" + rs.getString( 2 ) + "\t\t" + rs.getString( 3 ) );
                }
                
                // set the table columns
                DatabaseField column = table.getDatabaseField( rs.getString( 1 ) );
                if( column != null ) {
                    column.setColumnLabel( rs.getString( 3 ) );
                }
            }
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        
    }

    
}
