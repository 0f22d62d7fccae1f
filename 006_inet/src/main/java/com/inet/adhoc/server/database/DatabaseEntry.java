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
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A entry of type table, view or store procedure.
 * <p/>
 * The method {@link #loadParameters()} must be called explicitly before using the object.
 */
public class DatabaseEntry {

    public static final int TYPE_TABLE = 0;

    public static final int TYPE_SYSTEM_TABLE = 1;

    public static final int TYPE_VIEW = 10;

    public static final int TYPE_VIEW_WITH_PARAM = 11;

    public static final int TYPE_SPROC = 20;

    public static final int TYPE_SPROC_WITH_PARAM = 21;

    private Datasource datasource;

    private int entryType;

    private int spType;

    private DatabaseEntryPath path;

    private boolean useCatalog;

    private ArrayList<Parameter> parameters;

    /**
     * Constructs a {@link DatabaseEntry} instance.
     *
     * @param datasource the datasource this database entry belongs to
     * @param catalogName the catalog name
     * @param schemaName the schema name (database owner)
     * @param procName the name of the entry
     * @param entryType one of the constants {@link #TYPE_TABLE}, {@link #TYPE_SYSTEM_TABLE}, {@link #TYPE_VIEW} ...
     * @param spType one of the JDBC defined stored procedure types
     * @param useCatalog if <code>false</code> the catalog is not used in the methods {@link #loadParameters()} and {@link #getPath()}.
     */
    public DatabaseEntry( Datasource datasource, String catalogName, String schemaName, String procName, int entryType, int spType, boolean useCatalog ) {
        this.datasource = datasource;
        this.entryType = entryType;
        this.spType = spType;

        // Dropping the catalog here makes the path, and so the parameter lookup, independent of
        // the catalog when useCatalog is false.
        catalogName = useCatalog ? catalogName : null;
        // A schema given as "." is treated as no schema at all.
        schemaName = ".".equals( schemaName ) ? null : schemaName;

        path = new DatabaseEntryPath( catalogName, schemaName, procName );
        this.useCatalog = useCatalog;
    }

    /**
     * @return A TYPE_... constant of this database entry
     */
    public int getEntryType() {
        return entryType;
    }

    /**
     * Returns the database specific procedure type.
     *
     * @return the procedure type
     */
    public int getSpType() {
        return spType;
    }

    /**
     * @return The name of the datasource this database entry belongs to
     */
    public String getDatasourceName() {
        return datasource.getDataSourceConfigurationName();
    }

    /**
     * @return The path to this database entry
     */
    public DatabaseEntryPath getPath() {
        return path;
    }

    /**
     * Checks if this entry returns a result set.
     *
     * @return <code>true</code> if this entry returns a result set
     */
    public boolean returnsResultSet() {
        // Types 0 and 2 only consult the parameters when the catalog is in use and parameters are
        // loaded; every other type falls back to true when nothing is loaded yet.
        switch( spType ) {
            case 0:
            case 2:
                if( useCatalog && parameters != null ) {
                    return hasCursorParameter();
                }
                return true;
            default:
                if( parameters == null ) {
                    return true;
                }
                return hasCursorParameter();
        }
    }

    /**
     * Requires loaded parameters; a cursor is any non-input parameter whose data type is the -10
     * marker set in loadParameters.
     */
    private boolean hasCursorParameter() {
        for( Parameter p : parameters ) {
            switch( p.getColumnType() ) {
                case DatabaseMetaData.procedureColumnUnknown:
                case DatabaseMetaData.procedureColumnInOut:
                case DatabaseMetaData.procedureColumnResult:
                case DatabaseMetaData.procedureColumnOut:
                case DatabaseMetaData.procedureColumnReturn:
                    // -10 marks a cursor parameter
                    if( p.getDataType() == -10 ) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Checks if this entry is a store procedure.
     *
     * @return <code>true</code> if this entry is a store procedure, <code>false</code> otherwise
     */
    public boolean isStoreProcedure() {
        // A view with parameters is handled like a stored procedure, so its parameters get loaded
        // and it is skipped with the procedures in createDatabaseVO.
        return entryType == TYPE_SPROC || entryType == TYPE_SPROC_WITH_PARAM || entryType == TYPE_VIEW_WITH_PARAM;
    }

    /**
     * Loads all parameters of this table, view or store procedure from database.
     *
     * @throws ReportException in case of any error
     */
    public synchronized void loadParameters() throws ReportException {
        // Loads at most once; a non-null list, even an empty one, means loading already happened.
        if( parameters != null ) {
            return;
        }
        // Set before the type check so plain tables and views also count as loaded and
        // getInputParameters does not throw for them.
        parameters = new ArrayList<Parameter>();

        if( !isStoreProcedure() ) {
            return;
        }

        Database database = datasource.getDatabase();
        Connection c = null;
        ResultSet rs = null;
        try {
            c = datasource.getConnection();
            rs = database.getProcedureColumns( datasource, path.getCatalog(), path.getSchema(), path.getName() );
            while( rs.next() ) {
                // search only in the specified catalog, because otherwise all sp with that name is returned, having a equal catalog in all file databases.
                String catalog = rs.getString( 1 );
                // A null catalog in a row is accepted as a match.
                if( useCatalog && catalog != null ) {
                    if( !catalog.equals( path.getCatalog() ) ) {
                        continue;
                    }
                }
                // search only for the correct procedure name, because we can't search with special characters.
                String procName = rs.getString( 3 );
                if( procName != null && !procName.equals( path.getName() ) ) {
                    continue;
                }
                Parameter p = new Parameter();
                p.setColumnName( rs.getString( 4 ) );
                p.setColumnType( rs.getInt( 5 ) );
                // Result columns are skipped before the data type is read, so they never enter the
                // list.
                if( p.getColumnType() == DatabaseMetaData.procedureColumnResult ) {
                    // columns not needed
                    continue;
                }
                p.setDataType( rs.getInt( 6 ) );
                if( p.getDataType() == Types.OTHER ) {
                    // Types.OTHER is mapped onto -10, the marker hasCursorParameter and
                    // getInputParameters treat as a cursor.
                    p.setDataType( -10 );
                }
                p.setRemarks( rs.getString( 13 ) );
                parameters.add( p );
            }

            // SAP DB needs an extra RETURN_VALUE parameter.
            if( database instanceof DatabaseSAPDB ) {
                Parameter p = new Parameter();
                p.setColumnName( "RETURN_VALUE" ); // must be upper case //$NON-NLS-1$
                p.setColumnType( DatabaseMetaData.procedureColumnResult );
                p.setDataType( -10 );
                parameters.add( p );
            }
        } catch( Exception e ) {
            // Reset so a later call retries the load instead of keeping a partial list.
            parameters = null;
            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( e );
            }
            throw ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.errorReadingSPParams, getPath().getFullName() );
        } finally {
            try {
                if( rs != null ) {
                    rs.close();
                }
                // The connection is closed even on success, so each load opens and releases its
                // own connection.
                c.close();
            } catch( Exception ignored ) {
            }
        }
    }

    /**
     * Returns a list of cloned parameters of the column types in and in/out.
     * <p/>
     * Cursor parameters are ignored.
     *
     * @return a list of {@link Parameter} instances of type input or input and output
     */
    public List<Parameter> getInputParameters() {
        if( parameters == null ) {
            throw new IllegalStateException( "The parameter list is empty. Please execute loadParameters() first." );
        }

        List<Parameter> list = new ArrayList<Parameter>();
        for( Parameter p : parameters ) {
            switch( p.getColumnType() ) {
                case DatabaseMetaData.procedureColumnIn:
                case DatabaseMetaData.procedureColumnInOut:
                    if( p.getDataType() != -10 ) {
                        // Copies are returned, so callers may set values without touching the
                        // loaded list.
                        list.add( (Parameter)p.copy() );
                    }
                    break;
                default:

            }
        }
        return list;
    }
}
