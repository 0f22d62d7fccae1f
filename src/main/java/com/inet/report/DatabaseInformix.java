package com.inet.report;

import com.inet.report.database.SimpleResultSet;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * The Database class contains all database dependent functions and identifiers for different Database versions.
 */
public class DatabaseInformix extends Database {

    private static final long serialVersionUID = 3842929347458845980L;

    /**
     * The prefix for unnamed columns, which are numbered as "(expression):n".
     */
    final static String COLUMN_NAME = "(expression)";

    /**
     * String tokenizer divided in host, db, tablename <br>
     * Splitter is '@' [host] and ':' [db]. A '.' [schema] divide the groups Pay attention, ignoring if thefields are null.
     * 
     * @param sourcename String identifier of table source
     * @return result array with 3 elements
     */
    @Override
    protected String[] parseSourceName( String sourcename ) {
        String[] result = new String[3];

        // host
        int ind = 0;
        result[0] = null;
        ind = sourcename.indexOf( "@" );
        if( ind != -1 ) {
            result[0] = sourcename.substring( 0, ind );
        }
        ind = sourcename.indexOf( ":" );
        // A colon marks the host only when no '@' was found.
        if( ind != -1 && result[0] == null ) {
            result[0] = sourcename.substring( 0, ind );
        }
        // Without a host, the schema starts at index 0.
        if( result[0] == null ) {
            ind = 0;
        }
        // db
        result[1] = null;
        int ind2 = sourcename.indexOf( "." );
        if( ind2 != -1 && ind2 > ind ) {
            result[1] = sourcename.substring( ind == 0 ? ind : ind + 1, ind2 );
        }
        // table
        result[2] = null;
        // Without a dot the table follows the host colon, if any. This always holds because the
        // index is -1 or less than the length, so the table part is never null.
        int tableInd = ind2 == -1 && result[0] != null ? ind : ind2;
        if( sourcename.length() > ( tableInd ) ) {
            result[2] = sourcename.substring( ( tableInd ) + 1 );
        }

        return result;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getProcedureColumns( Datasource datasource, String os, java.lang.String i, java.lang.String c ) throws SQLException, ReportException {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DB] getProcedureColumns " + os + " " + i + " " + c );
        }
        ResultSet erg = super.getProcedureColumns( datasource, os, i, c );
        // A SimpleResultSet coming back from the inherited call is taken as a failure, and the
        // call is retried with null catalog and schema.
        if( erg instanceof SimpleResultSet ) {
            BaseUtils.error( "[DB] getProcedureColumns exception occurs" );
            erg = super.getProcedureColumns( datasource, null, null, c ); // load with null instead
        }
        SimpleResultSet result = new SimpleResultSet( erg );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "patch ResultSet of getProcedureColumns." );
        }
        List<Object[]> allRows = result.getAllRows();
        for( int j = 0; j < allRows.size(); j++ ) {
            Object[] oldEntry = allRows.get( j );

            final String name = (String)oldEntry[3];
            if( BaseUtils.isDebug() ) {
                if( name == null ) {
                    BaseUtils.debug( "[DB] row name is null" );
                } else {
                    BaseUtils.debug( "[DB] row name:" + name );
                }
            }
            // Null or literal "null" names get a 1-based placeholder. For example, the third row
            // becomes "(expression):3". The rows are changed in place.
            if( name == null || name.equals( "null" ) ) {
                String
                columnName = COLUMN_NAME + ":" + ( j + 1 );
                oldEntry[3] = columnName;
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "row " + result.getRow() + "  -> " + columnName );
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void scanIdentifierQuoteString( Datasource ds ) throws SQLException, ReportException {
        DatabaseMetaData md = ds.getConnection().getMetaData();
        String s;
        s = getConfiguration().getIdentifierQuoteString();
        s = md.getIdentifierQuoteString();
        if( s == null || s.trim().length() == 0 ) {
             s = "\"";
        }
        
        printMetaInfo( md, true, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getColumnName( String columnName, String lab1, int indexAt, TableSource ts, int colid ) {
        // Unnamed or placeholder columns reuse the name already stored at colid, which keeps names
        // stable across rescans. Only columns beyond the known count get the new name
        // "(expression):colid".
        if( columnName == null || columnName.length() == 0 || columnName.equalsIgnoreCase( COLUMN_NAME ) ) {
            String fieldname = null;
            if( ts.getColumnCount() <= colid ) {
                fieldname = COLUMN_NAME + ":" + colid;
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "New Stored Procedure column \"" + columnName + "\" -> " + fieldname );
                }
            } else {
                fieldname = ts.getColumnName( colid );
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Stored Procedure column \"" + columnName + "\" -> " + fieldname );
                }
            }
            return fieldname;
        }
        return columnName;
    }

    /**
     * The DB's add operator called '||'.
     */
    @Override
    public String getAddOp() {
        // The '||' has no spaces, unlike the DB2 form.
        return "||";
    }

    /**
     * String concat operation.
     * 
     * @param arg1 the first String to concat
     * @param arg2 the second String to concat
     * @return the information come from a String concat operation (if at least one element is a string)
     */
    @Override
    public String sqlConcat( Object arg1, Object arg2 ) {
        if( arg1 instanceof String || arg2 instanceof String ) {
            return arg1 + "||" + arg2;
        } else {
            return super.sqlConcat( arg1, arg2 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength() {
        // Aliases are limited to 18 characters.
        return 18;
    }

    /**
     * Also treats a source as stored procedure if one of its column names contains "(expression):".
     * 
     * {@inheritDoc}
     */
    @Override
    protected boolean scanSourceType( TableSource ts, ParameterList pl, boolean isOnlyFirst ) throws SQLException, ReportException {
        // Names containing "(expression):" come from the renaming in getProcedureColumns and
        // getColumnName, so their presence marks a stored procedure.
        boolean isSP = super.scanSourceType( ts, pl, isOnlyFirst );
        if( !isSP ) {
            // check column name starting with "(expression):"
            String expr = COLUMN_NAME + ":";
            for( int i = 0; i < ts.getColumnCount(); i++ ) {
                String cn = ts.getColumnName( i );
                if( cn.indexOf( expr ) > -1 ) {
                    isSP = true;
                    break;
                }
            }
        }
        if( isSP && BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DB] is a Informix SP" );
        }
        return isSP;

    }

    /**
     * Returns the new name of a table source with a new schema or catalog name. First the current name is set into the parts of a array out of <br>
     * [0] host [1] database [2] table(view,sp) <br>
     * then check the datasource or the parameter on a new entry in this array, else input name <br>
     * 
     * @param oTs TableSource which can developed with a new catalog or schema
     * @param updateDbTables passed on to getSqlIdentifier
     * @return the new name of a table source with a new schema or catalog name
     */
    @Override
    String getSourceNameWithChange( TableSource oTs, boolean updateDbTables ) {
        Datasource ds = oTs.getDatasource();
        Engine engine = ds.getEngine();
        DatabaseTables databaseTables = engine.renderer.getDbTables();
        String sourcename = oTs.getDatabaseIdentifier();
        String[] sourcenametable = parseSourceName( sourcename );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DB] getSourceNameWithChange catalog " + sourcenametable[0] + " schema " + sourcenametable[1] + " table " + sourcenametable[2] );
        }
        // Without overrides, everything but the table is dropped, unless the schema is "informix"
        // in any case. Then the full name is kept.
        if( !ds.useOtherSchema() && !ds.useOtherCatalog() ) {
            // if no change of schema is set and the current schema is not INFORMIX, then the database of information_schema tables should be ignored.
            if( !"informix".equalsIgnoreCase( sourcenametable[1] ) ) {
                sourcename = sourcenametable[sourcenametable.length - 1];
            }
        } else {
            StringBuilder changename = new StringBuilder();
            // set catalog change
            String catalog = ds.useOtherCatalog() ? ds.getCatalog() : null;
            // The catalog is replaced only when the name already had a host part. The schema is
            // replaced whenever an override is set.
            if( ds.useOtherCatalog() && sourcenametable[0] != null ) {
                sourcenametable[0] = catalog;
            }
            // set schema change
            String schema = ds.useOtherSchema() ? ds.getSchema() : null;
            if( ds.useOtherSchema() ) {
                sourcenametable[1] = schema;
            }
            if( sourcenametable[0] != null ) {
                changename.append( sourcenametable[0] );
            }
            if( changename.length() > 0 ) {
                changename.append( ':' );
            }
            if( sourcenametable[1] != null ) {
                changename.append( sourcenametable[1] );
            }
            if( sourcenametable[1] != null && sourcenametable[1].length() > 0 ) {
                changename.append( '.' );
            }
            changename.append( sourcenametable[2] );
            sourcename = changename.toString();
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DB] getSourceNameWithChange result: " + sourcename );
        }
        return getSqlIdentifier( databaseTables, sourcename, updateDbTables );
    }
}
