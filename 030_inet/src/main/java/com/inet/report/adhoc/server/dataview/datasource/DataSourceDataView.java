package com.inet.report.adhoc.server.dataview.datasource;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.server.api.common.AbstractDefinition;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.DataViewDefinition;
import com.inet.report.adhoc.server.api.dataview.DataViewExtension;
import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.report.adhoc.server.api.dataview.SimpleDataView;
import com.inet.report.adhoc.server.renderer.RendererMessages;
import com.inet.report.adhoc.webgui.AdHocWebGuiPermissions;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.TableSourceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link DataViewExtension} to return a datasource.
 */
public class DataSourceDataView extends DataViewExtension
{

    /**
     * {@link DataViewPropertyKey} for the name of the data source in the standard configuration
     */
    public final static @Nonnull DataViewPropertyKey<String> DATASOURCE_NAME = new DataViewPropertyKey<>( "datasource.name", String.class );

    /**
     * {@link DataViewPropertyKey} for the name of the table in the datasource
     */
    public final static @Nonnull DataViewPropertyKey<String> DATASOURCE_TABLE = new DataViewPropertyKey<>( "datasource.table", String.class );

    private static final HashSet<String> EXCLUDED_SCHEMAS = new HashSet<>();
    static
    {
        EXCLUDED_SCHEMAS.add( "INFORMATION_SCHEMA" );
        EXCLUDED_SCHEMAS.add( "sys" );
    }

    /**
     * Creates a new instance
     */
    public DataSourceDataView()
    {
        super( "datasource" );
    }

    /**
     * Checks the properties of the {@link DataViewDefinition} like the name of the data source and table name. Also ensures
     * the table exist in the table factory.
     *
     * @param definition the dataSource definition to check.
     * @throws ValidationException if some definitions are missing.
     */
    public void verifyDefinition( @Nonnull DataViewDefinition definition ) throws ValidationException
    {
        Map<DataViewPropertyKey<?>, Object> properties = definition.getProperties();
        String source = (String)properties.get( DATASOURCE_NAME );
        if( StringFunctions.isEmpty( source ) )
        {
            throw new ValidationException( "source", RendererMessages.mr.getMsg( "err.noDataSource" ) );
        }
        DataSourceConfiguration dataSource = null;
        if( SystemPermissionChecker.checkAccess( AdHocWebGuiPermissions.DATASOURCE_PERMISSION ) )
        {
            dataSource = DataSourceConfigurationManager.getDataSource( source );
        }
        if( dataSource == null )
        {
            throw new ValidationException( "source", RendererMessages.mr.getMsg( "err.nonExistingDataSource", source ) );
        }
        String tableName = (String)properties.get( DATASOURCE_TABLE );
        if( StringFunctions.isEmpty( tableName ) )
        {
            throw new ValidationException( "source.table", RendererMessages.mr.getMsg( "err.noTable" ) );
        }
        checkTableExists( source, tableName );
    }

    /**
     * Creates the data view for the data source and table of the definition.
     *
     * @param definition the definition with the data source and table name.
     * @param filter the filter for the selection or null for no filter
     * @param engine the engine to add the table source to
     * @return the new data view
     */
    @Nonnull
    @Override
    public DataView createDataView( @Nonnull DataViewDefinition definition, @Nullable DataFilter filter, @Nonnull Engine engine )
    {
        Map<DataViewPropertyKey<?>, Object> properties = definition.getProperties();
        String source = (String)properties.get( DATASOURCE_NAME );
        String tableName = (String)properties.get( DATASOURCE_TABLE );
        DataSourceConfiguration dataSource = DataSourceConfigurationManager.getDataSource( source );
        try
        {
            Datasource datasource = engine.getDatabaseTables().getDatasource( 0 );
            datasource.setDataSourceConfiguration( dataSource );
            TableSource tableSource = datasource.createTableSource( tableName );
            return buildDataView( tableSource, datasource.getDataFactory().getColumns( tableSource ), filter, engine );
        }
        catch( ReportException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * Build the DataView for the given table and filter
     *
     * @param tableSource the table source to create the DataView
     * @param columns the columns of the new view
     * @param filter the filter for the selection or null for no filter
     * @param engine the engine to add the table source and set the database values
     * @return The new DataView
     * @throws ReportException if the engine or the field lookup fails.
     */
    @Nonnull
    public static DataView buildDataView( @Nonnull TableSource tableSource, @Nonnull List<ColumnInfo> columns, @Nullable DataFilter filter,
                                          @Nonnull Engine engine ) throws ReportException
    {
        Fields fields = engine.getFields();
        String sourcePrefix = tableSource.getAlias() + ".";
        List<LocalizedKey> dataViewColumns = new ArrayList<>();
        for( ColumnInfo columnInfo : columns )
        {
            String columnName = columnInfo.getName();
            String fullColumnName = sourcePrefix + columnName;
            dataViewColumns.add( new LocalizedKey( fullColumnName, columnName ) );

            if( fields.getDatabaseField( fullColumnName ) == null )
            {
                tableSource.addColumn( columnInfo.getName(), columnInfo.getDataType() );
            }
        }
        // set selection formula
        SelectionFormulaBuilder.setSelectionFormula( engine, filter );
        return new SimpleDataView( dataViewColumns, engine );
    }

    /**
     * Checks if a table exists in the standard configuration.
     *
     * @param source    the database source.
     * @param tableName the name of the table.
     * @throws ValidationException if the table does not exist.
     */
    public static void checkTableExists( @Nonnull String source, @Nonnull String tableName )
    {
        if( findTableName( source, tableName ) == null )
        {
            throw new ValidationException( "source.table", RendererMessages.mr.getMsg( "err.tableNotFound", tableName ) );
        }
    }

    /**
     * Resolves the name of the table if one exists.
     *
     * @param source    the database source.
     * @param tableName the name of the table.
     * @return the name of the table as it is defined in the database if it exists.
     */
    public static @Nullable String findTableName( @Nonnull String source, @Nonnull String tableName )
    {
        for( TableSourceInfo tsi : listTableSourceInfos( source ) )
        {
            String name = tsi.getTable();
            if( name.equalsIgnoreCase( tableName ) )
            {
                return name;
            }
        }
        return null;
    }

    private static final MemoryStoreMap<String, ArrayList<TableSourceInfo>> tableSourceCache = new MemoryStoreMap<>( 60, true );

    /**
     * @param source the source of the tables
     * @return the non system tables from the source.
     */
    public static @Nonnull List<TableSourceInfo> listTableSourceInfos( @Nonnull String source )
    {
        ArrayList<TableSourceInfo> infos = tableSourceCache.get( source );
        if( infos != null )
        {
            return Collections.unmodifiableList( infos );
        }
        try
        {
            Engine emptyEngine = RDC.createEmptyEngine( "java" );
            DatabaseTables databaseTables = emptyEngine.getDatabaseTables();
            Datasource datasource = databaseTables.createDatasource( source );
            String catalog = datasource.getCatalog();
            if( StringFunctions.isEmpty( catalog ) )
            {
                catalog = null;
            }
            Map<String, TableSourceInfo> tableSourceInfos = datasource.getDataFactory().getTableSourceInfos( datasource, catalog );
            infos = new ArrayList<>( tableSourceInfos.values() );
            for( int i = infos.size() - 1; i >= 0; i-- )
            {
                TableSourceInfo info = infos.get( i );
                if( info.getType() == 1 || EXCLUDED_SCHEMAS.contains( info.getSchema() ) )
                {
                    // avoid db internal tables
                    infos.remove( i );
                }
                else if( info.getType() == 20 )
                {
                    // remove the trailing ";1" from the table name
                    String tableName = info.getTable();
                    if( tableName.endsWith( ";1" ) )
                    {
                        tableName = tableName.substring( 0, tableName.length() - 2 );
                        infos.set( i, new TableSourceInfo( info.getCatalog(), info.getSchema(), tableName, info.getType() ) );
                    }
                }
            }
            tableSourceCache.put( source, infos );
            return Collections.unmodifiableList( infos );
        }
        catch( ReportException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    @Override
    public void validate( @Nonnull AbstractDefinition definition ) throws ValidationException
    {
        verifyDefinition( (DataViewDefinition)definition );
    }
}
