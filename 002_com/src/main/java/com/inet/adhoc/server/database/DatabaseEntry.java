package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.DatabaseEntryPath;
import com.inet.adhoc.base.model.Parameter;
import com.inet.report.BaseUtils;
import com.inet.report.DatabaseSAPDB;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.report.i18n.ErrorCode;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A database entry. It is a relational table, stored proc or similar.
 * 
 */
public class DatabaseEntry
{

    /**
     * A normal table.
     */
    public final static int TYPE_TABLE = 0;

    /**
     * A system table.
     */
    public final static int TYPE_SYSTEM_TABLE = 1;

    /**
     * A view.
     */
    public final static int TYPE_VIEW = 10;

    /**
     * A view with parameter.
     */
    public final static int TYPE_VIEW_WITH_PARAM = 11;

    /**
     * A stored procedure.
     */
    public final static int TYPE_SPROC = 20;

    /**
     * A stored procedure with parameters.
     */
    public final static int TYPE_SPROC_WITH_PARAM = 21;

    /**
     * Not null by contract; getDatasourceName and loadParameters dereference it.
     */
    private Datasource datasource;

    private int entryType;

    /**
     * The values 0 and 2 mark entries that always return a result set; see returnsResultSet.
     */
    private int spType;

    private DatabaseEntryPath path;

    /**
     * Null until loadParameters succeeds, and reset to null when loading fails. An empty list
     * means the entry was loaded but is not a stored procedure.
     */
    private ArrayList<Parameter> parameters; // contains also the return params

    /**
     * A Entry of a Database, for example a table, a view or a sp.
     * 
     * @param datasource the datasource where is the table, must not be null
     * @param catalog the catalog or db; can be null
     * @param owner the owner or schema in the database; can be null
     * @param name the name of the table
     * @param entryType the type of the entry
     * @param spType the rsType of the SP like DatabaseTables.CT_INPUT
     * @param hasCatalog true, if the db has catalogs
     */
    public DatabaseEntry( Datasource datasource, String catalog, String owner, String name, int entryType, int spType,
                          boolean hasCatalog )
    {
        this.datasource = datasource;
        this.entryType = entryType;
        this.spType = spType;
        // The catalog is dropped when the database has no catalogs, so paths compare equal however
        // the driver reports it.
        String newCatalog = hasCatalog ? catalog : null;
        // A schema given as "." is treated as no schema.
        String newOwner = ".".equals( owner ) ? null : owner; // NOSONAR
        path = new DatabaseEntryPath( newCatalog, newOwner, name );
    }

    /**
     * Returns the entry type.
     * 
     * @return the entry type
     */
    public int getEntryType()
    {
        return entryType;
    }

    /**
     * Returns the spType of the sp
     * 
     * @return the spType of the sp
     */
    public int getSpType()
    {
        return spType;
    }

    /**
     * Returns the name of the datasource.
     * 
     * @return the name of the datasource
     */
    public String getDatasourceName()
    {
        return datasource.getDataSourceConfigurationName();
    }

    /**
     * Returns the path for this entry.
     * 
     * @return the DatabaseEntryPath, never null
     */
    public DatabaseEntryPath getPath()
    {
        return path;
    }

    /**
     * Check, if this entry has a result set.
     * 
     * @return true, if this entry has a result set
     */
    public boolean returnsResultSet()
    {
        // Before loadParameters has run, other types are assumed to return a result set;
        // afterwards this depends on a parameter of data type -10.
        switch( spType )
        {
            case 0:
            case 2:
                return true;

            default:
                // a parameter of type OTHER can return a result set
                if( parameters == null )
                {
                    return true;
                }
                return hasRefCursorParameter();
        }
    }

    /**
     * Check, if one parameter has the data type OTHER
     * 
     * @return true, if one parameter has the data type OTHER
     */
    private boolean hasRefCursorParameter()
    {
        // Only column types 0, 2, 3, 4 and 5 are inspected; type 1 is never taken as a result set
        // source.
        for( Parameter parameter : parameters )
        {
            switch( parameter.getColumnType() )
            {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                    if( parameter.getDataType() == -10 ) // for example Oracle
                    {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Check, if the table is a sp or function
     * 
     * @return true, if the table is a sp or function
     */
    public boolean isStoreProcedure()
    {
        return entryType == DatabaseEntry.TYPE_SPROC
            || entryType == DatabaseEntry.TYPE_SPROC_WITH_PARAM
            || entryType == DatabaseEntry.TYPE_VIEW_WITH_PARAM;
    }

    /**
     * Load the parameters.
     * 
     * @throws ReportException error loading the parameters
     */
    public synchronized void loadParameters() throws ReportException
    {
        // Loading happens once; later calls keep the cached list, including an empty one for non
        // procedures.
        if( parameters != null )
        {
            return;
        }
        // The list is assigned before the type check so plain tables are also marked as loaded.
        parameters = new ArrayList<Parameter>();
        if( !isStoreProcedure() )
        {
            return;
        }
        DataFactory factory = datasource.getDataFactory();
        Connection connection = null;
        try
        {
            connection = datasource.getConnection();
            List<ColumnInfo> columnInfos = factory.getColumns( datasource, //
                                                               path.getCatalog(), //
                                                               path.getSchema(), //
                                                               path.getName(), //
                                                               2 );
            for( int i = 0; i < columnInfos.size(); i++ )
            {
                ColumnInfo colInfo = columnInfos.get( i );
                Parameter parameter = new Parameter();
                parameter.setColumnName( colInfo.getName() );
                parameter.setColumnType( colInfo.getColumnType() );
                // Parameters of column type 3 are skipped here; for SAP DB a return parameter of
                // that type is added after the loop.
                if( parameter.getColumnType() == 3 )
                {
                    continue;
                }

                // special treating for data types
                int sqlType = colInfo.getSqlType();
                int dataType;
                if( sqlType == Types.OTHER ) // for example Oracle
                {
                    dataType = -10;
                }
                else
                {
                    dataType = DatabaseTables.mapSqlTypeToCCType( sqlType );
                    // A cast to short keeps only the low 16 bits, so any SQL type outside
                    // -32768..32767 differs from its cast and sets flag 0x80. For example 70000
                    // casts to 4464.
                    boolean isNumeric = sqlType != ( short )sqlType; // sql type outside the range of a short
                    if( isNumeric )
                    {
                        dataType |= 0x80;
                    }
                }
                parameter.setDataType( dataType );
                parameters.add( parameter );
            }
            if( factory instanceof DatabaseSAPDB )
            {
                // SAP DB: add the return value as an additional parameter
                Parameter parameter = new Parameter();
                parameter.setColumnName( "RETURN_VALUE" );
                parameter.setColumnType( 3 );
                parameter.setDataType( -10 );
                parameters.add( parameter );
            }
        }
        catch( Exception ex )
        {
            // Resetting to null lets a later call retry the load instead of keeping a half filled
            // list.
            parameters = null;
            if( BaseUtils.isWarning() )
            {
                BaseUtils.warning( ex );
            }
            throw ReportExceptionFactory.createReportExceptionWithCause( ex,
                                                                         ErrorCode.errorReadingSPParams,
                                                                         getPath().getFullName() );
        }
        finally
        {
            try
            {
                // The connection is closed on success and on failure; a close error is swallowed
                // so it cannot hide the original exception.
                if( connection != null )
                {
                    connection.close();
                }
            }
            catch( Exception e )
            {
                // ignored
            }
        }
    }

    /**
     * Returns a list of the input parameters without return parameter.
     * 
     * @return the list of the input parameters
     * @throws IllegalStateException if the parameter list is not initialized (see {@link #loadParameters()})
     */
    public List<Parameter> getInputParameters()
    {
        if( parameters == null )
        {
            throw new IllegalStateException( "The parameter list is empty. Please execute loadParameters() first." );
        }
        // The returned list holds copies, so callers may set values without changing the cached
        // parameters.
        List<Parameter> inputParameters = new ArrayList<Parameter>();
        for( Parameter parameter : parameters )
        {
            switch( parameter.getColumnType() )
            {
                case 1:
                case 2:
                    // Column types 1 and 2 count as input, except for data type -10, which holds
                    // cursor or return values.
                    if( parameter.getDataType() != -10 )
                    {
                        // parameters of data type OTHER are not input values
                        inputParameters.add( (Parameter)parameter.copy() );
                    }
                    break;
                default:
                    break;
            }
        }
        return inputParameters;
    }
}
