/*
 * Sybase dialect of Database. getSqlIdentifier returns names without quoting, while needQuote
 * additionally flags the word "message". Tables are listed by catalog only. Procedure parameters
 * whose direction is unknown are classified by name as return value or input, both when scanning
 * parameters and when reading procedure columns. Column labels come from the remarks in the system
 * catalog tables.
 */
package com.inet.report;

import com.inet.report.database.ColumnResultSet;
import com.inet.report.database.DatabaseUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Datasource implementation for sybase.
 *
 */
public class DatabaseSybase extends Database
{

    public DatabaseSybase()
    {
        super();
    }

    /**
     * Returns the name as given regardless of forCreate, so names with spaces or reserved words
     * reach the SQL unquoted.
     */
    @Override
    protected String getSqlIdentifier( final Datasource source, final String table, final boolean forCreate )
    {
        /*
         * For sybase do not use quotes at any place!
         */
        return table;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean scanSourceTypeParameter( final ResultSet mpa, final ParameterList params ) throws SQLException
    {
        // Previously collected parameters are discarded before the rows are read.
        params.clear();

        boolean hasRow = false;
        while( mpa.next() )
        {
            hasRow = true;

            // Columns 4, 5, 6 and 10 are COLUMN_NAME, COLUMN_TYPE, DATA_TYPE and SCALE in the JDBC
            // procedure-columns layout.
            String name = mpa.getString( 4 );
            int direction = mpa.getInt( 5 );
            int sqltype = mpa.getInt( 6 );
            int scale = mpa.getInt( 10 );

            // Direction 0 is the JDBC unknown mode; a parameter named exactly "RETURN_VALUE"
            // becomes the return value and every other one an input.
            if( direction == 0 )
            {
                if( name.equals( "RETURN_VALUE" ) )
                {
                    direction = DatabaseMetaData.procedureColumnReturn;
                }
                else
                {
                    direction = ParameterMetaData.parameterModeIn;
                }
            }

            params.addParameter( name, direction, sqltype, scale, isCursor( sqltype ) );
        }
        // False when the metadata held no rows.
        return hasRow;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAliasNameLength()
    {
        return 200;
    }

    /**
     * {@inheritDoc}
     *
     * Sybase need only the catalog not the schema
     */
    @Override
    protected ResultSet getTables( final Datasource source, final String catalog ) throws SQLException, ReportException
    {
        try(
                final Connection conn = source.getConnection();
            )
        {
            // A null schema lists all schemas of the catalog, "%" matches every table name and a
            // null type list matches all types.
            return new ColumnResultSet( conn.getMetaData().getTables( catalog, null, "%", null ) );
        }
    }

    /**
     * {@inheritDoc}
     *
     * This Method converts the fetched data to a flat list and sets the column type of the parameters with an
     * unknown column type.
     */
    @Override
    protected ResultSet getProcedureColumns( Datasource datasource, String catalog, String schema, String procedure )
                                                                                                                      throws SQLException,
                                                                                                                      ReportException
    {
        final ResultSet sp = super.getProcedureColumns( datasource, catalog, schema, procedure );
        if( sp == null )
        {
            return null;
        }

        // convert the data to a columnResultSet
        ColumnResultSet cl = new ColumnResultSet( sp );

        // modify the data of the resultSet
        final List<Object[]> list = cl.getRows();
        // Rows are rewritten in place in the ColumnResultSet; index 4 holds COLUMN_TYPE and index
        // 3 COLUMN_NAME.
        for( int i = 0; i < list.size(); i++ )
        {
            Object[] objects = list.get( i );
            Object value = objects[4];
            // The type is parsed from its string form, so numeric and text values both work; null
            // counts as 0, the unknown mode, and is therefore reclassified.
            int type = ( value != null ) ? Integer.parseInt( value.toString() ) : 0;

            if( type == ParameterMetaData.parameterModeUnknown )
            {
                value = objects[3];
                String v = ( value != null ) ? (String)value : null;
                // Unlike scanSourceTypeParameter, this name test ignores case.
                if( v != null && v.equalsIgnoreCase( "RETURN_VALUE" ) )
                {
                    objects[4] = DatabaseMetaData.procedureColumnReturn;
                }
                else
                {
                    objects[4] = ParameterMetaData.parameterModeIn;
                }
            }
        }
        return cl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean needQuote( final String name )
    {
        // Only the exact lowercase word "message" is forced into quotes; "Message" falls through
        // to the inherited check.
        if( "message".equals( name ) )
        {
            return true;
        }
        else
        {
            return super.needQuote( name );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void findColumnLabels( TableSource table )
    {

        try(
                final Connection conn = table.getDatasource().getConnection()
            )
        {
            // Only sources of type 1 are looked up; the qualifier before the last dot is stripped
            // and single quotes are doubled for the SQL literal.
            if( table.getType() == 1 )
            {
                final String tableName = table.getDatabaseIdentifier();
                String name;
                if( tableName.indexOf( '.' ) != -1 )
                {
                    name = tableName.substring( tableName.lastIndexOf( '.' ) + 1, tableName.length() );
                }
                else
                {
                    name = tableName;
                }
                // Only columns with a non-null remark are returned, so every row carries a label
                // value.
                ResultSet rs =
                        DatabaseUtils.executeQuery( conn.createStatement(),
                                                    "SELECT column_name,table_name, C.remarks FROM SYS.SYSCOLUMN C,SYS.SYSTABLE T WHERE C.table_id=t.table_id AND NOT c.remarks is null and table_name ='"
                                                            + name.replace( "'", "''" ) + "'",
                                                    null );
                ColumnResultSet cl = new ColumnResultSet( rs );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "search column labels COLUMN_NAME\t\tTABLE_NAME\t\tCOMMENTS" );
                }
                while( cl.next() )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( cl.getString( 1 ) + "\t\t" + cl.getString( 2 ) + "\t\t" + cl.getString( 3 ) );
                    }
                    DatabaseField col = table.getDatabaseField( cl.getString( 1 ) );
                    if( col != null )
                    {
                        col.setColumnLabel( cl.getString( 3 ) );
                    }

                }
            }
        }
        catch( final Exception e )
        {
            // Any failure leaves labels unchanged and is logged only in debug mode.
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
    }
}
