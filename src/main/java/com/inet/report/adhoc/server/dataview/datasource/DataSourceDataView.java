/*
 * Supplies ad hoc data views backed by a table of a configured data source. Validation runs
 * validate, then checkDefinition, then checkTableExists, then findTable, checking the data source
 * name, the caller's permission and the table name. The table name is matched against a
 * per-data-source table list that getTableSourceInfos2 loads once through a fresh engine and keeps
 * in a static cache shared by all instances. createDataView points the engine's first datasource
 * at the named data source and table and reads its columns. buildDataView then registers those
 * columns as fields, hands the filter to FilterFormulaBuilder and wraps the engine in a
 * SimpleDataView.
 */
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
import com.inet.report.adhoc.server.api.dataview.DataViewFactory;
import com.inet.report.adhoc.server.api.dataview.DataViewPropertyKey;
import com.inet.report.adhoc.server.api.dataview.SimpleDataView;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.webgui.AdHocModule;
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
 * Implementation of a {@link DataViewFactory} which uses a datasource to create the data.
 */
public class DataSourceDataView extends DataViewFactory

{
    /**
     * Property key under which a definition stores the name of the configured data source; it is
     * read as a String by checkDefinition and createDataView.
     */
    @Nonnull
    public static final DataViewPropertyKey<String> dataSourceNameKey = new DataViewPropertyKey<>("datasource.name", String.class);

    /**
     * Property key for the table name within that data source; during validation the value is
     * matched case-insensitively against the cached table list.
     */
    @Nonnull
    public static final DataViewPropertyKey<String> dataSourceTableKey = new DataViewPropertyKey<>("datasource.table", String.class);

    /**
     * Schemas whose tables are dropped from every table list built by getTableSourceInfos2; the
     * HashSet lookup is exact and case-sensitive.
     */
    private static final HashSet<String> excludedSchemas = new HashSet<String>();
    static
    {
        excludedSchemas.add("INFORMATION_SCHEMA");
        excludedSchemas.add("sys");
    }

    /**
     * Static cache from data source name to its filtered table list, shared by all instances; a
     * hit skips creating an engine and reading the table metadata.
     */
    private static final MemoryStoreMap<String, ArrayList<TableSourceInfo>> tableSourceInfoCache = new MemoryStoreMap<String, ArrayList<TableSourceInfo>>( 60, true );

    /**
     * Create a new instance.
     */
    public DataSourceDataView()
    {
        super( "datasource" );
    }

    /**
     * Throws ValidationException at the first failed rule, with the field id "source" or
     * "source.table" and a localized message: missing name, unknown or inaccessible data source,
     * missing table name, or a table not found in the data source.
     */
    public void checkDefinition( @Nonnull DataViewDefinition definition ) throws ValidationException
    {
        Map<DataViewPropertyKey<?>, ?> properties = definition.getProperties();
        String dataSourceName = (String)properties.get( dataSourceNameKey );
        if( StringFunctions.isEmpty( dataSourceName ) )
        {
            throw new ValidationException( "source", RendererHelper.messages.getMsg( "err.noDataSource" ) );
        }
        DataSourceConfiguration ds = null;
        // Without the remote data source permission the lookup is skipped, so ds stays null and
        // the caller gets the same non-existing error as for an unknown name.
        if( SystemPermissionChecker.checkAccess( AdHocModule.remoteDataSourcesPermission ) )
            ds = DataSourceConfigurationManager.getDataSource( dataSourceName );
        if( ds == null )
            throw new ValidationException( "source", RendererHelper.messages.getMsg( "err.nonExistingDataSource", dataSourceName ) );

        String table = (String)properties.get( dataSourceTableKey );
        if( StringFunctions.isEmpty( table ) )
            throw new ValidationException( "source.table", RendererHelper.messages.getMsg( "err.noTable" ) );

        // Case-insensitive check against the cached table list; on a cache miss the list is first
        // loaded from the data source.
        checkTableExists( dataSourceName, table );
    }

    @Override
    public @Nonnull DataView createDataView( @Nonnull DataViewDefinition definition, @Nullable DataFilter dataFilter, @Nonnull Engine engine )
    {
        Map<DataViewPropertyKey<?>, ?> properties = definition.getProperties();
        String dataSourceName = (String)properties.get( dataSourceNameKey );
        String tableName = (String)properties.get( dataSourceTableKey );

        // Plain lookup by name; the permission check is made in checkDefinition.
        DataSourceConfiguration ds = DataSourceConfigurationManager.getDataSource( dataSourceName );

        try
        {
            // Uses the engine's datasource at index 0 and points it at the looked-up configuration
            // before the table source for tableName is created from it.
            Datasource datasource = engine.getDatabaseTables().getDatasource( 0 );
            datasource.setDataSourceConfiguration( ds );
            TableSource tableSource = datasource.createTableSource( tableName );
            // Column metadata comes from the datasource's data factory for this table source and
            // becomes the view's column list.
            List<ColumnInfo> columnList = datasource.getDataFactory().getColumns( tableSource );
            return buildDataView( tableSource, columnList, dataFilter, engine );
        }
        catch( ReportException e )
        {
            // The checked ReportException is passed to ErrorCode.throwAny and the result is
            // thrown, so callers see no checked exception.
            throw ErrorCode.throwAny( e );
        }
    }

    /**
     * build a Dataview using standard selection (dataFilter)
     *
     * @param tableSource
     *            The TableSource for selection
     * @param columnList
     *            The detected Columns
     * @param dataFilter
     *            The dataFilter to apply
     * @param engine
     *            The current Engine
     * @return the built dataview
     * @throws ReportException
     *             if an error with the engine occur
     */
    public static @Nonnull DataView buildDataView( @Nonnull TableSource tableSource, @Nonnull List<ColumnInfo> columnList, @Nullable DataFilter dataFilter, @Nonnull Engine engine )
            throws ReportException

    {
        // Fields already registered in the engine; they are consulted so that a column already
        // present is not added to the table source again.
        Fields existingFields = engine.getFields();
        // the keys of the columns of this view
        List<LocalizedKey> viewKeys = new ArrayList<LocalizedKey>();
        // Each view key is the table alias, a dot and the column name, paired with the bare column
        // name; for example alias "Orders" and column "Id" give "Orders.Id".
        String prefix = tableSource.getAlias();
        prefix += '.';
        for( ColumnInfo columnInfo : columnList )
        {
            String columnName = columnInfo.getName();
            String fieldKName = prefix + columnName;
            viewKeys.add( new LocalizedKey( fieldKName, columnName ) );
            // The key is recorded in viewKeys before this check, so the view lists every column in
            // columnList order even when its field already exists.
            if( existingFields.getDatabaseField( fieldKName ) != null )
                continue; // No need to add more then once
            tableSource.addColumn( columnInfo.getName(), columnInfo.getDataType() );
        }
        // Runs after all columns are added, so the formula can resolve every column key to a
        // field.
        FilterFormulaBuilder.setSelectionFormula( engine, dataFilter );
        return new SimpleDataView( viewKeys, engine );
    }

    /**
     * Check that a table exists in the data source.
     *
     * @param dataSourceName
     *            name of the datasource
     * @param tableName
     *            the physical id of the table
     * @throws ValidationException
     *             if the table is not found
     */
    public static void checkTableExists( @Nonnull String dataSourceName, @Nonnull String tableName )
    {
        // Goes through findTable, so the match ignores case and a cache miss loads the list.
        if( findTable( dataSourceName, tableName ) == null )
            throw new ValidationException( "source.table", RendererHelper.messages.getMsg( "err.tableNotFound", tableName ) );
    }

    /**
     * @param dataSourceName
     *            name of the datasource to search
     * @param name
     *            name of the table to found (not case sensitiv)
     * @return physical name of the table or null if not found
     */
    public static @Nullable String findTable( @Nonnull String dataSourceName, @Nonnull String name )
    {
        // Uses the cached filtered list, so entries removed there, such as those in excluded
        // schemas, can never match.
        List<TableSourceInfo> tables = getTableSourceInfos2( dataSourceName );
        for( TableSourceInfo dataTableSourceInfo : tables )
        {
            String pname = dataTableSourceInfo.getTable();
            // The first entry whose name equals the given one ignoring case wins, and its stored
            // spelling is returned; for example "orders" finds "ORDERS".
            if( pname.equalsIgnoreCase( name ) )
                return pname;
        }
        return null;
    }

    /**
     * Gets the table source infos for the DataView.
     *
     * @param dataSourceName
     *            name of the datasource
     * @return the table source infos. Guaranteed to not be null.
     */
    public static @Nonnull List<TableSourceInfo> getTableSourceInfos2( @Nonnull String dataSourceName )
    {
        // use the cached list if available
        ArrayList<TableSourceInfo> tables = tableSourceInfoCache.get( dataSourceName );
        // Hits are returned as read-only views of the cached list, so callers cannot change what
        // later callers see.
        if( tables != null )
            return Collections.unmodifiableList( tables );
        try
        {
            // On a miss, a new empty engine is created only to open the named data source and read
            // its table metadata.
            Engine engine = RDC.createEmptyEngine( "java" );
            DatabaseTables tables2 = engine.getDatabaseTables();
            Datasource rds = tables2.createDatasource( dataSourceName );
            String catalog = rds.getCatalog();
            // An empty catalog is turned into null before it is passed to getTableSourceInfos.
            if( StringFunctions.isEmpty( catalog ) )
                catalog = null;
            Map<String, TableSourceInfo> entries = rds.getDataFactory().getTableSourceInfos( rds, catalog );
            tables = new ArrayList<TableSourceInfo>( entries.values() );
            // Walks backwards so that remove(i) only shifts entries that were already visited.
            for( int i = tables.size() - 1; i >= 0; --i )
            {
                TableSourceInfo tsi = tables.get( i );
                // Entries of type 1 and entries in an excluded schema are dropped; entries of type
                // 20 keep their place but may be rewritten below.
                if( tsi.getType() == 1 || excludedSchemas.contains( tsi.getSchema() ) )
                    tables.remove( i );
                else if( tsi.getType() == 20 )
                {
                    // remove a trailing ";1" from the table name
                    String physicalName = tsi.getTable();
                    if( physicalName.endsWith( ";1" ) )
                    {
                        // Strips the last two characters, so "MyProc;1" becomes "MyProc"; the
                        // entry is replaced by a new TableSourceInfo that carries over catalog,
                        // schema and type.
                        physicalName = physicalName.substring( 0, physicalName.length() - 2 );
                        tables.set( i, new TableSourceInfo( tsi.getCatalog(), tsi.getSchema(), physicalName, tsi.getType() ) );
                    }
                }
            }
            // Only the fully filtered list is cached; a ReportException before this point leaves
            // no cache entry for the name.
            tableSourceInfoCache.put( dataSourceName, tables );
            return Collections.unmodifiableList( tables );
        }
        catch( ReportException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    @Override
    public void validate( @Nonnull AbstractDefinition definition ) throws ValidationException
    {
        // A definition that is not a DataViewDefinition fails the cast with a ClassCastException
        // before any check runs.
        checkDefinition( (DataViewDefinition)definition );
    }
}
