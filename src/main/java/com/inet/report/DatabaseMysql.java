/*
 * Adapts the generic database layer to MySQL. It drops the catalog from source names, concatenates
 * with concat(), converts values with Concat and Truncate, and forces quoting for names that
 * contain '#'. findColumnLabels reads column comments through "show full columns" and stores them
 * as field labels, and getColumnName prefers a non-blank label for some source types.
 */
package com.inet.report;

import com.inet.report.database.DatabaseUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * Database behavior for MySQL.
 */
public class DatabaseMysql extends Database {

    @Override
    protected String[] parseSourceName(String databaseSource) {
        // The catalog part at index 0 is cleared, so only the schema and name parts are kept from
        // the parsed source name.
        final String[] parts = super.parseSourceName(databaseSource);
        parts[0] = null;
        return parts;
    }

    @Override
    public int getMaxAliasNameLength() {
        return 200;
    }

    /**
     * Some databases have extra concat, some need cast to string.
     */
    @Override
    public String sqlConcat( Object s1, Object s2 ) {
        // Only when neither operand is a String does the base class handle the concatenation;
        // otherwise the result is concat(a,b) with the operands as they are.
        if( !( s1 instanceof String ) && !( s2 instanceof String ) ) {
            return super.sqlConcat( s1, s2 );
        }
        StringBuilder text = new StringBuilder( 20 );
        text.append( " concat(" );
        text.append( s1 );
        text.append( "," );
        text.append( s2 );
        text.append( ")" );
        return text.toString();
    }

    @Override
    public String convertToString( String field ) {
        // Calling Concat with a single argument converts the value to a string.
        return "Concat(" + field + ")";
    }

    @Override
    public String convertToInt( String field ) {
        // Truncating to 0 decimals drops the fractional part without rounding.
        return "Truncate( " + field + ",0)";
    }

    /**
     * Finds the column label for all fields of the table from the column comments.
     *
     * @param ts the TableSource which owns the fields
     */
    @Override
    protected void findColumnLabels( final TableSource ts ) {
        // The connection is opened before the type check, so sources that are not plain tables
        // still open and close a connection. Errors are swallowed and logged only in debug mode.
        try( final Connection connection = ts.getDatasource().getConnection() ) {
            // only plain tables
            if( ts.getType() != 1 ) {
                return;
            }
            String tname = ts.getDatabaseIdentifier();
            // Any qualifier is dropped up to the last dot, so db.orders becomes orders.
            if( tname.indexOf( '.' ) != -1 ) {
                tname = tname.substring( tname.lastIndexOf( '.' ) + 1, tname.length() );
            }
            ResultSet result = DatabaseUtils.executeQuery( connection.createStatement(), "show full columns from " + tname, null );
            ResultSet rs = result;
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
            }
            String columnNameLabel = "COLUMN_NAME";
            String commentLabel = "COLUMN_COMMENT";
            try {
                // The column names of the result default to COLUMN_NAME and COLUMN_COMMENT. If a
                // Field column exists, Field and Comment are used instead.
                if( rs.findColumn( "Field" ) >= 1 ) {
                    columnNameLabel = "Field";
                    commentLabel = "Comment";
                }
            } catch( SQLException ex ) {
                // nothing to do, use default values
            }
            while( rs.next() ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( rs.getString( columnNameLabel ) + "\t\t" + tname + "\t\t"
                        + rs.getString( commentLabel ) );
                }
                // Rows for columns that have no matching field in the table source are skipped.
                final DatabaseField field = ts.getDatabaseField( rs.getString( columnNameLabel ) );
                if( field != null ) {
                    field.setColumnLabel( rs.getString( commentLabel ) );
                }
            }
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
    }

    @Override
    protected boolean needQuote( String name ) {
        // A name that contains '#' is always quoted. Other names follow the base rule.
        if( name.indexOf( '#' ) > -1 ) {
            return true;
        }
        return super.needQuote( name );
    }

    @Override
    protected String getColumnName( String colName, String columnLabel, int driverVersion, TableSource ts, int index ) {
        // For these source types, when the driver version is 5 or higher and the label is
        // non-blank, the label is used as the column name; all other cases go to the base class.
        if( ( ts.getTypeIntern() == 3 || ts.getTypeIntern() == 2 ) && driverVersion >= 5
            && columnLabel != null && columnLabel.trim().length() > 0 ) {
            // use the alias as column name
            colName = columnLabel;
        } else {
            colName = super.getColumnName( colName, columnLabel, driverVersion, ts, index );
        }
        return colName;
    }
}
