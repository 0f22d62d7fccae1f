package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.DatabaseEntryPath;
import com.inet.adhoc.base.model.Parameter;
import com.inet.report.BaseUtils;
import com.inet.report.Database;
import com.inet.report.DatabaseSAPDB;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Database entry, which can be added to a adhoc report.
 */
public class DatabaseObjectSource
{

    /** <code>-10</code> dependend on the database types. */
    private static final int DATATYPE_CURSOR = -10;

    /** <code>1111</code> dependend on the database types. */
    private static final int DATATYPE_CURSOR_ORACLE = 1111;

    /** The entry type as an integer. */
    public static final int TYPE_TABLE = 0;

    /** The entry type as an integer. */
    public static final int TYPE_SYSTEM_TABLE = 1;

    /** The entry type as an integer. */
    public static final int TYPE_VIEW = 10;

    /** The entry type as an integer. */
    public static final int TYPE_VIEW_WITH_PARAM = 11;

    /**
     * The entry type as an integer. Set if the database entry is a stored
     * procedure.
     */
    public static final int TYPE_SPROC = 20;

    /**
     * The entry type as an integer. Set if the database entry is a stored
     * procedure with parameters.
     */
    public static final int TYPE_SPROC_WITH_PARAM = 21;

    /** The database. */
    private Datasource datasource;

    /** The type of entry to add is a Table, System-Table or SP... */
    private int type;

    /** The entry subtype. */
    private int subType;

    /** The path of the database entry. */
    private DatabaseEntryPath path;

    /** <code>true</code> to filter by catalog name. */
    private boolean filterByCatalog;

    /** List of input parameters for stored procedures. */
    private ArrayList<Parameter> parameters;

    /**
     *
     * @param datasource {@link Datasource} that will be filtered
     * @param catalog Name of the selected catalog or <code>null</code>
     * @param schemaPattern &quot;.&quot; if no schema must be set or the Schema
     * @param name Name of the selected database entry
     * @param type {@link #TYPE_TABLE} or one of the other types
     * @param subType the subtype of the entry
     * @param filterByCatalog <code>true</code> to filter by catalog name
     *
     */
    public DatabaseObjectSource( Datasource datasource, String catalog, String schemaPattern, String name,
                         int type, int subType, boolean filterByCatalog )
    {
        this.datasource = datasource;
        this.type = type;
        this.subType = subType;

        // With catalog filtering off, the catalog is dropped from the path, so the procedure
        // column search is not narrowed by catalog.
        if( !filterByCatalog )
        {
            catalog = null;
        }

        // A single dot stands for no schema and is stored as null.
        if( ".".equals( schemaPattern ) ) // if no schema is to be set
        {
            schemaPattern = null;
        }

        this.path = new DatabaseEntryPath( catalog, schemaPattern, name );
        this.filterByCatalog = filterByCatalog;
    }

    /**
     * Get the type flag of this database entry as a integer. The types are
     * stored as constants in this class.
     *
     * @return integer
     */
    public int getType()
    {
        return type;
    }

    /**
     * Get the subtype flag of this database entry as a integer.
     *
     * @return integer
     */
    public int getSubType()
    {
        return subType;
    }

    /**
     * Liest den DataSource-Namen.
     *
     * @return String 
     */
    public String getDatasourceName()
    {
        return datasource.getDataSourceConfigurationName();
    }


    /**
     * Returns the {@link DatabaseEntryPath} of this object source.
     *
     * @return the complete path object, never null
     */
    public DatabaseEntryPath getPath()
    {
        return path;
    }

    /**
     * DB: get if this table is a valid for adding and a stored procedure with
     * input parameters. All information must been inited before  this
     * could be called (for example by {@link #loadParameters2()}).
     *
     * @return boolean
     */
    public boolean hasResultSet()
    {
        switch( subType )
        {
            case 0:
            case 2:
                if(( filterByCatalog ) && (parameters != null) )
                {
                    return hasCursorParameter();
                }
                else
                {
                    return true;
                }
            default:
                if( parameters == null )
                {
                    return true;
                }
                else
                {
                    return hasCursorParameter( );
                }
        }
    }

    /**
     * Private helper method to detect if the table source is a stored procedure
     * and it has a cursor as parameter.
     *
     * @return Return <code>true</code> if it is a SP and has the cursor
     *         parameter.
     */
    private boolean hasCursorParameter()
    {
        // A cursor counts only in a column that can carry output: unknown, inout, result, out or
        // return. A plain IN cursor does not count.
        for( Parameter parameter : parameters  )
        {
            switch( parameter.getColumnType() )
            {
                case DatabaseMetaData.procedureColumnUnknown:
                case DatabaseMetaData.procedureColumnInOut:
                case DatabaseMetaData.procedureColumnResult:
                case DatabaseMetaData.procedureColumnOut:
                case DatabaseMetaData.procedureColumnReturn:
                    if( parameter.getDataType( ) == DATATYPE_CURSOR )
                    {
                        return true;
                    }
            }
        }
        return false;
    } // end of hasCursorParameter()

    /**
     * Detects if the current database object source is an stored procedure.
     * <br />
     *
     * @return Return <code>true</code> if it is a stored procedure.
     */
    public boolean isProcedure()
    {
        return (type == TYPE_SPROC || type == TYPE_SPROC_WITH_PARAM || type == TYPE_VIEW_WITH_PARAM);
    }

    /**
     * DB: get the parameters of the current source as a list.
     *
     * @throws ReportException
     *             if the load fails
     */
    public synchronized void loadParameters2() throws ReportException
    {
        // The parameter list is read only once per instance. A failed load resets it to null so
        // that a later call retries, and getInputParameters throws until a load succeeds.
        if( this.parameters != null ) // only init once
        {
            return;
        }
        this.parameters = new ArrayList<Parameter>();

        // Non-procedures end up with an empty, non-null list. This marks them as loaded without a
        // database call, and hasResultSet then takes the cursor path for them.
        if( !isProcedure( ) )
        {
            return;
        }

        // select the database field attributes
        Database database = datasource.getDatabase();
        Connection conn = datasource.getConnection();
        ResultSet rs = null;
        try
        {
            // define the search scheme
            rs = database.getProcedureColumns( datasource, path.getCatalog(), path.getSchema(), path.getName() );
            while( rs.next() )
            {
                Parameter ui_Field = null;

                // store values
                String DBCatalog = rs.getString( 1 );
                // The procedure column search works by pattern, so its rows can belong to other
                // catalogs or other procedures. Those rows are dropped here.
                if( filterByCatalog && (DBCatalog != null) && !DBCatalog.equals( path.getCatalog() ) )
                {
                    // if we have a different catalog, skip this entry
                    continue;
                }
                String DBSP_Name = rs.getString( 3 );// get stored procedure name
                if( (DBSP_Name != null) && !DBSP_Name.equals( path.getName() ) )
                {
                    // skip the columns of other stored procedures
                    continue;
                }

                ui_Field = new Parameter( );
                ui_Field.setColumnName( rs.getString( 4 ) );
                ui_Field.setColumnType( rs.getInt( 5 ) );
                // Result columns are not parameters and are skipped before their data type is
                // read.
                if( ui_Field.getColumnType( ) == DatabaseMetaData.procedureColumnResult )
                {
                    continue; // result column
                }
                ui_Field.setDataType( rs.getInt( 6 ) );
                // oracle uses a different cursor type id
                if( ui_Field.getDataType( ) == DATATYPE_CURSOR_ORACLE )
                {
                    ui_Field.setDataType( DATATYPE_CURSOR );
                }

                ui_Field.setRemarks( rs.getString( 13 ) ); // "REMARKS"
                parameters.add( ui_Field );
            }
            // add returnvalue for SAPDB
            if( database instanceof DatabaseSAPDB )
            {
                Parameter ui_Field = new Parameter( );
                ui_Field.setColumnName( "RETURN_VALUE" );
                ui_Field.setColumnType( DatabaseMetaData.procedureColumnResult );
                ui_Field.setDataType( DATATYPE_CURSOR );
                parameters.add( ui_Field );
            }
        }
        catch( Exception ex )
        {
            // Resetting to null makes the next call reload the parameters instead of keeping a
            // partial list.
            parameters = null;
            if( BaseUtils.ht() )
            {
                BaseUtils.c( ex );
            }
            throw ReportExceptionFactory.createReportExceptionWithCause( ex, ErrorCode.errorReadingSPParams,
                getPath().getFullName() );
        }
        finally
        {
            try
            {
                if( rs != null )
                {
                    rs.close();
                }
            }
            catch( Exception e2 )
            {
                // void
            }
            // The connection is closed even when reading the columns fails.
            try
            {
                if( conn != null )
                {
                    conn.close();
                }
            }
            catch( Exception e2 )
            {
                // void
            }
        }
    }

    /**
     * @return The input parameter list. Throws an error if the parameters are
     *         not read via {@link #loadParameters2()} before.
     */
    public List<Parameter> getInputParameters()
    {
        if( parameters == null )
        {
            throw new IllegalStateException( "The parameter list is empty. Please execute loadParameters() first." );
        }
        List<Parameter> ret = new ArrayList<Parameter>();
        for( Parameter parameter : parameters  )
        {
            // Only IN and INOUT parameters are returned, and cursors among them are excluded. Each
            // one is copied so that callers can set values without changing the cached list.
            switch( parameter.getColumnType() )
            {
                case DatabaseMetaData.procedureColumnIn:
                case DatabaseMetaData.procedureColumnInOut:
                    // The return types must been handeld separately.
                    if( parameter.getDataType( ) != DATATYPE_CURSOR )
                    {
                        ret.add( (Parameter)parameter.copy( ) );
                    }
            }
        }
        return ret;
    }

} // end of class
