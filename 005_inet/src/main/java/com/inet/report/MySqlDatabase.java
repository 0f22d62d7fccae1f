/*
 * MySQL-specific overrides of the generic database context. They drop the owner part of qualified
 * names, build SQL text with concat() and Truncate, and treat words containing '#' as special
 * identifiers. They also copy column comments from "show full columns" into field labels and
 * prefer driver labels for raw types 2 and 3.
 */
package com.inet.report;

import com.inet.report.database.DataFactoryUtils;
import com.inet.report.database.ResultSetWrapper;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Database-context for the MySQL database. This database doesn't support a schema.
 */
public class MySqlDatabase extends Database {

    @Override
    protected String[] splitQualifiedName( String qName ) {
        // The first element is set to null so no owner or schema part is used.
        String[] ret = super.splitQualifiedName( qName );
        // no owner/schema supported
        ret[0] = null;
        return ret;
    }

    @Override
    public int getMaxAliasNameLength() {
        return 200;
    }

    @Override
    public String sqlConcat( Object s1, Object s2 ) {
        boolean string1 = s1 instanceof String;
        boolean string2 = s2 instanceof String;
        if( string1 || string2 ) {
            // If either side is a String, for example "'a'" and a column object, the result is "
            // concat('a',column)". Otherwise the base class builds the expression.
            return new StringBuilder( 20 ).append( " concat(" ).append( s1 ).append( "," ).append( s2 ).append( ")" ).toString();
        }
        return super.sqlConcat( s1, s2 );
    }

    @Override
    public String convertToString( String expr ) {
        // A one-argument Concat turns the expression into a string.
        return "Concat(" + expr + ")";
    }

    @Override
    public String convertToInt( String expr ) {
        // Truncate with 0 decimals cuts off the fraction, so 3.7 becomes 3.
        return "Truncate( " + expr + ",0)";
    }

    /**
     * 
     * @see Database#loadColumnComments
     */
    @Override
    protected void loadColumnComments( final TableSource table ) {

        // The try-with-resources closes the connection, also on the early return. Any exception is
        // caught below and only logged in debug mode, so labels then stay unchanged.
        try( Connection connection = table.getDatasource().getConnection() ) {
            // Only tables of type 1 are read.
            if( table.getType() != 1 ) {
                return;
            }

            String tableIdentifier = table.getDatabaseIdentifier();
            // Only the text after the last dot is kept, so "db.orders" becomes "orders" in the
            // statement.
            if( tableIdentifier.indexOf( '.' ) != -1 ) {
                tableIdentifier = tableIdentifier.substring( tableIdentifier.lastIndexOf( '.' ) + 1, tableIdentifier.length() );
            }
            ResultSetWrapper rsw =
                    new ResultSetWrapper( DataFactoryUtils.executeQuery2( connection.createStatement(),
                            "show full columns from " + tableIdentifier, null ) );

            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
            }

            String colNameLabel = "COLUMN_NAME";
            String commentLabel = "COLUMN_COMMENT";
            // Use alternative columns
            try {
                // If the result has a "Field" column, the Field/Comment names are used. Otherwise,
                // or when findColumn throws, the COLUMN_NAME/COLUMN_COMMENT defaults stay.
                if( rsw.findColumn( "Field" ) >= 1 ) {
                    colNameLabel = "Field";
                    commentLabel = "Comment";
                }
            } catch( SQLException e ) {
                // no special handling for that
            }

            while( rsw.next() ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( rsw.getString( colNameLabel ) + "\t\t" + tableIdentifier + "\t\t" + rsw.getString( commentLabel ) );
                }
                DatabaseField dbField = table.getDatabaseField( rsw.getString( colNameLabel ) );
                // Rows whose column the table does not know are skipped.
                if( dbField != null ) {
                    dbField.setColumnLabel( rsw.getString( commentLabel ) );
                }
            }
        } catch( Exception e ) {
            // ignore loading column comments...
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
    }

    @Override
    protected boolean isSpecialIdentifier( String word ) {
        if( word.indexOf( '#' ) > -1 ) {
            return true;
        }
        return super.isSpecialIdentifier( word );
    }

    /**
     * Read the column label for table and join statement. For the raw types 2 and 3 the label of the driver is used
     * if maxLabelLength is at least 5 and the label is not empty.
     */
    @Override
    protected String getColumnLabel( String columnName, String columnLabel, int maxLabelLength, TableSource table, int dbColumnType ) {
        if( table.getRawType() != 3 && table.getRawType() != 2 ) {
            return super.getColumnLabel( columnName, columnLabel, maxLabelLength, table, dbColumnType );
        }
        // A maxLabelLength of 4 or a blank label such as "  " falls back to the base class.
        if( maxLabelLength >= 5 && columnLabel != null && columnLabel.trim().length() > 0 ) {
            return columnLabel;
        }
        return super.getColumnLabel( columnName, columnLabel, maxLabelLength, table, dbColumnType );
    }
}
